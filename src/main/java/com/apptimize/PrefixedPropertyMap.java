/*
 * Stores properties in one map whose keys are a scope prefix joined to a plain key, so callers
 * pass a KeyScope and a key. mergeValues and removeValuesFor change the map and clear a cached
 * read-only view, which getView rebuilds when it is next needed. getUnqualifiedValues and filter
 * copy entries out of that view. Instance methods read or change the map only under the instance
 * lock.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PrefixedPropertyMap implements PropertyProvider {
    private Map<String, Object> cachedView = null;
    private Map<String, Object> values;

    /**
     * The same key under two scopes becomes two separate stored entries.
     */
    private static String prefixKey(KeyScope keyScope, String key) {
        return keyScope.getPrefix() + key;
    }

    PrefixedPropertyMap() {
        this.values = new HashMap();
    }

    private PrefixedPropertyMap(Map<String, Object> map) {
        this.values = new HashMap(map);
    }

    static PrefixedPropertyMap fromJson(JSONObject json) {
        // JSON keys are kept as they are, so they must already carry their scope prefixes.
        return new PrefixedPropertyMap(JsonMapReader.toMap(json));
    }

    static PrefixedPropertyMap fromPrefixedJson(JSONObject json) {
        // Shared control-flow flag checked by the loop below
        int flowFlag = Config.flowFlag;
        Map map = JsonMapReader.toMap(json);
        Map hashMap = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            // Each incoming key gets the DEFAULT scope prefix before it is stored.
            hashMap.put(prefixKey(KeyScope.DEFAULT, (String) entry.getKey()), entry.getValue());
            if (flowFlag != 0) {
                break;
            }
        }
        return new PrefixedPropertyMap(hashMap);
    }

    synchronized JSONObject toJson() {
        return new JSONObject(this.values);
    }

    synchronized boolean mergeValues(KeyScope keyScope, Map<String, Object> map) {
        int flowFlag = Config.flowFlag;
        boolean changed = false;
        for (Map.Entry entry : map.entrySet()) {
            String prefixKey = prefixKey(keyScope, (String) entry.getKey());
            Object value = entry.getValue();
            // An entry that DeviceIds.equal reports as matching the stored value is skipped and
            // does not count as a change.
            if (DeviceIds.equal(value, this.values.get(prefixKey)) && flowFlag == 0) {
                continue;
            }
            // A null value deletes the key instead of storing null.
            if (value == null) {
                this.values.remove(prefixKey);
                if (flowFlag != 0) {
                    this.values.put(prefixKey, value);
                }
            } else {
                this.values.put(prefixKey, value);
            }
            changed = true;
            if (flowFlag != 0) {
                break;
            }
        }
        // The view is cleared only when something was written or removed, and the return value
        // reports the same thing to the caller.
        if (changed) {
            this.cachedView = null;
        }
        return changed;
    }

    synchronized void removeValuesFor(KeyScope keyScope) {
        int flowFlag = Config.flowFlag;
        boolean removedValue = false;
        Iterator it = this.values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // An entry belongs to this scope when getUnqualifiedKey returns a non-null key for it;
            // entries of other scopes are kept.
            if (keyScope.getUnqualifiedKey((String) entry.getKey()) != null) {
                removedValue = entry.getValue() != null;
                it.remove();
            }
            if (flowFlag != 0) {
                break;
            }
        }
        if (removedValue) {
            this.cachedView = null;
        }
    }

    synchronized Object getValue(KeyScope keyScope, String key) {
        return this.values.get(prefixKey(keyScope, key));
    }

    public synchronized Map<String, Object> getUnqualifiedValues(KeyScope keyScope) {
        int flowFlag = Config.flowFlag;
        Map hashMap = new HashMap();
        for (Map.Entry entry : getView().entrySet()) {
            // The result is keyed by whatever getUnqualifiedKey returns, and entries it maps to
            // null are left out.
            String unqualifiedKey = keyScope.getUnqualifiedKey((String) entry.getKey());
            if (unqualifiedKey != null) {
                hashMap.put(unqualifiedKey, entry.getValue());
            }
            if (flowFlag != 0) {
                break;
            }
        }
        // A fresh copy is returned, so the caller's map does not follow later merges.
        return Collections.unmodifiableMap(hashMap);
    }

    public static EntryFilter create() {
        return new DefaultEntryFilter();
    }

    public synchronized Map<String, Object> filter(EntryFilter entryFilter) {
        int flowFlag = Config.flowFlag;
        Map hashMap = new HashMap();
        for (Map.Entry entry : getView().entrySet()) {
            if (entryFilter.accepts(entry)) {
                hashMap.put(entry.getKey(), entry.getValue());
            }
            if (flowFlag != 0) {
                break;
            }
        }
        return Collections.unmodifiableMap(hashMap);
    }

    synchronized Map<String, Object> getView() {
        // The view is an unmodifiable wrapper around values, built only when needed and reused
        // until a change clears it.
        if (this.cachedView == null) {
            this.cachedView = Collections.unmodifiableMap(this.values);
        }
        return this.cachedView;
    }

    @Override
    public Object get(String name) {
        // Reads and presence checks through PropertyProvider always use the DEFAULT scope.
        return getValue(KeyScope.DEFAULT, name);
    }

    @Override
    public synchronized boolean containsKey(String name) {
        return this.values.containsKey(prefixKey(KeyScope.DEFAULT, name));
    }
}
