/*
 * Stand-in for Google Sign-In's GoogleSignInClient: gives the intent of the sign-in screen (see
 * GoogleSignIn for what it carries and returns) and signs out, which keeps no state here, so its
 * task is complete at once.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
	private final GoogleSignInOptions mOptions;

	GoogleSignInClient(GoogleSignInOptions options) {
		mOptions = options;
	}

	public Intent getSignInIntent() {
		return new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra("requestEmail", mOptions.mRequestEmail);
	}

	public Task<Void> signOut() {
		return Task.forResult(null);
	}
}
