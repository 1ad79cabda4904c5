/*
 * Shows a full-screen dialog for choosing a project background: a preset, a gallery image, a
 * camera photo or a color picker. Gallery and camera images go through ActivityImageEditor at
 * targetRatio, and the edited image is applied through EditProjectActivity.setProjectBackground.
 * Request codes chain the steps: 1 is the gallery, 2 the camera and 3 the editor.
 * tempBackgroundFile links the camera launch to its result, and it is saved in the instance state
 * because the dialog can be recreated while the camera is open.
 */
package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.widget.GridItemDecoration;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.raltaria.animator.videocreator.widget.adapter.BackgroundPresetAdapter;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;
import java.util.List;

public final class BackgroundPickerFragment extends DialogFragment {

    /**
     * Read from the arguments in onViewCreated and passed to every image editor launch.
     */
    private float targetRatio;
    private Handler handler = new Handler();
    private BackgroundPresetAdapter presetAdapter;
    /**
     * The temp_bg.png file that the camera writes to and the editor takes as its destination.
     */
    File tempBackgroundFile;

    public static BackgroundPickerFragment newInstance(float targetRatio) {
        Bundle args = new Bundle();
        args.putFloat("targetRatio", targetRatio);
        BackgroundPickerFragment fragment = new BackgroundPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_background_picker, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.Theme_Fc_Dialog_BackgroundPicker);

        // Restoring the path lets a camera result, request 2, still find its file after the dialog
        // is recreated.
        if (savedInstanceState != null && savedInstanceState.containsKey("mTempBackgroundImageFile")) {
            tempBackgroundFile = new File(savedInstanceState.getString("mTempBackgroundImageFile"));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Consuming every touch keeps taps from falling through to the views behind the dialog.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        int columnSpan = getResources().getInteger(R.integer.bg_picker_columns);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(columnSpan, StaggeredGridLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        GridItemDecoration decoration = new GridItemDecoration(
                columnSpan,
                getResources().getDimensionPixelSize(R.dimen.bg_picker_preset_item_spacing),
                false,
                false
        );
        list.addItemDecoration(decoration);

        presetAdapter = new BackgroundPresetAdapter(getContext());

        presetAdapter.listener = presetSelectedListener;

        list.setAdapter(presetAdapter);

        SimpleToolbar toolbar = (SimpleToolbar) view.findViewById(R.id.toolbar);
        toolbar.setOnSimpleToolbarListener(new SimpleToolbar.ToolbarListener() {
            @Override
            public void onOptionSelected(int which) {
                // Option 0 of the toolbar closes the dialog without applying anything.
                if (which == 0) {
                    dismiss();
                }
            }
        });

        view.findViewById(R.id.actionPhoto).setOnClickListener(actionClickListener);
        view.findViewById(R.id.actionGallery).setOnClickListener(actionClickListener);
        view.findViewById(R.id.actionColorPicker).setOnClickListener(actionClickListener);

        targetRatio = getArguments().getFloat("targetRatio");
    }

    View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.actionPhoto) {
                launchCamera();
            } else if (id == R.id.actionGallery) {
                launchGallery();
            } else if (id == R.id.actionColorPicker) {
                launchColorPicker();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    File cacheDir = FileManager.getTempDir(getContext());
                    // For a gallery pick, the chosen image is the editor's source, and a fresh
                    // temp_bg.png is its destination.
                    File tempBackgroundFile = new File(cacheDir, "temp_bg.png");
                    if (tempBackgroundFile.exists()) {
                        tempBackgroundFile.delete();
                    }

                    this.tempBackgroundFile = tempBackgroundFile;

                    // Posting runs the editor launch after onActivityResult has returned, not from
                    // inside it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Uri sourceUri = data.getData();
                            Uri destinationUri = Uri.fromFile(BackgroundPickerFragment.this.tempBackgroundFile);

                            launchImageEditor(sourceUri, destinationUri, targetRatio);
                        }
                    });
                }
                break;
            case 2:
                // The camera has already written into tempBackgroundFile, so the editor reads and
                // writes that same file.
                if (Activity.RESULT_OK == resultCode) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Uri sourceUri = Uri.fromFile(tempBackgroundFile);
                            Uri destinationUri = Uri.fromFile(tempBackgroundFile);

                            launchImageEditor(sourceUri, destinationUri, targetRatio);
                        }
                    });
                }
                break;
            case 3:
                if (Activity.RESULT_OK == resultCode) {
                    // The editor returns its output Uri under imageDstKey, and it is applied as an
                    // imported background.
                    Uri resultUri = data.getParcelableExtra(ActivityImageEditor.imageDstKey);
                    applyBackground(resultUri.toString(), "import");
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only set once a camera or gallery flow has started; otherwise nothing is saved.
        if (tempBackgroundFile != null) {
            outState.putString("mTempBackgroundImageFile", tempBackgroundFile.getAbsolutePath());
        }
    }

    void launchColorPicker() {
        FragmentActivity activity = getActivity();
        // Works only inside EditProjectActivity: whatever is in fragment_container is removed, and
        // the color picker is added there on the back stack.
        if (activity instanceof EditProjectActivity) {
            EditProjectActivity epa = (EditProjectActivity) activity;
            ColorPickerPopup colorPicker = ColorPickerPopup.newInstance(Color.RED, Color.RED, 1.f, 1);

            Fragment currentFragment = epa.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (currentFragment != null) {
                epa.getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
            }

            epa.getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, colorPicker)
                    .addToBackStack((String) null).commit();
        }
    }

    void launchCamera() {
        Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can take a photo, the click does nothing.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            File tempDir = FileManager.getTempDir(activity);
            File tempBackgroundImageFile = new File(tempDir, "temp_bg.png");
            if (tempBackgroundImageFile.exists()) {
                tempBackgroundImageFile.delete();
            }

            tempBackgroundFile = tempBackgroundImageFile;

            // A FileProvider content Uri is used because file Uris cannot be shared with other
            // apps on newer Android versions.
            Uri imageFileUri = FileProvider.getUriForFile(activity, "com.raltaria.animator.videocreator.fileprovider", tempBackgroundImageFile);

            // Grant every camera app that can handle the intent access to the output uri
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, imageFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The photo result comes back to onActivityResult as request 2.
            startActivityForResult(takePictureIntent, 2);
        }
    }

    void launchImageEditor(Uri sourceFile, Uri destinationFile, float targetRatio) {
        Fragment fragment = this;
        // The edited image comes back to onActivityResult as request 3.
        startActivityForResult(ActivityImageEditor.createIntent(fragment.getContext(), sourceFile, true, destinationFile, targetRatio), 3);
    }

    void launchGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The system chooser lets the user pick any app that returns an image; the result is
        // request 1.
        startActivityForResult(
                Intent.createChooser(intent, getString(R.string.dialog_title_select_image)),
                1);
    }

    /**
     * The type tag is "preset" or "import"; the dialog closes even when the host is not an
     * EditProjectActivity.
     */
    private void applyBackground(String newImageUri, String type) {
        FragmentActivity activity = getActivity();
        if (activity instanceof EditProjectActivity) {
            ((EditProjectActivity) activity).setProjectBackground(newImageUri, type);
        }

        dismiss();
    }

    BackgroundPresetAdapter.OnPresetSelectedListener presetSelectedListener = new BackgroundPresetAdapter.OnPresetSelectedListener() {
        @Override
        public void onPresetSelected(String uri) {
            // A preset is applied directly by its Uri, without the image editor.
            applyBackground(uri, "preset");
        }
    };
}
