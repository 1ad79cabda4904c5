/*
 * Wraps a PopupWindow that is non-focusable, transparent, sized to its content and placed at
 * absolute coordinates in the root's window. Callers set the content view on popupWindow and set
 * windowX and windowY before show. measureContentHeight needs that content view already set.
 */
package com.raltaria.animator.videocreator.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public final class PopupHelper {
    public float windowX;
    public float windowY;
    public final RectF offsetRect = new RectF();
    public PopupWindow popupWindow;

    public PopupHelper(Context context, int style) {
        popupWindow = new PopupWindow(context, null, 0);
        // Non-focusable, so key input stays with the window underneath.
        popupWindow.setFocusable(false);
        // Transparent, so only the content view's own drawing is visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        // Lets the popup sit with the soft keyboard when its content needs text input.
        popupWindow.setInputMethodMode(
                PopupWindow.INPUT_METHOD_NEEDED);

        popupWindow.setAnimationStyle(style);

        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);

        // With clipping off, the popup may extend past the screen edges at the given coordinates.
        popupWindow.setClippingEnabled(false);
    }

    public final int measureContentHeight() {
        View contentView = popupWindow.getContentView();
        // Uses the content view as its own anchor, so getContentView must not return null.
        final int availableHeight =
                popupWindow.getMaxAvailableHeight(contentView, 0);
        contentView.measure(View.MeasureSpec.UNSPECIFIED,
                availableHeight);

        return contentView.getMeasuredHeight();
    }

    public final void setAnchorRect(float left, float top, float right, float bottom) {
        // Only left and top are kept. Right and bottom are stored as 0 whatever is passed.
        offsetRect.set(left, top, 0, 0);
    }

    public final void show(View root) {
        // A second call while showing keeps the old position, so new windowX and windowY values
        // apply only after dismiss.
        if (popupWindow.isShowing()) {
            return;
        }

        // LEFT|TOP makes the coordinates offsets from the window's top-left corner. They are
        // truncated, so 10.7 becomes 10.
        popupWindow.showAtLocation(root, Gravity.LEFT|Gravity.TOP,
                (int)windowX, (int)windowY);
    }

    public final void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
