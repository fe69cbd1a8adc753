/*
 * Stand-in for the Facebook SDK's FacebookSdk (com.facebook): keeps the Graph API version that
 * GraphRequest puts in its URLs.
 */
package com.facebook;

public final class FacebookSdk {
    /**
     * Null until set, so URLs then carry no version; the SDK falls back to its default.
     */
    private static volatile String graphApiVersion;

    private FacebookSdk() {
    }

    public static void setGraphApiVersion(String version) {
        graphApiVersion = version;
    }

    public static String getGraphApiVersion() {
        return graphApiVersion;
    }
}
