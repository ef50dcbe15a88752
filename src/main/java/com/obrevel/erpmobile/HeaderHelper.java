/*
 * Sets status bar colour and icon style for an activity and pads a chosen view below the status
 * bar and display cutout. apply captures the target view's padding once, then an insets listener
 * on the root view adds the top inset to that captured value on each pass. applyGreen and
 * applyLight call apply with the layout IDs rootLayout and headerInsetTarget and a fixed or given
 * colour.
 */
package com.obrevel.erpmobile;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class HeaderHelper {

    private HeaderHelper() {
    }

    public static void apply(
            Activity activity,
            View rootView,
            View insetTarget,
            int statusBarColor,
            boolean lightStatusBar
    ) {
        // Any null argument makes the call return without changing the window.
        if (activity == null || rootView == null || insetTarget == null) {
            return;
        }

        Window window = activity.getWindow();

        WindowCompat.setDecorFitsSystemWindows(window, false);

        window.setStatusBarColor(statusBarColor);
        // The navigation bar is always set to black here, whatever status bar colour is passed.
        window.setNavigationBarColor(Color.BLACK);

        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());

        // True gives dark status icons for light header colours; false gives light icons.
        controller.setAppearanceLightStatusBars(lightStatusBar);

        // Padding is read once before the listener is set, so repeated insets passes do not add
        // up: with a top padding of 16 and an inset of 24, each pass gives 40, never 64.
        int initialPaddingLeft = insetTarget.getPaddingLeft();
        int initialPaddingTop = insetTarget.getPaddingTop();
        int initialPaddingRight = insetTarget.getPaddingRight();
        int initialPaddingBottom = insetTarget.getPaddingBottom();

        // Only the top padding changes; left, right and bottom keep their captured values, and the
        // insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            Insets barInsets = insets.getInsets(
                    WindowInsetsCompat.Type.statusBars()
                            | WindowInsetsCompat.Type.displayCutout()
            );

            insetTarget.setPadding(
                    initialPaddingLeft,
                    initialPaddingTop + barInsets.top,
                    initialPaddingRight,
                    initialPaddingBottom
            );

            return insets;
        });

        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * Green header with light status icons; the activity layout must contain rootLayout and
     * headerInsetTarget.
     */
    public static void applyGreen(Activity activity) {
        apply(
                activity,
                activity.findViewById(R.id.rootLayout),
                activity.findViewById(R.id.headerInsetTarget),
                Color.parseColor("#0B7A2A"),
                false
        );
    }

    /**
     * headerHex must be a colour string that Color.parseColor accepts, or it throws
     * IllegalArgumentException.
     */
    public static void applyLight(Activity activity, String headerHex) {
        apply(
                activity,
                activity.findViewById(R.id.rootLayout),
                activity.findViewById(R.id.headerInsetTarget),
                Color.parseColor(headerHex),
                true
        );
    }
}
