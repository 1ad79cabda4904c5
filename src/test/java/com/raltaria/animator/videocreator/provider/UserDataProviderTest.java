/*
 * Tests the project content provider through the UserDataContract helpers on a Robolectric
 * application. Each test builds a project with createProject, which records the id in created; the
 * @After method then deletes every recorded project through the content resolver, so clones must
 * be recorded too. The tests check a new project's row, files and first frame, then frame order
 * through append, move, remove and undo, then output settings that carry over to a clone.
 * frameOrder reads the frame ids in the provider's query order, and the order assertions compare
 * against it.
 */
package com.raltaria.animator.videocreator.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.SparseArray;

import com.raltaria.animator.videocreator.database.ProjectCursorLoader;
import com.raltaria.animator.videocreator.files.FileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserDataProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Ids of every project a test makes, clones included, for removeProjects to delete after the
     * test.
     */
    private final List<Long> created = new ArrayList<>();

    /**
     * Makes a 64 x 48 project with a solid yellow background bitmap and records its id. The width
     * passed here is the 64 that the first test reads back as canvasWidth.
     */
    private long createProject(String name) {
        Bitmap background = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.YELLOW);
        long projectId = UserDataContract.ProjectContract.createProject(context, name, 12, 64, 48, 0,
                "#ffff00", "color", background, 1);
        created.add(projectId);
        return projectId;
    }

    // The project database is a process-wide singleton that outlives each test's application, so
    // the projects made here are removed again through the provider.
    @After
    public void removeProjects() {
        for (long projectId : created) {
            // Each delete must report exactly one row. The frame count of zero afterwards shows
            // that the project's frames went with it.
            assertEquals(1, context.getContentResolver().delete(ContentUris.withAppendedId(
                    UserDataContract.ProjectContract.projectsUri, projectId), null, null));
            assertEquals(0, UserDataContract.FrameDataStore.getFrameCount(context, projectId));
        }
    }

    private List<Long> frameOrder(long projectId) {
        List<Long> ids = new ArrayList<>();
        // Only _id is asked for, so column 0 is the frame id, and the list keeps the cursor's row
        // order.
        Cursor cursor = UserDataContract.FrameDataStore.queryFrames(context,
                new String[]{"_id"}, projectId, false);
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void projectCreatedThroughProviderHasRowFirstFrameAndIsLoaded() {
        long projectId = createProject("Walk cycle");
        assertTrue(projectId > 0);

        Cursor project = UserDataContract.ProjectContract.queryProject(context, projectId,
                new String[]{"name", "canvasWidth", "layersState"});
        assertTrue(project.moveToFirst());
        assertEquals("Walk cycle", project.getString(0));
        assertEquals(64, project.getInt(1));
        // Only checks that a layer state was stored, not its contents.
        assertTrue(project.getString(2).length() > 0);
        project.close();
        // The background went to the project folder and the cover was composed from it.
        assertTrue(FileManager.getLayerDirInProject(FileManager.getProjectsDir(context), projectId, 1).exists());
        assertTrue(FileManager.getProjectCoverFile(FileManager.getProjectsDir(context), projectId).exists());

        // Calling loadInBackground directly runs the query on the test thread. The one row it
        // returns is the first frame that project creation adds.
        ProjectCursorLoader loader = new ProjectCursorLoader(context, new String[]{"_id"}, projectId, null);
        Cursor frames = (Cursor) loader.loadInBackground();
        assertEquals(1, frames.getCount());
        frames.close();
    }

    @Test
    public void framesKeepTheirOrderThroughInsertMoveRemoveAndUndo() {
        long projectId = createProject("Order");
        long first = frameOrder(projectId).get(0);
        // The three new frames come back keyed 1 to 3, and the next assertion shows they were
        // added after the first frame.
        SparseArray<Long> added = UserDataContract.FrameDataStore.getFrameIds(context, projectId, -1, 3);
        long a = added.get(1), b = added.get(2), c = added.get(3);
        assertEquals(List.of(first, a, b, c), frameOrder(projectId));

        // Move frame c to the front.
        SparseArray<Long> moved = new SparseArray<>();
        // Key 3 is c's position in [first, a, b, c]. Saving with target 0 gives [c, first, a, b].
        moved.put(3, c);
        assertTrue(UserDataContract.FrameDataStore.saveFrames(context, projectId, moved, 0));
        assertEquals(List.of(c, first, a, b), frameOrder(projectId));

        // Remove frames first and a (kept hidden for undo), then undo the removal.
        SparseArray<Long> removed = new SparseArray<>();
        // Keys 1 and 2 are the positions of first and a in [c, first, a, b].
        removed.put(1, first);
        removed.put(2, a);
        long[] emptyFrame = new long[1];
        assertTrue(UserDataContract.FrameDataStore.saveFramesWithLayers(context, projectId, removed,
                false, false, emptyFrame));
        assertEquals(List.of(c, b), frameOrder(projectId));
        // The same positions and ids, with the frame id that saveFramesWithLayers wrote into
        // emptyFrame, put both frames back where they were.
        assertTrue(UserDataContract.FrameDataStore.saveFrame(context, projectId, removed, emptyFrame[0]));
        assertEquals(List.of(c, first, a, b), frameOrder(projectId));
        // Four frames, not six, shows that undo restored the hidden frames rather than adding
        // copies.
        assertEquals(4, UserDataContract.FrameDataStore.getFrameCount(context, projectId));
    }

    @Test
    public void clonedProjectKeepsTheOutputSettings() {
        long projectId = createProject("Source");
        ContentValues output = new ContentValues();
        output.put("outputSizePreset", 2);
        output.put("outputFormat", 1);
        output.put("outputWidth", 640);
        output.put("outputHeight", 360);
        output.put("outputScaleType", 1);
        assertTrue(UserDataContract.ProjectContract.updateProject(context, projectId, output));

        // Inserting on cloneUri with the source id appended clones that project, and the returned
        // Uri carries the clone's id.
        Uri clone = context.getContentResolver().insert(
                ContentUris.withAppendedId(UserDataContract.ProjectContract.cloneUri, projectId), null);
        long cloneId = ContentUris.parseId(clone);
        created.add(cloneId);

        Cursor cursor = UserDataContract.ProjectContract.queryProject(context, cloneId, new String[]{
                "outputSizePreset", "outputFormat", "outputWidth", "outputHeight", "outputScaleType"});
        assertTrue(cursor.moveToFirst());
        // Joining the five columns into one string lets a single assertion show every field when
        // it fails.
        assertEquals("2 1 640x360 1", cursor.getInt(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2)
                + "x" + cursor.getInt(3) + " " + cursor.getInt(4));
        cursor.close();
    }
}
