/*
 * A Refresher that only logs under ImageLoader's tag, debug on success and warning on failure; it
 * reads nothing from loader.
 */
package com.apptimize;

/**
 * Completes the reload of one image: it logs how the reload went.
 */
class ReloadCallback implements Refresher {
    // Messages are hidden strings, like ImageLoader's.
    private static final String RELOADED = "";
    private static final String FAILED = "";

    final ImageLoader loader;

    ReloadCallback(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onSuccess() {
        ApptimizeLog.debug(ImageLoader.TAG, RELOADED);
    }

    @Override
    public void onFailure() {
        ApptimizeLog.warning(ImageLoader.TAG, FAILED);
    }
}
