/*
 * Builds a GIF movie from a new white project through BuildMovieActivity and checks the written
 * file. openBuildScreen starts the app and creates the project. It also registers the binder of a
 * service instance built here for bindService, so the activity's binding reaches that instance.
 * Both tests then pick GIF in the format panel, name the movie, press build and poll the service's
 * static state until COMPLETE. One test checks the GIF signature and the movie row in the
 * provider; the other recreates the screen first and reads back the first pixel.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.service.BuildMovieService;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildMovieActivityTest {

    /** The build screen of a new white 64x48 project. */
    private static ActivityController<BuildMovieActivity> openBuildScreen() throws Exception {
        // Launch.open sets up storage, the product server and the app process; the screen it opens
        // is not used further.
        Launch.open();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap background = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A white background makes the built frames white, which the rotation test reads back at
        // pixel 0,0.
        background.eraseColor(Color.WHITE);
        // The color goes in as the decimal string of Color.WHITE, which is -1.
        long projectId = UserDataContract.ProjectContract.createProject(app, "Walk", 12, 64, 48, 0,
                "" + Color.WHITE, "color", background, 1);
        // The host binds the activity to its build service.
        BuildMovieService service = Robolectric.buildService(BuildMovieService.class).create().get();
        // Binding to this component name now hands out this service's binder, so the activity
        // talks to the instance created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BuildMovieService.class), service.onBind(null));
        ActivityController<BuildMovieActivity> controller = Robolectric.buildActivity(BuildMovieActivity.class,
                BuildMovieActivity.newIntent(app, projectId)).setup();
        Launch.settle();
        return controller;
    }

    @Test
    public void gifPickedInTheFormatDialogIsBuiltAndListedUnderItsTitle() throws Exception {
        BuildMovieActivity build = openBuildScreen().get();
        Application app = RuntimeEnvironment.getApplication();

        build.findViewById(R.id.actionFormat).performClick();
        Launch.settle();
        build.findViewById(R.id.formatGIF).performClick();
        build.findViewById(R.id.fragment_container).findViewById(R.id.rightButton).performClick();
        assertTrue(((Button) build.findViewById(R.id.actionFormat)).getText().toString().endsWith("[GIF]"));

        ((EditText) build.findViewById(R.id.movieName)).setText("Walk cycle");
        build.findViewById(R.id.actionBuild).performClick();
        // The build runs asynchronously. Up to ten settles give it time, stopping as soon as the
        // static state reaches COMPLETE.
        for (int i = 0; i < 10 && BuildMovieService.getState() != BuildMovieService.BuildStatus.COMPLETE; i++) {
            Launch.settle();
        }
        assertEquals(0, BuildMovieService.getResultCode());
        byte[] magic = new byte[6];
        // The space in the typed name becomes + in the file name, so "Walk cycle" is written as
        // Walk+cycle.gif.
        try (FileInputStream in = new FileInputStream(new File(FileManager.getMoviesDir(), "Walk+cycle.gif"))) {
            assertEquals(6, in.read(magic));
        }
        // A GIF89a file starts with these six ASCII bytes.
        assertEquals("GIF89a", new String(magic, "US-ASCII"));

        UserDataContract.MovieContract.refreshMovies(app);
        // The provider scans the movies folder 100 ms after the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Launch.settle();
        // The first row's title must be the name as typed, not the file name.
        Cursor movies = app.getContentResolver().query(UserDataContract.MovieContract.moviesUri,
                new String[] {"title"}, null, null, null);
        assertTrue(movies.moveToFirst());
        assertEquals("Walk cycle", movies.getString(0));
        movies.close();
    }

    @Test
    public void movieBuiltAfterTheScreenIsRotatedShowsTheProjectFrames() throws Exception {
        // recreate() destroys and rebuilds the activity the way a configuration change does, so
        // the steps below run on the new instance, which must still reach the bound service.
        BuildMovieActivity build = openBuildScreen().recreate().get();
        Launch.settle();

        build.findViewById(R.id.actionFormat).performClick();
        Launch.settle();
        build.findViewById(R.id.formatGIF).performClick();
        build.findViewById(R.id.fragment_container).findViewById(R.id.rightButton).performClick();
        ((EditText) build.findViewById(R.id.movieName)).setText("Turned");
        build.findViewById(R.id.actionBuild).performClick();
        for (int i = 0; i < 10 && BuildMovieService.getState() != BuildMovieService.BuildStatus.COMPLETE; i++) {
            Launch.settle();
        }
        assertEquals(0, BuildMovieService.getResultCode());
        // ImageIO reads the GIF's first frame. An opaque white pixel at 0,0 shows the project's
        // background reached the movie after the rotation.
        assertEquals(Color.WHITE, ImageIO.read(new File(FileManager.getMoviesDir(), "Turned.gif")).getRGB(0, 0));
    }
}
