/*
 * Static bridge between the game engine and Android services. CallConentToSocial takes a numeric
 * message type and a string payload and dispatches it to permissions, FCM, Google sign-in,
 * Facebook, billing, logging, splash control or exit. SendToEngineSocialtoLua returns replies
 * through JSBridge.javaCallNative as type, result and content, and the replies built here reuse
 * the request's type code. UI work is posted to the main looper, and activity-bound cases go
 * through MainActivity.dipanMainAct, so messages must arrive after onCreate.
 */
package com.tortara.sw;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.security.NoSuchAlgorithmException;

public class NDKPlatform {
	static {
		// Loaded when the class initializes, before nativeGetCityZoomInConfig can be called.
		System.loadLibrary("yt");
	}
	
	private final static String TAG = "NDKPlatform";
	
    // 与引擎之间的消息类型
    public static final int Social_SIGN_CheckSession_FACEBOOK = 99;
    public static final int Social_SIGN_BIND_FACEBOOK = 100;
    public static final int Social_SIGN_LOGOUT_FACEBOOK = 101;
    public static final int Social_SIGN_GET_INVITE_LIST = 102;
    public static final int Social_SIGN_GET_FRIEND_LIST = 103;
    public static final int Social_SIGN_GET_request_FACEBOOK = 104;
    public static final int Social_SIGN_GET_publish_FACEBOOK = 105;
    public static final int Social_SIGN_GET_publish_photo_FACEBOOK = 106;
    public static final int Social_SIGN_GET_remove_FACEBOOK = 107;
    public static final int Social_SIGN_GET_publish_FACEBOOK_NoDialog = 108;
    public static final int Social_SIGN_GET_FACEBOOK_LINK = 109;

    public static final int Social_SIGN_PayMent_URL = 5;

    public static final int Social_SIGN_GET_PLATFORM_ID = 21;
    //FCM
    public static final int Social_SIGN_SET_FCMToken = 17;
    public static final int Social_SIGN_GOOGLE_PAY = 1002;
    public static final int Social_SIGN_Check_Permission = 40;
    public static final int Social_SIGN_Grant_Permission = 41;
    public static final int Social_SIGN_INIT_GOOGLE = 120;
    public static final int Social_SIGN_QueryACCOUNT_GOOGLE = 121;
    public static final int Social_SIGN_LOGOUT_GOOGLE = 122;
    public static final int Social_SIGN_Billing_INIT_GOOGLE = 130;
    public static final int Social_SIGN_Billing_queryInventory_GOOGLE = 131;
    public static final int Social_SIGN_Billing_buyone_GOOGLE = 132;
    public static final int Social_SIGN_Billing_error_edit_cache = 133;
    public static final int Social_SIGN_Billing_notify_consumeAsync = 136;
    public static final int Social_SIGN_CLOSE_APP = 8122;
    public static final int Social_SIGN_CLOSE_LOADING = 8118;
    public static final int Social_SIGN_LOADING_TIPS_1 = 8119;
    public static final int Social_SIGN_LOADING_TIPS_2 = 8120;
    public static final int Social_SIGN_LOADING_TIPS_3 = 8121;

    public static final int Social_SIGN_JS_LOG = 8116;
    public static final int Social_SIGN_JS_LOG_AND_UPLOAD = 8117;
    public static final int Social_SIGN_LAYA_INIT_ERROR = 8125;
    public static final int Social_SIGN_JS_INIT = 8123;
    public static final int Social_SIGN_TEST_CRASH = 8124;

    /**
     * Values for the result argument of SendToEngineSocialtoLua; the replies sent from this file
     * use Succ and put the outcome in the content.
     */
    public static final int Social_Result_Succ = 1;
    public static final int Social_Result_Failed = 0;



    public native static String nativeGetCityZoomInConfig(String strCityType);

    /**
     * Fetched on the first FCM token request; while Firebase still returns null it stays null, and
     * the next request tries again.
     */
    static public String fcmToken = null;
    static public String GooglePlayPublicKey = "123";
    /**
     * Replaced at runtime by a Social_SIGN_PayMent_URL message with a non-empty payload.
     */
    static public String PurchasingVerifyUrl = "https://h52recharge.game-host.example/function/purchase_h52.php";
    static public String Log_Upload_Url = "http://h5web.game-host.example:14001/upload.php";
    /**
     * Bound to the main looper so splash changes run on the UI thread whichever thread delivers
     * the message.
     */
    static public Handler m_Handler = new Handler(Looper.getMainLooper());

    public static void NDKPlatformLogs(String szLogMessage){
		
    }

	public static void NDKPlatformInit(){
	}
	
	public static void NDKPlatformChangeUser() {
		
	}
	public static void NDKPlatformLogin() throws NoSuchAlgorithmException
	{

	}
	
	public static void SNChange(String previousSN, String SystemName,
			String GameLegendName, int ServerId,
			String characterName, String language, int accountLevel) {


	}

	public static void NDKPlatformPayment(String priceCode, String priceName,
			String currency, String price, String signature, String cpInfo) throws NoSuchAlgorithmException
	{

	}

	public static void NDKPlatformLogout() {
	}

	/**
	 * Entry point for engine messages: each type selects a case, and unknown types reach default
	 * and are ignored.
	 */
	public static void CallConentToSocial(final int nTypeParam, final String szContentParam)
	{
        Log.i("CallConentToSocial", "type = " + nTypeParam);
        Log.i("CallConentToSocial", "content = " + szContentParam);
        switch (nTypeParam)
        {
            case Social_SIGN_PayMent_URL:
                if(!szContentParam.equals(""))
                    PurchasingVerifyUrl = szContentParam;
                break;

            case Social_SIGN_GET_PLATFORM_ID: //system
            {
                YTUUID.initDeviceId();
                // Reply content is the primary and backup device ids joined by "|", read after
                // initDeviceId fills them.
                SendToEngineSocialtoLua(Social_SIGN_GET_PLATFORM_ID,Social_Result_Succ,YTUUID.platformDeviceId + "|" + YTUUID.platformDeviceIdBackup,1);

            }
            break;
            case Social_SIGN_Check_Permission:
                // Maps "phone" or "storage" to its permission; the reply is the group plus ":1"
                // when granted or ":0" when not, for example "phone:1".
                String groupPermission = null;
                switch (szContentParam)
                {
                    case ("phone"):
                        groupPermission = "android.permission.READ_PHONE_STATE";
                        break;
                    case ("storage"):
                        groupPermission = "android.permission.WRITE_EXTERNAL_STORAGE";
                        break;
                }
                boolean b = MainActivity.dipanMainAct.isGranted(groupPermission);
                Log.d("Permission", "Check Permission :" + szContentParam+ "=>" + b);
                if(b)
                    SendToEngineSocialtoLua(Social_SIGN_Check_Permission,Social_Result_Succ,szContentParam+":1",0);
                else
                    SendToEngineSocialtoLua(Social_SIGN_Check_Permission,Social_Result_Succ,szContentParam+":0",0);
                break;
            case Social_SIGN_Grant_Permission:
                // Only asks; the answer comes back later from
                // MainActivity.onRequestPermissionsResult as a Social_SIGN_Grant_Permission reply.
                String requestPermission = null;
                switch (szContentParam)
                {
                    case ("phone"):
                        requestPermission = "android.permission.READ_PHONE_STATE";
                        break;
                    case ("storage"):
                        requestPermission = "android.permission.WRITE_EXTERNAL_STORAGE";
                        break;
                }
                Log.d("Permission", "Request Permission :" + szContentParam);
                MainActivity.dipanMainAct.requestPermission(new String[]{requestPermission});
                break;
            case Social_SIGN_SET_FCMToken:
                if(fcmToken == null){
                    fcmToken = FirebaseInstanceId.getInstance().getToken();
                    Log.d(TAG, "Refreshed token: " + fcmToken);
                }
                // A missing token is sent as an empty string, never as null.
                SendToEngineSocialtoLua(Social_SIGN_SET_FCMToken,Social_Result_Succ, fcmToken == null ? "" : fcmToken,1);
                break;
            case Social_SIGN_INIT_GOOGLE:
            {
                GUserSDKSignIn.Login();
            }
            break;
            case Social_SIGN_QueryACCOUNT_GOOGLE:
                GUserSDKSignIn.GetAccount();
                break;
            case Social_SIGN_LOGOUT_GOOGLE:
            {
                GUserSDKSignIn.Logout();
            }
            break;
            case Social_SIGN_BIND_FACEBOOK:{
                // facebook 登录
                FaceBookSDK.loginFacebookSDK();
                break;
            }
            case Social_SIGN_GOOGLE_PAY:
            {
                // Payload is "productId|param"; with fewer than two parts nothing happens,
                // otherwise the parts are only logged.
                String[] v = szContentParam.split("\\|");
                if(v.length <2)
                    return;
                Log.d("JSBridge IABBuy","productId: " +v[0] + ",parm:" + v[1] );
            }
            break;
            case Social_SIGN_JS_INIT:
            {
                // Records in JSBridge that the script side has reported it is initialized.
                JSBridge.nJsInited = 1;
            }
            break;
            case Social_SIGN_JS_LOG:{
                Logger.Instance().log(Logger.LOG_TYPE_NORMAL,szContentParam);
            }
            break;
            case  Social_SIGN_JS_LOG_AND_UPLOAD:
            {
                Logger.Instance().log(Logger.LOG_TYPE_UPLOAD,szContentParam);
            }
            break;
            case Social_SIGN_LAYA_INIT_ERROR:
            {
                MainActivity.dipanMainAct.onLayaInitError();
            }
            break;
            case Social_SIGN_CLOSE_LOADING:
            {
                // The splash must change on the UI thread, so the dismissal is posted through the
                // main-looper handler.
                m_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.mSplashDialog.dismissSplash();
                    }
                });
            }
            break;
            case Social_SIGN_LOADING_TIPS_1:
            case Social_SIGN_LOADING_TIPS_2:
            case Social_SIGN_LOADING_TIPS_3:
            {
                m_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The message type itself is passed along, so one case serves all three
                        // tip codes.
                        MainActivity.mSplashDialog.setTips(nTypeParam,szContentParam);
                    }
                });
            }
            break;
            // ---- IAP ----
            case Social_SIGN_Billing_INIT_GOOGLE:
            {
                Purchasing.initPurchasing(szContentParam);
            }
            break;
            case Social_SIGN_Billing_queryInventory_GOOGLE:
            {
                Purchasing.queryInventory(szContentParam);
            }
            break;
            case Social_SIGN_Billing_buyone_GOOGLE:
            {
                // Needs exactly two parts; a trailing empty part is dropped by split, so "sku|"
                // gives one part and no purchase starts.
                String[] v = szContentParam.split("\\|");
                if(v.length == 2)
                    Purchasing.buyByProductId(v[0],v[1]);
            }
            break;
            case Social_SIGN_Billing_error_edit_cache:
            {
                // Same "a|b" format as a purchase; the cache entry is written with a fixed 1 as
                // its second argument.
                String[] v = szContentParam.split("\\|");
                if(v.length == 2)
                    Purchasing.setCacheData(MainActivity.dipanMainAct,1,v[0],v[1]);
            }
            break;
            // The division by zero throws ArithmeticException out of CallConentToSocial to its
            // caller.
            case Social_SIGN_TEST_CRASH:
            {
                // 故意触发异常，用于测试崩溃处理
                int i = 100 / 0;
            }
            break;
            case Social_SIGN_CLOSE_APP:
            {
                // Shows the same quit confirmation as the back key.
                MainActivity.dipanMainAct.GameExit();
            }
            break;
            default:
                break;
        }

	}
	
	public static final void doNativeSocialtoLua(final int socialtype, final String josn) {
	}
	
	/**
	 * nFlag is not forwarded; only type, result and content reach JSBridge.
	 */
	public static void SendToEngineSocialtoLua(int nType, int nResult, String szContent, int nFlag){
        JSBridge.javaCallNative(nType,nResult,szContent);
    }
}
