/*
 * Runs on a reflected call whose target is a PopupWindow. It takes the window's content view and
 * hands it, together with a ValueHolder around the window, to the ActionHandlers held by the
 * owning WindowTracker, in iteration order. A target of any other type produces a warning, using a
 * format built in the static initializer.
 */
package com.apptimize;

import android.view.View;
import android.widget.PopupWindow;

import java.lang.reflect.Method;
import java.util.Iterator;

class PopupWindowCallback extends MethodCallback {
    private final static String MESSAGE_FORMAT;
    final WindowTracker owner;

    PopupWindowCallback(WindowTracker tracker) {
        this.owner = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        // When this flag is true, only the first handler sees the call, because the loop returns
        // right after it.
        boolean breakAfterFirst = DebugFlags.flag;
        if (target instanceof PopupWindow) {
            View contentView = WindowGeometry.getContentView(target);
            Iterator it = this.owner.handlers.iterator();
            while (it.hasNext()) {
                ValueHolder valueHolder = new ValueHolder(target, null);
                ((ActionHandler) it.next()).handleWithView(valueHolder, contentView);
                if (breakAfterFirst) {
                    return;
                }
            }
            // Returning here keeps a PopupWindow that was handled from also reaching the warning
            // below.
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
            // Index 4 falls to the default key 19, and index 6 wraps to case 1, key 3.
            switch (index % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[index] = (char) (ch ^ key);
            index++;
        }
        MESSAGE_FORMAT = new String(chars).intern();
    }
}
