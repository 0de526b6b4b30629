/*
 * Completes a recorder-requested URI with no bitmap once its delay passes, failing it unless
 * already loaded.
 */
package com.apptimize;

import java.net.URI;

class ImageTimeoutTask implements Runnable {
    final ImageLoader loader;
    final URI uri;

    ImageTimeoutTask(ImageLoader loader, URI uri) {
        this.loader = loader;
        this.uri = uri;
    }

    @Override
    public void run() {
        this.loader.completeLoad(this.uri, null);
    }
}
