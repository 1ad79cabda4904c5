/*
 * Builds a focusable, outside-touchable popup that shows an action menu inside a container drawn
 * by an ItemActionModeDrawable. Taps on its item views become menu selections. The id of each
 * tapped view is looked up in the ActionMenu, and the matching item is passed with the extras
 * bundle to the listener. The constructor does all of the popup setup, so the popup, the content
 * view and the drawable exist as soon as the object does.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.raltaria.animator.videocreator.drawables.ItemActionModeDrawable;
import com.raltaria.animator.videocreator.widget.menu.ActionMenu;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class ItemActionMode implements PopupWindow.OnDismissListener {
    public int itemSize;
    public LayoutInflater inflater;
    public View contentView;
    public LinearLayout menuContainer;
    public PopupWindow popupWindow;
    public Context context;
    public ItemActionModeListener actionListener;
    public ActionMenu menu;
    public int pointerPadding;
    public ItemActionModeDrawable background;
    // The background draws the pointer, so it is also the arrow; offsetY moves the popup down from
    // the anchor top.
    public ItemActionModeDrawable arrowView;
    public int offsetY;
    public android.view.WindowManager windowManager;
    /**
     * Item views must carry the id of their ActionMenu item, because the view id is the only link
     * back to the item. A tap with no listener set is dropped.
     */
    public android.view.View.OnClickListener itemClickListener = new android.view.View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            ActionMenu.Item item = menu.getItemById(view.getId());
            if(actionListener != null)
                actionListener.onItemSelected(ItemActionMode.this, item, extras);
        }
    };
    public Bundle extras;
    public View anchorView;

    /**
     * Dismissal changes nothing, so all fields keep their values for the next use.
     */
    @Override
    public final void onDismiss() {
    }
    /**
     * Callbacks for the owner; onItemSelected receives the extras bundle stored on this mode.
     */
    public interface ItemActionModeListener {

        boolean onShow(ItemActionMode mode);

        boolean onItemSelected(ItemActionMode mode, ActionMenu.Item item, Bundle bundle);
    }

    public ItemActionMode(android.content.Context context) {
        this.context = context;
        menu = new ActionMenu(context);
        popupWindow = new android.widget.PopupWindow(context);
        popupWindow.setOnDismissListener(this);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.item_action_mode_menu, null);
        menuContainer = (LinearLayout) contentView.findViewById(R.id.content);
        background = new ItemActionModeDrawable(context);
        menuContainer.setBackgroundDrawable(background);
        arrowView = background;
        // 48 dp converted to pixels, for example 96 px at density 2.
        itemSize = (int) (48F * context.getResources().getDisplayMetrics().density);
        pointerPadding = (int) context.getResources().getDimension(R.dimen.action_mode_menu_pointer_image_padding);
        popupWindow.setContentView(contentView);
        // A transparent window background, so only the container's drawable is visible around the
        // menu.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // -2 is WRAP_CONTENT for both width and height, so the popup sizes itself to its content.
        popupWindow.setWindowLayoutMode(-2, -2);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        contentView.setLayoutParams(new WindowManager.LayoutParams(-2, -2));
        popupWindow.setContentView(contentView);
    }
}
