/*
 * One call per finished load, with the URI and the bitmap or null.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Told by {@link ImageDownloader} of each image it has loaded; the bitmap is null when the load failed.
 */
interface ImageCallback {
    void onLoaded(URI uri, Bitmap bitmap);
}
