/*
 * Shows an action menu popup above an anchor view, centred on it and kept inside the screen width.
 * Its TimelineActionModeDrawable background points an arrow at the anchor's centre. show stores
 * the anchor, listener and extras, lets the listener prepare (onShow, then onCreate with the
 * menu), and positions the popup; showAt either opens the popup or moves an open one. Taps on item
 * views are mapped by view id to menu items and passed with the extras to the listener.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.raltaria.animator.videocreator.drawables.TimelineActionModeDrawable;
import com.raltaria.animator.videocreator.widget.menu.ActionMenu;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class TimelineActionMode implements PopupWindow.OnDismissListener {
    public  Bundle extras;
    public LayoutInflater inflater;
    private View contentView;
    public LinearLayout menuContainer;
    public PopupWindow popupWindow;
    public Context context;
    public TimelineActionModeListener listener;
    public ActionMenu menu;
    public int itemSize;
    private TimelineActionModeDrawable background;
    private android.view.WindowManager windowManager;
    /**
     * The clicked view's id must match its ActionMenu item id. The selection is dropped when no
     * listener is set.
     */
    public android.view.View.OnClickListener itemClickListener = new android.view.View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            ActionMenu.Item item = menu.getItemById(view.getId());
            if(listener != null)
                listener.onItemSelected(TimelineActionMode.this, item, extras);
        }
    };
    public View anchorView;

    @Override
    public final void onDismiss() {
    }
    public interface TimelineActionModeListener {

        boolean onCreate(ActionMenu menu, Bundle bundle);

        boolean onShow(TimelineActionMode mode);

        boolean onItemSelected(TimelineActionMode mode, ActionMenu.Item item, Bundle bundle);
    }
    public TimelineActionMode(android.content.Context context) {
        this.context = context;
        menu = new ActionMenu(context);
        popupWindow = new android.widget.PopupWindow(context);
        popupWindow.setOnDismissListener(this);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.stage_frames_timeline_action_mode, null);
        menuContainer = (LinearLayout) contentView.findViewById(R.id.content);
        background = new TimelineActionModeDrawable(context);
        menuContainer.setBackgroundDrawable(background);
        // 48 dp converted to pixels.
        itemSize = (int) (48F * context.getResources().getDisplayMetrics().density);
        popupWindow.setContentView(contentView);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setWindowLayoutMode(-2, -2);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        contentView.setLayoutParams(new WindowManager.LayoutParams(-2, -2));
        popupWindow.setContentView(contentView);

    }

    /**
     * listener must be non-null, because both callbacks are invoked on it directly; onShow runs
     * before onCreate.
     */
    public final TimelineActionMode show(android.view.View anchor, TimelineActionModeListener listener, Bundle bundle) {
        anchorView = anchor;
        this.listener = listener;
        this.extras = bundle;

        listener.onShow(this);
        listener.onCreate(menu, extras);

        showAt(anchor);

        return this;
    }

    /** Rebuilds the items of an open popup, so their enabled states follow a change. */
    public final void refresh() {
        if (listener != null && popupWindow.isShowing()) {
            listener.onShow(this);
        }
    }

    public void showAt(android.view.View anchor) {
        if (!popupWindow.isShowing()) {
            android.graphics.Point point = new android.graphics.Point();
            windowManager.getDefaultDisplay().getSize(point);

            // Measuring with 0, 0 (UNSPECIFIED both ways) gives the content's natural size, which
            // the position calculation below needs.
            contentView.measure(0, 0);

            int[] anchorLoc = new int[2];
            anchor.getLocationInWindow(anchorLoc);

            // Centres the popup horizontally over the anchor and puts the popup's bottom at the
            // anchor's top.
            int x = anchorLoc[0] + (anchor.getMeasuredWidth() - contentView.getMeasuredWidth()) / 2;
            int y = anchorLoc[1] - contentView.getMeasuredHeight();

            // Clamps x into the range 0 to screen width minus popup width. Example: anchor at 900
            // px and 100 px wide, popup 300 px, screen 1080 gives x = 800, clamped to 780. A popup
            // wider than the screen starts at 0.
            x = Math.max(0, Math.min(x, point.x - contentView.getMeasuredWidth()));

            popupWindow.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, x, y);

            // Arrow position, measured from the popup's left edge to the anchor's centre: 900 + 50
            // − 780 = 170 in the example. Clamping moves the popup but not the arrow's target.
            int offset = anchorLoc[0] + anchor.getMeasuredWidth() / 2 - x;

            background.setArrowOffset(offset);
        } else {
            android.graphics.Point point = new android.graphics.Point();
            windowManager.getDefaultDisplay().getSize(point);

            contentView.measure(0, 0);

            int[] anchorLoc = new int[2];
            anchor.getLocationInWindow(anchorLoc);

            int x = anchorLoc[0] + (anchor.getMeasuredWidth() - contentView.getMeasuredWidth()) / 2;
            int y = anchorLoc[1] - contentView.getMeasuredHeight();

            x = Math.max(0, Math.min(x, point.x - contentView.getMeasuredWidth()));

            popupWindow.update(x, y, -1, -1);

            int offset = anchorLoc[0] + anchor.getMeasuredWidth() / 2 - x;

            background.setArrowOffset(offset);
        }
    }
}
