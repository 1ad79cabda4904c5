/*
 * A toolbar with a left image button, a title, and a right slot that holds either an image button
 * or a switch. The constructor inflates the layout, reads option types, title and title appearance
 * from styled attributes, then applies the option types through the two setters, which store the
 * type and swap icons and visibility. buttonClickListener turns button clicks into option codes
 * for one ToolbarListener. The option types and title text are saved and restored through
 * ToolbarState.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltaria.animator.videocreator.util.ViewUtils;
import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * Simple toolbar with title and action button.
 *
 * Application can customize navigation option using
 * {@link #setLeftOptionType(int)} and {@link #setRightOptionType(int)} and handle
 * click events via {@link #setOnSimpleToolbarListener(ToolbarListener)}
 *
 */

public class SimpleToolbar extends RelativeLayout {

	private ImageButton leftButton;
	private ImageButton rightButton;
	private SwitchCompat actionSwitch;
	
	private ToolbarListener listener;
	private TextView titleView;
	/**
	 * Kept so onConfigurationChanged can apply the same appearance again; stays 0 when the
	 * attribute is absent.
	 */
	private int titleAppearance;
	/**
	 * Left types: 0 is close, 1 is back. Right types: 1 is check, 2 is search, 3 is the switch,
	 * and any other value hides the right slot.
	 */
	private int leftOptionType, rightOptionType;
	
	/**
	 * Listener that enables the application to handle events happening inside the SimpleToolbar,
	 * like clicks performed on the Done button.
	 *
	 */
    public interface ToolbarListener {
    	public void onOptionSelected(int optionType);
    }

    // Left options report 0 or 1, right options report 2 or 3.
    OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no listener set, clicks are dropped.
			if(listener == null) {
				return;
			}
			final int buttonId = v.getId();
			if (buttonId == R.id.leftButton) {
				// A left type other than 0 or 1 reports nothing.
				switch (leftOptionType) {
				case 0:
					listener.onOptionSelected(0);
					break;
				case 1:
					listener.onOptionSelected(1);
					break;
				}
			} else if (buttonId == R.id.rightButton) {
				// Right type 1 reports 2 and type 2 reports 3, so the codes never clash with the
				// left button's 0 and 1; other right types report nothing.
				switch (rightOptionType) {
				case 1:
					listener.onOptionSelected(2);
					break;
				case 2:
					listener.onOptionSelected(3);
					break;
				}
			}
		}
	};

    public SimpleToolbar(Context context) {
        this(context, null);
    }

    public SimpleToolbar(Context context, AttributeSet attrs) {
        // Falls back to the theme's simpleToolbarStyle attribute for default values.
        this(context, attrs, R.attr.simpleToolbarStyle);
    }

    /**
	 * @param context The Context the view is running in, through which it can
	 * 			access the current theme, resources, etc.
	 */
    public SimpleToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflation must come first, because the lookups below search the merged children.
        inflate(context, R.layout.merge_simple_toolbar, this);

        leftButton = (ImageButton)findViewById(R.id.leftButton);
        rightButton = (ImageButton)findViewById(R.id.rightButton);
		actionSwitch = (SwitchCompat) findViewById(R.id.actionSwitch);
        titleView = (TextView)findViewById(R.id.title);

        leftButton.setOnClickListener(buttonClickListener);
        rightButton.setOnClickListener(buttonClickListener);

        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SimpleToolbar, defStyle, 0);
        // Both default to 0: the left button then shows close, and the right slot is hidden by the
        // default branch.
        int left = 0;
        int right = 0;
        // Only attributes that are actually set are visited, so absent ones keep the defaults
        // above.
        for(int i = 0, c = arr.getIndexCount(); i < c; i++) {
            int attr = arr.getIndex(i);
            if(attr == R.styleable.SimpleToolbar_leftOptionType) {
                left = arr.getInt(attr, left);
            } else if(attr == R.styleable.SimpleToolbar_rightOptionType) {
                right = arr.getInt(attr, right);
            } else if(attr == R.styleable.SimpleToolbar_toolbarTitle) {
                titleView.setText(arr.getResourceId(attr, 0));
            } else if(attr == R.styleable.SimpleToolbar_toolbarTitleAppearance) {
                titleAppearance = arr.getResourceId(attr, 0);
                titleView.setTextAppearance(context, titleAppearance);
            }
        }
        // Recycled only after every value has been read.
        arr.recycle();

        // Applied after the loop so that icons and visibility are set even when no option
        // attribute is given.
        setLeftOptionType(left);
        setRightOptionType(right);
    }

	public void setRightButtonDisabled(boolean disabled) {
		ViewUtils.setEnabledWithDimming(rightButton, !disabled);
	}

    public void setOnTitleClickListener(OnClickListener listener) {
        titleView.setOnClickListener(listener);
    }
    
    /**
     * Sets listener that will be notified of events happening inside the SimpleToolbar, e.g. Done button being clicked.
     * @param listener
     */
    public void setOnSimpleToolbarListener(ToolbarListener listener) {
    	this.listener = listener; 
    }
    
    /**
     * Sets listener that will be notified of events on the Switch button in SimpleToolbar.
	 * @param listener
	 */
    public void setSwitchOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
    	actionSwitch.setOnCheckedChangeListener(listener);
    }
    
    public void setTitle(String title) {
        titleView.setText(title);
    }
    
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The stored appearance is applied again so the title's text style is resolved against the
        // new configuration.
        titleView.setTextAppearance(getContext(), titleAppearance);
    }

    public void setLeftOptionType(int type) {
    	// The type is stored before the switch, so click routing uses it even when an unknown type
    	// leaves the icon unchanged.
    	leftOptionType = type;
    	
    	switch (type) {
    	case 0:
            leftButton.setImageResource(R.drawable.ic_close);
    		break;
		case 1:
            leftButton.setImageResource(R.drawable.ic_back);
			break;
    	}
    }
    
    public void setRightOptionType(int type) {
    	rightOptionType = type;
    	
    	switch (type) {
    	case 1:
    		rightButton.setImageResource(R.drawable.ic_check);
    		rightButton.setVisibility(VISIBLE);
			actionSwitch.setVisibility(GONE);
    		break;
    	case 2:
    		rightButton.setImageResource(R.drawable.ic_search);
    		rightButton.setVisibility(VISIBLE);
			actionSwitch.setVisibility(GONE);
    		break;
		case 3:
			// In switch mode the right button is removed from layout and the switch shown, so
			// right clicks come only through the switch listener.
			rightButton.setVisibility(GONE);
			actionSwitch.setVisibility(VISIBLE);
			break;
		default:
    		// Type 0 also lands here and hides both right controls.
    		rightButton.setVisibility(GONE);
			actionSwitch.setVisibility(GONE);
			break;
    	}
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saves both option types and the title as a String, so spans or styling on the title are
        // not kept.
        Parcelable superState = super.onSaveInstanceState();
        ToolbarState state = new ToolbarState(superState);
        state.leftOption = leftOptionType;
        state.rightOption = rightOptionType;
        state.title = titleView.getText().toString();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state of any other class is passed to super unchanged.
        if(!(state instanceof ToolbarState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        ToolbarState s = (ToolbarState)state;
        // super must receive its own wrapped state, not the ToolbarState.
        super.onRestoreInstanceState(s.getSuperState());
        // Going through the setters, not only the fields, restores icons and visibility too.
        setLeftOptionType(s.leftOption);
        setRightOptionType(s.rightOption);
        setTitle(s.title);
    }

    static final class ToolbarState extends BaseSavedState {
        int leftOption;
        int rightOption;
        String title;

        ToolbarState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads must follow the write order in writeToParcel: left, right, then title.
         */
        private ToolbarState(Parcel in) {
            super(in);
            this.leftOption = in.readInt();
            this.rightOption = in.readInt();
            this.title = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.leftOption);
            dest.writeInt(this.rightOption);
            dest.writeString(this.title);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<ToolbarState> CREATOR = new Parcelable.Creator<ToolbarState>() {
            public ToolbarState createFromParcel(Parcel in) {
                return new ToolbarState(in);
            }

            public ToolbarState[] newArray(int size) {
                return new ToolbarState[size];
            }
        };
    }
}
