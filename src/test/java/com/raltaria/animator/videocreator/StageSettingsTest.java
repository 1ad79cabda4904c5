/*
 * Robolectric tests of the onion skin and grid dialogs reached from rows 2 and 3 of the stage's
 * more menu. openMenuDialog opens a dialog by row and fragment tag and lays out its window. seek
 * drags a seek bar with touch events computed from that layout, and the dialog's left button
 * confirms. The tests then read the canvas, the project and UserSettings; the onion test first
 * draws on three frames so that layerTop shows the earlier ones.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.raltaria.animator.videocreator.canvas.bitmap.PlaybackSettings;
import com.raltaria.animator.videocreator.features.AppFeature;
import com.raltaria.animator.videocreator.prefs.UserSettings;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Collections;

/**
 * The onion skin and grid dialogs of the stage's more menu: what is chosen there reaches the
 * canvas, the project and the user's defaults.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageSettingsTest {

    @Test
    public void onionSettingsShowTwoEarlierFramesAtTheChosenOpacity() throws Exception {
        final StageActivity stage = StageScreen.open();
        // Strokes at x = 10 and x = 30 on the first two frames; each call returns its darkest
        // canvas pixel, where the onion skin is read later.
        final Point first = StageScreen.stroke(stage, 10);
        stage.onAddFrameClick();
        StageScreen.settle(stage);
        final Point second = StageScreen.stroke(stage, 30);
        stage.onAddFrameClick();
        StageScreen.settle(stage);
        StageScreen.stroke(stage, 50);
        // layerTop holds the onion skin, and this same bitmap is read again after the settings
        // change.
        final Bitmap onion = stage.canvasView.getCanvasSync().layerTop;
        // With the default of one earlier frame (progress 1 below), the frame two back is not
        // shown and its point stays white.
        assertEquals(Color.WHITE, onion.getPixel(first.x, first.y));

        View dialog = openMenuDialog(stage, 2, "onion_settings");
        View before = dialog.findViewById(R.id.beforeFramesOptions);
        // Without the onion settings feature a change goes back and the premium screen opens.
        seek(before.findViewById(R.id.framesSeek), 2);
        // The progress is still 1, so the drag to 2 was undone.
        assertEquals(1, ((SeekBar) before.findViewById(R.id.framesSeek)).getProgress());
        assertEquals(ActivityPremiumFeatures.class.getName(),
                shadowOf(stage).getNextStartedActivity().getComponent().getClassName());

        // Unlocking the feature's sku lets the same drags take effect.
        AppFeature.setUnlockedSkus(Collections.singleton(AppFeature.FEATURE_ONION_SETTINGS.sku));
        before.findViewById(R.id.framesExpand).performClick();
        // The expand is animated; framing, idling one second and framing twice more lets the
        // section reach its final size, which seek reads its coordinates from.
        StageScreen.frame(dialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StageScreen.frame(dialog);
        StageScreen.frame(dialog);
        seek(before.findViewById(R.id.framesSeek), 2);
        seek(before.findViewById(R.id.startOpacitySeek), 80);
        seek(before.findViewById(R.id.endOpacitySeek), 40);
        dialog.findViewById(R.id.leftButton).performClick();
        StageScreen.settle(stage);

        // Two earlier frames are stored on the project, and the end opacity of 40 is kept as the
        // user's default of 0.4.
        assertEquals(2, stage.project.onionSettings.before.frameCount);
        assertEquals(0.4f, UserSettings.getOnionSettings(false).before.endOpacity, 0.001f);
        // The frame before at 80%, the one before it at 40%, over the white background.
        final int near = Color.red(onion.getPixel(second.x, second.y));
        final int far = Color.red(onion.getPixel(first.x, first.y));
        assertTrue(near + " < " + far + " < 255", near < far && far < 255);
    }

    @Test
    public void gridSettingsReachTheCanvasAndAreKept() throws Exception {
        final StageActivity stage = StageScreen.open();
        View dialog = openMenuDialog(stage, 3, "grid_settings");
        // Moving a slider turns the grid on.
        seek(dialog.findViewById(R.id.lineOpacity), 80);
        seek(dialog.findViewById(R.id.horLineSpacing), 6);
        seek(dialog.findViewById(R.id.verLineSpacing), 2);
        dialog.findViewById(R.id.leftButton).performClick();
        StageScreen.settle(stage);

        final PlaybackSettings canvasGrid = stage.canvasView.getGridSettings();
        assertEquals(0.8f, canvasGrid.thumbnailScale, 0.001f);
        assertEquals(16, canvasGrid.thumbnailHeight);
        assertEquals(12, canvasGrid.thumbnailWidth);
        // The grid is on for the project and as the user's default, and the spacing is saved too.
        assertTrue(stage.project.gridEnabled);
        assertTrue(UserSettings.isGridEnabled(false));
        assertEquals(16, UserSettings.getGridSettings(false).thumbnailHeight);
    }

    /** Picks the more menu row and returns the window of the dialog it opens, laid out. */
    private static View openMenuDialog(StageActivity stage, int row, String tag) throws Exception {
        stage.findViewById(R.id.actionMore).performClick();
        // The menu item at the given row opens a dialog fragment under the given tag once the
        // stage settles.
        stage.moreMenu.performItemClick(row);
        StageScreen.settle(stage);
        final View window = ((DialogFragment) stage.getSupportFragmentManager().findFragmentByTag(tag))
                .getDialog().getWindow().getDecorView();
        // Laid out and drawn once so that its seek bars have widths to aim at.
        StageScreen.frame(window);
        return window;
    }

    /** Drags the seek bar's thumb to progress. */
    private static void seek(View view, int progress) {
        final SeekBar bar = (SeekBar) view;
        final float span = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // The thumb's x is paddingLeft + span * progress / max; with a width of 300, padding of 20
        // on each side and a max of 100, progress 80 is at 20 + 260 * 0.8 = 228.
        final float from = bar.getPaddingLeft() + span * bar.getProgress() / bar.getMax();
        final float to = bar.getPaddingLeft() + span * progress / bar.getMax();
        final float y = bar.getHeight() / 2f;
        StageScreen.touch(bar, MotionEvent.ACTION_DOWN, from, y);
        // A 40 px first step toward the target lets a bar that waits for movement past the touch
        // slop begin its drag before the move that lands on the target.
        StageScreen.touch(bar, MotionEvent.ACTION_MOVE, from + (to > from ? 40 : -40), y);
        StageScreen.touch(bar, MotionEvent.ACTION_MOVE, to, y);
        StageScreen.touch(bar, MotionEvent.ACTION_UP, to, y);
    }
}
