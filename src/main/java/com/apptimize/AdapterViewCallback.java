/*
 * Reacts to a reflected method call on an AdapterView. It looks up the view's node in the owning
 * ViewEventTracker's node factory, and when that node is an AdapterViewNode it queues an
 * AdapterViewRefreshTask on the tracker's dispatcher. A missing node is logged at debug level, and
 * a node of any other type at warning level. Both messages are built once in the static
 * initializer.
 */
package com.apptimize;

import android.widget.AdapterView;

import java.lang.reflect.Method;

class AdapterViewCallback extends MethodCallback {
    /**
     * Slot 0 is the debug prefix for a view with no node; slot 1 is the warning format, which
     * takes the node and then the view.
     */
    private final static String[] STRINGS;
    final ViewEventTracker owner;

    private AdapterViewCallback(ViewEventTracker tracker) {
        this.owner = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        // Targets that are not AdapterViews fall through without logging or queueing.
        if (target instanceof AdapterView) {
            AdapterView adapterView = (AdapterView) target;
            ViewNode node = this.owner.nodeFactory.findNode(adapterView);
            if (node == null) {
                ApptimizeLog.debug(ViewEventTracker.tag, STRINGS[0] + adapterView);
            } else if (node instanceof AdapterViewNode) {
                // The refresh is queued on the dispatcher instead of running here, inside the
                // hooked call.
                this.owner.dispatcher.queueRunnable(new AdapterViewRefreshTask(this, (AdapterViewNode) node));
            } else {
                ApptimizeLog.warning(ViewEventTracker.tag, String.format(STRINGS[1], new Object[]{node, adapterView}));
            }
        }
    }

    /**
     * A package-visible route to the private constructor; the AccessTag only gives this
     * constructor a distinct signature.
     */
    AdapterViewCallback(ViewEventTracker tracker, AccessTag access) {
        this(tracker);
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
                // The key depends on the position: index 7 gives 7 % 5 = 2, so key 113, and index
                // 10 wraps back to key 55.
                switch (index % 5) {
                    case 0:
                        key = 55;
                        break;
                    case 1:
                        key = 43;
                        break;
                    case 2:
                        key = 113;
                        break;
                    case 3:
                        key = 37;
                        break;
                    default:
                        key = 51;
                        break;
                }
                chars[index] = (char) (ch ^ key);
                index++;
            }
            // intern() returns the JVM's canonical instance, so an equal string elsewhere shares
            // this object.
            strings[slot] = new String(chars).intern();
        }
        STRINGS = strings;
    }
}
