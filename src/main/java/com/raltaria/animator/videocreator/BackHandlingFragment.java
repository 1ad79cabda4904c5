package com.raltaria.animator.videocreator;

import android.support.v4.app.Fragment;

/**
 * Base fragment that may consume back presses of its hosting activity.
 */
public abstract class BackHandlingFragment extends Fragment {
    /**
     * @return  true if this fragment handled the back press,
     *          false otherwise (the default)
     */
    public boolean consumesBackPress() {
        // By default the back press is left for the activity to handle.
        return false;
    }
}
