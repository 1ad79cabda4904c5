/*
 * Stand-in for the Facebook SDK's deferred app link data (com.facebook.applinks.AppLinkData):
 * there is no Facebook here, so no link is ever fetched; only the members the app uses.
 */
package com.facebook.applinks;

import android.net.Uri;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private Uri targetUri;

    /**
     * Always null here, since the target is never set, unlike the SDK's fetched link.
     */
    public Uri getTargetUri() {
        return targetUri;
    }
}
