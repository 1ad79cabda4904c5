/*
 * Keeps the frame rows of one project in framesTable in order and numbered, and deletes their
 * image files from the project's layer directories. Rows with state 1 are hidden: every count,
 * lookup and renumbering query here skips them. Rows with frameType 1 are padding frames, numbered
 * after the real frames of frameType 0 to fill the project out to a frame count. Every method that
 * opens a transaction first checks db.inTransaction(); when the caller already holds one, the
 * method neither begins, marks nor ends it, so nested calls such as setProjectFrameCount share the
 * caller's transaction. The editing methods other than moveProjectFrames end by calling
 * setProjectFrameCount with the visible count read before the edit, which adds or trims padding to
 * restore that total where it can.
 */
package com.raltaria.animator.videocreator.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.bravetro.fclib.Common;
import com.raltaria.animator.videocreator.files.FileManager;

import java.io.File;
import java.io.FilenameFilter;

// Helpers working on the frames table of a project.
final class FramesHelper {

    /**
     * Counts the project's rows that are not hidden, padding included. This is the visible total
     * that the editing methods hand back to setProjectFrameCount at their end.
     */
    public static int countFrames(SQLiteDatabase db, long projectId) {
        Cursor cursor = null;
        int count = 0;
        try {
            String rawQuery = "SELECT COUNT(*) FROM framesTable WHERE projectId=" + projectId + " AND state!=1";
            cursor = db.rawQuery(rawQuery, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }
        return count;
    }

    /**
     * Counts only the visible padding rows; insertInterpolatedFrames subtracts this from
     * countFrames to get the number of real frames.
     */
    private static int countPaddingFrames(SQLiteDatabase db, long projectId) {
        Cursor cursor = null;
        int paddingFrameCount = 0;
        try {
            String query = "SELECT COUNT(*) FROM framesTable WHERE projectId=" + projectId
                    + " AND frameType=1 AND state!=1";

            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst())
                paddingFrameCount = cursor.getInt(0);
        }finally {
            if (null != cursor){
                cursor.close();
            }
        }

        return paddingFrameCount;
    }

    /**
     * Returns a cursor over the visible rows ordered by frameNumber. With symbolic true, padding
     * frames are included; otherwise only real frames are. The caller owns the cursor and must
     * close it.
     */
    public static Cursor queryFrames(SQLiteDatabase db, String[] projectionIn, long projectId, boolean symbolic) {
        String selection = "";
        if (symbolic) {
            selection = "projectId=" + projectId + " AND state!=1";
        } else {
            selection = "projectId=" + projectId + " AND frameType=0 AND state!=1";
        }
        return db.query("framesTable", projectionIn, selection, null, null, null, "frameNumber");
    }

    /**
     * Returns the _id of the visible row at frameNumber, or 0 when no visible row has that number;
     * if several match, the first row the cursor yields is used.
     */
    public static long getFrameId(SQLiteDatabase db, long projectId, int frameNumber) {
        Cursor cursor = null;
        long frameId = 0;
        try {
            String query = "SELECT _id FROM framesTable WHERE projectId=" + projectId
                    + " AND state!=1 AND frameNumber=" + frameNumber;
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                frameId = cursor.getLong(0);
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }

        return frameId;
    }

    // Pads or trims the project's padding frames to reach newCount and returns how many frames were added or removed.
    public static int setProjectFrameCount(SQLiteDatabase db, long projectId, int newCount) {
        String tableSelection;
        ContentValues contentValues;
        boolean result = true;
        int changedFrames = 0;
        // Read before any work. When a caller's transaction is open, this method only adds its
        // statements to it, and commit or rollback stays with that caller.
        boolean wrappingTransaction = db.inTransaction();

        int frameCount = countFrames(db, projectId);

        if (frameCount == newCount) {
            return 0;
        }

        if (!wrappingTransaction)
            db.beginTransaction();

        try {
            if (frameCount < newCount) {
                // Growing: with 5 visible frames and newCount 8, three padding rows numbered 5, 6
                // and 7 are inserted and 3 is returned.
                changedFrames = newCount - frameCount;
                // One ContentValues is reused for every row; only frameNumber changes per insert,
                // and state is left unset.
                contentValues = new ContentValues();
                contentValues.put("projectId", projectId);
                contentValues.put("dateCreated", System.currentTimeMillis());
                contentValues.put("frameType", 1);
                for (int i = 0; i < changedFrames; i++) {
                    contentValues.put("frameNumber", frameCount + i);
                    long frameId = db.insert("framesTable", null, contentValues);
                    // db.insert returns -1 on failure. Stopping at the first failure and reporting
                    // 0 leaves an owned transaction unmarked, so the rows already inserted roll
                    // back.
                    if (0 >= frameId) {
                        result = false;
                        Log.e("FramesHelper", "updateProjectFrameCount() -> insert frame failed!");
                        break;
                    }
                }
                if (!result)
                    changedFrames = 0;
            } else {
                // Shrinking deletes only padding rows numbered at or above newCount, hidden or
                // not, and never real frames. Example: frames 0-9 with padding at 6-9 and newCount
                // 7 deletes 7, 8 and 9 and returns 3. When fewer padding rows lie that high, the
                // visible count stays above newCount.
                tableSelection = "projectId=" + projectId + " AND frameType=1 AND frameNumber>=" + newCount;
                changedFrames = db.delete("framesTable", tableSelection, null);
                // Deleting nothing counts as failure: an owned transaction is not marked
                // successful and 0 is returned.
                if (changedFrames <= 0) {
                    result = false;
                    Log.e("FramesHelper", "updateProjectFrameCount() -> failed to remove one of the frames!");
                }
            }

            if (result && !wrappingTransaction)
                db.setTransactionSuccessful();
        } finally {
            if (!wrappingTransaction)
                db.endTransaction();
        }

        return changedFrames;
    }

    /**
     * Turns the visible padding rows numbered 0..limit into real frames and returns how many rows
     * changed; it opens no transaction of its own. insertProjectFrames calls it so that no padding
     * row is left numbered before the new real frames.
     */
    public static int convertPaddingFrames(SQLiteDatabase db, long projectId, int limit) {
        String table = "framesTable";
        ContentValues contentValues = new ContentValues();
        contentValues.put("frameType", 0);
        String whereClause = "projectId=" + projectId + " AND state!=1 AND frameType=1 AND frameNumber<=" + limit;
        return db.update(table, contentValues, whereClause, null);

    }

    /**
     * Insert frames to project.
     */
    public static SparseArray<Long> insertProjectFrames(SQLiteDatabase db, long projectId, int toPosition, int framesCount) {
        // Stays null unless the insert goes through; null is what the caller gets on any failure.
        SparseArray<Long> framesIds = null;
        boolean result = true;
        long frameId;
        ContentValues contentValues;
        int currentFrameCount;
        long dateCreated = System.currentTimeMillis();
        boolean wrappingTransaction = db.inTransaction();

        contentValues = new ContentValues();
        contentValues.put("projectId", projectId);
        contentValues.put("frameType", 0);
        contentValues.put("dateCreated", dateCreated);

        if (!wrappingTransaction)
            db.beginTransaction();

        try {
            // Counted inside the transaction, so the range check and the final trim use the same
            // number.
            currentFrameCount = countFrames(db, projectId);

            // toPosition must lie in -1..currentFrameCount, and -1 appends after the last visible
            // frame. An out-of-range value leaves result false, so nothing is written and null is
            // returned.
            if (-1 > toPosition || currentFrameCount < toPosition) {
                Log.e("FramesHelper", "insertProjectFrames() -> Invalid toPosition=" + toPosition);
                result = false;
            } else if (-1 == toPosition) {
                toPosition = currentFrameCount;
            }

            if (result) {
                // Padding frames before the insert position become real frames.
                if (toPosition > 0)
                    convertPaddingFrames(db, projectId, (toPosition - 1));

                int newFramesCount = framesCount;
                // Now settle inserting the frames.
                String query = "UPDATE framesTable SET frameNumber=frameNumber+" + newFramesCount
                        + " WHERE projectId=" + projectId
                        + " AND state!=1 AND frameNumber>=" + toPosition;
                // One statement moves every visible row at or after toPosition up by framesCount,
                // which frees the numbers toPosition..toPosition+framesCount-1 for the new rows.
                db.execSQL(query);
                framesIds = new SparseArray<>(newFramesCount);
                // Example: frames 0-5 are real and 6-9 are padding, and 2 frames go in at position
                // 3. Rows 3-9 move to 5-11, the new real rows get 3 and 4, and the map returned is
                // {3: id, 4: id}.
                for (int i = 0; i < newFramesCount; i++) {
                    int frameNumber = i + toPosition;
                    contentValues.put("frameNumber", frameNumber);
                    frameId = db.insert("framesTable", null, contentValues);
                    if (0 < frameId) {
                        // Frame numbers rise with i, so append keeps the SparseArray sorted by
                        // key.
                        framesIds.append(frameNumber, frameId);
                    } else {
                        result = false;
                        Log.e("FramesHelper", "insertProjectFrames() -> failed to insert a frame to db!");
                        break;
                    }
                }
            }

            if (result) {
                // Trims back to the count read before the insert by deleting padding rows at or
                // above it. In the example, padding rows 10 and 11 go, leaving 10 visible frames.
                // When no padding lies that high, nothing is trimmed and the project grows; the
                // return value is not checked.
                setProjectFrameCount(db, projectId, currentFrameCount);
            }

            if (result && !wrappingTransaction)
                db.setTransactionSuccessful();
            // An owned transaction then rolls back. Under a caller's transaction, any rows already
            // written stay until that caller commits or rolls back.
            if (!result)
                framesIds = null;
        } finally {
            if (!wrappingTransaction) {
                db.endTransaction();
            }
        }

        return framesIds;
    }

    /**
     * Spreads the real frames of the project apart by framesPerTween + 1 and inserts framesPerTween
     * frames right after each of them.
     */
    public static SparseArray<Long> insertInterpolatedFrames(SQLiteDatabase db, long projectId, int framesPerTween) {
        SparseArray<Long> interpolatedFrames = null;
        // Inserted frames per tween
        int ifpt = framesPerTween;
        // Spacing between consecutive real frames after interpolation: each real frame plus the
        // framesPerTween frames that follow it.
        int jumpFactor = ifpt + 1;
        long frameId;
        boolean result = true;
        ContentValues cv = new ContentValues();
        int currentFrameCount;
        boolean wrappingTransaction = db.inTransaction();

        if (!wrappingTransaction)
            db.beginTransaction();

        try {
            currentFrameCount = countFrames(db, projectId);
            // With no visible frames nothing is written, and null is returned with the transaction
            // left unmarked.
            if (currentFrameCount > 0) {
                // Get real frame count.
                int frameCount = currentFrameCount - countPaddingFrames(db, projectId);
                // Remove the padding frames before the real frames get renumbered.
                deletePaddingFrames(db, projectId);
                // Example: 3 real frames numbered 0, 1 and 2 with framesPerTween 2 give jumpFactor
                // 3, and the real frames become 0, 3 and 6. The multiplication relies on the real
                // frames being numbered 0..frameCount-1 beforehand.
                String query = "UPDATE framesTable SET frameNumber=frameNumber*" + jumpFactor
                        + " WHERE projectId=" + projectId + " AND frameType=0 AND state!=1";

                db.execSQL(query);

                cv.put("projectId", projectId);
                cv.put("frameType", 0);
                cv.put("dateCreated", System.currentTimeMillis());

                // A run of framesPerTween frames follows every real frame, the last one included.
                // With 3 real frames and 2 per tween that is 6 rows ending at 8, so the numbers
                // run unbroken from 0 to frameCount*jumpFactor-1. A framesPerTween of 0 inserts
                // nothing and leaves the numbers as they were.
                int framesCount = frameCount * ifpt;
                interpolatedFrames = new SparseArray<>(framesCount);

                for (int i = 0; i < framesCount; i++) {
                    // framesPerTween frames are inserted right after each renumbered real frame.
                    // Continuing the example, the inserted frames get numbers 1, 2, 4, 5, 7 and 8.
                    int frameNumber = ((i / ifpt) * jumpFactor) + (i % ifpt) + 1;
                    cv.put("frameNumber", frameNumber);
                    frameId = db.insert("framesTable", null, cv);
                    if (0 < frameId) {
                        interpolatedFrames.append(frameNumber, frameId);
                    } else {
                        // A failed insert is not logged here; the method returns null and an owned
                        // transaction rolls back.
                        result = false;
                        break;
                    }
                }

                if (result) {
                    // Adds padding back up to the starting count when interpolation left fewer
                    // visible frames. Example: 3 real plus 7 padding frames become 9 frames, so
                    // one padding row numbered 9 is added. When more frames result, nothing can be
                    // trimmed, because all padding was deleted above.
                    setProjectFrameCount(db, projectId, currentFrameCount);
                }

                if (result && !wrappingTransaction)
                    db.setTransactionSuccessful();
                if (!result)
                    interpolatedFrames = null;
            }
        } finally {
            if (!wrappingTransaction)
                db.endTransaction();
        }

        return interpolatedFrames;
    }

    /**
     * Moves the given frames so that they start at newPos.
     */
    public static boolean moveProjectFrames(SQLiteDatabase db, long projectId, SparseArray<Long> movedFrames, int newPos) {
        boolean result = true;
        ContentValues cv;
        boolean wrappingTransaction = db.inTransaction();
        int movedFramesCount = movedFrames.size();

        cv = new ContentValues();

        if (!wrappingTransaction)
            db.beginTransaction();

        try {
            // Hide the moved frames first
            cv.put("state", 1);

            // Hiding takes the moved rows out of the renumbering query below. An id that matches
            // no row stops the move and returns false.
            for (int i = 0; i < movedFramesCount; i++) {
                String where = "_id=" + movedFrames.valueAt(i);
                if (db.update("framesTable", cv, where, null) <= 0) {
                    result = false;
                    break;
                }
            }

            if (result) {
                Cursor cursor = null;
                try {
                    String selection = "projectId=" + projectId + " AND state!=1 ORDER BY frameNumber";
                    cursor = db.rawQuery("SELECT _id FROM framesTable WHERE " + selection, null);

                    // Renumber the remaining frames, leaving a gap for the moved ones
                    int a = 0;
                    // Renumbers the remaining visible rows from 0, padding included, and skips a
                    // past newPos..newPos+movedFramesCount-1 so that range stays free. newPos
                    // therefore counts positions among the frames left after hiding. Example: A0
                    // B1 C2 D3 E4 with B and C moved to newPos 0 leaves A, D and E at 2, 3 and 4.
                    while (cursor.moveToNext()) {
                        if (a == newPos)
                            a += movedFramesCount;
                        // Each row is renumbered by its own _id, so the ORDER BY read taken before
                        // the loop fixes the order.
                        db.execSQL("UPDATE framesTable SET frameNumber=" + a + " WHERE _id=" + cursor.getLong(0));
                        a++;
                    }
                } finally {
                    if (null != cursor)
                        cursor.close();
                }
            }

            if (result) {
                cv.clear();
                cv.put("state", 0);
                // Shows the moved rows again in the free range, in ascending key order of the
                // SparseArray. In the example B gets 0 and C gets 1, which gives B C A D E.
                for (int i = 0; i < movedFramesCount; i++) {
                    cv.put("frameNumber", newPos + i);
                    String where = "_id=" + movedFrames.valueAt(i);
                    if (db.update("framesTable", cv, where, null) <= 0) {
                        result = false;
                        break;
                    }
                }
            }

            // No setProjectFrameCount call follows here, since the same rows are hidden and shown
            // again and the visible count does not change.
            if (result && !wrappingTransaction)
                db.setTransactionSuccessful();
        } finally {
            if (!wrappingTransaction)
                db.endTransaction();
        }

        return result;
    }

    /**
     * Removes the given frames, renumbers the rest from 0 and pads the project back to its earlier
     * visible count. With hide false, the rows are only marked state 1 and their files stay. With
     * hide true, each frame's file is deleted from every layer directory and its row is deleted.
     * emptyFrameId, when not null, receives the id of the replacement frame inserted when nothing
     * is left.
     */
    static boolean deleteProjectFrames(Context context, SQLiteDatabase db, long projectId, SparseArray<Long> deletedFrames, boolean hide, boolean keepEmptyFrame, long[] emptyFrameId) {
        boolean result = true;
        ContentValues cv;
        int deletedFramesCount = deletedFrames.size();
        boolean wrappingTransaction = db.inTransaction();

        // Without the directory, the method returns false before any transaction is opened or row
        // is touched.
        File projectDir = FileManager.getProjectDir(context, projectId);
        if (null == projectDir) {
            Log.e("FramesHelper", "deleteProjectFrames() -> Unable to access project dir!");
            return false;
        }

        if (!wrappingTransaction)
            db.beginTransaction();

        // frameCount is the visible total, padding included, that the final setProjectFrameCount
        // restores.
        int projectFormat = ProjectsHelper.getProjectFormat(db, projectId);

        int frameCount = countFrames(db, projectId);

        try {
            // Deleting all padding first means the renumbering below covers real frames only;
            // setProjectFrameCount creates padding again at the end.
            deletePaddingFrames(db, projectId);

            if (!hide) {
                cv = new ContentValues();
                cv.put("state", 1);
                for (int i = 0; i < deletedFramesCount; i++) {
                    String where = "_id=" + deletedFrames.valueAt(i);
                    // A row that cannot be updated ends the loop with false, and an owned
                    // transaction then rolls back.
                    if (db.update("framesTable", cv, where, null) <= 0) {
                        result = false;
                        break;
                    }
                }
            } else {
                // Delete the frame files together with their rows
                File[] projectDirs = projectDir.listFiles(new FrameFileFilter());
                // When the layer directories cannot be listed, nothing is deleted on this path and
                // the method still goes on to renumber.
                if (null != projectDirs) {
                    // Delete the frames
                    for (int i = 0; i < deletedFramesCount; i++) {
                        long frameId = deletedFrames.valueAt(i);
                        String frameFileName = FileManager.getFrameFileName(frameId, projectFormat);
                        // The same file name is tried in every layer directory and deleted
                        // wherever it exists; the result of File.delete is not checked.
                        for (File dir : projectDirs) {
                            File frameFile = new File(dir, frameFileName);
                            if (frameFile.exists())
                                frameFile.delete();
                        }

                        String where = "_id=" + frameId;
                        // A failed row delete is only logged and leaves result unchanged.
                        if (db.delete("framesTable", where, null) <= 0) {
                            Log.e("FramesHelper", "deleteProjectFrames() -> failed to remove one of the frames!");
                        }
                    }
                }

            }

            // Now reorder the frames
            if (result) {
                Cursor cursor = null;
                try {
                    String selection = "projectId=" + projectId + " AND state!=1 ORDER BY frameNumber";
                    cursor = db.rawQuery("SELECT _id FROM framesTable WHERE " + selection, null);

                    int a = 0;
                    // Gives the surviving visible rows the numbers 0..n-1 in their current order,
                    // which closes the gaps left by the removed frames.
                    while (cursor.moveToNext()) {
                        String query = "UPDATE framesTable SET frameNumber=" + a + " WHERE _id=" + cursor.getLong(0);
                        db.execSQL(query);
                        a++;
                    }

                    // If no frames are left, a new empty frame is added unless keepEmptyFrame is set
                    if (!keepEmptyFrame && 0 == a) {
                        ContentValues values = new ContentValues();
                        values.put("projectId", projectId);
                        values.put("dateCreated", System.currentTimeMillis());
                        values.put("frameType", 0);
                        values.put("state", 0);
                        values.put("frameNumber", 0);
                        long newFrameId = db.insert("framesTable", null, values);
                        // Keep track of the inserted frame
                        if (null != emptyFrameId) emptyFrameId[0] = newFrameId;
                        // emptyFrameId[0] is written before this check, so it holds -1 when the
                        // insert failed.
                        if (0 >= newFrameId) {
                            result = false;
                            Log.e("FramesHelper", "deleteProjectFrames() -> failed to insert a frame to db!");
                        }
                    }
                } finally {
                    if (null != cursor)
                        cursor.close();
                }
            }

            if (result) {
                // Example: 5 visible frames with two removed leave 0..2, and padding rows 3 and 4
                // are added so countFrames returns 5 again. When a replacement empty frame was
                // inserted, padding fills up from 1.
                setProjectFrameCount(db, projectId, frameCount);
            }

            if (result && !wrappingTransaction)
                db.setTransactionSuccessful();
        } finally {
            if (!wrappingTransaction)
                db.endTransaction();
        }
        return result;
    }

    /**
     * Used to restore project frames.
     */

    public static boolean insertFramesAt(SQLiteDatabase db, long projectId, SparseArray<Long> restoredFrames, long parentFrame) {

        boolean result = true;
        ContentValues cv;
        boolean wrappingTransaction = db.inTransaction();
        int restoredFramesNum = restoredFrames.size();
        // Read before the padding is deleted, so it includes padding and is the total passed to
        // setProjectFrameCount at the end.
        int currentFrameCount = countFrames(db, projectId);

        if (!wrappingTransaction) {
            db.beginTransaction();
        }
        try {
            // Remove the padding frames
            deletePaddingFrames(db, projectId);

            // A parentFrame of 0 or less means there is no frame to hide. The parent is hidden
            // without renumbering the other frames.
            if (0 < parentFrame) {
                String where = "_id=" + parentFrame;
                // Hide the parent frame first
                int affectedRow;
                cv = new ContentValues();
                cv.put("state", 1);
                affectedRow = db.update("framesTable", cv, where, null);
                if (0 >= affectedRow) {
                    result = false;
                }
            }
            String selection;
            long frameId;
            int frameNumber;
            if (result) {
                cv = new ContentValues();
                cv.put("state", 0);
                // Rows are taken in ascending key order. For each one, every visible row at or
                // above the key moves up by one and the restored row is shown. Its frameNumber is
                // not set here, so the row must already hold its key. Example: A0 B1 C2 with X
                // hidden at 1 gives B 2, C 3 and X 1, that is A X B C.
                for (int i = 0; i < restoredFramesNum; i++) {
                    frameNumber = restoredFrames.keyAt(i);
                    frameId = restoredFrames.valueAt(i);
                    selection = "projectId=" + projectId + " AND state!=1 AND frameNumber>=" + frameNumber;
                    String increment = "frameNumber+1";
                    String query = "UPDATE framesTable SET frameNumber=" + increment
                            + " WHERE " + selection;
                    db.execSQL(query);
                    // A restored id that matches no row stops the loop and returns false.
                    if (db.update("framesTable", cv, "_id=" + frameId, null) <= 0) {
                        result = false;
                        break;
                    }
                }
            }
            if (result) {
                // All padding was deleted above, so this can only add padding; when the project
                // grew past the old count, the call changes nothing and its return is ignored.
                setProjectFrameCount(db, projectId, currentFrameCount);

                if (!wrappingTransaction) {
                    db.setTransactionSuccessful();
                }
            }

        } finally {
            if (!wrappingTransaction) {
                db.endTransaction();
            }
        }

        return result;
    }

    /**
     * Hides the given frames, then either renumbers the remaining frames or, when previousFrameId
     * is positive, shows that frame again.
     *
     * @param db                SQLite database object.
     * @param projectId         The id of the running project.
     * @param restoredFramesIds The frames being hidden.
     * @param previousFrameId   Id of the frame to show again; when not positive the remaining frames are renumbered.
     * @return True on success, false otherwise.
     */

    public static boolean reorderFrames(SQLiteDatabase db, long projectId, SparseArray<Long> restoredFramesIds, long previousFrameId) {
        boolean reordered = true;
        boolean wrappingTransaction = db.inTransaction();
        int restoredFramesNum = restoredFramesIds.size();
        ContentValues cv = new ContentValues();
        int currentFrameCount = countFrames(db, projectId);

        if (!wrappingTransaction) {
            db.beginTransaction();
        }
        try {
            // Padding goes first, so the renumbering and the final padding step start from real
            // frames only.
            deletePaddingFrames(db, projectId);
            // Set the restored frames to their temporary state
            cv.put("state", 1);
            for (int i = 0; i < restoredFramesNum; i++) {
                String where = "_id=" + restoredFramesIds.valueAt(i);
                if (db.update("framesTable", cv, where, null) <= 0) {
                    reordered = false;
                    break;
                }
            }

            if (reordered) {
                // With previousFrameId of 0 or less, the survivors are renumbered 0..n-1. Example:
                // A0 X1 B2 with X hidden becomes A0 B1.
                if (0 >= previousFrameId) {
                    Cursor cursor = null;
                    try {
                        String selection = "projectId=" + projectId + " AND state!=1 ORDER BY frameNumber";
                        cursor = db.rawQuery("SELECT _id FROM framesTable WHERE " + selection, null);

                        int a = 0;
                        while (cursor.moveToNext()) {
                            db.execSQL("UPDATE framesTable SET frameNumber=" + a + " WHERE _id=" + cursor.getLong(0));
                            a++;
                        }

                    } finally {
                        if (null != cursor)
                            cursor.close();
                    }
                } else {
                    cv.clear();
                    cv.put("state", 0);
                    // Otherwise the previous frame is shown again at the frameNumber it still
                    // holds, and the other frames keep their numbers.
                    if (db.update("framesTable", cv, "_id=" + previousFrameId, null) <= 0) {
                        reordered = false;
                    }
                }
            }

            if (reordered) {
                setProjectFrameCount(db, projectId, currentFrameCount);
                if (!wrappingTransaction) {
                    db.setTransactionSuccessful();
                }
            }
        } finally {
            if (!wrappingTransaction) {
                db.endTransaction();
            }
        }

        return reordered;
    }

    /**
     * Hides the given frames, renumbers the remaining ones and then shows the given frames again
     * at the frame numbers they are keyed by.
     *
     * @param db             sQLite database object.
     * @param projectId      The project id being compacted.
     * @param compactedFrame The frames being placed, keyed by their frame number.
     * @return True on success, false otherwise.
     */
    public static boolean compactFrames(SQLiteDatabase db, long projectId, SparseArray<Long> compactedFrame) {
        boolean compacted = true;
        boolean wrappingTransaction = db.inTransaction();
        int compactedFramesNum = compactedFrame.size();
        ContentValues cv = new ContentValues();
        int currentFrameCount = countFrames(db, projectId);

        if (!wrappingTransaction) {
            db.beginTransaction();
        }
        try {
            deletePaddingFrames(db, projectId);
            // Set the compacted frames to their temporary state
            cv.put("state", 1);
            // Hiding takes these rows out of the renumbering that follows; an id that matches no
            // row returns false.
            for (int i = 0; i < compactedFramesNum; i++) {
                String where = "_id=" + compactedFrame.valueAt(i);
                if (db.update("framesTable", cv, where, null) <= 0) {
                    compacted = false;
                    break;
                }
            }
            // Now reorder project frames
            if (compacted) {
                Cursor cursor = null;
                try {
                    String selection = "projectId=" + projectId + " AND state!=1 ORDER BY frameNumber";
                    cursor = db.rawQuery("SELECT _id FROM framesTable WHERE " + selection, null);

                    int a = 0;
                    // Survivors get 0..n-1, so the keys below refer to positions in this gap-free
                    // sequence.
                    while (cursor.moveToNext()) {
                        db.execSQL("UPDATE framesTable SET frameNumber=" + a + " WHERE _id=" + cursor.getLong(0));
                        a++;
                    }

                } finally {
                    if (null != cursor)
                        cursor.close();
                }
            }

            if (compacted) {
                cv.clear();
                cv.put("state", 0);
                // Each frame is placed at its key in ascending order: the rows at or above the key
                // move up one, and the frame is shown with frameNumber set to the key. Example: A0
                // B1 C2 D3 with {0: C, 1: D} leaves A0 B1, then C at 0 pushes them to 1 and 2,
                // then D at 1 pushes them to 2 and 3, giving C D A B.
                for (int i = 0; i < compactedFramesNum; i++) {
                    int frameNumber = compactedFrame.keyAt(i);
                    long frameId = compactedFrame.valueAt(i);
                    // Increase all frames
                    String selection = "projectId=" + projectId + " AND state!=1 AND frameNumber>=" + frameNumber;
                    String increment = "frameNumber+1";
                    String query = "UPDATE framesTable SET frameNumber=" + increment
                            + " WHERE " + selection;

                    db.execSQL(query);
                    cv.put("frameNumber", frameNumber);
                    if (db.update("framesTable", cv, "_id=" + frameId, null) <= 0) {
                        compacted = false;
                        break;
                    }
                }
            }

            if (compacted) {
                setProjectFrameCount(db, projectId, currentFrameCount);
                if (!wrappingTransaction) {
                    db.setTransactionSuccessful();
                }
            }

        } finally {
            if (!wrappingTransaction) {
                db.endTransaction();
            }
        }

        return compacted;
    }

    /**
     * Hides the given frames, renumbers the remaining visible frames from 0 and pads back to the
     * visible count read at the start. The hidden rows keep their old frameNumber, which
     * restoreFrames relies on when it shows them again.
     */
    public static boolean hideFrames(SQLiteDatabase db, long projectId, SparseArray<Long> framesToHide) {
        boolean status = true;
        boolean wrappingTransaction = db.inTransaction();
        int framesToHideNum = framesToHide.size();
        ContentValues cv = new ContentValues();
        int currentFrameCount = countFrames(db, projectId);

        if (!wrappingTransaction) {
            db.beginTransaction();
        }
        try {
            deletePaddingFrames(db, projectId);
            // Hide the frames
            cv.put("state", 1);
            for (int i = 0; i < framesToHideNum; i++) {
                String where = "_id=" + framesToHide.valueAt(i);
                // An id that matches no row stops the loop, and the method returns false without
                // renumbering.
                if (db.update("framesTable", cv, where, null) <= 0) {
                    status = false;
                    break;
                }
            }
            // Now reorder project frames
            if (status) {
                Cursor cursor = null;
                try {
                    String selection = "projectId=" + projectId + " AND state!=1 ORDER BY frameNumber";
                    cursor = db.rawQuery("SELECT _id FROM framesTable WHERE " + selection, null);

                    int a = 0;
                    while (cursor.moveToNext()) {
                        db.execSQL("UPDATE framesTable SET frameNumber=" + a + " WHERE _id=" + cursor.getLong(0));
                        a++;
                    }

                } finally {
                    if (null != cursor)
                        cursor.close();
                }
            }

            if (status) {
                setProjectFrameCount(db, projectId, currentFrameCount);
                if (!wrappingTransaction) {
                    db.setTransactionSuccessful();
                }
            }

        } finally {
            if (!wrappingTransaction) {
                db.endTransaction();
            }
        }

        return status;
    }

    /**
     * Shows hidden frames again at their keys in ascending key order, moving the visible rows at
     * or above each key up by one. Only state is updated, so each row must still hold its key as
     * frameNumber.
     */
    public static boolean restoreFrames(SQLiteDatabase db, long projectId, SparseArray<Long> framesToRestore) {
        boolean restored = true;
        boolean wrappingTransaction = db.inTransaction();
        int framesToRestoreNum = framesToRestore.size();
        ContentValues cv = new ContentValues();
        int currentFrameCount = countFrames(db, projectId);

        if (!wrappingTransaction) {
            db.beginTransaction();
        }
        try {
            deletePaddingFrames(db, projectId);
            // Start restoring frames
            cv.put("state", 0);
            for (int i = 0; i < framesToRestoreNum; i++) {
                int frameNumber = framesToRestore.keyAt(i);
                long frameId = framesToRestore.valueAt(i);
                // Increase all frames
                String selection = "projectId=" + projectId + " AND state!=1 AND frameNumber>=" + frameNumber;
                String increment = "frameNumber+1";
                String query = "UPDATE framesTable SET frameNumber=" + increment
                        + " WHERE " + selection;

                db.execSQL(query);
                if (db.update("framesTable", cv, "_id=" + frameId, null) <= 0) {
                    restored = false;
                    break;
                }
            }

            if (restored) {
                // Padding was deleted above, so this only adds padding when the visible count fell
                // below the starting count.
                setProjectFrameCount(db, projectId, currentFrameCount);
                if (!wrappingTransaction) {
                    db.setTransactionSuccessful();
                }
            }

        } finally {
            if (!wrappingTransaction) {
                db.endTransaction();
            }
        }

        return restored;
    }

    /**
     * Deletes every padding row of the project, hidden or visible, and returns how many went. It
     * opens no transaction, so it runs inside whatever transaction the caller holds.
     */
    private static int deletePaddingFrames(SQLiteDatabase db, long projectId) {
        String where = "projectId=" + projectId + " AND frameType=1";

        return db.delete("framesTable", where, null);
    }

    /**
     * Permanently delete hidden frames from the project.
     *
     * @param projectDir  The project directory holding the layer directories.
     * @param db          SQLite database object.
     * @param projectId   The project id.
     * @param frameFormat The project format used for the frame file names.
     * @return Count of removed frames.
     */
    static int deleteHiddenFrames(File projectDir, SQLiteDatabase db, long projectId, int frameFormat) {
        int removedFrames = 0;
        boolean wrappingTransaction = db.inTransaction();

        if (!wrappingTransaction)
            db.beginTransaction();

        try {
            // Files are removed first. If the listing fails, the files stay and the rows below are
            // still deleted.
            File[] projectDirs = projectDir.listFiles(new FrameFileFilter());
            Cursor cursor = null;
            if ( null != projectDirs){
                try {
                    String selection = "projectId=" + projectId + " AND state=1";
                    cursor = db.rawQuery("SELECT _id FROM framesTable WHERE " + selection, null);
                    while (cursor.moveToNext()) {
                        String frameFileName = FileManager.getFrameFileName(cursor.getLong(0), frameFormat);
                        for (File dir : projectDirs) {
                            File frameFile = new File(dir, frameFileName);
                            if (frameFile.exists())
                                frameFile.delete();
                        }
                    }

                } finally {
                    if (null != cursor)
                        cursor.close();
                }
            }

            String selection = "projectId=" + projectId + " AND state=1";
            // Deletes every hidden row of the project, padding included; the return is this row
            // count, whatever happened to the files.
            removedFrames = db.delete("framesTable", selection, null);

            // An owned transaction is always marked successful here; only an exception skips this
            // and rolls the deletes back.
            if (!wrappingTransaction)
                db.setTransactionSuccessful();

        } finally {
            if (!wrappingTransaction)
                db.endTransaction();
        }

        return removedFrames;
    }

    /**
     * This function flush particular project frames from db file system and returns count of flushed frames,
     * or a negative error code when the project directories cannot be accessed.
     */
    static int flushProjectFrames(Context context, SQLiteDatabase db, long projectId, SparseArray<Long> flushedFrames) {
        int flushedFramesNum = flushedFrames.size();
        int totalFlushedFrames = 0;
        boolean wrappingTransaction = db.inTransaction();
        int projectFormat = ProjectsHelper.getProjectFormat(db, projectId);
        File projectDir = FileManager.getProjectDir(context, projectId);
        // Returned before any transaction starts, so nothing is changed.
        if (null == projectDir) {
            return Common.ERROR_STORAGE_NOT_ACCESSIBLE;
        }

        if (!wrappingTransaction)
            db.beginTransaction();

        try {
            File[] projectDirs = projectDir.listFiles(new FrameFileFilter());

            if (null != projectDirs) {
                // Delete the frames
                for (int i = 0; i < flushedFramesNum; i++) {
                    long frameId = flushedFrames.valueAt(i);
                    Cursor cursor = null;
                    try {
                        // Only a row with this id that is hidden (state 1) is flushed. A visible
                        // or missing frame is logged and skipped, so a frame still in the sequence
                        // is never removed here.
                        String selection = "_id=" + frameId + " AND state=1";
                        cursor = db.rawQuery("SELECT _id FROM framesTable WHERE " + selection, null);
                        if (cursor.moveToFirst()) {
                            String frameFileName = FileManager.getFrameFileName(frameId, projectFormat);
                            for (File dir : projectDirs) {
                                File frameFile = new File(dir, frameFileName);
                                if (frameFile.exists())
                                    frameFile.delete();
                            }

                            String where = "_id=" + frameId;
                            if (db.delete("framesTable", where, null) > 0) {
                                totalFlushedFrames++;
                            } else {
                                Log.e("FramesHelper", "flushProjectFrames() -> ERROR! Failed to remove frame from db!");
                            }
                        } else {
                            Log.e("FramesHelper", "flushProjectFrames() -> ERROR! Frame being flushed is ether none existent or not on the removed state!");
                        }
                    } finally {
                        if (null != cursor)
                            cursor.close();
                    }
                }

                // Marked successful even when some frames were skipped; the returned count tells
                // how many rows were actually removed.
                if (!wrappingTransaction)
                    db.setTransactionSuccessful();
            } else {
                Log.e("FramesHelper", "flushProjectFrames() -> ERROR! Unable to access the project layer directories!");
                // When the directories cannot be listed, no row is touched and this error code is
                // returned instead of a count.
                totalFlushedFrames = Common.ERROR_DIRECTORY_NOT_FOUND;
            }

        } finally {
            if (!wrappingTransaction)
                db.endTransaction();
        }


        return totalFlushedFrames;
    }

    // Accepts the layer directories of a project, such as "l0".
    private static final class FrameFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            // String.matches needs the whole name to match, so only "l" plus one digit passes:
            // "l3" is accepted and "l12" is not.
            return name.matches("[l]\\d");
        }
    }
}
