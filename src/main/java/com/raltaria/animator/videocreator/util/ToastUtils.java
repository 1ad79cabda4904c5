/*
 * Shows toasts with the application context, cancelling the previous toast first so only the
 * latest stays on screen. The four public methods differ only in resource id versus text and short
 * versus long duration.
 */
package com.raltaria.animator.videocreator.util;

import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.raltaria.animator.videocreator.App;

/**
 * Helper class for displaying simple toast messages.
 * Keeps track of the current toast and therefore only one toast
 * is displayed at a time.
 */
public final class ToastUtils {

    /**
     * Static and unsynchronized, shared by all show paths and by cancel.
     */
    private static Toast currentToast;

    public static void showShort(@StringRes int message) {
        show(App.getAppContext(), message, Toast.LENGTH_SHORT);
    }

    public static void showLong(@StringRes int message) {
        show(App.getAppContext(), message, Toast.LENGTH_LONG);
    }

    public static void showShort(String message) {
        show(App.getAppContext(), message, Toast.LENGTH_SHORT);
    }

    public static void showLong(String message) {
        show(App.getAppContext(), message, Toast.LENGTH_LONG);
    }

    @MainThread
    public static void cancel() {
        // The reference is kept after cancelling, so a later show cancels it again before
        // replacing it.
        if (currentToast != null) {
            currentToast.cancel();
        }
    }

    private static void show(Context context, int message, int duration) {
        if (currentToast != null) {
            currentToast.cancel();
        }

        currentToast = Toast.makeText(context, message, duration);
        currentToast.show();
    }

    private static void show(Context context, String message, int duration) {
        if (currentToast != null) {
            currentToast.cancel();
        }

        currentToast = Toast.makeText(context, message, duration);
        currentToast.show();
    }

}
