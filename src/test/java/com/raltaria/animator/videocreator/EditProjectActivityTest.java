/*
 * Exercises the project editor opened from the home screen's fab. It covers the fps and background
 * pickers, the empty-name check, the saved project row, and the custom canvas size panel with its
 * premium gate, range and parity errors and ratio lock. openEditor gets home as a returning user
 * and builds the editor from the fab's started intent. panel opens one picker and returns the
 * container that holds it. A picker's rightButton applies its choice to the editor's projectState
 * and the toolbar button's label, and Save writes that state as a project before starting the
 * stage.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.raltaria.animator.videocreator.features.AppFeature;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

/**
 * The project editor as the home screen's + button opens it: its pickers apply their choice and
 * Create opens the stage on the new project.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProjectActivityTest {

    /**
     * The fab only records a started intent, so the editor is built from that intent and settled
     * before use.
     */
    private static EditProjectActivity openEditor() throws Exception {
        ActivityHome home = (ActivityHome) Launch.openReturning();
        home.findViewById(R.id.fab).performClick();
        Intent editor = shadowOf(home).getNextStartedActivity();
        EditProjectActivity activity = Robolectric.buildActivity(EditProjectActivity.class, editor).setup().get();
        Launch.settle();
        return activity;
    }

    /** The picker that the editor has open, its toolbar's done button and its views. */
    private static View panel(EditProjectActivity editor, int button) throws Exception {
        // Clicking the toolbar button opens its picker in fragment_container; callers look up the
        // picker's views and its rightButton inside the returned view.
        editor.findViewById(button).performClick();
        Launch.settle();
        return editor.findViewById(R.id.fragment_container);
    }

    @Test
    public void createFlowOpensTheStageOnTheNewProjectWithThePickedValues() throws Exception {
        EditProjectActivity editor = openEditor();

        View fps = panel(editor, R.id.actionFps);
        ((NumberPicker) fps.findViewById(R.id.fpsPicker)).setValue(24);
        fps.findViewById(R.id.rightButton).performClick();
        // Done writes the picked value back into the fps button's label.
        assertEquals("24 fps", ((Button) editor.findViewById(R.id.actionFps)).getText().toString());

        View backgrounds = panel(editor, R.id.actionBackground);
        RecyclerView presets = backgrounds.findViewById(R.id.list);
        // Position 1 is the day_sky preset, as the saved backgroundData shows. The tap alone
        // applies it, with no done button pressed.
        presets.findViewHolderForAdapterPosition(1).itemView.performClick();
        Launch.settle();

        // Save with an empty name puts the error on the name field and starts nothing.
        editor.findViewById(R.id.actionSave).performClick();
        assertEquals(editor.getString(R.string.error_empty_project_name),
                ((EditText) editor.findViewById(R.id.projectName)).getError().toString());
        assertNull(shadowOf(editor).getNextStartedActivity());

        ((EditText) editor.findViewById(R.id.projectName)).setText("Walk cycle");
        editor.findViewById(R.id.actionSave).performClick();
        Launch.settle();

        Intent stage = shadowOf(editor).getNextStartedActivity();
        assertEquals(StageActivity.class.getName(), stage.getComponent().getClassName());
        // The stage receives the new project's id as the projectId extra, and 0 is read if the
        // extra is absent.
        long projectId = stage.getLongExtra("projectId", 0);
        Cursor row = UserDataContract.ProjectContract.queryProject(editor, projectId,
                new String[] {"name", "fps", "canvasWidth", "backgroundType", "backgroundData"});
        assertTrue(row.moveToFirst());
        assertEquals("Walk cycle", row.getString(0));
        assertEquals(24, row.getInt(1));
        // The canvas size was not changed, so the stored width must equal whatever preset the
        // editor state holds.
        assertEquals(editor.projectState.canvasPreset.width, row.getInt(2));
        assertEquals("preset", row.getString(3));
        assertEquals("scenes/day_sky.png", row.getString(4));
        row.close();
        // After starting the stage the editor finishes itself.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void customCanvasSizeMustBeEvenAndInRangeAndKeepsTheRatio() throws Exception {
        EditProjectActivity editor = openEditor();
        View sizes = panel(editor, R.id.actionCanvasSize);
        TextInputLayout width = sizes.findViewById(R.id.widthEdit);
        TextInputLayout height = sizes.findViewById(R.id.heightEdit);
        View done = sizes.findViewById(R.id.rightButton);

        // Without the custom canvas feature an edit is undone and the premium screen opens.
        String before = width.getEditText().getText().toString();
        width.getEditText().setText("640");
        assertEquals(before, width.getEditText().getText().toString());
        assertEquals(ActivityPremiumFeatures.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        // With the custom canvas sku unlocked, edits stand and each text change is validated at
        // once.
        AppFeature.setUnlockedSkus(Collections.singleton(AppFeature.FEATURE_CUSTOM_CANVAS.sku));
        // 99 is below the allowed range and 2000 is above it. Each puts its error on the width
        // field and leaves done disabled; an empty field has its own message.
        width.getEditText().setText("99");
        assertEquals(editor.getString(R.string.canvas_size_custom_too_small_error_label), width.getError());
        assertFalse(done.isEnabled());
        width.getEditText().setText("2000");
        assertEquals(editor.getString(R.string.canvas_size_custom_too_large_error_label), width.getError());
        width.getEditText().setText("");
        assertEquals(editor.getString(R.string.canvas_size_custom_empty_error_label), width.getError());

        // The ratio lock is on: 640 wide keeps 854 x 480's ratio.
        width.getEditText().setText("640");
        // With the lock on, height follows width: 640 * 480 / 854 is about 359.7, and the field
        // shows the even value 360.
        assertEquals("360", height.getEditText().getText().toString());
        assertNull(width.getError());
        assertTrue(done.isEnabled());

        // Switching the lock off makes height editable alone, so width stays 640. The odd 361 gets
        // the odd-value error before 360 is restored.
        sizes.findViewById(R.id.ratioLock).performClick();
        height.getEditText().setText("361");
        assertEquals(editor.getString(R.string.canvas_size_custom_odd_value_error_label), height.getError());
        assertEquals("640", width.getEditText().getText().toString());
        height.getEditText().setText("360");

        // Done stores 640x360 in projectState, and the button shows it through the
        // canvas_size_preset_custom format.
        done.performClick();
        Launch.settle();
        assertEquals(640, editor.projectState.canvasPreset.width);
        assertEquals(360, editor.projectState.canvasPreset.height);
        assertEquals(editor.getString(R.string.canvas_size_preset_custom, 640, 360),
                ((Button) editor.findViewById(R.id.actionCanvasSize)).getText().toString());
    }
}
