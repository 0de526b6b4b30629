/*
 * Declares a two-way mapping between Drawables and URIs, plus caching a Drawable and access to
 * Resources; toUri may throw URISyntaxException.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Gives each Drawable a URI and finds the Drawable of a URI again.
 */
interface DrawableMapper {
    URI toUri(Drawable drawable) throws URISyntaxException;

    void cacheDrawable(Drawable drawable);

    Drawable getDrawable(URI uri);

    Resources getResources();
}
