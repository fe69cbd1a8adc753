package com.tortara.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the purchase data JSON the billing service returns, kept with the
 * signature that came with it.
 */
public class Purchase
{
    java.lang.String mOrderId;
    java.lang.String mSku;
    java.lang.String mToken;
    java.lang.String mOriginalJson;
    java.lang.String mSignature;

    /**
     * Throws JSONException when the data is not a JSON object. The fields it lacks are left empty.
     */
    Purchase(java.lang.String jsonPurchaseInfo, java.lang.String signature) throws JSONException {
        // Kept as received, because the signature covers this exact text.
        this.mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives "" for a missing key, so these fields are never null; an empty token
        // makes consume fail with IABHELPER_MISSING_TOKEN.
        this.mOrderId = o.optString("orderId");
        this.mSku = o.optString("productId");
        this.mToken = o.optString("purchaseToken");
        // The signature is stored as given and not checked here; IabHelper verifies it before a
        // purchase is put in an Inventory.
        this.mSignature = signature;
    }

    public java.lang.String getSku() { return this.mSku; }

    public java.lang.String getOrderId() { return this.mOrderId; }

    /**
     * The purchase token, which consuming the purchase needs.
     */
    public java.lang.String getToken() { return this.mToken; }

    public java.lang.String toString() { return "PurchaseInfo:" + this.mOriginalJson; }
}
