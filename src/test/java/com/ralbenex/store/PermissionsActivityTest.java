/*
 * Tests the permissions screen, which shows location, camera and notifications as three cards with
 * a progress summary and step colours. All of these follow the granted permissions and the
 * "asked_" preference flags. The tests cover the combined request, the 350 ms pause before moving
 * on, back to consent with from_back, skip, the saved flag that bypasses the screen, and card
 * actions that depend on each group's state.
 */
package com.ralbenex.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    /**
     * Fine and coarse location form one group, so four permissions map to three cards; the grant
     * button asks for them in this order.
     */
    private static final String[] ALL = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS
    };
    /**
     * Card and step ids share one index per group: 0 is location, 1 camera, 2 notifications.
     */
    private static final int[] CARDS = {R.id.permission_card_0, R.id.permission_card_1, R.id.permission_card_2};
    private static final int[] STEPS = {R.id.progress_step_0, R.id.progress_step_1, R.id.progress_step_2};

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("ralbenex_prefs", Context.MODE_PRIVATE);

    @Test
    public void allowAndContinueAsksForEverythingThenMovesOn() {
        final PermissionsActivity activity = Robolectric.setupActivity(PermissionsActivity.class);
        assertEquals("0 of 3 permissions granted", text(activity, R.id.tv_progress_summary));
        for (int card : CARDS) assertEquals("Optional", status(activity, card));

        activity.findViewById(R.id.btn_grant).performClick();
        // Robolectric records the request instead of showing a dialog, so the test reads it and
        // answers it itself.
        final String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(ALL, asked);
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // new int[] holds only zeros, and PERMISSION_GRANTED is 0, so every result reads as
        // granted.
        activity.onRequestPermissionsResult(1001, asked, new int[asked.length]);
        assertEquals("All set - every permission is granted", text(activity, R.id.tv_progress_summary));
        // Once everything is granted, the skip button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_skip).getVisibility());

        // Nothing starts at 349 ms and one more millisecond starts the next screen, so the move on
        // waits exactly 350 ms. permissions_done is already saved by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(349));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(prefs.getBoolean("permissions_done", false));
        assertEquals(OfflineActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void backSkipAndTheSavedFlagLeaveTheScreen() {
        final PermissionsActivity back = Robolectric.setupActivity(PermissionsActivity.class);
        // Back returns to consent with from_back, so consent shows for review instead of
        // forwarding, and permissions_done stays unset.
        back.getOnBackPressedDispatcher().onBackPressed();
        final Intent consent = shadowOf(back).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), consent.getComponent().getClassName());
        assertTrue(consent.getBooleanExtra("from_back", false));
        assertFalse(prefs.getBoolean("permissions_done", false));

        // Validated Wi-Fi makes skip lead to the store rather than the offline screen.
        TestDevice.wifi(true);
        final PermissionsActivity skip = Robolectric.setupActivity(PermissionsActivity.class);
        skip.findViewById(R.id.btn_skip).performClick();
        assertTrue(prefs.getBoolean("permissions_done", false));
        assertEquals(MainActivity.class.getName(), nextScreen(skip));

        final PermissionsActivity done = Robolectric.setupActivity(PermissionsActivity.class);
        // The flag saved by skip makes a new instance forward before its layout is set, so
        // permissions_root is absent.
        assertNull(done.findViewById(R.id.permissions_root));
        assertEquals(MainActivity.class.getName(), nextScreen(done));
    }

    @Test
    public void cardsAndStepsFollowEachGroupsState() {
        // Location is fully granted, camera is flagged as asked but not granted, and notifications
        // were never asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL[0], ALL[1]);
        // Camera was asked for and denied without rationale: permanently denied.
        prefs.edit().putBoolean("asked_" + Manifest.permission.CAMERA, true).commit();
        final PermissionsActivity activity = Robolectric.setupActivity(PermissionsActivity.class);

        assertEquals("Granted", status(activity, CARDS[0]));
        // An asked flag with no rationale to show reads as permanently denied, which the card
        // shows as "Settings".
        assertEquals("Settings", status(activity, CARDS[1]));
        assertEquals("Optional", status(activity, CARDS[2]));
        // Only fully granted groups count, so the total here is 1 of 3.
        assertEquals("1 of 3 permissions granted", text(activity, R.id.tv_progress_summary));
        // Location's step is done, camera's is active as the first group not granted, and
        // notifications' is pending.
        assertEquals(activity.getColor(R.color.segment_done_label), labelColor(activity, STEPS[0]));
        assertEquals(activity.getColor(R.color.segment_active_label), labelColor(activity, STEPS[1]));
        assertEquals(activity.getColor(R.color.segment_pending_label), labelColor(activity, STEPS[2]));

        // A permanently denied card opens the app's system details page instead of asking again.
        activity.findViewById(CARDS[1]).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());
        // A card that was never asked requests only its own group's permissions.
        activity.findViewById(CARDS[2]).performClick();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void approximateLocationAloneAsksForTheWholeLocationGroup() {
        // With only coarse granted, the location group is incomplete, so its card asks for both
        // location permissions. The grant button still asks for all four, including the one
        // already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        final PermissionsActivity activity = Robolectric.setupActivity(PermissionsActivity.class);

        activity.findViewById(CARDS[0]).performClick();
        assertArrayEquals(new String[] {ALL[0], ALL[1]},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.findViewById(R.id.btn_grant).performClick();
        assertArrayEquals(ALL, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String status(Activity activity, int card) {
        return ((TextView) activity.findViewById(card).findViewById(R.id.tv_status_text)).getText().toString();
    }

    private static int labelColor(Activity activity, int step) {
        return ((TextView) activity.findViewById(step).findViewById(R.id.tv_progress_label)).getCurrentTextColor();
    }

    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
