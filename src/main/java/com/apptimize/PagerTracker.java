/*
 * Hooks two androidx pager methods by reflection, through the class loader it is given. It holds
 * the state that both callbacks reach through their owner field: the node factory and its
 * dispatcher, a weak map from items to positions, and the listeners. Listeners added with register
 * hear every later position the adapter callback records.
 */
package com.apptimize;

import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's pagers through hooks: the position each fragment was made for (told to its
 * listeners), and the pager's node refreshed when it moves to another page.
 */
class PagerTracker {
    static final String TAG = PagerTracker.class.getSimpleName();
    private static final String PAGER = "androidx.viewpager.widget.ViewPager";
    private static final String PAGER_ADAPTER = "androidx.viewpager.widget.PagerAdapter";

    final ViewNodeFactory nodeFactory;
    final ActivityDispatcher dispatcher;
    /**
     * Weak keys let items be collected once the pager drops them, and the synchronized wrapper
     * puts each access under one lock.
     */
    final Map<Object, Integer> values = Collections.synchronizedMap(new WeakHashMap<Object, Integer>());
    /**
     * Copy-on-write, so the callback's iteration sees a fixed snapshot while register adds
     * listeners.
     */
    final List<ValueListener> listeners = new CopyOnWriteArrayList<>();

    PagerTracker(ViewNodeFactory nodeFactory, ClassLoader loader) {
        this.nodeFactory = nodeFactory;
        this.dispatcher = nodeFactory.getDispatcher();
        try {
            // The adapter is hooked first, so if its class or method is missing, the throw skips
            // the pager hook as well.
            SdkFlags.registerIfNotHooked(loader.loadClass(PAGER_ADAPTER).getMethod("instantiateItem", ViewGroup.class, int.class),
                    new PagerItemInstantiatedCallback(this));
            SdkFlags.registerIfNotHooked(loader.loadClass(PAGER).getMethod("setCurrentItem", int.class),
                    new PagerItemCallback(this));
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // Without the androidx pager classes, no hooks are registered and the tracker only
            // keeps its listeners.
            ApptimizeLog.debug(TAG, e.toString());
        }
    }

    void register(ValueListener listener) {
        listeners.add(listener);
    }
}
