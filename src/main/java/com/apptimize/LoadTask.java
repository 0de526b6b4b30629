package com.apptimize;

import java.net.URI;

class LoadTask extends DebugFlags {
    final ImageLoader2 loader;
    final URI uri;

    LoadTask(ImageLoader2 loader, URI uri) {
        this.loader = loader;
        this.uri = uri;
    }

    @Override
    public void run() {
        loader.fetch(uri);
    }
}
