package com.apptimize;

import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Handles the pager adapter's instantiateItem hook through the four-argument callback. It records
 * the item returned for a position in the tracker's weak map, then tells the listeners. Calls
 * without a non-null result or an Integer second argument are ignored. While DebugFlags.flag is
 * set, only the first listener hears.
 */
class PagerItemInstantiatedCallback extends MethodCallback {
    final PagerTracker owner;

    PagerItemInstantiatedCallback(PagerTracker tracker) {
        this.owner = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args, Object result) {
        boolean breakAfterFirst = DebugFlags.flag;
        if (result != null && args.length >= 2 && args[1] != null && (args[1] instanceof Integer)) {
            this.owner.values.put(result, (Integer) args[1]);
            Iterator it = this.owner.listeners.iterator();
            while (it.hasNext()) {
                ((ValueListener) it.next()).onValueChanged(result, (Integer) args[1]);
                if (breakAfterFirst) {
                    return;
                }
            }
        }
    }
}
