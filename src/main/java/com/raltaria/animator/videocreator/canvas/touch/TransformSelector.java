/*
 * Maintains an on-canvas selection box with corner, edge, rotate and anchor handles, draws it, and
 * turns touch gestures into resize, move, rotate and anchor changes. The box lives in a local
 * space held in bounds and anchor, and matrix carries that space onto the canvas, with the
 * renderer's own matrix applied after it for drawing. onTouchEvent records a down point, picks a
 * bit-flag mode once the finger passes the touch slop, and then applies each move against
 * snapshots taken at ACTION_DOWN. Results are reported through TransformListener, beginning with
 * onTransformBegin once per recognised gesture. Several scratch rects, points and the inverse
 * matrix are shared across methods, so calls are expected from one thread.
 */
package com.raltaria.animator.videocreator.canvas.touch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;
import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * Holds a single mutable selection; every getter that returns a fresh object copies state, except
 * getInvalidateRect, which returns an internal Rect.
 */
public final class TransformSelector
{

    private final CanvasRenderer canvas;
    private final TransformListener listener;

    /**
     * Read only during corner resizes in onTouchEvent; edge-only drags ignore it.
     */
    public boolean keepAspectRatio;

    private final float handleRadius;
    private final float rotateHandleRadius;
    private final float rotateHandleOffset;
    private final float handleHotspotRadius;
    private final int minimumSize = 100;
    private final float contentPadding;
    private final float anchorHotspotRadius;
    /**
     * Sized once from the anchor icon's intrinsic size and moved each draw so the icon is centred
     * on the mapped anchor.
     */
    private final Rect anchorBounds;
    private Drawable anchorDrawable;
    private final float touchSlop;

    /**
     * Maps local box coordinates to canvas coordinates; set, translated, flipped and rotated, but
     * bounds itself is never rotated.
     */
    private final Matrix matrix;
    /**
     * Scratch matrix reused by getNormalizedPoint for the inverse of matrix and by
     * getInvalidateRect for the inverse of the renderer matrix.
     */
    private final Matrix inverseMatrix;
    /**
     * Local-space box including contentPadding on every side; getBounds strips the padding again.
     */
    private final RectF bounds;
    /**
     * Snapshot of bounds at ACTION_DOWN or after setBounds or setSize; resize math always works
     * from it, so a drag's error does not accumulate between move events.
     */
    private final RectF originalBounds;
    /**
     * Scratch rect, overwritten by setBounds, setSize, getBounds and getInvalidateRect.
     */
    private final RectF workRect;
    /**
     * Returned directly by getInvalidateRect, so its contents change on the next call.
     */
    private final Rect boundsRect;
    /**
     * Pivot for flips and rotation, in local space; startAnchor is its value at ACTION_DOWN and is
     * the base for anchor drags.
     */
    private final PointF anchor;
    private final PointF startAnchor;
    private final float[] tempPoints;
    private final float[] midpointPoints;
    private final float[] cornerPoints;
    private final float[] rotatePoints;
    private final float[] anchorPoints;
    /**
     * Down positions and the slop offset are all stored in local space, after undoing matrix.
     */
    private final float[] downPoint;
    private final float[] secondDownPoint;
    private final float[] dragOffset;

    private final float scale = 1f;

    private final int lineColor;
    private final float lineWidth;
    private final float outerStrokeWidth;
    private final Paint paint;
    private final int step = 1;
    /**
     * Bit flags: 1 left, 2 top, 4 right, 8 bottom, 16 rotate, 32 move, 64 anchor; 128 means the
     * rest of the gesture is ignored, and 0 means no mode chosen yet.
     */
    private int mode = 0;
    private final int defaultMode = 0;

    private int lineStrokeColor;

    public TransformSelector(Context context, CanvasRenderer canvas, TransformListener listener) {
        this.canvas = canvas;
        this.listener = listener;

        Resources res = context.getResources();
        this.lineColor = ResourcesCompat.getColor(res, R.color.transform_selector_line_color, null);
        this.lineStrokeColor = ResourcesCompat.getColor(res, R.color.transform_selector_line_stroke_color, null);
        this.lineWidth = res.getDimension(R.dimen.transform_selector_line_width);
        this.outerStrokeWidth = res.getDimension(R.dimen.transform_selector_outer_stroke_width);
        this.handleRadius = res.getDimension(R.dimen.transform_selector_handle_radius);
        this.rotateHandleRadius = res.getDimension(R.dimen.transform_selector_rotate_handle_radius);
        this.rotateHandleOffset = res.getDimension(R.dimen.transform_selector_rotate_handle_offset);
        this.handleHotspotRadius = res.getDimension(R.dimen.transform_selector_handle_hotspot_radius);
        this.contentPadding = res.getDimension(R.dimen.transform_selector_content_padding);
        this.anchorHotspotRadius = res.getDimension(R.dimen.transform_selector_anchor_lock_to_position_hotspot_radius);

        this.anchorBounds = new Rect();
        this.anchorDrawable = ResourcesCompat.getDrawable(res, R.drawable.ic_transform_anchor, null);
        this.anchorBounds.set(0, 0, anchorDrawable.getIntrinsicWidth(), anchorDrawable.getIntrinsicHeight());

        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.touchSlop = configuration.getScaledTouchSlop();

        this.matrix = new Matrix();
        this.inverseMatrix = new Matrix();
        this.bounds = new RectF();
        this.originalBounds = new RectF();
        this.workRect = new RectF();
        this.boundsRect = new Rect();
        this.anchor = new PointF();
        this.startAnchor = new PointF();
        this.tempPoints = new float[4];

        // bounds starts as all zeros, so this leaves a 2×contentPadding square centred on the
        // local origin until setBounds or setSize runs.
        this.bounds.inset(-contentPadding, -contentPadding);

        this.midpointPoints = new float[8];
        this.cornerPoints = new float[8];
        this.rotatePoints = new float[4];
        this.anchorPoints = new float[2];
        this.downPoint = new float[] { 0, 0 };
        this.secondDownPoint = new float[] { 0, 0 };
        this.dragOffset = new float[] { 0, 0 };

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Pads the given rect outward, takes it as both current and original bounds, and recentres the
     * anchor.
     */
    public void setBounds(RectF rect) {
        this.workRect.set(rect);
        this.workRect.inset(-contentPadding, -contentPadding);
        this.bounds.set(workRect);
        this.originalBounds.set(workRect);
        anchor.set(bounds.centerX(), bounds.centerY());
        startAnchor.set(anchor);
    }

    /**
     * Resizes around the anchor so the anchor keeps its fractional position; the padded size is
     * clamped to at least 1 in each direction.
     */
    public void setSize(float width, float height) {
        width += 2 * contentPadding;
        height += 2 * contentPadding;
        width = Math.max(1, width);
        height = Math.max(1, height);
        this.workRect.set(this.bounds);

        float percentageX = 0.5f;
        float percentageY = 0.5f;
        boolean empty = workRect.isEmpty();
        // An empty box has no fractions to keep, so the new box is centred on the anchor instead.
        if (empty == false) {
            percentageX = (anchor.x - this.workRect.left) / this.workRect.width();
            percentageY = (anchor.y - this.workRect.top) / this.workRect.height();
        }
        // Example: bounds 0..100 with anchor.x 25 gives percentageX 0.25; a padded width of 200
        // yields left -25 and right 175.
        this.workRect.left = this.anchor.x - width * percentageX;
        this.workRect.right = this.anchor.x + width * (1 - percentageX);
        this.workRect.top = this.anchor.y - height * percentageY;
        this.workRect.bottom = this.anchor.y + height * (1 - percentageY);
        this.bounds.set(this.workRect);
        this.originalBounds.set(this.workRect);
    }

    /**
     * Returns a new rect with the padding removed, so a setBounds(r) followed by getBounds() gives
     * back r.
     */
    public RectF getBounds() {
        this.workRect.set(this.bounds);
        this.workRect.inset(contentPadding, contentPadding);
        RectF rect = new RectF(this.workRect);
        return rect;
    }

    /**
     * Also resets startAnchor, so an anchor drag already in progress would restart from this
     * point.
     */
    public void setAnchor(float x, float y) {
        this.anchor.set(x, y);
        this.startAnchor.set(this.anchor);
    }

    public PointF getAnchor() {
        PointF point = new PointF(this.anchor.x, this.anchor.y);
        return point;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
    }

    public Matrix getMatrix() {
        Matrix matrix = new Matrix(this.matrix);
        return matrix;
    }

    /**
     * postTranslate moves in canvas space after rotation, unlike the move gesture, which uses
     * preTranslate in local space.
     */
    public void translate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
    }

    /**
     * Mirrors local space about the anchor, so the anchor keeps its place on the canvas while the
     * box flips around it.
     */
    public void flipHorizontal() {
        this.matrix.preScale(-1, 1, this.anchor.x, this.anchor.y);
    }

    public void flipVertical() {
        this.matrix.preScale(1, -1, this.anchor.x, this.anchor.y);
    }

    /**
     * Builds the local region covering the box, the rotate handle tip and the anchor, carries it
     * to the screen, pads it there in screen pixels for strokes and handles, then maps it back
     * through the inverse renderer matrix.
     */
    public Rect getInvalidateRect() {
            final float zoomLevel = this.canvas.canvasState.scale;
            final Matrix rendererMatrix = this.canvas.canvasState.matrix;

            this.workRect.set(this.bounds);
            // The rotate handle sits above the top edge by rotateHandleOffset divided by the
            // canvas scale, matching where draw and hit-testing place it.
            this.workRect.union((int) this.bounds.centerX(), (int) (this.bounds.top - rotateHandleOffset / zoomLevel));
            this.workRect.union(this.anchor.x, this.anchor.y);

            this.matrix.mapRect(this.workRect);
            // After both maps, workRect is an axis-aligned box around the rotated shape in screen
            // units.
            rendererMatrix.mapRect(this.workRect);

            // add a bit of padding to the rect for the lines and handles.
            this.workRect.inset((int) -this.lineWidth, (int) -this.lineWidth);
            // Handle circles are drawn at a fixed screen radius, so the padding is added before
            // leaving screen space.
            this.workRect.inset(-2.0f * handleRadius, -2.0f * handleRadius);

            // Overwrites the shared inverseMatrix; getNormalizedPoint resets and refills it before
            // each use.
            rendererMatrix.invert(this.inverseMatrix);
            this.inverseMatrix.mapRect(this.workRect);

            this.workRect.round(this.boundsRect);

            // The caller gets the shared instance and must copy it if it needs to be kept.
            return this.boundsRect;
    }

    /**
     * Draws in screen space: every point goes through matrix and then the renderer matrix, so
     * stroke widths and handle radii stay fixed in pixels at any zoom.
     */
    public void draw(Canvas canvas) {
        final float[] points = this.cornerPoints;
        final Paint paint = this.paint;
        final float zoomLevel = this.canvas.canvasState.scale;
        final Matrix rendererMatrix = this.canvas.canvasState.matrix;

        Matrix matrix = this.matrix;

        // Nothing is drawn for an empty box.
        if (this.bounds.isEmpty()) {
            return;
        }

        // map these points so we actually draw the selector on the bounds
        points[0] = bounds.left;
        points[1] = bounds.top;
        points[2] = bounds.right;
        points[3] = bounds.top;
        points[4] = bounds.left;
        points[5] = bounds.bottom;
        points[6] = bounds.right;
        points[7] = bounds.bottom;
        matrix.mapPoints(points);
        // Corner order after mapping is top-left, top-right, bottom-left, bottom-right, the order
        // that the line pairs and drawHandle calls below rely on.
        rendererMatrix.mapPoints(points);

        // Draw the outlines around the lines
        paint.setColor(lineStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        // Widened by outerStrokeWidth on each side, so the colour line drawn over it leaves a
        // border of that width visible on both sides.
        paint.setStrokeWidth(lineWidth + outerStrokeWidth + outerStrokeWidth);
        canvas.drawLine(points[0], points[1], points[2], points[3], paint);
        canvas.drawLine(points[0], points[1], points[4], points[5], paint);
        canvas.drawLine(points[6], points[7], points[4], points[5], paint);
        canvas.drawLine(points[6], points[7], points[2], points[3], paint);

        // Draw top, left, right, bottom lines.
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        canvas.drawLine(points[0], points[1], points[2], points[3], paint);
        canvas.drawLine(points[0], points[1], points[4], points[5], paint);
        canvas.drawLine(points[6], points[7], points[4], points[5], paint);
        canvas.drawLine(points[6], points[7], points[2], points[3], paint);

        final float[] rotatePoints = this.rotatePoints;
        // now rotate = top
        rotatePoints[0] = this.bounds.centerX();
        rotatePoints[1] = bounds.top;
        rotatePoints[2] = bounds.centerX();
        // Same offset formula as the rotate hit-test in onTouchEvent, so the drawn handle and its
        // hotspot coincide.
        rotatePoints[3] = bounds.top - this.rotateHandleOffset / zoomLevel;
        matrix.mapPoints(rotatePoints);
        rendererMatrix.mapPoints(rotatePoints);

        // Draw the rotate handle line outline.
        paint.setColor(lineStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth + outerStrokeWidth + outerStrokeWidth);
        canvas.drawLine(rotatePoints[0], rotatePoints[1], rotatePoints[2], rotatePoints[3], paint);

        // Draw the rotate handle line.
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.lineWidth);
                canvas.drawLine(rotatePoints[0], rotatePoints[1], rotatePoints[2], rotatePoints[3], paint);

        // draw four handles at each corner.
        drawHandle(canvas, points[0], points[1]);
        drawHandle(canvas, points[2], points[3]);
        drawHandle(canvas, points[4], points[5]);
        drawHandle(canvas, points[6], points[7]);

        // Now draw edges/corners handles with the same rotation as top selector.
            final float handleRotation = (float) Math.toDegrees(Math.atan2(points[1] - points[5], points[0] - points[4]));

        final float[] handlePoints = this.midpointPoints;
        handlePoints[0] = bounds.left;
        handlePoints[1] = bounds.centerY();
        handlePoints[2] = bounds.right;
        handlePoints[3] = bounds.centerY();
        handlePoints[4] = bounds.centerX();
        handlePoints[5] = bounds.top;
        handlePoints[6] = bounds.centerX();
        handlePoints[7] = bounds.bottom;
        matrix.mapPoints(handlePoints);
        rendererMatrix.mapPoints(handlePoints);

        // handleRotation is the screen angle of the left edge from bottom to top, -90° for an
        // upright box; at that angle the 4r-wide edge rect becomes a vertical bar on the left and
        // right sides, and the 4r-tall corner rect lies flat on the top and bottom midpoints.
        drawRotatedEdgeHandle(canvas, handlePoints[0], handlePoints[1], handleRotation);
        drawRotatedEdgeHandle(canvas, handlePoints[2], handlePoints[3], handleRotation);
        drawRotatedCornerHandle(canvas, handlePoints[4], handlePoints[5], handleRotation);
        drawRotatedCornerHandle(canvas, handlePoints[6], handlePoints[7], handleRotation);

        // then draw the rotate handle
        float x = rotatePoints[2];
        float y = rotatePoints[3];
        paint.setColor(lineStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f * this.outerStrokeWidth);
        // Drawn last among the handles, so the rotate knob sits above the line leading to it.
        canvas.drawCircle(x, y, this.rotateHandleRadius, paint);
        paint.setColor(this.lineColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, this.rotateHandleRadius, paint);

        // finally draw the anchor
        final float[] anchorPoints = this.anchorPoints;
        anchorPoints[0] = this.anchor.x;
        anchorPoints[1] = this.anchor.y;

        matrix.mapPoints(anchorPoints);
        rendererMatrix.mapPoints(anchorPoints);

        // Integer offset truncates the centring, so the icon may sit up to a pixel off the exact
        // anchor point.
        this.anchorBounds.offsetTo(
                (int) (anchorPoints[0] - this.anchorBounds.width() / 2f),
                (int) (anchorPoints[1] - this.anchorBounds.height() / 2f));
        this.anchorDrawable.setBounds(this.anchorBounds);
        this.anchorDrawable.draw(canvas);
    }

    /**
     * Stroke ring of width 2×outerStrokeWidth under a filled circle, so outerStrokeWidth of border
     * shows outside the fill.
     */
    private void drawHandle(Canvas c, float x, float y) {
        paint.setColor(this.lineStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f * this.outerStrokeWidth);
        c.drawCircle(x, y, this.handleRadius, paint);
        paint.setColor(this.lineColor);
        paint.setStyle(Paint.Style.FILL);
        c.drawCircle(x, y, this.handleRadius, paint);
    }

    /**
     * Draws a 2r by 4r rect centred on (x, y) and rotated about that point; save and restore keep
     * the rotation from leaking into later draws.
     */
    private void drawRotatedCornerHandle(Canvas c, float x, float y, float handleRotation) {
        c.save();
        c.rotate(handleRotation, x, y);
        final float left = x - this.handleRadius;
        final float top = y - this.handleRadius - this.handleRadius;
        final float right = x + this.handleRadius;
        final float bottom = y + this.handleRadius + this.handleRadius;

        paint.setColor(lineStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f * this.outerStrokeWidth);
        c.drawRect(left, top, right, bottom, paint);
        paint.setColor(this.lineColor);
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(left, top, right, bottom, paint);
        c.restore();
    }

    /**
     * Same as drawRotatedCornerHandle but 4r by 2r before rotation.
     */
    private void drawRotatedEdgeHandle(Canvas c, float x, float y, float handleRotation) {
        c.save();
        c.rotate(handleRotation, x, y);
        final float left = x - this.handleRadius - this.handleRadius;
        final float top = y - this.handleRadius;
        final float right = x + this.handleRadius + this.handleRadius;
        final float bottom = y + this.handleRadius;

        paint.setColor(lineStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f * this.outerStrokeWidth);
        c.drawRect(left, top, right, bottom, paint);
        paint.setColor(this.lineColor);
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(left, top, right, bottom, paint);
        c.restore();
    }

        /**
         * Always returns true, so the whole gesture is consumed. Hit-testing and all deltas are in
         * local space through getNormalizedPoint, and each move applies only the change not yet
         * folded into matrix.
         */
        public boolean onTouchEvent(TouchInput touchInput) {
            int eventAction = touchInput.event.getActionMasked();
            int action = touchInput.event.getActionMasked();
            // store initial point for re-use.
            if (action == MotionEvent.ACTION_DOWN) {
                // Mapped through the current matrix, so later positions compare against it in the
                // same local space.
                final float[] point = this.getNormalizedPoint(touchInput, 0);
                this.downPoint[0] = point[0];
                this.downPoint[1] = point[1];

                // initialize positions for resizing and moving operations.
                this.originalBounds.set(this.bounds);
                this.startAnchor.set(this.anchor.x, this.anchor.y);
            }
            // store second point in case we are rotating
            if (action == MotionEvent.ACTION_POINTER_DOWN && touchInput.event.getPointerCount() == 2) {
                final float[] point = this.getNormalizedPoint(touchInput, 1);
                this.secondDownPoint[0] = point[0];
                this.secondDownPoint[1] = point[1];
            }

        // if a finger was picked up during rotation, then we'll stop the current operation
        // until the gesture ends.
        if (mode == 16 && action == MotionEvent.ACTION_POINTER_UP && touchInput.event.getPointerCount() <= 2) {
            // don't let this condition run twice
            mode = 128;
        }

            // A mode picked earlier in the gesture is kept, including 128, until ACTION_UP or
            // ACTION_CANCEL resets it.
            int newMode = this.mode;

                MotionEvent event = touchInput.event;

            // only pickup a new work mode if there aren't any operations taking place.
            if (newMode == 0) {
                // Two pointers with either one inside the box selects rotation directly, without
                // the slop test.
                if (event.getPointerCount() == 2 &&
                        (this.isPointerInside(touchInput, 0) || this.isPointerInside(touchInput, 1))) {
                    // user put two fingers down, we assume they want to switch to rotate mode.
                    // this can happen in cases when the user wants to rotate, but puts a finger down
                    // on the container first.
                    newMode = 16;
                }

                if (newMode == 0) {
                            float zoomLevel = this.canvas.canvasState.scale;
                            // Recomputed on each event while no mode is set; e.g. if the slop is
                            // first exceeded 12 units from the down point, the 12 becomes
                            // dragOffset, and subtracting it later stops the box jumping by that
                            // distance.
                            final float[] position = this.getNormalizedPoint(touchInput, 0);
                    // static offset based on initial move/touch position.
                    // compensates that a potential user doesn't need to move exactly on the handle.
                    this.dragOffset[0] = position[0] - this.downPoint[0];
                    this.dragOffset[1] = position[1] - this.downPoint[1];
                    // allow some slop to disambiguate intent of tapping, and only act on a move if there's a reasonable distance
                    float distance = (float) Math.abs(Math.sqrt(this.dragOffset[0] * this.dragOffset[0] + this.dragOffset[1] * this.dragOffset[1]));
                    // short-circuit none-actions.
                    if (distance > this.touchSlop / zoomLevel) {
                        // find out if user targeted a handle
                        if (this.isNearPoint(this.downPoint, anchor.x, anchor.y)) {
                            // Tests run in a fixed priority, anchor first, then corners, edge
                            // midpoints, the rotate knob, and finally the interior, so when
                            // hotspots overlap on a small box the earlier target wins.
                            newMode = 64; // ANCHOR
                        } else if (this.isNearPoint(this.downPoint, bounds.left, bounds.top)) {
                            newMode = 3; // TOP, LEFT
                        } else if (this.isNearPoint(this.downPoint, bounds.right, bounds.top)) {
                            newMode = 6; // TOP, RIGHT
                        } else if (this.isNearPoint(this.downPoint, bounds.right, bounds.bottom)) {
                            newMode = 12; // BOTTOM, RIGHT
                        } else if (this.isNearPoint(this.downPoint, bounds.left, bounds.bottom)) {
                            newMode = 9; // BOTTOM, LEFT
                        } else if (this.isNearPoint(this.downPoint, bounds.left, bounds.centerY())) {
                            newMode = 1; // LEFT
                        } else if (this.isNearPoint(this.downPoint, bounds.centerX(), bounds.top)) {
                            newMode = 2; // TOP
                        } else if (this.isNearPoint(this.downPoint, bounds.right, bounds.centerY())) {
                            newMode = 4; // RIGHT
                        } else if (this.isNearPoint(this.downPoint, bounds.centerX(), bounds.bottom)) {
                            newMode = 8; // BOTTOM
                        } else if (this.isNearPoint(this.downPoint, bounds.centerX(), bounds.top - this.rotateHandleOffset / zoomLevel)) {
                            newMode = 16; // Rotate
                        } else if (this.bounds.contains(this.downPoint[0], this.downPoint[1])) {
                            newMode = 32; // MOVE
                        }
                        // can't resize bounds if the anchor is on the edge
                                if (bounds.left == this.anchor.x) {
                                    // With the anchor on an edge, the resize ratio is zero or has
                                    // a zero divisor, so the bit for that edge is cleared; a
                                    // corner drag then keeps only its other edge.
                                    newMode = newMode & ~1;
                                } else if (bounds.right == this.anchor.x) {
                                    newMode = newMode & ~4;
                                }
                                if (bounds.top == this.anchor.y) {
                                    newMode = newMode & ~2;
                                } else if (bounds.bottom == this.anchor.y) {
                                    newMode = newMode & ~8;
                                }
                                // nothing was targeted, ignore the rest of this gesture
                                if (newMode == 0) {
                            // A slop-passing drag that hit no target is locked out for the rest of
                            // the gesture, even if it later crosses a handle.
                            newMode = 128;
                        }
                    }
                }
                // Fires once per gesture, on the event where a real mode is first chosen.
                if (newMode != 0 && newMode != 128) {
                    listener.onTransformBegin();
                }
            }

        // Stored before the move handling so the branches below see the mode chosen on this same
        // event.
        this.mode = newMode;

            if (eventAction == MotionEvent.ACTION_MOVE) {
                final int currentMode = this.mode;
                float x;
                float y;
                final float[] position = this.getNormalizedPoint(touchInput, 0);
                // Because position is taken through the current matrix, these are local-space
                // deltas from the down point, less the slop offset.
                x = position[0] - this.downPoint[0] - this.dragOffset[0];
                y = position[1] - this.downPoint[1] - this.dragOffset[1];

                boolean switchHorizontal = false;
                boolean switchVertical = false;

                // Any edge bit set means a resize; edges move against originalBounds so the anchor
                // keeps its place in the box.
                if ((currentMode & 15) != 0) {
                    // Ratio of the anchor's distance from the left edge to its distance from the
                    // right; e.g. left 0, right 100, anchor 25 gives 25/75 = 1/3.
                    final float percentageLeft = (this.anchor.x - this.originalBounds.left) / (this.originalBounds.right - this.anchor.x);
                    final float percentageTop = (this.anchor.y - this.originalBounds.top) / (this.originalBounds.bottom - this.anchor.y);

                    if ((currentMode & 1) != 0) {
                        this.bounds.left = this.originalBounds.left + x;
                        // Example with ratio 1/3: x = -30 gives left -30 and right 190, and the
                        // anchor at 25 stays a quarter of the way across the 220 width.
                        this.bounds.right = this.originalBounds.right - x / percentageLeft;
                    }
                    if ((currentMode & 4) != 0) {
                        this.bounds.right = this.originalBounds.right + x;
                        // Example with ratio 1/3: x = 30 gives right 130 and left -10, and the
                        // anchor at 25 is still a quarter across the 140 width.
                        this.bounds.left = this.originalBounds.left - x * percentageLeft;
                    }
                    if ((currentMode & 2) != 0) {
                        this.bounds.top = this.originalBounds.top + y;
                        this.bounds.bottom = this.originalBounds.bottom - y / percentageTop;
                    }
                    if ((currentMode & 8) != 0) {
                        this.bounds.bottom = this.originalBounds.bottom + y;
                        this.bounds.top = this.originalBounds.top - y * percentageTop;
                    }
                    if (this.keepAspectRatio && (
                            ((currentMode & 3) == 3) || ((currentMode & 6) == 6) || ((currentMode & 9) == 9) || ((currentMode & 12) == 12))) {
                        // For corner drags the new size averages the current size with the one
                        // implied by the original aspect; e.g. original 200×100 and current
                        // 300×100 give 250×125, and the change is shared out around the anchor's
                        // fractional position.
                        final float aspect = this.originalBounds.width() / this.originalBounds.height();
                        final float percentWidth = (this.anchor.x - this.originalBounds.left) / this.originalBounds.width();
                        final float percentHeight = (this.anchor.y - this.originalBounds.top) / this.originalBounds.height();
                        final float width = this.bounds.height();
                        final float height = this.bounds.width();
                        float newWidth = (height + width * aspect) / 2f;
                        float newHeight = (width + height / aspect) / 2f;

                        float shiftedWidth = newWidth - this.bounds.width();
                        float shiftedHeight = newHeight - this.bounds.height();

                        this.bounds.left -= shiftedWidth * percentWidth;
                        this.bounds.right += shiftedWidth * (1 - percentWidth);
                        this.bounds.top -= shiftedHeight * percentHeight;
                        this.bounds.bottom += shiftedHeight * (1 - percentHeight);
                    }
                    // An edge dragged past the opposite one collapses the box onto the anchor on
                    // that axis; the flip below then mirrors local space so the drag continues on
                    // the other side.
                    if (this.bounds.left > this.bounds.right) {
                        switchHorizontal = true;
                    }
                    if (this.bounds.top > this.bounds.bottom) {
                        switchVertical = true;
                    }

                    if (switchHorizontal) {
                        this.bounds.left = this.anchor.x;
                        this.bounds.right = this.anchor.x;
                    }
                    if (switchVertical) {
                        this.bounds.top = this.anchor.y;
                        this.bounds.bottom = this.anchor.y;
                    }

                    // keep at least 1px size
                    if (this.bounds.width() < 1.0f) {
                        // Keeps a width of exactly 1 centred on the anchor, which also reopens a
                        // collapsed box.
                        this.bounds.left = this.anchor.x - 0.5f;
                        this.bounds.right = this.anchor.x + 0.5f;
                    }
                    if (this.bounds.height() < 1.0f) {
                        this.bounds.top = this.anchor.y - 0.5f;
                        this.bounds.bottom = this.anchor.y + 0.5f;
                    }
                    // Sizes include contentPadding and are truncated to int.
                    this.listener.onResize((int) this.bounds.width(), (int) this.bounds.height());
                }
                if ((currentMode & 64) != 0) {
                    // Anchor follows the finger from its down position and then snaps to the
                    // centre, an edge midpoint or a corner when within anchorHotspotRadius; the
                    // first match in this order wins.
                    this.anchor.set(this.startAnchor.x + x, this.startAnchor.y + y);
                    if (this.isNearPointF(this.anchor, this.bounds.centerX(), this.bounds.centerY())) {
                        this.anchor.set(this.bounds.centerX(), this.bounds.centerY());
                    } else if (this.isNearPointF(this.anchor, this.bounds.left, this.bounds.centerY())) {
                        this.anchor.set(this.bounds.left, this.bounds.centerY());
                    } else if (this.isNearPointF(this.anchor, this.bounds.right, this.bounds.centerY())) {
                        this.anchor.set(this.bounds.right, this.bounds.centerY());
                    } else if (this.isNearPointF(this.anchor, this.bounds.centerX(), this.bounds.top)) {
                        this.anchor.set(this.bounds.centerX(), this.bounds.top);
                    } else if (this.isNearPointF(this.anchor, this.bounds.centerX(), this.bounds.bottom)) {
                        this.anchor.set(this.bounds.centerX(), this.bounds.bottom);
                    } else if (this.isNearPointF(this.anchor, this.bounds.left, this.bounds.top)) {
                        this.anchor.set(this.bounds.left, this.bounds.top);
                    } else if (this.isNearPointF(this.anchor, this.bounds.left, this.bounds.bottom)) {
                        this.anchor.set(this.bounds.left, this.bounds.bottom);
                    } else if (this.isNearPointF(this.anchor, this.bounds.right, this.bounds.top)) {
                        this.anchor.set(this.bounds.right, this.bounds.top);
                    } else if (this.isNearPointF(this.anchor, this.bounds.right, this.bounds.bottom)) {
                        this.anchor.set(this.bounds.right, this.bounds.bottom);
                    }

                    // Reports the anchor's offset from the box centre after matrix, so the
                    // matrix's translation cancels out and only its rotation, scale and flips
                    // remain.
                    final float[] points = this.tempPoints;
                    points[0] = this.bounds.centerX();
                    points[1] = this.bounds.centerY();
                    points[2] = this.anchor.x;
                    points[3] = this.anchor.y;
                    this.matrix.mapPoints(points);
                    final float moveX = points[2] - points[0];
                    final float moveY = points[3] - points[1];
                    this.listener.onMove((int) moveX, (int) moveY);
                }
                if (switchHorizontal) {
                    // Local x is mirrored after the flip, so the stored offset is mirrored to stay
                    // consistent with positions normalised on the next event.
                    this.dragOffset[0] *= -1;
                    this.flipHorizontal();
                }
                if (switchVertical) {
                    this.dragOffset[1] *= -1;
                    this.flipVertical();
                }
                if ((currentMode & 32) != 0) {
                    // preTranslate moves in local space, so the next normalised position already
                    // includes this step and the following delta is only the remaining movement.
                    this.matrix.preTranslate(x, y);
                    final float[] points = this.tempPoints;
                    points[0] = this.anchor.x;
                    points[1] = this.anchor.y;
                    this.matrix.mapPoints(points);
                    // Unlike the anchor branch, this reports the anchor's absolute canvas
                    // position.
                    this.listener.onMove((int) points[0], (int) points[1]);
                }
                // Angles are measured around the second finger when there are two pointers,
                // otherwise around the anchor.
                if ((currentMode & 16) != 0) {
                    final float[] pointerTwoPosition = new float[2];
                    final float[] downPointerTwoPosition = new float[2];
                    // A fresh second-pointer position is used only with exactly two pointers; any
                    // other count pivots on the anchor.
                    if (touchInput.event.getPointerCount() == 2) {
                        final float[] secondPointer = this.getNormalizedPoint(touchInput, 1);
                        pointerTwoPosition[0] = secondPointer[0];
                        pointerTwoPosition[1] = secondPointer[1];
                        downPointerTwoPosition[0] = this.secondDownPoint[0];
                        downPointerTwoPosition[1] = this.secondDownPoint[1];
                    } else {
                        pointerTwoPosition[0] = this.anchor.x;
                        pointerTwoPosition[1] = this.anchor.y;
                        downPointerTwoPosition[0] = this.anchor.x;
                        downPointerTwoPosition[1] = this.anchor.y;
                    }
                    // The current position, already mapped through the rotated matrix, gives only
                    // the angle still unapplied, so preRotate adds an increment each event rather
                    // than the total.
                    float currentAngle = (float) Math.atan2(position[1] - pointerTwoPosition[1] - this.dragOffset[1], position[0] - pointerTwoPosition[0] - this.dragOffset[0]);
                    float startAngle = (float) Math.atan2(this.downPoint[1] - downPointerTwoPosition[1], this.downPoint[0] - downPointerTwoPosition[0]);
                    float rotation = (float) Math.toDegrees(currentAngle - startAngle);
                    // Truncated to hundredths of a degree before it reaches matrix.
                    rotation = roundToHundredths((rotation));
                    this.matrix.preRotate(rotation, this.anchor.x, this.anchor.y);

                    final float scale = this.canvas.canvasState.scale;
                    final float[] points = this.tempPoints;
                    points[0] = this.bounds.centerX();
                    points[1] = this.bounds.top - this.rotateHandleOffset / scale;
                    points[2] = this.anchor.x;
                    points[3] = this.anchor.y;
                    this.matrix.mapPoints(points);
                    float x1 = points[2] - points[0];
                    float y1 = points[3] - points[1];
                    // Angle from the rotate knob to the anchor, less 90°; upright, the knob is
                    // straight above the anchor, giving 90° - 90° = 0, and a box turned a quarter
                    // clockwise gives 90°. Negative results wrap by adding 360.
                    float degrees = (float) Math.toDegrees(Math.atan2(y1, x1)) - 90f;
                    if (degrees < 0) {
                        degrees = degrees + 270f + 90f;
                    }
                    this.listener.onRotate(TransformSelector.roundToHundredths(degrees));
                }
            }
            if (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL) {
                // Any mode, including 128, ends with the gesture.
                this.mode = this.defaultMode;
            }
            return true;
    }

        /**
         * Converts a pointer to local space by undoing matrix; the result is a new array, so
         * callers may keep it.
         */
        private float[] getNormalizedPoint(TouchInput touchInput, int pointer) {
            float[] point;
            // An out-of-range index logs a warning and returns a fixed sentinel pair instead of
            // throwing.
            if (pointer < 0 || pointer >= touchInput.event.getPointerCount()) {
                Log.w("TransformSelector", "getNormalizedPoints -> passed an invalid pointer, this shouldn't happen!");
                point = new float[] { Float.MIN_VALUE, Float.MIN_VALUE };
                return point;
            }
            // The values are copied so that mapping in place does not write into the array
            // returned by mapEventPoint.
            point = touchInput.mapEventPoint(pointer);
            point = new float[] { point[0], point[1] };
            this.inverseMatrix.reset();
            // Reset first, so the matrix left by an earlier call or by getInvalidateRect is
            // cleared before the inverse is written.
            this.matrix.invert(this.inverseMatrix);
            this.inverseMatrix.mapPoints(point);
            return point;
        }

        /**
         * Tests in local space, so a rotated or flipped box is tested against its real outline.
         */
        public boolean isPointerInside(TouchInput touchInput, int pointerIndex) {
            float[] position = this.getNormalizedPoint(touchInput, pointerIndex);
            return this.bounds.contains(position[0], position[1]);
        }

    /**
     * Hit test for handles and the rotate knob, using handleHotspotRadius.
     */
    private boolean isNearPoint(float[] src, float x, float y) {
        return this.isWithinRadius(src[0], src[1], x, y, this.handleHotspotRadius);
    }

    /**
     * Snap test for anchor dragging, using the separate anchorHotspotRadius.
     */
    private boolean isNearPointF(PointF src, float x, float y) {
        return this.isWithinRadius(src.x, src.y, x, y, this.anchorHotspotRadius);
    }

    /**
     * Radius is divided by the canvas scale, so a larger scale gives a smaller hotspot in local
     * units; strict less-than, so a point exactly on the radius misses.
     */
    private boolean isWithinRadius(float x0, float y0, float x1, float y1, float radius) {
        final float scale = canvas.canvasState.scale;
        return (float) Math.abs(Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1))) < radius / scale;
    }

        /**
         * Truncates toward zero: 12.3456 → 12.34 and -1.239 → -1.23.
         */
        private static float roundToHundredths(float value) {
            return (int) (value * 100.0f) / 100.0f;
        }

    /**
     * Callbacks from onTouchEvent, on the thread that delivers the touch events.
     */
    public interface TransformListener {

        /**
         * Degrees from the knob-above-anchor position, between 0 and 360.
         */
        void onRotate(float rotation);

        /**
         * Padded local box size, truncated to int.
         */
        void onResize(int width, int height);

        /**
         * Anchor drags pass the anchor's offset from the box centre; move drags pass the anchor's
         * canvas position.
         */
        void onMove(int moveX, int moveY);

        /**
         * Called once per gesture when a mode other than 0 or 128 is chosen.
         */
        void onTransformBegin();
    }
}
