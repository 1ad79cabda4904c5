/*
 * A FrameLayout that inflates a looping video, a progress bar and an optional message line over
 * the common background colour. Callers set the progress and the message, and call playVideo to
 * reveal the view and start the clip.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.protextcustom.android.widget.TextureVideoView;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public class VideoProgressView extends FrameLayout {

    private TextureVideoView videoView;
    private ProgressBar progressBar;
    private TextView messageText;

    public VideoProgressView(Context context) {
        this(context, null);
    }

    public VideoProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setBackgroundColor(context.getResources().getColor(R.color.common_background));

        inflate(context, R.layout.merge_video_progress, this);
        videoView = (TextureVideoView) findViewById(R.id.progressVideo);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        messageText = (TextView) findViewById(R.id.messageText);

        videoView.setShouldRequestAudioFocus(false);

        // Looping is turned on once the player is prepared, so the clip restarts whenever it
        // reaches its end.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
    }

    /**
     * A null message hides the text line; any non-null string shows it.
     */
    public void setProgressMessage(String progressMessage) {
        if (progressMessage == null) {
            messageText.setVisibility(View.GONE);
            return;
        }

        messageText.setVisibility(View.VISIBLE);
        messageText.setText(progressMessage);
    }

    /**
     * Resource id variant. 0 is never a valid resource id, so it hides the line the same way null
     * does.
     */
    public void setProgressMessage(int progressMessage) {
        if (progressMessage == 0) {
            messageText.setVisibility(View.GONE);
            return;
        }

        messageText.setVisibility(View.VISIBLE);
        messageText.setText(progressMessage);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * Resets the bar to 0 on each call before the view is shown.
     */
    public final void playVideo() {
        progressBar.setProgress(0);

        setVisibility(View.VISIBLE);

        Uri videoUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.build_progress);

        videoView.setVideoURI(videoUri);
        videoView.start();
    }
}
