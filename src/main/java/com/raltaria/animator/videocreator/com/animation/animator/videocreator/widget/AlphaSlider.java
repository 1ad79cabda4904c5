package com.raltaria.animator.videocreator.com.animation.animator.videocreator.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * Slider whose progress, 0 to max, maps to the alpha of the active color; draws a checkered track
 * under a transparent-to-opaque gradient and a thumb filled with the color at that alpha.
 */
public class AlphaSlider extends View {

    private    final RectF  trackRect = new RectF();


    private int   orientation;

    private int   max;
    private int   progress;



    private final float trackHeight;

    private final float trackEdgeRadius;

    private final float trackStrokeWidth;

    private final float thumbStrokeWidth;

    private final float thumbRadius;

    private final float thumbMargin;

    private final Paint paint;

    private final Xfermode xfermode;
    private final Shader                   checkerShader;

    private int                            activeColor;
    private Shader                         colorShader;
    private float paddingBottom;
    private float paddingTop;
    private float paddingEnd;
    private float paddingStart;
    private float touchStartX;
    private float touchStartY;
    private int savedProgress;
    private OnSlideListener listener;
    private boolean isDragging;

    private final int touchSlop;

    public AlphaSlider(Context context) {
        this(context, null);
    }

    public AlphaSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Software layer so the shadow layer on the thumb outline and the SRC xfermode on the
        // track outline are rendered.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        TypedArray typedArray = context
                .obtainStyledAttributes(attrs, R.styleable.AlphaSlider, defStyleAttr, 0);
        // 0 means horizontal and any other value vertical throughout this class.
        orientation = typedArray.getInt(R.styleable.AlphaSlider_alphaSliderOrientation, 0);
        typedArray.recycle();

        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();

        max = 100;
        progress = 50;

        Resources resources = getResources();
        trackHeight = resources.getDimension(R.dimen.alpha_slider_track_height);
        trackEdgeRadius = resources.getDimension(R.dimen.alpha_slider_track_edge_radius);
        trackStrokeWidth = resources.getDimension(R.dimen.alpha_slider_track_stroke_width);
        thumbStrokeWidth = resources.getDimension(R.dimen.alpha_slider_thumb_stroke_width);
        thumbRadius = resources.getDimension(R.dimen.alpha_slider_thumb_radius);
        // Raw pixels, not scaled by density; it is both the padding for the thumb's shadow and the
        // shadow blur radius in onDraw.
        thumbMargin = 10;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

        Drawable checkers = resources.getDrawable(R.drawable.ic_checkers_16dp);
        checkers.setBounds(0, 0, checkers.getIntrinsicWidth(), checkers.getIntrinsicHeight());
        // The checker drawable is rendered once into a bitmap so it can be tiled by a BitmapShader
        // on both the track and the thumb.
        final Bitmap buffer = Bitmap
                .createBitmap(checkers.getIntrinsicWidth(), checkers.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(buffer);
        checkers.draw(canvas);
        checkerShader = new BitmapShader(buffer, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // Inset the thumb's travel range by the thumb radius plus its shadow margin on every side.
        paddingTop = paddingBottom = paddingEnd = paddingStart = thumbRadius + thumbMargin;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * No guard against zero: onDraw and the progress mapping divide by or multiply with max, so 0
     * makes stops NaN or infinite.
     */
    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * Not clamped to 0..max; a value outside that range moves the thumb and its alpha past the
     * track ends.
     */
    public void setProgress(int progress) {
        if (this.progress != progress) {
            this.progress = progress;
            invalidate();
        }
    }

    /**
     * The gradient is rebuilt from the current trackRect, so a call before the first layout
     * produces a gradient from zero-sized bounds until onSizeChanged rebuilds it.
     */
    public void setActiveColor(int activeColor) {
        if (this.activeColor != activeColor) {
            this.activeColor = activeColor;
            buildColorGradient(activeColor);
            invalidate();
        }
    }

    /**
     * Only redraws; the measured size, trackRect and gradient keep the old orientation until the
     * next measure and size change.
     */
    public void setOrientation(int orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            invalidate();
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOnSliderListener(OnSlideListener listener) {
        this.listener = listener;
    }

    /**
     * The measured size ignores the spec mode; e.g. thumb radius 10, stroke 2, margin 10 gives
     * ceil(2 * 22) = 44 px across the track.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // The size across the track is fixed so that the thumb, its stroke and its shadow fit;
        // the size along the track is taken from the measure spec.
        if (orientation == 0) {
            h = (int) Math.ceil(2.0f * (thumbStrokeWidth + thumbRadius + thumbMargin));
        } else {
            w = (int) Math.ceil(2.0f * (thumbStrokeWidth + thumbRadius + thumbMargin));
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (orientation == 0) {
            // For horizontal orientation, the track is centered vertically within the view.
            trackRect.left = 0.0f + trackStrokeWidth / 2.0f + thumbMargin + thumbRadius / 2.0f;
            trackRect.top = (h - trackHeight) / 2.0f;
            trackRect.right =
                    w - trackStrokeWidth / 2.0f - thumbMargin - thumbRadius / 2.0f;
            trackRect.bottom = trackRect.top + trackHeight;
        } else {
            // For vertical orientation, the track is centered horizontally within the view.
            trackRect.left = (w - trackHeight) / 2.0f;
            trackRect.top = 0.0f + trackStrokeWidth / 2.0f + thumbMargin + thumbRadius / 2.0f;
            trackRect.right = trackRect.left + trackHeight;
            trackRect.bottom = h - trackStrokeWidth / 2.0f - thumbMargin - thumbRadius / 2.0f;
        }

        // Rebuilt here because the gradient end points are the track bounds, which just changed.
        buildColorGradient(activeColor);
    }

    /**
     * Every event is consumed so that the view receives the MOVE and UP that follow a DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Begin by obtaining the pointer coordinates to convert px to progress.
        final float x = event.getX(0);
        final float y = event.getY(0);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = false;
                // Kept so CANCEL can restore the value from before the gesture.
                savedProgress = progress;
                touchStartX = x;
                touchStartY = y;

                // Set the progress to where the user has pressed.
                if (orientation == 0) {
                    updateProgress(xToProgress(x));
                } else {
                    updateProgress(yToProgress(y));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (orientation == 0) {
                    // event.getX() is pointer 0, like x; once the slop is exceeded the parent,
                    // such as a scroll container, is barred from stealing the gesture.
                    if (!isDragging && Math.abs(event.getX() - touchStartX) > touchSlop) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        isDragging = true;
                    }

                    // Update the progress depending on where the pointer is being held.
                    updateProgress(xToProgress(x));
                } else {
                    if (!isDragging && Math.abs(event.getY() - touchStartY) > touchSlop) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        isDragging = true;
                    }

                    updateProgress(yToProgress(y));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (orientation == 0) {
                    updateProgress(xToProgress(x));
                } else {
                    updateProgress(yToProgress(y));
                }

                // The listener is optional; UP or CANCEL before setOnSliderListener notifies
                // no one.
                if (listener != null) {
                    listener.onAlphaSliderReleased(AlphaSlider.this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                updateProgress(savedProgress);

                if (listener != null) {
                    listener.onAlphaSliderReleased(AlphaSlider.this);
                }
                break;
        }

        // Always handle events.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Paint paint = this.paint;

        // Fraction of the track covered, e.g. progress 50 of max 100 gives 0.5; integer division
        // is avoided by the float cast.
        final float stops = (float) progress / max;

        float measure = 0.0f;
        float start = 0.0f;
        float end = 0.0f;

        super.onDraw(canvas);

        // Compute the thumb center: start is the x coordinate, end the y coordinate.
        if (orientation == 0) {
            measure = getMeasuredWidth() - paddingStart - paddingEnd;
            // Layout direction 1 is right-to-left, where full progress sits at the start edge on
            // the left is mirrored.
            start = 1 == ViewCompat.getLayoutDirection(this) ?
                    paddingStart + measure * (1.0f - stops) :
                    paddingStart + measure * stops;
            end = getMeasuredHeight() / 2.0f;
            start = Math.max(start, paddingStart);
        } else {
            measure = getMeasuredHeight() - paddingTop - paddingBottom;
            // Vertical sliders grow upward: full progress puts the thumb at paddingTop.
            end = Math.max(paddingTop + measure * (1.0f - stops), paddingTop);
            start = getMeasuredWidth() / 2.0f;
        }

        // Draw the transparency checkers below the track.
        paint.setShadowLayer(0, 0, 0, 0);
        paint.setStrokeWidth(trackStrokeWidth);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(checkerShader);
        paint.setColor(0xFF000000);
        canvas.drawRoundRect(trackRect, trackEdgeRadius, trackEdgeRadius, paint);

        // Draw a gradient from the transparent to the opaque active color along the same bounds.
        if (colorShader != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(colorShader);
            paint.setColor(0xFF000000);
            canvas.drawRoundRect(trackRect, trackEdgeRadius, trackEdgeRadius, paint);
        }

        // Draw the outline of the track using PorterDuff mode SRC.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x1A000000);
        // SRC makes the translucent outline replace the pixels under it instead of blending with
        // the gradient.
        paint.setXfermode(xfermode);
        canvas.drawRoundRect(trackRect, trackEdgeRadius, trackEdgeRadius, paint);
        paint.setXfermode(null);

        // Shrinks the radius by half the stroke so the stroke's outer edge lands on thumbRadius.
        final float thumbRadius = this.thumbRadius - thumbStrokeWidth / 2.0f;

        // Draw a transparency checker background where the active color has transparency.
        canvas.save();
        // The scale enlarges the checker tiles by 1.2 around the thumb center while the radius is
        // divided by 1.2, so the circle keeps its size.
        canvas.scale(1.2f, 1.2f, start, end);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(checkerShader);
        paint.setColor(0xFF000000);
        canvas.drawCircle(start, end, thumbRadius / 1.2f, paint);
        canvas.restore();

        // Draw the thumb indicating the user's transparency level.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(activeColor);
        // Alpha tracks progress: 0 gives a fully transparent thumb over the checkers, max gives
        // 255.
        paint.setAlpha((int) (255.0f * stops));
        canvas.drawCircle(start, end, thumbRadius, paint);

        // Finally, draw the outline on the thumb indicating the user's transparency level.
        paint.setShadowLayer(thumbMargin, 0.0f, 0.0f, 0x26000000);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(thumbStrokeWidth);
        canvas.drawCircle(start, end, thumbRadius, paint);
    }

    /**
     * Horizontal runs transparent to opaque from start to end, matching xToProgress; vertical
     * runs opaque at the top to transparent at the bottom, matching yToProgress.
     */
    private void buildColorGradient(int color) {
        if (orientation == 0) {
            final boolean rtl = 1 == ViewCompat.getLayoutDirection(this);
            colorShader =
                    new LinearGradient(rtl ? trackRect.right : trackRect.left, 0.0f,
                            rtl ? trackRect.left : trackRect.right, 0.0f, color & 0x00FFFFFF,
                            color | 0xFF000000, Shader.TileMode.CLAMP);
        } else {
            colorShader =
                    new LinearGradient(0.0f, trackRect.top, 0.0f, trackRect.bottom,
                            color | 0xFF000000, color & 0x00FFFFFF, Shader.TileMode.CLAMP);
        }
    }

    private void updateProgress(int progress) {
        if (this.progress != progress) {
            this.progress = progress;
            invalidate();
        }
    }

    private int xToProgress(float x) {
        // Basically, take the max value of progress and multiply this by the difference in
        // X to
        // paddingStart or paddingEnd to resolve progress.
        float stops = 0.0f;

        if (x < paddingStart) {
            x = paddingStart;
        } else if (x > getMeasuredWidth() - paddingEnd) {
            x = getMeasuredWidth() - paddingEnd;
        }

        final float measure = getMeasuredWidth() - paddingStart - paddingEnd;
        stops = 1 == ViewCompat.getLayoutDirection(this) ?
                1.0f - (x - paddingStart) / measure :
                (x - paddingStart) / measure;
        // Truncates toward zero; e.g. max 100, x a third along the track gives 33.
        return (int) (max * stops);
    }

    private int yToProgress(float y) {
        // Basically, take the max value of progress and multiply this by the difference in
        // Y to
        // paddingTop or paddingBottom to resolve progress.
        float stops = 0.0f;

        // Clamped to the padded travel range so the result stays within 0..max.
        if (y < paddingTop) {
            y = paddingTop;
        } else if (y > getMeasuredHeight() - paddingBottom) {
            y = getMeasuredHeight() - paddingBottom;
        }

        final float measure = getMeasuredHeight() - paddingTop - paddingBottom;
        stops = 1.0f - (y - paddingTop) / measure;
        return (int) (max * stops);
    }

    public interface OnSlideListener {
        void onAlphaSliderReleased(AlphaSlider view);
    }
}
