/*
 * A predicate over property-map entries, implemented by filters such as DefaultEntryFilter.
 */
package com.apptimize;

import java.util.Map;

/**
 * Picks entries of a property map.
 */
public interface EntryFilter {
    boolean accepts(Map.Entry<String, Object> entry);
}
