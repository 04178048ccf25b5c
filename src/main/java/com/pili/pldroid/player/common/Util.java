package com.pili.pldroid.player.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Device, app and network readings that MediaPlayer sends to the engine.
 */
public class Util {

    public static String replaceNull(String s) {
        return (s == null) ? "" : s;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * "None" with no connected network, "WIFI" on Wi-Fi, else the network's type name, such as
     * "MOBILE". Never null: the caller compares it.
     */
    public static String netType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "None";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        return replaceNull(info.getTypeName());
    }

    /**
     * @return {SSID, RSSI}, or null when the connection can't be read
     */
    public static String[] getWifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = (wm == null) ? null : wm.getConnectionInfo();
        if (info == null) {
            return null;
        }
        return new String[]{info.getSSID(), String.valueOf(info.getRssi())};
    }

    /**
     * @return {network operator name, CDMA dBm}, or null when they can't be read
     */
    public static String[] getPhoneInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength signal = (tm == null) ? null : tm.getSignalStrength();
        if (signal == null) {
            return null;
        }
        return new String[]{tm.getNetworkOperatorName(), String.valueOf(signal.getCdmaDbm())};
    }

    /**
     * True for an integer such as "42" or "-67"; false for null, "" and any other text.
     */
    public static boolean isNumber(String s) {
        return s != null && s.matches("-?\\d+");
    }
}
