package com.raltaria.animator.videocreator;

import android.content.Intent;

import com.facebook.applinks.AppLinkData;

final class ActivityHome$3 implements AppLinkData.CompletionHandler
{
	final ActivityHome home;
	
	ActivityHome$3(ActivityHome activityhome)
    {
        this.home = activityhome;
    }

    public final void onDeferredAppLinkDataFetched(AppLinkData appLinkData)
    {
        if(null != appLinkData)
        {
            if(home.splashShowing)
            {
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
