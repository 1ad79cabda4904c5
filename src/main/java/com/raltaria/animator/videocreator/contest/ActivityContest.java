/*
 * Shows a contest as swipeable HTML pages and lets the user download the contest project. onCreate
 * checks a ContestInfo, marks the popup as shown and reads a per-contest state from AppState. The
 * success listener stores 1, and closeContest turns 0 into 2. It then either shows pages already
 * unpacked under the cache data dir for that version, or prepares an empty version dir and a
 * data.zip path. UnzipPagesTask unpacks that zip and installs PagesAdapter, which gives each
 * position a PageFragment. A page link calls onDownloadRequested, startDownload arms the
 * ContestDownloader, and downloadListener drives the progress dialog and closes the activity on
 * success.
 */
package com.raltaria.animator.videocreator.contest;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.prefs.AppState;
import com.raltaria.animator.videocreator.util.FileUtils;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.raltaria.animator.videocreator.util.ZipUtils;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;

public class ActivityContest extends FragmentActivity implements ContestActionListener {
    private ProgressBar progressBar;
    private ViewPager pager;
    private View closeButton;

    /**
     * Arguments of the latest startDownload call, kept so the retry button can repeat the same
     * request.
     */
    private String contestId, hashtag, templateName;
    private int contestType;
    /**
     * Mirrors the AppState contest state: read in onCreate, set to 1 on download success, and
     * changed from 0 to 2 by closeContest.
     */
    private int downloadState;

    /**
     * While downloader.downloading is set, closing first asks for confirmation, and abort goes
     * through closeContest. Otherwise the contest closes at once.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (v.getId() == R.id.close) {
                if (downloader != null && downloader.downloading) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityContest.this);
                    builder.setMessage(getString(R.string.dialog_warn_abort_download));
                    builder.setNegativeButton(R.string.dialog_action_cancel, null);
                    builder.setPositiveButton(R.string.dialog_action_abort, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeContest();
                        }
                    });
                    // The dialog is sized after show() from dimension resources, and getWindow()
                    // is null-checked before it is used.
                    final AlertDialog alert = builder.show();
                    if (alert.getWindow() != null) {
                        Resources r = getResources();
                        alert.getWindow().setLayout(
                                r.getDimensionPixelSize(R.dimen.contest_alert_dialog_width),
                                r.getDimensionPixelSize(R.dimen.contest_alert_dialog_height));
                    }
                } else {
                    closeContest();
                }
            }
        }
    };

    private ContestDownloader downloader;
    private ProgressDialog progressDialog;

    /**
     * Callbacks from ContestDownloader that use the progressDialog created by the latest
     * startDownload, so they assume a download was started.
     */
    private ContestDownloader.DownloadListener downloadListener = new ContestDownloader.DownloadListener() {
        @Override
        public void onDownloadProgress(int progress) {
            progressDialog.setProgress(progress);
        }

        @Override
        public void onDownloadSuccess() {
            // Storing 1 before closeContest keeps it from being replaced with 2, because
            // closeContest only writes when the state is still 0.
            downloadState = 1;
            AppState.setContestState(contestInfo.contestId, downloadState);
            progressDialog.dismiss();
            closeContest();
        }

        @Override
        public void onDownloadFailed() {
            progressDialog.dismiss();
            new AlertDialog.Builder(ActivityContest.this).setTitle(R.string.dialog_title_download_failed)
                    .setMessage(R.string.dialog_msg_project_download_failed)
                    .setPositiveButton(R.string.dialog_action_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reuses the arguments saved by the startDownload call that
                            // failed.
                            startDownload(contestType, contestId, hashtag, templateName);
                        }
                    })
                    .setNegativeButton(R.string.dialog_action_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeContest();
                        }
                    })
                    .show();
        }
    };

    /**
     * Set in onCreate when the pages must be fetched: zipFile is data.zip beside pagesDir, and
     * PagesReadyCallback passes both to UnzipPagesTask.
     */
    File zipFile;
    File pagesDir;
    private ContestInfo contestInfo;

    public static Intent createIntent(Context callerActivity) {
        return new Intent(callerActivity, ActivityContest.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setFinishOnTouchOutside(false);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        TabLayout indicator = (TabLayout) findViewById(R.id.pageIndicator);
        pager = (ViewPager) findViewById(R.id.pager);

        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(closeClickListener);
        // The checks below finish the activity before any state is written when contestId is
        // empty, version, content or template is empty, or pageCount is zero or less.
        contestInfo = new ContestInfo();

        if (TextUtils.isEmpty(contestInfo.contestId)) {
            ToastUtils.showShort("Invalid contest id!");
            finish();
            return;
        }
        if (TextUtils.isEmpty(contestInfo.version) || TextUtils.isEmpty(contestInfo.content)
                || TextUtils.isEmpty(contestInfo.template) || contestInfo.pageCount <= 0) {
            Log.w("ActivityContest", "onCreate() -> ver=" + contestInfo.version
                    + " content=" + contestInfo.content + " template=" + contestInfo.template
                    + " count=" + contestInfo.pageCount);
            ToastUtils.showShort("Invalid contest content!");
            finish();
            return;
        }
        AppState.setContestPopupShown(contestInfo.contestId);

        downloadState = AppState.getContestState(contestInfo.contestId);
        // Only on a first view (state 0) with more than one page is the close button hidden, and
        // it shows again once a page other than 0 is selected.
        if (downloadState == 0) {
            if (1 < contestInfo.pageCount) {
                closeButton.setVisibility(View.GONE);
            }
            // Keeps up to 3 pages on each side of the current one alive, so their WebViews are not
            // reloaded while swiping.
            pager.setOffscreenPageLimit(3);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int position) { }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

                @Override
                public void onPageSelected(int position) {
                    closeButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                }
            });
        }
        indicator.setupWithViewPager(pager, true);

        // Null when no external cache dir exists; then neither pages nor a download target are set
        // up.
        File pagesDataDir = ContestInfo.getContestDataDir(this);
        if (pagesDataDir != null) {
            // Each content version gets its own subdirectory, for example data/<version>. If it
            // exists the pages are shown at once; otherwise the data dir is cleared and the empty
            // version dir is created.
            pagesDir = new File(pagesDataDir, contestInfo.version);
            if (pagesDir.exists()) {
                // show contest pages
                progressBar.setVisibility(View.GONE);
                pager.setAdapter(new PagesAdapter(getSupportFragmentManager(), pagesDir, contestInfo.pageCount));
            } else {
                if (pagesDataDir.exists()) {
                    FileUtils.clearDir(pagesDataDir, false);
                }
                if (pagesDir.mkdirs()) {
                    zipFile = new File(pagesDataDir, "data.zip");
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    ToastUtils.showLong("Unable to create temp file for contest content!");
                    closeContest();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves one page left, and on page 0 it closes the contest.
        if (pager.getCurrentItem() == 0) {
            closeContest();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloader != null) {
            downloader.release();
        }
    }

    /**
     * Writes 2 only when no state was stored yet, so a downloaded state of 1 is kept, and then
     * finishes.
     */
    protected final void closeContest() {
        if (downloadState == 0) {
            downloadState = 2;
            AppState.setContestState(contestInfo.contestId, downloadState);
        }
        finish();
    }

    @Override
    public final void onDownloadRequested() {
        // Premium contests are requested as type 2, all others as type 1.
        int contestType = contestInfo.premium ? 2 : 1;
        startDownload(contestType, contestInfo.contestId, contestInfo.hashtag, contestInfo.template);
    }

    /**
     * Creates the downloader on first use and refuses a second start while downloading is set. The
     * arguments are stored for retry, a fresh determinate progress dialog is shown, and the
     * downloader fields are filled before downloading turns true.
     */
    protected final void startDownload(int contestType, String contestId, String hashtag, String templateName) {
        if (downloader == null) {
            downloader = new ContestDownloader(this, downloadListener);
        }
        if (downloader.downloading) {
            ToastUtils.showShort("Already downloading project!");
            return;
        }
        this.contestType = contestType;
        this.contestId = contestId;
        this.hashtag = hashtag;
        this.templateName = templateName;

        // show progress dialog here
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setTitle(R.string.dialog_progress_downloading_project);
        progressDialog.show();

        downloader.contestType = contestType;
        downloader.contestId = contestId;
        downloader.hashtag = hashtag;
        // The download goes to contest_temp.fc in the temp dir that FileManager gives for the
        // downloader's context.
        downloader.downloadFile = new File(FileManager.getTempDir(downloader.context), "contest_temp.fc");
        downloader.downloading = true;
    }

    /**
     * Takes two files, the zip first and the output dir second. The output dir is emptied if it
     * exists, or created, and false is returned when it cannot be created or the zip is missing.
     */
    final class UnzipPagesTask extends AsyncTask<File, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(File... params) {
            File zipFile = params[0];
            File outDir = params[1];
            if (outDir.exists()) {
                FileUtils.clearDir(outDir, false);
            } else if (!outDir.mkdirs()) {
                return false;
            }
            // A failed unzip is logged, the zip is still deleted and false is returned.
            if (zipFile.exists()) {
                boolean unzipped = ZipUtils.unzip(zipFile, outDir);
                if (!unzipped) {
                    Log.e("ActivityContest", "UnzipPages failed!");
                }
                zipFile.delete();
                if (!unzipped) {
                    return false;
                }
            } else {
                Log.e("ActivityContest", "UnzipPages() -> pages zip file not found!");
                return false;
            }
            return true;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // On failure the partly filled pagesDir is cleared, because onCreate shows pages
            // whenever that dir exists and would otherwise treat broken content as complete.
            if (result) {
                progressBar.setVisibility(View.GONE);
                pager.setAdapter(new PagesAdapter(getSupportFragmentManager(), pagesDir, contestInfo.pageCount));
            } else {
                ToastUtils.showLong("Failed to unzip pages! Please try again...");
                if (pagesDir.exists()) {
                    FileUtils.clearDir(pagesDir, true);
                }
                closeContest();
            }
        }
    }

    /**
     * Pages are read as page-0.html to page-(pageCount-1).html inside pagesDir; for example,
     * position 2 maps to pagesDir/page-2.html.
     */
    static final class PagesAdapter extends FragmentPagerAdapter {
        int pageCount;
        File pagesDir;

        public PagesAdapter(FragmentManager fm, File pagesDir, int pageCount) {
            super(fm);
            this.pagesDir = pagesDir;
            this.pageCount = pageCount;
        }

        @Override
        public final int getCount() {
            return pageCount;
        }

        @Override
        public final Fragment getItem(int position) {
            return PageFragment.newInstance(new File(pagesDir, "page-" + position + ".html").getAbsolutePath());
        }
    }

    /**
     * Starts UnzipPagesTask on the shared thread pool with zipFile and pagesDir, in the order
     * doInBackground reads them. The message argument is not used.
     */
    static final class PagesReadyCallback {
        final ActivityContest activity;

        PagesReadyCallback(ActivityContest activity) {
            this.activity = activity;
        }

        public final void onDataReady(Object message) {
            final ActivityContest.UnzipPagesTask task = activity.new UnzipPagesTask();
            task.executeOnExecutor(ActivityContest.UnzipPagesTask.THREAD_POOL_EXECUTOR, activity.zipFile, activity.pagesDir);
        }
    }

    /**
     * Clears pagesDir for the same reason as a failed unzip, so a half-written version dir is not
     * shown later, then closes the contest.
     */
    static final class DownloadFailureCallback {
        final ActivityContest activity;

        DownloadFailureCallback(ActivityContest activity) {
            this.activity = activity;
        }

        public final void onDownloadFailure(Exception e) {
            Log.e("ActivityContest", "onFailure", e);
            if (activity.pagesDir.exists()) {
                FileUtils.clearDir(activity.pagesDir, true);
            }
            ToastUtils.showLong("Unable to download contest content!");
            activity.closeContest();
        }
    }
}
