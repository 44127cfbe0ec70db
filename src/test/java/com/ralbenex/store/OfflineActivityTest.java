/*
 * Tests the offline screen by advancing the virtual main looper: its device texts, retry while
 * offline and after Wi-Fi returns, the settings button, back, and the automatic move to the store
 * when callbacks report a validated network. The clock is advanced in steps, so each test pins the
 * delay between a change and the store starting.
 */
package com.ralbenex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineActivityTest {

    @Test
    public void showsTheDeviceAndRetriesUntilOnline() {
        TestDevice.noNetwork();
        // The network state is set before setupActivity, so onCreate reads it.
        final OfflineActivity activity = Robolectric.setupActivity(OfflineActivity.class);
        assertEquals("No internet connection", text(activity, R.id.tv_connection_state));
        assertEquals(Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")",
            text(activity, R.id.tv_info_android));
        assertEquals("No connection", text(activity, R.id.tv_info_network));
        assertEquals("harborstore 1.0", text(activity, R.id.tv_info_app));

        activity.findViewById(R.id.btn_retry).performClick();
        // One second is longer than the 600 ms the online retry below needs, so a missing start
        // here comes from being offline, not from timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.btn_network_settings).performClick();
        // A settings intent has no component, so its action is compared instead.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());

        TestDevice.wifi(true);
        activity.findViewById(R.id.btn_retry).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // With validated Wi-Fi, the same retry reaches the store within 600 ms.
        assertEquals(MainActivity.class.getName(), nextScreen(activity));

        final OfflineActivity back = Robolectric.setupActivity(OfflineActivity.class);
        back.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(back.isFinishing());
    }

    @Test
    public void aNetworkThatComesBackOpensTheStoreOnce() {
        TestDevice.noNetwork();
        final OfflineActivity activity = Robolectric.setupActivity(OfflineActivity.class);
        // 400 ms pass first, so the delay measured below counts from the callbacks: counted from
        // creation, 400 + 599 ms would already have started the store.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        TestDevice.wifi(true);
        final ConnectivityManager connectivity = TestDevice.connectivity();
        final Network network = connectivity.getActiveNetwork();
        // Both onAvailable and onCapabilitiesChanged reach every registered callback, yet only one
        // start of the store may follow.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network));
        }
        assertEquals("Connected - opening the store", text(activity, R.id.tv_connection_state));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599));
        // Nothing starts at 599 ms and the next 1 ms starts the store, so the delay is exactly 600
        // ms.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(MainActivity.class.getName(), nextScreen(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Another second starts nothing more, which shows the two callbacks did not schedule two
        // starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void connectionAndBatteryTexts() {
        TestDevice.wifi(false);
        // Level 45 on scale 50 shows as 90%: the level times 100, divided by the scale.
        battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING);
        final OfflineActivity charging = Robolectric.setupActivity(OfflineActivity.class);
        assertEquals("Wi-Fi - no internet access", text(charging, R.id.tv_connection_state));
        assertEquals("Wi-Fi", text(charging, R.id.tv_info_network));
        assertEquals("90% (charging)", text(charging, R.id.tv_info_battery));

        // The new sticky broadcast replaces the old one. At 20 of 100 and discharging the text is
        // just "20%", with no suffix.
        battery(20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("20%", text(Robolectric.setupActivity(OfflineActivity.class), R.id.tv_info_battery));
    }

    private static void battery(int level, int scale, int status) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, scale)
            .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
