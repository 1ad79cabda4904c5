/*
 * Shows a project's frames in a grid where the user can select, add, paste, copy, remove, share
 * and drag-reorder them, with a one-step undo and redo. Frame data arrives as a cursor from
 * ProjectCursorLoader and is swapped into FramesViewerAdapter. The loader id decides whether the
 * whole grid refreshes or only a range of positions is notified. Every edit runs as a FrameTask
 * whose listener reloads or notifies the grid, sets contentChanged, and commits the task's undo
 * entry. The fragment's selectionMode flag and the adapter's selectedIds and selectedCount must
 * move together, because the toolbar, buttons, drag and frame operations all read them. The host
 * activity receives the chosen frame through FramesViewerHost and supplies the FramesManager used
 * for thumbnails.
 */
package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.raltaria.animator.videocreator.c.Clipboard;
import com.raltaria.animator.videocreator.c.ClipboardItem;
import com.raltaria.animator.videocreator.c.FramesClipboardItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.raltaria.animator.videocreator.files.FrameImageLoader;
import com.raltaria.animator.videocreator.database.ProjectCursorLoader;
import com.raltaria.animator.videocreator.prefs.Keys;
import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.raltaria.animator.videocreator.share.ShareHelper;
import com.raltaria.animator.videocreator.editor.FrameTask;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.raltaria.animator.videocreator.util.ViewUtils;
import com.raltaria.animator.videocreator.widget.GridItemDecoration;
import com.raltaria.animator.videocreator.widget.adapter.FramesViewerAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.io.FramesManager;

import java.util.HashMap;
import java.util.Stack;

/**
 * Frames viewer/editor fragment
 * <p>
 * Handles a number of operations related to Frames such as:
 * - Copy/Paste frames
 * - Create new frames
 * - Move them
 * - Select single or multiple frames
 * <p>
 * Also handles the undo/redo operations for above.
 */
public final class FramesViewerFragment extends BackHandlingFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Puts every argument into a bundle under string keys that onViewCreated reads back. A key
     * renamed here must be renamed there too, or the value silently falls back to its default.
     */
    static FramesViewerFragment newInstance(long projectId,
                                                          int projectFormat,
                                                          float ratio,
                                                          int showFrameNumber,
                                                          int[] layerIds,
                                                          int[] visibleLayerIds,
                                                          float[] visibleLayerOpacities)
    {
        Bundle args = new Bundle();
        args.putLong("projectId", projectId);
        args.putInt("format", projectFormat);
        args.putFloat("frameRatio", ratio);
        args.putInt("showFramePosition", showFrameNumber);
        args.putIntArray("layerIds", layerIds);
        args.putIntArray("visibleLayerIds", visibleLayerIds);
        args.putFloatArray("visibleLayerOpacities", visibleLayerOpacities);

        FramesViewerFragment f = new FramesViewerFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * The loader id tells onLoadFinished how to apply the new cursor. Ids 1 and 2 refresh the
     * whole grid, and 1 also scrolls to a saved position. Ids 3 and 4 apply the cursor with
     * explicit insert or remove range notifications built from the loader's extras.
     */
    private static final int LOADER_ID_DEFAULT = 1;
    private static final int LOADER_ID_RELOAD = 2;
    private static final int LOADER_ID_INSERT_ITEM =3 ;
    private static final int LOADER_ID_REMOVE_ITEM = 4;

    /**
     * Keys for the start position and item count carried in the loader args of incremental insert
     * and remove loads.
     */
    private static final String EXTRA_POSITION_START = "positionStart";
    private static final String EXTRA_ITEM_COUNT = "itemCount";

    long projectId; // Current project id.
    /**
     * Set true after each successful add, paste, remove or move. It goes to the host through
     * notifyHost and is reset to false once a frame click has been reported.
     */
    boolean contentChanged;
    private int format;                           // Current project drawing format.
    /**
     * The full layer list is used when copying and pasting frames. The visible layer ids and
     * opacities are used for thumbnails and for the exported frame when sharing.
     */
    private int[] layerIds;
    private int[] visibleLayerIds;
    private float[] visibleLayerOpacities;

    /**
     * Kept alongside the adapter's own selection mode. This flag decides the toolbar title, the
     * close icon, and what back and close do.
     */
    private boolean selectionMode;                  // Is currently in selection mode.

    private RecyclerView recyclerView;             // The frame viewer grid view.
    FramesViewerAdapter framesAdapter;    // Frames viewer adapter.

    private TextView titleView;                     // Used for displaying selection count.
    private ImageButton closeButton;                // "Close/Done" button.
    private ImageButton selectAllButton;            // "Select All/None" button.
    private ImageButton addButton;                  // "Add frame" button, opens menu.
    private ImageButton undoButton;                 // "Undo last" button.
    private ImageButton redoButton;                 // "Redo last" button.
    private ImageButton pasteBeforeButton;          // "Paste before" button.
    private ImageButton pasteAfterButton;           // "Paste after" button.
    private ImageButton addBeforeButton;            // "Add Before" button.
    private ImageButton addAfterButton;             // "Add After" button.
    private ImageButton removeButton;               // "Remove" button.
    private ImageButton shareButton;                // "Share" button.
    private ImageButton copyButton;                 // "Copy" button.
    /**
     * Refers to the same RecyclerView as recyclerView. The drag code reads its children and
     * invalidates it through this reference.
     */
    private RecyclerView gridView;
    private GridItemDecoration spacingDecoration;   // Grid spacing decoration.

    private ItemTouchHelper dragHelper;        // Drag and drop helper.
    /**
     * Overwritten by onMoved on every swap and read once, when the drag is released, as the target
     * position of the move task.
     */
    private int dropPosition;                       // Current drop position used by drag handler.
    private DragSettleHandler animHandler = new DragSettleHandler();
                                                    /* Handles drag and drop 'settle' animation
                                                     * see DragSettleHandler class for details. */
    private Rect dragTarget;
    /**
     * True while snapshots of the other selected frames should be drawn over the grid; cleared
     * when the animation ends or the drag is released.
     */
    private boolean dragAnimating;
    /**
     * One slot per selected frame other than the dragged one. Slots stay null for selected frames
     * that were not visible when the drag began.
     */
    private Bitmap[] dragBitmaps;
    /**
     * Current left and top drawing positions of each snapshot, index 0 for x and 1 for y.
     * DragSettleHandler rewrites them on every step.
     */
    private int[][] dragPositions;
    /**
     * Starting left and top of each snapshot, fixed for the whole animation so each step
     * interpolates from the same origin.
     */
    private int[][] dragOrigins;

    /* Undo/redo stacks of committed frame operations. */
    Stack<FrameTask.UndoEntry> undoStack = new Stack<>();
    /**
     * Each UndoEntry carries a state telling which direction it can be applied next.
     * commitTaskToUndo keeps the undo stack at one entry.
     */
    Stack<FrameTask.UndoEntry> redoStack = new Stack<>();

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_frames_viewer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Arguments are expected from newInstance. A missing project id reads as -1, and a missing
        // ratio as 1.
        Bundle args = getArguments();
        this.projectId = args.getLong("projectId", -1);
        this.format = args.getInt("format");
        final float frameRatio = args.getFloat("frameRatio", 1.f);
        final int showFramePosition = args.getInt("showFramePosition");
        this.layerIds = args.getIntArray("layerIds");
        this.visibleLayerIds = args.getIntArray("visibleLayerIds");
        this.visibleLayerOpacities = args.getFloatArray("visibleLayerOpacities");

        titleView = (TextView) view.findViewById(R.id.toolbarTitle);
        closeButton = (ImageButton) view.findViewById(R.id.actionClose);
        selectAllButton = (ImageButton) view.findViewById(R.id.actionSelectAll);
        addButton = (ImageButton) view.findViewById(R.id.actionAdd);
        undoButton = (ImageButton) view.findViewById(R.id.actionUndo);
        redoButton = (ImageButton) view.findViewById(R.id.actionRedo);
        pasteBeforeButton = (ImageButton) view.findViewById(R.id.actionPasteBefore);
        pasteAfterButton = (ImageButton) view.findViewById(R.id.actionPasteAfter);
        addBeforeButton = (ImageButton) view.findViewById(R.id.actionAddBefore);
        addAfterButton = (ImageButton) view.findViewById(R.id.actionAddAfter);
        removeButton = (ImageButton) view.findViewById(R.id.actionRemove);
        shareButton = (ImageButton) view.findViewById(R.id.actionShare);
        copyButton = (ImageButton) view.findViewById(R.id.actionCopy);

        // Every toolbar button shares one listener that switches on the view id.
        closeButton.setOnClickListener(actionClickListener);
        selectAllButton.setOnClickListener(actionClickListener);
        addButton.setOnClickListener(actionClickListener);
        undoButton.setOnClickListener(actionClickListener);
        redoButton.setOnClickListener(actionClickListener);
        pasteBeforeButton.setOnClickListener(actionClickListener);
        pasteAfterButton.setOnClickListener(actionClickListener);
        addBeforeButton.setOnClickListener(actionClickListener);
        addAfterButton.setOnClickListener(actionClickListener);
        removeButton.setOnClickListener(actionClickListener);
        shareButton.setOnClickListener(actionClickListener);
        copyButton.setOnClickListener(actionClickListener);

        final Resources resources = getResources();
        // The column count is a resource that can differ by configuration. onConfigurationChanged
        // reads it again and applies it to both the layout manager and the spacing decoration.
        final int columnCount = resources.getInteger(R.integer.frames_viewer_columns);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
        this.recyclerView = recyclerView;

        // Add grid items spacing decoration.
        recyclerView.setHasFixedSize(true);
        // The spacing decoration needs the same column count as the GridLayoutManager to place its
        // gaps. The field reference lets onConfigurationChanged update its spanCount later.
        GridItemDecoration itemDecoration = new GridItemDecoration(
                columnCount,
                resources.getDimensionPixelSize(R.dimen.frames_viewer_grid_spacing),
                true, true);
        recyclerView.addItemDecoration(itemDecoration);
        this.spacingDecoration = itemDecoration;

        // Set drag and drop helper.
        dragHelper = new ItemTouchHelper(dragCallback);
        // Drags begin only through startDrag in the long-click handler, because dragCallback turns
        // long-press dragging off.
        dragHelper.attachToRecyclerView(recyclerView);

        // set adapter
        FramesViewerAdapter adapter;
        final Activity activity = getActivity();
        // When the host activity is not a FramesViewerHost, the adapter and the image source both
        // receive a null FramesManager.
        FramesManager framesManager = activity instanceof FramesViewerHost
                ? ((FramesViewerHost) activity).getFramesManager() : null;

        adapter = new FramesViewerAdapter(
                framesManager,
                selectionListener);

        // Aspect ratio is clamped between 1:1 and 16:9.
        adapter.aspectRatio = Math.max(1.0f, Math.min(1.7777778f, frameRatio));

        // Thumbnails are cached in memory only, cleared before each load, and stretched exactly to
        // the target size. The downloader extra is an image source built from the frames manager
        // and the unclamped frame ratio.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(false);
        optionsBuilder.resetViewBeforeLoading(true);
        optionsBuilder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        optionsBuilder.extraForDownloader(FrameImageLoader.ImageSource.create(
        adapter.framesManager, frameRatio));

        adapter.displayOptions = optionsBuilder.build();
        // Thumbnails use only the visible layers with their opacities. The full layerIds list
        // stays on the fragment for copy and paste.
        adapter.layerIds = visibleLayerIds;
        adapter.layerOpacities = visibleLayerOpacities;

        recyclerView.setAdapter(adapter);
        framesAdapter = adapter;
        gridView = recyclerView;

        // The scroll target travels in the loader args and is read back from the loader's extras
        // when the LOADER_ID_DEFAULT load finishes.
        final Bundle loaderArgs = new Bundle();
        loaderArgs.putInt("show_position", showFramePosition);
        getLoaderManager().restartLoader(LOADER_ID_DEFAULT, loaderArgs, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // clean up
        redoStack.clear();
        undoStack.clear();
        UserDataContract.Frames.releaseFrameData(getContext(), projectId);
    }

    @Override
    public boolean consumesBackPress() {
        // The first back press only leaves selection mode. Outside selection mode the host is told
        // with -1. True is returned in both cases, so the press never goes further.
        if (this.selectionMode) {
            setSelectionMode(false);
            updateButtons();
        } else {
            notifyHost(-1); // no frames selected through back
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isDetached()) {
            return;
        }

        // Create a new view manually. We need to create a new layout resources since they may change
        // between orientations.
        View view = getLayoutInflater().inflate(R.layout.fragment_frames_viewer, null);
        copyLayoutParams(getView(), view);

        // Get new column count and apply to grid view.
        int numColumns = getResources().getInteger(R.integer.frames_viewer_columns);
        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(numColumns);
        // Kept equal to the layout manager's span count so the decoration computes spacing for the
        // new number of columns.
        spacingDecoration.spanCount = numColumns;
    }

    /**
     * Sends either -1, meaning no frame was chosen, or the clicked frame position, together with
     * contentChanged. Nothing happens when the activity is not a FramesViewerHost.
     */
    private void notifyHost(int frameNumberToDisplay) {
        Activity activity = getActivity();
        if (activity instanceof FramesViewerHost) {
            ((FramesViewerHost) activity).onFramesChanged(frameNumberToDisplay, this.contentChanged);
        }
    }

    /**
     * Reloads the whole list, and onLoadFinished applies it with a full cursor swap. Undo, redo,
     * moves, in-between inserts, multi-frame pastes and multi-frame removals all use this path
     * because many positions change at once.
     */
    public final void reloadFrames() {
        getLoaderManager().restartLoader(LOADER_ID_RELOAD, null, this);
    }

//region Finder - Loader (frames viewer)

    /**
     * Frames viewer callbacks.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every loader id gets the same loader type. The id matters only in onLoadFinished, which
        // also reads position data from the loader's extras field.
        return new ProjectCursorLoader(getActivity().getApplicationContext(),
                FramesViewerAdapter.PROJECTION, projectId, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor still empties the adapter, but the method returns before the toolbar and
        // buttons are refreshed.
        if (data == null) {
            Log.e("FramesViewer", "onLoadFinished() -> Have no data must Got null cursor? What!?");
            framesAdapter.swapCursor(data, true);
            return;
        }

        final Bundle extras = ((ProjectCursorLoader) loader).extras;

        int startPosition;
        int itemCount;

        switch (loader.getId()) {
            case LOADER_ID_DEFAULT: {
                final int showPosition = extras.getInt("show_position");
                framesAdapter.swapCursor(data, true);
                recyclerView.scrollToPosition(showPosition);
                break;
            }
            case LOADER_ID_RELOAD: {
                framesAdapter.swapCursor(data, true);
                break;
            }
            case LOADER_ID_INSERT_ITEM: {
                startPosition = extras.getInt(EXTRA_POSITION_START);
                itemCount = extras.getInt(EXTRA_ITEM_COUNT);

                // Update adapter only (will trigger UI changes).
                framesAdapter.swapCursor(data, false);
                framesAdapter.notifyItemRangeInserted(startPosition, itemCount);

                // Example: one frame inserted at position 3, giving 11 frames. Item 3 is announced
                // as inserted and positions from 4 onward are rebound with the "frameNumber"
                // payload. For an insert at the end, the start is 10 and the count is 11, so 11 is
                // not less than 11 and no change is sent.
                int updateItemsStartPosition = startPosition + itemCount;
                if (updateItemsStartPosition < framesAdapter.getItemCount()) {
                    // The item inserted affects the positions of the latter items.
                    // Send adapter update notification.
                    framesAdapter.notifyItemRangeChanged(updateItemsStartPosition,
                            framesAdapter.getItemCount(), "frameNumber");
                }
                break;
            }
            case LOADER_ID_REMOVE_ITEM: {
                startPosition = extras.getInt(EXTRA_POSITION_START);
                itemCount = extras.getInt(EXTRA_ITEM_COUNT);

                // Remove item and notify adapter.
                framesAdapter.swapCursor(data, false);

                // Example: removing position 3 announces that one item is gone, then rebinds from
                // position 3 onward with the "frameNumber" payload, since every later frame moved
                // up by one.
                framesAdapter.notifyItemRangeRemoved(startPosition, itemCount);
                framesAdapter.notifyItemRangeChanged(startPosition,
                        framesAdapter.getItemCount(), "frameNumber");
                break;
            }
            default:
                break;
        }

        // Each load, whatever its id, ends by recomputing the selection title, undo and redo, and
        // the action buttons from the new adapter state.
        updateToolbar();
        updateButtons();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor when the loader is reset.
        framesAdapter.swapCursor(null, true);
    }

//endregion

//region Action Listeners

    /**
     * Handles Toolbar actions. Actions invoked from this menu may occur from both Normal mode
     * and selection mode.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                /*
                 * Normal Mode: Closes the Frames viewer and returns to the main workspace.
                 *
                 * Selection mode: Clears the current selection.
                 */
                case R.id.actionClose: {
                    // Same branching as consumesBackPress: in selection mode the close button only
                    // clears the selection, otherwise it reports -1 to the host.
                    if (selectionMode) {
                        setSelectionMode(false);
                        updateButtons();
                    } else {
                        notifyHost(-1); // no frames selected through back
                    }
                    break;
                }

                /*
                 * Selects all frames from the current project.
                 */
                case R.id.actionSelectAll: {
                    // Do nothing if the adapter is empty.
                    if (0 < framesAdapter.getItemCount()) {
                        // Enter selection mode.
                        framesAdapter.setSelectionMode(true, false);

                        // Select every frame held by the adapter cursor.
                        final FramesViewerAdapter adapter = framesAdapter;
                        // The selection is rebuilt from the cursor: each key is a row position and
                        // each value is that row's column 0 id. Positions arrive in ascending
                        // order, so append always adds at the end of the SparseArray.
                        Cursor cursor = adapter.cursor;
                        SparseArray<Long> selectedIds = adapter.selectedIds;
                        selectedIds.clear();
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                selectedIds.append(cursor.getPosition(), cursor.getLong(0));
                            } while (cursor.moveToNext());
                        }
                        adapter.selectedCount = selectedIds.size();
                        adapter.notifyDataSetChanged();

                        // setSelectionMode refreshes the toolbar only when the mode actually
                        // changes. When selection mode is already on, the toolbar is refreshed
                        // here directly.
                        if (!selectionMode) {
                            setSelectionMode(true);
                        } else {
                            updateToolbar();
                        }

                        updateButtons();
                    }
                    break;
                }

                /*
                 * Brings up a menu for adding new frame(s).
                 *
                 * Options:
                 * - Before selected (active) frame.
                 * - After selected (active) frame.
                 * - Between all frames.
                 */
                case R.id.actionAdd: {
                    // The order of these entries must match the which indexes in the listener
                    // below: 0 before, 1 after, 2 between all.
                    String[] entries = new String[] {
                            getString(R.string.menu_action_frame_before),
                            getString(R.string.menu_action_frame_after),
                            getString(R.string.menu_action_frame_between_all)
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.menu_action_new_frame);

                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    /* which = item index. */
                                    switch (which) {
                                        case 0: {    // Before
                                            addFrame(-1);
                                            break;
                                        }
                                        case 1: {    // After
                                            addFrame(1);
                                            break;
                                        }
                                        case 2: {    // In between all
                                            addFramesInbetween(1);
                                            break;
                                        }
                                    }
                                }
                            };

                    builder.setItems(entries, listener);
                    builder.show();

                    break;
                }

                /*
                 * Adds a new frame before the 'current' selection.
                 */
                case R.id.actionAddBefore: {
                    addFrame(-1);
                    break;
                }

                /*
                 * Adds a new frame after the 'current' selection.
                 */
                case R.id.actionAddAfter: {
                    addFrame(1);
                    break;
                }

                /*
                 * Removes all selected frames from the current project.
                 */
                case R.id.actionRemove: {
                    removeFrames();
                    break;
                }

                /*
                 * Undoes the last operation.
                 */
                case R.id.actionUndo: {
                    // Only an entry in UNDO_STATE is applied. Removed frames are saved back, moved
                    // frames go through insertFrames, and inserted frames are removed. On success
                    // the entry flips to REDO_STATE and moves to the redo stack. An entry whose
                    // call fails, or whose state is wrong, ends up on neither stack and a toast is
                    // shown.
                    if (!undoStack.isEmpty()) {
                        FrameTask.UndoEntry task = undoStack.pop();
                        Context context = getContext();
                        boolean success = false;

                        if (FrameTask.UndoEntry.UndoState.UNDO_STATE == task.state) {
                            if (FrameTask.UndoEntry.UndoOperation.REMOVE_FRAMES == task.operation) {
                                success = UserDataContract.FrameDataStore.saveFrame(context,
                                        task.projectId, task.frames, task.frameId);
                            } else if (FrameTask.UndoEntry.UndoOperation.MOVE_FRAMES == task.operation) {
                                success = UserDataContract.FrameDataStore.insertFrames(context,
                                        task.projectId, task.frames);
                            } else if (FrameTask.UndoEntry.UndoOperation.INSERT_FRAMES == task.operation) {
                                success = UserDataContract.FrameDataStore.removeFrames(context,
                                        task.projectId, task.frames);
                            }

                            if (success) {
                                task.state = FrameTask.UndoEntry.UndoState.REDO_STATE;
                            }
                        }

                        // Move task to redo only if succeed.
                        if (success) {
                            redoStack.push(task);
                            updateToolbar();
                            reloadFrames();
                        } else {
                            ToastUtils.showLong(R.string.toast_undo_failed);
                        }
                    }
                    break;
                }

                /*
                 * Redoes the last undone operation.
                 */
                case R.id.actionRedo: {
                    // Mirrors undo. Only an entry in REDO_STATE is applied: removed frames are
                    // deleted again, moved frames are moved back to targetPosition, and inserted
                    // frames go through replaceFrames. On success the entry returns to UNDO_STATE
                    // on the undo stack.
                    if (!redoStack.isEmpty()) {
                        FrameTask.UndoEntry task = redoStack.pop();
                        Context context = getContext();
                        boolean success = false;

                        if (FrameTask.UndoEntry.UndoState.REDO_STATE == task.state) {
                            if (FrameTask.UndoEntry.UndoOperation.REMOVE_FRAMES == task.operation) {
                                success = UserDataContract.FrameDataStore.deleteFrame(context,
                                        task.projectId, task.frames, task.frameId);
                            } else if (FrameTask.UndoEntry.UndoOperation.MOVE_FRAMES == task.operation) {
                                success = UserDataContract.FrameDataStore.moveFrames(context,
                                        task.projectId, task.frames, task.targetPosition);
                            } else if (FrameTask.UndoEntry.UndoOperation.INSERT_FRAMES == task.operation) {
                                success = UserDataContract.FrameDataStore.replaceFrames(context,
                                        task.projectId, task.frames);
                            }

                            if (success) {
                                task.state = FrameTask.UndoEntry.UndoState.UNDO_STATE;
                            }
                        }

                        // Move task to undo only if succeed.
                        if (success) {
                            undoStack.push(task);
                            updateToolbar();
                            reloadFrames();
                        } else {
                            ToastUtils.showLong(R.string.toast_redo_failed);
                        }
                    }
                    break;
                }

                /*
                 * Paste frames before the 'current' selection.
                 */
                case R.id.actionPasteBefore: {
                    pasteFrames(-1);
                    break;
                }

                /*
                 * Paste frames after the 'current' selection.
                 */
                case R.id.actionPasteAfter: {
                    pasteFrames(1);
                    break;
                }

                /*
                 * Copies selected frames to clipboard.
                 */
                case R.id.actionCopy: {
                    copyFrames();
                    break;
                }

                /*
                 * Shares a single frame selected.
                 */
                case R.id.actionShare: {
                    shareFrame();
                    break;
                }
            }
        }
    };

    /**
     * SparseArray keys are kept in ascending order, so keyAt(0) is the lowest selected position.
     * Example: selected {2,5,7} gives 2. Outside selection mode, or with nothing selected, the
     * result is 0, the top of the grid.
     */
    final int getSelectionStart() {
        if (framesAdapter.selectionMode) {
            int index = -1;
            if (framesAdapter.selectedCount > 0) {
                index = framesAdapter.selectedIds.keyAt(0);
            }
            return index >= 0 ? index : 0;
        } else {
            return 0;
        }
    }

    /**
     * Returns one past the highest selected position. Example: selected {2,5,7} gives 8. With no
     * selection, the result is the item count, so "after" appends at the end.
     */
    final int getSelectionEnd() {
        if (framesAdapter.selectionMode) {
            int index = -1;
            if (framesAdapter.selectedCount > 0) {
                index = framesAdapter.selectedIds.keyAt(framesAdapter.selectedCount - 1);
            }
            return index >= 0 ? ++index : framesAdapter.getItemCount();
        } else {
            return framesAdapter.getItemCount();
        }
    }

    /**
     * The title shows the count only in selection mode. Select All is disabled when the count
     * equals the item count, which includes an empty grid where both are 0. Undo and redo are
     * enabled only when their stack is not empty.
     */
    final void updateToolbar() {
        int selectCount = framesAdapter.selectedCount;

        if (selectionMode) {
            titleView.setText(Integer.toString(selectCount));
        }

        ViewUtils.setEnabledWithDimming(selectAllButton, selectCount != framesAdapter.getItemCount());
        ViewUtils.setEnabledWithDimming(undoButton, !undoStack.isEmpty());
        ViewUtils.setEnabledWithDimming(redoButton, !redoStack.isEmpty());
    }

    /**
     * Remove and copy need at least one selected frame. Share needs exactly one, which shareFrame
     * relies on when it reads only the first selected entry.
     */
    final void updateButtons() {
        int selectCount = framesAdapter.selectedCount;

        // Enable paste buttons only if the clipboard holds frames (item type 2).
        if (Clipboard.containsType(2)) {
            ViewUtils.setEnabledWithDimming(pasteBeforeButton, true);
            ViewUtils.setEnabledWithDimming(pasteAfterButton, true);
        } else {
            ViewUtils.setEnabledWithDimming(pasteBeforeButton, false);
            ViewUtils.setEnabledWithDimming(pasteAfterButton, false);
        }

        ViewUtils.setEnabledWithDimming(removeButton, selectCount > 0);
        ViewUtils.setEnabledWithDimming(shareButton, 1 == selectCount);
        ViewUtils.setEnabledWithDimming(copyButton, selectCount > 0);
    }

    /**
     * Enables/Disables selection mode.
     *
     * Selection mode is usually activated when long clicking any frame item.
     *
     * @param enable Enabled state.
     */
    private void setSelectionMode(boolean enable) {
        // Nothing happens, not even a toolbar update, when the mode is unchanged. Leaving
        // selection mode clears the adapter's ids and count before turning its selection off.
        // Entering only swaps the close icon, because callers set the adapter's mode first.
        final boolean oldMode = this.selectionMode;

        if (oldMode != enable) {
            if (!enable) {
                closeButton.setImageResource(R.drawable.ic_back);
                titleView.setText(R.string.frames_viewer_title);
                framesAdapter.selectedCount = 0;
                framesAdapter.selectedIds.clear();
                framesAdapter.setSelectionMode(false, true);
            } else {
                closeButton.setImageResource(R.drawable.ic_check);
            }

            this.selectionMode = enable;
            updateToolbar();
        }
    }

    /**
     * Frames Viewer Adapter callbacks
     */
    private FramesViewerAdapter.FramesViewerListener selectionListener
            = new FramesViewerAdapter.FramesViewerListener() {
        @Override
        public boolean onItemLongClick(int frameNumber, FramesViewerAdapter.FramesViewerViewHolder vh) {
            // In selection mode, a long click on a selected frame starts a group drag, and a long
            // click on an unselected frame returns false and does nothing. When every frame is
            // selected there is nowhere to move them, so no drag starts, although true is still
            // returned.
            if (selectionMode) {
                if (framesAdapter.isSelected(frameNumber)) {
                    final FramesViewerAdapter adapter = framesAdapter;
                    SparseArray<Long> selectedIds = adapter.selectedIds;
                    final int selectCount = selectedIds.size();
                    if (selectedIds.size() != adapter.getItemCount()) {
                        final int targetPos = vh.getAdapterPosition();
                        int selectIndex;
                        int frontPos;
                        int backPos;
                        int dropPos;

                        dragAnimating = false;

                        // Only selected frames that are currently visible as children get a
                        // snapshot. Off-screen selected frames leave null slots, which
                        // onChildDrawOver and releaseDragBitmaps skip.
                        int dragCount = framesAdapter.selectedIds.size() - 1;
                        if (dragCount > 0) {
                            dragBitmaps = new Bitmap[dragCount];
                            dragPositions = new int[dragCount][2];
                            dragOrigins = new int[dragCount][2];
                            dragTarget = new Rect();
                            // The settle animation first aims at the long-clicked item's current
                            // rectangle.
                            vh.itemView.getHitRect(dragTarget);

                            selectIndex = 0;
                            for (int i= 0; i < gridView.getChildCount(); i++) {
                                View view = gridView.getChildAt(i);
                                int position = gridView.getChildAdapterPosition(view);

                                if (framesAdapter.isSelected(position) && position != targetPos) {

                                    view.buildDrawingCache();
                                    dragBitmaps[selectIndex] = Bitmap.createBitmap(view.getDrawingCache());

                                    dragPositions[selectIndex][0] = view.getLeft();
                                    dragPositions[selectIndex][1] = view.getTop();
                                    // Origins are copied from the starting positions so the
                                    // handler can interpolate from a fixed start while
                                    // dragPositions moves.
                                    dragOrigins[selectIndex][0] = dragPositions[selectIndex][0];
                                    dragOrigins[selectIndex][1] = dragPositions[selectIndex][1];

                                    selectIndex++;
                                }
                            }

                            // prepare dragging animation
                            dragAnimating = true;
                        }

                        selectIndex = selectCount - 1;
                        frontPos = 0;
                        // Walks the selected keys from last to first. Each selected frame other
                        // than the dragged one is announced as removed so it collapses out of the
                        // grid. The loop also counts the selected frames that sit before the
                        // dragged one.
                        for (int i= selectCount - 1; i >= 0; i--) {
                            int position = selectedIds.keyAt(i);
                            if (position != targetPos) {
                                adapter.notifyItemRemoved(position);
                            }

                            if (position < targetPos) {
                                frontPos++;
                            }
                        }

                        // Last position left once the other selected items are removed.
                        backPos = adapter.getItemCount() - selectIndex - 1;

                        // Example: selected {2,5,7}, target 5, and getItemCount() returning 10.
                        // Removals are announced for 7 and 2, and only 2 lies before the target,
                        // so frontPos is 1. selectIndex is 2, so backPos is 10-2-1=7. frontPos
                        // becomes max(5-1,0)=4, and dropPos becomes min(5,7)=5.
                        frontPos = Math.max(targetPos - frontPos, 0);
                        dropPos = Math.min(targetPos, backPos);

                        // update drag position
                        dropPosition = dropPos;

                        // update drag and drop adapter state
                        adapter.dragging = true;
                        adapter.dragFrom = frontPos;
                        adapter.dragTo = frontPos;
                        adapter.dragTarget = targetPos;
                        adapter.dragTo = dropPos;
                        adapter.notifyItemMoved(frontPos, dropPos);

                        // shift items positions and animate dragging
                        adapter.notifyItemRangeChanged(0, dropPos);
                        adapter.notifyItemRangeChanged(dropPos + 1, backPos - dropPos + 1);
                        // The settle animation runs only when snapshots were prepared. The handler
                        // then re-posts itself every 10ms until 400ms have passed.
                        if (dragAnimating) {
                            animHandler.startTime = System.currentTimeMillis();
                            animHandler.animating = true;
                            animHandler.sendEmptyMessage(1);
                        }

                        // start the drag and drop process for the long clicked item
                        dragHelper.startDrag(vh);
                    }

                    return true;
                } else {
                    return false;
                }
            } else {
                // Outside selection mode, a long click turns selection on and toggles the clicked
                // frame. Its position is the key and its adapter item id the value. A position
                // already present is removed and the count lowered.
                framesAdapter.setSelectionMode(true, false);
                vh.setSelected(true);

                // Toggle the selection of the long clicked frame.
                final FramesViewerAdapter adapter = framesAdapter;
                if (adapter.selectedIds.get(frameNumber) == null) {
                    adapter.selectedCount++;
                    adapter.selectedIds.append(frameNumber, adapter.getItemId(frameNumber));
                } else {
                    adapter.selectedCount--;
                    adapter.selectedIds.delete(frameNumber);
                }

                // Update activity common toolbar and notify toolbar state.
                setSelectionMode(true);
                updateButtons();

                return true;
            }
        }

        @Override
        public void onItemClick(int frameNumber) {
            // A plain click reports the frame to the host, then clears contentChanged, since the
            // host has now been told about the edits.
            notifyHost(frameNumber);
            contentChanged = false; // reset the flag
        }

        @Override
        public void onSelectionChanged() {
            // The adapter calls this when its selection changes, so the count title and action
            // buttons follow it.
            updateToolbar();
            updateButtons();
        }
    };

//endregion

//region Frame Operations

    /**
     * Inserts a new frame before (direction < 0) or after the current selection.
     */
    private void addFrame(int direction) {
        // Example: with {2,5,7} selected, "before" inserts at 2 and "after" inserts at 8. Outside
        // selection mode, "before" inserts at 0 and "after" at the item count.
        final int position = direction < 0 ? getSelectionStart() : getSelectionEnd();

        // Runs the insert without a progress dialog; a result of 0 means success. On success the
        // grid gets an incremental insert at the same position, contentChanged is set, the task's
        // undo entry is committed, and a toast shows the frame count.
        new FrameTask(getActivity(), new FrameTask.TaskListener() {
            @Override
            public void onTaskFinished(int result, FrameTask.FrameOperation operation) {
                if (0 == result) {
                    notifyFramesInserted(position, 1);
                    contentChanged = true;
                    commitTaskToUndo(operation.getUndoEntry());
                    ToastUtils.showShort(getResources().getQuantityString(R.plurals.message_frames_added, operation.getFrameCount(), operation.getFrameCount()));
                } else {
                    Toast.makeText(getActivity(), R.string.toast_error_inserting_new_frame, Toast.LENGTH_SHORT).show();
                }
            }
        }, false).insertFrames(projectId, position);

        // Stats.
        HashMap<String, String> answers = new HashMap<>();
        answers.put(Keys.ACTION, direction < 0 ? "before" : "after");
        String event = Keys.FRAMES_VIEWER_NEW_FRAME;
    }

    /**
     * Inserts new frames between all the frames of the project.
     */
    private void addFramesInbetween(int count) {
        // A progress dialog appears only for projects of more than 500 frames, so 501 frames shows
        // one and 500 does not.
        boolean showProgress = 500 < framesAdapter.getItemCount() * 1;
        FrameTask task = new FrameTask(getActivity(), new FrameTask.TaskListener() {
            @Override
            public void onTaskFinished(int result, FrameTask.FrameOperation operation) {
                if (0 == result) {
                    // A frame between every pair changes nearly every position, so the whole list
                    // is reloaded rather than notified by range.
                    reloadFrames();
                    contentChanged = true;
                    commitTaskToUndo(operation.getUndoEntry());
                    ToastUtils.showShort(getResources().getQuantityString(R.plurals.message_frames_added, operation.getFrameCount(), operation.getFrameCount()));
                } else {
                    Toast.makeText(getActivity(), R.string.toast_error_inserting_new_frame, Toast.LENGTH_SHORT).show();
                }
            }
        }, showProgress);

        long projectId = this.projectId;
        // The dialog message is set only when the task created a dialog.
        if (task.progressDialog != null) {
            task.progressDialog.setMessage(task.context.getString(R.string.dialog_progress_inserting_new_frames));
        }
        task.executeOnExecutor(FrameTask.THREAD_POOL_EXECUTOR,
                new FrameTask.FrameOperation[]{new FrameTask.InsertFramesTask(task.context, projectId,
                        1, 0, 1)});

        // Stats.
        HashMap<String, String> answers = new HashMap<>();
        answers.put(Keys.ACTION, "inbetween");
        String event = Keys.FRAMES_VIEWER_NEW_FRAME;
    }

    /**
     * Restarts the insert loader with the start position; the count stored in the extras is 1.
     * onLoadFinished turns these into the insert and change notifications.
     */
    private void notifyFramesInserted(int position, int count) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_POSITION_START, position);
        args.putInt(EXTRA_ITEM_COUNT, 1);
        getLoaderManager().restartLoader(LOADER_ID_INSERT_ITEM, args, this);
    }

    /**
     * Restarts the remove loader with the start position and a count of 1. onLoadFinished turns
     * these into the remove and change notifications.
     */
    private void notifyFramesRemoved(int position, int count) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_POSITION_START, position);
        args.putInt(EXTRA_ITEM_COUNT, 1);
        getLoaderManager().restartLoader(LOADER_ID_REMOVE_ITEM, args, this);
    }

    /**
     * Pastes the clipboard frames before (direction < 0) or after the current selection.
     */
    private void pasteFrames(int direction) {
        // Uses the same insert positions as addFrame: before means the selection start, after
        // means the selection end.
        final int position = direction < 0 ? getSelectionStart() : getSelectionEnd();
        FrameTask task = new FrameTask(getActivity(), new FrameTask.TaskListener() {
            @Override
            public void onTaskFinished(int result, FrameTask.FrameOperation operation) {
                if (0 == result) {
                    // A single pasted frame gets an incremental insert at the paste position.
                    // Several frames take a full reload instead.
                    if (1 == operation.getFrameCount()) {
                        notifyFramesInserted(position, 1);
                    } else {
                        reloadFrames();
                    }
                    contentChanged = true;
                    commitTaskToUndo(operation.getUndoEntry());
                    ToastUtils.showShort(getResources().getQuantityString(R.plurals.message_frames_pasted, operation.getFrameCount(), operation.getFrameCount()));
                } else {
                    Log.e("FramesViewer", "Paste failed with error=" + result);
                    ToastUtils.showShort(R.string.toast_error_paste_failed);
                }
            }
        }, true);

        // The clipboard item is released after being handed to the task, and also when it has the
        // wrong type. With no clipboard item, only a warning is logged and the task never runs.
        ClipboardItem item = Clipboard.getItem();
        if (item != null) {
            if (item instanceof FramesClipboardItem) {
                task.pasteFrames(projectId, position, layerIds, format, (FramesClipboardItem) item);

                // Stats.
                HashMap<String, String> answers = new HashMap<>();
                answers.put(Keys.ACTION, direction < 0 ? "before" : "after");
                String event = Keys.FRAMES_VIEWER_PASTE;
            } else {
                Log.w("FramesViewer", "pasteFrames() -> Clipboard item not of FramesClipboardItem type!");
            }
            item.release();
            return;
        }
        Log.w("FramesViewer", "pasteFrames() -> No clipboard item!");
    }

    /**
     * Copies the selected frames to the clipboard.
     */
    private void copyFrames() {
        new FrameTask(getActivity(), new FrameTask.TaskListener() {
            @Override
            public void onTaskFinished(int result, FrameTask.FrameOperation operation) {
                if (0 == result) {
                    FrameTask.CopyFramesTask copyOperation = (FrameTask.CopyFramesTask) operation;
                    // On success, a duplicate of the task's clipboard item is stored in Clipboard.
                    // Then the local item and the copy operation are released. The buttons are
                    // refreshed so the paste buttons reflect the new clipboard content.
                    FramesClipboardItem item = (FramesClipboardItem) copyOperation.clipboardItem.duplicate();
                    Clipboard.setItem(item);
                    item.release();
                    copyOperation.release();
                    ToastUtils.showShort(getResources().getQuantityString(R.plurals.message_frames_copied, operation.getFrameCount(), operation.getFrameCount()));
                    updateToolbar();
                    updateButtons();
                } else {
                    Log.e("FramesViewer", "Copy failed with error=" + result);
                    ToastUtils.showShort(R.string.toast_error_copy_failed);
                }
            }
        }, true).copyFrames(projectId, framesAdapter.selectedIds, layerIds, format);

        // Stats.
        String event = Keys.FRAMES_VIEWER_COPY;
    }

    /**
     * Removes the selected frames from the project.
     */
    private void removeFrames() {
        // This is the adapter's live SparseArray, read again when the task finishes. A single
        // entry gets an incremental removal at its position; anything more triggers a full reload.
        final SparseArray<Long> selectedIds = framesAdapter.selectedIds;
        // A progress dialog appears only when more than 20 frames are selected.
        boolean showProgress = 20 < selectedIds.size();
        FrameTask task = new FrameTask(getActivity(), new FrameTask.TaskListener() {
            @Override
            public void onTaskFinished(int result, FrameTask.FrameOperation operation) {
                if (0 == result) {
                    if (1 == selectedIds.size()) {
                        notifyFramesRemoved(selectedIds.keyAt(0), 1);
                    } else {
                        reloadFrames();
                    }
                    contentChanged = true;
                    commitTaskToUndo(operation.getUndoEntry());
                    ToastUtils.showShort(getResources().getQuantityString(R.plurals.message_frames_removed, operation.getFrameCount(), operation.getFrameCount()));
                } else {
                    Toast.makeText(getActivity(), R.string.toast_error_removing_frame, Toast.LENGTH_SHORT).show();
                }
            }
        }, showProgress);

        long projectId = this.projectId;
        if (task.progressDialog != null) {
            task.progressDialog.setMessage(task.context.getString(R.string.dialog_progress_removing_frames));
        }
        task.executeOnExecutor(FrameTask.THREAD_POOL_EXECUTOR,
                new FrameTask.FrameOperation[]{new FrameTask.RemoveFramesTask(task.context, projectId,
                        selectedIds, false)});

        // Stats.
        String event = Keys.FRAMES_VIEWER_DELETE;
    }

    /**
     * Exports the single selected frame and shares it as an image.
     */
    private void shareFrame() {
        FrameTask task = new FrameTask(getActivity(), new FrameTask.TaskListener() {
            @Override
            public void onTaskFinished(int result, FrameTask.FrameOperation operation) {
                if (0 == result) {
                    FrameTask.ExportFrameTask exportOperation = (FrameTask.ExportFrameTask) operation;
                    // The exported file is announced to the media scanner by a file URI.
                    // ShareHelper then supplies the URI that is shared. A null URI means the file
                    // is outside the provider's supported paths.
                    getActivity().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                            Uri.fromFile(exportOperation.outputFile)));
                    Activity activity = getActivity();
                    Uri uri = ShareHelper.getUriForFile(activity, exportOperation.outputFile);
                    if (uri != null) {
                        Intent intent = ShareCompat.IntentBuilder.from(activity).setType("image/png").setStream(uri).setChooserTitle("FlipaClip").getIntent();
                        // When no installed app can take the share intent, a toast is shown and no
                        // chooser opens.
                        if (intent.resolveActivity(activity.getPackageManager()) == null) {
                            ToastUtils.showLong(R.string.toast_android_share_no_apps_available);
                            return;
                        }
                        activity.startActivity(Intent.createChooser(intent, null));
                    } else {
                        ToastUtils.showLong("Unable to share file. It's outside the paths supported by the provider.");
                    }
                } else {
                    Log.e("FramesViewer", "Share failed with error=" + result);
                    // The error toast formats the task's numeric result into the generic project
                    // error string.
                    Toast.makeText(getActivity(),
                            String.format(getActivity().getString(R.string.toast_project_generic_error), Integer.valueOf(result)),
                            Toast.LENGTH_LONG).show();
                }
            }
        }, true);

        long projectId = this.projectId;
        // Reads the first selected entry: its value is the frame id and its key the position. The
        // share button is enabled only when exactly one frame is selected. The export uses the
        // visible layers and opacities, like the thumbnails.
        long frameId = framesAdapter.selectedIds.valueAt(0).longValue();
        int position = framesAdapter.selectedIds.keyAt(0);
        int[] visibleLayerIds = this.visibleLayerIds;
        float[] visibleLayerOpacities = this.visibleLayerOpacities;
        int format = this.format;
        if (task.progressDialog != null) {
            task.progressDialog.setMessage(task.context.getString(R.string.dialog_progress_loading));
        }
        task.executeOnExecutor(FrameTask.THREAD_POOL_EXECUTOR,
                new FrameTask.FrameOperation[]{new FrameTask.ExportFrameTask(task.context, projectId,
                        frameId, position, visibleLayerIds, visibleLayerOpacities, format)});

        // Stats.
        String event = Keys.FRAMES_VIEWER_SHARE_FRAME;
    }

//endregion

//region Drag And Drop
    private ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {

        @Override
        public boolean isLongPressDragEnabled() {
            // Returning false leaves startDrag in the long-click handler as the only way to begin
            // a drag, after the selection and snapshot setup there.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Drag flags for all four directions, no swipe.
            return makeMovementFlags(15, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Every hovered target is accepted, so ItemTouchHelper calls onMoved for each swap.
            return true;
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);

            // Each swap records the new position as the drop target and mirrors it in the
            // adapter's dragTo before moving the item.
            dropPosition = toPos;
            framesAdapter.dragTo = toPos;
            framesAdapter.notifyItemMoved(fromPos, toPos);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // State 0 is ItemTouchHelper.ACTION_STATE_IDLE, reached when the drag is released. The
            // start of the drag also passes through here with the drag state and is ignored.
            if (actionState == 0) {
                dragAnimating = false;
                animHandler.animating = false;
                framesAdapter.dragging = false;

                // Move the frame to the new position.
                final int targetPosition = dropPosition;
                SparseArray<Long> selectedIds = framesAdapter.selectedIds;

                FrameTask task = new FrameTask(
                        getActivity(),
                        new FrameTask.TaskListener() {
                            @Override
                            public void onTaskFinished(int result, FrameTask.FrameOperation operation) {
                                if (0 == result) {
                                    reloadFrames();
                                    contentChanged = true;

                                    // Store add undo/redo task.
                                    commitTaskToUndo(operation.getUndoEntry());
                                    ToastUtils.showShort(getResources().getQuantityString(R.plurals.message_frames_moved, operation.getFrameCount(), operation.getFrameCount()));
                                } else {
                                    Toast.makeText(getActivity(), R.string.toast_error_moving_frames, Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        false);

                long projectId = FramesViewerFragment.this.projectId;
                if (task.progressDialog != null) {
                    task.progressDialog.setMessage(task.context.getString(R.string.dialog_progress_moving_frames));
                }
                task.executeOnExecutor(FrameTask.THREAD_POOL_EXECUTOR,
                        new FrameTask.FrameOperation[]{new FrameTask.MoveFramesTask(task.context, projectId,
                                selectedIds, targetPosition)});

                // Stats.
                HashMap<String, String> answers = new HashMap<>();
                answers.put(Keys.FRAME_COUNT, selectedIds.size() + "");
                String event = Keys.FRAMES_VIEWER_MOVE_FRAMES;

                // Clean things up
                releaseDragBitmaps();
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            // Snapshots are drawn after the grid's children, at the dragged item's current size.
            // dragTarget is updated first, so the next DragSettleHandler step heads for where the
            // dragged item is now.
            if (dragAnimating) {

                Rect rect = new Rect();
                viewHolder.itemView.getHitRect(rect);

                dragTarget.set(rect);

                for (int i = 0; i < dragBitmaps.length; i++) {
                    // Null slots and recycled bitmaps are skipped.
                    if (dragBitmaps[i] != null && !dragBitmaps[i].isRecycled()) {
                        rect.offsetTo(dragPositions[i][0], dragPositions[i][1]);
                        c.drawBitmap(dragBitmaps[i], null, rect, null);
                    }
                }
            }
        }
    };

//endregion

//region Utilities

    /**
     * Duplicates layout parameters for targeted View match found by id for each child.
     * <p/>
     * Applies the layout params based on the destination View id. The method assumes that the source
     * and destination views view hold the same child view id.
     *
     * @param source The source view
     * @param destination The destination view.
     */
    private void copyLayoutParams(final View source, final View destination) {
        // Recursion continues only while both views are ViewGroups; leaf views are matched by
        // their parent's loop.
        if ((source instanceof ViewGroup) && (destination instanceof ViewGroup)) {
            final ViewGroup sourceGroup = (ViewGroup) source;
            final ViewGroup destinationGroup = (ViewGroup) destination;
            final int sourceChildCount = sourceGroup.getChildCount();

            new StringBuilder("copyLayoutParams() -> childCount=").append(sourceChildCount);

            View child;
            int id;

            // Apply layout parameters to child views.
            for (int i = 0; i < sourceChildCount; ++i) {
                child = sourceGroup.getChildAt(i);
                id = child.getId();

                if (-1 != id) {
                    View targetView = destinationGroup.findViewById(id);

                    if (null != targetView) {
                        child.setVisibility(targetView.getVisibility());
                        child.setLayoutParams(targetView.getLayoutParams());
                        copyLayoutParams(child, targetView);
                    }
                }
            }
        }
    }

//endregion

//region Undo

    /**
     * Commits a undo operation to undo stack.
     * <p/>
     * Makes sure to discard and clear the redo stack before adding to undo if any.
     * Only the most recent undo operation is kept.
     *
     * @param task The undo task to commit.
     */
    final void commitTaskToUndo(FrameTask.UndoEntry task) {
        // Null entries are ignored. Each entry on the redo stack has perform called before the
        // stack is cleared. After the push, if more than one entry exists, the bottom one is
        // removed and performed. Example: undo [A], commit B gives [A,B], then A is performed,
        // leaving [B].
        if (null != task) {
            for (FrameTask.UndoEntry undoTask : redoStack) {
                undoTask.perform(getContext());
            }
            redoStack.clear();
            undoStack.push(task);
            updateToolbar();

            // Keep only the last undo op.
            if (1 < undoStack.size()) {
                FrameTask.UndoEntry oldTask = undoStack.remove(0);
                oldTask.perform(getContext());
            }
        }
    }

//endregion


    private void releaseDragBitmaps() {
        // Returns at once when the snapshots are already released, so a second call does nothing.
        if (dragBitmaps == null) {
            return;
        }

        // Each bitmap is recycled unless already recycled, its slot is nulled, and then the array
        // itself is dropped.
        for (int i = 0; i < dragBitmaps.length; i++) {
            if (dragBitmaps[i] != null && !dragBitmaps[i].isRecycled()) {
                dragBitmaps[i].recycle();
            }
            dragBitmaps[i] = null;
        }

        dragBitmaps = null;
    }

    /**
     * Animates the other selected frames towards the dragged frame over 400ms.
     */
    private final class DragSettleHandler extends Handler {
        /**
         * animating keeps the 10ms message loop alive. startTime is set when a group drag begins.
         */
        boolean animating;
        long startTime;

        @Override
        public void handleMessage(Message msg) {
            long currentTime = System.currentTimeMillis();
            Rect targetRect = dragTarget;
            long timeElapsed = currentTime - startTime;
            float duration = 400;
            // Progress t is elapsed time over 400ms, capped at 1. Example: at 200ms t is 0.5, so
            // an origin at (100,300) with the target at (400,0) is drawn at (250,150).
            float t = Math.min(1, timeElapsed/duration);

            // The loop stops once t reaches 1 or when there are no snapshots. Both flags are
            // cleared, so onChildDrawOver stops drawing snapshots.
            if (t == 1 || dragBitmaps == null || dragBitmaps.length == 0) {
                animating = false;
                dragAnimating = false;
            }
            else {
                for (int i = 0; i < dragBitmaps.length; i++) {
                    int[] position = dragOrigins[i];

                    float dx = targetRect.left - position[0];
                    float dy = targetRect.top - position[1];

                    dragPositions[i][0] = (int) (position[0] + dx * t);
                    dragPositions[i][1] = (int) (position[1] + dy * t);
                }
            }

            // Redrawing the grid makes ItemTouchHelper call onChildDrawOver again, which draws the
            // snapshots at their new positions.
            gridView.postInvalidate();

            // Re-posts the same message after 10ms while the animation is still running.
            if (animating) {
                sendEmptyMessageDelayed(1, 10);
            }
        }
    }

    /**
     * The host activity implements this interface to receive frame choices and edit status, and to
     * supply the FramesManager used for thumbnails.
     */
    public interface FramesViewerHost {
        /**
         * frameNumberToDisplay is -1 when the viewer closes without a frame being picked.
         */
        void onFramesChanged(int frameNumberToDisplay, boolean contentChanged);
        FramesManager getFramesManager();
    }
}
