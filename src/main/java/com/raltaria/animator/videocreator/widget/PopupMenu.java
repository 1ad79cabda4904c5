/*
 * Wraps a support-library MenuBuilder and a MenuPopupHelper anchored to a view, and forwards item
 * selections to an optional OnMenuItemClickListener. Items are added by inflating into menu
 * through getMenuInflater, and dismiss closes the popup through menuPopup.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class PopupMenu {

    public OnMenuItemClickListener listener;
    public final MenuBuilder menu;
    public final MenuPopupHelper menuPopup;
    private final Context context;
    private final View anchor;

    public PopupMenu(Context context, View anchor, int theme) {
        // The theme argument is not passed on. Gravity is the fixed value 53, and the style comes
        // from popupMenuStyle.
        this(context, anchor, 53, R.attr.popupMenuStyle, 0);
    }

    private PopupMenu(Context context, View anchor, int gravity, int popupStyleAttr, int popupStyleRes) {
        this.context = context;
        this.anchor = anchor;

        menu = new MenuBuilder(context);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public final void onMenuModeChange(MenuBuilder menuBuilder) {
            }

            @Override
            public final boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
                // With no listener set, the selection is reported as not handled.
                if (listener != null) {
                    return listener.onMenuItemClick(item);
                }

                return false;
            }
        });

        // The style attribute is always popupMenuStyle with no style resource, whatever arguments
        // reached the constructor.
        menuPopup = new MenuPopupHelper(context, menu, anchor, false, R.attr.popupMenuStyle, 0);
        menuPopup.setGravity(gravity);
        menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public final void onDismiss() {
            }
        });
    }

    /**
     * animate has no effect here.
     */
    public final void dismiss(boolean animate) {
        menuPopup.dismiss();
    }

    /**
     * Returns a new inflater on each call; inflate into menu to add items.
     */
    public final MenuInflater getMenuInflater() {
        return new SupportMenuInflater(context);
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }
}
