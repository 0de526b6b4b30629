/*
 * Exposes the downloader's named string sets as attributes, passing each call straight through to
 * StringSetDownloader.getStringSets without keeping a copy.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public class StringSetsProvider {

    final StringSetDownloader downloader;

    public StringSetsProvider(StringSetDownloader downloader) {
        this.downloader = downloader;
    }

    public Map<String, Set<String>> getAttributes() {
        return downloader.getStringSets();
    }

}
