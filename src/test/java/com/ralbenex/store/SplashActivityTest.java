/*
 * Checks that the splash screen routes by saved state after its pause: to consent, then to
 * permissions, then to the offline screen or the store depending on the network. Each route builds
 * a new splash after preferences or the network change. Back during the pause finishes the splash
 * and drops the route.
 */
package com.ralbenex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void routesAfterThePauseAndBackOpensNothing() {
        assertEquals(ConsentActivity.class.getName(), routeOf());

        final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("ralbenex_prefs", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the next splash reads the flag.
        prefs.edit().putBoolean("consent_given", true).commit();
        assertEquals(PermissionsActivity.class.getName(), routeOf());

        prefs.edit().putBoolean("permissions_done", true).commit();
        TestDevice.noNetwork();
        assertEquals(OfflineActivity.class.getName(), routeOf());
        TestDevice.wifi(true);
        assertEquals(MainActivity.class.getName(), routeOf());

        final SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Back is pressed before the pause ends. Running past 2.5 s then starts nothing, so the
        // pending route was dropped.
        splash.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    private static String routeOf() {
        final SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Nothing has started at 2400 ms and the next screen starts by 2500 ms, so the pause ends
        // in (2400, 2500] ms and the splash finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }
}
