/*
 * Stand-in for Google Play services' ApiException: a failed Play services call, such as a sign-in
 * that was cancelled or returned no account.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
	public ApiException(String message) {
		super(message);
	}
}
