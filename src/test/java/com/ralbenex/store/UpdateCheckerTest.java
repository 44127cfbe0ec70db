package com.ralbenex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's update check against the stand-in update server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private static final String URL = "https://downloads.example/harborstore-2.0.apk";
    private static final String KEY = "harborstore.update_endpoint";

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("ralbenex_prefs", Context.MODE_PRIVATE);
    private final String endpoint = System.getProperty(KEY);
    private HttpServer server;

    @Before
    public void online() {
        TestDevice.wifi(true);
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
        if (endpoint == null) System.clearProperty(KEY);
        else System.setProperty(KEY, endpoint);
    }

    @Test
    public void aNewerReleaseShowsTheDialogAndUpdateNowOpensItsUrl() throws Exception {
        serve(2, "2.0", "Faster search", URL, false);
        final MainActivity activity = openStore();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(
            "originalgroup 2.0 is available. You have version 1.0.\n\nFaster search"));
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.settle();
        final Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(URL, download.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aMandatoryReleaseHasNoLaterAndCannotBeCancelled() throws Exception {
        serve(2, "2.0", "", URL, true);
        openStore();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.settle();
    }

    @Test
    public void staysQuietUnlessANewerReleaseWithAUrlIsServed() throws Exception {
        serve(1, "1.0", "", URL, false);
        assertNoDialogFromANewCheck();

        server.stop(0);
        serve(2, "2.0", "", "", false);
        assertNoDialogFromANewCheck();

        server.stop(0);
        serve(2, "2.0", "", URL, false);
        System.setProperty(KEY, System.getProperty(KEY).replace(UpdateServer.PATH, "/missing"));
        assertNoDialogFromANewCheck();
    }

    @Test
    public void checksAtMostOnceIn12Hours() throws Exception {
        serve(2, "2.0", "", URL, false);
        final long hour = 60L * 60L * 1000L;
        prefs.edit().putLong("update_last_check", System.currentTimeMillis() - 11 * hour).commit();
        openStore();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs.edit().putLong("update_last_check", System.currentTimeMillis() - 13 * hour).commit();
        openStore();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestDevice.settle();
        assertFalse(dialog.isShowing());
    }

    private void serve(int versionCode, String versionName, String notes, String url,
                       boolean mandatory) throws Exception {
        server = UpdateServer.start(0, versionCode, versionName, notes, url, mandatory);
        System.setProperty(KEY,
            "http://127.0.0.1:" + server.getAddress().getPort() + UpdateServer.PATH);
    }

    private void assertNoDialogFromANewCheck() throws Exception {
        prefs.edit().remove("update_last_check").commit();
        openStore();
        assertTrue(prefs.getLong("update_last_check", 0) > 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static MainActivity openStore() throws InterruptedException {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TestDevice.settle();
        return activity;
    }
}
