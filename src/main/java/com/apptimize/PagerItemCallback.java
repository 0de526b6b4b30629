package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Handles the pager's setCurrentItem hook. For a View target that ViewNodeFactory knows, it queues
 * a NodeInitRunnable on the activity dispatcher to refresh that node. A View with no node is
 * ignored silently. A non-View target is logged with MESSAGE_FORMAT, which the static block builds
 * when the class loads, by XORing each character with one of five keys chosen by its position.
 */
class PagerItemCallback extends MethodCallback {
    private final static String MESSAGE_FORMAT;
    final PagerTracker owner;

    PagerItemCallback(PagerTracker tracker) {
        this.owner = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        if (target instanceof View) {
            final ViewNode node = this.owner.nodeFactory.findNode((View) target);
            if (node != null) {
                this.owner.dispatcher.queueRunnable(new NodeInitRunnable(this, node));
                return;
            }
            return;
        }
        ApptimizeLog.warning(PagerTracker.TAG, String.format(MESSAGE_FORMAT, new Object[]{target}));
    }

    // XOR-decodes the message format with a five-value key.
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            char ch = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[index] = (char) (ch ^ key);
            index++;
        }
        MESSAGE_FORMAT = new String(chars).intern();
    }
}
