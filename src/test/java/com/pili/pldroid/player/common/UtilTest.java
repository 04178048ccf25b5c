/*
 * Runs the player's device and network reporting under Robolectric. Each test builds a
 * PLMediaPlayer on the shared test application, seeds shadow system services, and reads back the
 * values pushed into the engine by numeric key through PlayerTestSupport. The network test drives
 * each change through the connect helper, which broadcasts a connectivity change and idles the
 * main looper before anything is read. A last test checks Util's integer test on its own.
 */
package com.pili.pldroid.player.common;

import static com.pili.pldroid.player.PlayerTestSupport.param;
import static com.pili.pldroid.player.PlayerTestSupport.paramObject;
import static com.pili.pldroid.player.PlayerTestSupport.setParam;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;

import com.pili.pldroid.player.PLMediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PLMediaPlayer player;

    /**
     * Releases whichever player a test created; the null check covers the isNumber test, which
     * never builds one.
     */
    @After
    public void releasePlayer() {
        if (player != null) {
            player.release();
        }
    }

    @Test
    public void deviceAndAppInfoReachTheEngineAtStart() throws Exception {
        // Device id and package info are seeded before the player is built, because the test
        // expects the values to be present right after the constructor with no further trigger.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "3.1";
        info.applicationInfo.nonLocalizedLabel = "Demo";
        player = new PLMediaPlayer(app);
        assertEquals("device-1", paramObject(player, 553648131));
        assertEquals("2.0.4", paramObject(player, 553648132));
        assertEquals("Demo", paramObject(player, 553648130));
        assertEquals("3.1", paramObject(player, 553648129));
    }

    /**
     * Makes the given network type active, or none when connected is false, then broadcasts the
     * change. Key 536870912 is set to 7 first, so reading 0 afterwards can only come from handling
     * this broadcast and not from an earlier one.
     */
    private void connect(int type, boolean connected) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        setParam(player, 536870912, 7);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, param(player, 536870912));
    }

    @Test
    public void networkInfoReachesTheEngineOnEachChange() throws Exception {
        player = new PLMediaPlayer(app);
        // SSID and RSSI are set before connecting so the receiver finds them when it reads the
        // connection info.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setRssi(-67);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        connect(ConnectivityManager.TYPE_WIFI, true);
        assertEquals("WIFI", paramObject(player, 536870913));
        // The SSID arrives wrapped in quotes, as WifiInfo returns it.
        assertEquals("\"home\"", paramObject(player, 536870915));
        assertEquals(-67, param(player, 536870916));

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("Carrier");
        // The first CDMA argument is the dBm value, -85, that the mobile case expects under key
        // 536870917.
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(new CellSignalStrengthCdma(-85, -90, -90, -100, 5))).build());
        connect(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals("Carrier", paramObject(player, 536870914));
        assertEquals(-85, param(player, 536870917));

        // With no active network the type becomes None and the operator name is cleared to an
        // empty string.
        connect(ConnectivityManager.TYPE_MOBILE, false);
        assertEquals("None", paramObject(player, 536870913));
        assertEquals("", paramObject(player, 536870914));
    }

    @Test
    public void isNumberTakesIntegersOnly() {
        // An optional leading minus followed by digits passes; a lone minus, a decimal point,
        // null, empty input and the platform's unknown-SSID placeholder all fail.
        assertTrue(Util.isNumber("42"));
        assertTrue(Util.isNumber("-67"));
        assertFalse(Util.isNumber(null));
        assertFalse(Util.isNumber(""));
        assertFalse(Util.isNumber("-"));
        assertFalse(Util.isNumber("4.2"));
        assertFalse(Util.isNumber("<unknown ssid>"));
    }
}
