/*
 * Drawing tool that creates brushes by integer id on first use and chooses at each touch-down
 * which brush a gesture uses. It passes touches to a SelectTool stroke handler, whose
 * HistoryEvents go to commit. It also keeps one cached ruler per type (line, ruler, rotatable
 * rectangle); while snapping is on, the current ruler sees each touch before the stroke handler
 * and is painted by draw. Brush settings round-trip through JSON, and saved states for brushes not
 * yet created wait in pendingBrushStates until getBrush creates them. Brush setters notify each
 * DrawListener and the base tool only when the brush reports a change.
 */
package com.raltaria.animator.videocreator.canvas.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasViewport;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;
import com.raltaria.animator.videocreator.canvas.history.event.HistoryEvent;
import com.raltaria.animator.videocreator.canvas.brush.AbstractBrush;
import com.raltaria.animator.videocreator.canvas.brush.CircleBrush;
import com.raltaria.animator.videocreator.canvas.brush.EraserBrush;
import com.raltaria.animator.videocreator.canvas.brush.HighlighterBrush;
import com.raltaria.animator.videocreator.canvas.brush.PenBrush;
import com.raltaria.animator.videocreator.canvas.brush.SprayBrush;
import com.raltaria.animator.videocreator.canvas.brush.StampBrush;
import com.raltaria.animator.videocreator.canvas.tool.handler.CanvasTool;
import com.raltaria.animator.videocreator.canvas.tool.handler.SelectTool;
import com.raltaria.animator.videocreator.canvas.handles.Tool.Listener;
import com.raltaria.animator.videocreator.canvas.handles.DragHandleTool;
import com.raltaria.animator.videocreator.canvas.handles.LineHandle;
import com.raltaria.animator.videocreator.canvas.handles.RotatableRectHandle;
import com.raltaria.animator.videocreator.canvas.handles.RulerTool;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DrawTool extends Tool implements Paintable {

    // becomes 0 once the stroke handler is set up
    private int initStage = -1;
    /**
     * Saved brush settings for brush ids not yet created; getBrush() applies and drops them, and
     * onSaveState writes them back so they are not lost.
     */
    private final SparseArray<JSONObject> pendingBrushStates;
    /**
     * Brushes created so far, keyed by id; only getBrush adds to it, and nothing here removes
     * entries.
     */
    private final SparseArray<AbstractBrush> brushes;
    /**
     * A HashSet, so notification order is unspecified and registering the same listener twice has
     * no extra effect.
     */
    final Set<DrawListener> listeners = new HashSet<>();
    private AbstractBrush pendingBrush;
    private AbstractBrush activeBrush;
    /**
     * Passes each HistoryEvent reported by the stroke handler to this tool's commit.
     */
    private CanvasTool.Callback strokeListener = new CanvasTool.Callback() {
        @Override
        public final void onEvent(HistoryEvent event) {
            commit(event);
        }
    };
    /**
     * A ruler reset sets pendingUpdate, so onTouchEvent stops feeding the stroke handler until the
     * next touch-down, and then asks for a redraw. Size, scale and handle moves are relayed to
     * each listener; scale values arrive as onOpacityChanged.
     */
    private Listener rulerListener = new Listener() {
        @Override
        public final void onReset() {
            pendingUpdate = true;
            notifyRedraw();
        }

        @Override
        public final void onSizeChanged(int width, int height) {
            for (DrawListener listener : listeners) {
                listener.onRulerChanged(width, height);
            }
        }

        @Override
        public final void onScale(float value) {
            for (DrawListener listener : listeners) {
                listener.onOpacityChanged(value);
            }
        }

        @Override
        public final void onPointMoved(int ruler, int handle, float value) {
            for (DrawListener listener : listeners) {
                listener.onRulerValueChanged(ruler, handle, value);
            }
        }
    };

    /**
     * Current ruler; the constructor sets it through setRulerType(1), and setRulerType only
     * replaces it with a created ruler, which onViewportChanged, onTouchEvent and draw rely on.
     */
    public DragHandleTool ruler;
    private final SparseArray<DragHandleTool> rulers;

    public int rulerType = -1;
    public boolean snapEnabled;

    /**
     * Id last installed on the stroke handler; -1 makes the first touch-down install a brush, as
     * long as getBrush can create it.
     */
    private int lastBrushId = -1;
    /**
     * Brush used by default at touch-down; selectBrush changes it only when getBrush can create
     * the id.
     */
    public int primaryBrush = -1;
    /**
     * Brush used when the stylus secondary button alone is held at touch-down; the constructor
     * sets 0, the EraserBrush.
     */
    private int secondaryBrush = -1;

    /**
     * True after a ruler reset; while set, onTouchEvent skips the stroke handler. Cleared at
     * touch-down and after up or cancel.
     */
    boolean pendingUpdate;
    public boolean eraserMode;

    private CanvasTool strokeHandler;

    public DrawTool(Context context, CanvasRenderer canvasHost, Tool.ToolListener toolListener) {
        super(context, canvasHost, toolListener, 9, "Draw");

        brushes = new SparseArray<>();
        pendingBrushStates = new SparseArray<>();
        rulers = new SparseArray<>();

        // set up the stroke handler
        if (0 != initStage) {
            // initStage starts at -1, so this block runs exactly once, here; setting it to 0 is
            // what enables the ruler branches in onTouchEvent and draw.
            strokeHandler = new SelectTool(canvasHost);
            strokeHandler.listener = strokeListener;
            strokeHandler.setTool(activeBrush);
            initStage = 0;
        }

        setRulerType(1);

        // default drawing tool

        selectBrush(1, true);
        // The primary brush became 1, the CircleBrush, on the previous line, with listeners
        // notified; the secondary brush defaults to 0, the EraserBrush.
        setSecondaryBrush(0);
    }

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    public final void addListener(DrawListener listener) {
        listeners.add(listener);
    }

    public final void removeListener(DrawListener listener) {
        listeners.remove(listener);
    }


    /**
     * Does nothing when brushId is already primary, or when getBrush returns null for an id
     * outside 0 to 5, leaving the current brush. The stroke handler is not switched here;
     * onTouchEvent installs the new primary brush at the next touch-down.
     */
    public void selectBrush(int brushId, boolean notify) {
        if (primaryBrush != brushId) {
            pendingBrush = getBrush(brushId);

            if (null != pendingBrush) {
                primaryBrush = brushId;

                if (notify) {
                    notifyBrushChanged(brushId);
                }
            }
        }
    }

    /**
     * The id is not checked; if getBrush cannot create it, touch-downs with the secondary button
     * keep whatever brush the stroke handler already has.
     */
    private void setSecondaryBrush(int brushId) {
        if (secondaryBrush != brushId) {
            secondaryBrush = brushId;
        }
    }

    /**
     * Listeners get brush 0 on entering eraser mode and the primary brush id on leaving it.
     */
    public final void setEraserMode(boolean eraserMode) {
        if (this.eraserMode != eraserMode) {
            this.eraserMode = eraserMode;
            notifyBrushChanged(this.eraserMode ? 0 : primaryBrush);
        }
    }

    /**
     * Unknown types log a warning and return before rulerType or ruler change. Rulers are drawn
     * only while snapping, so only then is a refresh requested.
     */
    public final void setRulerType(int type) {

        if (rulerType != type) {
            DragHandleTool ruler = rulers.get(type);

            if (null == ruler) {
                switch (type) {
                    case 1:
                        ruler = new LineHandle(context, canvasHost, rulerListener);
                        break;

                    case 2:
                        ruler = new RulerTool(context, canvasHost, rulerListener);
                        break;

                    case 3:
                        ruler = new RotatableRectHandle(context, canvasHost, rulerListener);
                        break;

                    default:
                        Log.w("DrawTool", "setRulerType() -> Ruler type " + type + " not supported!!");
                        return;
                }

                rulers.put(type, ruler);
            }

            rulerType = type;
            this.ruler = ruler;

            if (snapEnabled) {
                canvasHost.syncRefresh(null);
            }
        }
    }

    public final void setSnapEnabled(boolean snapEnabled) {
        if (this.snapEnabled != snapEnabled) {
            this.snapEnabled = snapEnabled;

            canvasHost.syncRefresh(null);
        }
    }

    // ------------------------------------------------------------------------
    // Tool API
    // ------------------------------------------------------------------------

    @Override
    public final void setColor(int color) {
        // Eraser mode routes color and opacity, and their getters below, to brush 0 instead of the
        // primary brush.
        if (eraserMode) {
            setBrushColor(0, color);
        } else {
            setBrushColor(primaryBrush, color);
        }
    }

    @Override
    public final void setOpacity(float value) {
        if (eraserMode) {
            setOpacity(0, value);
        } else {
            setOpacity(primaryBrush, value);
        }
    }

    @Override
    public final int getColor() {
        if (eraserMode) {
            return getColor(0);
        } else {
            return getColor(primaryBrush);
        }
    }

    @Override
    public final float getOpacity() {
        if (eraserMode) {
            return getOpacity(0);
        } else {
            return getOpacity(primaryBrush);
        }
    }

    /**
     * brushType must be an id getBrush can create, 0 to 5, and the brush is created on first use.
     * Listeners receive brush.opacity read back after the set, not the raw value, and hear nothing
     * when setOpacity reports no change.
     */
    public final void setOpacity(int brushType, float value) {
        AbstractBrush brush = getBrush(brushType);

        if (brush.setOpacity(value)) {
            float opacity = brush.opacity;

            for (DrawListener listener : listeners) {
                listener.onBrushOpacityChanged(brushType, opacity);
            }

            // notify tool changed
            notifyToolUpdated();
            notifyToolUpdated();
        }
    }

    public final void setBlurLevel(int brushType, float blurLevel) {
        AbstractBrush brush = getBrush(0);

        if (brush.setBlurLevel(blurLevel)) {
            float blur = brush.blurLevel;

            for (DrawListener listener : listeners) {
                listener.onBlurChanged(0, blur);
            }

            // notify tool changed
            notifyToolUpdated();
            notifyToolUpdated();
        }
    }

    /**
     * onColorChanged carries no brush id, so listeners see only the resulting color, whichever
     * brush changed.
     */
    private void setBrushColor(int brushType, int brushColor) {
        AbstractBrush brush = getBrush(brushType);

        if (brush.setColor(brushColor)) {
            int color = brush.color;

            for (DrawListener listener : listeners) {
                listener.onColorChanged(color);
            }

            // notify tool changed
            notifyToolUpdated();
            notifyToolUpdated();
        }
    }

    public final void setStrokeSize(int brushType, float size) {
        AbstractBrush brush = getBrush(brushType);

        if (brush.setStrokeSize(size)) {
            float strokeSize = brush.strokeSize;

            for (DrawListener listener : listeners) {
                listener.onStrokeSizeChanged(brushType, strokeSize);
            }

            // notify tool changed
            notifyToolUpdated();
            notifyToolUpdated();
        }
    }

    public final float getOpacity(int brushType) {
        // Reading a value creates the brush on first use and applies any parked saved state, so
        // the getters have the same id precondition as the setters.
        AbstractBrush brush = getBrush(brushType);
        return brush.opacity;
    }

    public final int getColor(int brushType) {
        AbstractBrush brush = getBrush(brushType);
        return brush.color;
    }

    public final float getStrokeSize(int brushType) {
        AbstractBrush brush = getBrush(brushType);
        return brush.strokeSize;
    }

    @Override
    protected final void onLoadState(JSONObject toolState) {
        // primary brush
        int activeId = toolState.optInt("primaryBrush", -1);
        // notify is false, so restoring state fires no onBrushChanged. getBrush runs here before
        // the parked states are rebuilt below; the primary brush then gets its saved values from
        // the array through loadFromJson, because by then it exists.
        if (-1 != activeId) {
            selectBrush(activeId, false);
        }

        // secondary brush
        activeId = toolState.optInt("secondaryBrush", -1);
        if (-1 != activeId) {
            setSecondaryBrush(activeId);
        }

        // pending brushes
        pendingBrushStates.clear();

        // apply stored brush states
        try {
            // Saved states for brushes that exist are applied now, and the rest are parked until
            // getBrush creates them. Entries without an id are logged and skipped. An entry that
            // is not an object, or a load that throws, raises JSONException, which ends the loop
            // and leaves later entries unapplied.
            JSONArray brushes = toolState.optJSONArray("brushes");
            if (null != brushes) {
                for (int i = 0; i < brushes.length(); i++) {
                    JSONObject brushState = brushes.getJSONObject(i);
                    int brushType = brushState.optInt("id", -1);
                    if (-1 != brushType) {
                        AbstractBrush brush = this.brushes.get(brushType);

                        if (null != brush) {
                            brush.loadFromJson(brushState);
                        } else {
                            pendingBrushStates.put(brushType, brushState);
                        }
                    } else {
                        Log.e("DrawTool", "Invalid brush state!");
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("DrawTool", "onLoadToolState", e);
        }
    }

    @Override
    protected final void onSaveState(JSONObject toolState) {
        // Each brush id is written at most once: a created brush's state comes from the brush
        // itself, and getBrush drops a parked state when it creates that brush, so parked states
        // only cover brushes never created.
        JSONArray brushes = new JSONArray();

        // active brush state
        try {
            if (-1 != primaryBrush) {
                toolState.put("primaryBrush", primaryBrush);
            }

            if (-1 != secondaryBrush) {
                toolState.put("secondaryBrush", secondaryBrush);
            }

            if (-1 != rulerType) {
                toolState.put("selectedRuler", rulerType);
            }

            // created brushes

            for (int i = 0; i < this.brushes.size(); i++) {
                AbstractBrush brush = this.brushes.valueAt(i);
                JSONObject brushState = new JSONObject();

                brushState.put("opacity", brush.opacity);
                brushState.put("color", brush.color);
                brushState.put("strokeSize", brush.strokeSize);
                brushState.put("blurLevel", brush.blurLevel);
                brushState.put("id", brush.getType());

                brushes.put(brushState);
            }

            // re-add stored states of brushes not created yet

            for (int i = 0; i < pendingBrushStates.size(); i++) {
                brushes.put(pendingBrushStates.valueAt(i));
            }

            toolState.put("brushes", brushes);

        } catch (JSONException e) {
            Log.e("DrawTool", "onLoadToolState", e);
        }
    }

    @Override
    protected final void onActivate() {
        // Only matters while snapping, since draw paints the ruler only then.
        if (snapEnabled) {
            canvasHost.syncRefresh(null);
        }
    }

    @Override
    protected final void onDeactivate() {
        if (snapEnabled) {
            canvasHost.syncRefresh(null);
        }
    }

    // ------------------------------------------------------------------------
    // InputListener
    // ------------------------------------------------------------------------

    @Override
    public final void onViewportChanged(CanvasViewport viewport) {
        ruler.onDocumentChanged(viewport);
    }

    @Override
    public final boolean onTouchEvent(TouchInput touchInput) {
        // The result is the stroke handler's answer when it runs; when a ruler reset holds it
        // back, the result is true while snapping and false otherwise.
        boolean result = false;

        int action = touchInput.event.getActionMasked();

        if (MotionEvent.ACTION_DOWN == action) {

            // Choice at touch-down: a stylus eraser tip on pointer 0 uses brush 0. Otherwise a
            // button state exactly equal to BUTTON_SECONDARY uses the secondary brush, eraser mode
            // uses brush 0, and anything else uses the primary brush. The brush then stays for the
            // whole gesture.
            int brushId = primaryBrush;

            // stylus eraser end, secondary button or eraser mode pick another brush
            if (MotionEvent.TOOL_TYPE_ERASER != touchInput.event.getToolType(0)) {
                if (MotionEvent.BUTTON_SECONDARY == touchInput.event.getButtonState()) {
                    brushId = secondaryBrush;
                } else {
                    if (eraserMode) {
                        brushId = 0;
                    }
                }
            } else {
                brushId = 0;
            }

            // Re-tools the handler only when the chosen id differs from the last installed one; an
            // id getBrush cannot create keeps the previous brush and lastBrushId.
            if (lastBrushId != brushId) {
                AbstractBrush newBrush = getBrush(brushId);

                if (null != newBrush) {
                    strokeHandler.setTool(newBrush);
                    lastBrushId = brushId;
                    activeBrush = newBrush;
                }
            }

            // A new gesture clears any earlier ruler reset so its events reach the stroke handler.
            pendingUpdate = false;
        }

        // let the ruler handle the touch
        if (0 == initStage && snapEnabled) {
            // The ruler's own result is ignored; the stroke handler still gets the event below
            // unless a ruler reset holds it back.
            ruler.onTouch(touchInput);
            result = true;
        }

        // handle stroke
        if (!pendingUpdate) {
            result = strokeHandler.handleTouch(touchInput);
        }

        if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            // This runs after the check above, so the final event of a gesture interrupted by a
            // ruler reset still skips the stroke handler.
            pendingUpdate = false;
        }

        return result;
    }

    // ------------------------------------------------------------------------
    // Paintable
    // ------------------------------------------------------------------------

    @Override
    public final void draw(Canvas target, Rect dirty) {
        // Only the ruler is painted here, and only when the base-class state is 1 and snapping is
        // on.
        boolean activeTool = (1 == state);

        if (activeTool) {
            if (snapEnabled && 0 == initStage) {
                ruler.draw(target);
            }
        }
    }

    // ------------------------------------------------------------------------
    // Internal API
    // ------------------------------------------------------------------------

    public AbstractBrush getBrush(int brushType) {
        // Ids 0 to 5 create EraserBrush, CircleBrush, StampBrush, SprayBrush, HighlighterBrush and
        // PenBrush; any other id logs an error and returns null without caching. A new brush is
        // cached first, then loads its parked state, or an empty JSONObject when none was saved.
        AbstractBrush brush = brushes.get(brushType);

        if (null == brush) {

            // create brush class
            switch (brushType) {

                case 0:
                    brush = new EraserBrush(context, canvasHost);
                    break;

                case 1:
                    brush = new CircleBrush(context, canvasHost);
                    break;

                case 2:
                    brush = new StampBrush(context, canvasHost);
                    break;

                case 3:
                    brush = new SprayBrush(context, canvasHost);
                    break;

                case 4:
                    brush = new HighlighterBrush(context, canvasHost);
                    break;

                case 5:
                    brush = new PenBrush(context, canvasHost);
                    break;

                default:
                    Log.e("DrawTool", "getBrushType() -> Brush type " + brushType + " invalid!");
                    break;
            }

            if (null != brush) {
                brushes.put(brushType, brush);

                JSONObject brushSettings = pendingBrushStates.get(brushType);
                // The parked state is dropped before loading, so a load that throws is logged but
                // not retried, and onSaveState then saves the brush's own values instead.
                pendingBrushStates.remove(brushType);
                if (null == brushSettings) {
                    brushSettings = new JSONObject();
                }

                try {
                    brush.loadFromJson(brushSettings);
                } catch (JSONException e) {
                    Log.e("DrawTool", "getBrush()", e);
                }
            }
        }

        return brush;
    }

    private void notifyBrushChanged(int brushType) {
        Iterator<DrawListener> it = listeners.iterator();

        DrawListener listener;

        while (it.hasNext()) {
            listener = it.next();

            listener.onBrushChanged(brushType);
        }

        notifyToolUpdated();
    }

    // ------------------------------------------------------------------------
    // Listener
    // ------------------------------------------------------------------------

    public interface DrawListener {

        void onBrushChanged(int brushType);

        void onBrushOpacityChanged(int brushType, float opacity);

        void onBlurChanged(int brushType, float blurLevel);

        void onColorChanged(int color);

        void onStrokeSizeChanged(int brushType, float strokeSize);

        void onOpacityChanged(float opacity);

        void onRulerChanged(int w, int h);

        void onRulerValueChanged(int ruler, int pointId, float value);

    }
}
