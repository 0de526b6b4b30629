/*
 * Hands Activity lifecycle listeners straight to the Application. For window listeners, it
 * installs method hooks on Fragment that fan each hooked call out to every registered listener.
 * The hooks are installed when the first window listener is added, and later listeners are reached
 * through the shared list. That list is copy-on-write, so iteration inside a hook tolerates
 * concurrent adds.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the app's Activity lifecycle, and its fragments' views as hooks on Fragment see them, to the
 * SDK's listeners.
 */
class LifecycleRegistry {
    static final String TAG = LifecycleRegistry.class.getSimpleName();

    private final Application application;
    final List<WindowListener> windowListeners = new CopyOnWriteArrayList<>();

    LifecycleRegistry(Application application) {
        this.application = application;
    }

    void addListener(Application.ActivityLifecycleCallbacks listener) {
        application.registerActivityLifecycleCallbacks(listener);
    }

    void addListener(WindowListener listener) {
        if (windowListeners.isEmpty()) {
            hookFragments();
        }
        windowListeners.add(listener);
    }

    private void hookFragments() {
        MethodCallback callback = new MethodCallback() {
            @Override
            public void invoke(Method method, Object target, Object[] args, Object result) {
                Fragment fragment = (Fragment) target;
                for (WindowListener listener : windowListeners) {
                    // Calls are told apart by method name: onResume maps to shown and onPause to
                    // hidden. Anything else is the performCreateView hook, whose return value is
                    // the created View passed to onContentChanged.
                    if (method.getName().equals("onResume")) {
                        listener.onShown(fragment);
                    } else if (method.getName().equals("onPause")) {
                        listener.onHidden(fragment);
                    } else {
                        Activity activity = fragment.getActivity();
                        listener.onActivity(fragment, activity);
                        listener.onContentChanged(fragment, (View) result);
                    }
                }
            }
        };
        try {
            SdkFlags.registerIfNotHooked(Fragment.class.getMethod("onResume"), callback);
            SdkFlags.registerIfNotHooked(Fragment.class.getMethod("onPause"), callback);
            // performCreateView is looked up with getDeclaredMethod because it is not public and
            // getMethod would not find it; a missing method skips every registration after it.
            SdkFlags.registerIfNotHooked(Fragment.class.getDeclaredMethod("performCreateView",
                    LayoutInflater.class, ViewGroup.class, Bundle.class), callback);
        } catch (NoSuchMethodException e) {
            ApptimizeLog.debug(TAG, e.toString());
        }
    }
}
