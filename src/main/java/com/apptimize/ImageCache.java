/*
 * Keeps, under the object's own lock, the URIs known to be on disk, the URIs staged to join them,
 * and image bytes still to be written. markCached and put only stage entries; flushPending writes
 * the staged bytes through the downloader and then makes every staged URI visible to contains at
 * once. File paths come from the downloader's cache directory and file-name rule, so the two
 * classes must agree on them.
 */
package com.apptimize;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The index of the images on disk that a download may be served from, and the images to be written
 * there once no load is in progress.
 */
class ImageCache {
    final ImageLoader loader;
    private final Set<URI> cached = new HashSet<>();
    private final Set<URI> pendingMarks = new HashSet<>();
    private final Map<URI, byte[]> pendingWrites = new HashMap<>();

    ImageCache(ImageLoader loader, AccessTag access) {
        this.loader = loader;
    }

    synchronized boolean contains(URI uri) {
        return cached.contains(uri);
    }

    synchronized void touch(URI uri) {
        fileOf(uri).setLastModified(System.currentTimeMillis());
    }

    // The downloader has written the image: it is served from disk once the loads in progress are done.
    synchronized void markCached(URI uri) {
        // Only a URI whose file exists is staged, so a download that left no file never becomes
        // visible.
        if (fileOf(uri).isFile()) {
            pendingMarks.add(uri);
        }
    }

    synchronized void put(URI uri, byte[] bytes) {
        pendingWrites.put(uri, bytes);
    }

    synchronized void remove(URI uri) {
        // Drops the URI from the index only; the file on disk stays.
        cached.remove(uri);
    }

    synchronized void flushPending() {
        for (Map.Entry<URI, byte[]> entry : pendingWrites.entrySet()) {
            loader.downloader.saveToDisk(entry.getKey(), entry.getValue());
            pendingMarks.add(entry.getKey());
        }
        pendingWrites.clear();
        // The staged URIs become visible only after all pending writes have been saved, so
        // contains never reports a URI whose write is still pending. For example, with one pending
        // write and two prior marks, three URIs are added here.
        cached.addAll(pendingMarks);
        pendingMarks.clear();
    }

    private File fileOf(URI uri) {
        ImageDownloader downloader = loader.downloader;
        return new File(ImageDownloader.getCacheDirectory(downloader.context), downloader.toFileName(uri));
    }
}
