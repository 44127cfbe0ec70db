package com.ralbenex.store;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * First launch screen.
 *
 * It displays the splash layout for a short pause, then routes the user:
 * - consent not given yet            -> {@link ConsentActivity}
 * - consent given, permissions not done -> {@link PermissionsActivity}
 * - otherwise                        -> the entry returned by {@link NetworkStatus#appEntry}
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Same preferences file that UpdateChecker uses. Consent is checked before permissions, so a
     * cleared consent flag always sends the user back to ConsentActivity.
     */
    private static final String PREFS_NAME = "ralbenex_prefs";
    private static final String KEY_CONSENT_GIVEN = "consent_given";
    private static final String KEY_PERMISSIONS_DONE = "permissions_done";

    private static final int SPLASH_DURATION_MS = 2500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        SystemUi.setupScreen(this, findViewById(R.id.splash_root));

        // Back finishes every activity in the task instead of returning to whatever launched the
        // splash.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishAffinity();
            }
        });

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Back can exit during the pause. This check stops the pending post from opening a
            // screen afterwards.
            if (isFinishing() || isDestroyed()) return;
            startActivity(new Intent(this, nextActivity()));
            finish();
        }, SPLASH_DURATION_MS);
    }

    private Class<?> nextActivity() {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (!prefs.getBoolean(KEY_CONSENT_GIVEN, false)) return ConsentActivity.class;
        if (!prefs.getBoolean(KEY_PERMISSIONS_DONE, false)) return PermissionsActivity.class;
        return NetworkStatus.appEntry(this);
    }
}
