/*
 * Adds an audio clip to the audio editor and hands it to the editor's drag controller so the user
 * can place it, running as a Runnable that reads the fragment's package-private multi-track
 * fields. If the fragment is no longer visible it only shows a toast. With source type 1 the clip
 * is created straight from the given path; any other source type is treated as a recording, moved
 * into a freshly created project audio file and turned into a clip from that file's name. When a
 * recording yields no clip, both the source and the target file are deleted.
 */
package com.raltaria.animator.videocreator;

import android.text.TextUtils;
import android.util.Log;

import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.audio.Clip;

import java.io.File;

final class AddAudioClipTask implements Runnable {
    final AudioEditorFragment fragment;

    final int sourceType;
    final String path;
    final String clipName;
    final long projectId;
    /**
     * Passed unchanged to startClipInsert as its insert-mode flag.
     */
    final boolean insertMode;

    AddAudioClipTask(AudioEditorFragment fragment, int sourceType, String path, String clipName, long projectId, boolean insertMode) {
        this.fragment = fragment;
        this.sourceType = sourceType;
        this.path = path;
        this.clipName = clipName;
        this.projectId = projectId;
        this.insertMode = insertMode;
    }

    @Override
    public void run() {
        if (fragment.isVisible()) {
            Clip clip = null;

            switch(sourceType) {
                // Every source type other than 1 lands here, so an unknown type is handled as a
                // recording.
                default:
                    final File audioRecordingFile = FileManager.createAudioRecordingFile(fragment.getContext(), projectId);
                    boolean clipAdded = false;

                    if (audioRecordingFile != null) {
                        // The recording moves into the project's audio folder under that name.
                        new File(path).renameTo(audioRecordingFile);
                        // Only the file name is passed together with type 0, while case 1 passes
                        // the full path with type 1.
                        clip = fragment.multiTrack.createClip(audioRecordingFile.getName(), 0);

                        if (clip != null) {
                            clipAdded = true;

                            if (!TextUtils.isEmpty(clipName)) {
                                clip.setName(clipName);
                            }
                        }
                    } else {
                        Log.w("AudioEditorFragment", "requestAddAudioFile() -> Unable to get unique project audio file generated!");
                        ToastUtils.showLong(R.string.toast_warn_external_storage_unavailable);
                    }

                    // When no clip came out, both possible locations are deleted, so the cleanup
                    // works whether or not the rename took place and no stray recording stays in
                    // storage.
                    if (!clipAdded) {
                        final File f = new File(path);

                        if (f.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            f.delete();
                        }

                        if (audioRecordingFile != null && audioRecordingFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            audioRecordingFile.delete();
                        }
                    }
                    break;

                case 1:
                    clip = fragment.multiTrack.createClip(path, 1);

                    if (clip != null) {
                        if (!TextUtils.isEmpty(clipName)) {
                            clip.setName(clipName);
                        }
                    }
                    break;
            }

            // Both branches meet here, and only a non-null clip starts insert dragging.
            if (clip != null) {
                fragment.clipDragController.startClipInsert(clip, fragment.insertClipView, insertMode);
            }
        } else {
            ToastUtils.showLong("Unable to add audio clip! Audio editor has been closed!");
        }
    }
}
