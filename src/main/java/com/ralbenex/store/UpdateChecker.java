/*
 * Runs a background update check for sideloaded installs and, when the server reports a newer
 * build with a download URL, shows a dialog on the UI thread. check filters in order: live
 * activity, non-Play installer, connectivity, a twelve-hour throttle kept in shared preferences,
 * and a positive installed version code. Only then does a worker thread send a GET, parse the JSON
 * and hand the result back through runOnUiThread. The static dialogShowing flag keeps at most one
 * prompt open across activities. Any exception on the worker is logged and dropped.
 */
package com.ralbenex.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Checks the originalgroup update API in the background after an activity is ready.
 *
 * Play Store installs are skipped and the check runs at most once per interval.
 * A dialog is shown only when the API explicitly reports a newer version.
 * Failed/empty responses stay quiet.
 */
final class UpdateChecker {

    private static final String ENDPOINT =
        "https://updates.example/api/v1/app/update";
    private static final String PREFS = "ralbenex_prefs";
    private static final String KEY_LAST_CHECK = "update_last_check";
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms, twelve hours; the L suffixes keep the product in long
     * arithmetic.
     */
    private static final long CHECK_INTERVAL_MS = 12L * 60L * 60L * 1000L;

    /**
     * Shared by every activity that calls check; it is set just before a dialog shows and cleared
     * by the buttons or by dismissal, so a second result arriving while a prompt is open is
     * dropped.
     */
    private static boolean dialogShowing;

    private UpdateChecker() {}

    static void check(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (isInstalledFromPlayStore(activity)) return;
        if (!NetworkStatus.isOnline(activity)) return;

        final SharedPreferences prefs =
            activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        final long lastCheck = prefs.getLong(KEY_LAST_CHECK, 0);
        // A stored 0 means never checked, so the check proceeds. If lastCheck is 1,000,000 and now
        // is 44,199,999, the gap of 43,199,999 is under the interval and the method returns; one
        // millisecond later it proceeds.
        if (lastCheck > 0 && System.currentTimeMillis() - lastCheck < CHECK_INTERVAL_MS) return;
        // The timestamp is written before the request starts, so a failed or empty response still
        // counts as a check and the next attempt waits a full interval.
        prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();

        final int versionCode = installedVersionCode(activity);
        final String versionName = installedVersionName(activity);
        // A failed version lookup yields 0, and the query needs a real code to compare against, so
        // it stops here.
        if (versionCode <= 0) return;

        // Network I/O runs off the main thread, using the versionCode and versionName captured
        // above.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(
                    // The system property points the check at another server, such as the
                    // stand-in in stubs/.
                    System.getProperty("harborstore.update_endpoint", ENDPOINT)
                        + "?platform=android&version_code=" + versionCode
                ).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "originalgroup-android/" + versionName);

                // Any status other than 200 ends the check quietly; the finally block still
                // disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;

                final StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(),
                    StandardCharsets.UTF_8
                ))) {
                    String line;
                    while ((line = reader.readLine()) != null) body.append(line);
                }

                final JSONObject json = new JSONObject(body.toString());
                // Both flags must be true; a missing key counts as false.
                if (!json.optBoolean("success", false) || !json.optBoolean("update_available", false)) {
                    return;
                }

                final int latestVersionCode = json.optInt("latest_version_code", 0);
                // The reported version is checked again locally: with 41 installed, a latest code
                // of 40 or 41 returns, and 42 proceeds. A missing key gives 0 and returns.
                if (latestVersionCode <= 0 || latestVersionCode <= versionCode) return;

                final String latestVersionName = json.optString("latest_version_name", "");
                final String notes = json.optString("notes", "");
                final String url = json.optString("url", "");
                final boolean mandatory = json.optBoolean("mandatory", false);
                // Without a URL the positive button would have nothing to open, so no dialog is
                // shown.
                if (url.isEmpty()) return;

                activity.runOnUiThread(() -> {
                    // Checked again on the UI thread because the activity may have finished while
                    // the request was running.
                    if (activity.isFinishing() || activity.isDestroyed() || dialogShowing) return;
                    dialogShowing = true;

                    String message = "originalgroup " + latestVersionName
                        + " is available. You have version " + versionName + ".";
                    if (!notes.isEmpty()) message += "\n\n" + notes;
                    message += "\n\nUpdate now to get the latest fixes and improvements.";

                    // For a mandatory update the dialog cannot be cancelled with back or an
                    // outside tap, and it gets no Later button.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle("Update available")
                        .setMessage(message)
                        .setCancelable(!mandatory)
                        .setPositiveButton("Update now", (dialog, which) -> {
                            dialogShowing = false;
                            openDownloadPage(activity, url);
                        });
                    if (!mandatory) {
                        builder.setNegativeButton("Later", (dialog, which) -> {
                            dialogShowing = false;
                            dialog.dismiss();
                        });
                    }

                    final AlertDialog dialog = builder.create();
                    // Also fires for back-press and outside-tap dismissals, so the flag is cleared
                    // however the dialog closes.
                    dialog.setOnDismissListener(d -> dialogShowing = false);
                    if (activity instanceof LifecycleOwner) {
                        // Closes with its activity, e.g. on rotation, so the window isn't leaked.
                        ((LifecycleOwner) activity).getLifecycle().addObserver(
                            (LifecycleEventObserver) (source, event) -> {
                                if (event == Lifecycle.Event.ON_DESTROY) dialog.dismiss();
                            });
                    }
                    dialog.show();
                });
            } catch (Exception error) {
                // Offline, DNS failure or malformed JSON: the update prompt is
                // optional, so skip it quietly.
                Log.d(TAG, "update check skipped: " + error.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "update-check").start();
    }

    private static boolean isInstalledFromPlayStore(Activity activity) {
        try {
            final String installer;
            // From API 30 the installer comes from getInstallSourceInfo; earlier versions use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = activity.getPackageManager()
                    .getInstallSourceInfo(activity.getPackageName())
                    .getInstallingPackageName();
            } else {
                installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
            }
            // Either store package counts as Play; a null installer, as with a sideloaded APK,
            // does not.
            return "com.android.vending".equals(installer)
                || "com.google.android.feedback".equals(installer);
        } catch (Exception error) {
            // A lookup failure is treated as not Play, so the check goes ahead.
            return false;
        }
    }

    private static void openDownloadPage(Activity activity, String url) {
        // If no app can handle the URL, the exception is swallowed and the tap does nothing.
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed when starting an activity from outside an existing task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {}
    }

    private static int installedVersionCode(Activity activity) {
        try {
            final PackageInfo info = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0);
            // From API 28 the long version code is cast to int, which keeps only its low 32 bits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) info.getLongVersionCode();
            return info.versionCode;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static String installedVersionName(Activity activity) {
        try {
            final PackageInfo info = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0);
            // A null versionName falls back to "0", which appears only in the User-Agent and the
            // dialog text.
            return info.versionName == null ? "0" : info.versionName;
        } catch (Exception ignored) {
            return "0";
        }
    }

    private static final String TAG = "UpdateChecker";
}
