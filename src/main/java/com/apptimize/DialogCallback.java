/*
 * Runs on a reflected call whose target is a Dialog. It takes the dialog's content view and passes
 * it, along with a ValueHolder that wraps the dialog, to each ActionHandler in the owning
 * WindowTracker's handlers, in iteration order. Any other target is logged as a warning, using a
 * format built in the static initializer.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Iterator;

class DialogCallback extends MethodCallback {
    private final static String MESSAGE_FORMAT;
    final WindowTracker owner;

    DialogCallback(WindowTracker tracker) {
        this.owner = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        // The flag is read once per call. When it is true, the loop returns right after the first
        // handler, so the later handlers never see this call.
        boolean breakAfterFirst = DebugFlags.flag;
        if (target instanceof Dialog) {
            View contentView = WindowGeometry.getContentView(target);
            Iterator it = this.owner.handlers.iterator();
            while (it.hasNext()) {
                // A new holder is built for each handler instead of being shared across the loop.
                ValueHolder valueHolder = new ValueHolder(target, null);
                ((ActionHandler) it.next()).handleWithView(valueHolder, contentView);
                if (breakAfterFirst) {
                    return;
                }
            }
            // Returning here keeps a Dialog that was handled from also reaching the warning below.
            return;
        }
        ApptimizeLog.warning(WindowTracker.TAG, String.format(MESSAGE_FORMAT, new Object[]{target}));
    }

    // XOR-decodes the message format with a five-value key.
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            char ch = chars[index];
            int key;
            // The key depends on the position: index 3 gives key 90, and index 5 wraps back to key
            // 33.
            switch (index % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[index] = (char) (ch ^ key);
            index++;
        }
        MESSAGE_FORMAT = new String(chars).intern();
    }
}
