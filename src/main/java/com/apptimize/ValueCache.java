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
    private final Map<K, ValueCacheEntry> entries;
    
    public ValueCache(final boolean weakKeys) {
        if (weakKeys) {
            if (Flags.breakFlag == 0) {
                this.entries = new WeakHashMap<K, ValueCacheEntry>();
                return;
            }
        }
        this.entries = new HashMap<K, ValueCacheEntry>();
    }
    
    public synchronized WindowRoot get(final K k) {
        final ValueCacheEntry cacheEntry2 = this.entries.get(k);
        if (cacheEntry2 != null) {
            return cacheEntry2.getValue();
        }
        return null;
    }
    
    public synchronized void put(final K k, final WindowRoot variant2) {
        this.entries.put(k, ValueCacheEntry.ofValue(variant2));
    }
    
    public synchronized List<ParamMap> getList(final K k) {
        final ValueCacheEntry cacheEntry2 = this.entries.get(k);
        if (cacheEntry2 != null) {
            return cacheEntry2.getList();
        }
        return null;
    }
    
    public synchronized void putList(final K k, final List<ParamMap> list) {
        this.entries.put(k, ValueCacheEntry.ofList(list));
    }
    
    public synchronized void remove(final K k) {
        this.entries.remove(k);
    }
    
    public synchronized Collection<WindowRoot> values() {
        final boolean stopEarly = Flags.breakFlag != 0;
        final Collection<WindowRoot> list = new ArrayList<WindowRoot>();
        for (final ValueCacheEntry cacheEntry2 : this.entries.values()) {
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
