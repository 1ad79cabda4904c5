/*
 * Turns vertical drags on a button into integer steps between min and max, showing the value as an
 * image level and optional text on the button and in a popup that follows the finger. onTouchEvent
 * tracks velocity and feeds events to a GestureDetector; SliderGestureListener shows the popup,
 * adds up scroll distance and turns it into steps through updatePosition, which clamps, updates
 * the views and notifies OnSliderListener. On up or cancel the slide ends and HidePopupRunnable
 * dismisses the popup 250 ms later; detaching cancels that task and dismisses at once.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltaria.animator.videocreator.popup.PopupHelper;
import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * A slider button that displays current position in it's image, and allows
 * user do adjust it using touch input. Stylable body and popup image and
 * button animation direction for positioning on left and right side of the screen.
 *
 */
public class SliderButton extends RelativeLayout {

	/**
	 * onSlideStart comes on the first scroll of a gesture, onSlideEnd on up or cancel only if a
	 * slide started; onPositionChanged gets byUser false for setPosition.
	 */
	public interface OnSliderListener {
		public void onSlideStart();
		public void onPositionChanged(int position, boolean byUser);
		public void onSlideEnd(SliderButton button);
	}

	/**
	 * formatValue is called for each new position; a null unit text hides the unit label.
	 */
	public interface TextFormatter {
        public String getUnitText();
		public String formatValue(int newPosition);
	}

	private HidePopupRunnable hidePopupTask;
	private Handler handler;
	private GestureDetectorCompat gestureDetector;

	private int touchSlop;
	private int touchAnchor;
	private TextView buttonText, buttonUnitText, popupText, popupUnitText;
	private ImageView buttonImage, popupImage;
	private OnSliderListener sliderListener;
	private TextFormatter buttonTextFormatter;
	private TextFormatter popupTextFormatter;
	/**
	 * stepSize is the drag distance per step, 5 dp in pixels; popupTouchOffset is the horizontal
	 * gap between touch point and popup.
	 */
	private float stepSize, popupTouchOffset;
	private VelocityTracker velocityTracker;
	private int min, max, position;
	/**
	 * Carries partial steps from one scroll event to the next.
	 */
	private float scrollRemainder;
	private float downY;
	private boolean sliderDisabled, slideStarted, popupOnDownDisabled;

	public boolean interceptTouchOnDown;

	private PopupHelper popup;
	
	public SliderButton(Context context) {
		super(context);
		init(context, null, 0);
	}

	public SliderButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public SliderButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		setClickable(true);
        setGravity(Gravity.CENTER);
		inflate(context, R.layout.merge_slider_button, this);

		// With density 2.0 a step is 10px of weighted drag.
		stepSize = getResources().getDisplayMetrics().density * 5;
		popupTouchOffset = getResources().getDimension(R.dimen.slider_button_popup_touch_offset);

		handler = new Handler();
		hidePopupTask = new HidePopupRunnable();
		
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SliderButton, defStyle, 0);
		// Anchor 1 puts the popup right of the finger; 0 puts it left.
		int anchor = 1;
		int popupLayoutRes = R.layout.slider_button_popup;
		for(int i = 0, c = arr.getIndexCount(); i < c; i++) {
			int attr = arr.getIndex(i);
			if(attr == R.styleable.SliderButton_touchAnchor) {
				anchor = arr.getInt(attr, anchor);
			} else if(attr == R.styleable.SliderButton_popupLayout) {
                popupLayoutRes = arr.getResourceId(attr, popupLayoutRes);
            }
		}
		arr.recycle();

		final ViewConfiguration vc = ViewConfiguration.get(getContext());
		touchSlop = vc.getScaledTouchSlop();
		gestureDetector = new GestureDetectorCompat(context, new SliderGestureListener());
		gestureDetector.setIsLongpressEnabled(false);

		popup = new PopupHelper(context, anchor == 0
				? R.style.Animation_Fc_SliderButtonLeftFloatingThumb
							: R.style.Animation_Fc_SliderButtonRightFloatingThumb);

		buttonImage = (ImageView)findViewById(R.id.image);
		buttonText = (TextView)findViewById(R.id.text);
		buttonUnitText = (TextView)findViewById(R.id.unitText);

		// Inflated without a parent because it becomes the popup window's content.
		View popupView = LayoutInflater.from(context).inflate(popupLayoutRes, null, false);
		popupImage = (ImageView)popupView.findViewById(R.id.image);
		popupText = (TextView)popupView.findViewById(R.id.text);
        popupUnitText = (TextView)popupView.findViewById(R.id.unitText);

		popup.popupWindow.setContentView(popupView);

		// Must follow setContentView, since the left anchor measures the popup content.
		setTouchAnchor(anchor);
		min = 0;
		max = 100;
		// Starting at -1, outside the default range, makes the first setPosition differ and update
		// views and listener.
		position = -1;
		popupOnDownDisabled = false;
	}

    public void setInterceptTouchOnDown(boolean intercept) {
        interceptTouchOnDown = intercept;
    }

    public void setTouchAnchor(int anchor) {
		touchAnchor = anchor;
		if(anchor == 0) {
			// Measure the popup content so it can be placed left of the touch point.
			View contentView = popup.popupWindow.getContentView();
			// The content is measured so its width is known for the left offset.
			contentView.measure(0, popup.popupWindow.getMaxAvailableHeight(contentView, 0));
			// For the left anchor the popup's right edge ends popupTouchOffset left of the touch;
			// both anchors center it vertically on the touch.
			popup.setAnchorRect(-popupTouchOffset-contentView.getMeasuredWidth(),
					-(popup.measureContentHeight() / 2.0F),
					0,
					0);
		} else {
			popup.setAnchorRect(popupTouchOffset,
					-(popup.measureContentHeight() / 2.0F),
					0,
					0);
		}
	}

	public int getTouchAnchor() {
		return touchAnchor;
	}

	public void setButtonImageDrawable(Drawable drawable) {
		// GONE for null, so no space is kept for an empty image.
		buttonImage.setVisibility(drawable == null ? GONE : VISIBLE);
		buttonImage.setImageDrawable(drawable);
	}

	public void setPopupImageDrawable(Drawable drawable) {
		popupImage.setImageDrawable(drawable);
        popupImage.setVisibility(drawable == null ? GONE : VISIBLE);
	}

	public void setSliderDisabled(boolean sliderDisabled) {
		this.sliderDisabled = sliderDisabled;
	}

	public void setPopupOnDownDisabled(boolean disabled) {
		popupOnDownDisabled = disabled;
	}

	public void setOnSliderListener(OnSliderListener listener) {
		sliderListener = listener;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setPosition(int position) {
		updatePosition(position, false);
	}

	public int getPosition() {
		return position;
	}

	public void setButtonTextFormatter(TextFormatter formatter) {
		buttonTextFormatter = formatter;
		if(formatter == null) {
			buttonText.setVisibility(GONE);
            buttonUnitText.setVisibility(GONE);
		} else {
			buttonText.setVisibility(VISIBLE);
            String unit = formatter.getUnitText();
            if(unit == null) {
                buttonUnitText.setVisibility(GONE);
            } else {
                buttonUnitText.setText(unit);
                buttonUnitText.setVisibility(VISIBLE);
            }
		}
	}

	public void setPopupTextFormatter(TextFormatter formatter) {
		popupTextFormatter = formatter;
		if(formatter == null) {
			popupText.setVisibility(GONE);
			popupUnitText.setVisibility(GONE);
		} else {
			popupText.setVisibility(VISIBLE);
            String unit = formatter.getUnitText();
            if(unit == null) {
                popupUnitText.setVisibility(GONE);
            } else {
                popupUnitText.setText(unit);
                popupUnitText.setVisibility(VISIBLE);
            }
		}
	}
	
	private void updatePosition(int newPosition, boolean byUser) {
		// With min 0 and max 100, a request for 130 becomes 100.
		if(min > newPosition) newPosition = min;
		else if(max < newPosition) newPosition = max;
		
		// An unchanged value skips view updates and the listener, so steps past a limit report
		// nothing.
		if(position != newPosition) {
			// The level lets level-aware drawables show the position.
			buttonImage.setImageLevel(newPosition);
			if(buttonTextFormatter != null) {
				buttonText.setText(buttonTextFormatter.formatValue(newPosition));
			}

			popupImage.setImageLevel(newPosition);
			if(popupTextFormatter != null) {
				popupText.setText(popupTextFormatter.formatValue(newPosition));
			}

			position = newPosition;
			if(sliderListener != null) {
				sliderListener.onPositionChanged(newPosition, byUser);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(hidePopupTask);
		if(popup.popupWindow.isShowing()) {
			popup.dismiss();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled, touches get the plain RelativeLayout handling.
		if(sliderDisabled) return super.onTouchEvent(event);

		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (interceptTouchOnDown) {
					// Claiming the gesture at once stops parents such as scroll containers from
					// taking it.
					getParent().requestDisallowInterceptTouchEvent(true);
				}

				int[] whandle = new int[2];
				getLocationInWindow(whandle);
			
				handler.removeCallbacks(hidePopupTask);
				// The popup goes at the view's window location plus the touch point plus the
				// anchor offset.
				popup.windowX = whandle[0]+event.getX() + popup.offsetRect.left;
				popup.windowY = whandle[1]+event.getY() + popup.offsetRect.top;

				// One tracker is reused across gestures and cleared on each down.
				if(velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				} else {
					velocityTracker.clear();
				}
				velocityTracker.addMovement(event);
				
				gestureDetector.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:	
				velocityTracker.recycle();
				velocityTracker = null;
				gestureDetector.onTouchEvent(event);
				if(slideStarted) {
					if(sliderListener != null) {
						sliderListener.onSlideEnd(this);
					}
					slideStarted = false;
				}
				// The popup stays 250 ms after release; a new down within that time cancels the
				// hide above.
				handler.postDelayed(hidePopupTask, 250);
				setPressed(false);
				break;
			case MotionEvent.ACTION_MOVE:
				// downY is set by onDown; once vertical travel reaches touch slop, parents may no
				// longer intercept.
				if(touchSlop <= Math.abs(downY - event.getY())) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				
				velocityTracker.addMovement(event);
				// Units of 1 give velocity in pixels per millisecond, which onScroll uses to
				// weight distance.
				velocityTracker.computeCurrentVelocity(1);

				gestureDetector.onTouchEvent(event);
				break;
		}
		return true;
	}

	final class SliderGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// The popup is shown at touch-down unless that is disabled, in which case onScroll
			// shows it.
			if(!popupOnDownDisabled && !popup.popupWindow.isShowing()) {
				popup.show(SliderButton.this);
			}
			slideStarted = false;
			downY = e.getY();
			scrollRemainder = 0;
			return true;
		}
		
		public void onShowPress(MotionEvent e) {
			setPressed(true);
		}
		
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,	float distanceY) {
			// Distance is weighted by speed: 4px at 0.5 px/ms adds 4 + 0.5 × 4 = 6. distanceY is
			// previous minus current, so dragging up raises the position.
			float d = distanceY;
			d += (Math.abs(velocityTracker.getYVelocity()) * distanceY);
			
			scrollRemainder += d;
			
			// The first scroll only starts the slide; the popup starts moving with the next one.
			if(!slideStarted) {
				if(sliderListener != null) {
					sliderListener.onSlideStart();
				}
				if(popupOnDownDisabled) {
					popup.show(SliderButton.this);
				}
				slideStarted = true;
			} else {
				if(popup.popupWindow.isShowing()) {
					// The popup follows the raw finger movement, not the weighted distance; the
					// negation undoes the previous-minus-current sign.
					popup.windowX += -distanceX;
					popup.windowY += -distanceY;
					popup.popupWindow.update((int)popup.windowX, (int)popup.windowY, -1, -1);
				}
			}
			
			if(Math.abs(scrollRemainder) >= stepSize) {
				// With stepSize 10 and 27 built up, 7 is kept and the position moves 2; Java's %
				// keeps the sign, so -27 gives -7 and -2.
				float remainder = scrollRemainder % stepSize;
				int stepDelta = (int)((scrollRemainder-remainder)/stepSize);
				scrollRemainder = remainder;
				updatePosition(position + stepDelta, true);
			}
			return true;
		}
		
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap with no scroll counts as a click of the view.
			performClick();
			return true;
		}
	}
	
	final class HidePopupRunnable implements Runnable {
		@Override
		public void run() {
			// The check avoids dismissing a popup that is already closed.
			if(popup.popupWindow.isShowing()) {
				popup.dismiss();
			}
		}
	}
}
