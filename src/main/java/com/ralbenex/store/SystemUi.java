package com.ralbenex.store;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Edge-to-edge setup for the app's screens.
 *
 * The window draws behind the status bar and navigation bar, the bar icon tone
 * is chosen per screen, and full-screen layouts are padded by the current
 * safe-area insets.
 */
final class SystemUi {

    private SystemUi() {}

    /** Draws behind the system bars and uses dark bar icons for light backgrounds. */
    static void applyLightSystemBars(Window window) {
        applySystemBars(window, false);
    }

    /** Draws behind the system bars and uses light bar icons for dark backgrounds. */
    static void applyDarkSystemBars(Window window) {
        applySystemBars(window, true);
    }

    private static void applySystemBars(Window window, boolean dark) {
        WindowCompat.setDecorFitsSystemWindows(window, false);

        final WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(!dark);
            controller.setAppearanceLightNavigationBars(!dark);
        }

        // Bar colors are only set directly below Android 15; from there on the
        // root view's background shows through the bars.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    /** Adds cutout/system bar padding to the layout's original padding. */
    static void padForSystemBars(View root) {
        // Padding is read once, before any insets arrive, so each dispatch adds insets to the
        // layout's own values instead of stacking them. For example, padding 16 with a 24 status
        // bar gives a top of 40 on every dispatch.
        final int left = root.getPaddingLeft();
        final int top = root.getPaddingTop();
        final int right = root.getPaddingRight();
        final int bottom = root.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // The union also covers a cutout that lies outside the bars, such as a side notch in
            // landscape.
            final Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            v.setPadding(
                left + bars.left,
                top + bars.top,
                right + bars.right,
                bottom + bars.bottom
            );
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
        // Asks for a fresh dispatch so the listener runs even if insets were applied before it was
        // set.
        ViewCompat.requestApplyInsets(root);
    }

    /** Convenience for activities with a root content view and dark status icons. */
    static void setupScreen(Activity activity, View root) {
        setupScreen(activity, root, false);
    }

    /** Convenience for activities with a root content view and explicit bar tone. */
    static void setupScreen(Activity activity, View root, boolean darkBars) {
        if (darkBars) {
            applyDarkSystemBars(activity.getWindow());
        } else {
            applyLightSystemBars(activity.getWindow());
        }
        // A null root still gets the bar setup, only without padding.
        if (root != null) padForSystemBars(root);
    }
}
