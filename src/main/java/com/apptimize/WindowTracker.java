/*
 * Hooks Dialog.show, both four-argument PopupWindow show methods and the dismiss methods of both
 * classes through SdkFlags.registerIfNotHooked, so each hooked call reaches the handlers added
 * with addHandler. Show calls go to a DialogCallback or PopupWindowCallback that holds this
 * tracker. Both dismiss hooks share one callback that hands every handler a ValueHolder of the
 * dismissed window. Handlers can be added at any time, because each dispatch walks a snapshot of
 * the list.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupWindow;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its handlers, through hooks, when a Dialog or a PopupWindow is shown and dismissed.
 */
class WindowTracker {
    static final String TAG = WindowTracker.class.getSimpleName();

    /**
     * Copy-on-write list: a hook loop walks a snapshot, so a handler added during a dispatch is
     * first called on the next hooked call.
     */
    final List<ActionHandler> handlers = new CopyOnWriteArrayList<>();

    WindowTracker(ActivityDispatcher dispatcher, ConfigHolder env) {
        MethodCallback dismissed = new MethodCallback() {
            @Override
            public void invoke(Method method, Object target, Object[] args) {
                for (ActionHandler handler : handlers) {
                    // The hooked call's target, the window being dismissed, goes in with a null
                    // second value, and each handler gets a fresh holder.
                    handler.handle(new ValueHolder(target, null));
                }
            }
        };
        // The lookups run in order, so if one getMethod throws, the registrations after it are
        // skipped and only the warning below is logged.
        try {
            SdkFlags.registerIfNotHooked(Dialog.class.getMethod("show"), new DialogCallback(this));
            SdkFlags.registerIfNotHooked(PopupWindow.class.getMethod("showAsDropDown",
                    View.class, int.class, int.class, int.class), new PopupWindowCallback(this));
            SdkFlags.registerIfNotHooked(PopupWindow.class.getMethod("showAtLocation",
                    View.class, int.class, int.class, int.class), new PopupWindowCallback(this));
            SdkFlags.registerIfNotHooked(Dialog.class.getMethod("dismiss"), dismissed);
            SdkFlags.registerIfNotHooked(PopupWindow.class.getMethod("dismiss"), dismissed);
        } catch (NoSuchMethodException e) {
            ApptimizeLog.warning(TAG, e.toString(), e);
        }
    }

    void addHandler(ActionHandler handler) {
        handlers.add(handler);
    }
}
