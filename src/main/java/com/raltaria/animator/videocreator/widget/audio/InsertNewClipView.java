/*
 * Shows an inflated panel that holds a clip view, a cancel button and an insert label over a
 * backdrop colour. Taps on the cancel button are passed to the CancelListener that the owner
 * stores in the package-private field.
 */
package com.raltaria.animator.videocreator.widget.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltaria.animator.videocreator.widget.audio.clip.ClipView;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public class InsertNewClipView extends RelativeLayout {

    public interface CancelListener {
        void onCancel();
    }

    /**
     * This must be assigned before the cancel button can be tapped, because the click handler
     * calls it with no null check.
     */
    CancelListener cancelListener;

    ClipView clipView;
    private ImageButton cancelButton;
    private TextView insertText;

    public InsertNewClipView(Context context) {
        this(context, null);
    }

    public InsertNewClipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InsertNewClipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Passing true for attachToRoot makes the inflated children direct children of this
        // layout, which is why the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.insert_new_clip_view, this, true);

        setBackgroundColor(context.getResources().getColor(R.color.audio_new_clip_backdrop));

        clipView = (ClipView) findViewById(R.id.clipView);
        cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        insertText = (TextView) findViewById(R.id.insertText);

        cancelButton.setOnClickListener(cancelClickListener);
    }

    /**
     * Field initializers run after super() but before the rest of the constructor body, so this
     * listener already exists when the constructor attaches it to the button.
     */
    private OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public final void onClick(View view) {
            cancelListener.onCancel();
        }
    };
}
