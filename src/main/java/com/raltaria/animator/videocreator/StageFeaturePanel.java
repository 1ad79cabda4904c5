/*
 * Activity based on BaseStorageActivity that ignores every change in storage availability.
 */
package com.raltaria.animator.videocreator;

public class StageFeaturePanel extends BaseStorageActivity
{
    @Override
    public void onStorageStateChanged(boolean available)
    {
    }
}
