/*
 * Runs loader.fetch on each URI in the set's iteration order, on whatever thread runs the task.
 */
package com.apptimize;

import java.net.URI;
import java.util.Set;

class PrefetchTask extends DebugFlags {
    final ImageDownloader loader;
    final Set<URI> uris;

    PrefetchTask(ImageDownloader loader, Set<URI> uris) {
        this.loader = loader;
        this.uris = uris;
    }

    @Override
    public void run() {
        // An exception from fetch ends the loop, and the remaining URIs are not fetched.
        for (URI uri : uris) {
            loader.fetch(uri);
        }
    }
}
