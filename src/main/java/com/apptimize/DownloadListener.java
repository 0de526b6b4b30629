/*
 * Forwards each loaded bitmap, together with its URI, to completeLoad on the ImageLoader that was
 * given at construction.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Hands each image that the downloader has loaded back to its {@link ImageLoader}.
 */
class DownloadListener implements ImageCallback {
    final ImageLoader loader;

    DownloadListener(ImageLoader loader, AccessTag access) {
        this.loader = loader;
    }

    @Override
    public void onLoaded(URI uri, Bitmap bitmap) {
        loader.completeLoad(uri, bitmap);
    }
}
