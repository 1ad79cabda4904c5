/*
 * Hosts the multi-track audio editor on top of a StageActivity: it borrows the activity's
 * MultiTrack, timeline and canvas, attaches trim, drag and zoom helpers and a ruler to a
 * MultiTrackView, and maps toolbar clicks to undo, redo, playback, muting and movie building.
 * Showing and hiding are animated in pairs: animateIn saves the canvas zoom and origin, attaches
 * timeline sync and zooms the canvas into the preview area, and animateOut undoes this with the
 * saved values, with isEditorShown keeping the two in turn. Track loading progress goes through a
 * Handler that drives the progress bar and fades out the loading overlay. Listeners on the
 * multi-track, its view and the clip popup keep buttons in step and report edits to the host
 * through AudioEditorListener.
 */
package com.raltaria.animator.videocreator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltaria.animator.videocreator.canvas.CanvasRenderer;
import com.raltaria.animator.videocreator.canvas.CanvasView;
import com.raltaria.animator.videocreator.canvas.CanvasViewport;
import com.raltaria.animator.videocreator.popup.InsertTextDialog;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.raltaria.animator.videocreator.util.ViewUtils;
import com.raltaria.animator.videocreator.widget.ItemActionMode;
import com.raltaria.animator.videocreator.widget.RatioFrameLayout;
import com.raltaria.animator.videocreator.widget.audio.ClipDragController;
import com.raltaria.animator.videocreator.widget.audio.ClipDragController.RestartDragRunnable;
import com.raltaria.animator.videocreator.widget.audio.ClipTrimHelper;
import com.raltaria.animator.videocreator.widget.audio.InsertNewClipView;
import com.raltaria.animator.videocreator.widget.audio.MultiTrackAudioRuler;
import com.raltaria.animator.videocreator.widget.audio.MultiTrackView;
import com.raltaria.animator.videocreator.widget.audio.PlaybackController;
import com.raltaria.animator.videocreator.widget.audio.ZoomGestureHelper;
import com.raltaria.animator.videocreator.widget.audio.clip.ClipAdapter;
import com.raltaria.animator.videocreator.widget.audio.clip.ClipView;
import com.raltaria.animator.videocreator.widget.audio.track.TrackAdapter;
import com.raltaria.animator.videocreator.widget.audio.track.TrackView;
import com.raltaria.animator.videocreator.widget.audio.track.TracksLayoutManager;
import com.raltaria.animator.videocreator.widget.menu.ActionMenu;
import com.raltaria.animator.videocreator.widget.timeline.TimelineSyncController;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.audio.Clip;
import com.bravetro.fclib.audio.MultiTrack;
import com.bravetro.fclib.audio.Track;

import java.util.Locale;

public class AudioEditorFragment extends BackHandlingFragment {
    /**
     * Progress message for ProgressHandler; the percentage travels in arg1.
     */
    private static final int MESSAGE_ID_PROGRESS = 100;
    /**
     * Signals the end of track loading, which fades the loading overlay out.
     */
    private static final int MESSAGE_ID_PROGRESS_END = 101;

    /**
     * The hosting activity, cast in onAttach; it receives show/hide, lock and change
     * notifications.
     */
    private AudioEditorListener listener;

    private TimelineSyncController timeline;
    private PlaybackController playbackController;

    // audio clip tools
    MultiTrack multiTrack;
    /**
     * multiTrack, this view, insertClipView and clipDragController are package-private because
     * AddAudioClipTask reads them directly.
     */
    MultiTrackView multiTrackView;
    InsertNewClipView insertClipView;
    ClipDragController clipDragController;

    // clip actions
    ClipTrimHelper clipTouchController;
    private ZoomGestureHelper trackTouchListener;
    /**
     * Created on the first clip popup and reused afterwards; onConfigurationChanged dismisses it
     * if it is showing.
     */
    ItemActionMode clipActionPopup;
    private TextView playbackTimeView;
    private View scrubberView;

    private View toolbar;
    private View canvasPreviewArea;
    private View loadingOverlay;
    private View multiTrackContent;
    private ProgressHandler progressHandler;
    private ImageButton closeButton;
    private ImageButton closeButton2;
    ImageButton scaleToFitButton;
    private ImageButton makeMovieButton;
    private ImageButton makeMovieButton2;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private ImageButton playbackToggleButton;
    ImageButton masterVolumeButton;
    private ImageButton muteVideoButton;
    private ProgressBar loadingProgress;
    View timelineBackground;

    /**
     * Guards animateIn and animateOut so each runs once per transition; a second call in the same
     * state returns at once.
     */
    private boolean isEditorShown;
    /**
     * Kept so every new hide or show of the bottom panel can cancel the one still running, leaving
     * one animator in charge of the margin.
     */
    private ValueAnimator bottomMarginAnimator;
    /**
     * The running show or hide AnimatorSet, cancelled when the opposite transition starts.
     */
    private AnimatorSet transitionAnimator;
    /**
     * Canvas zoom captured in animateIn and restored in animateOut; it is a multiple of the canvas
     * fitScale, since animateOut multiplies it by fitScale.
     */
    private float savedScale;

    /**
     * Canvas origin saved by animateIn; animateOut rebuilds the canvas end position from it.
     */
    private PointF previewOrigin = new PointF();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A no-argument Handler binds to the looper of the thread that creates it, here the thread
        // running onAttach, so progress messages later touch views on that thread.
        progressHandler = new ProgressHandler();

        try {
            // A host that lacks AudioEditorListener fails right away with a message naming the
            // required interface.
            listener = (AudioEditorListener)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement AudioEditorFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_editor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The host must be a StageActivity; audioTrack, timeline, canvasView, tracksReady and the
        // frame playback come from it.
        final StageActivity stageActivity = (StageActivity) getActivity();

        multiTrack = stageActivity.audioTrack;
        // Registered here so load progress and undo history changes reach this fragment's listener
        // below.
        multiTrack.setOnMultiTrackListener(multiTrackListener);

        toolbar = view.findViewById(R.id.toolbar);
        canvasPreviewArea = view.findViewById(R.id.canvasPreviewArea);
        playbackTimeView = (TextView) view.findViewById(R.id.playbackTime);
        loadingOverlay = view.findViewById(R.id.audioLoadingOverlay);
        multiTrackContent = view.findViewById(R.id.multiTrackContent);
        closeButton = (ImageButton) view.findViewById(R.id.actionClose);
        closeButton2 = (ImageButton) view.findViewById(R.id.actionClose2);
        scaleToFitButton = (ImageButton)view.findViewById(R.id.actionScaleToFit);
        makeMovieButton = (ImageButton) view.findViewById(R.id.actionMakeMovie);
        makeMovieButton2 = (ImageButton) view.findViewById(R.id.actionMakeMovie2);
        undoButton = (ImageButton) view.findViewById(R.id.actionUndo);
        redoButton = (ImageButton) view.findViewById(R.id.actionRedo);
        playbackToggleButton = (ImageButton) view.findViewById(R.id.actionPlaybackToggle);
        masterVolumeButton = (ImageButton) view.findViewById(R.id.actionMasterVolume);
        muteVideoButton = (ImageButton) view.findViewById(R.id.actionMuteVideo);
        loadingProgress = (ProgressBar) view.findViewById(R.id.loadingProgress);
        timelineBackground = view.findViewById(R.id.timelineBackground);
        insertClipView = (InsertNewClipView) view.findViewById(R.id.insertNewClipView);
        scrubberView = view.findViewById(R.id.scrubber);

        // attach listeners
        undoButton.setOnClickListener(toolbarClickListener);
        redoButton.setOnClickListener(toolbarClickListener);
        playbackToggleButton.setOnClickListener(toolbarClickListener);
        closeButton.setOnClickListener(toolbarClickListener);
        closeButton2.setOnClickListener(toolbarClickListener);
        scaleToFitButton.setOnClickListener(toolbarClickListener);
        makeMovieButton.setOnClickListener(toolbarClickListener);
        makeMovieButton2.setOnClickListener(toolbarClickListener);
        masterVolumeButton.setOnClickListener(toolbarClickListener);
        muteVideoButton.setOnClickListener(toolbarClickListener);

        // update button states
        masterVolumeButton.setActivated(multiTrack.isMasterMuted());

        // configure loading progress bar
        loadingProgress.setIndeterminate(false);
        loadingProgress.setProgress(0);

        multiTrackView = (MultiTrackView) view.findViewById(R.id.multitrackView);
        multiTrackView.setMultiTrack(multiTrack);
        multiTrackView.setMultiTrackViewListener(multiTrackViewListener);

        timeline = stageActivity.timeline;

        playbackController = new PlaybackController(stageActivity, timeline, multiTrackView, multiTrack, playbackListener);

        // The trim helper gets touch events, child attach events and zoom changes from the same
        // track view, so all three registrations are needed for it to follow the clips.
        clipTouchController = new ClipTrimHelper(getContext(), multiTrack);
        clipTouchController.trackView = multiTrackView;
        clipTouchController.trackView.addOnItemTouchListener(clipTouchController);
        clipTouchController.trackView.addOnChildAttachStateChangeListener(clipTouchController);
        clipTouchController.trackView.addZoomListener(clipTouchController);
        clipTouchController.trackLayoutManager = (TracksLayoutManager) multiTrackView.getLayoutManager();

        // The drag controller is also added as an item decoration, so it can draw over the track
        // rows while dragging.
        clipDragController = new ClipDragController(getContext(), multiTrack);
        clipDragController.trackView = multiTrackView;
        clipDragController.layoutManager = (TracksLayoutManager) clipDragController.trackView.getLayoutManager();
        clipDragController.trackView.addOnItemTouchListener(clipDragController);
        clipDragController.trackView.addItemDecoration(clipDragController);

        // Added after the trim and drag helpers; RecyclerView offers each touch to its item touch
        // listeners in the order they were added.
        trackTouchListener = new ZoomGestureHelper(getContext());
        trackTouchListener.trackView = multiTrackView;
        trackTouchListener.layoutManager = (TracksLayoutManager) trackTouchListener.trackView.getLayoutManager();
        trackTouchListener.trackView.addOnItemTouchListener(trackTouchListener);

        // bind the ruler to the track view and align it with the current position
        final MultiTrackAudioRuler ruler = (MultiTrackAudioRuler) view.findViewById(R.id.audioTicker);
        // The ruler follows the track view's scrolling and zooming and converts sample positions
        // to milliseconds with the track sample rate.
        final MultiTrackView rulerTrackView = multiTrackView;
        final MultiTrack rulerMultiTrack = multiTrack;
        ruler.multiTrackView = rulerTrackView;
        rulerTrackView.layoutManager.addScrollListener(ruler);
        rulerTrackView.addZoomListener(ruler);
        ruler.sampleRate = rulerMultiTrack.getSampleRate();
        ruler.centerOffset = 0.0f;
        // Samples to milliseconds: 88200 samples at 44100 Hz give 2000 ms.
        ruler.centerPositionMillis = (float) (rulerTrackView.getCurrentSamplePositon() * 1000L) / ruler.sampleRate;
        ruler.setMaxDuration(Math.round((float) (rulerMultiTrack.getMaxDuration() * 1000L) / ruler.sampleRate));
        // At 441 samples per pixel and 44100 Hz one pixel covers 10 ms.
        ruler.setMillisPerPixel(rulerTrackView.getSamplesPerPixel() * 1000.0f / ruler.sampleRate);
        // Half the ruler width in milliseconds: 10 ms per pixel on a 600 px ruler gives 3000.
        ruler.centerOffset = Math.round(ruler.getMillisPerPixel() * (ruler.getWidth() / 2.0f));
        // Scrolls so the current position sits at the ruler's middle: 2000 - 3000 = -1000 ms.
        ruler.setScrollPosition(ruler.centerPositionMillis - ruler.centerOffset);

        // Tracks may still be loading; the overlay stays up and playback stays disabled until the
        // activity reports tracksReady.
        setLoading(!stageActivity.tracksReady);

        // The mute-video button's activated state mirrors autoScrollEnabled, which the
        // actionMuteVideo click toggles.
        muteVideoButton.setActivated(playbackController.autoScrollEnabled);
        // The track view shows the master mute state the same way as masterVolumeButton.
        multiTrackView.setActivated(multiTrack.isMasterMuted());
        ViewUtils.setEnabledWithDimming(undoButton, multiTrack.isUndoable());
        ViewUtils.setEnabledWithDimming(redoButton, multiTrack.isRedoable());

        // initialize animator meta-data.
        isEditorShown = false;

        // Waits for the first layout so toolbar and multi-track content have real heights;
        // resetTranslations needs them to move the panels off-screen before animateIn slides them
        // back.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the slide-in runs only once and not on every later layout pass.
                removeOnGlobalLayoutListener(getView(), this);

                resetTranslations();
                animateIn();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing the fragment stops audio playback, so audio does not keep playing while the
        // screen is paused.
        if (playbackController.playing) {
            playbackController.stopPlayback();
        }
    }

    @Override
    public final boolean consumesBackPress() {
        // Always returns true, so the host never handles back itself while this fragment handles
        // it.
        boolean handled = false;

        // dismiss the multi track view overlays
        if (clipDragController.active) {
            // An active drag takes the back press: an insert drag is committed where it is, a
            // plain move is reset to where it started.
            handled = true;

            if (clipDragController.insertMode) {
                clipDragController.commitDrop();
            } else {
                clipDragController.resetDrag();
            }
        }

        // Only with no drag in progress does back close the editor.
        if (!handled) {
            animateOut();
        }

        // notify the backpress handler to consume this event.
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears a static cache shared by MultiTrackView instances when this view tree goes away.
        MultiTrackView.clearCache();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keeps the existing view tree and its state and inflates the new configuration's layout
        // only to copy its visibility, layout params and aspect ratios onto the live views.
        if (isAdded()) {
            View old = getView();
            View newView = getLayoutInflater().inflate(R.layout.fragment_audio_editor, null);

            // Despite the parameter names, values flow from newView's children into the matching
            // children of old.
            copyLayoutParams(old, newView);

            StageActivity stageActivity = (StageActivity) getActivity();
            setLoading(!stageActivity.tracksReady);
            // Clip selection is cleared, and an open popup is dismissed next, because their
            // anchors may have moved under the new layout.
            clipTouchController.selectClip(-1);

            if (clipActionPopup != null && clipActionPopup.popupWindow.isShowing()) {
                clipActionPopup.popupWindow.dismiss();
            }

            if (playbackController.playing) {
                // The copied params carry the freshly inflated bottom margin, so during playback
                // the timeline panel is hidden again at once.
                animateBottomPanel(false);
            }

            final ClipDragController dragController = clipDragController;
            if (dragController.active) {
                // A drag in progress is restarted by posting to the track view, so it runs after
                // the current message on that view's thread.
                dragController.trackView.post(new RestartDragRunnable(dragController));
            }

            // sync canvas position
            progressHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the fit reads the preview area's screen bounds after this callback
                    // returns; it is skipped while hidden or with no visible preview area.
                    if (!isHidden() && canvasPreviewArea.getVisibility() == View.VISIBLE) {
                        scaleCanvasToFit();
                    }
                }
            });
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding puts the panels back off-screen; showing calls animateIn, which returns at once
        // unless animateOut has cleared isEditorShown.
        if (hidden) {
            resetTranslations();
        } else {
            animateIn();
        }
    }

    private void animateIn() {
        // The first step of the show transition; it runs only when the editor is not already
        // shown.
        if (isEditorShown) {
            return;
        }

        isEditorShown = true;

        // Cancelling a running hide lets this show start from whatever translations that animation
        // reached.
        if (transitionAnimator != null) {
            transitionAnimator.cancel();
        }

        // Reads the shared canvas state, saves it for animateOut and, with the next lines, hooks
        // the track view to the frames timeline in SYNC_MULTITRACKVIEW_TO_FRAMES_TIMELINE mode.
        final StageActivity stageActivity = (StageActivity) getActivity();

        final CanvasRenderer canvasSync = stageActivity.canvasView.getCanvasSync();
        final CanvasViewport canvasState = canvasSync.canvasState;
        // The canvas position minus half the surface: position (540, 960) with a 1080x1920 surface
        // gives origin (0, 0).
        previewOrigin.set(new PointF(canvasState.position.x - canvasState.surfaceSize.width / 2.0f,
                canvasState.position.y - canvasState.surfaceSize.height / 2.0f));
        // Saved zoom is restored by animateOut.
        savedScale = canvasSync.canvasState.zoom;

        // plug-in timeline sync
        playbackController.timeline.attachMultiTrackView(playbackController.timelineScrollSource,
            TimelineSyncController.SyncMode.SYNC_MULTITRACKVIEW_TO_FRAMES_TIMELINE);

        // Toolbar and multi-track content both slide to translation 0 over 195 ms from the
        // off-screen spots resetTranslations set.
        final AnimatorSet set = new AnimatorSet();
        set.setDuration(195);
        set.setInterpolator(new FastOutSlowInInterpolator());

        // animator for top panel
        final ObjectAnimator toolbarAnimator = ObjectAnimator.ofFloat(toolbar, "translationY", 0);
        final ObjectAnimator multiTrackAnimator = ObjectAnimator.ofFloat(multiTrackContent, "translationY", 0);

        multiTrackContent.setAlpha(1.0f);

        // With the preview area visible, the canvas also zooms to fit the preview's on-screen
        // rectangle as part of the same set.
        if (canvasPreviewArea.getVisibility() == View.VISIBLE) {
            final int[] location = new int[2];
            canvasPreviewArea.getLocationOnScreen(location);
            final Rect fit = new Rect();
            fit.left = location[0];
            fit.top = location[1];
            fit.right = fit.left + canvasPreviewArea.getWidth();
            fit.bottom = fit.top + canvasPreviewArea.getHeight();

            // center of the canvas when scaled to fit the preview area
            final PointF fitPosition = new PointF();
            final CanvasViewport fitState = canvasSync.canvasState;
            // The smaller ratio keeps the whole canvas inside the preview: an 800x450 preview and
            // a 1920x1080 canvas give min(0.4167, 0.4167) = 0.4167, so the fitted size is 800x450.
            final float fitScale = Math.min((float) fit.width() / fitState.canvasSize.width, (float) fit.height() / fitState.canvasSize.height);
            final int fitWidth = (int) (fitState.canvasSize.width * fitScale);
            final int fitHeight = (int) (fitState.canvasSize.height * fitScale);
            // Centres the fitted canvas in the preview and then moves to its centre point: left +
            // (width - fitWidth) / 2 + fitWidth / 2.
            fitPosition.set(fit.left + (fit.width() - fitWidth) / 2.0f, fit.top + (fit.height() - fitHeight) / 2.0f);
            fitPosition.x += fitWidth / 2.0f;
            fitPosition.y += fitHeight / 2.0f;
            // Converts the absolute fit scale to a zoom relative to the canvas fitScale: 0.4167 /
            // 0.5 gives about 0.833.
            final float newZoom = fitScale / fitState.fitScale;

            // Animates from 0 to 1; CanvasZoomUpdater turns that fraction into the interpolated
            // centre and scale.
            final ValueAnimator zoomAnimator = ValueAnimator.ofFloat(0, 1);
            zoomAnimator.addUpdateListener(new AudioEditorFragment.CanvasZoomUpdater(canvasSync, newZoom, fitPosition));
            set.playTogether(toolbarAnimator, multiTrackAnimator, zoomAnimator);
        } else {
            set.playTogether(toolbarAnimator, multiTrackAnimator);
        }

        // Animator.cancel also fires onAnimationEnd, so onEditorShown still reaches the host if
        // animateOut interrupts this animation.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onEditorShowing();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onEditorShown();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // The set is started before it is stored, so transitionAnimator always points at the
        // newest transition.
        set.start();

        transitionAnimator = set;

        // The canvas is being fit right now, so scale-to-fit has nothing to do.
        ViewUtils.setEnabledWithDimming(scaleToFitButton, false);
    }

    private void animateOut() {
        // The first step of the hide transition; it runs only when the editor is shown.
        if (!isEditorShown) {
            return;
        }

        isEditorShown = false;

        // Playback is stopped next, before the track view is detached from the timeline sync that
        // animateIn attached.
        if (transitionAnimator != null) {
            transitionAnimator.cancel();
        }

        // stop playback
        playbackController.stopPlayback();

        // unplug timeline sync
        playbackController.timeline.detachMultiTrackView(playbackController.timelineScrollSource);

        // AnimatorSet.setDuration applies its 195 ms to every child, so the slide, the fade and
        // the canvas zoom share it.
        final AnimatorSet set = new AnimatorSet();
        set.setDuration(195);
        set.setInterpolator(new FastOutSlowInInterpolator());

        // animator for top panel
        final ObjectAnimator toolbarAnimator = ObjectAnimator.ofFloat(toolbar, "translationY", -toolbar.getHeight());
        // Toolbar moves up by its own height and the multi-track content down by its own height
        // while fading to alpha 0.
        final ObjectAnimator multiTrackAnimator = ObjectAnimator.ofFloat(multiTrackContent, "translationY", multiTrackContent.getHeight());
        final ObjectAnimator multiTrackFader = ObjectAnimator.ofFloat(multiTrackContent, "alpha", 0);
        multiTrackFader.setDuration(97);

        final StageActivity stageActivity = (StageActivity) getActivity();

        final CanvasRenderer canvasSync = stageActivity.canvasView.getCanvasSync();
        final CanvasViewport stateAfter = canvasSync.canvasState;
        // Turns the saved relative zoom back into an absolute scale: 1.5 * 0.5 = 0.75.
        final float restoredScale = savedScale * stateAfter.fitScale;

        final PointF stateEndPosition = new PointF();
        // End centre is the origin plus half of surface plus scaled canvas: origin 0, surface
        // 1080, canvas 1920 * 0.75 = 1440 gives (1080 + 1440) / 2 = 1260.
        stateEndPosition.x = previewOrigin.x + (stateAfter.surfaceSize.width + stateAfter.canvasSize.width * restoredScale) / 2f;
        stateEndPosition.y = previewOrigin.y + (stateAfter.surfaceSize.height + stateAfter.canvasSize.height * restoredScale) / 2f;

        // Without a visible preview area the canvas jumps straight to the restored zoom and
        // position instead of animating.
        if (canvasPreviewArea.getVisibility() == View.VISIBLE) {

            // translate and scale the canvas position
            final ValueAnimator zoomAnimator = ValueAnimator.ofFloat(0, 1);
            zoomAnimator.addUpdateListener(new CanvasZoomUpdater(canvasSync, savedScale, stateEndPosition));

            set.playTogether(toolbarAnimator, multiTrackAnimator, multiTrackFader, zoomAnimator);
        } else {
            canvasSync.zoomAt(savedScale, stateEndPosition.x, stateEndPosition.y, false);
            set.playTogether(toolbarAnimator, multiTrackAnimator, multiTrackFader);
        }

        // As in animateIn, onEditorHidden also fires when the set is cancelled.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onEditorHiding();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onEditorHidden();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        set.start();

        transitionAnimator = set;
    }

    //
    // implementation view
    //

    // hides the bottom panel, either animated or at once
    private void animateBottomPanel(boolean animate) {
        // Cancelling first keeps a hide from fighting a show that is still running over the same
        // bottom margin.
        if (bottomMarginAnimator != null) {
            bottomMarginAnimator.cancel();
        }

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) timelineBackground.getLayoutParams();

        if (animate) {

            // A negative bottom margin equal to the panel's height moves it below the parent's
            // edge; the same LayoutParams object is changed in place, so each frame calls
            // requestLayout.
            final ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParams.bottomMargin, -timelineBackground.getMeasuredHeight());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.bottomMargin = (Integer) animation.getAnimatedValue();
                    timelineBackground.requestLayout();
                }
            });
            valueAnimator.setDuration(195L);
            valueAnimator.setInterpolator(new FastOutSlowInInterpolator());
            valueAnimator.start();
            bottomMarginAnimator = valueAnimator;
        } else {
            // setLayoutParams both applies the margin and requests a layout in one step.
            layoutParams.bottomMargin = -timelineBackground.getMeasuredHeight();
            timelineBackground.setLayoutParams(layoutParams);
        }
    }

    /**
     * Animates the margin back to 0 from its current value, so a hide that is cut short reverses
     * from where it stopped.
     */
    private void showBottomPanel() {
        if (bottomMarginAnimator != null) {
            bottomMarginAnimator.cancel();
        }

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) timelineBackground.getLayoutParams();

        // Starts from the current margin, so an already visible panel animates from 0 to 0 and
        // does not move.
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParams.bottomMargin, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutParams.bottomMargin = (Integer) animation.getAnimatedValue();
                timelineBackground.requestLayout();
            }
        });
        valueAnimator.setDuration(195L);
        valueAnimator.setInterpolator(new FastOutSlowInInterpolator());
        valueAnimator.start();
        bottomMarginAnimator = valueAnimator;
    }

    /**
     * Moves toolbar and content off-screen by their own heights; before the first layout those
     * heights are 0 and nothing moves.
     */
    private void resetTranslations() {
        toolbar.setTranslationY(-toolbar.getHeight());
        multiTrackContent.setTranslationY(multiTrackContent.getHeight());
    }

    /**
     * While loading, the overlay is shown and the playback button is disabled; hiding it here
     * skips the fade used by ProgressHandler.
     */
    void setLoading(boolean loading) {
        loadingOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
        ViewUtils.setEnabledWithDimming(playbackToggleButton, !loading);
    }

    /**
     * Walks the live tree recursively and matches children by id in the other tree; children
     * without an id are skipped along with their subtrees.
     */
    private void copyLayoutParams(View src, View dst) {
        if (src instanceof ViewGroup && dst instanceof ViewGroup) {
            // exclude MultiTrackView
            if (!(src instanceof MultiTrackView)) {
                // A MultiTrackView still gets its own params from its parent's loop, but its
                // children are not walked.
                final ViewGroup srcVg = (ViewGroup)src;
                final ViewGroup dstVg = (ViewGroup)dst;
                final int srcCnt = srcVg.getChildCount();

                new StringBuilder("copyLayoutParams() -> childCount=").append(srcCnt);

                for (int i = 0; i < srcCnt; i++) {
                    final View srcChild = srcVg.getChildAt(i);
                    final int id = srcChild.getId();

                    if (View.NO_ID == id) {
                        continue;
                    }

                    // findViewById searches the whole destination subtree, so when an id occurs
                    // twice the first match found is used.
                    final View dstChild = dstVg.findViewById(id);

                    if (dstChild != null) {
                        srcChild.setVisibility(dstChild.getVisibility());
                        srcChild.setLayoutParams(dstChild.getLayoutParams());

                        if (srcChild instanceof RatioFrameLayout) {
                            ((RatioFrameLayout)srcChild).setAspectRatio( ((RatioFrameLayout)dstChild).getAspectRatio() );
                        }

                        // Recursion descends in pairs, so deeper views are matched only under a
                        // parent that matched.
                        copyLayoutParams(srcChild, dstChild);
                    }
                }
            }
        }
    }

    @TargetApi(16)
    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        // Below API 16 only the older method name exists; both remove the same listener.
        if (Build.VERSION.SDK_INT < 16) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Fits the canvas to the preview area's on-screen rectangle, the same bounds that animateIn
     * computes, then disables the now pointless scale-to-fit button.
     */
    private void scaleCanvasToFit() {
        final View previewArea = canvasPreviewArea;
        final CanvasView canvasView = ((StageActivity) getActivity()).canvasView;

        final int[] location = new int[2];
        previewArea.getLocationOnScreen(location);
        final Rect bounds = new Rect();
        bounds.left = location[0];
        bounds.top = location[1];
        bounds.right = bounds.left + previewArea.getWidth();
        bounds.bottom = bounds.top + previewArea.getHeight();

        canvasView.getCanvasSync().fitToRect(bounds);
        ViewUtils.setEnabledWithDimming(scaleToFitButton, false);
    }

    /**
     * The popup is rebuilt through onShow on every call, then either shown above the anchor or, if
     * already open, moved to the new anchor.
     */
    private void showClipActionPopup(View anchor, Clip clip, int finalCount) {
        final Bundle extras = new Bundle();
        extras.putLong("clipId", clip.getId());

        if (clipActionPopup == null) {
            clipActionPopup = new ItemActionMode(getContext());
        }

        final ItemActionMode mode = clipActionPopup;
        final ItemActionMode.ItemActionModeListener actionListener = clipActionListener;
        mode.anchorView = anchor;
        mode.actionListener = actionListener;
        mode.extras = extras;
        // Calling onShow directly rebuilds the menu buttons before the popup is measured, so the
        // measured width covers all items.
        actionListener.onShow(mode);

        if (!mode.popupWindow.isShowing()) {
            final Point displaySize = new Point();
            mode.windowManager.getDefaultDisplay().getSize(displaySize);
            mode.contentView.measure(0, 0);

            final Rect anchorRect = new Rect();
            anchor.getGlobalVisibleRect(anchorRect);

            // Centres the popup over the anchor and clamps it into the display: anchor centre 50,
            // popup width 300 and display 1080 give x = -100, clamped to 0.
            final int x = anchorRect.centerX() - mode.contentView.getMeasuredWidth() / 2;
            final int y = anchorRect.top - mode.contentView.getMeasuredHeight() + mode.offsetY;
            final int left = Math.max(0, Math.min(x, displaySize.x - mode.contentView.getMeasuredWidth()));

            mode.popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, left, y);
            // The arrow sits at the anchor centre relative to the popup's left edge: 50 - 0 = 50,
            // so it still points at the anchor after clamping.
            mode.arrowView.setArrowPosition(anchorRect.centerX() - left);
        } else {
            final Point displaySize = new Point();
            mode.windowManager.getDefaultDisplay().getSize(displaySize);
            mode.contentView.measure(0, 0);

            final int[] location = new int[2];
            anchor.getLocationInWindow(location);

            // An open popup is placed from the anchor's window location and measured width instead
            // of its visible rectangle, and its y has no offsetY.
            final int x = location[0] + (anchor.getMeasuredWidth() - mode.contentView.getMeasuredWidth()) / 2;
            final int y = location[1] - mode.contentView.getMeasuredHeight();
            final int left = Math.max(0, Math.min(x, displaySize.x - mode.contentView.getMeasuredWidth()));

            // PopupWindow.update treats -1 width and height as leave unchanged, so only the
            // position moves.
            mode.popupWindow.update(left, y, -1, -1);
            mode.arrowView.setArrowPosition(location[0] + anchor.getMeasuredWidth() / 2 - left);
        }
    }

    //
    // implementation callbacks
    //

    final class ProgressHandler extends Handler {
        /**
         * Runs on the looper it was created on, so loading callbacks from any thread update the
         * progress bar and overlay there.
         */
        @Override
        public void handleMessage(Message inputMessage) {
            switch(inputMessage.what) {
                case MESSAGE_ID_PROGRESS: {
                    // The two-argument setProgress, which animates the change, exists only from
                    // Android N (API 24).
                    if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
                        loadingProgress.setProgress(inputMessage.arg1);
                    } else {
                        loadingProgress.setProgress(inputMessage.arg1, true);
                    }
                }
                break;

                case MESSAGE_ID_PROGRESS_END: {
                    // Fades the overlay to alpha 0, then makes it GONE on end or cancel so the
                    // invisible overlay takes no layout space or touches.
                    final ObjectAnimator animator = ObjectAnimator.ofFloat(loadingOverlay, "alpha", 0);

                    final AnimatorSet set = new AnimatorSet();
                    set.setDuration(195);
                    set.setInterpolator(new FastOutSlowInInterpolator());
                    set.playTogether(animator);

                    set.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loadingOverlay.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            loadingOverlay.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    set.start();
                }
                break;

                default: {
                    super.handleMessage(inputMessage);
                }
            }
        }
    }

    /**
     * A single click listener serves all ten toolbar buttons and switches on the view id; the
     * paired close and make-movie buttons do the same thing.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.actionClose:
                case R.id.actionClose2: {
                    animateOut();
                }
                break;

                case R.id.actionMakeMovie:
                case R.id.actionMakeMovie2: {
                    // Playback stops before the movie builder opens, so audio is not left playing
                    // behind it.
                    if (playbackController.playing) {
                        playbackController.stopPlayback();
                    }

                    StageActivity stageActivity = (StageActivity) getActivity();
                    stageActivity.openBuildMovie();
                }
                break;

                case R.id.actionUndo: {
                    // Undo and redo change the track history; the resulting onHistoryChanged
                    // callback updates the buttons.
                    multiTrack.undo();
                }
                break;

                case R.id.actionRedo: {
                    multiTrack.redo();
                }
                break;

                case R.id.actionPlaybackToggle: {
                    if (playbackController.playing) {
                        playbackController.stopPlayback();
                    }
                    else {
                        // Clip selection is cleared before playback, as the selected clip's popup
                        // would go stale while the tracks scroll.
                        clipTouchController.selectClip(-1);

                        // start playback
                        final PlaybackController controller = playbackController;
                        // Starts playback inline: stops timeline scrolling, detaches the track
                        // view from timeline sync, starts the activity's frame playback at the
                        // active frame with the project fps, then kicks the scroll handler.
                        if (!controller.playing) {
                            controller.timeline.stopScrolling();
                            controller.timeline.detachMultiTrackView(controller.timelineScrollSource);

                            final StageActivity stageActivity = controller.stageActivity;
                            stageActivity.playbackController.startPlayback(stageActivity.getActiveFrameNumber(),
                                    stageActivity.project.fps, stageActivity.framesAdapter.cursor, true);

                            final PlaybackController.PlaybackHandler playbackHandler = controller.scrollHandler;
                            // Removing pending messages with the same id first leaves a single
                            // queued kick however often playback is toggled.
                            playbackHandler.removeMessages(100);
                            playbackHandler.sendEmptyMessage(100);

                            // playing is set before the listener runs, so onPlaybackStarted sees
                            // playback as active.
                            controller.playing = true;
                            controller.playbackListener.onPlaybackStarted();
                        }
                    }
                }
                break;

                case R.id.actionMasterVolume: {
                    // The new mute state is computed before playback stops; the next lines apply
                    // it to the tracks, the button and a full redraw of the adapter.
                    boolean isMuted = !multiTrack.isMasterMuted();

                    // stop playback for now
                    if (playbackController.playing) {
                        playbackController.stopPlayback();
                    }

                    multiTrack.setMasterMuted(isMuted);
                    masterVolumeButton.setActivated(isMuted);

                    // force view update
                    multiTrackView.getAdapter().notifyDataSetChanged();

                    // notify listener
                    listener.onEditorChanged();
                }
                break;

                case R.id.actionScaleToFit: {
                    scaleCanvasToFit();
                }
                break;

                case R.id.actionMuteVideo: {
                    // Toggles autoScrollEnabled and keeps the button's activated state equal to
                    // it.
                    if (playbackController.autoScrollEnabled) {
                        muteVideoButton.setActivated(false);
                        playbackController.autoScrollEnabled = false;
                    } else {
                        muteVideoButton.setActivated(true);
                        playbackController.autoScrollEnabled = true;
                    }
                }
                break;
            }
        }
    };

    /**
     * While playing, the bottom panel slides away and undo/redo are disabled; stopping restores
     * them from the current history.
     */
    private PlaybackController.PlaybackListener playbackListener = new PlaybackController.PlaybackListener() {
        @Override
        public void onPlaybackStarted() {
            // audio playback started
            playbackToggleButton.setImageResource(R.drawable.ic_multitrack_pause);

            animateBottomPanel(true);

            ViewUtils.setEnabledWithDimming(undoButton, false);
            ViewUtils.setEnabledWithDimming(redoButton, false);
        }

        @Override
        public void onPlaybackStopped() {
            // audio playback stopped
            playbackToggleButton.setImageResource(R.drawable.ic_multitrack_play);

            showBottomPanel();

            ViewUtils.setEnabledWithDimming(undoButton, multiTrack.isUndoable());
            ViewUtils.setEnabledWithDimming(redoButton, multiTrack.isRedoable());
        }
    };

    /**
     * Progress and end are forwarded through progressHandler, so view changes happen on its looper
     * whatever thread reports them.
     */
    private MultiTrack.OnMultiTrackListener multiTrackListener = new MultiTrack.OnMultiTrackListener() {
        @Override
        public void onLoadTracksStarted() {
        }

        @Override
        public void onLoadTracksProgress(int p) {
            // The load progress value goes into arg1; the second argument stays 0.
            Message msg = progressHandler.obtainMessage(MESSAGE_ID_PROGRESS,
                p, 0);
            progressHandler.sendMessage(msg);
        }

        @Override
        public void onLoadTracksEnded() {
            progressHandler.sendEmptyMessage(MESSAGE_ID_PROGRESS_END);
        }

        @Override
        public void onHistoryChanged(boolean undoable, boolean redoable) {
            // Buttons are shown at full alpha when usable and 0.3 when not, and every history
            // change counts as an edit for the host.
            undoButton.setEnabled(undoable);
            undoButton.setAlpha(undoable ? 1.0f : 0.3f);

            redoButton.setEnabled(redoable);
            redoButton.setAlpha(redoable ? 1.0f : 0.3f);

            // global data change notification to fragment listener.
            listener.onEditorChanged();
        }

        @Override
        public void onTracksChanged(int[] trackIndices) {
            final MultiTrackView multiTrackView = AudioEditorFragment.this.multiTrackView;
            final TrackAdapter adapter = (TrackAdapter) multiTrackView.getAdapter();

            // Only the listed track rows rebind; an empty array changes nothing.
            for (int trackIndex : trackIndices) {
                adapter.notifyItemChanged(trackIndex);
            }
        }
    };

    private MultiTrackView.TrackListener multiTrackViewListener = new MultiTrackView.TrackListener() {
        // While a clip is being inserted, every toolbar control and the host panel are locked and
        // the scrubber is hidden; onInsertEnded undoes this.
        @Override
        public void onInsertStarted() {
            // disable controls
            ViewUtils.setEnabledWithDimming(playbackToggleButton, false);
            ViewUtils.setEnabledWithDimming(masterVolumeButton, false);
            ViewUtils.setEnabledWithDimming(closeButton, false);
            ViewUtils.setEnabledWithDimming(closeButton2, false);
            ViewUtils.setEnabledWithDimming(scaleToFitButton, false);
            ViewUtils.setEnabledWithDimming(makeMovieButton, false);
            ViewUtils.setEnabledWithDimming(makeMovieButton2, false);
            ViewUtils.setEnabledWithDimming(undoButton, false);
            ViewUtils.setEnabledWithDimming(redoButton, false);
            ViewUtils.setEnabledWithDimming(muteVideoButton, false);

            listener.setPanelLocked(true);
            scrubberView.setVisibility(View.GONE);
        }

        @Override
        public void onInsertEnded() {
            // enable controls
            ViewUtils.setEnabledWithDimming(playbackToggleButton, true);
            ViewUtils.setEnabledWithDimming(masterVolumeButton, true);
            ViewUtils.setEnabledWithDimming(closeButton, true);
            ViewUtils.setEnabledWithDimming(closeButton2, true);
            ViewUtils.setEnabledWithDimming(scaleToFitButton, true);
            ViewUtils.setEnabledWithDimming(makeMovieButton, true);
            ViewUtils.setEnabledWithDimming(makeMovieButton2, true);
            // Unlike the other buttons, undo and redo come back according to the history and not
            // simply as enabled.
            ViewUtils.setEnabledWithDimming(undoButton, multiTrack.isUndoable());
            ViewUtils.setEnabledWithDimming(redoButton, multiTrack.isRedoable());
            ViewUtils.setEnabledWithDimming(muteVideoButton, true);

            listener.setPanelLocked(false);
            scrubberView.setVisibility(View.VISIBLE);
        }

        // A click on an unselected clip only selects it; a second click on the selected clip opens
        // its action popup.
        @Override
        public void onClipBind(RecyclerView.ViewHolder trackViewHolder, Clip clip, int finalCount) {
            final int clipId = clip.getId();

            // the first click selects the clip, a click on the selected clip shows its actions
            if (!clipTouchController.isClipSelected(clipId)) {
                clipTouchController.selectClip(clipId);
                return;
            }

            // show the clip popup actions
            showClipActionPopup(trackViewHolder.itemView, clip, finalCount);
        }

        @Override
        public void onTimeSeek(long samplePosition) {
            // Samples to milliseconds, then minutes, seconds and milliseconds: 3,999,105 samples
            // at 44100 Hz give 90,682 ms, shown as 1:30.682.
            final long playbackTime = (long)(((float)(samplePosition * 1000L) / multiTrack.getSampleRate()));

            final int playbackMilliseconds = (int) (playbackTime % 1000L);
            final int playbackSeconds = (int) (playbackTime / 1000L) % 60;
            // Minutes wrap at 60, so 61 minutes shows as 1.
            final int playbackMinutes = (int) (playbackTime / (60 * 1000L) % 60L);

            playbackTimeView.setText(String.format(Locale.US, "%d:%02d.%03d", playbackMinutes, playbackSeconds, playbackMilliseconds));
        }

        @Override
        public void onClipTouched(Clip clip) {
            // Touching a clip clears the selection and builds drag state for that one clip from a
            // detached clip view, then starts a plain move drag.
            final int clipId = clip.getId();
            clipTouchController.selectClip(-1);

            // initiate clip drag operation
            final ClipDragController dragController = clipDragController;
            // A one-element array, so each loop below runs once per touched clip.
            final int[] clipIds = new int[] { clipId };

            // only clips that belong to a track can be dragged
            for (int id : clipIds) {
                // A negative track id means the clip belongs to no track; the drag is abandoned
                // before any state is written.
                if (dragController.multiTrack.getTrackIdByClipId(id) < 0) {
                    return;
                }
            }

            for (int id : clipIds) {
                final int trackId = dragController.multiTrack.getTrackIdByClipId(id);
                final int trackIndex = dragController.multiTrack.getTrackIndexById(trackId);
                final int clipTrackId = dragController.multiTrack.getTrackIdByClipId(id);
                final int clipIndex = dragController.multiTrack.getTrackClipIndex(clipTrackId, id);
                // The shadow is measured exactly to the clip height, and its width is left
                // unspecified so it sizes from its samples at the current samples per pixel.
                final int trackHeight = dragController.computeClipHeight();
                final Track track = dragController.multiTrack.getTrackById(clipTrackId);

                // build a detached clip view used as drag shadow
                dragController.clipPreview.setSource(dragController.multiTrack, track);
                // A detached view holder made through the preview adapter serves as the drag
                // shadow without touching the row shown in the track.
                final ClipAdapter.ClipViewHolder holder = (ClipAdapter.ClipViewHolder) dragController.clipPreview.createViewHolder(dragController.trackView, -1);
                dragController.clipPreview.bindViewHolder(holder, clipIndex);
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((ClipView) holder.itemView).setSamplesPerPixel(dragController.trackView.getSamplesPerPixel());
                holder.itemView.setActivated(true);
                holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(trackHeight, View.MeasureSpec.EXACTLY));

                final ClipView clipView = (ClipView) holder.itemView;
                final Rect bounds = new Rect();
                clipView.measureHandleBounds(bounds, true);
                // Moves the bounds to the clip's time offset on x and its track's top on y, in
                // track view coordinates.
                bounds.offsetTo(dragController.layoutManager.getOffsetForTime(holder.clip.getTrackPosition()), dragController.getTrackTop(trackIndex));

                // Separate Rect copies let the dragged rectangle move while the original stays for
                // a reset and the target records the drop spot.
                dragController.draggedRects.put(id, bounds);
                dragController.originalRects.put(id, new Rect(bounds));
                dragController.targetRects.put(id, new Rect(bounds));
                dragController.clipHolders.put(id, holder);

                // mark the clip as dragged in its track
                final MultiTrackView trackView = dragController.trackView;
                // The clip id goes into selectedTrackIds and the clip's row in its track rebinds,
                // so it is drawn as being dragged.
                trackView.selectedTrackIds.add(id);
                final int draggedTrackId = trackView.multiTrack.getTrackIdByClipId(id);
                final TrackView draggedTrackView = trackView.findTrackView(draggedTrackId);
                if (draggedTrackView != null) {
                    draggedTrackView.getAdapter().notifyItemChanged(trackView.multiTrack.getTrackClipIndex(draggedTrackId, id));
                }
            }

            // false starts a plain move, so a back press during this drag resets it instead of
            // committing.
            dragController.beginDrag(false);
        }

        @Override
        public void onPlaybackStop() {
            // clear clip selection
            clipTouchController.selectClip(-1);
        }

        // Starting and stopping a recording both count as edits and clear the clip selection.
        @Override
        public void onRecordStop() {
            listener.onEditorChanged();

            // clear clip selection
            clipTouchController.selectClip(-1);
        }

        @Override
        public void onRecordStart() {
            listener.onEditorChanged();

            // clear clip selection
            clipTouchController.selectClip(-1);
        }

        // Any layout change in the track view is passed to the host as an edit.
        @Override
        public void onLayoutChanged() {
            listener.onEditorChanged();
        }
    };

    /**
     * onShow rebuilds the menu from its resource each time; every item becomes an ImageButton with
     * the item's id, and clicks go through the popup's click listener to onItemSelected.
     */
    private ItemActionMode.ItemActionModeListener clipActionListener = new ItemActionMode.ItemActionModeListener() {
        @Override
        public boolean onShow(ItemActionMode mode) {
            mode.menu.clear();
            mode.menuContainer.removeAllViews();

            mode.menu.inflate(R.menu.multitrack_clip_action_mode);

            // One button is created per menu item, each added at the same square item size.
            int itemCount = mode.menu.size();

            ActionMenu.Item menuItem;
            ImageButton itemView;

            for (int i = 0; i < itemCount; i++) {
                menuItem = mode.menu.getItem(i);

                itemView = new ImageButton(mode.context);
                itemView.setBackgroundDrawable(null);
                itemView.setId(menuItem.id);
                itemView.setImageResource(menuItem.icon);
                itemView.setOnClickListener(mode.itemClickListener);

                mode.menuContainer.addView(itemView, mode.itemSize, mode.itemSize);
                menuItem.view = itemView;
            }

            return true;
        }

        @Override
        public boolean onItemSelected(ItemActionMode mode, ActionMenu.Item item, Bundle extras) {
            boolean handled = false;
            // The clip id is stored as a long in the extras and cast back to int here.
            final int clipId = (int) extras.getLong("clipId");
            // Clone, slice and delete first dismiss the popup and clear the selection.
            final int trackId = multiTrack.getTrackIdByClipId(clipId);

            switch(item.id) {
                case R.id.action_clone: {
                    mode.popupWindow.dismiss();

                    clipTouchController.selectClip(-1);
                    handled = true;

                    // A successful clone starts a non-insert-mode clip insert drag, the same path
                    // AddAudioClipTask uses.
                    final Clip clip = multiTrack.cloneClip(trackId, clipId);

                    if (clip != null) {
                        // start insert clip mode.
                        clipDragController.startClipInsert(clip, insertClipView, false);
                    } else {
                        ToastUtils.showLong(R.string.toast_clone_clip_failed);
                    }
                }
                break;

                case R.id.action_slice: {
                    mode.popupWindow.dismiss();

                    clipTouchController.selectClip(-1);
                    handled = true;

                    final MultiTrackView trackView = multiTrackView;
                    // Slices at the current playhead sample position; on success only the affected
                    // track row is refreshed.
                    if (trackView.multiTrack.sliceClip(trackId, clipId, trackView.getCurrentSamplePositon())) {
                        trackView.adapter.notifyItemChanged(trackView.multiTrack.getTrackIndexById(trackId));
                    } else {
                        ToastUtils.showLong(R.string.toast_slice_clip_failed);
                    }
                }
                break;

                case R.id.action_delete: {
                    mode.popupWindow.dismiss();

                    clipTouchController.selectClip(-1);
                    handled = true;

                    final MultiTrackView trackView = multiTrackView;
                    // A failed removal leaves the track unchanged and only shows a toast.
                    if (trackView.multiTrack.removeClip(trackId, clipId)) {
                        trackView.adapter.notifyItemChanged(trackView.multiTrack.getTrackIndexById(trackId));
                    } else {
                        ToastUtils.showLong(R.string.toast_remove_clip_failed);
                    }
                }
                break;

                case R.id.action_rename: {
                    mode.popupWindow.dismiss();
                    handled = true;

                    // Rename keeps the clip selected and fills the dialog with the clip's current
                    // name.
                    final Clip clip = multiTrack.getTrackClipById(trackId, clipId);

                    final InsertTextDialog textDialog = new InsertTextDialog(getActivity(), R.string.dialog_action_update, clip.getName(),
                            new InsertTextDialog.TextEnteredListener() {
                                @Override
                                public void onTextEntered(String text) {
                                    // The clip is looked up again by id, since it may have moved
                                    // to another track or been removed while the dialog was open;
                                    // if it is gone, only the change notification is sent.
                                    final MultiTrackView trackView = multiTrackView;
                                    final int id = clip.getId();
                                    final int clipTrackId = trackView.multiTrack.getTrackIdByClipId(id);
                                    final Clip trackClip = trackView.multiTrack.getTrackClipById(clipTrackId, id);

                                    if (trackClip != null) {
                                        trackClip.setName(text);
                                        trackView.adapter.notifyItemChanged(trackView.multiTrack.getTrackIndexById(clipTrackId));
                                    }

                                    listener.onEditorChanged();
                                }
                            }
                    );
                }
                break;
            }

            // Ids not handled above return false.
            return handled;
        }
    };

    /**
     * Linearly interpolates canvas centre and scale from the state at construction time to the
     * given end values, driven by an animator running 0 to 1.
     */
    static final class CanvasZoomUpdater implements ValueAnimator.AnimatorUpdateListener {
        private PointF startCenter;
        private PointF endCenter;
        private float startScale;
        private float endScale;
        private CanvasRenderer canvasSync;

        public CanvasZoomUpdater(CanvasRenderer canvasSync, float endScale, PointF endCenter) {
            this.canvasSync = canvasSync;

            // The start values are captured in the constructor, so they reflect the canvas before
            // the set starts.
            startScale = canvasSync.canvasState.zoom;
            final CanvasViewport canvasState = canvasSync.canvasState;
            // Start centre is the canvas position plus half of canvasBounds.
            startCenter = new PointF(canvasState.position.x + canvasState.canvasBounds.width() / 2.0f,
                    canvasState.position.y + canvasState.canvasBounds.height() / 2.0f);

            this.endScale = endScale;
            this.endCenter = endCenter;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // At fraction 0.5, a scale going from 1.0 to 0.5 gives 0.75, and the centre is the
            // midpoint of start and end.
            final float fraction = ((Number)animation.getAnimatedValue()).floatValue();

            final float x = startCenter.x + (endCenter.x - startCenter.x) * fraction;
            final float y = startCenter.y + (endCenter.y - startCenter.y) * fraction;
            final float scale = startScale + (endScale - startScale) * fraction;

            // Every frame calls zoomAt with the interpolated scale and centre.
            canvasSync.zoomAt(scale, x, y, false);
        }
    }

    //
    // implementation listener
    //

    public interface AudioEditorListener {
        /**
         * Called with true while a clip insert runs and with false when it ends.
         */
        void setPanelLocked(boolean locked);

        // global data change notification.
        void onEditorChanged();

        /**
         * onEditorShowing and onEditorShown fire at the start and end of animateIn's set.
         */
        void onEditorShowing();

        void onEditorShown();

        /**
         * onEditorHiding and onEditorHidden fire at the start and end of animateOut's set,
         * including a cancelled end.
         */
        void onEditorHiding();

        void onEditorHidden();
    }
}
