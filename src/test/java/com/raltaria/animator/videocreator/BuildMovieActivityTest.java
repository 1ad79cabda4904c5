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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildMovieActivityTest {

    @Test
    public void gifPickedInTheFormatDialogIsBuiltAndListedUnderItsTitle() throws Exception {
        Launch.open();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap background = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        long projectId = UserDataContract.ProjectContract.createProject(app, "Walk", 12, 64, 48, 0,
                "" + Color.WHITE, "color", background, 1);
        // The host binds the activity to its build service.
        BuildMovieService service = Robolectric.buildService(BuildMovieService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BuildMovieService.class), service.onBind(null));
        BuildMovieActivity build = Robolectric.buildActivity(BuildMovieActivity.class,
                BuildMovieActivity.newIntent(app, projectId)).setup().get();
        Launch.settle();

        build.findViewById(R.id.actionFormat).performClick();
        Launch.settle();
        build.findViewById(R.id.formatGIF).performClick();
        build.findViewById(R.id.fragment_container).findViewById(R.id.rightButton).performClick();
        assertTrue(((Button) build.findViewById(R.id.actionFormat)).getText().toString().endsWith("[GIF]"));

        ((EditText) build.findViewById(R.id.movieName)).setText("Walk cycle");
        build.findViewById(R.id.actionBuild).performClick();
        for (int i = 0; i < 10 && BuildMovieService.getState() != BuildMovieService.BuildStatus.COMPLETE; i++) {
            Launch.settle();
        }
        assertEquals(0, BuildMovieService.getResultCode());
        byte[] magic = new byte[6];
        try (FileInputStream in = new FileInputStream(new File(FileManager.getMoviesDir2(), "Walk+cycle.gif"))) {
            assertEquals(6, in.read(magic));
        }
        assertEquals("GIF89a", new String(magic, "US-ASCII"));

        UserDataContract.MovieContract.refreshMovies(app);
        // The provider scans the movies folder 100 ms after the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Launch.settle();
        Cursor movies = app.getContentResolver().query(UserDataContract.MovieContract.moviesUri,
                new String[] {"title"}, null, null, null);
        assertTrue(movies.moveToFirst());
        assertEquals("Walk cycle", movies.getString(0));
        movies.close();
    }
}
