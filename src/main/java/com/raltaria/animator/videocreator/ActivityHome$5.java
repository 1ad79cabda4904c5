package com.raltaria.animator.videocreator;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

final class ActivityHome$5 extends AdListener
{
	final ActivityHome home;
	
	ActivityHome$5(ActivityHome activityhome)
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
