/*
 * Acts as a String-to-URI converter that also remembers every URI it parses, so a caller can clear
 * it, run a deserialization pass, and then read the URIs found.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The converter that ImageLoader's converter sets end in: it reads an image URI and keeps it.
 */
class UriCollector implements Converter<String, URI> {
    private final List<URI> uris = new ArrayList<>();

    UriCollector(ImageLoader loader, AccessTag access) {
    }

    void clear() {
        uris.clear();
    }

    List<URI> getUris() {
        // Returns a copy, so later clears or parses don't change it.
        return new ArrayList<>(uris);
    }

    @Override
    public String serialize(URI value) {
        return value.toString();
    }

    @Override
    public URI deserialize(String serialized) throws JSONException {
        try {
            // Only successfully parsed URIs are kept; a syntax error becomes a JSONException and
            // adds nothing.
            URI uri = new URI(serialized);
            uris.add(uri);
            return uri;
        } catch (URISyntaxException e) {
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public Class<? extends URI> getValueType() {
        return URI.class;
    }
}
