/*
 * Draws a trim bar with an in handle and an out handle whose positions are integers on a
 * 0-to-duration scale, with translucent white shades over the area outside the selection. Setters
 * and drags both keep out minus in at least minSelection. A drag converts finger x to a handle
 * position, clamps it, converts it back to the scale and reports each change, and then the end of
 * the drag, to a TrimControlsListener. updateBounds maps positions to rectangles and needs the
 * view size, so it runs from onSizeChanged and from the setters once attached.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public class TrimControlsView extends View {
	/**
	 * Which handle the current touch is dragging, if any.
	 */
	private static final int NONE = 0;
	private static final int IN = 1;
	private static final int OUT = 2;

	private int dragMode = NONE;
	private final Rect inRect = new Rect();
	private final Rect outRect = new Rect();
	private final Rect scratchRect = new Rect();
	/**
	 * Position of the dragged handle at touch down, restored if the gesture is cancelled.
	 */
	private int dragStartPos;

	/**
	 * Extra touch width around each handle; the hit area is widened by half of it on each side.
	 */
	private int handleWidth;

	/**
	 * The selection starts out covering the whole range, from 0 to duration.
	 */
	private int duration = 100;
	private int inPosition = 0;
	private int outPosition = duration;
	private int minSelection = 10;

	private Drawable inHandle;
	private Drawable outHandle;
	private Drawable selectionDrawable;
	private Drawable leftShade;
	private Drawable rightShade;

	private TrimControlsListener listener;

	private boolean attached;

	public TrimControlsView(Context context) {
		this(context, null);
	}

	public TrimControlsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TrimControlsView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final Resources res = getResources();
		final float density = res.getDisplayMetrics().density;
		handleWidth = (int) (40 * density);

		inHandle = res.getDrawable(R.drawable.crop_in_control);
		outHandle = res.getDrawable(R.drawable.crop_out_control);
		selectionDrawable = res.getDrawable(R.drawable.crop_selection);

		leftShade = new ColorDrawable(0xffffffff);
		rightShade = new ColorDrawable(0xffffffff);
		leftShade.setAlpha(0xcc);
		rightShade.setAlpha(0xcc);
		// Being clickable makes View.onTouchEvent return true, so the view keeps receiving the
		// move and up events that drive a drag.
		setClickable(true);
	}

	public void setTrimControlsListener(TrimControlsListener newListener) {
		listener = newListener;
	}

	public void setInPosition(int newInPosition) {
		// Keeps the in point at least minSelection before the out point: with out 100 and
		// minSelection 10, a request of 95 becomes 90.
		if (outPosition - newInPosition < minSelection) {
			newInPosition = outPosition - minSelection;
		}
		if (inPosition != newInPosition) {
			inPosition = newInPosition;
			if (attached) {
				updateBounds();
				invalidate();
			}
		}
	}

	public void setOutPosition(int newOutPosition) {
		// With in 20 and minSelection 10, a request of 25 becomes 30.
		if (newOutPosition - inPosition < minSelection) {
			newOutPosition = inPosition + minSelection;
		}
		if (outPosition != newOutPosition) {
			outPosition = newOutPosition;
			if (attached) {
				updateBounds();
				invalidate();
			}
		}
	}

	public void setDuration(int duration) {
		this.duration = duration;
		// The out point also moves to the new duration, so the selection runs to the end of the
		// range.
		this.outPosition = duration;
		if (attached) {
			updateBounds();
			invalidate();
		}
	}

	public void setMinSelection(int minSelection) {
		this.minSelection = minSelection;
	}

	public int getInPosition() {
		return inPosition;
	}

	public int getOutPosition() {
		return outPosition;
	}

	private void updateBounds() {
		// The out handle's width is left off the track so a handle at duration still fits inside
		// the padding: a 1040 px view with 20 px padding each side, a 100 px out handle and
		// duration 300 gives 3 px per unit, and in position 50 puts the handle at x 170.
		final float pixelsPerMillisecond = (float) (getWidth() - getPaddingLeft() - getPaddingRight() - outHandle.getIntrinsicWidth()) / duration;

		inRect.left = getPaddingLeft() + (int) (inPosition * pixelsPerMillisecond);
		inRect.right = inRect.left + inHandle.getIntrinsicWidth();
		inHandle.setBounds(inRect);

		outRect.left = getPaddingLeft() + (int) (outPosition * pixelsPerMillisecond);
		outRect.right = outRect.left + outHandle.getIntrinsicWidth();
		outHandle.setBounds(outRect);

		selectionDrawable.setBounds(inRect.right, inRect.top, outRect.left, inRect.bottom);
	}

	private void moveInHandle(float x) {

		// The handle is centred on the finger, then kept between the left padding and the out
		// handle's left edge.
		int left = (int) (x - inRect.width() / 2f);
		int minLeft = getPaddingLeft();
		int maxLeft = outRect.left - inRect.width();

		if (minLeft > left) {
			left = minLeft;
		} else if (maxLeft < left) {
			left = maxLeft;
		}
		inRect.offsetTo(left, inRect.top);

		// Uses the same pixel range as updateBounds, so pixel offsets convert back onto the same
		// scale.
		final int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight() - outRect.width();
		final float pixelsToMilliseconds = (float) duration / availableWidth;
		int startMilliseconds = (int) (pixelsToMilliseconds * (inRect.left - getPaddingLeft()));

		if (startMilliseconds < 0) {
			startMilliseconds = 0;
			inRect.offsetTo(getPaddingLeft(), inRect.top);
		} else if (outPosition - minSelection < startMilliseconds) {
			startMilliseconds = outPosition - minSelection;
			inRect.offsetTo(
					(int)(getPaddingLeft()+startMilliseconds*((float) availableWidth / duration)),inRect.top);
		}

		if (startMilliseconds != inPosition) {
			inPosition = startMilliseconds;

			// Only real changes are reported, so movement within one unit fires nothing.
			if (listener!=null) {
				listener.onTrimPositionChanged(this, startMilliseconds);
			}
		}

		invalidate();
	}

	private void moveOutHandle(float x) {
		int left = (int) (x - inRect.width() / 2f);
		int minLeft = inRect.right;
		int maxLeft = getWidth() - getPaddingRight() - outRect.width();

		if (minLeft > left) {
			left = minLeft;
		} else if (maxLeft < left) {
			left = maxLeft;
		}
		outRect.offsetTo(left, outRect.top);

		final int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight() - outRect.width();
		final float pixelsToMilliseconds = (float) duration / availableWidth;
		int endMilliseconds = (int) (pixelsToMilliseconds * (outRect.left - getPaddingLeft()));

		// The out point is kept at least minSelection past the in point and at most duration, and
		// the handle snaps to match when either cap applies.
		if (inPosition + minSelection > endMilliseconds) {
			endMilliseconds = inPosition + minSelection;
			outRect.offsetTo((int) (getPaddingLeft()+endMilliseconds*((float) availableWidth / duration)), inRect.top);
		} else if (this.duration < endMilliseconds) {
			endMilliseconds = duration;
			outRect.offsetTo(getWidth() - getPaddingRight() - outRect.width(), inRect.top);
		}

		if (endMilliseconds != this.outPosition) {
			this.outPosition = endMilliseconds;

			if (listener != null) {
				listener.onTrimPositionChanged(this, endMilliseconds);
			}
		}

		invalidate();
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Both handles take the top padding as their top edge and keep their intrinsic heights.
		inRect.top = getPaddingTop();
		inRect.bottom = inRect.top + inHandle.getIntrinsicHeight();

		outRect.top = getPaddingTop();
		outRect.bottom = outRect.top + outHandle.getIntrinsicHeight();

		updateBounds();
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = true;
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Bounds are reapplied each frame because the move methods shift the rectangles without
		// updating the drawables; the shades are drawn first, so handles and selection appear over
		// them.
		inHandle.setBounds(inRect);
		outHandle.setBounds(outRect);
		selectionDrawable.setBounds(inRect.right, inRect.top, outRect.left, inRect.bottom);
		leftShade.setBounds(getPaddingLeft(), inRect.top, inRect.right, inRect.bottom);
		rightShade.setBounds(outRect.left, outRect.top, getWidth() - getPaddingRight(), outRect.bottom);

		leftShade.draw(canvas);
		rightShade.draw(canvas);

		inHandle.draw(canvas);
		outHandle.draw(canvas);
		selectionDrawable.draw(canvas);
	}

	@Override public boolean onTouchEvent(MotionEvent ev) {

		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				int x = (int) ev.getX();
				int y = (int) ev.getY();
				dragMode = NONE;

				scratchRect.set(inRect);
				// The in handle is tested first, so where the widened areas overlap the touch
				// picks the in handle.
				scratchRect.inset(-handleWidth/2, 0);
				if (scratchRect.contains(x, y)) {
					dragStartPos = inPosition;
					dragMode = IN;
				} else {
					scratchRect.set(outRect);

					scratchRect.inset(-handleWidth/2, 0);

					if (scratchRect.contains(x, y)) {
						dragStartPos = outPosition;
						dragMode = OUT;
					}
				}
			}
			break;

			case MotionEvent.ACTION_MOVE: {
				if (IN == dragMode) {
					moveInHandle(ev.getX());
				} else if (OUT == dragMode) {
					moveOutHandle(ev.getX());
				}
			}
			break;

			case MotionEvent.ACTION_UP: {

				// The final position is applied before onTrimFinished, so listeners read the
				// settled values.
				if (IN == dragMode) {
					moveInHandle(ev.getX());
					if (listener != null) {
						listener.onTrimFinished(this);
					}
				} else if (OUT == dragMode) {
					moveOutHandle(ev.getX());
					if (listener != null) {
						listener.onTrimFinished(this);
					}
				}
			}
			break;

			case MotionEvent.ACTION_CANCEL: {
				// A cancelled drag puts the handle back at its down position without a
				// position-change report, then still reports the trim as finished.
				if (IN == dragMode) {
					inPosition = dragStartPos;
					updateBounds();
					if (listener != null) {
						listener.onTrimFinished(this);
					}
				} else if (OUT == dragMode) {
					outPosition = dragStartPos;
					updateBounds();
					if (listener != null) {
						listener.onTrimFinished(this);
					}
				}
			}
			break;
		}

		return super.onTouchEvent(ev);
	}

	public interface TrimControlsListener {
		/**
		 * Receives the new value of whichever handle moved, without saying which; getInPosition
		 * and getOutPosition give both.
		 */
		void onTrimPositionChanged(TrimControlsView changedView, int newMarkerPosition);
		void onTrimFinished(TrimControlsView trimView);
	}
}
