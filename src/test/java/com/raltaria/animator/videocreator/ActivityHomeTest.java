package com.raltaria.animator.videocreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityHomeTest {

    @Test
    public void launcherOpensHomeWithTabsAndProjectList() throws Exception {
        Bitmap background = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        assertTrue(UserDataContract.ProjectContract.createProject(RuntimeEnvironment.getApplication(),
                "Bouncing ball", 12, 64, 48, 0, "#ffffff", "color", background, 1) > 0);

        Activity home = Launch.open();

        assertTrue(home instanceof ActivityHome);
        assertNotNull(App.getAppContext());
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Projects", ((TextView) tabs.getTabAt(0).getCustomView()).getText().toString());
        assertEquals("Movies", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
        assertEquals(0, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());

        RecyclerView projects = home.findViewById(R.id.list);
        assertTrue(projects.getAdapter().getItemCount() >= 1);
        View row = projects.getLayoutManager().findViewByPosition(0);
        StringBuilder texts = new StringBuilder();
        Launch.collectTexts(row, texts);
        assertTrue(texts.toString(), texts.toString().contains("Bouncing ball"));
    }

    @Test
    public void newProjectFromTheProjectsTabOpensTheProjectEditor() throws Exception {
        FragmentActivity home = (FragmentActivity) Launch.open();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentProjects) {
                ((FragmentProjects) fragment).refreshContent();
            }
        }

        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(EditProjectActivity.ACTION_NEW_PROJECT, started.getAction());
        assertEquals(EditProjectActivity.class.getName(),
                home.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }
}
