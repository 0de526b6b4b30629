/*
 * Runs one fetch of the given URI on whatever thread executes the task.
 */
package com.apptimize;

import java.net.URI;

class LoadTask extends DebugFlags {
    final ImageDownloader loader;
    final URI uri;

    LoadTask(ImageDownloader loader, URI uri) {
        this.loader = loader;
        this.uri = uri;
    }

    @Override
    public void run() {
        loader.fetch(uri);
    }
}
