/*
 * Stand-in for the Play Store's in-app billing service interface, which the Play Store app serves
 * at the intent action com.android.vending.billing.InAppBillingService.BIND. There is no Play Store
 * here: Stub.asInterface hands back the in-process stand-in, PlayStoreBilling. Only what IabHelper
 * calls.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    /** 0 when billing of this type ("inapp") is supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** RESPONSE_CODE, and on 0 BUY_INTENT: a PendingIntent for the buy screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /** RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST of what is owned. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** 0 when the purchase with this token was owned and is consumed now. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        /** Whatever the binder (under Robolectric bindService connects with none), the stand-in answers. */
        public static IInAppBillingService asInterface(IBinder obj) {
            return PlayStoreBilling.INSTANCE;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
