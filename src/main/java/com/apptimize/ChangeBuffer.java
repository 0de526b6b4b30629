/*
 * Collects pending key-value changes under one lock and moves them into a target map on drain; a
 * clear or a replacing update marks the buffer dirty, so the next drain wipes the target first.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

class ChangeBuffer {
    private final Map<String, Object> pending = new HashMap<>();
    private boolean dirty = false;

    private ChangeBuffer() {}

    public synchronized boolean isDirty() {
        return dirty;
    }

    /**
     * @return the map of pending entries as it is, without draining.
     */
    public synchronized Map<String, Object> getPending() {
        return pending;
    }

    public synchronized void clear() {
        this.dirty = true;
        pending.clear();
    }

    public synchronized void put(String key, Object value) {
        pending.put(key, value);
    }

    public synchronized void update(boolean replace, Map<String, Object> updated) {
        if (replace) {
            this.dirty = true;
            pending.clear();
        }
        pending.putAll(updated);
    }

    /**
     * Example: after update(true, {a=1}), draining into {b=2} leaves {a=1} and returns true; put
     * alone never sets dirty, so the target keeps its old entries and only gains or overwrites
     * keys.
     */
    public synchronized boolean drainTo(Map<String, Object> target) {
        boolean hadDirty = this.dirty;
        if (dirty) {
            target.clear();
        }
        target.putAll(pending);
        this.dirty = false;
        pending.clear();
        return hadDirty;
    }
}
