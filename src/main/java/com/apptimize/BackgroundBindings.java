/*
 * Adds a single "background" binding to the view handler registry. Its converter turns a view's
 * background Drawable into the URI string that the image loader's mapper assigns to it, and turns
 * such a string back into a Drawable.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;

/**
 * Registers the view properties whose values are images: the background, kept as the image loader's URI of its drawable.
 */
final class BackgroundBindings {
    private BackgroundBindings() {
    }

    static void install(ViewHandlerRegistry registry, Resources resources, ImageLoader loader) {
        // The binding stores the value as a JSON string, converts it with the loader's mapper, and
        // reaches the view through the "background" method reference typed View to Drawable.
        registry.register(ViewBinding.create("background", PropertyJsonType.STRING, drawables(loader),
                MethodRef.of(View.class, Drawable.class, "background")));
    }

    /** Writes a drawable as the URI under which the image loader keeps it, and reads it back. */
    static Converter<String, Drawable> drawables(ImageLoader loader) {
        // One mapper is created per converter and shared by both directions, so a URI written by
        // serialize is resolved by that same mapper.
        final DrawableMapper mapper = loader.createMapper();
        return new Converter<String, Drawable>() {
            @Override
            public String serialize(Drawable drawable) {
                if (drawable == null) {
                    return null;
                }
                // The URI is obtained before the drawable is cached. If toUri fails, nothing is
                // cached, the error is logged at debug level, and null is stored as if there were
                // no background.
                try {
                    URI uri = mapper.toUri(drawable);
                    mapper.cacheDrawable(drawable);
                    return uri.toString();
                } catch (URISyntaxException e) {
                    ApptimizeLog.debug(ImageLoader.TAG, e.toString());
                    return null;
                }
            }

            @Override
            public Drawable deserialize(String serialized) throws JSONException {
                try {
                    // A string that is not a valid URI becomes a JSONException, so callers handle
                    // it like any other malformed value.
                    return mapper.getDrawable(new URI(serialized));
                } catch (URISyntaxException e) {
                    throw new JSONException(e.toString());
                }
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }

            @Override
            public Class<Drawable> getValueType() {
                return Drawable.class;
            }
        };
    }
}
