package com.tortara.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the billing service's notice that the user's purchases changed outside the app, and
 * passes it on to a listener, which should query the inventory again.
 */
public class IabBroadcastReceiver extends BroadcastReceiver
{
    /**
     * The service broadcasts this action when purchases change; register the receiver with an
     * IntentFilter for it.
     */
    public static final java.lang.String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    /**
     * Told when the purchases changed.
     */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored, and so is every intent when no listener was
        // given.
        if (this.mListener != null && ACTION.equals(intent.getAction()))
            this.mListener.receivedBroadcast();
    }
}
