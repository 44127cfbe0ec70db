/*
 * Sets the device to no network, validated Wi-Fi and unvalidated Wi-Fi in turn, and checks that
 * only validated Wi-Fi counts as online.
 */
package com.ralbenex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlineNeedsAValidatedNetworkWithInternetAndTheLabelNamesIt() {
        TestDevice.noNetwork();
        assertFalse(NetworkStatus.isOnline(context));
        assertEquals("No connection", NetworkStatus.connectionLabel(context));

        TestDevice.wifi(true);
        assertTrue(NetworkStatus.isOnline(context));
        assertEquals("Wi-Fi", NetworkStatus.connectionLabel(context));

        // The same Wi-Fi without VALIDATED is offline but is still labelled Wi-Fi, because the
        // label follows only the transport.
        TestDevice.wifi(false);
        assertFalse(NetworkStatus.isOnline(context));
        assertEquals("Wi-Fi", NetworkStatus.connectionLabel(context));
    }
}
