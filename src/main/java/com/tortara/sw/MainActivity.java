/*
 * Hosts the LayaAir game engine in a full-screen activity and connects it to the platform services
 * around it. onCreate installs the crash handler, Facebook and Google sign-in and a splash, then
 * calls checkApkUpdate. That method loads config.ini and checks connectivity; when offline it
 * prompts for network settings and re-checks from onActivityResult. It may then run AutoUpdateAPK,
 * and only afterwards does initEngine create the engine view. isLoad gates lifecycle forwarding,
 * because mPlugin exists only after initEngine, and static fields such as dipanMainAct,
 * mSplashDialog and sGuserSignIn expose the running instance to NDKPlatform and JSBridge.
 */
package com.tortara.sw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.InputStream;

import layaair.autoupdateversion.AutoUpdateAPK;
import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;
import layaair.game.Market.GameEngine;
import layaair.game.config.config;

public class MainActivity extends Activity {
	public static final String TAG = "MainActivity";
	
	/**
	 * Engine plugin; null until initEngine runs, so it is only touched once isLoad is true.
	 */
	private IPlugin mPlugin = null;
	private IPluginRuntimeProxy mProxy = null;
	/**
	 * Assigned in onCreate; the static helpers below and NDKPlatform dereference it, so they must
	 * run only after onCreate has started.
	 */
	public static MainActivity dipanMainAct = null;

    /**
     * Request code given to startActivityForResult by the network settings prompt;
     * onActivityResult reruns checkApkUpdate when the settings screen returns.
     */
    public final static int AR_CHECK_UPDATE = 1;
    public static FaceBookSDK fbsdk = null;

    /**
     * Shown in onCreate; NDKPlatform dismisses it and changes its tips by posting to the main
     * looper.
     */
    public static SplashDialog mSplashDialog;

    public static String google = "192.168.10.82/waraccount/login";

    /**
     * onRequestPermissionsResult ignores any result that does not carry this code.
     */
    private final static int REQUEST_CODE_PERMISSION = 10001;

    /**
     * Bound to the looper of the thread that initializes this class; GameExit and onLayaInitError
     * post their dialogs through it instead of building them on the calling thread.
     */
    static final Handler mHandler;

    // 加载我们的导入的so
    static {
	    // These native libraries load once, in this order ending with layaair, before any instance
	    // exists and before initEngine creates the GameEngine.
	    System.loadLibrary("v8.cr");
	    System.loadLibrary("v8_libbase.cr");
	    System.loadLibrary("v8_libplatform.cr");
	    System.loadLibrary("c++_shared");
        System.loadLibrary("layaair");
        mHandler = new Handler();
    }

    /**
     * Below API 23 permissions are granted at install time, so the answer is true without asking;
     * from M on ContextCompat reports the runtime state.
     */
    public boolean isGranted(String permission)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return ContextCompat.checkSelfPermission(this,permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns at once; the outcome arrives later in onRequestPermissionsResult under
     * REQUEST_CODE_PERMISSION.
     */
    public void requestPermission(String[] permissions)
    {
        ActivityCompat.requestPermissions(this,permissions,REQUEST_CODE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The loop runs to the shorter of the two arrays, so a length mismatch cannot index past
        // either one.
        if(requestCode == REQUEST_CODE_PERMISSION && grantResults.length > 0 && permissions.length > 0)
        {
            for(int i = 0 ;i < grantResults.length && i < permissions.length; i++)
            {
                Log.d(TAG, "Permission Result : " + permissions[i] + ":" +grantResults[i]);
                // Maps the permission back to the group name the engine uses, the reverse of the
                // mapping in NDKPlatform.CallConentToSocial; permissions outside both groups are
                // logged but not forwarded.
                String groupType = "";
                switch (permissions[i])
                {
                    case "android.permission.READ_PHONE_STATE":
                        groupType = "phone";
                        break;
                    case "android.permission.WRITE_EXTERNAL_STORAGE":
                        groupType = "storage";
                        break;
                }
                switch (permissions[i])
                {
                    case "android.permission.READ_PHONE_STATE":
                    case "android.permission.WRITE_EXTERNAL_STORAGE":
                    {
                        // The result code is always success and the grant state rides in the
                        // content: a denied WRITE_EXTERNAL_STORAGE gives "storage:-1"
                        // (PERMISSION_DENIED), a granted one "storage:0" (PERMISSION_GRANTED).
                        NDKPlatform.SendToEngineSocialtoLua(NDKPlatform.Social_SIGN_Grant_Permission,NDKPlatform.Social_Result_Succ,groupType+":"+grantResults[i],1);
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Links the runtime proxy and the engine, sets options before game_plugin_init, then replaces
     * the content view with the engine view; isLoad is set last so lifecycle callbacks never reach
     * a plugin that is not yet initialized.
     */
    public void initEngine() {
        mProxy = new RuntimeProxy(this);
        mPlugin = new GameEngine(this);
        mPlugin.game_plugin_set_runtime_proxy(mProxy);

        mPlugin.game_plugin_set_option("localize", "false");
        mPlugin.game_plugin_set_option("gameUrl", "https://h52updatetest.game-host.example/runtime.json");
        mPlugin.game_plugin_init(30);
        setContentView(mPlugin.game_plugin_get_view());
        isLoad = true;
    }


	/**
	 * Set by initEngine; onPause, onResume and onDestroy forward to the engine only once it is
	 * true.
	 */
	boolean isLoad = false;
	boolean isExit = false;
	
	    
    /**
     * 检查网络是否可用（配置关闭检查时直接返回 true）
     * @param mContext
     * @return 网络可用时为 true
     */
    public boolean isOpenNetwork(final Context mContext) {
        // With network checking disabled in config, the connection is never queried.
        if(!config.GetInstance().m_bCheckNetwork){
        	return true;
        }
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts as offline when there is no active network, or the active one is not available or
        // not connected.
        if(connManager.getActiveNetworkInfo() == null || !connManager.getActiveNetworkInfo().isAvailable() || !connManager.getActiveNetworkInfo().isConnected()) {
            return false;
        } else {
        	return true;
        }
    }

    /**
     * Shows a modal prompt: "是" opens wireless settings for result under p_nType, so
     * onActivityResult receives that code; "否" closes the activity.
     */
    public void settingNetwork(final Context context, final int p_nType) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("连接失败，请检查网络或与开发商联系").setMessage("是否对网络进行设置?");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent;
                    // Above API 10 the public settings action is used; on older releases the
                    // settings component is opened directly.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
                        intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                    } else {
                        intent = new Intent();
                        ComponentName comp = new ComponentName("com.android.settings",
                                "com.android.settings.WirelessSettings");
                        intent.setComponent(comp);
                        intent.setAction("android.intent.action.VIEW");
                    }
                    ((Activity) context).startActivityForResult(intent, p_nType);
                } catch (Exception e) {
                    e.printStackTrace();
                    checkApkUpdate(context); // no settings screen: check again, which asks again while offline
                }
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog,  int which) {
                dialog.cancel();
                ((Activity) context).finish();
            }
        });
        final AlertDialog dialog = builder.create();
        // Together with the buttons, this forces an explicit choice: neither a touch outside nor
        // the back key can dismiss the prompt and leave the app stuck.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
    // 自动更新apk
    public void checkApkUpdate(final Context context, final ValueCallback<Integer> callback) {
        if (isOpenNetwork(context)) {
            String tValue = config.GetInstance().getProperty("IsHandleUpdateAPK", "0");
            if(!"0".equals(tValue)){
                Log.e("0", "==============Java流程 checkApkUpdate");
                new AutoUpdateAPK(context,new ValueCallback<Integer>() {
                    @Override
                    public void onReceiveValue(Integer integer) {
                        Log.e("", ">>>>>>>>>>>>>>>>>>");
                        callback.onReceiveValue(integer);
                    }
                });
            }else{
                Log.e("0", "==============Java流程 checkApkUpdate 不许要自己管理update");
                callback.onReceiveValue(1);
            }
        }else{

            settingNetwork(context,AR_CHECK_UPDATE);
        }

    }
    // 自动更新apk
    public void checkApkUpdate(final Context context) {
		// config.ini is reloaded on every call, including each return from network settings, so
		// m_bCheckNetwork and IsHandleUpdateAPK are in place before the inner overload reads them.
		InputStream in2 = getClass().getResourceAsStream("/assets/config.ini");
		config.GetInstance().init(in2);
        checkApkUpdate(context, new ValueCallback<Integer>() {
            @Override
            public void onReceiveValue(Integer value) {
                // The Integer unboxes for the comparison: 1 starts the engine, any other value
                // closes the activity.
                if(value == 1){
                    initEngine();
                }else{

                    finish();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes AR_CHECK_UPDATE and Purchasing.RC_REQUEST are reserved here, so other SDKs
        // only get results for the remaining codes.
        switch (requestCode) {
            case AR_CHECK_UPDATE: // 设置网络返回 重新检测
                checkApkUpdate(this);
                break;
            case Purchasing.RC_REQUEST:
                Purchasing.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                // Every other code is offered to both the Facebook and the Google sign-in objects
                // when they exist.
                if (fbsdk != null)
                    fbsdk.onActivityResult(requestCode, resultCode, data);
                if(sGuserSignIn != null)
                    sGuserSignIn.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Created in onCreate; disconnected in onDestroy and in DestroyApp.
     */
    static public GUserSDKSignIn sGuserSignIn = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned first so static helpers and callbacks can reach this instance during the rest
		// of onCreate.
		this.dipanMainAct = this;

        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(getApplicationContext());
        // If the FaceBookSDK constructor throws VerifyError, fbsdk stays null; if initFacebookSDK
        // throws it, fbsdk is set but uninitialized. Either way the app continues.
        try {
                    fbsdk = new FaceBookSDK();
                    fbsdk.initFacebookSDK();
                    AppEventsLogger.activateApp(getApplication());
        } catch (VerifyError e) {
                Log.e(TAG, "Facebook init with verify error : "
                + e.getMessage());
        }

		Logger.Instance();
        sGuserSignIn = new GUserSDKSignIn();
        // requestFeature has to come before any content view is set, which initEngine does later.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        JSBridge.mMainActivity = this;

        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        Log.i("TAG", "density = " + dm.density); // 密度
        Log.i("TAG", "densityDpi = " + dm.densityDpi); // DPI

        // The splash stays up through the update check and engine start until the engine sends
        // Social_SIGN_CLOSE_LOADING.
        mSplashDialog = new SplashDialog(this);
        mSplashDialog.showSplash();

        // Starts the network and update flow; the engine is created only when that flow delivers
        // 1.
        checkApkUpdate(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Before initEngine, mPlugin is null, so these calls are skipped.
        if (isLoad)
            mPlugin.game_plugin_onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
        if (isLoad)
            mPlugin.game_plugin_onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (isLoad)
            mPlugin.game_plugin_onDestory();
		if (null != sGuserSignIn) {
			sGuserSignIn.Disconnect();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Resolves through the static instance rather than this.
	 */
	public String GetResourceString(int resId) {
		return dipanMainAct.getResources().getString(resId);
	}

	/**
	 * Uses dipanMainAct as the context, so it needs onCreate to have run.
	 */
	public static boolean checkPlayServices() {
		return GoogleApiAvailability.getInstance()
			.isGooglePlayServicesAvailable(dipanMainAct) == ConnectionResult.SUCCESS;
	}

	/**
	 * Any exception, including a null dipanMainAct, yields the empty string instead of a path.
	 */
	public static String getPrivateDataPath() {
		String ret = "";
		try {
			ret = dipanMainAct.getFilesDir().getPath();
		} catch (Exception e) {
		}

		return ret;
	}


    /**
     * Disconnects Google sign-in and purchasing before ending the process with System.exit;
     * killProcess only runs if exit returns.
     */
    private void DestroyApp() {
        if (sGuserSignIn != null)
            sGuserSignIn.Disconnect();
        Purchasing.onDestroy();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }


	/**
	 * Reached from onBackPressed and from NDKPlatform's close-app message. The negative button,
	 * labelled "Yes", ends the process through DestroyApp; the positive "No" just closes the
	 * dialog.
	 */
	public void GameExit() {

		mHandler.post(new Runnable() {

			@Override
			public void run() {

				new AlertDialog.Builder(dipanMainAct)
						.setTitle("Title")
						.setMessage("Quit the game?")
						.setNegativeButton("Yes",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										DestroyApp();

									}
								})
						.setPositiveButton("No",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {

									}
								}).show();
            }
		});
	}

	@Override
	public void onBackPressed() {

		// The back key never finishes the activity directly; it always goes through the quit
		// confirmation.
		GameExit();

	}

    /**
     * Triggered by NDKPlatform's init-error message; the dialog cannot be cancelled and its only
     * button ends the process.
     */
    public void onLayaInitError() {

        mHandler.post(new Runnable() {

            @Override
            public void run() {

                new AlertDialog.Builder(dipanMainAct)
                        .setTitle("Title")
                        .setMessage(
                                "A network failure occurred during game initialization. Please check the network connection and try again.")
                        .setNegativeButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        DestroyApp();
                                    }
                                }).setCancelable(false).show();
            }
        });

    }

}
