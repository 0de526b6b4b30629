/*
 * Holds either a window root or a list of parameter maps; each factory sets one and leaves the
 * other null, so a reader checks which getter returns non-null.
 */
package com.apptimize;

import java.util.List;

/**
 * What a {@link ValueCache} holds for a key: a window's state or the calls that tell it is shown.
 */
final class ValueCacheEntry {
    private final WindowRoot value;
    private final List<ParamMap> list;

    private ValueCacheEntry(WindowRoot value, List<ParamMap> list) {
        this.value = value;
        this.list = list;
    }

    static ValueCacheEntry ofValue(WindowRoot value) {
        return new ValueCacheEntry(value, null);
    }

    static ValueCacheEntry ofList(List<ParamMap> list) {
        return new ValueCacheEntry(null, list);
    }

    WindowRoot getValue() {
        return value;
    }

    List<ParamMap> getList() {
        return list;
    }
}
