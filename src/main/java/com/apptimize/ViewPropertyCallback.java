/*
 * Attached to a View method for one ViewBinding. When the method is called on a View that the
 * ViewNodeFactory knows, it records the binding and the invoked method on that view's node. Views
 * without a node are ignored, and targets that are not Views are logged as warnings under the
 * class's simple name.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

public class ViewPropertyCallback extends MethodCallback {
    private static final String MESSAGE_FORMAT;
    private static final String TAG;
    private Method boundMethod;
    private final ViewNodeFactory factory;
    private final ViewBinding<?, ?, ?> binding;

    public ViewPropertyCallback(ViewNodeFactory factory, ViewBinding binding, Method method) {
        this.factory = factory;
        this.binding = binding;
        this.boundMethod = method;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        if (target instanceof View) {
            ViewNode node = this.factory.findNode((View) target);
            if (node != null) {
                // The method recorded is the one passed to this call, paired with the binding
                // fixed at construction.
                node.recordHook(this.binding, method);
                return;
            }
            return;
        }
        ApptimizeLog.warning(TAG, String.format(MESSAGE_FORMAT, new Object[]{target}));
    }

    // XOR-decodes the message format with a five-value key.
    static {
        // TAG is the class's simple name, ViewPropertyCallback, and it is computed once when the
        // class loads.
        TAG = ViewPropertyCallback.class.getSimpleName();
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            char ch = chars[index];
            int key;
            // The key depends on the position: index 2 gives key 23, and index 9 gives 9 % 5 = 4,
            // the default key 6.
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[index] = (char) (ch ^ key);
            index++;
        }
        MESSAGE_FORMAT = new String(chars).intern();
    }
}
