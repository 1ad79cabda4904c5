/*
 * Robolectric tests of the stage's tools on a 200x150 project, sharing the controller, the
 * activity and the current gesture's down time in fields. open builds the stage and lays it out at
 * 480x800, calls surfaceChanged with the canvas view's size and waits for loading. touch maps
 * canvas pixels through canvasState.matrix into view coordinates, and stroke, tap and lasso build
 * gestures from it. idle drains the canvas handler's looper and then the main looper after each
 * step that queues work. Saved results are read through readLayer and projectField after
 * controller.pause and draining the autosave writer.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bravetro.fclib.io.FramesManager;
import com.raltaria.animator.videocreator.canvas.tool.DrawTool;
import com.raltaria.animator.videocreator.canvas.tool.TextTool;
import com.raltaria.animator.videocreator.drawables.EyeDropperDrawable;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.widget.ColorButton;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The stage's tools used through its menus on a new 200x150 project: brush choice, eye dropper,
 * text in a picked font, selection copy and paste, transform and ruler. Canvas positions are
 * given in canvas pixels and touched where the canvas shows them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageToolsTest {

    ActivityController<StageActivity> controller;
    StageActivity stage;
    /**
     * Set on each ACTION_DOWN and reused for every later event of that gesture.
     */
    long downTime;

    @Test
    public void theChosenBrushDrawsTheNextStrokeAndIsSaved() throws Exception {
        open(newProject());
        // The brush tool is chosen first; after the second click below, the brush panel of
        // toolsMenu is used.
        click(R.id.brushTool);
        stroke(20, 40, 180, 40);
        click(R.id.brushTool);
        panel(R.id.brushesMenu).findViewById(R.id.brush).performClick();
        // The fourth item (index 3) of the latest list dialog sets primaryBrush to 4.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        assertEquals(4, ((DrawTool) stage.canvasView.getToolManager().getTool(9)).primaryBrush);
        stroke(20, 100, 180, 100);

        final Bitmap layer = stage.canvasView.getCanvasSync().layerBase;
        // The row bands 20 to 59 and 80 to 119 hold the first and second strokes; pixel (100, 20)
        // of each band is canvas (100, 40) or (100, 100).
        final Bitmap pen = Bitmap.createBitmap(layer, 0, 20, 200, 40);
        final Bitmap highlighter = Bitmap.createBitmap(layer, 0, 80, 200, 40);
        assertNotEquals(0, Color.alpha(pen.getPixel(100, 20)));
        assertNotEquals(0, Color.alpha(highlighter.getPixel(100, 20)));
        // Both strokes left ink but with different marks, so the brush choice changed what was
        // drawn.
        assertFalse(pen.sameAs(highlighter));

        controller.pause();
        shadowOf(stage.autoSave.writer.getLooper()).idle();
        // The brush is written into the project's toolsState column on pause.
        assertTrue(projectField("toolsState").contains("\"primaryBrush\":4"));
    }

    @Test
    public void eyeDropperPicksAStrokesColourForTheNextStroke() throws Exception {
        open(newProject());
        click(R.id.brushTool);
        // Preset 4's colour is set and returned, and the first stroke is drawn in it.
        final int orange = pickPreset(R.id.colorPreset4);
        stroke(20, 40, 180, 40);
        // Choosing preset 1 gives the brush another colour, so only the eye dropper can bring the
        // first one back.
        assertNotEquals(orange, pickPreset(R.id.colorPreset1));

        openColorPicker().getDialog().findViewById(R.id.eyeDropper).performClick();
        idle();
        // The eye dropper button switches the active tool to id 6.
        assertEquals(6, stage.canvasView.getToolManager().getActiveToolId());
        // the cursor samples half its height above the finger
        final float scale = stage.canvasView.getCanvasSync().canvasState.scale;
        final int cursor = (int) Math.ceil(new EyeDropperDrawable(stage).getIntrinsicHeight() / scale);
        final Bitmap layer = stage.canvasView.getCanvasSync().layerBase;
        final int sampled = layer.getPixel(100, 40);
        // The stroke's centre matches the preset colour within the tolerance of near.
        assertTrue(near(orange, sampled));
        tap(100, 40 + cursor / 2f);

        // After one sample the drawing tool, id 9, is active again and carries the sampled colour.
        assertEquals(9, stage.canvasView.getToolManager().getActiveToolId());
        assertEquals(sampled, ((DrawTool) stage.canvasView.getToolManager().getTool(9)).getColor());
        final ColorPickerPopup picker = (ColorPickerPopup) stage.getSupportFragmentManager().findFragmentByTag("color_picker");
        // The open picker shows the sampled colour as its active colour.
        assertEquals(sampled, ((ColorButton) picker.getDialog().findViewById(R.id.activeColor)).getColor());
        // The picker's right button confirms and closes it before the next stroke.
        picker.getDialog().findViewById(R.id.toolbar).findViewById(R.id.rightButton).performClick();
        idle();
        stroke(20, 100, 180, 100);
        assertTrue(near(orange, layer.getPixel(100, 100)));
    }

    /** Drawn colours may differ from the brush colour by rounding. */
    static boolean near(int expected, int actual) {
        // Each channel must be within 4 and alpha exactly 255: (255, 128, 0) against (252, 131, 1,
        // 255) passes, and an alpha of 254 fails.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 4 && Math.abs(Color.green(expected) - Color.green(actual)) <= 4
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 4 && Color.alpha(actual) == 255;
    }

    @Test
    public void typedTextInAPickedFontStaysOnTheLayer() throws Exception {
        final long projectId = newProject();
        open(projectId);
        click(R.id.textTool);
        // After the second click on the text tool's button, the text panel of toolsMenu is used.
        click(R.id.textTool);
        panel(R.id.textMenu).findViewById(R.id.activeFont).performClick();
        idle();
        final RecyclerView fonts = stage.findViewById(R.id.fonts);
        // The font list holds two entries, and the second is the one picked.
        assertEquals(2, fonts.getAdapter().getItemCount());
        fonts.getLayoutManager().findViewByPosition(1).performClick();
        idle();
        final TextTool textTool = (TextTool) stage.canvasView.getToolManager().getTool(10);
        // The text tool keeps the picked font as a uri whose last segment is the file name.
        assertEquals("NotoMono-Regular.ttf", textTool.fontUri.getLastPathSegment());

        final Bitmap before = stage.canvasView.getCanvasSync().layerBase.copy(Bitmap.Config.ARGB_8888, false);
        // A tap on the canvas with the text tool opens the text input dialog.
        tap(100, 75);
        final android.support.v7.app.AlertDialog input = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.text)).setText("Hi");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming leaves the text tool editing; the tap at (5, 5) ends editing before the layer
        // is compared.
        assertTrue(textTool.editing);
        tap(5, 5);
        assertFalse(textTool.editing);
        final Bitmap drawn = stage.canvasView.getCanvasSync().layerBase.copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(drawn.sameAs(before));
        // The corner pixel at (5, 145), away from both the text and the tap, stays as it was.
        assertEquals(before.getPixel(5, 145), drawn.getPixel(5, 145));

        controller.pause();
        shadowOf(stage.autoSave.writer.getLooper()).idle();
        // The stage is destroyed and reopened on the same project, so the layer and the font come
        // from what was saved.
        controller.destroy();
        open(projectId);
        assertTrue(stage.canvasView.getCanvasSync().layerBase.sameAs(drawn));
        assertEquals("NotoMono-Regular.ttf",
                ((TextTool) stage.canvasView.getToolManager().getTool(10)).fontUri.getLastPathSegment());
    }

    @Test
    public void copiedSelectionIsPastedAsANewFrame() throws Exception {
        open(newProject());
        click(R.id.brushTool);
        stroke(20, 40, 180, 40);
        click(R.id.lassoTool);
        // The lasso covers x = 10 to 100 of the stroke at y = 40 and leaves its right part
        // outside.
        lasso(10, 20, 100, 60);
        // Closing the lasso switches the active tool to id 8.
        assertEquals(8, stage.canvasView.getToolManager().getActiveToolId());

        final RecyclerView frames = stage.findViewById(R.id.framesTimeline);
        // A long click on the first frame's cell opens the frame menu, where copy enables paste.
        frames.getLayoutManager().findViewByPosition(0).performLongClick();
        stage.frameMenu.menuContainer.findViewById(R.id.action_copy).performClick();
        final View paste = stage.frameMenu.menuContainer.findViewById(R.id.action_paste);
        assertTrue(paste.isEnabled());
        paste.performClick();
        idle();

        assertEquals(2, stage.framesAdapter.frameCount);
        // The pasted frame is a new second frame and becomes the active one.
        assertEquals(1, stage.getActiveFrameNumber());
        final Bitmap pasted = readLayer(stage.framesAdapter.getItemId(1));
        // The stroke was copied inside the lasso; at x = 150, outside it, the new frame is empty.
        assertNotEquals(0, Color.alpha(pasted.getPixel(50, 40)));
        assertEquals(0, Color.alpha(pasted.getPixel(150, 40)));
        // The canvas shows the pasted frame.
        assertTrue(stage.canvasView.getCanvasSync().layerBase.sameAs(pasted));
    }

    @Test
    public void selectionIsFlippedAndRemoved() throws Exception {
        open(newProject());
        click(R.id.brushTool);
        // The stroke covers only x = 20 to 90, so x = 150 starts empty.
        stroke(20, 40, 90, 40);
        click(R.id.lassoTool);
        assertEquals(View.GONE, stage.transformMenu.getVisibility());
        // Closing the lasso shows the transform menu.
        lasso(10, 20, 190, 60);
        assertEquals(View.VISIBLE, stage.transformMenu.getVisibility());

        final Bitmap layer = stage.canvasView.getCanvasSync().layerBase;
        assertEquals(0, Color.alpha(layer.getPixel(150, 40)));
        // Flipping mirrors around the lasso's centre, x = 100, so ink at x = 50 moves to 2 * 100 -
        // 50 = 150 and x = 50 empties; the layer bitmap changes in place, with no idle needed.
        stage.transformMenu.findViewById(R.id.actionHelperFlipH).performClick();
        assertNotEquals(0, Color.alpha(layer.getPixel(150, 40)));
        assertEquals(0, Color.alpha(layer.getPixel(50, 40)));

        // Removing clears the selection's pixels, switches the tool to id 7 and hides the
        // transform menu.
        stage.transformMenu.findViewById(R.id.actionHelperRemove).performClick();
        idle();
        assertEquals(0, Color.alpha(layer.getPixel(150, 40)));
        assertEquals(7, stage.canvasView.getToolManager().getActiveToolId());
        assertEquals(View.GONE, stage.transformMenu.getVisibility());
    }

    @Test
    public void strokeWithTheStraightRulerIsStraight() throws Exception {
        open(newProject());
        click(R.id.brushTool);
        // The rulers menu shows with the brush tool, and the straight ruler starts off.
        assertEquals(View.VISIBLE, stage.rulersMenu.getVisibility());
        final View straight = stage.rulersMenu.findViewById(R.id.actionHelperRulerStraight);
        assertFalse(straight.isActivated());
        straight.performClick();
        assertTrue(straight.isActivated());

        final long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 20, 70);
        // Sixteen moves from x = 30 to 180 alternate between y = 82 and y = 58, a 24 pixel zigzag
        // around y = 70.
        for (int x = 30; x <= 180; x += 10) {
            touch(down + x, MotionEvent.ACTION_MOVE, x, 70 + (x % 20 == 0 ? 12 : -12));
        }
        touch(down + 200, MotionEvent.ACTION_UP, 180, 70);
        final Bitmap layer = stage.canvasView.getCanvasSync().layerBase;
        // Finds the top and bottom inked rows; bottom stays -1 on an empty layer, which the
        // assertion rejects.
        int top = layer.getHeight();
        int bottom = -1;
        for (int y = 0; y < layer.getHeight(); y++) {
            for (int x = 0; x < layer.getWidth(); x++) {
                if (Color.alpha(layer.getPixel(x, y)) != 0) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // A drawn line spanning fewer than 10 rows shows that the ruler held the stroke straight.
        assertTrue(bottom >= top && bottom - top < 10);

        straight.performClick();
        assertFalse(straight.isActivated());
        // Turning the ruler off also turns off the drawing tool's snapEnabled.
        assertFalse(((DrawTool) stage.canvasView.getToolManager().getTool(9)).snapEnabled);
    }

    // Helpers

    static long newProject() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The background matches the 200x150 canvas that readLayer also reads into.
        final Bitmap background = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        return UserDataContract.ProjectContract.createProject(RuntimeEnvironment.getApplication(),
                "Tools", 12, 200, 150, 0, "#ffffff", "color", background, 1);
    }

    /** Opens the stage of the project on a 480x800 screen; the host hands the canvas its surface. */
    void open(long projectId) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(StageActivity.class, StageActivity.createIntent(context, projectId)).setup();
        stage = controller.get();
        final View root = stage.getWindow().getDecorView();
        // A fixed 480x800 layout gives the canvas view a size before surfaceChanged is called with
        // it, as the surface host would.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        stage.canvasView.surfaceChanged(stage.canvasView.getHolder(), PixelFormat.RGBA_8888,
                stage.canvasView.getWidth(), stage.canvasView.getHeight());
        Launch.settle();
        idle();
        // Every later step assumes that loading has finished.
        assertTrue(stage.loadComplete);
    }

    void idle() {
        // Canvas work runs first and the main looper second, so results the canvas posts are
        // delivered in the same call.
        shadowOf(stage.frameController.canvasHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        stage.findViewById(id).performClick();
        idle();
    }

    View panel(int id) {
        // Tool panels are looked up only inside toolsMenu.
        return stage.toolsMenu.findViewById(id);
    }

    ColorPickerPopup openColorPicker() {
        panel(R.id.brushesMenu).findViewById(R.id.toolAlpha).performClick();
        idle();
        return (ColorPickerPopup) stage.getSupportFragmentManager().findFragmentByTag("color_picker");
    }

    /** Picks one of the colours of the picker's preset and confirms it; returns that colour. */
    int pickPreset(int presetId) {
        // Chooses the brush tool first, so the picker opened from its panel sets the brush colour.
        click(R.id.brushTool);
        final View dialog = openColorPicker().getDialog().getWindow().getDecorView();
        dialog.findViewById(presetId).performClick();
        dialog.findViewById(R.id.toolbar).findViewById(R.id.rightButton).performClick();
        idle();
        // The colour is read from the preset button after confirming.
        return ((ColorButton) dialog.findViewById(presetId)).getColor();
    }

    /** Touches the canvas at a canvas position. */
    void touch(long time, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Later events carry the down time, as events of one gesture need.
            downTime = time;
        }
        final float[] point = {x, y};
        // Maps the canvas point to view coordinates: if the matrix scaled by 2 and shifted x by
        // 40, canvas (100, 40) would be touched at (240, 80).
        stage.canvasView.getCanvasSync().canvasState.matrix.mapPoints(point);
        stage.canvasView.onTouchEvent(MotionEvent.obtain(downTime, time, action, point[0], point[1], 0));
    }

    void stroke(float x0, float y0, float x1, float y1) {
        final long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x0, y0);
        // Ten moves at even steps 10 ms apart; from (20, 40) to (180, 40), step 5 is at (100, 40).
        for (int i = 1; i <= 10; i++) {
            touch(down + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10f, y0 + (y1 - y0) * i / 10f);
        }
        touch(down + 120, MotionEvent.ACTION_UP, x1, y1);
    }

    void tap(float x, float y) {
        final long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        touch(down + 50, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    void lasso(float left, float top, float right, float bottom) {
        final long down = SystemClock.uptimeMillis();
        // The path returns to 2 pixels below the starting corner rather than to the corner itself.
        final float[][] corners = {{left, top}, {right, top}, {right, bottom}, {left, bottom}, {left, top + 2}};
        touch(down, MotionEvent.ACTION_DOWN, left, top);
        for (int i = 1; i < corners.length; i++) {
            // Five moves per edge, time-stamped 50 ms per edge plus the step.
            for (int k = 1; k <= 5; k++) {
                touch(down + i * 50 + k, MotionEvent.ACTION_MOVE,
                        corners[i - 1][0] + (corners[i][0] - corners[i - 1][0]) * k / 5f,
                        corners[i - 1][1] + (corners[i][1] - corners[i - 1][1]) * k / 5f);
            }
        }
        touch(down + 400, MotionEvent.ACTION_UP, left, top + 2);
        idle();
    }

    Bitmap readLayer(long frameId) {
        final FramesManager reader = new FramesManager();
        reader.setProjectPath(FileManager.getProjectDir(stage, stage.projectId).getAbsolutePath());
        // Sized to the project's 200x150 canvas; the assertion fails if the frame's active layer
        // has no file.
        final Bitmap read = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        assertTrue(reader.loadFrameLayer(frameId, stage.layersManager.getActiveLayerId(), read));
        return read;
    }

    String projectField(String column) {
        final android.database.Cursor cursor = UserDataContract.ProjectContract.queryProject(stage,
                stage.projectId, new String[] {column});
        try {
            assertTrue(cursor.moveToFirst());
            // Read as a string so that toolsState can be checked as text.
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}
