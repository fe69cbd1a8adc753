/*
 * Stand-in for the Facebook SDK's LoginBehavior (com.facebook.login): passed to the login screen.
 */
package com.facebook.login;

public enum LoginBehavior {
    /**
     * Only one value; the SDK also has others, such as WEB_ONLY.
     */
    NATIVE_WITH_FALLBACK,
}
