/*
 * Each outer pass turns one intent into a set-up activity, shows it, and then alternates tap
 * attempts with clock runs until the screen starts another activity or no tap applies. A
 * permission request appears as a started intent with the request-permissions action; it is logged
 * and dropped so the same screen keeps taking taps, and an allow or deny tap answers it. Screens
 * are numbered in the order they start, and each tap extends the name, so the screenshot files
 * sort in the order things happened.
 */
package com.ralbenex.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a device would, with Robolectric as the device: mvn -q test -Dtest=LaunchApp
 * (Surefire's default pattern leaves this class out of the tests). It does the home screen's and
 * Android's part: it runs the manifest's MAIN/LAUNCHER activity, lets the clock run through the
 * pauses, starts each activity that the running one asks for, and for each screen prints its
 * class and visible texts and writes a screenshot to target/screens/.
 *
 * The user's part is optional: -Dtaps=a,b,... taps views on the screen by id name or by text,
 * "back" presses back, "allow" or "deny" answers Android's permission dialog, and "wifi" turns
 * on a working Wi-Fi network. -Dnetwork=none|wifi|wifi-no-internet sets the network at start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /**
     * Robolectric records a permission request as a started intent with this action, and the loop
     * must tell it apart from a real screen change.
     */
    private static final String PERMISSION_DIALOG = PackageManager.ACTION_REQUEST_PERMISSIONS;

    @Test
    public void launch() throws Exception {
        // The network is set before the first activity is built, so its onCreate sees it. Example:
        // wifi-no-internet starts with "wifi" but does not equal it, so the call is wifi(false),
        // which gives unvalidated Wi-Fi.
        final String network = System.getProperty("network", "");
        if (network.equals("none")) TestDevice.noNetwork();
        if (network.startsWith("wifi")) TestDevice.wifi(network.equals("wifi"));
        final Deque<String> taps = new ArrayDeque<>();
        // Empty entries from stray commas or an unset property are dropped, and the remaining taps
        // are used first to last.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) taps.add(tap.trim());
        }

        final Context context = RuntimeEnvironment.getApplication();
        // This starts from the launcher intent, as the home screen would. A null intent skips the
        // loop entirely.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        new File("target/screens").mkdirs();
        for (int n = 1; intent != null; n++) {
            // An intent with no component, such as a settings action, or one for another package
            // cannot be built here, so it is printed and the run stops.
            if (intent.getComponent() == null
                    || !context.getPackageName().equals(intent.getComponent().getPackageName())) {
                System.out.println("opens " + intent);
                break;
            }
            final Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible, so it is laid
            // out before the screenshot.
            final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            String name = n + "-" + screen.getSimpleName();
            show(name, activity);
            // A tap acts at once on the screen that shows it; the clock runs after each tap, and
            // a tap that the screen doesn't show waits for the next screen.
            boolean waited = false;
            intent = null;
            // Each pass tries the next tap once and then runs the clock. The loop breaks when a
            // screen is started, or on a later pass where no tap applies. Example: with taps
            // allow,x on a screen that forwards after a timer, allow applies, the clock runs, the
            // started intent breaks the loop, and x waits for the next screen.
            while (true) {
                final String tap = taps.peek();
                // A finishing screen takes no more taps, so the remaining taps carry over to the
                // screen it opened.
                if (tap != null && !activity.isFinishing() && tap(activity, tap)) {
                    taps.poll();
                    // Each run of non-word characters becomes one underscore, so a tap on "Allow &
                    // continue" adds "-Allow_continue" to the name.
                    name += "-" + tap.replaceAll("\\W+", "_");
                    show(name, activity);
                } else if (waited) {
                    break;
                }
                intent = next(activity);
                waited = true;
                // A permission dialog is not a new screen, so the loop keeps this activity and
                // waits for allow or deny.
                if (intent != null && !PERMISSION_DIALOG.equals(intent.getAction())) break;
                if (intent != null) {
                    System.out.println("   Android asks for " + Arrays.toString(
                        shadowOf(activity).getLastRequestedPermission().requestedPermissions));
                }
                // Clearing the intent here means the outer loop ends if the inner loop then breaks
                // without a started activity.
                intent = null;
            }
        }
        if (!taps.isEmpty()) System.out.println("not tapped: " + taps);
    }

    /** Lets the clock run through the screen's pauses; returns the activity it asks for, if any. */
    private static Intent next(Activity activity) throws InterruptedException {
        // Three seconds of virtual time is longer than the 2.5 s splash pause measured in
        // SplashActivityTest. settle then waits for the update check and runs what it posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestDevice.settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Does the user's tap; false when the screen doesn't show what it taps. */
    private static boolean tap(Activity activity, String tap) {
        // The request is read before acting, so allow and deny answer the most recent one; with no
        // request they report not tapped.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (tap.equals("back")) {
            activity.onBackPressed();
        } else if (tap.equals("allow") || tap.equals("deny")) {
            if (request == null) return false;
            if (tap.equals("allow")) {
                // The permissions are granted in the shadow app first, so later permission checks
                // agree with the results passed next.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            final int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, tap.equals("allow")
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // This calls the activity's callback directly, as the system does when its dialog
            // closes.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (tap.equals("wifi")) {
            TestDevice.wifi(true);
            final ConnectivityManager connectivity = TestDevice.connectivity();
            // Besides changing the network, every registered callback gets onAvailable for the new
            // network, as screens waiting for a reconnect expect.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onAvailable(connectivity.getActiveNetwork());
            }
        } else {
            // A showing dialog is searched first because it sits above the activity window; the
            // activity is searched only if nothing matches there.
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            View view = dialog != null && dialog.isShowing()
                ? find(dialog.getWindow().getDecorView(), tap) : null;
            if (view == null) view = find(activity.getWindow().getDecorView(), tap);
            if (view == null) return false;
            view.performClick();
        }
        System.out.println("-- tapped " + tap);
        return true;
    }

    /**
     * Searches depth first over shown views and returns the first match in child order, by
     * resource entry name or by exact text ignoring case. Hidden subtrees are skipped, so a view
     * that is gone cannot be tapped.
     */
    private static View find(View view, String tap) {
        if (!view.isShown()) return null;
        // Views without an id can only match by text, because getResourceEntryName needs a real
        // id.
        final boolean byId = view.getId() != View.NO_ID
            && tap.equals(view.getResources().getResourceEntryName(view.getId()));
        if (byId || view instanceof TextView && tap.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = find(group.getChildAt(i), tap);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void show(String name, Activity activity) throws Exception {
        // Settling first makes the screenshot include posted work and any update-check result.
        TestDevice.settle();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        screenshot(name, activity.getWindow().getDecorView());
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing gets its own screenshot.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== " + name + " dialog");
            screenshot(name + "-dialog", dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            // Resetting after printing reports each toast once, not again on every later screen.
            ShadowToast.reset();
        }
    }

    private static void screenshot(String name, View root) throws Exception {
        printTexts(root);
        // The bitmap takes the root's laid-out size, and createBitmap throws if the width or
        // height is zero. PNG is lossless, so the quality value 100 has no effect.
        final Bitmap bitmap =
            Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Prints texts in tree order, skipping hidden subtrees and text views that are empty.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
