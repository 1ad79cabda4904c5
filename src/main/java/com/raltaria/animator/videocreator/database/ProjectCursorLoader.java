/*
 * Loads the frames of one project through UserDataContract.FrameDataStore.queryFrames, optionally
 * including frame data, while CursorLoaderBase handles delivery and closing. Before the query it
 * calls getFrameState when frameId has been set to 0 or more, and getFrameVersion when withFrame
 * is true, ignoring both results.
 */
package com.raltaria.animator.videocreator.database;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.raltaria.animator.videocreator.provider.UserDataContract;

public final class ProjectCursorLoader extends CursorLoaderBase {
	private long projectId;
	private String[] projectColumns;
	private boolean withFrame;
	private int frameIndex;

	public Bundle extras;
	/**
	 * -1 from the constructor means no frame. Callers set it before a load to trigger
	 * getFrameState.
	 */
	public int frameId;

	@Override
	public final Object loadInBackground() {
		return loadCursor();
	}

	public ProjectCursorLoader(Context context, String[] projectColumns,
			long projectId, Bundle extras) {
		// Loads without frame data, using frame index 0.
		this(context, projectColumns, projectId, extras, false, 0);
	}

	public ProjectCursorLoader(Context context, String[] projectColumns,
			long projectId, Bundle extras, boolean withFrame, int frameIndex) {
		super(context);

		this.projectColumns = projectColumns;
		this.projectId = projectId;
		this.extras = extras;
		this.withFrame = withFrame;
		this.frameIndex = frameIndex;

		this.frameId = -1;
	}

	@Override
	public Cursor loadCursor() {
		if (frameId >= 0) {
			UserDataContract.FrameDataStore.getFrameState(getContext(), projectId, frameId);
		}

		if (withFrame) {
			UserDataContract.FrameDataStore.getFrameVersion(getContext(), projectId, frameIndex);
		}
		
		Cursor cursor = UserDataContract.FrameDataStore.queryFrames(getContext(), projectColumns,
				projectId, withFrame);
		
		// Calling getCount makes a lazily filled cursor, such as SQLiteCursor, do its query work
		// on the loader's worker thread instead of on first use by the UI.
		cursor.getCount();

		return cursor;
	}
}
