/*
 * Stand-in for Google Sign-In's GoogleSignInAccount: the account the sign-in screen returned (see
 * GoogleSignIn for the result data it is read from).
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public class GoogleSignInAccount {
	private final String mId;
	private final String mEmail;
	private final String mDisplayName;
	final Set<Scope> mGrantedScopes;

	GoogleSignInAccount(String id, String email, String displayName, Set<Scope> grantedScopes) {
		mId = id;
		mEmail = email;
		mDisplayName = displayName;
		mGrantedScopes = grantedScopes;
	}

	public String getId() {
		return mId;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
