/*
 * Stand-in for Google Sign-In's GoogleSignIn.
 *
 * The sign-in screen is started with the intent of GoogleSignInClient.getSignInIntent: action
 * "com.google.android.gms.auth.GOOGLE_SIGN_IN", boolean extra "requestEmail". Its result data
 * (the stand-in's own format) is an Intent with String extras:
 *   "id"          the account id; the data holds an account only when this is set,
 *   "email"       the email address,
 *   "displayName" the name shown for the account,
 * and an optional String[] extra "scopes", the URIs of the scopes granted. Cancel returns null data
 * or data without "id".
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
	static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	/** A completed task holding the account in the result data, or failed with ApiException. */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		if (data == null || data.getStringExtra("id") == null) {
			return Task.forException(new ApiException("sign-in cancelled: no account returned"));
		}
		Set<Scope> scopes = new HashSet<Scope>();
		String[] uris = data.getStringArrayExtra("scopes");
		if (uris != null) {
			for (String uri : uris) {
				scopes.add(new Scope(uri));
			}
		}
		return Task.forResult(new GoogleSignInAccount(data.getStringExtra("id"),
				data.getStringExtra("email"), data.getStringExtra("displayName"), scopes));
	}

	/** True when the account was granted every one of the scopes. */
	public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
		return account != null && account.mGrantedScopes.containsAll(Arrays.asList(scopes));
	}
}
