/*
 * Binds once to the billing service with startSetup, whose connection callback checks support and
 * sets mSetupDone; every other public call first passes checkSetupDone. Inventory queries and
 * consumes run the blocking service call on a new thread and post the outcome back through
 * mMainHandler, where the async flag is cleared before the listener runs. A buy flow holds the
 * async flag from launchPurchaseFlow until handleActivityResult, or until launching fails, so the
 * activity must pass its results on to the helper. The flag lives under mAsyncLock, and
 * disposeWhenFinished defers the unbind to flagEndAsync while it is set.
 */
package com.tortara.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Play Store's in-app billing service (version 3) for one app: binds to it, asks what
 * the user owns, starts the buy screen and reads its answer, and consumes purchases. A purchase
 * counts only when its signature verifies against the app's public key (base64 X.509, SHA1withRSA).
 * One asynchronous call runs at a time, and its listener is called on the main thread.
 */
public class IabHelper
{
    /**
     * Service codes are non-negative and double as indexes into BILLING_RESPONSES, so 3 reads
     * "Billing Unavailable".
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Codes for what failed on this side, not in the service
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * The helper codes count down from -1001 in the same order as HELPER_RESPONSES;
     * getResponseDesc relies on that order, so a new code must go at the end of both.
     */
    static final int IABHELPER_MISSING_TOKEN = -1007;

    private static final java.lang.String[] BILLING_RESPONSES = { "OK", "User Canceled", "Service Unavailable",
            "Billing Unavailable", "Item unavailable", "Developer Error", "Error", "Item Already Owned",
            "Item not owned" };
    /**
     * Entry i describes helper code -1001 - i; for example -1005 sits at index 4, "User
     * cancelled".
     */
    private static final java.lang.String[] HELPER_RESPONSES = { "Remote exception", "Bad response received",
            "Purchase signature verification failed", "Send intent failed", "User cancelled",
            "Unknown purchase response", "Missing token" };

    /**
     * Passed on every service call; setup fails when the service does not support this version for
     * ITEM_TYPE_INAPP.
     */
    static final int API_VERSION = 3;
    static final java.lang.String ITEM_TYPE_INAPP = "inapp";

    // Keys of the service's bundles and of the buy screen's answer
    static final java.lang.String RESPONSE_CODE = "RESPONSE_CODE";
    static final java.lang.String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final java.lang.String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final java.lang.String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    /**
     * The two list keys hold parallel lists: entry i of the signature list signs entry i of the
     * data list.
     */
    static final java.lang.String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final java.lang.String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * queryInventory passes this key's value back to getPurchases to fetch the next page, until it
     * comes back null or empty.
     */
    static final java.lang.String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Given the purchase on success, null on failure.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Thrown by an asynchronous call made while another one runs.
     */
    public static class IabAsyncInProgressException extends java.lang.Exception
    {
        public IabAsyncInProgressException(java.lang.String message) {
            super(message);
        }
    }

    Context mContext;
    java.lang.String mPackageName;
    /**
     * Base64 text of the public key, decoded again on each verifyPurchase call.
     */
    java.lang.String mSignatureBase64;
    /**
     * Gates only logDebug; the warnings in queryInventory and verifyPurchase are logged
     * regardless.
     */
    boolean mDebugLog = false;
    java.lang.String mDebugTag = "IabHelper";

    /**
     * Set only by a successful support check in onServiceConnected and cleared by dispose;
     * checkSetupDone rejects every call while it is false.
     */
    boolean mSetupDone = false;
    /**
     * Once set it is never cleared, so checkNotDisposed rejects every later call and listeners of
     * calls still running are skipped.
     */
    boolean mDisposed = false;
    /**
     * Null until the connection callback runs, and null again after a disconnect or dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    /**
     * Guards mAsyncInProgress, mDisposeAfterAsync and mAsyncOperation, which flagStartAsync,
     * flagEndAsync and disposeWhenFinished may touch from different threads.
     */
    final java.lang.Object mAsyncLock = new java.lang.Object();
    boolean mAsyncInProgress = false;
    boolean mDisposeAfterAsync = false;
    java.lang.String mAsyncOperation = "";
    /**
     * Bound to the main looper, so the listeners of the worker-thread calls run on the main thread
     * whichever thread started them.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // The buy flow waiting for its screen's answer: its request code (-1 when none) and listener
    int mRequestCode = -1;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * base64PublicKey is the app's public key (base64 of its X.509 encoding), which purchase
     * signatures are checked against.
     */
    public IabHelper(Context ctx, java.lang.String base64PublicKey) {
        // The application context is kept rather than the one passed, so the binding is not tied
        // to a single activity.
        this.mContext = ctx.getApplicationContext();
        this.mPackageName = ctx.getPackageName();
        this.mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        this.mDebugLog = enable;
    }

    /**
     * Binds to the billing service. The listener is told whether in-app billing is supported; on
     * success the helper is set up and the other calls may be made.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup may run once per helper, and a disposed helper cannot be set up again.
        checkNotDisposed();
        if (mSetupDone)
            throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection delivered after dispose is ignored, so the listener is not told and
                // mService stays null.
                if (mDisposed)
                    return;
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Any non-zero answer leaves mSetupDone false, and the result carries that
                    // service code.
                    int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error checking for billing v3 support.");
                    } else {
                        mSetupDone = true;
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                if (listener != null)
                    listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returning false means nothing will connect, so the listener is told at once
        // with the billing-unavailable code; on true it waits for onServiceConnected.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE) && listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds from the service, at once or, while an asynchronous call runs, when it ends. The
     * listeners of calls that end after that are not called.
     */
    public void disposeWhenFinished() {
        // Checked under the lock so a call ending right now either sees mDisposeAfterAsync or has
        // already cleared the flag, and the unbind is never lost.
        synchronized (mAsyncLock) {
            if (mAsyncInProgress) {
                logDebug("Will dispose after async operation finishes.");
                mDisposeAfterAsync = true;
                return;
            }
        }
        dispose();
    }

    void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
        if (mServiceConn != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // it was never bound
            }
        }
        mServiceConn = null;
        mService = null;
        // With the buy-flow listener dropped, a buy answer arriving later has no listener to call.
        mPurchaseListener = null;
    }

    /**
     * Asks the service for the purchases the user owns. Only purchases whose signature verifies
     * are put in the inventory; the others stay with the service, unconsumed.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Setup is checked before the async flag is taken, so an IllegalStateException never
        // leaves the flag set.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    // Runs on the new thread because getPurchases is a blocking binder call.
                    inv = queryInventory();
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult fResult = result;
                final Inventory fInv = inv;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // The flag is cleared before the listener runs, so the listener may start
                        // the next async call itself; a pending dispose also happens here, and
                        // mDisposed then keeps the listener from being called.
                        flagEndAsync();
                        if (!mDisposed && listener != null)
                            listener.onQueryInventoryFinished(fResult, fInv);
                    }
                });
            }
        }).start();
    }

    /**
     * Collects every page of owned in-app purchases. A remote error, a non-OK code, missing or
     * unequal lists, or unparsable JSON fails the whole query, while a failed signature only drops
     * that one item.
     */
    Inventory queryInventory() throws IabException {
        Inventory inv = new Inventory();
        // Null asks for the first page.
        java.lang.String continueToken = null;
        do {
            Bundle owned;
            try {
                owned = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continueToken);
            } catch (RemoteException e) {
                throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
            }
            int response = getResponseCodeFromBundle(owned);
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            ArrayList<java.lang.String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<java.lang.String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signature are paired by index, so lists of different lengths cannot be
            // matched and fail with IABHELPER_BAD_RESPONSE.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size())
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() lacks the purchase lists.");
            for (int i = 0; i < dataList.size(); ++i) {
                if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    Log.w(mDebugTag, "Purchase signature verification FAILED, not adding it: " + dataList.get(i));
                    continue;
                }
                try {
                    // Keyed by sku, so a later purchase of the same sku replaces the earlier one.
                    inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                } catch (JSONException e) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing purchase data.", e);
                }
            }
            // A missing or empty token ends the loop; two pages, for example, take two
            // getPurchases calls, the second passing the first page's token.
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        logDebug("Inventory holds " + inv.mPurchaseMap.size() + " purchase(s).");
        return inv;
    }

    /**
     * Consumes one purchase, so it can be bought again, and reports it with the result.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // consume throws on every failure, so reaching the next line means the service
                    // answered OK.
                    consume(purchase);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult fResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        if (!mDisposed && listener != null)
                            listener.onConsumeFinished(purchase, fResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Purchase's optString leaves a missing token as an empty string, which is caught here with
     * IABHELPER_MISSING_TOKEN before any service call.
     */
    void consume(Purchase purchase) throws IabException {
        java.lang.String token = purchase.getToken();
        if (TextUtils.isEmpty(token))
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        int response;
        try {
            response = mService.consumePurchase(API_VERSION, mPackageName, token);
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku(), e);
        }
        // A non-zero service code, such as 8 for an item not owned, becomes the result's code
        // unchanged.
        if (response != BILLING_RESPONSE_RESULT_OK)
            throw new IabException(response, "Error consuming sku " + purchase.getSku());
        logDebug("Successfully consumed sku: " + purchase.getSku());
    }

    /**
     * Gets the buy screen for the sku from the service and starts it for result with requestCode;
     * its answer reaches the listener through handleActivityResult. A failure to start it is told
     * to the listener at once. extraData goes to the service as the developer payload.
     */
    public void launchPurchaseFlow(Activity act, java.lang.String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, java.lang.String extraData) throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        // The flag taken here stays set after a successful launch; handleActivityResult or the
        // failure path below clears it.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku);
            // A non-zero code in the returned bundle means no buy screen is given, and the failure
            // path below reports it.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Saved before the screen starts because its answer comes back through
                // handleActivityResult, which matches on mRequestCode.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returns with the flag still set, as the flow stays open until the answer
                // arrives.
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path ends here: the saved flow is dropped and the flag cleared before the
        // listener runs, so the listener may retry at once.
        mRequestCode = -1;
        mPurchaseListener = null;
        flagEndAsync();
        if (listener != null)
            listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Reads the buy screen's answer, when requestCode is the running buy flow's, and tells the
     * flow's listener the purchase or the failure. Returns whether the request code was its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code leaves the flow and its flag untouched, so the activity can
        // handle that result itself.
        if (requestCode != mRequestCode)
            return false;
        // The listener is taken and the flow cleared before the answer is read, so the flag ends
        // and a new call can start even when the answer is bad.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mRequestCode = -1;
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Checked in order: cancel, any other non-OK result code, missing data, the bundle's own
        // code, missing fields, then parse and verify; for example RESULT_OK with null data gives
        // IABHELPER_BAD_RESPONSE with a message starting "Null data".
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
        } else {
            // An intent with no RESPONSE_CODE extra, or no extras at all, reads as OK here.
            int response = getResponseCodeFromBundle(data.getExtras());
            java.lang.String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            java.lang.String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    // Parsed before verifying so the failure message can name the sku; the
                    // purchase is then dropped, so the listener never receives an unverified one.
                    purchase = new Purchase(purchaseData, signature);
                    if (verifyPurchase(purchaseData, signature)) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } else {
                        result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                        purchase = null;
                    }
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    purchase = null;
                }
            }
        }
        logDebug("Purchase flow finished: " + result);
        if (!mDisposed && listener != null)
            listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Whether signature is the SHA1withRSA signature of signedData by the app's key. A key or
     * signature that cannot be read verifies nothing.
     */
    boolean verifyPurchase(java.lang.String signedData, java.lang.String signature) {
        // The key is decoded and parsed on each call; bad base64 throws IllegalArgumentException
        // and a bad key spec throws InvalidKeySpecException, both caught below as false.
        try {
            byte[] key = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            // The signature covers the exact UTF-8 bytes of the JSON text, so the data must be
            // checked as received rather than re-serialized.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | UnsupportedEncodingException e) {
            Log.w(mDebugTag, "Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * The response code in a bundle of the service's or of the buy screen's answer. The service
     * leaves it out when it is OK.
     */
    static int getResponseCodeFromBundle(Bundle b) {
        // A null bundle reads as OK, as does one without the key.
        java.lang.Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null)
            return BILLING_RESPONSE_RESULT_OK;
        // A Long is accepted too and narrowed to int; any other type, such as a String, yields
        // IABHELPER_BAD_RESPONSE.
        if (o instanceof Integer)
            return ((Integer) o).intValue();
        if (o instanceof Long)
            return (int) ((Long) o).longValue();
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * "code:description" of a service or helper response code.
     */
    static java.lang.String getResponseDesc(int code) {
        // For example 3 gives "3:Billing Unavailable", -1003 gives "-1003:Purchase signature
        // verification failed" from index 2, and 9 or -1008 fall through to "Unknown".
        if (code >= 0 && code < BILLING_RESPONSES.length)
            return code + ":" + BILLING_RESPONSES[code];
        if (code <= IABHELPER_REMOTE_EXCEPTION && IABHELPER_REMOTE_EXCEPTION - code < HELPER_RESPONSES.length)
            return code + ":" + HELPER_RESPONSES[IABHELPER_REMOTE_EXCEPTION - code];
        return code + ":Unknown";
    }

    void checkNotDisposed() {
        if (mDisposed)
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    void checkSetupDone(java.lang.String operation) {
        checkNotDisposed();
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Tests and sets the flag in one locked step, so two threads cannot both start; the refusal
     * names the running operation, for example "refresh inventory".
     */
    void flagStartAsync(java.lang.String operation) throws IabAsyncInProgressException {
        synchronized (mAsyncLock) {
            if (mAsyncInProgress)
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            mAsyncOperation = operation;
            mAsyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    /**
     * dispose runs after the lock is released, once the flag is already cleared.
     */
    void flagEndAsync() {
        boolean dispose;
        synchronized (mAsyncLock) {
            logDebug("Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
            dispose = mDisposeAfterAsync;
        }
        if (dispose)
            dispose();
    }

    void logDebug(java.lang.String msg) {
        if (mDebugLog)
            Log.d(mDebugTag, msg);
    }
}
