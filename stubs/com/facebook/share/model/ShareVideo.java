/*
 * Stand-in for the Facebook SDK's shared video (com.facebook.share.model.ShareVideo).
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareVideo {

    /**
     * The SDK's ShareVideo gives this through getLocalUrl(), not a field.
     */
    public final Uri localUrl;

    ShareVideo(Uri localUrl) {
        this.localUrl = localUrl;
    }

    public static class Builder {
        private Uri localUrl;

        public Builder setLocalUrl(Uri localUrl) {
            this.localUrl = localUrl;
            return this;
        }

        public ShareVideo build() {
            return new ShareVideo(localUrl);
        }
    }
}
