package com.apptimize;

import java.util.List;

/**
 * What a {@link ValueCache} holds for a key: a window's state or the calls that tell it is shown.
 */
final class CacheEntry2 {
    private final Variant2 value;
    private final List<ParamMap> list;

    private CacheEntry2(Variant2 value, List<ParamMap> list) {
        this.value = value;
        this.list = list;
    }

    static CacheEntry2 ofValue(Variant2 value) {
        return new CacheEntry2(value, null);
    }

    static CacheEntry2 ofList(List<ParamMap> list) {
        return new CacheEntry2(null, list);
    }

    Variant2 getValue() {
        return value;
    }

    List<ParamMap> getList() {
        return list;
    }
}
