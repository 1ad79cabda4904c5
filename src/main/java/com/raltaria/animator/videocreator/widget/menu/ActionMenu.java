package com.raltaria.animator.videocreator.widget.menu;

import android.content.Context;

/**
 * The menu of an action mode popup (ItemActionMode, TimelineActionMode, MenuToolbar).
 */
public class ActionMenu extends MenuBuilder {
    /**
     * Adds nothing to MenuBuilder; the context is only handed up.
     */
    public ActionMenu(Context context) {
        super(context);
    }
}
