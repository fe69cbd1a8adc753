/*
 * Wraps an in-app billing helper for the game engine and reports every step back through
 * NDKPlatform.SendToEngineSocialtoLua. initPurchasing loads a sku-to-price table and starts setup
 * once; buyByProductId caches the session id and launches a purchase, and a successful purchase is
 * consumed at once. Inventory queries, whether asked for or triggered by a purchases-updated
 * broadcast, consume every owned purchase. ServerCheckSecurityBack records a per-sku verification
 * flag that the consume listener later reads to decide whether to report revenue. All state is
 * static and kept in three SharedPreferences files chosen by the aType argument of getCacheData
 * and setCacheData.
 */
package com.tortara.sw;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.tortara.billing.util.IabBroadcastReceiver;
import com.tortara.billing.util.IabHelper;
import com.tortara.billing.util.IabResult;
import com.tortara.billing.util.Inventory;
import com.tortara.billing.util.Purchase;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Purchasing implements IabBroadcastReceiver.IabBroadcastListener {
	/**
	 * Request code handed to launchPurchaseFlow, so handleActivityResult can recognise the
	 * purchase activity's result.
	 */
	static final int RC_REQUEST = 10001;
	private static String TAG = "purchasing";

	private static IabHelper mHelper;
	private static IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * Single listener instance passed to the broadcast receiver created after a successful setup.
	 */
	public static Purchasing mInstance = new Purchasing();
	static final Handler mHandler = new Handler();
	/**
	 * Set true only when setup succeeds; callers check it together with mHelper before querying or
	 * buying.
	 */
	public static boolean helpisok = false;
	
	/**
	 * Prices are kept as the raw strings from initPurchasing and parsed only when a purchase is
	 * consumed.
	 */
	private static Map<String, String> m_Product2Price = new HashMap<String, String>();

	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (result.isFailure()) {
				NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_queryInventory_GOOGLE, NDKPlatform.Social_Result_Failed, result.getMessage(), 1);
				return;
			}
			Log.d(TAG, "Query inventory was successful.");
			inventory.getPurchase("premium");
			List<Purchase> aMissingPurchase = inventory.getAllPurchases();
			NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_queryInventory_GOOGLE, NDKPlatform.Social_Result_Succ, "", 1);
			NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_notify_consumeAsync, NDKPlatform.Social_Result_Succ, "aMissingPurchase.size():" + aMissingPurchase.size(), 1);
			// Every owned purchase is consumed, not only those whose skus are in the price table.
			if(aMissingPurchase.size() > 0){
				for(int aIndex = 0; aIndex < aMissingPurchase.size(); ++ aIndex){
					NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_notify_consumeAsync, NDKPlatform.Social_Result_Succ, "aMissingPurchase:" + aMissingPurchase.get(aIndex).getSku(), 1);
				}
				
				for(int aIndex = 0; aIndex < aMissingPurchase.size(); ++ aIndex){
					try{
						Purchase aMP = aMissingPurchase.get(aIndex);
						mHelper.consumeAsync(aMP, mConsumeFinishedListener);
					} catch(IabHelper.IabAsyncInProgressException e){
						break;
					}
				}
			}
		}
	};

	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (mHelper == null)
				return;
			if (result.isSuccess()) {
				// On success the session id cached by buyByProductId for this sku is cleared.
				setCacheData(MainActivity.dipanMainAct, 0, purchase.getSku(), "");
			}

			NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_notify_consumeAsync, NDKPlatform.Social_Result_Succ, "finished: Purchase: " + purchase.toString()
					+ ", result: " + result.toString(), 1);
			Log.d(TAG, "MultiConsumption finished. Purchase: " + purchase.toString() + ", result: " + result.toString());
			
			if(m_Product2Price.containsKey(purchase.getSku())){
				String aPriceS = m_Product2Price.get(purchase.getSku());
				int aPrice = 0;
				try {
					aPrice = Integer.parseInt(aPriceS);
				} catch (NumberFormatException e) {
					NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_notify_consumeAsync, NDKPlatform.Social_Result_Succ, "trackRevenue NumberFormatException:" + purchase.getSku() + " prive:"+aPriceS, 1);
					return;
				}
				String brcheck = getCacheData(MainActivity.dipanMainAct, 1, purchase.getSku());
				String lastorderid = getCacheData(MainActivity.dipanMainAct, 2, purchase.getSku());
				// The verification flag is cleared before the checks below, so each successful
				// server check allows at most one revenue report.
				setCacheData(MainActivity.dipanMainAct, 1, purchase.getSku(), "");
				Log.d(TAG, "sku=" + purchase.getSku() + " price="+aPriceS + " scheck="+brcheck + " last="+lastorderid);
				// Revenue is reported only when the server check left "succ" and the order differs
				// from the last one reported. Example: price "99", flag "succ", last "A", order
				// "B" reports "trackRevenue:99.0" and stores "B"; consuming order "B" again does
				// not report, because the flag was just cleared.
				if(!brcheck.equals("succ") || lastorderid.equals(purchase.getOrderId())){
					return;
				}
				NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_notify_consumeAsync, NDKPlatform.Social_Result_Succ, "trackRevenue:" + String.valueOf((double)aPrice), 1);
				setCacheData(MainActivity.dipanMainAct, 2, purchase.getSku(), purchase.getOrderId());
			}else{
				NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_notify_consumeAsync, NDKPlatform.Social_Result_Succ, "trackRevenue not find:" + purchase.getSku(), 1);
			}
		}
	};

	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_buyone_GOOGLE, NDKPlatform.Social_Result_Failed, result.getMessage(), 1);
				return;
			}
			NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_buyone_GOOGLE, NDKPlatform.Social_Result_Succ, "succ", 1);
			Log.d(TAG, "Purchase successful.");
			try{
				// A successful purchase is consumed right away, which leads to the consume
				// listener and its revenue check.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} catch(IabHelper.IabAsyncInProgressException e){
			}
		}
	};

	@Override
	public void receivedBroadcast() {
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
		receivedBroadcastStatic();
	}

	// Entries are "sku^price" pairs separated by '|'.
	public static void initPurchasing(String aProducts) {
		String[] aEntries = aProducts.split("\\|");
		for (int i = 0; i < aEntries.length; i++) {
			if (aEntries[i].equals(""))
				continue;
			String[] aPair = aEntries[i].split("\\^");
			if(aPair.length == 2){
				m_Product2Price.put(aPair[0], aPair[1]);
			}
		}
		if(MainActivity.checkPlayServices())
			init(MainActivity.dipanMainAct);
		else
			NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_INIT_GOOGLE, NDKPlatform.Social_Result_Failed, "Can't find GooglePlayServices", 1);
	}

	public static void init(Context context) {
		Log.e(TAG, "Purchasing init");
		try{
			// A helper already exists, so no new setup starts; the result reported depends on
			// whether the earlier setup succeeded.
			if (mHelper != null) {
				if(helpisok)
					NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_INIT_GOOGLE, NDKPlatform.Social_Result_Succ, "succ", 1);
				else
					NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_INIT_GOOGLE, NDKPlatform.Social_Result_Failed, "mHelper==null", 1);
				return;
			}
			mHelper = new IabHelper(context, NDKPlatform.GooglePlayPublicKey);
			mHelper.enableDebugLogging(true);
			Log.d(TAG, "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setupfinished."+ result);
					if (!result.isSuccess()) {
						// Clearing the helper on failure lets a later init call try setup again.
						mHelper = null;
						NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_INIT_GOOGLE, NDKPlatform.Social_Result_Failed, result.getMessage(), 1);
						return;
					}
					helpisok = true;
					// Once registered, purchase-update broadcasts reach receivedBroadcast, which
					// starts an inventory query.
					mBroadcastReceiver = new IabBroadcastReceiver(mInstance);
					IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					MainActivity.dipanMainAct.registerReceiver(mBroadcastReceiver, broadcastFilter);
					NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_INIT_GOOGLE, NDKPlatform.Social_Result_Succ, "succ", 1);
					Log.d(TAG, "Setup successful. Queryinginventory.");
				}
			});
		} catch(NullPointerException e){
		}
	}

	public static void receivedBroadcastStatic() {
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
		try {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
		}
	}

	public static void onDestroy() {
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}
	
	public static void onPause() {
	}

	public static void onResume() {
	}

	public static void queryInventory(String aSKUList) {
		if(!MainActivity.checkPlayServices())
			return;
		if (mHelper == null || !helpisok) {
			NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_queryInventory_GOOGLE, NDKPlatform.Social_Result_Failed, "mHelper==null", 1);
			return;
		}
		List<String> aSKUs = new ArrayList<String>();
		String[] aStrings = aSKUList.split("\\|");
		for (int i = 0; i < aStrings.length; i++) {
			if (aStrings[i].equals(""))
				continue;
			aSKUs.add(aStrings[i]);
		}
		try {
			// The shared inventory listener is used, so this query also consumes any owned
			// purchases.
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_queryInventory_GOOGLE, NDKPlatform.Social_Result_Failed, e.getMessage(), 1);
		}
	}

	public static int ServerCheckSecurityBack(String sku, String Data, String signature, String istest) {
		try {
			// Only the data field is URL-encoded; the signature and the extra field are appended
			// as they are.
			String aInfoData = "data=" + URLEncoder.encode(Data, "utf-8");
			aInfoData += "&signature=" + signature;
			// The extra field is the cached session id for the sku, or istest if none is cached,
			// or "nopid=1" when istest is empty too. Because it follows '&' directly, it must
			// already be in key=value form.
			String aInfo = getCacheData(MainActivity.dipanMainAct, 0, sku);
			if(aInfo.equals("")){
				if(istest.isEmpty()){
					aInfo = "nopid=1";
				}else
					aInfo = istest;
			}
			aInfoData += "&" + aInfo;
			NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_notify_consumeAsync, NDKPlatform.Social_Result_Succ, "ServerCheckSecurityBack:" + aInfoData, 1);  
			NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_notify_consumeAsync, NDKPlatform.Social_Result_Succ, "http:" + NDKPlatform.PurchasingVerifyUrl, 1);
			String result = HttpUrl.executeHttpsPost(NDKPlatform.PurchasingVerifyUrl, aInfoData);  
			NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_notify_consumeAsync, NDKPlatform.Social_Result_Succ, "reslut:" + result, 1);
			// Only the exact reply "succ" counts as verified. It sets the flag the consume
			// listener needs before it reports revenue; any exception, including a null argument,
			// yields 0.
			if (result != null && result.equals("succ")) {
				setCacheData(MainActivity.dipanMainAct, 1, sku, "succ");
				return 1;
			}
		} catch (Exception e) {
			Log.d(TAG, "ServerCheckSecurityBack:" + e.getMessage());
		}
		return 0;
	}

	/**
	 * Returns 1 when the helper handled the activity result and 0 when there is no helper or the
	 * result was not for it.
	 */
	public static int onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mHelper == null)
			return 0;
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			return 0;
		}
		Log.d(TAG, "onActivityResult handled by IABUtil.");
		return 1;
	}

	public static void buyByProductId(String referProductId, String sessionId) {
		if(mHelper == null || !helpisok){
			NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_buyone_GOOGLE, NDKPlatform.Social_Result_Failed, "no google", 1);
			return;
		}
		if(!MainActivity.checkPlayServices())
			return;
		try {
			// The session id is stored under the sku before the purchase starts, so
			// ServerCheckSecurityBack can send it with the verification request; the consume
			// listener clears it.
			setCacheData(MainActivity.dipanMainAct, 0, referProductId, sessionId);

			if (mHelper != null) {
				try{
					// The session id is also passed as the extra data for the purchase. An
					// IabAsyncInProgressException is only logged, so the engine gets no failure
					// message in that case.
					mHelper.launchPurchaseFlow(MainActivity.dipanMainAct, referProductId, RC_REQUEST, mPurchaseFinishedListener, sessionId);
				} catch(IabHelper.IabAsyncInProgressException e){
					Log.d(TAG, "Purchase buyByProductId IabAsyncInProgressException e:" + e);
				}
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "Purchase buyByProductId IllegalStateException e:" + e);
			NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Billing_buyone_GOOGLE, NDKPlatform.Social_Result_Failed, e.getMessage(), 1);
		}
	}

	/**
	 * aType 1 selects the verification-flag file, 2 the last-order-id file, and any other value
	 * the session-id file. Multi-process mode is used above the FROYO API level.
	 */
	public static String getCacheData(Context context, int aType, String key) {
		SharedPreferences prefs = context.getSharedPreferences((aType == 1 ? "purchasingchecksucc"
				: (aType == 2 ? "lastorderid" : "purchasing")), Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS
				: Context.MODE_PRIVATE);
		// An absent or empty entry comes back as "", never null, so callers can call equals on the
		// result directly.
		String con = prefs.getString(key, "");
		if (con != null && !con.equals("")) {
			Log.d(TAG, "getcache: " + key + ", con: " + con);
			return con;
		}
		return "";
	}

	public static void setCacheData(Context context, int aType, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences((aType == 1 ? "purchasingchecksucc"
				: (aType == 2 ? "lastorderid" : "purchasing")), Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS
				: Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes at once, so a getCacheData call straight after it sees the new value.
		editor.commit();
		Log.d(TAG, "setcache: " + key + ", con: " + value);
	}
}
