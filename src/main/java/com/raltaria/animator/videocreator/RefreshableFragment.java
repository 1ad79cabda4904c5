package com.raltaria.animator.videocreator;

/**
 * Represents a fragment that needs to be refreshed by the hosting activity.
 */
public abstract class RefreshableFragment extends BackHandlingFragment {
    /**
     * Called by the host activity when it needs to refresh its content.
     */
    public abstract void refreshContent();
}
