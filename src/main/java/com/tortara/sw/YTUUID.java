/*
 * Works out a device id and keeps it in the static platformDeviceId, also filling
 * platformDeviceIdBackup with the Firebase instance id. initDeviceId tries its sources in order.
 * These are the file "system" under an old fixed external path, the same file in the app's
 * external cache directory, the phone device id when READ_PHONE_STATE is granted, the Wi-Fi MAC
 * address, the Firebase id, and a random UUID. An id not read from the current cache is written
 * there so later runs find it. Every helper here reaches MainActivity.dipanMainAct, so it must be
 * set first.
 */
package com.tortara.sw;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

public class YTUUID {
    private static final String TAG = "YTUUID";

    private final static String DEVICEID_FILE = "system";
    public static String platformDeviceId = "";
    public static String platformDeviceIdBackup = "";

    /**
     * The token is fetched only to log whether one exists. On an exception the backup keeps its
     * earlier value, which starts as "".
     */
    public static String initBackupDeviceId() {
        // 尝试从其他途径获取deviceid
        try {
            platformDeviceIdBackup = FirebaseInstanceId.getInstance().getId();
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG,"fcmID : " + platformDeviceIdBackup + " fcmToken received : " + (token != null));
        }catch (Exception e) {
            Log.d(TAG,"get platformDeviceIdBackup failed 2(InstanceID) : " + e.getMessage());
        }

        return platformDeviceIdBackup;
    }

    /**
     * Returns null when the file is absent or any read fails. Otherwise it returns the whole file,
     * sized by available() and decoded as UTF-8.
     */
    public static String readOldDeviceIdFromCache() {
        String rtn = null;
        try {

            File dataFile = new File(getOldCacheDir(), DEVICEID_FILE);
            if (dataFile.exists()) {
                FileInputStream inStream = new FileInputStream(dataFile);
                byte data[] = new byte[inStream.available()];
                inStream.read(data);
                rtn = new String(data, "UTF-8");
                Log.i(TAG,"get deviceid from cache : " + rtn);
                inStream.close();
            }

        } catch (Exception exception) {
            rtn = null;
        }

        return rtn;
    }

    public static String readDeviceIdFromCache() {
        String rtn = null;

        // Unlike the old-path reader, the existence check sits outside the try.
        File dataFile = new File(getCacheDir(), DEVICEID_FILE);
        if ( !dataFile.exists())
        {
            return rtn;
        }

        try {
            FileInputStream inStream = new FileInputStream(dataFile);
            byte data[] = new byte[inStream.available()];
            inStream.read(data);
            rtn = new String(data, "UTF-8");
            Log.i(TAG,"get deviceid from cache : " + rtn);
            inStream.close();
        } catch (Exception exception) {
            rtn = null;
        }

        return rtn;
    }

    /**
     * Null or empty ids are never written. Otherwise the file is overwritten, and failures are
     * only logged.
     */
    public static void saveDeviceIdToCache() {
        if (platformDeviceId == null || platformDeviceId.length() <= 0)
            return;

        File file = new File(getCacheDir(), DEVICEID_FILE);
        if (!file.exists()) {
            // Creates the cache directory itself when the file is missing, so the write below has
            // a parent.
            File dir = new File(getCacheDir() + "/");
            if (!dir.exists())
                dir.mkdirs();
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(platformDeviceId.getBytes());
            fileOutputStream.close();
            Log.i(TAG,"save deviceid to cache : " + platformDeviceId);
        } catch (Exception e) {
            Log.d(TAG,"save deviceid to cache failed : " + e.getMessage());
        }
    }

    public static String initDeviceId() {
        boolean isFromCache = false;

        platformDeviceId = readOldDeviceIdFromCache();
        // A non-empty id found at the old location is copied to the current cache and returned
        // straight away, so the later sources are skipped.
        if(platformDeviceId != null && platformDeviceId.length() > 0){
            saveDeviceIdToCache();
            // The backup id is still refreshed on this early return.
            initBackupDeviceId();
            return platformDeviceId;
        }else{
            platformDeviceId = readDeviceIdFromCache();
        }

        // Only a non-empty cached id counts as cached. In that case it is not written back at the
        // end; an empty one counts as none, so the other sources are tried.
        if (platformDeviceId != null && platformDeviceId.length() > 0)
            isFromCache = true;
        else
            platformDeviceId = null;

        // Runs before the hardware sources so the fallback below has a value to use.
        initBackupDeviceId();

        // 优先获取sim卡的id
        try {
                // Consulted only when no cached id was found. An exception leaves the id as it
                // was.
                if (platformDeviceId == null && MainActivity.dipanMainAct.isGranted(Manifest.permission.READ_PHONE_STATE)) {
                    TelephonyManager tm = (TelephonyManager) MainActivity.dipanMainAct.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        platformDeviceId = tm.getDeviceId();
                        Log.i(TAG,"DeviceId: " + platformDeviceId);
                    }
                }
        } catch (Exception e) {
            Log.d(TAG,"Get Phone SIM Device id exception : " + e.getMessage());
        }

        if (platformDeviceId == null) {
            try {
            	WifiManager wifiIns = (WifiManager) MainActivity.dipanMainAct.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiIns != null) {
                	if(wifiIns.isWifiEnabled()==false){
                		wifiIns.setWifiEnabled(true);
                	}
                	WifiInfo wifiInfo = wifiIns.getConnectionInfo();
                    if (wifiInfo != null) {
                        platformDeviceId = wifiInfo.getMacAddress();
                        // Both placeholder addresses count as no address, so the later fallbacks
                        // run.
                        if (platformDeviceId.equals("02:00:00:00:00:00")
                                || platformDeviceId.equals("00:00:00:00:00:00")) {
                            platformDeviceId = null;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG,"get wifi mac address failed : " + e.getMessage());
            }
        }

        if (platformDeviceId == null && platformDeviceIdBackup != null) {
            platformDeviceId = platformDeviceIdBackup;
        }

        if (platformDeviceId == null) { //还是空的话，随机生成
            platformDeviceId = UUID.randomUUID().toString();
        }

        // An id found through the phone, Wi-Fi, Firebase or UUID is saved here, so the next run
        // returns it from readDeviceIdFromCache.
        if (!isFromCache) {
            if (platformDeviceId != null && platformDeviceId.length() > 0)
                saveDeviceIdToCache();
        }
        return platformDeviceId;
    }

    public static String getCacheDir() {
        // Path of the app's external cache directory, used as the current location of the id file.
        return MainActivity.dipanMainAct.getExternalCacheDir().getPath();
    }

    public static String getOldCacheDir()
    {
        String packageName = MainActivity.dipanMainAct.getApplication().getPackageName();
        String cachePath = "";

        // Uses /sdcard-ext/ when it exists, otherwise /sdcard/, followed by Android/data/ and the
        // package name.
        File file = new File("/sdcard-ext/");
        if (file.exists())
            cachePath = "/sdcard-ext/Android/data/" + packageName;
        else
            cachePath = "/sdcard/Android/data/" + packageName;

        return cachePath;
    }
}
