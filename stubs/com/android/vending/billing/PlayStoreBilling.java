/*
 * Stand-in for the Play Store's in-app billing service, in process (see IInAppBillingService). It
 * supports in-app billing and owns nothing. Its buy screen is an intent started for result, whose
 * answer is the screen's own: nothing here pays. Only a test's own call of own() gives it an owned
 * purchase; consuming one removes it, and clear() forgets them all.
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    static final PlayStoreBilling INSTANCE = new PlayStoreBilling();

    /** The buy screen's action. */
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    /** Owned purchases by token: {purchase data, signature}. */
    private static final Map<String, String[]> owned = new LinkedHashMap<>();

    /** A test's own call: the user owns this purchase (its data JSON should hold a purchaseToken). */
    public static synchronized void own(String purchaseData, String signature) {
        String token;
        try {
            token = new JSONObject(purchaseData).optString("purchaseToken");
        } catch (JSONException e) {
            token = purchaseData;
        }
        owned.put(token, new String[] {purchaseData, signature});
    }

    public static synchronized void clear() {
        owned.clear();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Intent screen = new Intent(ACTION_BUY).setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0,
                screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    /**
     * type and continuationToken are ignored and all owned purchases come in one reply without
     * INAPP_PURCHASE_ITEM_LIST, unlike the Play Store service.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] p : owned.values()) {
            data.add(p[0]);
            signatures.add(p[1]);
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
