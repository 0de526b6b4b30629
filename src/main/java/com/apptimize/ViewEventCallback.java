/*
 * Reacts to a reflected call on a View. It finds the view's node in the owning ViewEventTracker's
 * factory and schedules a NodeUpdateRunnable for it on the tracker's dispatcher. A view with no
 * node is logged at debug level, and a target that is not a View at warning level. Each message is
 * built in the static initializer.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

class ViewEventCallback extends MethodCallback {
    /**
     * Slot 0 is the warning format, which takes the target; slot 1 is the debug prefix for a view
     * that has no node.
     */
    private final static String[] STRINGS;
    final ViewEventTracker owner;

    private ViewEventCallback(ViewEventTracker viewEventTracker) {
        this.owner = viewEventTracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        if (target instanceof View) {
            View view = (View) target;
            ViewNode node = this.owner.nodeFactory.findNode(view);
            if (node == null) {
                ApptimizeLog.debug(ViewEventTracker.tag, STRINGS[1] + view);
                return;
            } else {
                // This goes through scheduleRunnable, not queueRunnable as the adapter and
                // hierarchy callbacks do, so the dispatcher decides any difference in timing.
                this.owner.dispatcher.scheduleRunnable(new NodeUpdateRunnable(this, node));
                return;
            }
        }
        ApptimizeLog.warning(ViewEventTracker.tag, String.format(STRINGS[0], new Object[]{target}));
    }

    /**
     * A package-visible route to the private constructor; the AccessTag only gives it a distinct
     * signature.
     */
    ViewEventCallback(ViewEventTracker viewEventTracker, AccessTag access) {
        this(viewEventTracker);
    }

    // XOR-decodes both messages with a five-value key.
    static {
        String[] strings = new String[2];
        String[] sources = {"", ""};
        for (int slot = 0; slot < sources.length; slot++) {
            char[] chars = sources[slot].toCharArray();
            int index = 0;
            while (index < chars.length) {
                char ch = chars[index];
                int key;
                // The key depends on the position: index 8 gives 8 % 5 = 3, so key 116.
                switch (index % 5) {
                    case 0:
                        key = 108;
                        break;
                    case 1:
                        key = 81;
                        break;
                    case 2:
                        key = 103;
                        break;
                    case 3:
                        key = 116;
                        break;
                    default:
                        key = 67;
                        break;
                }
                chars[index] = (char) (ch ^ key);
                index++;
            }
            strings[slot] = new String(chars).intern();
        }
        STRINGS = strings;
    }
}
