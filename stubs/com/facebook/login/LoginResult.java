/*
 * Stand-in for the Facebook SDK's LoginResult (com.facebook.login): what a successful login gives
 * its callback (the token itself is then the current AccessToken).
 */
package com.facebook.login;

public final class LoginResult {
    /**
     * Holds nothing, unlike the SDK's, which carries the AccessToken and the recently granted and
     * declined permissions.
     */
    LoginResult() {
    }
}
