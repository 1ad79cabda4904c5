/*
 * Stand-in for the Facebook SDK's video post (com.facebook.share.model.ShareVideoContent).
 */
package com.facebook.share.model;

public final class ShareVideoContent {

    /**
     * The SDK's ShareVideoContent gives these through getters such as getContentTitle() and
     * getVideo(), not public fields.
     */
    public final String contentTitle;
    public final String contentDescription;
    public final ShareVideo video;

    ShareVideoContent(String contentTitle, String contentDescription, ShareVideo video) {
        this.contentTitle = contentTitle;
        this.contentDescription = contentDescription;
        this.video = video;
    }

    public static class Builder {
        private String contentTitle;
        private String contentDescription;
        private ShareVideo video;

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(contentTitle, contentDescription, video);
        }
    }
}
