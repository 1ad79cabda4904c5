/*
 * Draws a circular hue ring with a square saturation/value picker inscribed inside it, and turns
 * touches into colors that it reports to a ColorChangeListener. onSizeChanged works out the ring
 * radii, the view-space center, and the square's side and offset; it then sizes the selector and
 * paints the ring once into a cached bitmap. onDraw copies that bitmap to the canvas, draws the
 * hue marker and the ring outlines, and lets the selector draw itself in translated coordinates. A
 * touch-down chooses the ring or the square by its distance from the center and stores that choice
 * in touchMode, and later move and up events are routed through it to setHue or setColorFromPoint.
 * The selector holds the current color; the view keeps no color of its own.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public class ColorWheelView extends View {
    // 0 = idle, 1 = dragging on the hue ring, 2 = dragging inside the saturation/value square
    private int touchMode = 0;

    /**
     * onColorChanged gets oneShot false only from setActiveColor and true for every touch-driven
     * change; onColorSelectionEnded follows each touch release or cancel.
     */
    public interface ColorChangeListener {
        void onColorChanged(int newColor, boolean oneShot);

        void onColorSelectionEnded();
    }

    /**
     * Contract for the inner picker: it keeps the selected color, works in its own coordinates
     * with the origin at its top-left, and needs a size from setSize before setColorFromPoint can
     * map points or draw can fill an area.
     */
    public abstract static class ColorSelector {
        public abstract int getColor();

        public abstract float getHue();

        public abstract void setColor(int rgbColor);

        public abstract int setColorFromPoint(float x, float y);

        public abstract void setHue(float hue);

        public abstract void setSize(int width, int height);

        public abstract void draw(Canvas canvas);
    }

    /**
     * Square picker where x maps to saturation and y to value for a fixed hue; hsv holds the
     * selected color's components, and fullSatValueHsv holds the same hue at full saturation and
     * value, whose color fills the square beneath the gradients.
     */
    public static final class RectColorSelector extends ColorSelector {
        /**
         * The selected color returned by getColor; setColor stores its argument as is, while
         * setHue and setColorFromPoint recompute it from hsv.
         */
        private int activeColor;
        private final RectF bounds = new RectF();
        private final float circleRadius;
        private final Paint fillPaint;
        private ComposeShader gradientShader;
        private final float[] hsv = new float[3];
        private final float[] fullSatValueHsv = new float[3];
        private int rgbColor;
        /**
         * This is the enclosing view's linePaint, so draw removes the shadow layer it adds to it.
         */
        private final Paint strokePaint;

        public RectColorSelector(Paint borderPaint, int colorRadius) {
            this.circleRadius = (float) colorRadius;
            // Flag 1 is Paint.ANTI_ALIAS_FLAG.
            this.fillPaint = new Paint(1);
            this.strokePaint = borderPaint;
        }

        @Override
        public final void setColor(int newColor) {
            this.activeColor = newColor;
            Color.colorToHSV(newColor, this.hsv);
            this.fullSatValueHsv[0] = this.hsv[0];
            this.fullSatValueHsv[1] = 1.0f;
            this.fullSatValueHsv[2] = 1.0f;
            this.rgbColor = Color.HSVToColor(this.fullSatValueHsv);
        }

        @Override
        public final void setHue(float newHue) {
            this.hsv[0] = newHue;
            this.activeColor = Color.HSVToColor(this.hsv);
            this.fullSatValueHsv[0] = newHue;
            this.fullSatValueHsv[1] = 1.0f;
            this.fullSatValueHsv[2] = 1.0f;
            this.rgbColor = Color.HSVToColor(this.fullSatValueHsv);
        }

        @Override
        public final int setColorFromPoint(float x, float y) {
            float fixedX = Math.max(0.0f, Math.min(this.bounds.width(), x));
            float fixedY = Math.max(0.0f, Math.min(this.bounds.height(), y));
            this.hsv[1] = fixedX / this.bounds.width();
            this.hsv[2] = (this.bounds.height() - fixedY) / this.bounds.height();
            this.activeColor = Color.HSVToColor(this.hsv);
            return this.activeColor;
        }

        @Override
        public final void setSize(int width, int height) {
            // Bounds start at the origin because the view translates the canvas to the square's
            // top-left before calling draw.
            this.bounds.set(0.0f, 0.0f, (float) width, (float) height);
            // The saturation gradient runs horizontally from opaque white (-1) to transparent
            // white (16777215); the value gradient runs vertically from transparent black (0) to
            // opaque black (-16777216).
            LinearGradient saturationShader = new LinearGradient(0.0f, 0.0f, (float) height, 0.0f, -1, 16777215, Shader.TileMode.CLAMP);
            LinearGradient valueShader = new LinearGradient(0.0f, 0.0f, 0.0f, (float) width, 0, -16777216, Shader.TileMode.CLAMP);
            this.gradientShader = new ComposeShader(valueShader, saturationShader, PorterDuff.Mode.OVERLAY);
        }

        @Override
        public final float getHue() {
            return this.hsv[0];
        }

        @Override
        public final int getColor() {
            return this.activeColor;
        }

        @Override
        public final void draw(Canvas canvas) {
            this.fillPaint.setColor(this.rgbColor);
            this.fillPaint.setShader(null);
            canvas.drawRect(this.bounds, this.fillPaint);
            this.fillPaint.setShader(this.gradientShader);
            canvas.drawRect(this.bounds, this.fillPaint);
            // The shader is cleared so the marker circle is filled with the flat selected color
            // rather than the gradient.
            this.fillPaint.setShader(null);
            this.fillPaint.setColor(this.activeColor);
            float pointX = this.bounds.width() * this.hsv[1];
            float pointY = this.bounds.height() - (this.hsv[2] * this.bounds.height());
            canvas.drawRoundRect(this.bounds, this.strokePaint.getStrokeWidth(), this.strokePaint.getStrokeWidth(), this.strokePaint);
            canvas.drawCircle(pointX, pointY, this.circleRadius, this.fillPaint);
            // The shadow applies only to the marker outline and is removed right after, because
            // the view reuses this paint for the ring outlines.
            this.strokePaint.setShadowLayer(10.0f, 0.0f, 0.0f, 637534208);
            canvas.drawCircle(pointX, pointY, this.circleRadius, this.strokePaint);
            this.strokePaint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
        }
    }

    /**
     * Radius of the ring's inner edge, radius minus hueWheelWidth; touches closer to the center
     * than this go to the square.
     */
    private int innerRadius;
    /**
     * View-space top-left of the square, padding included; touch points are shifted by it into
     * selector coordinates, and onDraw translates the canvas by it.
     */
    private final PointF shaderOffset = new PointF();
    private final PointF center = new PointF();
    private final Paint linePaint;
    private int radius;
    private final int shaderColorRadius;
    private final int hueWheelWidth;
    private final float lineStrokeWidth;
    /**
     * Cached ring image sized to the content area; it is rebuilt only when that size changes.
     */
    private Bitmap colorBitmap;
    private ColorSelector colorSelector;
    private ColorChangeListener colorChangedListener;

    public ColorWheelView(Context context) {
        this(context, null);
    }

    public ColorWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The ring outlines, the hue marker and the selector border all use the one linePaint built
     * here. setActiveColor runs before any listener can be set, so it only seeds the selector and
     * fires no callback.
     */
    public ColorWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources resources = context.getResources();
        this.shaderColorRadius = resources.getDimensionPixelSize(R.dimen.color_picker_active_shader_color_radius);
        this.hueWheelWidth = resources.getDimensionPixelSize(R.dimen.color_picker_hue_wheel_width);
        this.lineStrokeWidth = resources.getDimension(R.dimen.color_picker_line_stroke_width);
        int lineStrokeColor = resources.getColor(R.color.color_picker_line_stroke_color);
        resources.getColor(R.color.color_picker_line_stroke_blur_color);
        this.linePaint = new Paint(1);
        this.linePaint.setStrokeWidth(this.lineStrokeWidth);
        this.linePaint.setColor(lineStrokeColor);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.colorSelector = new RectColorSelector(this.linePaint, this.shaderColorRadius);
        setActiveColor(-65536);
        // A software layer is used so the shadow layers set on linePaint are drawn around lines
        // and circles, not only around text.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setFocusable(true);
    }

    public void setOnColorChangedListener(ColorChangeListener listener) {
        this.colorChangedListener = listener;
    }

    /**
     * Programmatic change: updates the selector, redraws, and notifies with oneShot false, whereas
     * touch changes pass true.
     */
    public void setActiveColor(int rgbColor) {
        this.colorSelector.setColor(rgbColor);
        invalidate();
        if (this.colorChangedListener != null) {
            this.colorChangedListener.onColorChanged(rgbColor, false);
        }
    }

    public int getActiveColor() {
        return this.colorSelector.getColor();
    }

    /**
     * Turns a loosely constrained dimension into one derived from the other and passes EXACTLY
     * specs on. Example: AT_MOST 400 wide and AT_MOST 600 high gives 400x400; EXACTLY 300 wide
     * with UNSPECIFIED height gives 300x300; EXACTLY on both keeps both sizes even if they differ.
     * UNSPECIFIED on both throws, and a computed size of zero leaves the incoming specs unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        float width = 0.0f;
        float height = 0.0f;
        if (MeasureSpec.AT_MOST == widthMode) {
            if (MeasureSpec.AT_MOST == heightMode) {
                width = (float) Math.min(maxHeight, maxWidth);
                height = width;
            } else if (MeasureSpec.EXACTLY == heightMode) {
                height = (float) maxHeight;
                width = height;
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                width = (float) maxWidth;
                height = width;
            }
        } else if (MeasureSpec.EXACTLY == widthMode) {
            if (MeasureSpec.EXACTLY == heightMode) {
                width = (float) maxWidth;
                height = (float) maxHeight;
            } else if (MeasureSpec.AT_MOST == heightMode) {
                width = (float) maxWidth;
                height = (float) Math.min(maxHeight, maxWidth);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                width = (float) maxWidth;
                height = width;
            }
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            if (MeasureSpec.EXACTLY == heightMode) {
                height = (float) maxHeight;
                width = height;
            } else if (MeasureSpec.AT_MOST == heightMode) {
                height = (float) maxHeight;
                width = height;
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                throw new IllegalArgumentException("The view must contain at least one valid dimention!");
            }
        }
        if (!(0.0f == width || 0.0f == height)) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(width), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(height), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Touch handling and onDraw rely on the geometry set here; until the first size change the
        // radii and offsets are still zero.
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        int w = (width - getPaddingLeft()) - getPaddingRight();
        int h = (height - getPaddingTop()) - getPaddingBottom();
        this.radius = Math.min(w, h) / 2;
        this.innerRadius = this.radius - this.hueWheelWidth;
        // Center within the bitmap; the bitmap itself is drawn at the padding offset
        float centerX = ((float) w) / 2.0f;
        float centerY = ((float) h) / 2.0f;
        this.center.set(centerX, centerY);
        this.center.offset(getPaddingLeft(), getPaddingTop());
        if (this.colorSelector instanceof RectColorSelector) {
            // The square is inscribed in a circle of radius innerRadius minus shaderColorRadius,
            // so its side is 2r/√2 and a marker at a corner still fits inside the inner edge.
            // Example: a 400x400 content area with hueWheelWidth 40 and shaderColorRadius 10 gives
            // radius 200, innerRadius 160, side (int)(300 / 1.414) = 212, and an offset of 94 on
            // each axis.
            int side = (int) (((double) ((this.innerRadius - this.shaderColorRadius) * 2)) / Math.sqrt(2.0d));
            this.shaderOffset.set((((float) w) - ((float) side)) / 2.0f, (((float) h) - ((float) side)) / 2.0f);
            this.shaderOffset.offset(getPaddingLeft(), getPaddingTop());
            this.colorSelector.setSize(side, side);
        }
        int colorWheelWidth = this.innerRadius;
        int colorWheelRadius = this.radius;
        // One radial line per pixel of outer circumference, each 2 px wide, so neighbouring hues
        // leave no gaps at the outer edge; radius 200 gives ceil(1256.6) = 1257 lines.
        int steps = (int) Math.ceil(6.283185307179586d * ((double) this.radius));
        float[] colorHsv = new float[3];
        colorHsv[1] = 1.0f;
        colorHsv[2] = 1.0f;
        Paint widePaint = new Paint(1);
        widePaint.setStrokeWidth(2.0f);
        // A bitmap of another size is recycled and dropped so one of the current size can be made;
        // a zero-sized content area leaves no bitmap, and onDraw then skips it.
        if (!(this.colorBitmap == null || (this.colorBitmap.getWidth() == w && this.colorBitmap.getHeight() == h))) {
            this.colorBitmap.recycle();
            this.colorBitmap = null;
        }
        if (this.colorBitmap == null && w > 0 && h > 0) {
            this.colorBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        if (this.colorBitmap != null) {
            Canvas colorPickerCanvas = new Canvas(this.colorBitmap);
            colorPickerCanvas.drawColor(0);
            for (int i = 0; i < steps; i++) {
                float currentHue = (float) (i * 360) / steps;
                // The angle 360 - hue, used with the minus-sin and minus-cos offsets, places hue 0
                // straight above the center and hue 90 to its right, so hue rises clockwise;
                // onDraw reuses this mapping and onTouchEvent inverts it.
                double colorAngle = Math.toRadians((double) (360.0f - currentHue));
                float x1 = (float) (((double) centerX) - (Math.sin(colorAngle) * ((double) colorWheelWidth)));
                float y1 = (float) (((double) centerY) - (Math.cos(colorAngle) * ((double) colorWheelWidth)));
                float x2 = (float) (((double) centerX) - (Math.sin(colorAngle) * ((double) colorWheelRadius)));
                float y2 = (float) (((double) centerY) - (Math.cos(colorAngle) * ((double) colorWheelRadius)));
                colorHsv[0] = currentHue;
                widePaint.setColor(Color.HSVToColor(colorHsv));
                colorPickerCanvas.drawLine(x1, y1, x2, y2, widePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();
        float dx;
        float dy;
        float distance;
        float angle;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dx = eventX - this.center.x;
                dy = eventY - this.center.y;
                distance = (float) Math.sqrt(Math.pow((double) dx, 2.0d) + Math.pow((double) dy, 2.0d));
                // Anything inside the inner edge starts a square drag, even outside the square
                // itself, because setColorFromPoint clamps; anything else starts a ring drag,
                // including touches beyond the outer edge. The down event itself changes no color.
                if (((float) this.innerRadius) > distance) {
                    this.touchMode = 2;
                    break;
                } else {
                    this.touchMode = 1;
                    break;
                }
            // On release the final point is applied once more, then onColorSelectionEnded always
            // fires. Cancel skips the final apply.
            case MotionEvent.ACTION_UP:
                if (1 == this.touchMode) {
                    // atan2 takes dx first here, so 180 minus its degrees gives 0 at the top, 90
                    // at the right, 180 at the bottom and 270 at the left, matching the ring
                    // bitmap. Example: a touch straight above the center has dx 0 and a negative
                    // dy, atan2 returns 180, and the hue is 0.
                    angle = 180.0f - ((float) Math.toDegrees(Math.atan2((double) (event.getX() - this.center.x), (double) (event.getY() - this.center.y))));
                    this.colorSelector.setHue(angle);
                    invalidate();
                    if (this.colorChangedListener != null) {
                        this.colorChangedListener.onColorChanged(this.colorSelector.getColor(), true);
                    }
                } else if (2 == this.touchMode) {
                    // Subtracting shaderOffset converts view coordinates into the selector's own
                    // coordinates.
                    this.colorSelector.setColorFromPoint(eventX - this.shaderOffset.x, eventY - this.shaderOffset.y);
                    invalidate();
                    if (this.colorChangedListener != null) {
                        this.colorChangedListener.onColorChanged(this.colorSelector.getColor(), true);
                    }
                }
                this.touchMode = 0;
                if (this.colorChangedListener != null) {
                    this.colorChangedListener.onColorSelectionEnded();
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (1 == this.touchMode) {
                    angle = 180.0f - ((float) Math.toDegrees(Math.atan2((double) (event.getX() - this.center.x), (double) (event.getY() - this.center.y))));
                    // Hue changes of 0.5 degrees or less are ignored, which saves redraws and
                    // callbacks; across the 0/360 seam the difference is large, so crossing it
                    // updates.
                    if (0.5d < ((double) Math.abs(this.colorSelector.getHue() - angle))) {
                        this.colorSelector.setHue(angle);
                        invalidate();
                        if (this.colorChangedListener != null) {
                            this.colorChangedListener.onColorChanged(this.colorSelector.getColor(), true);
                        }
                    }
                    break;
                }
                // With no drag mode active, the move is not consumed.
                if (2 != this.touchMode) {
                    return false;
                }
                this.colorSelector.setColorFromPoint(eventX - this.shaderOffset.x, eventY - this.shaderOffset.y);
                invalidate();
                if (this.colorChangedListener != null) {
                    this.colorChangedListener.onColorChanged(this.colorSelector.getColor(), true);
                    break;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                this.touchMode = 0;
                if (this.colorChangedListener != null) {
                    this.colorChangedListener.onColorSelectionEnded();
                    break;
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.colorBitmap != null) {
            canvas.drawBitmap(this.colorBitmap, (float) getPaddingLeft(), (float) getPaddingTop(), null);
        }
        // Same angle mapping as the ring bitmap, so the marker line lands on the band at the
        // selector's hue.
        double colorAngle = Math.toRadians((double) (360.0f - this.colorSelector.getHue()));
        float x1 = (float) (((double) this.center.x) - (((double) this.innerRadius) * Math.sin(colorAngle)));
        float y1 = (float) (((double) this.center.y) - (((double) this.innerRadius) * Math.cos(colorAngle)));
        float x2 = (float) (((double) this.center.x) - (((double) this.radius) * Math.sin(colorAngle)));
        float y2 = (float) (((double) this.center.y) - (((double) this.radius) * Math.cos(colorAngle)));
        // Only the marker line gets the shadow; it is cleared before the outlines, which share
        // this paint.
        this.linePaint.setShadowLayer(10.0f, 0.0f, 0.0f, 637534208);
        canvas.drawLine(x1, y1, x2, y2, this.linePaint);
        this.linePaint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
        canvas.drawCircle(this.center.x, this.center.y, (float) this.innerRadius, this.linePaint);
        canvas.drawCircle(this.center.x, this.center.y, (float) this.radius, this.linePaint);
        // The translation moves the origin to the square's top-left for the selector, and restore
        // keeps it from affecting any later drawing.
        canvas.save();
        canvas.translate(this.shaderOffset.x, this.shaderOffset.y);
        this.colorSelector.draw(canvas);
        canvas.restore();
    }
}
