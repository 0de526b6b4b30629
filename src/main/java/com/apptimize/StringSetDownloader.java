/*
 * Collects the URLs that a metadata model's conditions read, downloads each as a set of lines into
 * a shared map, and prunes the map to the URLs still needed. extractUrls walks the model tree,
 * retainStringSets drops stale entries, and download fills one entry and reports through a
 * FetchCallback.
 */
package com.apptimize;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The string sets that targeting conditions read from URLs: before metadata is used, the URLs it
 * references are downloaded (one string a line) and kept; sets that no metadata references are dropped.
 */
class StringSetDownloader {
    static final String tag = StringSetDownloader.class.getSimpleName();

    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by URL; a concurrent map, so downloads can write entries while readers use the map
     * returned by getStringSets.
     */
    final Map<String, Set<String>> cache = new ConcurrentHashMap<>();
    final BatchSyncListener validator = new BatchSyncListener(this, null);

    /** The URLs that the model's conditions read, filled in for the scope. */
    static Set<String> extractUrls(MetadataModel model, EvaluationScope scope) {
        Set<String> urls = new HashSet<>();
        // Depth-first walk with an explicit stack that starts at the model; removing from the end
        // keeps each removal constant time.
        List<ConfigNode> pending = new ArrayList<ConfigNode>(Arrays.asList(model));
        while (!pending.isEmpty()) {
            ConfigNode node = pending.remove(pending.size() - 1);
            // Only nodes that carry conditions add URLs, but every node's children are still
            // pushed below.
            if (node instanceof ItemListSource) {
                List<Condition> conditions = new ArrayList<>(((ItemListSource) node).getPrimaryItems());
                conditions.addAll(((ItemListSource) node).getSecondaryItems());
                for (Condition condition : conditions) {
                    try {
                        // The Set collapses URLs that several conditions share.
                        urls.addAll(condition.collectVariables(scope));
                    } catch (MissingVariableException | MalformedURLException | UnsupportedEncodingException e) {
                        // Any failure to resolve a URL aborts the whole walk as ParseException.
                        throw new ParseException(e.toString());
                    }
                }
            }
            pending.addAll(node.getChildren());
        }
        return urls;
    }

    static void retainStringSets(StringSetDownloader downloader, Set<String> urls) {
        // Removing through the key view drops the map entries themselves; URLs in the set that are
        // not cached are ignored.
        downloader.cache.keySet().retainAll(urls);
    }

    Map<String, Set<String>> getStringSets() {
        return cache;
    }

    void download(String url, FetchCallback callback) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Reads the whole body into memory as UTF-8; an HTTP error status makes
                // getInputStream throw IOException, which lands in the failure branch.
                String body = new String(CodecUtils.readAll(connection.getInputStream()), "UTF-8");
                // One string per line; duplicates collapse, and String.split drops trailing empty
                // strings, so a final newline adds no entry. A new download replaces the URL's
                // previous set.
                cache.put(url, new HashSet<>(Arrays.asList(body.split("\n"))));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            ApptimizeLog.warning(tag, "string set download failed: " + url, e);
            // On failure the cache keeps whatever it held for the URL, and onSuccess is not
            // called.
            callback.onFailure();
            return;
        }
        callback.onSuccess();
    }
}
