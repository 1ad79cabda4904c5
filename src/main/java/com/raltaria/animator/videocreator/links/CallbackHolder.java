package com.raltaria.animator.videocreator.links;

/**
 * Holds the callback told when a deferred step (an interstitial) has finished.
 */
public final class CallbackHolder {

    public interface Callback {
        void onFinished();
    }

    /**
     * Fixed at construction, so a holder always reports to the same callback.
     */
    private final Callback callback;

    public CallbackHolder(Callback callback) {
        this.callback = callback;
    }
}
