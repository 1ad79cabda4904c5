/*
 * Keeps the app's single SQLite helper for the Flipbook.db file and brings any older schema, and
 * the image files stored beside it, forward to version 18. getInstance hands out one shared
 * helper. onCreate builds the newest projects, frames and movie-cache tables at once, while
 * onUpgrade walks one version at a time through inline SQL or an upgradeToVerN method. Most steps
 * copy rows into a temporary table, rebuild the real table through createProjectsTable or
 * createFramesTable at that step's version, and copy back, so the create methods must keep every
 * historical layout. Several steps also rename or write files under the projects folder, and later
 * steps depend on the names earlier ones produced.
 */
package com.raltaria.animator.videocreator.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.raltaria.animator.videocreator.canvas.CanvasPreset;
import com.raltaria.animator.videocreator.files.FileManager;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.FramesManager;
import com.bravetro.smasher.ImageTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProjectDatabase extends SQLiteOpenHelper {

    /**
     * Log tag used by most messages here; a few calls pass the same text as a literal or use "DB"
     * instead.
     */
    private static final String LOG = "DbHelper";
    // Database Version
    public static final int DATABASE_VERSION = 18;
    /**
     * Set to true while onUpgrade applies its steps and back to false after the completed
     * broadcast. If any step throws, the reset never runs, so the flag stays true for this
     * instance.
     */
    public boolean upgrading;
    // Database Name
    private static final String DATABASE_NAME = "Flipbook.db";
    /**
     * Application context taken in the constructor; used for the local broadcasts, storage folder
     * lookups, toasts and the default layer name string.
     */
    private Context appContext;

    /**
     * Process-wide instance, created on the first getInstance call and never cleared afterwards.
     */
    private static ProjectDatabase instanceOfDB;

    /**
     * Synchronized so two threads calling at once cannot build two helpers for the same file. It
     * passes on the application context rather than the one given, so the shared helper does not
     * keep a short-lived context such as an activity reachable.
     */
    public static synchronized ProjectDatabase getInstance(Context context) {
        if (instanceOfDB == null) instanceOfDB = new ProjectDatabase(context.getApplicationContext());
        return instanceOfDB;
    }

    /**
     * Private so getInstance is the only way in. The super call gives SQLiteOpenHelper the file
     * name and DATABASE_VERSION, and it compares that version with the stored one on first open to
     * pick onCreate or onUpgrade.
     */
    private ProjectDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
        upgrading = false;
    }

    /**
     * Runs only for a database that has no schema yet and builds each table straight in its newest
     * layout, so a fresh install skips every upgrade step. No layersTable is made, matching the
     * version 12 step that folds it into projectsTable and drops it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        createFramesTable(db, DATABASE_VERSION);
        createProjectsTable(db, DATABASE_VERSION);
        createMoviesCacheTable(db, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper runs this inside one transaction and records the new version only when it
     * returns normally, so a step that throws rolls back every table change made so far. File
     * renames and writes done by the helper methods are outside that transaction and stay in
     * place.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LOG, "Upgrading database from version " + oldVersion + " to " + newVersion + "");
        // This is not to renew the app install, but to incrementally apply changes to the DB.
        if (newVersion > oldVersion) {
            // Observers in the app can watch these two local broadcasts, or this flag, to know an
            // upgrade is running; nothing is sent on the else branch.
            upgrading = true;
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.raltaria.animator.videocreator.intent.action.DB_UPGRADE_STARTED"));
            // Each pass applies the single step that lifts the schema from version i to i+1, so
            // steps chain in order. For example oldVersion 15 and newVersion 18 run cases 16, 17
            // and 18; oldVersion 1 starts at case 2, which is why there is no case 1. A version
            // with no case is passed over silently, so raising DATABASE_VERSION needs a matching
            // case here.
            for (int i = oldVersion; i < newVersion; i++) {
                switch (i + 1) {
                    // Version 2 keeps the name projectTable but renames framesPerSecond to
                    // frameRate and adds background and dateModified, filled with NULL and 0.
                    // INSERT ... SELECT without a column list matches by position, so the values
                    // must follow the version 2 layout in createProjectsTable.
                    case 2:
                        Log.w(LOG, "Upgrading database from version 1 to 2!");
                        db.execSQL("CREATE TEMP TABLE r1 (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                "projectName TEXT,aspectRatio FLOAT,framesPerSecond INTEGER," +
                                "dateCreated FLOAT DEFAULT 0);");
                        db.execSQL("INSERT INTO r1 SELECT _id, projectName, aspectRatio, " +
                                "framesPerSecond, dateCreated FROM projectTable");
                        db.execSQL("DROP TABLE IF EXISTS projectTable");
                        createProjectsTable(db, 2);
                        db.execSQL("INSERT INTO projectTable SELECT _id, projectName, aspectRatio, " +
                                "framesPerSecond, NULL, dateCreated, 0 FROM r1");
                        // Dropping r1 here matters because later steps create a temp table with
                        // the same name, and CREATE TEMP TABLE without IF NOT EXISTS fails if it
                        // still exists.
                        db.execSQL("DROP TABLE IF EXISTS r1");
                        // Frames Table
                        db.execSQL("CREATE TEMP TABLE r2 (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                "projectId INTEGER,frameNumber INTEGER,cachedCanvas BLOB," +
                                "dateCreated FLOAT DEFAULT 0);");
                        // Version 1 frames carry canvas, thumbnail and cached_canvas blobs; only
                        // cached_canvas is kept, under the new name cachedCanvas.
                        db.execSQL("INSERT INTO r2 SELECT _id, projectId, frameNumber, " +
                                "cached_canvas, dateCreated FROM framesTable");
                        db.execSQL("DROP TABLE IF EXISTS framesTable");
                        createFramesTable(db, 2);
                        db.execSQL("INSERT INTO framesTable SELECT _id, projectId, frameNumber, " +
                                "cachedCanvas, dateCreated FROM r2");
                        db.execSQL("DROP TABLE IF EXISTS r2");
                        break;
                    // Version 3 renames projectTable to projectsTable and splits the image into bg
                    // and bgThumbnail; the old background blob fills bg and bgThumbnail starts as
                    // NULL. Copying _id keeps each project's id, so projectId values in
                    // framesTable still point at the right project.
                    case 3:
                        Log.w(LOG, "Upgrading database from version 2 to 3!");
                        db.execSQL("CREATE TEMP TABLE r1 (_id INTEGER PRIMARY KEY " +
                                "AUTOINCREMENT,projectName TEXT,aspectRatio FLOAT," +
                                "frameRate INTEGER,background BLOB," +
                                "dateCreated FLOAT DEFAULT 0,dateModified FLOAT DEFAULT 0);");
                        db.execSQL("INSERT INTO r1 SELECT _id, projectName, aspectRatio, " +
                                "frameRate, background, dateCreated, dateModified FROM projectTable");
                        db.execSQL("DROP TABLE IF EXISTS projectTable");
                        createProjectsTable(db, 3);
                        db.execSQL("INSERT INTO projectsTable SELECT _id, projectName, aspectRatio, " +
                                "frameRate, background, NULL, dateCreated, dateModified FROM r1");
                        db.execSQL("DROP TABLE IF EXISTS r1");
                        // frames table
                        db.execSQL("CREATE TEMP TABLE r2 (_id INTEGER PRIMARY KEY " +
                                "AUTOINCREMENT,projectId INTEGER,frameNumber INTEGER,cachedCanvas BLOB," +
                                "dateCreated FLOAT DEFAULT 0);");
                        db.execSQL("INSERT INTO r2 SELECT _id, projectId, frameNumber, " +
                                "cachedCanvas, dateCreated FROM framesTable");
                        db.execSQL("DROP TABLE IF EXISTS framesTable");
                        createFramesTable(db, 3);
                        // Frames gain canvasThumbnail the same way: cachedCanvas fills canvas and
                        // the thumbnail slot is NULL.
                        db.execSQL("INSERT INTO framesTable SELECT _id, projectId, frameNumber, " +
                                "cachedCanvas, NULL, dateCreated FROM r2");
                        db.execSQL("DROP TABLE IF EXISTS r2");
                        break;
                    // Version 4 moves image blobs out of the database into files. Each file helper
                    // must run before its table is rebuilt, because the rebuild drops the bg and
                    // canvas columns they read.
                    case 4:
                        Log.w(LOG, "Upgrading database from version 3 to 4!");
                        int entry;
                        // upgrade the projects table
                        entry = upgradeProjectsDataToFile(db);
                        // A nonzero code is only logged; the step carries on and the rebuild below
                        // removes the blob columns either way.
                        if (entry != 0)
                            Log.e(LOG, "upgradeProjectsDataToFile() -> Failed! error: " + entry);
                        db.execSQL("CREATE TEMP TABLE r1 (_id INTEGER PRIMARY KEY " +
                                "AUTOINCREMENT,projectName TEXT,aspectRatio FLOAT," +
                                "frameRate INTEGER,dateCreated LONG DEFAULT 0,dateModified LONG " +
                                "DEFAULT 0);");
                        db.execSQL("INSERT INTO r1 SELECT _id, projectName, aspectRatio, " +
                                "frameRate, dateCreated, dateModified FROM projectsTable");
                        db.execSQL("DROP TABLE IF EXISTS projectsTable");
                        createProjectsTable(db, 4);
                        // The empty string fills the new penSettings column; bg and bgThumbnail
                        // are not in r1, so they are gone after this copy.
                        db.execSQL("INSERT INTO projectsTable SELECT _id, projectName, aspectRatio, " +
                                "frameRate, '', dateCreated, dateModified FROM r1");
                        db.execSQL("DROP TABLE IF EXISTS r1");
                        // upgrade frames table
                        entry = upgradeFramesDataToFile(db);
                        if (entry != 0)
                            Log.e(LOG, "upgradeFramesDataToFile() -> Failed! error: " + entry);
                        db.execSQL("CREATE TEMP TABLE r2 (_id INTEGER PRIMARY KEY " +
                                "AUTOINCREMENT,projectId LONG,frameNumber LONG," +
                                "dateCreated FLOAT DEFAULT 0);");
                        db.execSQL("INSERT INTO r2 SELECT _id, projectId, frameNumber, " +
                                "dateCreated FROM framesTable");
                        db.execSQL("DROP TABLE IF EXISTS framesTable");
                        createFramesTable(db, 4);
                        db.execSQL("INSERT INTO framesTable SELECT _id, projectId, frameNumber, " +
                                "dateCreated FROM r2");
                        db.execSQL("DROP TABLE IF EXISTS r2");
                        break;
                    // Steps 5 and 6 rename frame files and fill canvasSize, and step 7 splits
                    // canvasSize into width and height; each reads names or values the one before
                    // produced, so they must run in this order.
                    case 5:
                        upgradeToVer5(db);
                        break;
                    case 6:
                        upgradeToVer6(db);
                        break;
                    case 7:
                        upgradeToVer7(db);
                        break;
                    // Version 8 replaces penSettings with backgroundData and backgroundType and
                    // lowers the canvas defaults to 0. Existing width and height values are
                    // copied, so the 1280 and 720 defaults in r1 never apply to these rows.
                    case 8:
                        db.execSQL("CREATE TEMP TABLE r1 ("
                                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + "name TEXT,"
                                + "canvasWidth INTEGER DEFAULT 1280,"
                                + "canvasHeight INTEGER DEFAULT 720,"
                                + "fps INTEGER DEFAULT 12,"
                                + "canvasActiveLayer INTEGER DEFAULT 0,"
                                + "canvasToolsState STRING DEFAULT '',"
                                + "dateCreated LONG DEFAULT 0,"
                                + "dateModified LONG DEFAULT 0"
                                + ");"
                        );
                        db.execSQL("INSERT INTO r1 SELECT "
                                + "_id, "
                                + "name, "
                                + "canvasWidth, "
                                + "canvasHeight, "
                                + "fps, "
                                + "canvasActiveLayer, "
                                + "canvasToolsState, "
                                + "dateCreated, "
                                + "dateModified "
                                + "FROM projectsTable"
                        );
                        db.execSQL("DROP TABLE IF EXISTS projectsTable");
                        createProjectsTable(db, 8);
                        db.execSQL("INSERT INTO projectsTable SELECT "
                                + "_id, "
                                + "name, "
                                + "canvasWidth, "
                                + "canvasHeight, "
                                + "fps, "
                                + "canvasActiveLayer, "
                                + "canvasToolsState, "
                                + "'', " // backgroundData
                                + "'', " // backgroundType
                                + "dateCreated, "
                                + "dateModified "
                                + "FROM r1"
                        );
                        db.execSQL("DROP TABLE IF EXISTS r1");
                        break;
                    // upgradeToVer9 builds layersTable and moves frame images into per-layer
                    // folders; it throws, and so aborts the upgrade, when storage or the projects
                    // folder is missing.
                    case 9:
                        upgradeToVer9(db);
                        break;
                    // upgradeToVer9 inserted its default layers with locked set to true; this step
                    // clears the flag on every layer row.
                    case 10:
                        // migrate layersTable
                        db.execSQL("UPDATE layersTable SET locked=0");
                        break;
                    // Version 11 adds removedState to frames. The text literal '0' goes into an
                    // INTEGER column, where SQLite's type affinity stores it as the number 0. The
                    // SELECT * copy back works only because tempFramesTable has the same columns
                    // in the same order as the version 11 layout.
                    case 11: {
                        db.execSQL("CREATE TEMP TABLE tempFramesTable("
                                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + "projectId LONG,"
                                + "frameNumber LONG,"
                                + "removedState INTEGER DEFAULT 0,"
                                + "dateCreated LONG DEFAULT 0"
                                + ");"
                        );
                        db.execSQL("INSERT INTO tempFramesTable SELECT "
                                + "_id,"
                                + "projectId,"
                                + "frameNumber,"
                                + "'0'," // removedState
                                + "dateCreated "
                                + "FROM framesTable"
                        );
                        db.execSQL("DROP TABLE IF EXISTS framesTable");
                        createFramesTable(db, 11);
                        db.execSQL("INSERT INTO framesTable SELECT * FROM tempFramesTable");
                        db.execSQL("DROP TABLE IF EXISTS tempFramesTable");
                        break;
                    }
                    // upgradeToVer12 turns layersTable rows into a JSON layersState per project;
                    // upgradeToVer13 then adds preset, format and cover columns, reshapes frames,
                    // creates moviesCacheTable and writes cover images.
                    case 12:
                        upgradeToVer12(db);
                        break;
                    case 13:
                        upgradeToVer13(db);
                        break;
                    // Version 14 adds five output columns, each copied in as -1. An upgraded
                    // project therefore reads -1 in outputScaleType, while a row inserted later
                    // without that column gets the table default 0.
                    case 14: {
                        db.execSQL("CREATE TEMP TABLE tempProjectsTable ("
                                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + "name TEXT,"
                                + "canvasWidth INTEGER DEFAULT 0,"
                                + "canvasHeight INTEGER DEFAULT 0,"
                                + "canvasSizePreset INTEGER DEFAULT 0,"
                                + "fps INTEGER DEFAULT 12,"
                                + "format INTEGER DEFAULT 1,"
                                + "activeFrameNumber INTEGER DEFAULT 0,"
                                + "coverFrameId LONG DEFAULT 0,"
                                + "coverColor INTEGER DEFAULT 0,"
                                + "coverColorText INTEGER DEFAULT 0,"
                                + "toolsState STRING DEFAULT '',"
                                + "layersState STRING DEFAULT '',"
                                + "tracksState STRING DEFAULT '',"
                                + "backgroundData STRING DEFAULT '',"
                                + "backgroundType STRING DEFAULT '',"
                                + "outputSizePreset INTEGER DEFAULT -1,"
                                + "outputFormat INTEGER DEFAULT -1,"
                                + "outputWidth INTEGER DEFAULT -1,"
                                + "outputHeight INTEGER DEFAULT -1,"
                                + "outputScaleType INTEGER DEFAULT 0,"

                                + "dateCreated LONG DEFAULT 0,"
                                + "dateModified LONG DEFAULT 0"
                                + ");"
                        );
                        db.execSQL("INSERT INTO tempProjectsTable SELECT "
                                + "_id,"
                                + "name,"
                                + "canvasWidth,"
                                + "canvasHeight,"
                                + "canvasSizePreset,"
                                + "fps,"
                                + "format,"
                                + "activeFrameNumber,"
                                + "coverFrameId,"
                                + "coverColor,"
                                + "coverColorText,"
                                + "toolsState,"
                                + "layersState,"
                                + "tracksState,"
                                + "backgroundData,"
                                + "backgroundType,"
                                + "-1," // outputSizePreset
                                + "-1," // outputFormat
                                + "-1," // outputWidth
                                + "-1," // outputHeight
                                + "-1," // outputScaleType
                                + "dateCreated,"
                                + "dateModified "
                                + "FROM projectsTable"
                        );

                        db.execSQL("DROP TABLE IF EXISTS projectsTable");
                        createProjectsTable(db, 14);
                        // SELECT * relies on tempProjectsTable matching the version 14 layout
                        // column for column; a change to one needs the same change to the other.
                        db.execSQL("INSERT INTO projectsTable SELECT * FROM tempProjectsTable");
                        db.execSQL("DROP TABLE IF EXISTS tempProjectsTable");
                        break;
                    }
                    // Version 15 appends projectType after outputScaleType and sets it to 0 for
                    // every existing project.
                    case 15: {
                        db.execSQL("CREATE TEMP TABLE tempProjectsTable ("
                                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + "name TEXT,"
                                + "canvasWidth INTEGER DEFAULT 0,"
                                + "canvasHeight INTEGER DEFAULT 0,"
                                + "canvasSizePreset INTEGER DEFAULT 0,"
                                + "fps INTEGER DEFAULT 12,"
                                + "format INTEGER DEFAULT 1,"
                                + "activeFrameNumber INTEGER DEFAULT 0,"
                                + "coverFrameId LONG DEFAULT 0,"
                                + "coverColor INTEGER DEFAULT 0,"
                                + "coverColorText INTEGER DEFAULT 0,"
                                + "toolsState STRING DEFAULT '',"
                                + "layersState STRING DEFAULT '',"
                                + "tracksState STRING DEFAULT '',"
                                + "backgroundData STRING DEFAULT '',"
                                + "backgroundType STRING DEFAULT '',"
                                + "outputSizePreset INTEGER DEFAULT -1,"
                                + "outputFormat INTEGER DEFAULT -1,"
                                + "outputWidth INTEGER DEFAULT -1,"
                                + "outputHeight INTEGER DEFAULT -1,"
                                + "outputScaleType INTEGER DEFAULT 0,"
                                + "projectType INTEGER DEFAULT 0,"

                                + "dateCreated LONG DEFAULT 0,"
                                + "dateModified LONG DEFAULT 0"
                                + ");"
                        );
                        db.execSQL("INSERT INTO tempProjectsTable SELECT "
                                + "_id,"
                                + "name,"
                                + "canvasWidth,"
                                + "canvasHeight,"
                                + "canvasSizePreset,"
                                + "fps,"
                                + "format,"
                                + "activeFrameNumber,"
                                + "coverFrameId,"
                                + "coverColor,"
                                + "coverColorText,"
                                + "toolsState,"
                                + "layersState,"
                                + "tracksState,"
                                + "backgroundData,"
                                + "backgroundType,"
                                + "outputSizePreset,"
                                + "outputFormat,"
                                + "outputWidth,"
                                + "outputHeight,"
                                + "outputScaleType,"
                                + "0," // projectType
                                + "dateCreated,"
                                + "dateModified "
                                + "FROM projectsTable"
                        );

                        db.execSQL("DROP TABLE IF EXISTS projectsTable");
                        createProjectsTable(db, 15);
                        db.execSQL("INSERT INTO projectsTable SELECT * FROM tempProjectsTable");
                        db.execSQL("DROP TABLE IF EXISTS tempProjectsTable");
                        break;
                    }
                    // Here the old table is renamed instead of copied into a TEMP table, so
                    // createProjectsTable finds no projectsTable and builds the version 16 layout.
                    // The old projectType value moves into contestType, and contestId and
                    // contestHashtag start empty.
                    case 16:
                        db.execSQL("ALTER TABLE projectsTable RENAME TO tempProjectsTable");

                        createProjectsTable(db, 16);
                        db.execSQL("INSERT INTO projectsTable SELECT "
                                + "_id,"
                                + "name,"
                                + "canvasWidth,"
                                + "canvasHeight,"
                                + "canvasSizePreset,"
                                + "fps,"
                                + "format,"
                                + "activeFrameNumber,"
                                + "coverFrameId,"
                                + "coverColor,"
                                + "coverColorText,"
                                + "toolsState,"
                                + "layersState,"
                                + "tracksState,"
                                + "backgroundData,"
                                + "backgroundType,"
                                + "outputSizePreset,"
                                + "outputFormat,"
                                + "outputWidth,"
                                + "outputHeight,"
                                + "outputScaleType,"
                                + "projectType,"   // contestType
                                + "'',"  // contestId
                                + "'',"  // contestHashtag
                                + "dateCreated,"
                                + "dateModified "
                                + "FROM tempProjectsTable"
                        );

                        // The renamed table is a regular table, not a TEMP one, so this drop is
                        // what removes it from the database file.
                        db.execSQL("DROP TABLE IF EXISTS tempProjectsTable");
                        break;
                    // Version 17 removes lastFrameNumber from frames and keeps state. After the
                    // copy, frames whose state was 2 are set to 0; every other state value keeps
                    // its number.
                    case 17: {
                        db.execSQL("DROP TABLE IF EXISTS tempProjectTable");
                        db.execSQL("ALTER TABLE framesTable RENAME TO tempFramesTable");

                        createFramesTable(db, 17);
                        db.execSQL("INSERT INTO framesTable SELECT "
                                + "_id,"
                                + "projectId,"
                                + "frameNumber,"
                                + "state,"
                                + "dateCreated "
                                + "FROM tempFramesTable"
                        );
                        db.execSQL("UPDATE framesTable SET state=0 "
                                + " WHERE state=2"
                        );
                        db.execSQL("DROP TABLE IF EXISTS tempFramesTable");
                        break;
                    }
                    // Version 18 inserts frameType between frameNumber and state, and every
                    // existing frame gets 0. The SELECT lists columns by name, so the order of
                    // this list is what has to follow the version 18 layout.
                    case 18: {
                        db.execSQL("ALTER TABLE framesTable RENAME TO tempFramesTable");

                        createFramesTable(db, 18);
                        db.execSQL("INSERT INTO framesTable SELECT "
                                + "_id,"
                                + "projectId,"
                                + "frameNumber,"
                                + "0," // frameType
                                + "state,"
                                + "dateCreated "
                                + "FROM tempFramesTable"
                        );
                        db.execSQL("DROP TABLE IF EXISTS tempFramesTable");
                        break;
                    }
                }
            }
            // Reached only when every step finished without throwing.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.raltaria.animator.videocreator.intent.action.DB_UPGRADE_COMPLETED"));
            upgrading = false;
        } else {
            // With newVersion not above oldVersion no step applies and onCreate runs instead;
            // because every create uses CREATE TABLE IF NOT EXISTS, tables that already exist are
            // left as they are.
            onCreate(db);
        }
    }

    /**
     * Creates projectsTable, or projectTable for versions 1 and 2, in the layout used at the given
     * version. Checks run from newest to oldest and the first threshold met wins, so a version
     * without its own branch gets the nearest older layout: 10 and 11 get the version 9 layout, 6
     * gets the version 5 one. Version 0 or below creates nothing. Since each statement uses IF NOT
     * EXISTS it does nothing while the table still exists, so upgrade callers drop or rename the
     * old table first.
     */
    private static void createProjectsTable(SQLiteDatabase db, int version) {
        // Version 16 and later: contest columns replace projectType; onCreate builds this layout
        // at version 18.
        if (16 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS projectsTable ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "canvasWidth INTEGER DEFAULT 0,"
                    + "canvasHeight INTEGER DEFAULT 0,"
                    + "canvasSizePreset INTEGER DEFAULT 0,"
                    + "fps INTEGER DEFAULT 12,"
                    + "format INTEGER DEFAULT 1,"
                    + "activeFrameNumber INTEGER DEFAULT 0,"
                    + "coverFrameId LONG DEFAULT 0,"
                    + "coverColor INTEGER DEFAULT 0,"
                    + "coverColorText INTEGER DEFAULT 0,"
                    + "toolsState STRING DEFAULT '',"
                    + "layersState STRING DEFAULT '',"
                    + "tracksState STRING DEFAULT '',"
                    + "backgroundData STRING DEFAULT '',"
                    + "backgroundType STRING DEFAULT '',"
                    + "outputSizePreset INTEGER DEFAULT -1,"
                    + "outputFormat INTEGER DEFAULT -1,"
                    + "outputWidth INTEGER DEFAULT -1,"
                    + "outputHeight INTEGER DEFAULT -1,"
                    + "outputScaleType INTEGER DEFAULT 0,"

                    + "contestType INTEGER DEFAULT 0,"
                    + "contestId TEXT DEFAULT '',"
                    + "contestHashtag TEXT DEFAULT '',"

                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
        // Version 15 adds projectType after the output columns.
        if (15 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS projectsTable ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "canvasWidth INTEGER DEFAULT 0,"
                    + "canvasHeight INTEGER DEFAULT 0,"
                    + "canvasSizePreset INTEGER DEFAULT 0,"
                    + "fps INTEGER DEFAULT 12,"
                    + "format INTEGER DEFAULT 1,"
                    + "activeFrameNumber INTEGER DEFAULT 0,"
                    + "coverFrameId LONG DEFAULT 0,"
                    + "coverColor INTEGER DEFAULT 0,"
                    + "coverColorText INTEGER DEFAULT 0,"
                    + "toolsState STRING DEFAULT '',"
                    + "layersState STRING DEFAULT '',"
                    + "tracksState STRING DEFAULT '',"
                    + "backgroundData STRING DEFAULT '',"
                    + "backgroundType STRING DEFAULT '',"
                    + "outputSizePreset INTEGER DEFAULT -1,"
                    + "outputFormat INTEGER DEFAULT -1,"
                    + "outputWidth INTEGER DEFAULT -1,"
                    + "outputHeight INTEGER DEFAULT -1,"
                    + "outputScaleType INTEGER DEFAULT 0,"
                    + "projectType INTEGER DEFAULT 0,"

                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
        // Version 14 adds the output size, format and scale columns, with -1 defaults for all but
        // outputScaleType.
        if (14 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS projectsTable ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "canvasWidth INTEGER DEFAULT 0,"
                    + "canvasHeight INTEGER DEFAULT 0,"
                    + "canvasSizePreset INTEGER DEFAULT 0,"
                    + "fps INTEGER DEFAULT 12,"
                    + "format INTEGER DEFAULT 1,"
                    + "activeFrameNumber INTEGER DEFAULT 0,"
                    + "coverFrameId LONG DEFAULT 0,"
                    + "coverColor INTEGER DEFAULT 0,"
                    + "coverColorText INTEGER DEFAULT 0,"
                    + "toolsState STRING DEFAULT '',"
                    + "layersState STRING DEFAULT '',"
                    + "tracksState STRING DEFAULT '',"
                    + "backgroundData STRING DEFAULT '',"
                    + "backgroundType STRING DEFAULT '',"
                    + "outputSizePreset INTEGER DEFAULT -1,"
                    + "outputFormat INTEGER DEFAULT -1,"
                    + "outputWidth INTEGER DEFAULT -1,"
                    + "outputHeight INTEGER DEFAULT -1,"
                    + "outputScaleType INTEGER DEFAULT 0,"

                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
        // This layout has to match tempProjectsTable in upgradeToVer13 column for column, because
        // that method copies the rows back with SELECT *.
        if (13 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS projectsTable ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "canvasWidth INTEGER DEFAULT 0,"
                    + "canvasHeight INTEGER DEFAULT 0,"
                    + "canvasSizePreset INTEGER DEFAULT 0,"
                    + "fps INTEGER DEFAULT 12,"
                    + "format INTEGER DEFAULT 1,"
                    + "activeFrameNumber INTEGER DEFAULT 0,"
                    + "coverFrameId LONG DEFAULT 0,"
                    + "coverColor INTEGER DEFAULT 0,"
                    + "coverColorText INTEGER DEFAULT 0,"
                    + "toolsState STRING DEFAULT '',"
                    + "layersState STRING DEFAULT '',"
                    + "tracksState STRING DEFAULT '',"
                    + "backgroundData STRING DEFAULT '',"
                    + "backgroundType STRING DEFAULT '',"
                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
        // Version 12: layer and track state live in text columns instead of activeLayerId and a
        // separate layer table.
        if (12 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS projectsTable ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "canvasWidth INTEGER DEFAULT 0,"
                    + "canvasHeight INTEGER DEFAULT 0,"
                    + "fps INTEGER DEFAULT 12,"
                    + "toolsState STRING DEFAULT '',"
                    + "layersState STRING DEFAULT '',"
                    + "tracksState STRING DEFAULT '',"
                    + "backgroundData STRING DEFAULT '',"
                    + "backgroundType STRING DEFAULT '',"
                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
        // Versions 9 to 11: activeLayerId, a LONG holding a layersTable row id, replaces
        // canvasActiveLayer.
        if (9 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS projectsTable ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "canvasWidth INTEGER DEFAULT 0,"
                    + "canvasHeight INTEGER DEFAULT 0,"
                    + "fps INTEGER DEFAULT 12,"
                    + "activeLayerId LONG DEFAULT 0,"
                    + "canvasToolsState STRING DEFAULT '',"
                    + "backgroundData STRING DEFAULT '',"
                    + "backgroundType STRING DEFAULT '',"
                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
        // Version 8: background columns replace penSettings and the canvas size defaults drop to
        // 0.
        if (8 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS projectsTable ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "canvasWidth INTEGER DEFAULT 0,"
                    + "canvasHeight INTEGER DEFAULT 0,"
                    + "fps INTEGER DEFAULT 12,"
                    + "canvasActiveLayer INTEGER DEFAULT 0,"
                    + "canvasToolsState STRING DEFAULT '',"
                    + "backgroundData STRING DEFAULT '',"
                    + "backgroundType STRING DEFAULT '',"
                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
        // Version 7: the canvasSize text is split into integer canvasWidth and canvasHeight.
        if (7 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS projectsTable ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "canvasWidth INTEGER DEFAULT 1280,"
                    + "canvasHeight INTEGER DEFAULT 720,"
                    + "fps INTEGER DEFAULT 12,"
                    + "canvasActiveLayer INTEGER DEFAULT 0,"
                    + "canvasToolsState STRING DEFAULT '',"
                    + "penSettings STRING DEFAULT '',"
                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
        // Versions 5 and 6: name and fps replace projectName and frameRate, aspectRatio is gone,
        // and canvasSize holds a width:height text.
        if (5 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS projectsTable ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "fps INTEGER DEFAULT 12,"
                    + "penSettings STRING DEFAULT '',"
                    + "canvasSize STRING DEFAULT '0:0',"
                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
        // Version 4: images are no longer stored as blobs, and penSettings is added.
        if (4 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS projectsTable ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectName TEXT,"
                    + "aspectRatio FLOAT,"
                    + "frameRate INTEGER,"
                    + "penSettings STRING DEFAULT '',"
                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
        // Version 3 is the first layout with the plural name projectsTable.
        if (3 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS projectsTable (_id INTEGER PRIMARY KEY " +
                    "AUTOINCREMENT,projectName TEXT,aspectRatio FLOAT,frameRate INTEGER," +
                    "bg BLOB,bgThumbnail BLOB,dateCreated FLOAT DEFAULT 0,dateModified FLOAT " +
                    "DEFAULT 0);");
            return;
        }
        // Version 2 still uses the singular name projectTable.
        if (2 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS projectTable (_id INTEGER PRIMARY KEY " +
                    "AUTOINCREMENT,projectName TEXT,aspectRatio FLOAT," +
                    "frameRate INTEGER,background BLOB," +
                    "dateCreated FLOAT DEFAULT 0,dateModified FLOAT DEFAULT 0);");
            return;
        }
        // Version 1 layout; version 0 or below skips the statement.
        if (version > 0)
            db.execSQL("CREATE TABLE IF NOT EXISTS projectTable (_id INTEGER PRIMARY KEY " +
                    "AUTOINCREMENT,projectName TEXT,aspectRatio FLOAT," +
                    "framesPerSecond INTEGER,dateCreated FLOAT DEFAULT 0);");
    }

    /**
     * Same scheme for framesTable: newest threshold first and the first match returns, so 14 to 16
     * get the version 13 layout, 12 gets 11, and 5 to 10 get 4. Unlike the projects table, the
     * frames table name never changes.
     */
    private static void createFramesTable(SQLiteDatabase db, int version) {
        // Version 18: frameType sits between frameNumber and state; case 18 in onUpgrade relies on
        // that order.
        if (18 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS framesTable("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectId LONG,"
                    + "frameNumber INTEGER DEFAULT 0,"
                    + "frameType INTEGER DEFAULT 0,"
                    + "state INTEGER DEFAULT 0,"
                    + "dateCreated LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
        // Version 17 is the 13 layout without lastFrameNumber.
        if (17 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS framesTable("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectId LONG,"
                    + "frameNumber INTEGER DEFAULT 0,"
                    + "state INTEGER DEFAULT 0,"
                    + "dateCreated LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
        // The 13 layout has to line up with tempFramesTable in upgradeToVer13, because that
        // method copies the rows back with SELECT *.
        if (13 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS framesTable("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectId LONG,"
                    + "frameNumber INTEGER DEFAULT 0,"
                    + "lastFrameNumber INTEGER DEFAULT -1,"
                    + "state INTEGER DEFAULT 0,"
                    + "dateCreated LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
        // Versions 11 and 12 add removedState, which upgradeToVer13 copies into state.
        if (11 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS framesTable("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectId LONG,"
                    + "frameNumber LONG,"
                    + "removedState INTEGER DEFAULT 0,"
                    + "dateCreated LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
        // Versions 4 to 10 keep no image data in the table; frame images live as files.
        if (4 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS framesTable("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectId LONG,"
                    + "frameNumber LONG,"
                    + "dateCreated LONG DEFAULT 0"
                    + ");"
            );
            return;
        } else if (3 <= version) {
            // Version 3 layout, with canvas and canvasThumbnail blobs.
            db.execSQL("CREATE TABLE IF NOT EXISTS framesTable(_id INTEGER PRIMARY KEY " +
                    "AUTOINCREMENT,projectId INTEGER,frameNumber INTEGER," +
                    "canvas BLOB,canvasThumbnail BLOB,dateCreated FLOAT DEFAULT 0);");
            return;
        } else if (2 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS framesTable(_id INTEGER PRIMARY KEY " +
                    "AUTOINCREMENT,projectId INTEGER,frameNumber INTEGER," +
                    "cachedCanvas BLOB,dateCreated FLOAT DEFAULT 0);");
            return;
        } else if (version > 0)
            db.execSQL("CREATE TABLE IF NOT EXISTS framesTable (_id INTEGER PRIMARY KEY " +
                    "AUTOINCREMENT,projectId INTEGER,frameNumber INTEGER," +
                    "canvas BLOB,thumbnail BLOB,cached_canvas BLOB,dateCreated FLOAT DEFAULT 0);");
    }

    /**
     * Creates moviesCacheTable only for version 13 or later; any lower version returns without
     * creating anything.
     */
    private static void createMoviesCacheTable(SQLiteDatabase db, int version) {
        if (13 <= version) {
            db.execSQL("CREATE TABLE IF NOT EXISTS moviesCacheTable("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "title STRING DEFAULT '',"
                    + "duration LONG DEFAULT 0,"
                    + "coverColor INTEGER DEFAULT 0,"
                    + "coverColorText INTEGER DEFAULT 0,"
                    + "source STRING DEFAULT '',"
                    + "mime STRING DEFAULT '',"
                    + "sourceDateModified LONG DEFAULT 0,"
                    + "state INTEGER DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");"
            );
            return;
        }
    }

    /**
     * Moves projects to the version 13 layout with the new preset, format, active frame and cover
     * columns set to 0, turns frames' removedState into state with lastFrameNumber at -1, creates
     * moviesCacheTable, then renders a cover image for each project. The projects folder is
     * checked before any table is touched, because throwing here aborts the whole upgrade.
     */
    private void upgradeToVer13(final SQLiteDatabase db) {
        final File
                cacheDir = FileManager.getProjectsDir(appContext);
        // Throwing an SQLiteException stops onUpgrade, so the enclosing transaction rolls back and
        // the stored version stays old; the upgrade is tried again the next time the database is
        // opened.
        if (null == cacheDir) {
            Toast.makeText(appContext, "External storage is not available!", Toast.LENGTH_LONG).show();
            throw new SQLiteException("External storage is not available!");
        }
        db.execSQL("CREATE TEMP TABLE tempProjectsTable ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,"
                + "canvasWidth INTEGER DEFAULT 0,"
                + "canvasHeight INTEGER DEFAULT 0,"
                + "canvasSizePreset INTEGER DEFAULT 0,"
                + "fps INTEGER DEFAULT 12,"
                + "format INTEGER DEFAULT 1,"
                + "activeFrameNumber INTEGER DEFAULT 0,"
                + "coverFrameId LONG DEFAULT 0,"
                + "coverColor INTEGER DEFAULT 0,"
                + "coverColorText INTEGER DEFAULT 0,"
                + "toolsState STRING DEFAULT '',"
                + "layersState STRING DEFAULT '',"
                + "tracksState STRING DEFAULT '',"
                + "backgroundData STRING DEFAULT '',"
                + "backgroundType STRING DEFAULT '',"

                + "dateCreated LONG DEFAULT 0,"
                + "dateModified LONG DEFAULT 0"
                + ");"
        );
        // Values follow the tempProjectsTable order, with a literal 0 for each column added in
        // this version.
        db.execSQL("INSERT INTO tempProjectsTable SELECT "
                + "_id,"
                + "name,"
                + "canvasWidth,"
                + "canvasHeight,"
                + "0," // canvasSizePreset
                + "fps,"
                + "0," // format
                + "0," // activeFrameNumber
                + "0," // coverFrameId
                + "0," // coverColor
                + "0," // coverColorText
                + "toolsState,"
                + "layersState,"
                + "tracksState,"
                + "backgroundData,"
                + "backgroundType,"
                + "dateCreated,"
                + "dateModified "
                + "FROM projectsTable"
        );
        db.execSQL("DROP TABLE IF EXISTS projectsTable");
        createProjectsTable(db, 13);
        db.execSQL("INSERT INTO projectsTable SELECT * FROM tempProjectsTable");
        db.execSQL("DROP TABLE IF EXISTS tempProjectsTable");

        db.execSQL("CREATE TEMP TABLE tempFramesTable ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "projectId LONG,"
                + "frameNumber INTEGER DEFAULT 0,"
                + "lastFrameNumber INTEGER DEFAULT -1,"
                + "state INTEGER DEFAULT 0,"
                + "dateCreated LONG DEFAULT 0"
                + ");"
        );
        // removedState moves into the state slot, so each frame keeps its flag under the new name.
        db.execSQL("INSERT INTO tempFramesTable SELECT "
                + "_id,"
                + "projectId,"
                + "frameNumber,"
                + "-1," // lastFrameNumber
                + "removedState,"
                + "dateCreated "
                + "FROM framesTable"
        );
        db.execSQL("DROP TABLE IF EXISTS framesTable");
        createFramesTable(db, 13);
        db.execSQL("INSERT INTO framesTable SELECT * FROM tempFramesTable");
        db.execSQL("DROP TABLE IF EXISTS tempFramesTable");

        // MoviesCacheTable
        createMoviesCacheTable(db, 13);

        // generate the covers
        final Cursor projectsC = db.rawQuery("SELECT _id,layersState," +
                        "canvasWidth,canvasHeight FROM projectsTable",
                null);
        // For each project, builds a list of layer paths, composes them into a half-size bitmap
        // with FramesManager.loadFrame and saves it as the project cover. Problems with one
        // project are logged and that project skipped, except a bad layersState, which ends the
        // loop for all remaining projects.
        while (projectsC.moveToNext()) {
            Cursor cur;
            long projectId = projectsC.getLong(0);
            final String layersState = projectsC.getString(1);
            int width = projectsC.getInt(2);
            int height = projectsC.getInt(3);
            final int[] layerIds;
            final float[] layerOpacities;
            String[] layersPaths;
            long frameId;

            // resolve frameId
            cur = db.rawQuery("SELECT _id FROM framesTable WHERE projectId=" + projectId +
                    " AND frameNumber=0", null);
            // The cover comes from the frame whose frameNumber is 0; a project without one gets no
            // cover. AUTOINCREMENT ids start at 1, so 0 works as the not-found value.
            if (cur.moveToFirst()) frameId = cur.getLong(0);
            else frameId = 0;
            cur.close();
            if (0 >= frameId) {
                Log.e(LOG, "upgradeToVer13() -> Unable to get frameId from projectId=" + projectId);
                continue;
            }
            // resolve layer paths
            try {
                // Slot 0 of the three arrays holds the background, so they get one more slot than
                // there are layers: a layersState with two entries gives arrays of length 3,
                // filled at indexes 1 and 2 from the JSON entries in order, and layerIds[0] stays
                // 0.
                JSONArray layersA = new JSONArray(layersState);
                layerIds = new int[layersA.length() + 1];
                layerOpacities = new float[layerIds.length];
                layersPaths = new String[layerIds.length];

                // background
                layersPaths[0] = FileManager.getLayerDirInProject(cacheDir, projectId, 0)
                        .getAbsolutePath();
                // The background is always drawn fully opaque.
                layerOpacities[0] = 1.0f;
                for (int i = 1; i < layerIds.length; i++) {
                    final JSONObject obj = layersA.getJSONObject(i - 1);
                    // A missing id falls back to 0 and a missing opacity to 1.0, so an entry
                    // without those keys still yields a path and a fully opaque layer.
                    layerIds[i] = obj.optInt("id", 0);
                    layersPaths[i] = FileManager.getLayerFileInProject(cacheDir, projectId,
                            layerIds[i], frameId, 0).getAbsolutePath();
                    layerOpacities[i] = (float) obj.optDouble("opacity", 1.0);
                }
            } catch (JSONException e) {
                Log.e(LOG, "upgradeToVer13() -> Invalid layers state!", e);
                // break, not continue: none of the remaining projects gets a cover.
                break;
            }
            // The cover is half the canvas size in each direction, for example 1280x720 becomes
            // 640x360; integer division drops an odd pixel, so 1279 becomes 639.
            width /= 2;
            height /= 2;
            // generate cover image
            Bitmap cover = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (FramesManager.loadFrame(layersPaths, layerOpacities, cover)) {
                // saveAsPng returns a status, stored back into width; nonzero means the PNG was
                // not written.
                width = FileManager.saveAsPng(FileManager.getProjectCoverFile(cacheDir,
                        projectId), cover);
                if (0 != width) Log.e(LOG, "upgradeToVer13() -> Failed to store new cover " +
                        "image! p=" + projectId + "");
            } else Log.e(LOG, "upgradeToVer13() -> Unable to loadFrame!");
            // Recycling frees the bitmap's pixel memory at once, since a new one is made for each
            // project inside the loop.
            cover.recycle();
        }
        projectsC.close();
    }

    /**
     * Turns the rows of layersTable into a JSON array stored in each project's layersState,
     * renames canvasToolsState to toolsState, adds an empty tracksState and drops activeLayerId
     * and layersTable. The order matters: the temp table is filled first, then layer rows and
     * activeLayerId are read from tables that still exist, and only after every project is written
     * are the old tables dropped.
     */
    private void upgradeToVer12(final SQLiteDatabase db) {
        db.execSQL("CREATE TEMP TABLE tempProjectsTable ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,"
                + "canvasWidth INTEGER DEFAULT 0,"
                + "canvasHeight INTEGER DEFAULT 0,"
                + "fps INTEGER DEFAULT 12,"
                + "toolsState STRING DEFAULT '',"
                + "layersState STRING DEFAULT '',"
                + "tracksState STRING DEFAULT '',"
                + "backgroundData STRING DEFAULT '',"
                + "backgroundType STRING DEFAULT '',"
                + "dateCreated LONG DEFAULT 0,"
                + "dateModified LONG DEFAULT 0"
                + ");"
        );
        // copy data over from old table
        db.execSQL("INSERT INTO tempProjectsTable SELECT "
                + "_id,"
                + "name,"
                + "canvasWidth,"
                + "canvasHeight,"
                + "fps,"
                + "canvasToolsState," // tools state
                + "''," // layers state
                + "''," // tracks state
                + "backgroundData,"
                + "backgroundType,"
                + "dateCreated,"
                + "dateModified "
                + "FROM projectsTable"
        );
        try {
            // update projects
            Cursor cursor = db.rawQuery("SELECT _id,activeLayerId " +
                    " FROM projectsTable", null);
            // activeLayerId from the version 9 layout decides which layer gets an active key set
            // to true; a project with no layer rows gets an empty array.
            while (cursor.moveToNext()) {
                long projectId = cursor.getLong(0);
                long activeId = cursor.getLong(1);
                JSONArray layersA = new JSONArray();
                Cursor cur = db.rawQuery("SELECT "
                        + "_id,"
                        + "locked,"
                        + "visibility,"
                        + "opacity,"
                        + "name"
                        + " FROM layersTable"
                        + " WHERE projectId=" + projectId
                        + " ORDER BY layerNumber ASC", null);
                // Layers go in layerNumber order, so the array index follows the old stacking
                // order. Integer flags become booleans: 1 gives true and any other value false.
                // Each element holds id, locked, visible, opacity and name, plus active on the one
                // layer whose id equals activeLayerId.
                while (cur.moveToNext()) {
                    final JSONObject obj = new JSONObject();
                    obj.put("id", cur.getLong(0));
                    obj.put("locked", 1 == cur.getInt(1));
                    obj.put("visible", 1 == cur.getInt(2));
                    obj.put("opacity", cur.getFloat(3));
                    obj.put("name", cur.getString(4));
                    if (activeId == cur.getLong(0))
                        obj.put("active", true);
                    layersA.put(obj);
                }
                cur.close();
                // save state
                ContentValues values = new ContentValues();
                values.put("layersState", layersA.toString());
                // The update must touch exactly one row, the project's copy in tempProjectsTable;
                // any other count is only logged.
                if (1 != db.update("tempProjectsTable", values,
                        "_id=" + projectId, null)) {
                    Log.e("DB", "Unable to update projects layersState!");
                }
            }
            cursor.close();
        } catch (JSONException e) {
            // A JSONException becomes an SQLiteException so onUpgrade stops and the transaction
            // rolls back instead of dropping layersTable with half-built state.
            throw new SQLiteException("There was a JSONException!");
        }
        // drop tables
        db.execSQL("DROP TABLE IF EXISTS layersTable");
        db.execSQL("DROP TABLE IF EXISTS projectsTable");

        // recreate project table
        createProjectsTable(db, 12);
        db.execSQL("INSERT INTO projectsTable SELECT * FROM tempProjectsTable");
        db.execSQL("DROP TABLE IF EXISTS tempProjectsTable");
    }

    /**
     * Introduces layersTable and per-layer folders. Each project gets three default layers, its
     * background file is renamed to bg.png, and each frame's per-layer images move into the
     * matching layer folder. activeLayerId replaces canvasActiveLayer and starts at 0 for every
     * project. It throws when external storage is not mounted or the projects folder is missing;
     * the rollback then also removes the layersTable created first.
     */
    private void upgradeToVer9(SQLiteDatabase db) {
        final File
                cacheDir = FileManager.getProjectsDir(appContext);
        // A format string from resources; each default layer name is formatted with its 1-based
        // position, 1 to 3.
        final String
                defLayerName = appContext.getString(R.string.popup_layers_item_layer);
        int i;

        // Holds the columns later steps read: case 10 sets locked, and upgradeToVer12 reads _id,
        // locked, visibility, opacity and name ordered by layerNumber.
        db.execSQL("CREATE TABLE IF NOT EXISTS layersTable(_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT,projectId LONG,layerNumber INTEGER," +
                "opacity FLOAT DEFAULT 1.0,visibility INTEGER DEFAULT 1," +
                "locked INTEGER DEFAULT 0,name STRING DEFAULT '');");

        // Update existing projects.
        String cardState = Environment.getExternalStorageState();
        // The storage check and the folder check each show a toast and throw, and the message
        // tells which of the two failed.
        if (!Environment.MEDIA_MOUNTED.equals(cardState)) {
            Toast.makeText(appContext, "External storage is not available!",
                    Toast.LENGTH_LONG).show();
            throw new SQLiteException("External storage is not available!");
        }
        if (null != cacheDir && cacheDir.exists()) {
            // convert for active id to long
            db.execSQL("CREATE TEMP TABLE temp1 ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "canvasWidth INTEGER DEFAULT 0,"
                    + "canvasHeight INTEGER DEFAULT 0,"
                    + "fps INTEGER DEFAULT 12,"
                    + "activeLayerId LONG DEFAULT 0,"
                    + "canvasToolsState STRING DEFAULT '',"
                    + "backgroundData STRING DEFAULT '',"
                    + "backgroundType STRING DEFAULT '',"
                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");"
            );
            // canvasActiveLayer is not copied; every project starts with activeLayerId 0, which
            // matches no layer row since AUTOINCREMENT ids begin at 1.
            db.execSQL("INSERT INTO temp1 SELECT "
                    + "_id, "
                    + "name, "
                    + "canvasWidth, "
                    + "canvasHeight, "
                    + "fps, "
                    + "0, " // activeLayerId
                    + "canvasToolsState, "
                    + "backgroundData, "
                    + "backgroundType, "
                    + "dateCreated, "
                    + "dateModified "
                    + "FROM projectsTable"
            );
            db.execSQL("DROP TABLE IF EXISTS projectsTable");
            createProjectsTable(db, 9);
            db.execSQL("INSERT INTO projectsTable SELECT "
                    + "_id, "
                    + "name, "
                    + "canvasWidth, "
                    + "canvasHeight, "
                    + "fps, "
                    + "activeLayerId, "
                    + "canvasToolsState, "
                    + "backgroundData, "
                    + "backgroundType, "
                    + "dateCreated, "
                    + "dateModified "
                    + "FROM temp1"
            );
            db.execSQL("DROP TABLE IF EXISTS temp1");

            Cursor cursor = db.rawQuery("SELECT _id FROM projectsTable",
                    null);
            long projectId;
            while (cursor.moveToNext()) {
                projectId = cursor.getLong(0);
                // One slot per default layer, indexed by layerNumber; a slot stays 0 if its insert
                // fails.
                final long[]
                        layerIds = new long[3];
                // rename bg file.
                File bgFile = new File(cacheDir, "p" + projectId + File.separator + "f0_0.png");
                // f0_0.png is the background written as f0.png by upgradeToVer5 and renamed by
                // upgradeToVer6; here it becomes bg.png. A missing file is skipped and a failed
                // rename is only logged.
                if (bgFile.exists() && !bgFile.renameTo(new File(cacheDir, "p" + projectId +
                        File.separator + "bg.png")))
                    Log.e(LOG, "Unable to rename frame image!");
                // Create the default layers for the project.
                for (i = 0; i < layerIds.length; i++) {
                    final ContentValues values = new ContentValues();
                    values.put("projectId", projectId);
                    values.put("layerNumber", i);
                    // With i + 1 the names count 1, 2, 3 while layerNumber counts 0, 1, 2.
                    values.put("name", String.format(defLayerName, i + 1));
                    values.put("opacity", 1.0f);
                    values.put("visibility", true);
                    // Layers start locked; the version 10 step unlocks them all.
                    values.put("locked", true);
                    long id = db.insert("layersTable", null, values);
                    // insert returns -1 on failure, so only a positive id gets a folder. mkdirs
                    // returns false for a folder that already exists, so isDirectory decides
                    // whether that is an error.
                    if (0 < id) {
                        layerIds[i] = id;
                        File layerDir = new File(cacheDir, "p" + projectId + File.separator
                                + "l" + id);
                        if (!layerDir.mkdirs() && !layerDir.isDirectory())
                            Log.e(LOG, "Unable to create folder!");
                    } else
                        Log.e(LOG, "Unable to insert new layer for project!");
                }
                // move frame images into the matching layer folders.
                Cursor fCursor = db.rawQuery("SELECT _id FROM framesTable" +
                        " WHERE projectId=" + projectId, null);
                long frameId;
                final String rootPpath = "p" + projectId + File.separator;
                // For project 5, frame 12 and a second layer whose id is 40, p5/f12_1.png moves to
                // p5/l40/12.png. The index in the old name is the layer position, matched to the
                // id kept in layerIds; if that insert failed, the target is the l0 folder.
                while (fCursor.moveToNext()) {
                    frameId = fCursor.getLong(0);
                    for (i = 0; i < layerIds.length; i++) {
                        final File f = new File(cacheDir, rootPpath + "f" + frameId + "_" + i + ".png");
                        if (f.exists() && !f.renameTo(new File(cacheDir, rootPpath +
                                "l" + layerIds[i] + File.separator + frameId + ".png")))
                            Log.e("DbHelper", "Unable to rename frame image!");
                    }
                }
                fCursor.close();
            }
            cursor.close();
        } else {
            Toast.makeText(appContext, "Projects storage folder not available!",
                    Toast.LENGTH_LONG).show();
            throw new SQLiteException("Projects storage folder not available!");
        }
    }

    /**
     * Splits each project's canvasSize text into integer canvasWidth and canvasHeight, adds
     * canvasActiveLayer and canvasToolsState, and drops canvasSize. r1 keeps canvasSize beside the
     * new columns so both can be read and written in one table during the rewrite.
     */
    private void upgradeToVer7(SQLiteDatabase db) {
        db.execSQL("CREATE TEMP TABLE r1 ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,"
                + "canvasSize STRING DEFAULT '0:0',"
                + "canvasWidth INTEGER DEFAULT 1280,"
                + "canvasHeight INTEGER DEFAULT 720,"
                + "fps INTEGER DEFAULT 12,"
                + "canvasActiveLayer INTEGER DEFAULT 0,"
                + "canvasToolsState STRING DEFAULT '',"
                + "penSettings STRING DEFAULT '',"
                + "dateCreated LONG DEFAULT 0,"
                + "dateModified LONG DEFAULT 0"
                + ");"
        );
        // Width, height and canvasActiveLayer start at 0 and canvasToolsState empty; the loop
        // below overwrites width and height on every row.
        db.execSQL("INSERT INTO r1 SELECT "
                + "_id, "
                + "name, "
                + "canvasSize, "
                + "0, "
                + "0, "
                + "fps, "
                + "0, "
                + "'', "
                + "penSettings, "
                + "dateCreated, "
                + "dateModified "
                + "FROM projectsTable"
        );
        // This transaction nests inside the one SQLiteOpenHelper holds for onUpgrade, so its
        // updates are committed only when the outer one is.
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("SELECT _id, canvasSize FROM r1",
                    null);
            String w, h, tmp;
            int width, height, index;
            long id;
            while (cursor.moveToNext()) {
                // we have to fix the size of the canvas
                tmp = cursor.getString(1);
                // index must be above 0, so a text with no colon (-1) or one starting with a colon
                // (0) keeps 1280x720.
                index = tmp.indexOf(":");
                width = 1280;
                height = 720;
                if (0 < index) {
                    w = tmp.substring(0, index);
                    h = tmp.substring(index + 1, tmp.length());
                    // height is parsed before width is assigned, so either both values change or
                    // neither does: 1920:1080 gives 1920x1080, 1920:abc keeps 1280x720, and 0:0,
                    // which upgradeToVer5 leaves for a project without frames, gives 0x0.
                    try {
                        int parsedWidth = Integer.parseInt(w);
                        height = Integer.parseInt(h);
                        width = parsedWidth;
                    } catch (NumberFormatException e) {
                        // oh well...
                    }
                }
                id = cursor.getLong(0);
                // Rows are updated by id in r1, the temporary copy, so projectsTable is untouched
                // until it is rebuilt below.
                db.execSQL("UPDATE r1 SET canvasWidth=" + width + ", canvasHeight=" +
                        height + " WHERE _id=" + id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // canvasSize goes away here because the copy back lists every r1 column except it.
        db.execSQL("DROP TABLE IF EXISTS projectsTable");
        createProjectsTable(db, 7);
        db.execSQL("INSERT INTO projectsTable SELECT "
                + "_id, "
                + "name, "
                + "canvasWidth, "
                + "canvasHeight, "
                + "fps, "
                + "canvasActiveLayer, "
                + "canvasToolsState, "
                + "penSettings, "
                + "dateCreated, "
                + "dateModified "
                + "FROM r1"
        );
        db.execSQL("DROP TABLE IF EXISTS r1");
    }

    /**
     * This method is incrementally performed on version 6 of the database to change the way frames
     * are saved.
     */
    private void upgradeToVer6(SQLiteDatabase db) {
        Log.w("DbHelper", "Upgrading database from version 5 to 6!");
        File cacheDir = FileManager.getProjectsDir(appContext);
        // A null projects folder aborts the whole upgrade; unlike the other steps, this one
        // changes no table, only file names.
        if (null == cacheDir) throw new SQLiteException("Unable to access storage!");

        // loop through the existing projects
        Cursor cursor = db.query("projectsTable", new String[]{"_id"},
                null, null, null, null, null);
        while (cursor.moveToNext()) {
            long projectId = cursor.getLong(0);
            File projectDir = FileManager.resolveProjectDir(cacheDir, projectId);
            // Projects without a folder are skipped. renameTo results are ignored, so a file that
            // cannot be moved keeps its old name with no log entry.
            if (projectDir.exists()) {
                // f0.png, the resized background from upgradeToVer5, becomes f0_0.png, and frames
                // take the same _0 suffix, e.g. frame 12 goes from f12.png to f12_0.png. The
                // trailing number is the layer index that upgradeToVer9 later reads.
                new File(projectDir, "f0.png").renameTo(new File(projectDir, "f0_0.png").getAbsoluteFile());
                // loop through all the frames for this project
                Cursor c = db.query("framesTable", new String[]{"_id"},
                        "projectId=" + projectId, null, null, null, null);
                if (c.moveToFirst()) {
                    do {
                        long frameId = c.getLong(0);
                        // rename frame file from the old format to the new
                        File fileIn = new File(projectDir, "f" + frameId + ".png");
                        if (fileIn.exists())
                            fileIn.renameTo(new File(projectDir, "f" + frameId + "_0.png").getAbsoluteFile());
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
        cursor.close();
    }

    /**
     * This method is incrementally performed on version 5 of the database to store the canvas size
     * of each project and rename its frame files.
     */
    private void upgradeToVer5(SQLiteDatabase db) {
        Log.w("DbHelper", "Upgrading database from version 4 to 5!");
        int w, h, frameWidth, frameHeight;
        BitmapFactory.Options options;
        File file1, file2, cacheDir = FileManager.getProjectsDir(appContext);
        // cacheDir is checked before any table change, so a missing folder aborts with nothing
        // rebuilt yet.
        if (null == cacheDir) throw new SQLiteException("Unable to access storage!");
        // db changes
        // projectsTable
        db.execSQL("CREATE TEMP TABLE r1 ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "projectName TEXT,"
                + "aspectRatio FLOAT,"
                + "frameRate INTEGER,"
                + "penSettings STRING DEFAULT '',"
                + "dateCreated LONG DEFAULT 0,"
                + "dateModified LONG DEFAULT 0"
                + ");"
        );
        db.execSQL("INSERT INTO r1 SELECT "
                + "_id, "
                + "projectName, "
                + "aspectRatio, "
                + "frameRate, "
                + "penSettings, "
                + "dateCreated, "
                + "dateModified "
                + "FROM projectsTable"
        );
        db.execSQL("DROP TABLE IF EXISTS projectsTable");
        createProjectsTable(db, 5);
        // Positional copy into the version 5 layout: projectName fills name, frameRate fills fps,
        // and aspectRatio is left behind.
        db.execSQL("INSERT INTO projectsTable SELECT "
                + "_id, "
                + "projectName, "
                + "frameRate, "
                + "penSettings, "
                + "'0:0', " // canvasSize - it has to be recalculated.
                + "dateCreated, "
                + "dateModified "
                + "FROM r1"
        );
        db.execSQL("DROP TABLE IF EXISTS r1");
        // update existing projects
        // loop through the existing projects
        Cursor cursor = db.query("projectsTable", new String[]{"_id"},
                null, null, null, null, null);
        if (cursor.moveToFirst()) {
            // Default canvas size, used when no frame image of a project can be measured.
            final CanvasPreset
                    preset = CanvasPreset.createDefault();
            do {
                long projectId = cursor.getLong(0);
                // in case there is no project directory continue -> should never be!
                File projectDir = FileManager.resolveProjectDir(cacheDir, projectId);
                // continue inside a do-while jumps to the while test, so the next project is still
                // read.
                if (null == projectDir || !projectDir.exists()) continue;
                // loop through all the frames for this project
                Cursor c = db.query("framesTable", new String[]{"_id"},
                        "projectId=" + projectId, null, null, null, null);
                // Projects with no frame rows skip all of the below, keep canvasSize 0:0 and leave
                // any bg.png in place.
                if (c.moveToFirst()) {
                    w = 0;
                    h = 0;
                    do {
                        long frameId = c.getLong(0);
                        // rename frame file from the old format to the new
                        file1 = new File(projectDir, "f0_" + frameId + ".png");
                        // f0_<frameId>.png is the name upgradeFramesDataToFile wrote in the
                        // version 4 step; the file becomes f<frameId>.png, and renameTo's result
                        // is not checked.
                        if (file1.exists()) {
                            // get frame size for the first one, we assume no frame is bigger.
                            if (0 == w || 0 == h) {
                                // inJustDecodeBounds reads only the image header, so outWidth and
                                // outHeight are filled without loading pixels. Only the first
                                // frame file found is measured; w and h then stay fixed for the
                                // project.
                                options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(file1.getAbsolutePath(), options);
                                w = options.outWidth;
                                h = options.outHeight;
                            }
                            file2 = new File(projectDir, "f" + frameId + ".png");
                            file1.renameTo(file2.getAbsoluteFile());
                        }
                    } while (c.moveToNext());
                    // background
                    if (0 == w || 0 == h) {
                        // With no measurable frame the preset size is used, so the background is
                        // still resized and canvasSize gets a real value.
                        w = preset.width;
                        h = preset.height;
                    }
                    file1 = new File(projectDir, "bg.png");
                    file2 = new File(projectDir, "f0.png");
                    // The background becomes frame image f0.png at the project's frame size: if
                    // the first frame measured 1280x720, bg.png of any size is scaled to 1280x720.
                    // bg.png is deleted after the attempt whether or not the resize succeeded.
                    if (file1.exists()) {
                        // Resize existing background and store as the 0 frame for the project.
                        if (!ImageTools.resizeImage(file1.getAbsolutePath(),
                                file2.getAbsolutePath(), w, h))
                            Log.e(LOG, "upgradeToVer5() -> Error trying to resize the background!");
                        if (!file1.delete())
                            Log.e(LOG, "upgradeToVer5() -> Failed to delete old background.");
                    } else
                        Log.e(LOG, "upgradeToVer5() -> The background for the project was not found!? ODD!");
                    // update canvasSize for the project.
                    ContentValues values = new ContentValues();
                    // Stored as text such as 1280:720, which upgradeToVer7 splits on the colon.
                    values.put("canvasSize", w + ":" + h);
                    if (0 >= db.update("projectsTable", values, "_id=" + projectId, null))
                        Log.e(LOG, "upgradeToVer5() -> Failed to update the project with the new canvas size!");
                }
                c.close();
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Moves the project background blobs into files in each project folder.
     */
    private int upgradeProjectsDataToFile(SQLiteDatabase db) {
        // Returns 0 when every background was written, Common.ERROR_STORAGE_NOT_ACCESSIBLE without
        // a projects folder, -208 when a project folder cannot be made, or the first nonzero code
        // from FileManager.writeBytes. It stops at the first failure, so projects after it get no
        // file.
        int entry = 0;
        File cacheDir = FileManager.getProjectsDir(appContext);
        if (null == cacheDir) {
            return Common.ERROR_STORAGE_NOT_ACCESSIBLE;
        }
        // Background table migration
        Cursor cursor = db.query("projectsTable", new String[]{"_id", "bg"},
                null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(0);
                // Directory to save the background
                File saveDir = FileManager.resolveProjectDir(cacheDir, id);
                // mkdirs returns false for a folder that already exists, so only a path that still
                // is not a folder after the call counts as failure.
                if (!saveDir.mkdirs()) {
                    if (!saveDir.isDirectory()) {
                        Log.w(LOG, "upgradeProjectsDataToFile() -> Could not create the " +
                                "project folder!");
                        entry = -208;
                        break;
                    }
                }
                // Projects without a bg blob get no file and keep entry at 0.
                if (null != cursor.getBlob(1))
                    entry = FileManager.writeBytes(new File(saveDir, "bg.png"),
                            cursor.getBlob(1));
            } while (0 == entry && cursor.moveToNext());
        }
        cursor.close();
        return entry;
    }

    /**
     * Moves the frame canvas blobs into files in the project folders.
     */
    private int upgradeFramesDataToFile(SQLiteDatabase db) {
        // Returns 0 or the first nonzero code from storeByteArray, stopping there. Frames with a
        // NULL canvas blob are skipped with a warning, and frames whose folder cannot be made are
        // skipped without changing entry.
        int entry = 0;
        byte[] array;
        long projectId;
        File saveDir;
        Cursor cursor = db.query("framesTable", new String[]{"_id", "projectId", "canvas"},
                null, null, null, null, null);
        if (cursor.moveToFirst()) {
            // The projects folder is looked up only when there is at least one frame row.
            final File frameDir = FileManager.getProjectsDir(appContext);
            do {
                long id = cursor.getLong(0);
                projectId = cursor.getLong(1);
                array = cursor.getBlob(2);
                // we've seen frames with no data. VERY BAD!!
                if (null == array) {
                    Log.w(LOG, "upgradeFramesDataToFile() -> Frame has no data! Bad!!");
                    // continue in a do-while goes to the loop test, which still checks entry and
                    // advances the cursor.
                    continue;
                }
                // Background image file
                saveDir = new File(frameDir, "p" + projectId + "/f0_" + id + ".png");
                // The name uses a literal / separator and an f0_ prefix before the frame id;
                // upgradeToVer5 later renames these files to f<frameId>.png.
                File parentDir = saveDir.getParentFile();
                if (parentDir.mkdirs() || parentDir.isDirectory())
                    entry = storeByteArray(saveDir, array);
            } while (0 == entry && cursor.moveToNext());
        }
        cursor.close();
        return entry;
    }

    /////////////////////////
    // TOOL METHODS
    /////////////////////////

    private static int storeByteArray(File f, byte[] imgByte) {
        // Writes the whole array to f, replacing any existing file, and returns 0 on success or a
        // Common code: invalid data for a null array, invalid file for a null file, file-not-found
        // when the file cannot be opened, and an IO code for other write errors.
        if (null == imgByte) return Common.ERROR_INVALID_DATA;
        if (null == f) return Common.ERROR_INVALID_FILE;
        int entry = 0;
        try {
            OutputStream out = new FileOutputStream(f);
            out.write(imgByte, 0, imgByte.length);
            out.close();
        } catch (FileNotFoundException e) {
            Log.e(LOG, "storeByteArray() -> " + e.getMessage() +
                    " in the specified directory.");
            entry = Common.ERROR_FILE_NOT_FOUND;
        } catch (IOException e) {
            Log.e(LOG, "storeByteArray() -> " + e.getMessage());
            entry = Common.ERROR_IO_EXCEPTION;
        }
        return entry;
    }

}
