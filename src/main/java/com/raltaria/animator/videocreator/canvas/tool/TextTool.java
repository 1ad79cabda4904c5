/*
 * Draws one movable block of text onto the canvas and records every change to it in the undo
 * history. A tap while not editing is reported to listeners, and a tap outside the text box while
 * editing ends the edit. While editing, drags go to the TransformSelector, the text is previewed
 * on the renderer's overlay canvas, and on release it is drawn onto the base canvas. Each property
 * change or release compares the current values with a saved baseline, commits a TextEvent holding
 * both, and then makes the current values the new baseline. createTextures must run before any
 * edit can be recorded, and clearState ends the session and releases those textures.
 */
package com.raltaria.animator.videocreator.canvas.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout.Alignment;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasViewport;
import com.raltaria.animator.videocreator.canvas.bitmap.BitmapRef;
import com.raltaria.animator.videocreator.canvas.bitmap.RefCountedBitmap;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;
import com.raltaria.animator.videocreator.canvas.history.event.HistoryEvent;
import com.raltaria.animator.videocreator.canvas.history.event.TextEvent;
import com.raltaria.animator.videocreator.canvas.touch.TapDetector;
import com.raltaria.animator.videocreator.canvas.touch.TextBlock;
import com.raltaria.animator.videocreator.canvas.touch.TransformSelector;
import com.raltaria.animator.videocreator.util.TypefaceCache;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For drawing text onto the canvas.
 */
public class TextTool extends Tool implements TransformSelector.TransformListener, Paintable, Transformable {
    private static final String tag = "com.raltaria.animator.videocreator.canvas.d.f";
    /**
     * Static, so every TextTool shares one session counter. Each TextEvent stores it as undoLines,
     * and onUndo and onRedo only restore the editing box for events from the current session.
     */
    private static int editSession = 1;

    public static final Alignment defaultAlignment = Alignment.ALIGN_NORMAL;

    /**
     * Owns the text box's matrix, bounds and anchor, and turns drags into moves and scales.
     */
    public final TransformSelector transformer;
    /**
     * Holds the text together with the paint whose color, alpha and size the getters read.
     */
    public final TextBlock textStyle;
    public Alignment alignment = defaultAlignment;
    public Uri fontUri = null;

    /**
     * In the shown code it is used only to draw the help hint.
     */
    private final TextPaint paint;
    private final TapDetector tapDetector;
    private final Rect dirtyRect;
    private final Rect previousRect;
    /**
     * Both wrap one copy of the base layer, taken by createTextures. The texture is drawn back
     * over layer 2 to erase the previous text preview, and recordEdit only runs when the mask
     * exists.
     */
    private RefCountedBitmap texture;
    private BitmapRef mask;
    private final String helpText;

    /**
     * Baseline for the current step. captureState fills it after each commit, and recordEdit uses
     * it as the undo side of the next TextEvent.
     */
    private Matrix savedMatrix;
    private RectF savedBounds;
    private PointF savedPosition;
    private String savedText;
    private Alignment savedAlignment;
    private Uri savedFontUri;
    private int savedTextSize;
    private int savedColor;
    private int savedAlpha;

    /**
     * When false, redraw restores layer 2 from the texture and draws onto the base canvas. When
     * true, it draws onto the second canvas.
     */
    private boolean useOverlayCanvas;

    /**
     * While true, redraw draws the text box, apply* calls can commit history, and touch drags are
     * handled.
     */
    public boolean editing;
    public boolean showHelp;

    public final Set<TextToolListener> listeners;

    /**
     * Receives editing events from the text tool.
     */
    public interface TextToolListener {
        void onTapped(int x, int y);

        void onTextChanged(String text);

        void onEditStarted();

        void onEditStopped();

        void onMoved(int offsetX, int offsetY);

        void onScaled(int deltaW, int deltaH);

        void onOpacityChanged(float opacity);
    }

    /**
     * Constructor.
     */
    public TextTool(Context context, CanvasRenderer canvas, ToolListener listener) {
        // The tool is registered with id 10.
        super(context, canvas, listener, 10, "Text");

        helpText = context.getResources().getString(R.string.tool_text_help_text);

        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.BLACK);
        paint.setTextSize(60);
        // Used for the help hint, with a small white shadow behind the black text.
        paint.setShadowLayer(2, 1, 1, 0xFFFFFFFF);

        tapDetector = new TapDetector(context);

        textStyle = new TextBlock();
        // Each text change inside the block is reported as a tool update.
        textStyle.listener = new TextBlock.Callback() {
            @Override
            public void onTextChanged() {
                TextTool.this.notifyToolUpdated();
            }
        };

        dirtyRect = new Rect();
        previousRect = new Rect();

        transformer = new TransformSelector(context, canvas, this);
        // Resizing the box keeps the proportions of the text.
        transformer.keepAspectRatio = true;

        listeners = new HashSet<>();
    }

    public final void setAlignment(Alignment alignment) {
        this.applyAlignment(alignment, true);
    }

    public final void setFontUri(Uri fontUri) {
        this.applyFontUri(fontUri, true);
    }

    public final void setTextSize(int size) {
        this.applyTextSize(size, true);
    }

    @Override
    public final void setColor(int color) {
        this.applyColor(color, true);
    }

    public final void setAlpha(int alpha) {
        applyAlpha(alpha, true);
    }

    @Override
    public final int getColor() {
        return textStyle.paint.getColor();
    }

    /**
     * Ranges from 0 to 255.
     */
    public final int getAlpha() {
        return textStyle.paint.getAlpha();
    }
    @Override
    public final float getOpacity() {
        // Maps 0..255 to 0..1. For example, an alpha of 128 gives 128/255, about 0.502.
        return getAlpha() / 255f;
    }
    public final int getTextSizeDp() {
        Resources res = context.getResources();

        // Pixel size divided by densityDpi/160. For example, 120 px at 320 dpi gives 120 / 2 = 60.
        return (int) (textStyle.paint.getTextSize() / (((float) res.getDisplayMetrics().densityDpi) / 160f));
    }

    public final String getText() {
        return textStyle.text;
    }

    @Override
    public final void moveBy(int dx, int dy) {
        transformer.translate(dx, dy);
        redraw();
    }

    @Override
    public final void flipHorizontal() {
        transformer.flipHorizontal();
        redraw();
    }

    @Override
    public final void flipVertical() {
        transformer.flipVertical();
        redraw();
    }

    @Override
    public final void discard() {
        // Editing is cleared first, so redraw restores the layer from the texture and draws no
        // text, which removes the text from the layer.
        editing = false;
        redraw();
        // The step is recorded with a null matrix, bounds and anchor, so its after-state has no
        // box. onRedo then ends editing when it meets it.
        recordEdit(null, null, null);
        clearState();
    }

    /**
     * Shared pattern of the apply* methods: update the style, redraw when editing, and commit only
     * if the value differs from the baseline. With save=false, as used by onLoadState, no tool
     * update is sent.
     */
    private void applyAlpha(int alpha, boolean save) {
        textStyle.setAlpha(alpha);

        if (editing) {
            redraw();

            if (alpha != savedAlpha) {
                commitEdit();
            }
        }

        if (save) {
            notifyToolUpdated();
        }
    }

    private void applyColor(int color, boolean save) {
        textStyle.setColor(color);

        if (editing) {
            redraw();

            if (color != savedColor) {
                commitEdit();
            }
        }

        if (save) {
            notifyToolUpdated();
        }
    }

    private void applyAlignment(Alignment alignment, boolean save) {
        this.alignment = alignment;
        textStyle.alignment = alignment;

        if (editing) {
            redraw();

            if (alignment != savedAlignment) {
                commitEdit();
            }
        }

        if (save) {
            notifyToolUpdated();
        }
    }

    private void applyFontUri(Uri fontUri, boolean save) {
        boolean changed;

        // A change is detected for non-null to null, and for any new non-null URI that is not
        // equal to the current one. Null to null and equal URIs change nothing.
        if (fontUri == null) {
            if (this.fontUri != null) {
                this.fontUri = fontUri;
                changed = true;
            } else {
                changed = false;
            }
        } else if (!fontUri.equals(this.fontUri)) {
            this.fontUri = fontUri;
            changed = true;
        } else {
            changed = false;
        }

        if (changed) {
            Typeface typeface = TypefaceCache.loadTypefaceFromUri(context, fontUri);
            // Changing the typeface changes the measured text size, so the transformer box is
            // resized to the new dimensions.
            RectF dim = textStyle.setTypeface(typeface);

            transformer.setSize(dim.width(), dim.height());

            if (editing) {
                redraw();

                // This is a reference comparison against the baseline URI.
                if (fontUri != savedFontUri) {
                    commitEdit();
                }
            }

            if (save) {
                notifyToolUpdated();
            }
        }
    }

    /**
     * Snapshots the current base layer, which redraw later uses to erase the text preview.
     */
    public void createTextures() {
        Bitmap bitmap = canvasHost.layerBase.copy(
                canvasHost.layerBase.getConfig(), true);
        // If the copy fails, the existing textures are kept.
        if (bitmap == null)
            return;

        // Releases the previous references before new ones replace them.
        if (texture != null) {
            texture.release();
            texture = null;
        }

        if (mask != null) {
            mask.release();
            mask = null;
        }

        texture = RefCountedBitmap.wrap(bitmap);
        // The texture and the mask wrap the same copied bitmap.
        mask = BitmapRef.wrap(bitmap);
    }

    /**
     * Records the step with the transformer's current matrix, bounds and anchor as the redo side.
     */
    private void commitEdit() {
        recordEdit(transformer.getMatrix(), transformer.getBounds(), transformer.getAnchor());
    }

    private void recordEdit(Matrix matrix, RectF bounds, PointF position) {
        // Without textures from createTextures, nothing is recorded and the baseline is left
        // unchanged.
        if (mask == null)
            return;

        TextEvent.TextData data = new TextEvent.TextData();

        // Tags the event with the session, so undo and redo can tell whether it belongs to the
        // edit in progress.
        data.undoLines = editSession;
        data.undoText = savedText;
        data.redoText = textStyle.text;
        data.undoAlignment = savedAlignment;
        data.redoAlignment = alignment;

        Context context = this.context;
        Resources r = context.getResources();
        Uri undoFont = savedFontUri;
        Uri redoFont = fontUri;

        data.undoFont = undoFont;
        data.redoFont = redoFont;

        if (undoFont != null)
            data.undoTypeface = TypefaceCache.loadTypefaceFromUri(context, undoFont);

        if (redoFont != null)
            data.redoTypeface = TypefaceCache.loadTypefaceFromUri(context, redoFont);

        int undoSize = savedTextSize;
        int redoSize = (int) textStyle.paint.getTextSize();

        data.undoTextSize = undoSize;
        data.redoTextSize = redoSize;
        data.undoLetterSpacing = spToPx(r, undoSize);
        data.redoLetterSpacing = spToPx(r, redoSize);

        data.undoColor = savedColor;
        data.redoColor = textStyle.paint.getColor();

        data.undoAlpha = savedAlpha;
        data.redoAlpha = textStyle.paint.getAlpha();

        data.setMatrices(savedMatrix, matrix);
        data.setRects(savedBounds, bounds);
        data.setPoints(savedPosition, position);
        data.setSnapshot(mask);

        // The snapshot size is added to the event's size.
        if (data.snapshot != null)
            data.size += data.snapshot.getSize();

        TextEvent event = new TextEvent(data);
        commit(event);

        // The just-recorded state becomes the baseline, so the next event undoes back to this
        // point.
        captureState();
    }

    private void captureState() {
        savedMatrix = transformer.getMatrix();
        savedBounds = transformer.getBounds();
        savedPosition = transformer.getAnchor();
        savedText = textStyle.text;
        savedAlignment = this.alignment;
        savedFontUri = fontUri;
        savedTextSize = (int) textStyle.paint.getTextSize();
        savedColor = textStyle.paint.getColor();
        savedAlpha = textStyle.paint.getAlpha();
    }

    /**
     * Runs under the renderer's draw lock. If acquiring the lock is interrupted, nothing is drawn.
     */
    private void redraw() {

        CanvasRenderer canvas = canvasHost;

        try {
            canvas.drawLock.acquire();
        } catch (InterruptedException e) {
            Log.w(tag, "onInputEvent() -> acquire lock failed");
            return;
        }

        try {
            // Restoring layer 2 with SRC replaces its pixels with the snapshot, so the previous
            // text position does not stay behind.
            if (!useOverlayCanvas && texture != null)
                canvasHost.drawBitmapOnLayer(2, texture.getBitmap(),
                        0, 0, new PorterDuffXfermode(PorterDuff.Mode.SRC), false);

            // Clears any overlay preview before drawing.
            canvasHost.secondCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawEditing(useOverlayCanvas ? canvas.secondCanvas : canvas.baseCanvas);

        } finally {
            canvas.drawLock.release();
        }
    }

    /**
     * Does nothing unless editing.
     */
    private void drawEditing(Canvas canvas) {
        if (!editing)
            return;

        // The canvas takes the box's matrix, clips to its bounds, then moves the origin to the
        // bounds' top-left so the text draws from there. restore undoes all three steps.
        canvas.save();
        canvas.setMatrix(transformer.getMatrix());
        canvas.clipRect(transformer.getBounds());
        canvas.translate(transformer.getBounds().left, transformer.getBounds().top);

        textStyle.draw(canvas);

        canvas.restore();

        // The refresh area is the union of the current and previous rectangles, so the spot the
        // text just left is repainted too. For example, (0,0,100,50) joined with (20,0,120,50)
        // gives (0,0,120,50).
        this.dirtyRect.set(transformer.getInvalidateRect());
        this.dirtyRect.union(this.previousRect);
        this.previousRect.set(transformer.getInvalidateRect());

        canvasHost.scheduleRefresh(dirtyRect, true);
    }

    /**
     * Ends the editing session. It wipes the overlay, resets the baseline, advances editSession
     * and releases both textures under the draw lock. Listeners hear onEditStopped even if the
     * lock was not taken.
     */
    public void clearState() {
        CanvasRenderer canvas = canvasHost;
        Canvas second = canvas.secondCanvas;
        boolean locked = false;

        try {
            canvas.drawLock.acquire();
            locked = true;

            second.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            savedMatrix = null;
            savedBounds = null;
            savedText = null;
            savedAlignment = null;
            savedFontUri = null;
            savedTextSize = 0;
            savedColor = 0;
            // 255 is fully opaque.
            savedAlpha = 255;

            // Events from earlier sessions no longer restore the editing box on undo or redo.
            editSession++;

            if (texture != null) {
                texture.release();
                texture = null;
            }

            if (mask != null) {
                mask.release();
                mask = null;
            }

            // A null rect asks for a full refresh.
            canvas.scheduleRefresh((Rect) null, true);

        } catch (InterruptedException e) {
            Log.w(tag, "onInactive() -> acquire lock failed");
        } finally {
            // Only a permit that was actually taken is released.
            if (locked) {
                canvas.drawLock.release();
            }
        }

        notifyEditStopped();
    }

    public void notifyEditStarted() {
        for (TextToolListener listener : listeners) {
            listener.onEditStarted();
        }
    }

    private void notifyEditStopped() {
        for (TextToolListener listener : listeners) {
            listener.onEditStopped();
        }
    }

    /**
     * Converts scale-independent pixels to pixels using the display's scaled density. For example,
     * 20 sp at a scaled density of 2 gives 40 px.
     */
    public static float spToPx(Resources r, float spValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, r.getDisplayMetrics());
    }

    /*************************************************************
     * Tool overrides
     ************************************************************/

    @Override
    public final void draw(Canvas canvas, Rect rect) {
        // While editing, the transformer draws its box. Otherwise, if showHelp is set, the hint is
        // centered horizontally with its baseline at half the surface height.
        if (editing) {
            transformer.draw(canvas);
        } else if (showHelp) {
            CanvasViewport.CanvasSize size = canvasHost.canvasState.surfaceSize;
            float width = paint.measureText(helpText);
            canvas.drawText(helpText, (size.width - width) / 2f, size.height / 2f, paint);
        }
    }

    /**
     * Always returns true, so every touch is consumed by this tool.
     */
    @Override
    public final boolean onTouchEvent(TouchInput touch) {
        CanvasRenderer canvas = canvasHost;
        int action = touch.event.getActionMasked();

        // A tap is resolved before any drag handling, and it never reaches the transformer.
        if (tapDetector.onTouch(touch)) {
            if (!editing) {
                // The tap point is mapped to canvas coordinates before it is reported.
                float[] pos = touch.mapEventPoint();
                int x = (int) pos[0];
                int y = (int) pos[1];

                for (TextToolListener listener : listeners) {
                    listener.onTapped(x, y);
                }
            } else if (!transformer.isPointerInside(touch, 0)) {
                redraw();
                editing = false;

                canvasHost.scheduleRefresh((Rect) null, true);
                notifyEditStopped();
            } else {
                // A tap inside the box hands the current text to listeners.
                String string = textStyle.text;

                for (TextToolListener listener : listeners) {
                    listener.onTextChanged(string);
                }
            }

            return true;
        }

        // Drags are ignored until an edit is in progress.
        if (!editing)
            return true;

        try {
            canvas.drawLock.acquire();
        } catch (InterruptedException e) {
            Log.w(tag, "onInputEvent() -> acquire lock failed");
            return true;
        }

        try {
            transformer.onTouchEvent(touch);
            // The text is laid out again into the bounds the transformer just produced.
            textStyle.layout(transformer.getBounds(), true, true);

            // The layer is restored only when the gesture begins, and later moves draw on the
            // overlay only.
            if (action == MotionEvent.ACTION_DOWN && texture != null)
                canvasHost.drawBitmapOnLayer(2, texture.getBitmap(),
                        0, 0, new PorterDuffXfermode(PorterDuff.Mode.SRC), false);
            canvasHost.secondCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // On release or cancel, the text is drawn onto the base canvas and the step is
            // committed. Other events draw a live preview on the second canvas.
            if (touch.event.getActionMasked() == MotionEvent.ACTION_UP ||
                    touch.event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                drawEditing(canvasHost.baseCanvas);
                commitEdit();
            } else {
                drawEditing(canvasHost.secondCanvas);
            }
        } finally {
            canvas.drawLock.release();
        }

        return true;
    }

    /**
     * Applies the event's undo state to the canvas. Only when the event's session matches the
     * current one does it rebuild the editing box from the undo values. Returns whether editing
     * resumed.
     */
    @Override
    public final boolean onUndo(CanvasRenderer presenter, HistoryEvent item) {
        TextEvent event = (TextEvent) item;
        int currentSession;

        event.onUndo(presenter);
        currentSession = event.getUndoLines();

        //noinspection SimplifiableIfStatement
        if (currentSession != TextTool.editSession) {
            return false;
        }

        Canvas canvas = presenter.secondCanvas;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Matrix matrix = event.getMatrix();
        RectF bounds = event.getRect();
        PointF anchor = event.getPoint1();

        // No recorded box means there is no text to edit at that point.
        if (matrix == null || bounds == null) {
            editing = false;
            notifyEditStopped();
            return editing;
        }

        // Editing stays false while the values are applied, so the apply* and setText calls
        // neither redraw nor commit new history.
        editing = false;

        transformer.setMatrix(matrix);
        this.setText(event.getUndoText());
        this.applyAlignment(event.getUndoAlignment(), true);
        this.applyFontUri(event.getUndoFont(), true);
        RectF dim = textStyle.setTextSize(event.getUndoTextSize());
        transformer.setSize(dim.width(), dim.height());
        this.applyColor(event.getUndoColor(), true);
        this.applyAlpha(event.getUndoAlpha(), true);
        textStyle.layout(bounds, true, true);
        transformer.setBounds(bounds);
        transformer.setAnchor(anchor.x, anchor.y);

        // Once restored, the state becomes the baseline, so the next change is measured from it.
        editing = true;
        captureState();
        notifyToolUpdated();
        notifyEditStarted();

        return editing;
    }

    /**
     * Mirrors onUndo, using the event's redo values and second point.
     */
    @Override
    public final boolean onRedo(CanvasRenderer presenter, HistoryEvent item) {
        TextEvent event = (TextEvent) item;
        int currentSession;

        event.onRedo(presenter);
        currentSession = event.getUndoLines();

        //noinspection SimplifiableIfStatement
        if (currentSession != TextTool.editSession) {
            return false;
        }

        Canvas canvas = presenter.secondCanvas;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Matrix matrix = event.getInverseMatrix();
        RectF bounds = event.getRectBounds();
        PointF anchor = event.getPoint2();

        if (matrix == null || bounds == null) {
            editing = false;
            notifyEditStopped();
            return editing;
        }

        editing = false;

        transformer.setMatrix(matrix);
        this.setText(event.getRedoText());
        this.applyAlignment(event.getRedoAlignment(), true);
        this.applyFontUri(event.getRedoFont(), true);
        RectF dim = textStyle.setTextSize(event.getRedoTextSize());
        transformer.setSize(dim.width(), dim.height());
        this.applyColor(event.getRedoColor(), true);
        this.applyAlpha(event.getRedoAlpha(), true);
        textStyle.layout(bounds, true, true);
        transformer.setBounds(bounds);
        transformer.setAnchor(anchor.x, anchor.y);

        editing = true;
        captureState();
        notifyToolUpdated();
        notifyEditStarted();

        return editing;
    }

    @Override
    protected final void onReset() {
        // Clears the session and textures, and hides both the box and the hint.
        clearState();

        //noinspection UnnecessaryLocalVariable
        TextTool tool = this;

        tool.editing = false;
        tool.showHelp = false;
    }

    @Override
    public final void onActivate() {
        //noinspection UnnecessaryLocalVariable
        TextTool tool = this;

        tool.editing = false;
        // Shows the help hint until an edit starts, then asks for a full refresh.
        tool.showHelp = true;

        tool.canvasHost.scheduleRefresh((Rect) null, true);
    }

    @Override
    public final void onDeactivate() {
        //noinspection UnnecessaryLocalVariable
        TextTool tool = this;

        // Leaving the tool ends any session and releases its textures.
        tool.clearState();

        tool.editing = false;
        tool.showHelp = false;
    }

    @Override
    public final void onLoadState(JSONObject data) {
        String str;

        // Missing keys fall back to ALIGN_NORMAL, 50, black and 255. Alignment.valueOf throws
        // IllegalArgumentException on an unknown name.
        applyAlignment(Alignment.valueOf(data.optString("align", defaultAlignment.name())), false);
        applyTextSize(data.optInt("size", 50), false);
        applyColor(data.optInt("color", Color.BLACK), false);
        applyAlpha(data.optInt("alpha", 255), false);

        // A missing fontUri clears the font.
        str = data.optString("fontUri", null);
        applyFontUri(str != null ? Uri.parse(str) : null, false);
    }

    @Override
    public final void onSaveState(JSONObject data) {
        try {
            // The size is stored through getTextSizeDp, while onLoadState passes the stored number
            // through spToPx. Any JSONException leaves data partly filled.
            data.put("size", getTextSizeDp());
            data.put("color", getColor());
            data.put("alpha", getAlpha());
            data.put("align", alignment.name());

            if (fontUri != null) {
                data.put("fontUri", fontUri.toString());
            }
        } catch (JSONException e) {
            // Swallow
        }
    }

    /**
     * Forwards the resize to each listener.
     */
    @Override
    public final void onResize(int width, int height) {
        for (TextToolListener listener : listeners) {
            listener.onScaled(width, height);
        }
    }

    @Override
    public final void onRotate(float degrees) {
        for (TextToolListener listener : listeners) {
            listener.onOpacityChanged(degrees);
        }
    }

    /**
     * Forwards the move offset to each listener.
     */
    @Override
    public final void onMove(int dx, int dy) {
        for (TextToolListener listener : listeners) {
            listener.onMoved(dx, dy);
        }
    }

    @Override
    public final void onTransformBegin() {
        // The start of a drag only asks for a redraw.
        notifyRedraw();
    }

    /*************************************************************
     * Customization
     ************************************************************/

    public final void setText(String text) {
        // The new text is measured and the box is resized to fit it. The text is compared with the
        // baseline to decide whether to commit, and unlike the apply* setters, no tool update is
        // sent.
        RectF dim = textStyle.setText(text);

        transformer.setSize(dim.width(), dim.height());

        if (editing) {
            redraw();

            if (!text.equals(savedText)) {
                commitEdit();
            }
        }
    }
    @Override
    public final void setOpacity(float alpha) {
        // Scales 0..1 to 0..255 and truncates. For example, 0.5 gives (int) 127.5 = 127.
        this.applyAlpha((int) (alpha * 255), true);
    }

    private void applyTextSize(int size, boolean save) {
        // The size is treated as sp and converted to pixels before it is set.
        RectF dim = textStyle.setTextSize(spToPx(context.getResources(), size));

        transformer.setSize(dim.width(), dim.height());

        if (editing) {
            redraw();

            if (size != savedTextSize) {
                commitEdit();
            }
        }

        if (save) {
            notifyToolUpdated();
        }
    }
}
