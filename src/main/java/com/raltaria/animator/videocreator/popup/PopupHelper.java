package com.raltaria.animator.videocreator.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * Transparent, non-focusable, unclipped popup placed at absolute window offsets.
 */
public final class PopupHelper {
    public float offsetX;
    public float offsetY;
    public final RectF anchorRect = new RectF();
    public PopupWindow popup;

    public PopupHelper(Context context, int style) {
        popup = new PopupWindow(context, null, 0);
        popup.setFocusable(false);
        popup.setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        popup.setInputMethodMode(
                PopupWindow.INPUT_METHOD_NEEDED);

        popup.setAnimationStyle(style);

        popup.setWidth(LayoutParams.WRAP_CONTENT);
        popup.setHeight(LayoutParams.WRAP_CONTENT);

        // Clipping is off so the popup may be placed partly outside the screen.
        popup.setClippingEnabled(false);
    }

    public final int measureContentHeight() {
        View contentView = popup.getContentView();
        final int availableHeight =
                popup.getMaxAvailableHeight(contentView, 0);
        // The available height is passed as the raw measure spec value.
        contentView.measure(View.MeasureSpec.UNSPECIFIED,
                availableHeight);

        return contentView.getMeasuredHeight();
    }

    public final void setAnchorRect(float left, float top, float right, float bottom) {
        // Only left and top are stored; right and bottom are set to 0.
        anchorRect.set(left, top, 0, 0);
    }

    /**
     * Calling show while already visible does nothing, so offsets changed since then are not
     * applied.
     */
    public final void show(View root) {
        if (popup.isShowing()) {
            return;
        }

        popup.showAtLocation(root, Gravity.LEFT|Gravity.TOP,
                (int)offsetX, (int)offsetY);
    }

    public final void dismiss() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }
}
