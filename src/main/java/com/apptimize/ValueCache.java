/*
 * Thread-safe map from keys to entries that each wrap either a WindowRoot or a list of ParamMap,
 * with every method synchronized on the cache. With weak keys, a WeakHashMap lets an entry
 * disappear once its key is no longer strongly reachable elsewhere; otherwise a HashMap holds keys
 * strongly. put and putList replace the whole entry for a key.
 */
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
            // A weak map is used only when breakFlag is 0; any other value falls through to the
            // HashMap.
            if (Flags.breakFlag == 0) {
                this.entries = new WeakHashMap<K, ValueCacheEntry>();
                return;
            }
        }
        this.entries = new HashMap<K, ValueCacheEntry>();
    }
    
    /**
     * A key with no entry yields null, the same result as an entry that holds no root.
     */
    public synchronized WindowRoot get(final K key) {
        final ValueCacheEntry entry = this.entries.get(key);
        if (entry != null) {
            return entry.getValue();
        }
        return null;
    }
    
    public synchronized void put(final K key, final WindowRoot root) {
        this.entries.put(key, ValueCacheEntry.ofValue(root));
    }
    
    public synchronized List<ParamMap> getList(final K key) {
        final ValueCacheEntry entry = this.entries.get(key);
        if (entry != null) {
            return entry.getList();
        }
        return null;
    }
    
    public synchronized void putList(final K key, final List<ParamMap> list) {
        this.entries.put(key, ValueCacheEntry.ofList(list));
    }
    
    public synchronized void remove(final K key) {
        this.entries.remove(key);
    }
    
    /**
     * Builds a new list holding only entries that have a root; list-only entries are skipped, and
     * later changes to the cache do not affect the returned list.
     */
    public synchronized Collection<WindowRoot> values() {
        final boolean stopEarly = Flags.breakFlag != 0;
        final Collection<WindowRoot> list = new ArrayList<WindowRoot>();
        for (final ValueCacheEntry entry : this.entries.values()) {
            if (entry.getValue() != null) {
                list.add(entry.getValue());
            }
            if (stopEarly) {
                DebugFlags.controlFlag = !DebugFlags.controlFlag;
                break;
            }
        }
        return list;
    }
    
    public synchronized Set<K> keys() {
        // Returns the map's live key view rather than a copy, so later puts and removes show
        // through it, and reading it happens outside this cache's lock.
        return this.entries.keySet();
    }
}
