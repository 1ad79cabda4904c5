/*
 * Manages the canvas editing tools: it creates each tool by numeric id on first request, switches
 * which one is active and feeds it touch input. onTouchEvent filters each event by input type,
 * drag slop and a one-pixel move threshold. It then fills a shared TouchInput with pressure, speed
 * and the inverted canvas matrix and hands it to the active tool. Tools call back through the
 * ToolListener methods, which pass commits and redraw requests to the ToolManagerCallback and tool
 * selections to registered listeners. Tool settings are saved and restored as JSON, and a state
 * for a tool not yet created waits in pendingStates until getTool builds that tool.
 */
package com.raltaria.animator.videocreator.canvas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.raltaria.animator.videocreator.canvas.bitmap.RefCountedBitmap;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;
import com.raltaria.animator.videocreator.canvas.history.event.HistoryEvent;
import com.raltaria.animator.videocreator.canvas.tool.DrawTool;
import com.raltaria.animator.videocreator.canvas.tool.EyeDropperTool;
import com.raltaria.animator.videocreator.canvas.tool.FloodFillTool;
import com.raltaria.animator.videocreator.canvas.tool.ImageTool;
import com.raltaria.animator.videocreator.canvas.tool.LassoTool;
import com.raltaria.animator.videocreator.canvas.tool.TextTool;
import com.raltaria.animator.videocreator.canvas.tool.Tool;
import com.raltaria.animator.videocreator.device.SpenSupport;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manager passes itself as the third constructor argument to each tool it creates, so those
 * tools report commits, redraws and change requests back here.
 */
public final class ToolManager implements Tool.ToolListener {

    /**
     * {@link Tool} 生命和状态管理.
     */
    public final SparseArray<Tool> tools;


    /**
     * The input state.
     */
    private final TouchInput inputState;

    /**
     * A sparse array with the pending tools states. This will be kept until
     * a tool with it's state gets requested, then the state will be applies
     * to that tool and removed from this list.
     */
    private final SparseArray<JSONObject> pendingStates;

    /**
     * 监听器用监听工具更改
     */
    private final Set<ToolManagerListener> listeners;

    // Cached vars for handling touch events.

    /**
     * 触摸手势速度跟踪器
     */
    public VelocityTracker velocityTracker;

    /**
     * Last position that was passed on to the active tool.
     */
    private final PointF lastPoint;

    /**
     * Touch event cache.
     */
    private final PointF downPoint;

    /**
     * Receives the HistoryEvent of each tool commit and each redraw request, including the one
     * issued when a gesture starts dragging.
     */
    private final ToolManagerCallback callback;

    private final Context context;
    /**
     * Passed to each tool that getTool creates; onTouchEvent also reads its viewport matrix to
     * build the screen-to-canvas mapping.
     */
    private final CanvasRenderer canvas;

    /**
     * The current active tool.
     */
    public Tool activeTool;

    /**
     * The tool that was used before the {@link #activeTool} got selected.
     * <p/>
     * It becomes active again when the {@link #activeTool} requests a change
     * through {@link #onToolChangeRequested(int)}.
     * <p/>
     * This field  gets null after {@link #activeTool} recalls the previous tool.
     */
    public Tool previousTool;

    /**
     * Temporary disable processing new touch gestures.
     */
    boolean inputLocked;

    /**
     * Touch slop value, used to determine if
     * a {@link MotionEvent} is start moving.
     */
    private final int touchSlop;

    /**
     * {@link #onTouchEvent(MotionEvent)} 变量保存“拖动”状态
     */
    boolean dragging;

    /**
     * Whether the legacy pen actions (211-214) get mapped to the
     * standard {@link MotionEvent} actions.
     */
    private boolean legacyInput;

    /**
     * When the lasso crops a region, this switches to the image tool and hands it the cropped
     * bitmap, the contour and the bounds.
     */
    private LassoTool.CropListener bitmapCallback = new LassoTool.CropListener() {
        @Override
        public void onCrop(Bitmap bitmap, Path contour, RectF bounds) {
            // Id 8 is built as an ImageTool in getTool, so the cast matches; if the lasso was
            // active, it becomes previousTool here.
            ImageTool tool = (ImageTool) setActiveTool(8);
            // wrap starts the bitmap's reference count at 1, and the image state takes ownership
            // of that reference.
            tool.setImage(new ImageTool.ImageState(RefCountedBitmap.wrap(bitmap), null, bounds, null),
                    contour, true);
        }
    };

    /**
     * Bit mask of the accepted input (1 finger, 2 stylus) and of the
     * pressure handling (4 finger, 8 stylus).
     */
    int toolMask;

    public ToolManager(Context context, CanvasRenderer canvas,
                       ToolManagerCallback callback) {
        this.context = context;
        this.canvas = canvas;
        this.callback = callback;

        // The stylus-support check is cached in a static field, so only the first manager created
        // runs isSpenSupported.
        if (null == SpenSupport.spenSupported) {
            SpenSupport.spenSupported = SpenSupport.isSpenSupported(context);
        }

        // This class assigns legacyInput only here, so the remapping in onTouchEvent stays on or
        // off for the manager's whole life.
        this.legacyInput = SpenSupport.spenSupported;

        listeners = new HashSet<>();

        inputLocked = false;

        // The threshold is in pixels scaled for screen density; a pointer must move farther than
        // this on one axis before dragging becomes true.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        downPoint = new PointF();
        lastPoint = new PointF();

        // 11 is 1 + 2 + 8: finger and stylus touches are both accepted, but only stylus pressure
        // reaches the tools, so finger input keeps the default pressure of 1.
        toolMask = 11;

        previousTool = null;
        activeTool = null;

        tools = new SparseArray<>();
        pendingStates = new SparseArray<>();

        inputState = new TouchInput();
    }

    /**
     *添加监听器监听工具事件
     */
    public void addListener(ToolManagerListener listener) {
        // The set ignores a listener that is already registered, and the order in which listeners
        // are notified is not defined.
        listeners.add(listener);
    }

    public void removeListener(ToolManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tear-down order matters: the active tool is reset and deactivated before every tool is
     * marked destroyed and the map is cleared. Later getTool calls build fresh tools, and
     * pendingStates is left untouched.
     */
    public void destroy() {
        final SparseArray<Tool> tools = this.tools;

        if (activeTool != null) {
            activeTool.reset2();
            activeTool.deactivate();
            activeTool = null;
        }
        previousTool = null;

        for (int i = 0; i < tools.size(); i++) {
            final Tool tool = tools.valueAt(i);
            if (tool != null) {
                // state 2 marks a destroyed tool
                if (2 == tool.state) {
                    // The tool keeps its destroyed mark; the message only reports that it was
                    // destroyed twice.
                    Log.w("Tool", "destroy() -> Tool has been destroyed!");
                    continue;
                }
                tool.state = 2;
            }
        }

        tools.clear();

        // onTouchEvent obtains a new tracker on the next ACTION_DOWN after this.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Restores the tools state from a JSON string.
     */
    public void restoreState(String json) {
        // Clearing first drops any states from an earlier restore that getTool never claimed.
        pendingStates.clear();
        try {
            JSONObject root;
            int version;

            // A null or empty string counts as a version-1 document with no states, so the call
            // only clears pendingStates.
            if (!TextUtils.isEmpty(json)) {
                root = new JSONObject(json);
                // A document without a version reads as 0 and is rejected below; for example,
                // {"toolStates":[...]} alone leaves every tool unchanged.
                version = root.optInt("version", 0);
            } else {
                root = new JSONObject();
                version = 1;
            }

            if (version <= 0) {
                Log.w("ToolManager", "Tools state version not supported!");
                return;
            }

            JSONArray states = root.optJSONArray("toolStates");
            if (states != null) {
                for (int i = 0; i < states.length(); i++) {
                    // getJSONObject throws on an entry that is not an object, which ends the loop,
                    // but entries before it have already been applied.
                    JSONObject tmp = states.getJSONObject(i);
                    final int id = tmp.optInt("id", -1);
                    if (-1 == id) {
                        Log.w("ToolManager", "Invalid tool state!");
                        continue;
                    }

                    // A tool that already exists loads its state at once. For an unknown tool the
                    // whole entry, id included, is stored, so saveState can write it back and
                    // getTool can take its "state" later.
                    Tool tool = tools.get(id);
                    if (tool != null) {
                        JSONObject state = tmp.optJSONObject("state");
                        // loadState always receives an object, even when the entry has no state.
                        if (state == null) {
                            state = new JSONObject();
                        }

                        tool.loadState(state);
                    } else {
                        // If two entries share an id, the later one replaces the earlier one in
                        // the sparse array.
                        pendingStates.append(id, tmp);
                    }
                }
            }

        } catch (JSONException ex) {
            Log.w("ToolManager", "Invalid tools state!");
        }
    }

    /**
     * 将状态保存到json串中.
     *
     * @return Returns the tools state JSON string.
     */
    public String saveState() {
        // Writes {"version":1,"toolStates":[{"id":...,"state":{...}},...]}, the same shape that
        // restoreState reads.
        JSONObject root = new JSONObject();
        JSONArray states = new JSONArray();
        try {
            root.put("version", 1);

            Tool tmp;
            int i;
            for (i = 0; i < tools.size(); i++) {
                tmp = tools.valueAt(i);

                JSONObject state = new JSONObject();
                // Each created tool writes its own fields into the empty object it is given.
                tmp.saveState(state);

                JSONObject newState = new JSONObject();
                newState.put("id", tmp.toolId);
                newState.put("state", state);

                states.put(newState);
            }

            // Unclaimed pending entries are copied as they are, so states of tools never created
            // survive a save and restore.
            for (i = 0; i < pendingStates.size(); i++) {
                states.put(pendingStates.valueAt(i));
            }

            root.put("toolStates", states);

        } catch (JSONException ex) {
            // On error the string still returned may lack toolStates, which restoreState then
            // reads as a document with no states.
            Log.e("ToolManager", "saveState()", ex);
        }

        return root.toString();
    }

    /**
     * Resets the {@link com.raltaria.animator.videocreator.canvas.ToolManager#activeTool}.
     */
    public void releaseActiveTool() {
        // Unlike destroy, the tool stays active and is not deactivated.
        if (activeTool != null) {
            activeTool.reset2();
        }
    }

    /**
     * Returns null while the active tool is busy or when the id has no tool class. If the id is
     * already active, it returns the current tool with no listener calls. Otherwise the old tool
     * is deactivated and kept as previousTool before the new one is activated and announced.
     * Example: with the draw tool (9) active, setActiveTool(7) makes the draw tool previous and
     * the lasso active.
     */
    public Tool setActiveTool(int toolId) {
        Tool currentTool = activeTool;

        if (isActiveToolBusy()) {
            Log.w("ToolManager", "setActiveTool() -> Tool is busy can not change tool!");
            return null;
        }

        if (currentTool != null && currentTool.toolId == toolId) {
            return currentTool;
        }

        Tool newTool = getTool(toolId);
        // An unknown id leaves the active and previous tools untouched.
        if (newTool != null) {
            if (activeTool != null) {
                activeTool.deactivate();
                // Only one step of history is kept: each switch overwrites previousTool.
                previousTool = activeTool;
            }
            activeTool = newTool;
            activeTool.activate();

            for (ToolManagerListener listener : listeners) {
                listener.onToolSelected(activeTool);
            }
        }
        return newTool;
    }

    /**
     * 返回当前活动工具id或-1。
     *
     * @return Returns the active tool id, or -1 if there is none.
     */
    public int getActiveToolId() {
        if (null == activeTool) {
            return -1;
        }
        return activeTool.toolId;
    }

    /**
     * Returns the tool with the given id, creating it on first request.
     */
    public Tool getTool(int toolId) {
        // A tool is created once and cached, so later calls return the same instance until destroy
        // clears the map.
        Tool newTool = tools.get(toolId);
        if (newTool == null) {
            // Only ids 5 to 10 have tool classes; any other id leaves newTool null.
            switch (toolId) {
                case 5:
                    newTool = new FloodFillTool(context, canvas, this);
                    break;
                case 6:
                    newTool = new EyeDropperTool(context, canvas, this);
                    break;
                case 7:
                    newTool = new LassoTool(context, canvas, this);
                    ((LassoTool) newTool).cropListener = bitmapCallback;
                    break;
                case 8:
                    newTool = new ImageTool(context, canvas, this);
                    break;
                case 9:
                    newTool = new DrawTool(context, canvas, this);
                    break;
                case 10:
                    newTool = new TextTool(context, canvas, this);
                    break;
            }

            if (newTool != null) {
                JSONObject state;
                // The pending state is used once and removed, so from now on saveState writes the
                // tool's own state in its place.
                JSONObject tmp = pendingStates.get(toolId);

                if (tmp == null) {
                    state = new JSONObject();
                } else {
                    state = tmp.optJSONObject("state");
                    if (state == null) {
                        state = new JSONObject();
                    }
                }
                pendingStates.remove(toolId);

                // Every new tool is loaded, with an empty object if nothing was pending, before it
                // is stored and returned.
                newTool.loadState(state);
                tools.put(toolId, newTool);
            } else {
                Log.w("ToolManager", "getTool() -> Unable to create tool! Invalid toolId? toolId=" + toolId);
            }
        }
        return newTool;
    }

    /**
     * 返回{@code true}如果{@link com.raltaria.animator.videocreator.canvas.ToolManager#activeTool}正忙。
     *
     * @return Returns {@code true} if the {@link com.raltaria.animator.videocreator.canvas.ToolManager#activeTool} is busy.
     */
    public boolean isActiveToolBusy() {
        // No active tool is never busy; otherwise the active tool's selected flag decides.
        if (null == activeTool) {
    		return false;
    	}
    	return activeTool.selected;
    }

    /**
     * 这接收事件
     */
    @SuppressLint("NewApi")
    public boolean onTouchEvent(MotionEvent event) {
        Tool tool = this.activeTool;
        TouchInput state = this.inputState;
        CanvasViewport canvasState = canvas.canvasState;
        VelocityTracker velocityTracker = this.velocityTracker;
        // getActionMasked drops the pointer-index bits, so the comparisons below see only the
        // action.
        int action = event.getActionMasked();

        // Returning false when no tool is active tells the view that this class does not handle
        // the gesture.
        if (null == tool) {
            return false;
        }

        if (legacyInput) {
            // Map the legacy pen actions to the standard ones.
            switch (action) {
                case 211:
                    action = MotionEvent.ACTION_DOWN;
                    break;

                case 212:
                    action = MotionEvent.ACTION_UP;
                    break;

                case 213:
                    action = MotionEvent.ACTION_MOVE;
                    break;

                case 214:
                    action = MotionEvent.ACTION_CANCEL;
                    break;
            }
            // The mapped action is written back into the event because tools read the event itself
            // through state.event.
            event.setAction(action);
        }

        if (MotionEvent.ACTION_DOWN == action) {
            // inputLocked is checked only on ACTION_DOWN, so a gesture already under way keeps
            // running after the lock is set.
            if (inputLocked) {
                return false;
            }
            // Tool type 2 is MotionEvent.TOOL_TYPE_STYLUS. pointerIndex records stylus (1) or
            // finger (0), and the pressure check below uses it; with toolMask 11, both pass here.
            if (2 == event.getToolType(0)) {
                state.pointerIndex = 1;
                if (0 == (toolMask & 2)) {
                    return false;
                }
            } else {
                state.pointerIndex = 0;
                if (0 == (toolMask & 1)) {
                    return false;
                }
            }

            // The tracker is reused across gestures and cleared, so speed from the previous
            // gesture does not carry over.
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
                this.velocityTracker = velocityTracker;
            } else {
                velocityTracker.clear();
            }

            // These are the defaults for each gesture: offsetX later holds the pointer speed, and
            // offsetY holds a pressure of 1 unless a pressure bit applies.
            state.offsetX = 0.0f;
            state.offsetY = 1.0f;

            // Only the first pointer is tracked for slop and thinning.
            downPoint.set(event.getX(0), event.getY(0));
            lastPoint.set(downPoint);

        } else if (MotionEvent.ACTION_MOVE == action) {
            // dragging turns on at most once per gesture. For example, with a slop of 16, a
            // 20-pixel move on x sets it and asks for one redraw.
            if (!dragging) {
                if (touchSlop < Math.max(
                        Math.abs(downPoint.x - event.getX(0)),
                        Math.abs(downPoint.y - event.getY(0)))
                        ) {
                    dragging = true;
                    callback.onRedrawRequest();
                }
            }

            // 降低事件数量与密集线性
            if (1.0f > Math.abs(event.getX(0) - lastPoint.x) &&
                    1.0f > Math.abs(event.getY(0) - lastPoint.y)) {
                // Moves of less than 1 pixel on both axes are consumed without reaching the tool.
                // lastPoint stays put, so small steps add up until one axis reaches 1 pixel.
                return true;
            }

            lastPoint.set(event.getX(0), event.getY(0));
        }

        // 处理压力数据
        state.event = event;
        // Stylus input reads pressure only when bit 8 is set, and finger input only when bit 4 is
        // set. Otherwise offsetY keeps the value set on ACTION_DOWN.
        if (1 == state.pointerIndex) {
            if ((toolMask & 8) != 0) {
                state.active = true;
                state.offsetY = event.getPressure();
            }
        } else {
            if ((toolMask & 4) != 0) {
                state.active = true;
                state.offsetY = event.getPressure();
            }
        }

        // 处理速度数据
        velocityTracker.addMovement(event);
        // Velocity units are pixels per 10 ms, so offsetX is the speed in those units.
        velocityTracker.computeCurrentVelocity(10); // pixels per 10 ms
        // The speed is the length of the velocity vector; for example, vx 3 and vy 4 give 5 pixels
        // per 10 ms.
        state.offsetX = (float) Math.sqrt(
                Math.pow(velocityTracker.getXVelocity(), 2.0)
                        +
                        Math.pow(velocityTracker.getYVelocity(), 2.0));

        // The inverse is rebuilt on every event, so tools can map screen points to canvas points.
        // If the canvas matrix cannot be inverted, the identity is used and points pass through
        // unmapped.
        if (!canvasState.matrix.invert(state.matrix)) {
            Log.w("InputEvent", "setCanvasMatrix() -> Unable to invert matrix!");
            state.matrix.reset();
        }

        final boolean handled = tool.onTouchEvent(state);

        // dragging is cleared only after the tool has handled the final event of the gesture.
        if (MotionEvent.ACTION_UP == action ||
                MotionEvent.ACTION_CANCEL == action) {
            dragging = false;
        }

        return handled;
    }

    @Override
    public void onSelectionChanged(Tool tool, boolean selected) {
        for (Object listener : listeners) {
        }
    }

    @Override
    public void onCommit(HistoryEvent event) {
        // Each commit reaches the callback as a HistoryEvent for the canvas to apply.
        callback.onCanvasUpdate(event);
    }

    @Override
    public void onRedrawRequested() {
        callback.onRedrawRequest();
    }

    @Override
    public void onToolChangeRequested(int toolId) {
        // Only the active tool may ask to switch back, and the id it sends must match its own.
        if (null == activeTool || activeTool.toolId != toolId) {
            Log.w("ToolManager", "onToolDismiss() -> Invalid toolId requesting dismiss! ActiveTool="
                    + (activeTool == null ? "none" : activeTool.toString())
                    + " callerTool=" + toolId);
            return;
        }

        if (isActiveToolBusy()) {
            Log.w("ToolManager", "setLastActiveTool() -> Tool is busy can not change tool!");
            return;
        }

        // Returns to previousTool and clears it. If there was none, activeTool becomes null and
        // listeners receive null.
        if (activeTool != null) {
            activeTool.deactivate();
            activeTool = previousTool;
            previousTool = null;
            if (activeTool != null) {
                activeTool.activate();
            }

            for (ToolManagerListener listener : listeners) {
                listener.onToolSelected(activeTool);
            }
        }
    }

    @Override
    public void onToolUpdated(Tool tool) {
        for (ToolManagerListener listener : listeners) {
            // Every tool update is reported to listeners through onToolDeselected.
            listener.onToolDeselected(tool);

        }
    }

    /*
     * ToolManager 监听.
     */
    public static class ToolManagerListener {
        /**
         * The default methods do nothing, so a listener overrides only the events it needs.
         */
        public void onToolSelected(Tool tool) {
        }

        public void onToolDeselected(Tool tool) {
        }
    }

    /**
     * ToolManager 回调.
     */
    interface ToolManagerCallback {
        /**
         * 调用方法，当有一些更改需要更新画布时。
         */
        void onCanvasUpdate(HistoryEvent event);

        /**
         * Also called when a gesture first starts dragging.
         */
        void onRedrawRequest();
    }
}
