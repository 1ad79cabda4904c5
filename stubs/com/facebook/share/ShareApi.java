/*
 * Stand-in for the Facebook SDK's direct sharing (com.facebook.share.ShareApi): sharing needs a
 * signed-in Facebook user, and there is none here, so it can't share.
 */
package com.facebook.share;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareVideoContent;

public final class ShareApi {

    private final ShareVideoContent content;

    public ShareApi(ShareVideoContent content) {
        this.content = content;
    }

    public boolean canShare() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void share(FacebookCallback<Object> callback) {
        // Always reports an error here, unlike the SDK, which posts the content.
        callback.onError(new FacebookException("Facebook is not available"));
    }
}
