/*
 * Accepts a property-map entry only when the default KeyScope gives a non-null unqualified key for
 * the entry's key.
 */
package com.apptimize;

import java.util.Map;

/**
 * Picks the entries of a property map that are in the default scope.
 */
class DefaultEntryFilter implements EntryFilter {
    @Override
    public boolean accepts(Map.Entry<String, Object> entry) {
        return KeyScope.DEFAULT.getUnqualifiedKey(entry.getKey()) != null;
    }
}
