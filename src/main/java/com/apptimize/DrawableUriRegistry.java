/*
 * Maps drawables to URIs and back, using maps held by the shared ImageLoader. toUri gives each new
 * drawable a URI whose scheme-specific part is the map's size at that moment, so drawables are
 * numbered 0, 1, 2 in first-seen order. cacheDrawable stores a drawable under that URI, and
 * getDrawable looks it up. Every map access locks the ImageLoader instance.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

class DrawableUriRegistry implements DrawableMapper {
    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        decoded[0] = decode("");
        decoded[1] = decode("");
        strings = decoded;
    }

    // Reverses the xor applied to the string constants
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters by position, so index 7 uses the key for 7 % 5
            // = 2, which is 48.
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    final ImageLoader imageLoader;

    DrawableUriRegistry(final ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public URI toUri(final Drawable drawable) throws URISyntaxException {
        synchronized (imageLoader) {
            // A drawable already mapped keeps its URI and uses up no new number.
            if (imageLoader.drawableUris.containsKey(drawable))
                return imageLoader.drawableUris.get(drawable);

            // The size is read before the put, so with two drawables already mapped the new one
            // gets 2.
            int index = imageLoader.drawableUris.size();

            URI uri = new URI(strings[0], Integer.toString(index), null);

            imageLoader.drawableUris.put(drawable, uri);
            return uri;
        }
    }

    @Override
    public void cacheDrawable(final Drawable drawable) {
        synchronized (imageLoader) {
            try {
                // toUri takes the same monitor again; Java locks are reentrant, so this nesting
                // cannot deadlock itself.
                imageLoader.drawables.put(toUri(drawable), drawable);
            }
            catch (URISyntaxException e) {
                ApptimizeLog.error(ImageLoader.TAG, strings[1]);
                // The checked exception is logged, then wrapped so it reaches callers unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Drawable getDrawable(URI uri) {
        synchronized (imageLoader) {
            return imageLoader.drawables.get(uri);
        }
    }

    @Override
    public Resources getResources() {
        return imageLoader.getResources();
    }
}
