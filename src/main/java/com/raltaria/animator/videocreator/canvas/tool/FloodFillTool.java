/*
 * Flood-fill tool: a touch-up inside the image starts a background AsyncTask. Holding the
 * renderer's drawLock, that task calls ImageTools.floodFillImage with the tapped image point, the
 * fill color, the base and second layers and a rect for the changed area. Back on the main thread
 * the task takes the lock again, crops base-layer undo data for that area, merges the second
 * layer, clears layer 3 there, commits a snapshot history event and schedules a refresh. A tap
 * while a fill is pending is ignored, and deactivation or reset cancels the pending fill.
 */
package com.raltaria.animator.videocreator.canvas.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasViewport;
import com.raltaria.animator.videocreator.canvas.draw.TouchInput;
import com.raltaria.animator.videocreator.canvas.history.event.LayerSwapEvent.SnapshotBuilder;
import com.bravetro.smasher.ImageTools;

import org.json.JSONException;
import org.json.JSONObject;

public class FloodFillTool extends Tool implements Paintable {

    private static final String TAG = "com.raltaria.animator.videocreator.canvas.d.c";

    /**
     * ARGB fill color, opaque blue by default; saved under the key color.
     */
    public int fillColor = 0xff0000ff;
    /**
     * Latest fill task; set to null when cancelled.
     */
    private FloodFillTask fillTask;

    public FloodFillTool(Context context, CanvasRenderer canvasRenderer, Tool.ToolListener toolListener) {
        super(context, canvasRenderer, toolListener, 5, "Flood Fill");
    }

    @Override
    public final void setColor(int color) {
        if (fillColor != color) {
            // update color
            fillColor = color;

            // tool changed
            notifyToolUpdated();
        }
    }

    /**
     * Fill opacity is fixed: this setter ignores its value and getOpacity reports 1.
     */
    @Override
    public final void setOpacity(float value) {

    }

    @Override
    public final int getColor() {
        return fillColor;
    }

    @Override
    public final float getOpacity() {
        return 1.0f;
    }

    /**
     * A missing color key keeps the current color; setColor notifies only on change.
     */
    @Override
    public final void onLoadState(JSONObject toolState) {
        // fill color
        setColor(toolState.optInt("color", fillColor));
    }

    @Override
    public final void onSaveState(JSONObject toolState) {
        try {
            toolState.put("color", fillColor);
        } catch (JSONException e) {
            Log.e(TAG, "onSaveToolState()", e);
        }
    }

    /**
     * cancel(true) interrupts the background thread, for example while it waits for drawLock;
     * AsyncTask then calls onCancelled instead of onPostExecute, so nothing is merged or
     * committed.
     */
    @Override
    protected final void onDeactivate() {
        if (null != fillTask) {
            fillTask.cancel(true);
            fillTask = null;
        }
    }

    @Override
    protected final void onReset() {
        if (null != fillTask) {
            fillTask.cancel(true);
            fillTask = null;
        }
    }

    // ------------------------------------------------------------------------
    // InputListener
    // ------------------------------------------------------------------------


    @Override
    public final boolean onTouchEvent(TouchInput touchInput) {
        // wait for touch up event
        if (MotionEvent.ACTION_UP == touchInput.event.getActionMasked()) {

            CanvasViewport.CanvasSize size = canvasHost.canvasState.canvasSize;

            int x;
            int y;

            // map screen coords to image coords
            float[] mappedPoint = touchInput.mapEventPoint(0);

            // mapEventPoint returns a shared array, so its values are copied out here at once,
            // rounded to the nearest pixel.
            x = Math.round(mappedPoint[0]);
            y = Math.round(mappedPoint[1]);

            // fill only inside the image bounds
            if (0 < x && 0 < y && x < size.width && y < size.height) {
                // A new task starts only once the previous one has finished.
                if (null == fillTask || AsyncTask.Status.FINISHED == fillTask.getStatus()) {
                    // Taps during a running fill are dropped, not queued.
                    fillTask = new FloodFillTask();
                    // The thread pool lets the fill run alongside other AsyncTasks rather than
                    // behind them on the default serial executor.
                    fillTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, x, y);
                }
            }
        }

        return true;
    }

    // ------------------------------------------------------------------------
    // Internal classes
    // ------------------------------------------------------------------------

    private final class FloodFillTask extends AsyncTask<Integer, Void, Void> {

        /**
         * Written by floodFillImage on the background thread and read in onPostExecute.
         */
        private Rect dirty = new Rect();

        @Override
        protected final void onPreExecute() {
            // Selection marks a fill in progress; it is cleared in onCancelled and at the end of
            // onPostExecute.
            setSelected(true);
        }

        @Override
        protected final Void doInBackground(Integer... points) {
            int x = points[0];
            int y = points[1];
            CanvasRenderer renderer = canvasHost;

            // Release only after a successful acquire, so an interrupted wait never releases a
            // permit it did not take.
            boolean acquired = false;
            try {
                // wait for layer lock
                renderer.drawLock.acquire();
                acquired = true;

                // fillColor is read here, on the background thread, when the fill starts.
                ImageTools.floodFillImage(
                        x, y, fillColor,
                        renderer.layerBase, renderer.layerSecond, dirty
                );
            } catch (InterruptedException e) {
                Log.w(TAG, "onMoveTouch() -> acquire lock failed");
                return null;
            } finally {
                if (acquired) {
                    renderer.drawLock.release();
                }
            }

            return null;
        }

        @Override
        protected final void onCancelled() {
            setSelected(false);
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            CanvasRenderer renderer = canvasHost;
            Rect dirty = this.dirty;

            boolean acquired = false;
            try {
                renderer.drawLock.acquire();

                // acquired actual lock
                acquired = true;

                // merge layers and create snapshot
                Bitmap undoData = renderer.cropBaseLayer(2, dirty);

                // Without undo data the layers are not merged and no history event is committed.
                if (null != undoData) {
                    // commit layers
                    renderer.mergeSecondLayer(dirty);

                    // cleanup
                    renderer.clearLayer(3, dirty, false);

                    // commit history event
                    SnapshotBuilder eventBuilder = new SnapshotBuilder();
                    // The history event is tagged with this tool's id.
                    eventBuilder.type = toolId;
                    eventBuilder.setData(undoData, dirty);
                    commit(eventBuilder.build());

                    // refresh the surface
                    renderer.scheduleRefresh(dirty, true);

                    undoData.recycle();
                } else {
                    Log.e(TAG, "FloodFillTask() -> Failed to create undo history event!");
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "FloodFillTask() -> acquire lock failed");
            } finally {
                if (acquired) {
                    renderer.drawLock.release();
                }
            }

            // Runs whether or not the merge succeeded, after the lock is released.
            setSelected(false);
        }
    }
}
