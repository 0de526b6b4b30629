/*
 * Runs on a view's ViewTracker and writes each pending property change to the view through the
 * registry's binding for that property name. Before the first write of a binding, the view's
 * current value is saved in the tracker's overrides. The tracker's updating flag is raised around
 * each write. Every binding it touched is then passed to applyOverrides.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Applies a node's property changes to its view, keeping the app's own values so that the properties
 * that no change holds any more get them back.
 */
class ViewUpdateTask extends DebugFlags {
    final ViewTracker tracker;
    final View view;

    ViewUpdateTask(ViewTracker tracker, View view) {
        this.tracker = tracker;
        this.view = view;
    }

    @Override
    public void run() {
        Set<ViewBinding> changed = new HashSet<>();
        for (PropertyChange change : tracker.pendingChanges) {
            // Changes whose name has no binding for this view are skipped and are not put in the
            // changed set.
            ViewBinding<?, ?, ?> binding = tracker.resolver.findHandler(view, change.getName());
            if (binding == null) {
                continue;
            }
            changed.add(binding);
            // The old flag is restored in finally, so a failed write or a nested run can't leave
            // it raised.
            boolean wasUpdating = tracker.updating;
            tracker.updating = true;
            try {
                // Only the first change of a binding records a value; later runs find the entry
                // and keep the value read before any change was written.
                if (!tracker.overrides.containsKey(binding)) {
                    tracker.overrides.put(binding, binding.getValue(view));
                }
                binding.setValue(view, change.getValue());
            } catch (JSONException | PropertyException e) {
                // A failed read or write is only logged; the binding is still in the changed set.
                ApptimizeLog.warning(ViewTracker.TAG, binding.getName(), e);
            } finally {
                tracker.updating = wasUpdating;
            }
        }
        tracker.applyOverrides(changed);
    }
}
