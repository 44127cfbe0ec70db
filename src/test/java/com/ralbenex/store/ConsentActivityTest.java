/*
 * Runs the consent screen through three instances that share one preferences file, so their order
 * matters. The first proves that continue needs both boxes and then saves consent and forwards.
 * The second shows that saved consent forwards without a layout. The third, started with
 * from_back, stays on screen for review.
 */
package com.ralbenex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {

    @Test
    public void continuesOnlyWithBothBoxesAndForwardsOnceGiven() {
        final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("ralbenex_prefs", Context.MODE_PRIVATE);
        final ConsentActivity consent = Robolectric.setupActivity(ConsentActivity.class);
        ((CheckBox) consent.findViewById(R.id.cb_terms)).setChecked(true);
        // Only the terms box is checked, so the click must show a toast, start nothing and leave
        // the flag unset.
        consent.findViewById(R.id.btn_continue).performClick();
        assertNull(shadowOf(consent).getNextStartedActivity());
        assertNotNull(ShadowToast.getLatestToast());
        assertFalse(prefs.getBoolean("consent_given", false));

        ((CheckBox) consent.findViewById(R.id.cb_privacy)).setChecked(true);
        consent.findViewById(R.id.btn_continue).performClick();
        assertTrue(prefs.getBoolean("consent_given", false));
        assertTrue(consent.isFinishing());
        assertEquals(PermissionsActivity.class.getName(),
            shadowOf(consent).getNextStartedActivity().getComponent().getClassName());

        final ConsentActivity forwarded = Robolectric.setupActivity(ConsentActivity.class);
        // A null root means setContentView never ran for this instance.
        assertNull(forwarded.findViewById(R.id.consent_root));
        assertEquals(PermissionsActivity.class.getName(),
            shadowOf(forwarded).getNextStartedActivity().getComponent().getClassName());

        final Intent fromBack = new Intent(RuntimeEnvironment.getApplication(), ConsentActivity.class)
            .putExtra("from_back", true);
        final ConsentActivity review =
            Robolectric.buildActivity(ConsentActivity.class, fromBack).setup().get();
        // from_back overrides the saved flag, so the layout is shown and no activity is started.
        assertNotNull(review.findViewById(R.id.consent_root));
        assertNull(shadowOf(review).getNextStartedActivity());
    }
}
