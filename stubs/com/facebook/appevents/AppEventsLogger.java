/*
 * Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents): app events are not
 * reported anywhere here, so activating the app records nothing.
 */
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
