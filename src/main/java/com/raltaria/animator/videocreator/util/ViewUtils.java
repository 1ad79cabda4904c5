package com.raltaria.animator.videocreator.util;

import android.view.View;

/**
 * Simple helper class for enabeling/disabeling views faster
 */
public final class ViewUtils {

    public static void setEnabledWithDimming(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Disabled views are dimmed to 30% opacity; enabled ones are fully opaque.
        view.setAlpha(enabled ? 1f : 0.3f);
    }

}
