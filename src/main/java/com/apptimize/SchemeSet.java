/*
 * A HashSet of names that starts with one entry added at construction.
 */
package com.apptimize;

import java.util.HashSet;

/**
 * The names {@link ImageLoader} takes images under. They are hidden strings, like ImageLoader's, so the set holds one.
 */
class SchemeSet extends HashSet<String> {
    SchemeSet() {
        add("");
    }
}
