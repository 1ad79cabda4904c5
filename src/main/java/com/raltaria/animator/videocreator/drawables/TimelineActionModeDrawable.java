package com.raltaria.animator.videocreator.drawables;

import android.content.Context;

/**
 * Background of the frames timeline action mode popup, with its pointer at the arrow offset.
 */
public final class TimelineActionModeDrawable extends ItemActionModeDrawable {

  public TimelineActionModeDrawable(Context context) {
    super(context);
  }

  /**
   * The offset is measured from the left edge of the bounds, and a negative value centers the
   * pointer.
   */
  public void setArrowOffset(int offset) {
    setArrowPosition(offset);
  }
}
