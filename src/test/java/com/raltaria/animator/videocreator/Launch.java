package com.raltaria.animator.videocreator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltaria.animator.videocreator.prefs.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;

import productserver.ProductServer;

/**
 * The start: opens the launcher activity from its manifest intent as the host does, renders the
 * screen to target/start.png and prints the texts on it. Run: mvn -B -Dtest=Launch test
 * The replacement product server (stubs/productserver) runs with the app on a free local port, and
 * the product_server_url setting points the app's audio library at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * Shared by every test in the JVM: built on the first call to startProductServer, then reused
     * with its port and data.
     */
    static ProductServer productServer;

    /** Runs the replacement product server, once, and points the product_server_url setting at it. */
    static void startProductServer() throws Exception {
        // Only the first call builds the server. The setting is still written on every call,
        // because each Robolectric test starts from fresh preferences.
        if (productServer == null) {
            // Port 0 lets the system pick a free port, and url() carries the one it got.
            productServer = new ProductServer(0, new File("stubs/productserver/data"));
        }
        // commit() writes synchronously, so the URL is stored before the activity that reads it is
        // created.
        AppState.getPrefs().edit().putString("product_server_url", productServer.url()).commit();
    }

    /**
     * Resolves the MAIN/LAUNCHER intent through the package manager and starts that activity, in a
     * new process: the birthday that an earlier test's App cached is dropped, so only a stored one
     * counts (none on a new install, which then gets the age gate).
     */
    static Activity open() throws Exception {
        // userBirthday is a static cache on App. Clearing it here means only a stored birthday
        // counts, as in a new process. Renaming the field makes this throw NoSuchFieldException.
        Field birthday = App.class.getDeclaredField("userBirthday");
        birthday.setAccessible(true);
        // The field is static, so the target object is null.
        birthday.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startProductServer();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // setPackage keeps the match to this app's own MAIN/LAUNCHER activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        // This is null when the manifest has no such activity, and the next line then throws
        // NullPointerException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // NEW_TASK is set as a launcher sets it. The intent keeps MAIN and LAUNCHER, as a start
        // from the home screen gives them.
        Intent launch = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        settle();
        return activity;
    }

    /**
     * Opens the app as a returning user, who gave the age gate an adult's birth date and granted
     * the storage permission on an earlier start.
     */
    static Activity openReturning() throws Exception {
        Calendar birthday = Calendar.getInstance();
        // Twenty years back from today, an adult's birth date.
        birthday.add(Calendar.YEAR, -20);
        App.setUserBirthday(RuntimeEnvironment.getApplication(), birthday.getTime());
        // Granted before open(), so the activity starts with the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return open();
    }

    /** Lets the loaders' background work and the posted results run. */
    static void settle() throws InterruptedException {
        // Twenty rounds of an idle and a 50 ms real sleep, about a second in all. This gives
        // background threads time to post, and each idle runs what they have posted so far.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Runs what was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Appends the texts of the shown TextViews under view, depth first in child order, one per
     * line.
     */
    static void collectTexts(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so its children are skipped too.
        if (!view.isShown()) {
            return;
        }
        // Empty texts would add blank lines, so they are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = open();
        // The screen that the launcher activity starts over itself (the age gate on a new install)
        // is the one on top, as the host shows it.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // Null when the launcher activity started nothing; it is then itself the screen shown.
        if (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Started " + activity.getClass().getName() + ", which opened " + type.getName());
            // Robolectric only records a started intent, so the started activity is built here by
            // hand.
            activity = Robolectric.buildActivity(type, next).setup().get();
            settle();
        }
        View root = activity.getWindow().getDecorView();
        // A fixed 480x800 px screen. The decor is measured and laid out by hand so the drawing has
        // sizes without a real display.
        int width = 480;
        int height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. If target/ does not exist,
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("On screen: " + activity.getClass().getName() + ", in " + png.getPath());
        System.out.println("Product server at " + productServer.url() + " (the product_server_url setting)");
        System.out.print(texts);
    }
}
