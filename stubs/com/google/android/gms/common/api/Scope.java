/*
 * Stand-in for Google Play services' Scope: an OAuth scope, compared by its URI.
 */
package com.google.android.gms.common.api;

public final class Scope {
	private final String mUri;

	public Scope(String uri) {
		mUri = uri;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Scope && ((Scope) o).mUri.equals(mUri);
	}

	@Override
	public int hashCode() {
		return mUri.hashCode();
	}

	@Override
	public String toString() {
		return mUri;
	}
}
