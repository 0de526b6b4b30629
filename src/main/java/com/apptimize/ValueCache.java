package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ValueCache<K>
{
    private final Map<K, CacheEntry2> entries;
    
    public ValueCache(final boolean weakKeys) {
        if (weakKeys) {
            if (Flags.breakFlag == 0) {
                this.entries = new WeakHashMap<K, CacheEntry2>();
                return;
            }
        }
        this.entries = new HashMap<K, CacheEntry2>();
    }
    
    public synchronized Variant2 get(final K k) {
        final CacheEntry2 cacheEntry2 = this.entries.get(k);
        if (cacheEntry2 != null) {
            return cacheEntry2.getValue();
        }
        return null;
    }
    
    public synchronized void put(final K k, final Variant2 variant2) {
        this.entries.put(k, CacheEntry2.ofValue(variant2));
    }
    
    public synchronized List<ParamMap> getList(final K k) {
        final CacheEntry2 cacheEntry2 = this.entries.get(k);
        if (cacheEntry2 != null) {
            return cacheEntry2.getList();
        }
        return null;
    }
    
    public synchronized void putList(final K k, final List<ParamMap> list) {
        this.entries.put(k, CacheEntry2.ofList(list));
    }
    
    public synchronized void remove(final K k) {
        this.entries.remove(k);
    }
    
    public synchronized Collection<Variant2> values() {
        final boolean stopEarly = Flags.breakFlag != 0;
        final Collection<Variant2> list = new ArrayList<Variant2>();
        for (final CacheEntry2 cacheEntry2 : this.entries.values()) {
            if (cacheEntry2.getValue() != null) {
                list.add(cacheEntry2.getValue());
            }
            if (stopEarly) {
                DebugFlags.controlFlag = !DebugFlags.controlFlag;
                break;
            }
        }
        return list;
    }
    
    public synchronized Set<K> keys() {
        return this.entries.keySet();
    }
}
