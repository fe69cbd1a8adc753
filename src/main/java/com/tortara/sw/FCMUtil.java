/*
 * Saves and reads one FCM token string under the "fcm_token" key of the app's default shared
 * preferences. getFcmToken returns null until saveToken has stored a value.
 */
package com.tortara.sw;

import android.content.Context;
import android.preference.PreferenceManager;

public class FCMUtil {

  private static final String FCM_TOKEN = "fcm_token";

  public static void saveToken(Context context, String token) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putString(FCM_TOKEN, token).apply();
  }

  public static String getFcmToken(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(FCM_TOKEN, null);
  }
}
