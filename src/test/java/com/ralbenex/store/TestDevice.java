/*
 * Sets the emulated network through Robolectric's ConnectivityManager shadow and waits for
 * background update-check work that posts to the main thread. Tests set the network before
 * creating a screen; when a screen is already running, they deliver its network callbacks
 * themselves.
 */
package com.ralbenex.store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device's part for the tests and LaunchApp: its network and its main thread. */
final class TestDevice {

    private TestDevice() {}

    static void noNetwork() {
        // With no active network info, NetworkStatus finds no capabilities and reports offline and
        // "No connection".
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    /** A connected Wi-Fi network with internet, validated by the system or not. */
    static void wifi(boolean validated) {
        final ConnectivityManager connectivity = connectivity();
        // The network info is set first, because getActiveNetwork below returns the network that
        // the capabilities are attached to.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.CONNECTED));
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Leaving out VALIDATED gives a connected network without working internet.
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Runs what the main thread has due now, after the update check's request has answered. */
    static void settle() throws InterruptedException {
        // The first idle runs main-thread work due now, which may start the update-check thread.
        // Each such thread is joined for up to 15 s, and the second idle runs what it posted back.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("update-check".equals(thread.getName())) thread.join(15000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
