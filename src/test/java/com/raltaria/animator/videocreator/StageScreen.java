/*
 * Test helpers that create a white 64x48 project at 12 fps, open StageActivity on it and let its
 * canvas looper and main looper run out. Tests call open first, then add frames, draw strokes or
 * send touches. They call layOut or frame before looking up views, because view positions and
 * RecyclerView view holders exist only after a layout pass. touch stamps each event with the
 * current uptime, so gaps between events come only from the clock advancing between calls.
 */
package com.raltaria.animator.videocreator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.raltaria.animator.videocreator.provider.UserDataContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/** The stage of a new 64x48 project at 12 fps, and the user's touches on it, for the stage tests. */
final class StageScreen {

    private StageScreen() {
    }

    static StageActivity open() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Bitmap background = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        final long projectId = UserDataContract.ProjectContract.createProject(RuntimeEnvironment.getApplication(),
                "Walk cycle", 12, 64, 48, 0, "#ffffff", "color", background, 1);
        final StageActivity stage = Robolectric.buildActivity(StageActivity.class,
                StageActivity.createIntent(RuntimeEnvironment.getApplication(), projectId)).setup().get();
        settle(stage);
        return stage;
    }

    /** Lets the canvas thread and the posted results run. */
    static void settle(StageActivity stage) throws InterruptedException {
        // Three rounds, because work finished on one thread can queue more on the other; the main
        // looper is drained last so that results posted to the UI are delivered.
        for (int i = 0; i < 3; i++) {
            Launch.settle();
            shadowOf(stage.frameController.canvasHandler.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds frames through the timeline's Add cell, as a user taps it, count times. */
    static void addFrames(StageActivity stage, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            final int frames = stage.framesAdapter.frameCount;
            // Adapter position frames, one past the last frame, is scrolled to and laid out first,
            // so the Add cell is bound and findViewHolderForItemId, which finds only laid-out
            // holders, returns it.
            stage.timeline.framesTimeline.scrollToPosition(frames);
            layOut(stage);
            // The Add cell is found by its fixed item id, Long.MIN_VALUE + 2.
            stage.timeline.framesTimeline.findViewHolderForItemId(Long.MIN_VALUE + 2).itemView.performClick();
            // The add completes through the canvas looper and the main looper, so both are drained
            // until the frame count grows.
            while (stage.framesAdapter.frameCount == frames) {
                Thread.sleep(5);
                shadowOf(stage.frameController.canvasHandler.getLooper()).idle();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Lets the track list's change animations end, then lays the stage out at 480x800. */
    static void layOut(StageActivity stage) {
        // Advancing the main looper's clock by one second lets posted animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = stage.getWindow().getDecorView();
        // Exact specs fix the size at 480x800 whatever screen is configured.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /** A pencil stroke down the canvas at x; returns its darkest point in canvas pixels. */
    static Point stroke(StageActivity stage, float x) throws InterruptedException {
        stage.canvasView.getToolManager().setActiveTool(9);
        touch(stage.canvasView, MotionEvent.ACTION_DOWN, x, 10);
        // Seven moves at y = 14 to 38 in view pixels, then the lift at y = 40.
        for (int y = 14; y <= 40; y += 4) {
            touch(stage.canvasView, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(stage.canvasView, MotionEvent.ACTION_UP, x, 40);
        settle(stage);
        final Bitmap drawn = stage.canvasView.getCanvasSync().layerBase;
        final Point ink = new Point(-1, -1);
        // Only a strictly greater alpha moves the point, so among equally opaque pixels the first
        // in row order wins; a layer with no ink leaves (-1, -1).
        for (int y = 0, most = 0; y < drawn.getHeight(); y++) {
            for (int i = 0; i < drawn.getWidth(); i++) {
                if (Color.alpha(drawn.getPixel(i, y)) > most) {
                    most = Color.alpha(drawn.getPixel(i, y));
                    ink.set(i, y);
                }
            }
        }
        return ink;
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, so a gesture's pace comes only from clock changes
        // between calls.
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Lays out and draws the window once, as the next display frame would. */
    static void frame(View root) {
        // Re-measures at the root's current size, so the root must already have been laid out; a
        // zero size would make createBitmap throw.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
