/*
 * Reads the active network's capabilities from ConnectivityManager to answer whether the app is
 * online, which transport is in use, and which screen to enter. It also reads the carrier name
 * from TelephonyManager. Each query looks up the active network again, so nothing is cached
 * between calls.
 */
package com.ralbenex.store;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

/**
 * Connection state for the screens that route on it or show it.
 *
 * Online means the active network has internet and the system has validated it, so a network
 * that is connected without working internet counts as offline but still has a label.
 */
final class NetworkStatus {

    private NetworkStatus() {}

    /**
     * This needs both INTERNET and VALIDATED, so Wi-Fi that has INTERNET but is not validated
     * returns false.
     */
    static boolean isOnline(Context context) {
        final NetworkCapabilities capabilities = activeCapabilities(context);
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports is labelled
     * Wi-Fi. Validation does not affect the label.
     */
    static String connectionLabel(Context context) {
        final NetworkCapabilities capabilities = activeCapabilities(context);
        if (capabilities == null) return "No connection";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "Wi-Fi";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "Mobile data";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "Ethernet";
        return "Other network";
    }

    /**
     * A missing service, a null name and a blank name all give the fallback text; a real name is
     * returned trimmed.
     */
    static String carrierName(Context context) {
        final TelephonyManager telephony =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String name = telephony == null ? null : telephony.getNetworkOperatorName();
        return name == null || name.trim().isEmpty() ? "Not available" : name.trim();
    }

    /** The screen to open once onboarding is done: the store when online, else the offline screen. */
    static Class<?> appEntry(Context context) {
        return isOnline(context) ? MainActivity.class : OfflineActivity.class;
    }

    /**
     * Null means no service, no active network, or no capabilities for that network, and callers
     * treat all three as no connection.
     */
    private static NetworkCapabilities activeCapabilities(Context context) {
        final ConnectivityManager connectivity =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) return null;
        final Network network = connectivity.getActiveNetwork();
        return network == null ? null : connectivity.getNetworkCapabilities(network);
    }
}
