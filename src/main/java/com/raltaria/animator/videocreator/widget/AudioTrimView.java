/*
 * Lets the user pick a trimmed range of an audio clip on a ruler and place a playhead (the
 * scrubber) inside that range. The state is three positions in milliseconds: left, right and
 * scrub. onMeasure derives milliseconds per pixel from the duration and the ruler's width, and
 * onLayout converts each position into pixels from the ruler's left edge to place the handles,
 * overlays and scrubber. Touch drags convert pixels back into milliseconds and report them to the
 * TrimListener. The first layout that finds a sized waveform view and a set audioFile starts a
 * WaveformTask, which builds the waveform in the background and shows it as a bitmap.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.widget.audio.clip.waveform.WaveformRenderer;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.audio.WaveformBuilder;
import com.bravetro.fclib.audio.WaveformReader;

import java.io.File;

public class AudioTrimView extends FrameLayout {
    /**
     * Must be set before the first layout in which the waveform view has a size, because only
     * onLayout starts the waveform task and it reads this file at that moment.
     */
    public File audioFile;
    /**
     * Stays null until onLayout starts the task; while it is non-null no second task is created,
     * so the waveform is built at most once unless this is set back to null.
     */
    public WaveformTask waveformTask;

    public enum HandleType {
        NA, SCRUB_HANDLE, LEFT_TRIM_HANDLE, RIGHT_TRIM_HANDLE
    }

    public interface TrimListener {

        void onHandlePressed();

        void onHandleReleased();

        void onPositionChanged(int newPositionMs);
    }

    /**
     * The handle being dragged since ACTION_DOWN; NA means the current gesture moves nothing.
     */
    private HandleType touchHandle = HandleType.NA;

    /**
     * Positions are milliseconds from the start of the clip; a rightPosition of 0 counts as unset
     * in setDuration.
     */
    private int duration;
    private int scrubPosition;
    private int leftPosition;
    private int rightPosition;
    /**
     * The smallest gap kept between the trim handles, applied only while they are dragged and not
     * by the setters.
     */
    private int minDuration;

    private float millisPerPixel;

    private AudioRulerView ruler;
    private ImageView waveformView;
    private View scrubber;
    private View leftHandle;
    private View rightHandle;
    private View leftOverlay;
    private View rightOverlay;

    /**
     * Side length in pixels of the touch zone around each handle.
     */
    private final int handleTouchDist;
    private Rect hitRect;

    private float downX;
    private float deltaX;
    /**
     * The dragged handle's left edge at ACTION_DOWN; each move adds the total deltaX to it rather
     * than stepping from the previous event.
     */
    private float handleStartX;

    private TrimListener listener;

    public AudioTrimView(Context context) {
        this(context, null);
    }

    public AudioTrimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioTrimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.merge_audio_trim_view, this);
        Resources res = context.getResources();

        handleTouchDist = (int) res.getDimension(R.dimen.audio_import_trim_handle_max_touch_dist);
        hitRect = new Rect();

        leftOverlay = findViewById(R.id.leftOverlay);
        rightOverlay = findViewById(R.id.rightOverlay);
        leftHandle = findViewById(R.id.leftHandle);
        rightHandle = findViewById(R.id.rightHandle);
        scrubber = findViewById(R.id.scrubber);
        ruler = (AudioRulerView) findViewById(R.id.ruler);
        ruler.setColor(res.getColor(R.color.common_accent_color));
        waveformView = (ImageView) findViewById(R.id.waveform);
    }

    public void setOnAudioTrimViewListener(TrimListener listener) {
        this.listener = listener;
    }

    public void setDuration(int ms) {
        // Zero or negative durations are ignored, so this method never sets a duration that would
        // break the pixel scale.
        if (ms <= 0) {
            return;
        }

        if (this.duration != ms) {
            this.duration = ms;

            // A right position of 0 is taken as unset and widened to the whole clip; a position
            // set earlier is kept, even if it is past the new duration.
            if (this.rightPosition == 0) {
                this.rightPosition = this.duration;
            }

            // Each new duration puts the scrubber back at the left trim position, and
            // requestLayout makes onMeasure recompute the scale.
            this.scrubPosition = leftPosition;
            this.requestLayout();
        }
    }

    public void setMinDuration(int ms) {
        minDuration = ms;
    }

    public void setScrubHandlePosition(int ms) {
        // Clamped to the trimmed range: with left 1000 and right 5000, a request for 6000 gives
        // 5000.
        int newMs = Math.min(Math.max(ms, leftPosition), rightPosition);
        if (this.scrubPosition != newMs) {
            this.scrubPosition = newMs;
            this.requestLayout();
        }
    }

    /**
     * Nothing here clamps against the other handle, minDuration or the duration.
     */
    public void setLeftHandlePosition(int ms) {
        if (this.leftPosition != ms) {
            this.leftPosition = ms;
            requestLayout();
        }
    }

    public void setRightHandlePosition(int ms) {
        if (this.rightPosition != ms) {
            this.rightPosition = ms;
            requestLayout();
        }
    }

    public int getScrubHandlePosition() {
        return this.scrubPosition;
    }

    public int getLeftHandlePosition() {
        return this.leftPosition;
    }

    public int getRightHandlePosition() {
        return this.rightPosition;
    }

    public int getSelectedDuration() {
        return this.rightPosition - this.leftPosition;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The ruler's measured width is only known after super.onMeasure; for example, 30000 ms
        // over 600 px gives 50 ms per pixel.
        millisPerPixel = (float) duration / ruler.getMeasuredWidth();
        ruler.setMillisPerPixel(millisPerPixel);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super.onLayout gives each child its vertical position; the calls below only move the
        // children sideways and keep their top and bottom.
        super.onLayout(changed, l, t, r, b);

        // At 50 ms per pixel, a leftPosition of 5000 lands 100 px right of the ruler's left edge;
        // the handle is placed so that its right edge marks that position.
        int left = ruler.getLeft() + Math.round((float) leftPosition / millisPerPixel);
        left = left - leftHandle.getMeasuredWidth();
        leftHandle.layout(left, leftHandle.getTop(), left + leftHandle.getMeasuredWidth(), leftHandle.getBottom());
        // The left overlay covers the ruler from its start up to the left trim point.
        leftOverlay.layout(ruler.getLeft(), leftOverlay.getTop(), ruler.getLeft() + Math.round((float) leftPosition / millisPerPixel), leftOverlay.getBottom());

        left = ruler.getLeft() + Math.round((float) rightPosition / millisPerPixel);
        // The right handle's left edge marks the right trim position, so both handles sit outside
        // the selected range.
        rightHandle.layout(left, rightHandle.getTop(), left + rightHandle.getMeasuredWidth(), rightHandle.getBottom());
        rightOverlay.layout(ruler.getLeft() + Math.round((float) rightPosition / millisPerPixel), leftOverlay.getTop(), ruler.getRight(), leftOverlay.getBottom());

        // The scrubber is centered on its position, using an integer half-width.
        left = ruler.getLeft() + Math.round((float) scrubPosition / millisPerPixel) - scrubber.getMeasuredWidth() / 2;
        scrubber.layout(left, scrubber.getTop(), left + scrubber.getMeasuredWidth(), scrubber.getBottom());

        int width = waveformView.getMeasuredWidth();
        int height = waveformView.getMeasuredHeight();

        // The task waits until the waveform view has a measured size, because the bitmap is
        // rendered at exactly that size.
        if (width > 0 && height > 0 && waveformTask == null && this.audioFile != null) {
            waveformTask = new WaveformTask(getContext());
            waveformTask.width = width;
            waveformTask.height = height;
            waveformTask.durationMs = this.duration;
            waveformTask.inputFile = this.audioFile;
            waveformTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                downX = x;
                touchHandle = HandleType.NA;

                // The scrubber's touch zone is cut to the top handleTouchDist pixels of this view
                // and to handleTouchDist pixels wide around its center. A narrower scrubber gets a
                // negative inset, which widens the zone: a width of 20 and a distance of 48 inset
                // by -14 on each side.
                scrubber.getHitRect(hitRect);
                hitRect.top = 0;
                hitRect.bottom = handleTouchDist;
                hitRect.inset(Math.round((hitRect.width() - handleTouchDist) / 2.f), 0);
                // The scrubber is tested first, so it wins wherever its zone overlaps a trim
                // handle's zone.
                if (hitRect.contains(x, y)) {
                    touchHandle = HandleType.SCRUB_HANDLE;
                    handleStartX = scrubber.getLeft();

                    if (listener != null) {
                        listener.onHandlePressed();
                    }

                    break;
                }

                // A trim handle's zone keeps the handle's full height; only its width is adjusted
                // to handleTouchDist.
                rightHandle.getHitRect(hitRect);
                hitRect.inset(Math.round((hitRect.width() - handleTouchDist) / 2.f), 0);
                if (hitRect.contains(x, y)) {
                    touchHandle = HandleType.RIGHT_TRIM_HANDLE;
                    handleStartX = rightHandle.getLeft();
                    // The scrubber is hidden while a trim handle is dragged and shown again on
                    // release.
                    scrubber.setVisibility(INVISIBLE);

                    if (listener != null) {
                        listener.onHandlePressed();
                    }

                    break;
                }

                leftHandle.getHitRect(hitRect);
                hitRect.inset(Math.round((hitRect.width() - handleTouchDist) / 2.f), 0);
                if (hitRect.contains(x, y)) {
                    touchHandle = HandleType.LEFT_TRIM_HANDLE;
                    handleStartX = leftHandle.getLeft();
                    scrubber.setVisibility(INVISIBLE);

                    if (listener != null) {
                        listener.onHandlePressed();
                    }

                    break;
                }

                // A touch outside every zone leaves touchHandle at NA, so the moves that follow do
                // nothing.
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (HandleType.NA != touchHandle) {
                    final HandleType ht = touchHandle;
                    touchHandle = HandleType.NA;

                    scrubber.setVisibility(VISIBLE);

                    // After a trim drag the scrubber returns to the left trim point; after a scrub
                    // drag it stays where it was dropped.
                    if (HandleType.SCRUB_HANDLE != ht) {
                        scrubPosition = leftPosition;
                        requestLayout();
                    }
                    if (listener != null) {
                        listener.onHandleReleased();
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (HandleType.NA != touchHandle) {
                    // Measured from the ACTION_DOWN point rather than the previous move, so
                    // rounding does not add up over many events.
                    deltaX = x - downX;
                    float newLeft;
                    int newPosition;

                    switch (touchHandle) {
                        case LEFT_TRIM_HANDLE: {
                            // Adding the handle's width gives its right edge, the same pixel that
                            // marks leftPosition in onLayout.
                            newLeft = handleStartX + deltaX + leftHandle.getMeasuredWidth();
                            // Kept between the ruler's start and one pixel left of the right
                            // handle.
                            newLeft = Math.min(rightHandle.getLeft() - 1, Math.max(ruler.getLeft(), newLeft));
                            // Pixels to milliseconds: with a 600 px ruler over 30000 ms, a point
                            // 120 px from the ruler's left edge gives 6000.
                            newPosition = Math.round((newLeft - ruler.getLeft()) * duration / ruler.getMeasuredWidth());

                            // Keeps at least minDuration between the handles, without moving
                            // leftPosition below 0.
                            if (rightPosition < (newPosition + minDuration)) {
                                // Example: with right at 5000 and minDuration at 1000, a requested
                                // 4500 becomes 4000.
                                newPosition = Math.max(0, rightPosition - minDuration);
                            }

                            if (newPosition != leftPosition) {
                                leftPosition = newPosition;
                                if (listener != null) {
                                    // The listener receives the new position of whichever handle
                                    // moved.
                                    listener.onPositionChanged(newPosition);
                                }

                                // The scrubber is pushed along with the left handle so it never
                                // lies before the trimmed range.
                                if (scrubPosition < leftPosition) {
                                    scrubPosition = leftPosition;
                                }
                            }

                            break;
                        }

                        case RIGHT_TRIM_HANDLE: {
                            // The right handle's left edge is the marker pixel, so no width is
                            // added.
                            newLeft = handleStartX + deltaX;
                            // Kept between the left handle's right edge and the last pixel of the
                            // ruler.
                            newLeft = Math.min(ruler.getRight() - 1, Math.max(leftHandle.getRight(), newLeft));
                            newPosition = Math.round((newLeft - ruler.getLeft()) * duration / ruler.getMeasuredWidth());

                            // Keeps at least minDuration between the handles.
                            if (newPosition < (leftPosition + minDuration)) {
                                // Example: with left at 2000 and minDuration at 1000, a requested
                                // 2500 becomes 3000, capped at the duration.
                                newPosition = Math.min(duration, leftPosition + minDuration);
                            }

                            if (newPosition != rightPosition) {
                                rightPosition = newPosition;
                                if (listener != null) {
                                    listener.onPositionChanged(newPosition);
                                }

                                // Pulls the scrubber back inside the trimmed range.
                                if (rightPosition < scrubPosition) {
                                    scrubPosition = rightPosition;
                                }
                            }

                            break;
                        }

                        case SCRUB_HANDLE: {
                            // Works with the scrubber's center, matching how onLayout centers it
                            // on scrubPosition.
                            newLeft = handleStartX + deltaX + scrubber.getMeasuredWidth() / 2.f;
                            // The scrubber cannot be dragged past either trim handle, and
                            // minDuration does not apply to it.
                            newLeft = Math.min(rightHandle.getLeft() - 1, Math.max(leftHandle.getRight(), newLeft));
                            newPosition = Math.round((newLeft - ruler.getLeft()) * duration / ruler.getMeasuredWidth());

                            if (newPosition != scrubPosition) {
                                scrubPosition = newPosition;

                                if (listener != null) {
                                    listener.onPositionChanged(newPosition);
                                }
                            }

                            break;
                        }
                    }

                    // The layout is redone after every move of a held handle, even when its
                    // position did not change.
                    requestLayout();
                }

                break;
            }
        }
        // Returning true for every event, even a touch that hits no handle, keeps the rest of the
        // gesture coming to this view.
        return true;
    }

    /**
     * doInBackground builds a waveform file from inputFile into a temporary cache file, reads it
     * back at one value per renderer bar and draws the bars into a bitmap. onPostExecute then
     * shows the bitmap on the main thread and deletes the temporary file. The inputFile, width,
     * height and durationMs fields must be set before the task runs, as onLayout does.
     */
    public final class WaveformTask extends AsyncTask {

        /**
         * Null when no waveform cache directory is available, in which case the task yields no
         * bitmap.
         */
        private File outputFile;
        private WaveformBuilder waveformBuilder;
        private WaveformReader waveformReader;
        private WaveformRenderer renderer;

        File inputFile;
        int width;
        int height;
        long durationMs;

        @Override
        protected final void onPostExecute(Object o) {
            Bitmap bitmap = (Bitmap) o;
            // The temporary file is deleted whether or not rendering worked; a null result leaves
            // the current image in place.
            if (outputFile != null && outputFile.exists()) {
                outputFile.delete();
            }

            if (bitmap != null) {
                waveformView.setImageBitmap(bitmap);
            }
        }

        public WaveformTask(Context context) {
            waveformBuilder = new WaveformBuilder();
            waveformReader = new WaveformReader(-1);

            Resources res = context.getResources();
            int padding = res.getDimensionPixelOffset(R.dimen.clip_waveform_padding);
            renderer = new WaveformRenderer(context);
            renderer.paddingTop = padding;
            renderer.paddingBottom = padding;
            renderer.setColor(ResourcesCompat.getColor(context.getResources(), R.color.common_accent_color, null));

            File outputDir = FileManager.getWaveformCacheDir(context);
            if (outputDir != null) {
                // The file name is fixed, so every task of every AudioTrimView uses the same cache
                // file.
                this.outputFile = new File(outputDir, "trim_audio_temp.fcw");
                if (!outputFile.exists()) {
                    try {
                        // A failed creation is ignored, and outputFile is still used.
                        outputFile.createNewFile();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Lets the owner stop early: it cancels the task and the builder, closes the reader and
         * removes the temporary file.
         */
        public final void release() {
            cancel(true);
            waveformBuilder.cancel();
            waveformReader.close();
            if (outputFile != null && outputFile.exists()) {
                outputFile.delete();
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            int r;
            Bitmap bitmap;

            if (outputFile == null) {
                return null;
            }

            waveformBuilder.setOutputFile(outputFile.getAbsolutePath());
            waveformBuilder.setInputFile(inputFile.getAbsolutePath());
            // Progress is forwarded through publishProgress; a non-zero result from build, or from
            // open below, counts as failure and yields no bitmap.
            r = waveformBuilder.build(new WaveformBuilder.ProgressListener() {
                @Override
                public final void onProgress(int progress) {
                    publishProgress(progress);
                }
            });

            if (r != 0) {
                return null;
            }

            r = waveformReader.open(outputFile.getAbsolutePath());
            if (r != 0) {
                return null;
            }

            // Example: a base rate of 44100 samples per second over 30000 ms gives 1,323,000
            // samples, which over a 1000 px bitmap is 1323 samples per pixel.
            final long trackSampleCount = (long) Math.round(waveformReader.getBaseSampleRate() * durationMs / 1000.0f);
            final float samplesPerPixel = trackSampleCount / width;

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            boolean success = false;
            // one waveform value is read for every bar of the renderer
            final float samplesPerBar = samplesPerPixel * renderer.density;
            // Example: a 1000 px bitmap with renderer.density 3 gives round(333.83) = 334 bars;
            // adding 0.5 makes the count at least the ceiling, so the last partial bar is covered.
            final int barCount = Math.round(bitmap.getWidth() / renderer.density + 0.5f);
            byte[] values = new byte[barCount];
            if (waveformReader.seek(0L) == 0) {
                r = waveformReader.readWaveform(samplesPerBar, values, barCount);
                if (r > 0) {
                    renderer.drawWaveform(bitmap, values, r);
                    success = true;
                }
            }

            // If seeking or reading fails, the values array is drawn as it stands (zeros when
            // nothing was read) at the full bar count, so a bitmap is still returned.
            if (!success) {
                renderer.drawWaveform(bitmap, values, barCount);
            }

            waveformReader.close();
            return bitmap;
        }
    }
}
