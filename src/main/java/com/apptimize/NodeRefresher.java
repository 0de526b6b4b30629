/*
 * Handles a reflected call on a ViewGroup. It looks up the group's node in the owning
 * ViewHierarchyHook's factory and queues a NodeRefreshRunnable for it on the hook's dispatcher. A
 * ViewGroup without a node is skipped silently. A target of any other type is logged as a warning,
 * using a format built in the static initializer.
 */
package com.apptimize;

import android.view.ViewGroup;

import java.lang.reflect.Method;

class NodeRefresher extends MethodCallback {
    private final static String MESSAGE_FORMAT;
    final ViewHierarchyHook owner;

    private NodeRefresher(ViewHierarchyHook viewHierarchyHook) {
        this.owner = viewHierarchyHook;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        if (target instanceof ViewGroup) {
            ViewNode node = this.owner.nodeFactory.findNode((ViewGroup) target);
            if (node != null) {
                // The runnable gets this callback and the node, and runs later on the dispatcher
                // instead of inside the hooked call.
                this.owner.dispatcher.queueRunnable(new NodeRefreshRunnable(this, node));
            }
            // This return keeps ViewGroup targets, with or without a node, from reaching the
            // warning below.
            return;
        }
        ApptimizeLog.warning(ViewHierarchyHook.TAG, String.format(MESSAGE_FORMAT, new Object[]{target}));
    }

    /**
     * A package-visible route to the private constructor; the AccessTag only gives it a distinct
     * signature.
     */
    NodeRefresher(ViewHierarchyHook viewHierarchyHook, AccessTag access) {
        this(viewHierarchyHook);
    }

    // XOR-decodes the message format with a five-value key.
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            char ch = chars[index];
            int key;
            // The key cycles every five characters: index 6 gives 6 % 5 = 1, so key 48.
            switch (index % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[index] = (char) (ch ^ key);
            index++;
        }
        MESSAGE_FORMAT = new String(chars).intern();
    }
}
