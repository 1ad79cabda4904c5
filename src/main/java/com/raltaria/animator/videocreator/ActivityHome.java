/*
 * Runs the home screen, which shows projects and movies either through one projects fragment
 * placed in the layout or through two tabs over a ViewPager. On a fresh start it sends users
 * without a stored birthday to an age gate and runs DemoImportTask. That task shows a splash,
 * imports the bundled demo project once, then hides the splash. Incoming intents pass through
 * handleIntent, which parks them in pendingIntent while the splash is up so hideSplash can process
 * them afterwards. processIntent acts on push extras keyed by event_action or on opened .fc files,
 * which lead to an import confirmation dialog.
 */
package com.raltaria.animator.videocreator;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.AdListener;
import com.raltaria.animator.videocreator.contest.ActivityContest;
import com.raltaria.animator.videocreator.files.ProjectImporter;
import com.raltaria.animator.videocreator.links.CallbackHolder;
import com.raltaria.animator.videocreator.permission.PermissionHelper;
import com.raltaria.animator.videocreator.prefs.AppState;
import com.raltaria.animator.videocreator.prefs.Keys;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.service.BackupRestoreProjectService;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ActivityHome extends BaseStorageActivity
{
    /**
     * True when the layout already contains the projects fragment; then no tabs, pager or adapter
     * are built, so tabLayout, viewPager and pagerAdapter stay null.
     */
    private boolean hasProjectsFragment;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View moreButton;
    private FloatingActionButton fab;
    private View contestView;
    private TextView contestTickerText;
    /**
     * Cancelled and cleared in onStop; null whenever no countdown is running.
     */
    private ContestTimer contestTimer;

    private boolean adsEnabled;
    /**
     * Birthday read from App; null means the age gate has not been passed yet.
     */
    private Date startDate;
    /**
     * Set while the age gate is open so hideSplash does not ask for storage permission before the
     * gate returns; onActivityResult asks instead.
     */
    private boolean ageGatePending;
    private CallbackHolder adManager;

    /**
     * Set once the current intent has been handled, and saved with the instance state, so a
     * recreated activity does not act on the same intent twice.
     */
    private boolean intentCleared;
    /**
     * Screen intent held back until an ad callback or InterstitialListener starts it and clears
     * it.
     */
    protected Intent deferredIntent;
    /**
     * Intent that arrived while the splash was showing; saved across recreation and processed by
     * hideSplash.
     */
    Intent pendingIntent;
    /**
     * Static so a running import outlives activity recreation; each new ActivityHome reattaches
     * through the task's home field, and hideSplash sets this back to null when done.
     */
    private static DemoImportTask demoImportTask;

    private View splashLayout;
    /**
     * Read by handleIntent and AppLinkHandler to decide whether an intent must be parked instead
     * of processed.
     */
    boolean splashShowing;

    private HomePagerAdapter pagerAdapter;


    /**
     * Shared click handler for the header buttons, the overflow button, the contest banner and the
     * floating button, dispatched by view id.
     */
    private View.OnClickListener clickListener = v -> {
        switch(v.getId())
        {
            case R.id.settingsBtn:
                startActivity(new Intent(getBaseContext(), ActivitySettings.class));
                break;

            case R.id.searchBtn:
                startActivity(new Intent(getBaseContext(), SearchActivity.class));
                break;

            case R.id.more:
                // The overflow popup reuses the action bar menu resource, so its item ids are the
                // same ones onOptionsItemSelected sees.
                PopupMenu popup = new PopupMenu(ActivityHome.this, v);
                SupportMenuInflater inflater = new SupportMenuInflater(ActivityHome.this);
                inflater.inflate(R.menu.action_bar_home, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId())
                        {
                            case R.id.action_settings:
                                startActivity(new Intent(getBaseContext(), ActivitySettings.class));
                                return true;

                            case R.id.action_search:
                                startActivity(new Intent(getBaseContext(), SearchActivity.class));
                                return true;
                        }

                        // Items not matched above are reported as not consumed.
                        return false;
                    }
                });
                popup.show();
                break;

            case R.id.activeContestView:
                startActivity(ActivityContest.createIntent(ActivityHome.this));
                break;

            // The floating button refreshes a list: the fixed projects fragment in single-pane
            // mode, otherwise the page on screen, which is the projects page because the tab
            // listener enables the button only on tab 0.
            case R.id.fab:
            {
                if(hasProjectsFragment)
                {
                    // pagerAdapter is created only when hasProjectsFragment is false, so in this
                    // branch the lookup by layout id is the one that runs.
                    FragmentProjects projectsFragment = pagerAdapter != null ? (FragmentProjects)pagerAdapter.getFragmentAt(HomePagerAdapter.FRAGMENT_POSITION_PROJECTS) :
                            (FragmentProjects)getSupportFragmentManager().findFragmentById(R.id.projectsFragment);

                    projectsFragment.refreshContent();
                }
                else
                {
                    getVisibleFragment().refreshContent();
                }
            }
            break;
        }
    };

    /**
     * Keeps the floating button and the pager in step with the tabs: the button is enabled and
     * shown only on position 0 (projects), disabled and hidden otherwise.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener()
    {
        @Override
        public void onTabSelected(TabLayout.Tab tab)
        {
            if(0 == tab.getPosition())
            {
                fab.setEnabled(true);
                fab.show();
            }
            else
            {
                fab.setEnabled(false);
                fab.hide();
            }

            // Smooth-scrolls the pager; its onPageSelected then selects the same tab again, which
            // TabLayout reports as a reselect, so the two listeners do not loop.
            viewPager.setCurrentItem(tab.getPosition(), true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab){}

        @Override
        public void onTabReselected(TabLayout.Tab tab){}
    };

    /**
     * Mirrors swipes back onto the tabs, the reverse direction of tabSelectedListener.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

        @Override
        public void onPageScrollStateChanged(int position){}

        @Override
        public void onPageSelected(int position){ tabLayout.getTabAt( position ).select(); }
    };


    /**
     * Order matters: the age gate check and saved intent state come before the layout, and
     * handleIntent runs last so the splash flag set by the import task decides whether the launch
     * intent is deferred.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startDate = App.getUserBirthday(this);
        // Only a fresh launch starts the age gate; after recreation it is not started again.
        if(null == savedInstanceState)
        {
            /* verify age on app start */
            if(null == startDate)
            {
                ageGatePending = true;
                // Request code 100 is matched in onActivityResult.
                startActivityForResult(new Intent(this, ActivityAgeGate.class), 100);
            }
        }

        if(null != savedInstanceState)
        {
            // Restores the intent bookkeeping so the launch intent is not handled again and a
            // parked intent survives recreation.
            intentCleared = savedInstanceState.getBoolean("activity_intent_cleared", false);
            pendingIntent = savedInstanceState.getParcelable("pending_intent");
        }

        setContentView(R.layout.activity_home);
        splashLayout = findViewById(R.id.splashLayout);

        // Header buttons exist only in some layouts, so each is looked up and null-checked before
        // wiring.
        if (null != findViewById(R.id.settingsBtn))
            findViewById(R.id.settingsBtn).setOnClickListener(clickListener);

        View v = findViewById(R.id.searchBtn);
        if(null != v)
        {
            // The search button is hidden but still wired; search also stays reachable from the
            // overflow menu.
            v.setVisibility(View.GONE);
            v.setOnClickListener(clickListener);
        }

        fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(clickListener);

        // Unlike the header buttons these views are used without a null check, so every home
        // layout must provide them.
        contestView = findViewById(R.id.activeContestView);
        contestTickerText = (TextView)findViewById(R.id.contestTickerText);
        contestView.setOnClickListener(clickListener);

        // Picks single-pane or tabbed mode by whether the layout declares the projects fragment.
        if(null != findViewById(R.id.projectsFragment))
            hasProjectsFragment = true;
        else
        {
            /* setup tabs */
            hasProjectsFragment = false;
            tabLayout = (TabLayout)findViewById(R.id.tabLayout);
            moreButton = findViewById(R.id.more);
            if(null != moreButton)
                moreButton.setOnClickListener(clickListener);

            // Tabs are added at the adapter's position constants with projects selected, so a tab
            // index and its pager page match.
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setCustomView(R.layout.home_tab_text);
            ((TextView)tab.getCustomView()).setText(R.string.home_projects);
            tabLayout.addTab(tab, HomePagerAdapter.FRAGMENT_POSITION_PROJECTS, true);

            tab = tabLayout.newTab();
            tab.setCustomView(R.layout.home_tab_text);
            ((TextView)tab.getCustomView()).setText(R.string.home_movies);
            tabLayout.addTab(tab, HomePagerAdapter.FRAGMENT_POSITION_MOVIES, false);

            // Attached only after both tabs are added: the initial selection would otherwise call
            // viewPager.setCurrentItem before viewPager is assigned below.
            tabLayout.setOnTabSelectedListener(tabSelectedListener);

            pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
            viewPager = (ViewPager)findViewById(R.id.viewpager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(pageChangeListener);
        }

        adsEnabled = shouldShowAds();
        if(adsEnabled && !App.isChildUser(this))
        {
        }

        // Wraps adCallback so its onFinished routes to onCallbackFinished.
        adManager = new CallbackHolder(adCallback);
        getIntent();
        new Object()
        {
            public void onSuccess(Object result) {}
        };
        new Object()
        {
            public void onFailure(Exception e)
            {
                Log.w("ActivityHome", "getDynamicLink:onFailure", e);
            }
        };

        // Marks app-wide startup as done the first time a home is created.
        if(!App.isStartupReady())
        {
            App.markStartupReady();
        }

        // The demo project is imported behind the splash on the first create; a home recreated
        // while the import runs takes the running task over.
        if(null == savedInstanceState)
        {
            // execute runs onPreExecute right away on this thread, so the splash is already up
            // when handleIntent runs below and the launch intent goes to pendingIntent.
            demoImportTask = new DemoImportTask();
            demoImportTask.home = this;
            demoImportTask.execute();
        }
        else if(null != demoImportTask)
        {
            demoImportTask.home = this;
            // The reattached activity has a new view tree, so the splash is shown again here;
            // onPreExecute only ran against the old one.
            showSplash();
        }

        handleIntent(getIntent());
    }


    public boolean shouldShowAds()
    {
    	return false;
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onResume()
    {
        super.onResume();
        updateHome();
    }

    /**
     * Handles the age gate result: a positive age moves on to the storage permission request,
     * while a cancel, missing data or an age of 0 or less closes the activity.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(100 == requestCode)
        {
            ageGatePending = false;
            if(RESULT_OK == resultCode)
            {
                // Missing result data counts as age 0, which takes the invalid-age branch below.
                int age = (null != data) ? data.getIntExtra("age", 0) : 0;
                if(age > 0)
                {
                    // Rereads the birthday from App now that the gate has returned.
                    startDate = App.getUserBirthday(this);

                    Bundle bundle = new Bundle();
                    bundle.putString("age", Integer.toString(age));

                    // Asked here because hideSplash skipped the request while ageGatePending was
                    // set.
                    PermissionHelper.requestStoragePermission(this);
                }
                else
                {
                    ToastUtils.showLong("Age gate provided invalid age value!");
                    finish();
                }
            }
            else
            {
                /* we're done if the age gate is canceled */
                finish();
            }
        }
    }

    /**
     * Request code 10001 is handled here, where a grant in the first result rescans movies; any
     * other code goes to the base activity.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case 10001:
                // An empty results array, as when the request is interrupted, counts as a denial.
                if((grantResults.length > 0) && (PackageManager.PERMISSION_GRANTED == grantResults[0]))
                {
                    UserDataContract.MovieContract.refreshMovies(this);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * A new intent for the running activity resets intentCleared so handleIntent acts on it, and
     * setIntent keeps getIntent in step.
     */
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        intentCleared = false;
        handleIntent(intent);
    }

    /**
     * Stops the countdown so it no longer updates the ticker while the screen is hidden.
     */
    protected void onStop()
    {
        super.onStop();
        if(null != contestTimer)
        {
            contestTimer.cancel();
            contestTimer = null;
        }
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // Detaches this activity from the static task so its callbacks do not touch a destroyed
        // screen; a recreated home reattaches in onCreate.
        if(demoImportTask != null)
            demoImportTask.home = null;

        if(null != viewPager)
        {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
    }

    /**
     * Acts on an intent at most once until onNewIntent resets intentCleared: while the splash
     * shows it is parked in pendingIntent, otherwise processed at once; either way the stored
     * intent is then blanked.
     */
    private void handleIntent(Intent startingIntent)
    {
        if(!intentCleared)
        {
            if(splashShowing)
            {
                pendingIntent = startingIntent;
            }
            else if(null != startingIntent)
            {
                processIntent(startingIntent);
            }

            // Replacing the intent means a later getIntent, such as after recreation, sees no data
            // or extras.
            setIntent(new Intent());
            intentCleared = true;
        }
    }


    /**
     * Returns true only when a .fc file was recognised and the import dialog shown; push actions
     * and rejected files return false, which lets hideSplash go on with its startup path.
     */
    private boolean processIntent(Intent incomingIntent)
    {
        new StringBuilder("processIntent() -> ").append(incomingIntent.toString());
        incomingIntent.getData();
        boolean consumed = false;
        Uri data = incomingIntent.getData();
        Bundle pushMessage = incomingIntent.getExtras();
        String launchAction = null;
        // Push payloads arrive as extras, and a non-empty event_action takes priority over any
        // data URI.
        if(null != pushMessage)
        {
            launchAction = pushMessage.getString("event_action");
        }
        if(!TextUtils.isEmpty(launchAction))
        {
            // show_web_frame and open_url both read event_url; the first opens it in an in-app web
            // frame, the second hands it to whatever app views the URI.
            if(TextUtils.equals(launchAction, "show_web_frame"))
            {
                String actionUrl = pushMessage.getString("event_url");
                startActivity(ActivityWebFrame.createIntent(getBaseContext(), actionUrl));
            }
            else if(TextUtils.equals(launchAction, "show_dialog"))
            {
            }
            else if(TextUtils.equals(launchAction, "show_contest"))
            {
                // Forced, so the contest opens even if its popup was shown before.
                showContestScreen(pushMessage.getString("contest_id"), true, true);
            }
            else if(TextUtils.equals(launchAction, "open_url"))
            {
                String actionUrl = pushMessage.getString("event_url");
                Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                urlIntent.setData(Uri.parse(actionUrl));
                // startActivity throws when no app can view the URI; that case is reported as a
                // toast.
                try
                {
                    startActivity(urlIntent);
                }
                catch(Exception e)
                {
                    ToastUtils.showLong("Unable to open!");
                }
            }
        }
        else if(null != data)
        {
            consumed = false;
            String fileName = null;
            // For content URIs the name comes from the provider's _display_name column; file and
            // web URIs use the last path segment.
            if(data.getScheme().contains("content"))
            {
                Cursor cursor = getContentResolver().query(data, null, null, null, null);
                if(cursor.moveToFirst())
                {
                    fileName = cursor.getString(cursor.getColumnIndex("_display_name"));
                    cursor.close();
                }
            }
            else if(data.getScheme().contains("file") || data.getScheme().contains("https")
                    || data.getScheme().contains("http"))
            {
                fileName = data.getLastPathSegment();
            }

            // A null name, as from another scheme or an empty cursor, is rejected here along with
            // any name not ending in .fc.
            if(null == fileName || !fileName.endsWith(".fc"))
            {
                consumed = false;
                ToastUtils.showLong("File '" + fileName + "' is not supported by FlipaClip!");
            }
            else
            {
                consumed = true;
                // In tabbed mode the projects page is brought forward behind the dialog.
                if(null != viewPager)
                    viewPager.setCurrentItem(HomePagerAdapter.FRAGMENT_POSITION_PROJECTS, true);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Drops the three-character .fc suffix, so demo.fc is offered as demo.
                builder.setMessage("Would you like to import project " + fileName.substring(0, fileName.length() - 3) + "?");
                builder.setNegativeButton(R.string.dialog_action_cancel, null);
                // Cancel just dismisses; import hands the URI to ImportConfirmListener.
                builder.setPositiveButton(R.string.dialog_action_import, new ImportConfirmListener(this, data));
                builder.show();

                String eventKey = Keys.IMPORT_PROJECT;
            }
        }

        return consumed;
    }

    boolean processAppLink(Uri uri)
    {
        return false;
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back near the top of onCreate when the activity is recreated.
        outState.putBoolean("activity_intent_cleared", intentCleared);
        outState.putParcelable("pending_intent", pendingIntent);
    }


    /* GUI callbacks */
    @Override
    public void onBackPressed()
    {
        // In tabbed mode the visible page gets first chance to consume back; single-pane mode
        // always falls through to the default.
        if(hasProjectsFragment || !getVisibleFragment().consumesBackPress())
            super.onBackPressed();
    }

    @Override
    public void onStorageStateChanged(boolean external)
    {
        new StringBuilder("onExternalStorageAvailable() -> available: ").append(external);
        // Only the loss of external storage is reported to the user.
        if(!external)
            ToastUtils.showLong(R.string.toast_warn_external_storage_unavailable);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_home, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == R.id.action_settings)
        {
            startActivity(new Intent(this, ActivitySettings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Opens the stage for projectId; when the ad check applies and ignoreAds is false, the intent
     * waits in deferredIntent for an ad callback to start it.
     */
    public final void openStage(final long projectId, boolean ignoreAds)
    {
        Intent intent = StageActivity.createIntent(this, projectId);

        if(ignoreAds || !getUnlockerVersion2())
            startActivity(intent);
        else
            deferredIntent = intent;

        String eventKey = Keys.PROJECT_OPEN;
    }

    /**
     * Same deferral rule as openStage, without an override flag.
     */
    public final void openMediaPlayer(String movieDuration, Uri movieUri, Uri shareUri, String videoPathUri)
    {
        Intent intent = ActivityMediaPlayer.createIntent(this, movieDuration, movieUri, shareUri, videoPathUri);

        if(!getUnlockerVersion2())
            startActivity(intent);
        else
            deferredIntent = intent;

        String eventKey = Keys.MOVIE_PLAY;
    }

    private boolean getUnlockerVersion2()
    {
        return false;
    }

    /**
     * Starts the held intent once and clears it, so a second callback finds nothing to start.
     */
    void onCallbackFinished()
    {
        if(null != deferredIntent)
        {
            startActivity(deferredIntent);
            deferredIntent = null;
        }
    }

    /**
     * Valid only in tabbed mode, where viewPager and pagerAdapter exist; returns null if the
     * current page's fragment is not instantiated.
     */
    private RefreshableFragment getVisibleFragment()
    {
        int displayedPage = viewPager.getCurrentItem();
        RefreshableFragment visibleFragment = pagerAdapter.getFragmentAt(displayedPage);

        return visibleFragment;
    }


    /**
     * Child users never see contests; otherwise the contest opens when forced or not yet marked
     * under the prefs key show_contest_ plus the id, and an empty id does nothing.
     */
    private void showContestScreen(String contestId, boolean forceShow, boolean fromExternal)
    {
        boolean isChild = App.isChildUser(this);
        if(isChild)
            return;

        if(!TextUtils.isEmpty(contestId))
        {
            boolean alreadyShown = AppState.getPrefs().getBoolean("show_contest_" + contestId, false);
            if(forceShow || !alreadyShown)
            {
                // show contest home view
                AppState.setContestPopupShown(contestId);

                startActivity(ActivityContest.createIntent(this));
            }
            else
            {
                new StringBuilder("showContestScreen() -> Contest ").append(contestId).append(" already shown!");
            }
        }
    }


    private void updateHome()
    {
    }

    /**
     * The flag is set before the view shows so any intent arriving meanwhile is parked.
     */
    final void showSplash()
    {
        splashShowing = true;
        splashLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the startup phase: drops the static task, processes any parked intent and, unless the
     * age gate is still open, asks for storage permission.
     */
    final void hideSplash()
    {
        splashShowing = false;
        splashLayout.setVisibility(View.GONE);

        demoImportTask = null;

        boolean startup = true;
        // startup stays true unless the parked intent was a .fc file accepted for import, in which
        // case updateHome is skipped.
        if(null != pendingIntent)
            startup = !processIntent(pendingIntent);

        if(startup)
            updateHome();

        if(!ageGatePending)
        {
            PermissionHelper.requestStoragePermission(this);
        }
    }

    /**
     * Ad-flow completion hook handed to CallbackHolder in onCreate.
     */
    CallbackHolder.Callback adCallback = new CallbackHolder.Callback()
    {
        @Override
        public void onFinished()
        {
            onCallbackFinished();
        }
    };




    /**
     * Two-page adapter that also tracks live page fragments by position so the activity can reach
     * them.
     */
    private final class HomePagerAdapter extends android.support.v4.app.FragmentPagerAdapter
    {
        /**
         * Positions match the tab order built in onCreate and the position 0 check in the tab
         * listener.
         */
        static final int FRAGMENT_POSITION_PROJECTS = 0;
        static final int FRAGMENT_POSITION_MOVIES = 1;

        /**
         * Filled in instantiateItem and emptied in destroyItem, so it holds only attached pages.
         */
        SparseArray<RefreshableFragment> fragments = new SparseArray<RefreshableFragment>();

        public HomePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;
            if(position == FRAGMENT_POSITION_PROJECTS)
                fragment = new FragmentProjects();
            else if(FRAGMENT_POSITION_MOVIES == position)
                fragment = new FragmentMovies();

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            if(position == FRAGMENT_POSITION_PROJECTS)
                return getString(R.string.home_projects);
            else if(FRAGMENT_POSITION_MOVIES == position)
                return getString(R.string.home_movies);

            return "";
        }

        public Object instantiateItem(ViewGroup container, int position)
        {
            // super returns the fragment the FragmentManager already holds for this position, as
            // after recreation, so the map tracks that instance rather than a new getItem result.
            RefreshableFragment f = (RefreshableFragment)super.instantiateItem(container, position);
            fragments.put(position, f);
            return f;
        }

        public void destroyItem(ViewGroup container, int position, Object object)
        {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public RefreshableFragment getFragmentAt(int position)
        {
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            // Must agree with the two position constants above.
            return 2;
        }
    }

    /**
     * Runs the demo import off the main thread, bracketed by the splash; home may be null or
     * replaced between callbacks while the activity is recreated.
     */
    static final class DemoImportTask extends AsyncTask<Void, Void, Void>
    {
        ActivityHome home;

        public DemoImportTask()
        {
        }

        protected void onPreExecute()
        {
            if(null != home)
                home.showSplash();
        }

        private static Void importDemoProject()
        {
            // The flag is written after the first attempt whatever its outcome, so the demo import
            // is tried only once.
            boolean imported = AppState.getPrefs().getBoolean("demo_project_imported", false);
            if(!imported)
            {
                ProjectImporter importer = new ProjectImporter();
                long id = importer.importProject(App.getAppContext(), Uri.parse("asset://projects/demo.fc"), null);
                SharedPreferences.Editor editor = AppState.getPrefs().edit();
                editor.putBoolean("demo_project_imported", true);
                editor.apply();

                if(0L != id)
                    Log.e("FlipaClip", "Unable to import demo project!");
            }
            else
            {
                try
                {
                    // On later launches there is nothing to import, so the splash still stays up
                    // for about one second.
                    Thread.sleep(1000);
                }
                catch(Exception ignore){}
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            return importDemoProject();
        }

        protected void onPostExecute(Void aVoid)
        {
            if(null != home)
                home.hideSplash();
        }
    }

    /**
     * Counts down to the contest end on the ticker once per second, showing whole days while at
     * least one remains, then hh:mm:ss.
     */
    final class ContestTimer extends CountDownTimer
    {
        private int lastDaysLeft = -1;
        private TextView ticker;

        public ContestTimer(TextView timeText, long duration)
        {
            super(duration, 1000);
            ticker = timeText;
        }

        public void onTick(long timeRemaining)
        {
            // Whole days left: 90,000,000 ms gives 1, and anything under 86,400,000 ms gives 0 and
            // switches to the clock format.
            int daysLeft = (int)(timeRemaining / (1000L * 60 * 60 * 24));
            if(daysLeft > 0)
            {
                // The days text is rewritten only when the count changes, not on every tick.
                if(lastDaysLeft != daysLeft)
                {
                    ticker.setText(getResources().getQuantityString(R.plurals.contest_days_left, daysLeft, daysLeft));
                    lastDaysLeft = daysLeft;
                }
            }
            else
            {
                // Each field is the remainder within its larger unit: 3,725,000 ms gives 01:02:05.
                ticker.setText(String.format(Locale.US, "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(timeRemaining % (1000L * 60 * 60 * 24)),
                        TimeUnit.MILLISECONDS.toMinutes(timeRemaining % (1000L * 60 * 60)),
                        TimeUnit.MILLISECONDS.toSeconds(timeRemaining % (1000L * 60))));
            }
        }

        public void onFinish()
        {
            ticker.setText(R.string.contest_tag_state_ended);
        }
    }

    /**
     * Receives deferred app link data; while the splash shows, the target URI is parked as
     * pendingIntent data, otherwise it is passed to processAppLink.
     */
    static final class AppLinkHandler implements AppLinkData.CompletionHandler
    {
    	final ActivityHome home;
	
    	AppLinkHandler(ActivityHome activityhome)
        {
            this.home = activityhome;
        }

        public final void onDeferredAppLinkDataFetched(AppLinkData appLinkData)
        {
            if(null != appLinkData)
            {
                if(home.splashShowing)
                {
                    // Replaces any intent already parked.
                    home.pendingIntent = new Intent();
                    home.pendingIntent.setData(appLinkData.getTargetUri());
                }
                else
                {
                    // process now
                    home.processAppLink(appLinkData.getTargetUri());
                }
            }
        }
    }

    /**
     * Positive-button handler of the import dialog that hands the chosen URI to
     * BackupRestoreProjectService.
     */
    static final class ImportConfirmListener
        implements DialogInterface.OnClickListener
    {

        final ActivityHome home;
        final Uri uri;

        ImportConfirmListener(ActivityHome activityhome, Uri uri)
        {
            home = activityhome;
            this.uri = uri;
        }

        public final void onClick(DialogInterface dialoginterface, int i)
        {
            // The URI travels under the extra key data together with the import action string.
            Intent intent = new Intent(App.getAppContext(), BackupRestoreProjectService.class);
            intent.setAction("com.raltaria.animator.videocreator.action.IMPORT_PROJECT");
            intent.putExtra("data", uri);
            home.startService(intent);
        }
    }

    /**
     * Ad listener that starts the held intent whether the ad closes or fails to load, so
     * navigation goes ahead even when no ad is shown.
     */
    static final class InterstitialListener extends AdListener
    {
    	final ActivityHome home;
	
    	InterstitialListener(ActivityHome activityhome)
        {
            super();
            this.home = activityhome;
        }

        public final void onAdClosed()
        {
            if(home.deferredIntent != null)
            {
                home.startActivity(home.deferredIntent);
                home.deferredIntent = null;
            }
        }

        public final void onAdFailedToLoad(int i)
        {
            Log.e("ActivityHome", (new StringBuilder("onAdFailedToLoad() -> error=")).append(i).toString());
            if(home.deferredIntent != null)
            {
                home.startActivity(home.deferredIntent);
                home.deferredIntent = null;
            }
        }

        public final void onAdOpened()
        {
        }
    }
}
