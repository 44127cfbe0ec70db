/*
 * Guides the user through three optional runtime permission groups (location, camera and
 * notifications) before entering the app, with one card and one progress segment per group. The
 * static PERMISSIONS array drives everything, and its positions line up with the permissionCards
 * and progressSteps lists. Status is read from the system again on each refreshUi, which runs at
 * creation, on resume and after each permission result. Two kinds of values are kept in the shared
 * prefs file. Per-permission "asked_" flags tell a permanent denial apart from a permission never
 * asked for. The done flag, set by proceedToApp, makes later launches skip straight to the entry
 * activity that NetworkStatus.appEntry returns. Back goes to ConsentActivity.
 */
package com.ralbenex.store;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity {

    private static final String PREFS_NAME        = "ralbenex_prefs";
    /**
     * Set by proceedToApp, which both Skip and a successful grant reach, so skipping also keeps
     * this screen from showing again.
     */
    private static final String KEY_PERMISSIONS_DONE = "permissions_done";
    /**
     * onRequestPermissionsResult acts only on results carrying this code.
     */
    private static final int REQUEST_PERMISSIONS  = 1001;

    // ── Permission definitions ─────────────────────────────────────────────
    private static final PermissionInfo[] PERMISSIONS = {
        new PermissionInfo(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            "Location",
            "Show you products and suppliers that ship to your area",
            R.drawable.ic_location,
            "Location"
        ),
        new PermissionInfo(
            Manifest.permission.CAMERA,
            null,
            "Camera",
            "Scan a product barcode and attach photos to your orders",
            R.drawable.ic_camera,
            "Camera"
        ),
        new PermissionInfo(
            Manifest.permission.POST_NOTIFICATIONS,
            null,
            "Notifications",
            "Tell you about order updates, offers and price drops",
            R.drawable.ic_notifications,
            "Alerts"
        ),
    };

    // ── UI refs ────────────────────────────────────────────────────────────
    private final List<View> permissionCards  = new ArrayList<>();
    /**
     * Both lists hold one view per PERMISSIONS entry in the same order; setupCards indexes them by
     * PERMISSIONS position without a bounds check, so the layout must provide three of each.
     */
    private final List<View> progressSteps    = new ArrayList<>();

    private Button   btnGrant;
    private Button   btnSkip;
    private TextView tvProgressSummary;

    // ──────────────────────────────────────────────────────────────────────
    //  Lifecycle
    // ──────────────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fast-forward if already done
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Checked before setContentView, so a returning user never sees this layout; proceedToApp
        // finishes the activity.
        if (prefs.getBoolean(KEY_PERMISSIONS_DONE, false)) {
            proceedToApp();
            return;
        }

        setContentView(R.layout.activity_permissions);
        SystemUi.setupScreen(this, findViewById(R.id.permissions_root));

        // Keeps each list at exactly one view per group, in PERMISSIONS order.
        permissionCards.clear();
        progressSteps.clear();
        permissionCards.add(findViewById(R.id.permission_card_0));
        permissionCards.add(findViewById(R.id.permission_card_1));
        permissionCards.add(findViewById(R.id.permission_card_2));
        progressSteps.add(findViewById(R.id.progress_step_0));
        progressSteps.add(findViewById(R.id.progress_step_1));
        progressSteps.add(findViewById(R.id.progress_step_2));

        btnGrant           = findViewById(R.id.btn_grant);
        btnSkip            = findViewById(R.id.btn_skip);
        tvProgressSummary  = findViewById(R.id.tv_progress_summary);

        setupCards();

        btnGrant.setOnClickListener(v -> onPrimaryAction());
        // Skip still runs proceedToApp and so marks the flow done whatever was granted.
        btnSkip.setOnClickListener(v -> proceedToApp());

        registerBackNavigation();
        refreshUi();
    }

    private void setupCards() {
        for (int i = 0; i < PERMISSIONS.length; i++) {
            View card = permissionCards.get(i);
            // A missing card view skips that group's icon, texts, step label and tap handler.
            if (card == null) continue;

            PermissionInfo pi = PERMISSIONS[i];

            ImageView ivIcon = card.findViewById(R.id.iv_icon);
            if (ivIcon != null) ivIcon.setImageResource(pi.iconRes);

            TextView tvTitle = card.findViewById(R.id.tv_title);
            if (tvTitle != null) tvTitle.setText(pi.title);

            TextView tvDesc = card.findViewById(R.id.tv_desc);
            if (tvDesc != null) tvDesc.setText(pi.description);

            View stepView = progressSteps.get(i);
            if (stepView != null) {
                TextView tvLabel = stepView.findViewById(R.id.tv_progress_label);
                if (tvLabel != null) tvLabel.setText(pi.shortLabel);
            }

            final int idx = i;
            // Tapping a card asks only for that group, or opens app settings once the group is
            // permanently denied.
            card.setOnClickListener(v -> requestGroup(idx));
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    //  State helpers
    // ──────────────────────────────────────────────────────────────────────

    private boolean isGranted(PermissionInfo pi) {
        // A group counts as granted only when every runtime permission in it is granted, so
        // location needs both fine and coarse.
        for (String perm : pi.getAllPerms()) {
            if (!isRuntimePermission(perm)) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(this, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean isRuntimePermission(String perm) {
        // Notifications become a runtime permission only at API 33; below that this returns false
        // for it, so, for example, the notifications group on API 32 is always counted as granted
        // and never requested.
        return !Manifest.permission.POST_NOTIFICATIONS.equals(perm)
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * True only when the user has permanently denied the permission (tapped
     * "Don't ask again") — NOT on first launch before we've ever asked.
     */
    private boolean isPermanentlyDenied(PermissionInfo pi) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        for (String perm : pi.getAllPerms()) {
            if (!isRuntimePermission(perm)) {
                continue;
            }
            // Only the first non-granted runtime permission decides: never asked gives false, and
            // asked with no rationale offered gives true. For location with fine denied, the
            // result depends on fine alone.
            if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            if (!prefs.getBoolean("asked_" + perm, false)) {
                return false;
            }
            return !ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
        }
        // Reached when every runtime permission in the group is granted, or when none applies on
        // this device.
        return false;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  UI refresh
    // ──────────────────────────────────────────────────────────────────────

    private void refreshUi() {
        int grantedCount = 0;
        for (int i = 0; i < PERMISSIONS.length; i++) {
            boolean granted = isGranted(PERMISSIONS[i]);
            if (granted) grantedCount++;
            updateCard(i, granted);
            updateProgressStep(i, granted);
        }

        // For example, 2 granted gives "2 of 3 permissions granted", an "Allow and continue"
        // button and a visible Skip; 3 granted hides Skip.
        boolean allDone = grantedCount == PERMISSIONS.length;

        if (tvProgressSummary != null) {
            tvProgressSummary.setText(allDone
                    ? "All set - every permission is granted"
                    : grantedCount + " of " + PERMISSIONS.length + " permissions granted");
        }

        if (btnGrant != null) {
            btnGrant.setText(allDone ? "Continue to app" : "Allow and continue");
        }
        if (btnSkip != null) {
            btnSkip.setVisibility(allDone ? View.GONE : View.VISIBLE);
        }
    }

    private void updateCard(int index, boolean granted) {
        if (index >= permissionCards.size()) return;
        View card = permissionCards.get(index);
        if (card == null) return;

        TextView tvStatus = card.findViewById(R.id.tv_status_text);
        if (tvStatus == null) return;

        if (granted) {
            tvStatus.setText("Granted");
            tvStatus.setTextColor(getColor(R.color.granted_text));
            tvStatus.setBackgroundResource(R.drawable.bg_chip_granted);
            card.setAlpha(1f);
        } else {
            // Non-granted groups show a Settings chip when permanently denied and an Optional chip
            // otherwise; every state keeps full opacity.
            if (isPermanentlyDenied(PERMISSIONS[index])) {
                tvStatus.setText("Settings");
                tvStatus.setTextColor(getColor(R.color.settings_text));
                tvStatus.setBackgroundResource(R.drawable.bg_chip_settings);
                card.setAlpha(1f);
            } else {
                tvStatus.setText("Optional");
                tvStatus.setTextColor(getColor(R.color.optional_text));
                tvStatus.setBackgroundResource(R.drawable.bg_chip_neutral);
                card.setAlpha(1f);
            }
        }
    }

    private void updateProgressStep(int index, boolean granted) {
        if (index >= progressSteps.size()) return;
        View stepView = progressSteps.get(index);
        if (stepView == null) return;

        View vBar = stepView.findViewById(R.id.v_progress_bar);
        TextView tvLabel = stepView.findViewById(R.id.tv_progress_label);

        if (granted) {
            if (vBar != null) vBar.setBackgroundResource(R.drawable.shape_segment_done);
            if (tvLabel != null) tvLabel.setTextColor(getColor(R.color.segment_done_label));
        } else {
            // Only the first non-granted group is marked active. With location granted and the
            // other two missing, camera is active and notifications pending.
            boolean isFirst = isFirstMissing(index);
            if (vBar != null) {
                vBar.setBackgroundResource(isFirst
                        ? R.drawable.shape_segment_active
                        : R.drawable.shape_segment_pending);
            }
            if (tvLabel != null) {
                tvLabel.setTextColor(getColor(isFirst
                        ? R.color.segment_active_label
                        : R.color.segment_pending_label));
            }
        }
    }

    /**
     * True only for the lowest-index non-granted group and false once every group is granted; each
     * call checks the permissions again.
     */
    private boolean isFirstMissing(int index) {
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (!isGranted(PERMISSIONS[i])) return i == index;
        }
        return false;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Actions
    // ──────────────────────────────────────────────────────────────────────

    private void onPrimaryAction() {
        // The primary button asks for every permission of each missing group in one system
        // dialog. With none missing, it moves on.
        List<String> toRequest = collectMissingPermissions();
        // The list is empty only when every group is granted, so the same button then moves on to
        // the app.
        if (toRequest.isEmpty()) {
            proceedToApp();
            return;
        }
        requestPermissions(toRequest);
    }

    /**
     * Gathers every runtime permission of each group that is not fully granted, including any
     * already granted inside it; with coarse granted and fine denied, both location permissions go
     * into one request.
     */
    private List<String> collectMissingPermissions() {
        List<String> toRequest = new ArrayList<>();
        for (PermissionInfo pi : PERMISSIONS) {
            for (String perm : pi.getAllPerms()) {
                if (!isRuntimePermission(perm)) {
                    continue;
                }
                // A missing group is asked for whole: Android 12+ ignores fine location asked
                // alone, without coarse.
                if (!isGranted(pi)) {
                    toRequest.add(perm);
                }
            }
        }
        return toRequest;
    }

    private void requestGroup(int groupIndex) {
        if (groupIndex < 0 || groupIndex >= PERMISSIONS.length) return;
        PermissionInfo pi = PERMISSIONS[groupIndex];
        // Taps on an already granted group do nothing.
        if (isGranted(pi)) return;

        if (isPermanentlyDenied(pi)) {
            // Permanently denied — route to Settings so the user can flip it back on.
            openAppSettings();
            return;
        }

        List<String> toRequest = new ArrayList<>();
        for (String perm : pi.getAllPerms()) {
            if (!isRuntimePermission(perm)) {
                continue;
            }
            // Same whole-group rule as collectMissingPermissions, so both location permissions are
            // asked together.
            if (!isGranted(pi)) {
                toRequest.add(perm);
            }
        }
        if (!toRequest.isEmpty()) requestPermissions(toRequest);
    }

    private void requestPermissions(List<String> permissions) {
        // Remember which permissions were requested, so a later denial without
        // rationale can be recognised as permanent and routed to Settings.
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        for (String perm : permissions) {
            editor.putBoolean("asked_" + perm, true);
        }
        // Flags are written before the dialog opens, so isPermanentlyDenied can see them when the
        // result arrives.
        editor.apply();

        // The answer comes back through onRequestPermissionsResult under REQUEST_PERMISSIONS.
        ActivityCompat.requestPermissions(this,
                permissions.toArray(new String[0]),
                REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                          @NonNull String[] permissions,
                                          @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSIONS) {
            // Reads the system state rather than grantResults, so partial grants and
            // permanent-denial chips both show up.
            refreshUi();
            if (allPermissionsGranted()) {
                if (btnGrant != null) {
                    // When everything is granted, the move to the app runs after 350 ms on the
                    // button's queue, once the refreshed state has been drawn; without the button
                    // it moves on at once.
                    btnGrant.postDelayed(this::proceedToApp, 350);
                } else {
                    proceedToApp();
                }
            }
        }
    }

    /**
     * Same test as refreshUi's all-done count.
     */
    private boolean allPermissionsGranted() {
        for (PermissionInfo pi : PERMISSIONS) {
            if (!isGranted(pi)) return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up changes the user made in app settings while away.
        refreshUi();
    }

    private void openAppSettings() {
        // Opens this app's own details page in settings; NEW_TASK starts it in its own task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            // Settings not available — user stays on screen and can try again.
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Navigation
    // ──────────────────────────────────────────────────────────────────────

    private void proceedToApp() {
        // Marks the flow done however many groups were granted.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_PERMISSIONS_DONE, true)
                .apply();

        // The target activity class comes from NetworkStatus.appEntry; CLEAR_TOP with SINGLE_TOP
        // reuses an existing instance rather than stacking a new one.
        Intent mainIntent = new Intent(this, NetworkStatus.appEntry(this));
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainIntent);
        finish();
    }

    private void registerBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The from_back extra marks this launch as coming from the back button; finish
                // keeps this screen off the back stack.
                Intent intent = new Intent(PermissionsActivity.this, ConsentActivity.class);
                intent.putExtra("from_back", true);
                startActivity(intent);
                finish();
            }
        });
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Data class
    // ──────────────────────────────────────────────────────────────────────

    private static class PermissionInfo {
        /**
         * primaryPerm is always requested; secondaryPerm is null for single-permission groups.
         */
        final String primaryPerm;
        final String secondaryPerm;
        final String title;
        final String description;
        final int    iconRes;
        final String shortLabel;

        PermissionInfo(String primaryPerm, @Nullable String secondaryPerm,
                       String title, String description, int iconRes, String shortLabel) {
            this.primaryPerm   = primaryPerm;
            this.secondaryPerm = secondaryPerm;
            this.title         = title;
            this.description   = description;
            this.iconRes       = iconRes;
            this.shortLabel    = shortLabel;
        }

        /**
         * Returns the primary permission first and then the secondary one, and requests list them
         * in that order.
         */
        String[] getAllPerms() {
            if (secondaryPerm != null)
                return new String[]{ primaryPerm, secondaryPerm };
            return new String[]{ primaryPerm };
        }
    }
}
