/*
 * Stand-in for Google Sign-In's GoogleSignInOptions: what the sign-in screen is asked for. The
 * default asks for the account id and profile; requestEmail adds the email address.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

	final boolean mRequestEmail;

	private GoogleSignInOptions(boolean requestEmail) {
		mRequestEmail = requestEmail;
	}

	public static final class Builder {
		private boolean mRequestEmail;

		public Builder(GoogleSignInOptions options) {
			mRequestEmail = options.mRequestEmail;
		}

		public Builder requestEmail() {
			mRequestEmail = true;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(mRequestEmail);
		}
	}
}
