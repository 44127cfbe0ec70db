/*
 * Gates the app on terms and privacy consent, kept as a flag in the app's private preferences.
 * When the flag is set and the intent lacks from_back, the screen forwards to the permissions
 * screen before any layout is set. Otherwise the continue button saves the flag and forwards only
 * when both boxes are checked.
 */
package com.ralbenex.store;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Terms and privacy consent. Once consent is given, the screen forwards straight to
 * {@link PermissionsActivity}, except when PermissionsActivity's back opens it with
 * from_back=true, so the user can review it.
 */
public class ConsentActivity extends AppCompatActivity {

    /**
     * The tests read and write this same file and key, so renaming either one makes stored consent
     * unreadable.
     */
    private static final String PREFS_NAME = "ralbenex_prefs";
    private static final String KEY_CONSENT_GIVEN = "consent_given";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // This returns before setContentView, so a forwarded instance has no consent views; the
        // tests check that consent_root is absent.
        if (prefs.getBoolean(KEY_CONSENT_GIVEN, false)
                && !getIntent().getBooleanExtra("from_back", false)) {
            openPermissions();
            return;
        }

        setContentView(R.layout.activity_consent);
        SystemUi.setupScreen(this, findViewById(R.id.consent_root));

        final CheckBox cbTerms = findViewById(R.id.cb_terms);
        final CheckBox cbPrivacy = findViewById(R.id.cb_privacy);
        findViewById(R.id.btn_continue).setOnClickListener(v -> {
            if (!cbTerms.isChecked() || !cbPrivacy.isChecked()) {
                Toast.makeText(this,
                        "Accept the terms of use and the privacy policy to continue.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // apply() writes in the background but updates the in-memory value at once, so later
            // reads in this process see true.
            prefs.edit().putBoolean(KEY_CONSENT_GIVEN, true).apply();
            openPermissions();
        });
    }

    /**
     * Finishing drops this screen from the back stack, so back on the permissions screen has to
     * start it again.
     */
    private void openPermissions() {
        startActivity(new Intent(this, PermissionsActivity.class));
        finish();
    }
}
