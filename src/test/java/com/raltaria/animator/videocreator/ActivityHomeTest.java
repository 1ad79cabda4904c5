/*
 * Drives the home screen through Robolectric: its tabs and demo project, how it handles a project
 * file opened from another app, starting a new project, and the age gate on first start.
 * Launch.open gives the home activity; each test then reads views, dialogs, and the intents and
 * permission requests that home made, from its shadow. The age gate test plays both sides: it
 * builds the gate from the intent that home started and feeds the gate's result back to home.
 */
package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.sketch3d.animationmaker.paint.draw.creator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityHomeTest {

    /** The first start imports the demo project, which the list shows. */
    @Test
    public void launcherOpensHomeWithTabsAndTheDemoProject() throws Exception {
        Activity home = Launch.open();

        assertTrue(home instanceof ActivityHome);
        assertNotNull(App.getAppContext());
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        // The tab titles are read from their custom TextViews.
        assertEquals("Projects", ((TextView) tabs.getTabAt(0).getCustomView()).getText().toString());
        assertEquals("Movies", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
        assertEquals(0, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());

        RecyclerView projects = home.findViewById(R.id.list);
        assertTrue(projects.getAdapter().getItemCount() >= 1);
        // Only the first row is checked, and the assertion message shows its collected texts when
        // the demo title is missing.
        View row = projects.getLayoutManager().findViewByPosition(0);
        StringBuilder texts = new StringBuilder();
        Launch.collectTexts(row, texts);
        assertTrue(texts.toString(), texts.toString().contains("Bouncing ball"));
        // The splash layout is expected to be gone once the list shows.
        assertEquals(View.GONE, home.findViewById(R.id.splashLayout).getVisibility());
    }

    @Test
    public void projectFileFromAnotherAppOffersTheImport() throws Exception {
        Launch.open();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/Walk.fc"));
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // The manifest must send a VIEW of a .fc file to ActivityHome, while a .png path matches
        // no activity.
        assertEquals(ActivityHome.class.getName(), handler.activityInfo.name);
        assertNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/Walk.png")), 0));

        // Starting home with that intent should show a dialog whose positive button is the import
        // action.
        Robolectric.buildActivity(ActivityHome.class, view).setup();
        Launch.settle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_action_import),
                offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void newProjectFromTheProjectsTabOpensTheProjectEditor() throws Exception {
        FragmentActivity home = (FragmentActivity) Launch.openReturning();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Calling refreshContent on the projects fragment is what should lead home to start
            // the editor.
            if (fragment instanceof FragmentProjects) {
                ((FragmentProjects) fragment).refreshContent();
            }
        }

        // The next intent that home started must carry ACTION_NEW_PROJECT and resolve to
        // EditProjectActivity.
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(EditProjectActivity.ACTION_NEW_PROJECT, started.getAction());
        assertEquals(EditProjectActivity.class.getName(),
                home.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }

    /** A new install opens the age gate over home; home takes an adult's age, then asks for storage. */
    @Test
    public void ageGateGivesHomeAnAdultsAgeAndANewStartSkipsIt() throws Exception {
        ActivityHome home = (ActivityHome) Launch.open();
        // The gate is the activity that home started for a result, with request code 100.
        ShadowActivity.IntentForResult gate = Shadows.shadowOf(home).getNextStartedActivityForResult();
        assertEquals(100, gate.requestCode);
        ActivityAgeGate ageGate = Robolectric.buildActivity(ActivityAgeGate.class, gate.intent).setup().get();
        Calendar birthday = Calendar.getInstance();
        // A birthday exactly 20 years before today makes the reported age 20.
        birthday.add(Calendar.YEAR, -20);
        ((DatePicker) ageGate.findViewById(R.id.birthDate)).updateDate(birthday.get(Calendar.YEAR),
                birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        ageGate.findViewById(R.id.confirm).performClick();

        ShadowActivity result = Shadows.shadowOf(ageGate);
        assertTrue(ageGate.isFinishing());
        assertEquals(20, result.getResultIntent().getIntExtra("age", 0));
        // No permission is requested before home gets the gate's result, so storage is asked
        // second.
        assertNull(Shadows.shadowOf(home).getLastRequestedPermission());
        // Hands the gate's result code and intent back to home, as if the gate had returned.
        Shadows.shadowOf(home).receiveResult(gate.intent, result.getResultCode(), result.getResultIntent());
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(home).getLastRequestedPermission();
        assertEquals(10001, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertTrue(!home.isFinishing() && !App.isChildUser(home));

        // A new start asks for storage only, not the age.
        Shadows.shadowOf(home).clearNextStartedActivities();
        ShadowActivity again = Shadows.shadowOf(Launch.open());
        // On this start, the first activity started for a result carries 10001, not the gate's
        // 100, and no other follows it.
        assertEquals(10001, again.getNextStartedActivityForResult().requestCode);
        assertNull(again.getNextStartedActivityForResult());
    }
}
