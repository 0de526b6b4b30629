/*
 * Keeps one node per view and builds nodes on demand while the mirrored tree is walked.
 * AdapterViews get an AdapterViewNode and every other view a ViewTracker; either way the node is
 * registered before it refreshes. The factory also carries the shared helpers (property registry,
 * dispatcher, change applier, PagerTracker) that nodes reach through it. findNode and create lock
 * on the factory, so a lookup never sees a half-made entry.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes and keeps the nodes of the mirrored view tree by their views, and hands them what they work
 * with: the property registry, the dispatcher and the change applier.
 */
class ViewNodeFactory {
    /**
     * WeakHashMap keys are weak, so an entry goes once its view is otherwise unreachable; lookups
     * use the view's equals and hashCode.
     */
    private final Map<View, ViewNode> nodes = new WeakHashMap<>();
    private final ViewHandlerRegistry registry;
    private final ActivityDispatcher dispatcher;
    private final ChangeApplier changeApplier;
    private final PagerTracker fragmentObserver;

    ViewNodeFactory(ClassLoader loader, ViewHandlerRegistry registry, ActivityDispatcher dispatcher,
                    ChangeApplier changeApplier, ConfigHolder env) {
        this.registry = registry;
        this.dispatcher = dispatcher;
        this.changeApplier = changeApplier;
        // PagerTracker is given this factory and the class loader when the factory is built, so it
        // is made once per factory.
        this.fragmentObserver = new PagerTracker(this, loader);
    }

    synchronized ViewNode findNode(View view) {
        return nodes.get(view);
    }

    /** A ViewStub stands for a view that is not there yet. */
    boolean accepts(View view) {
        return !(view instanceof ViewStub);
    }

    /** The view's node under the parent: an existing one is moved there and its children collected anew. */
    synchronized ViewNode create(View view, ViewHierarchyItem parent, int index) {
        // A view seen before keeps its node: it is moved to the new parent and index and its
        // children are gathered again, rather than being replaced.
        ViewNode node = nodes.get(view);
        if (node != null) {
            node.update(parent, index);
            node.replaceChildren();
            return node;
        }
        node = view instanceof AdapterView
                ? new AdapterViewNode((AdapterView<?>) view, parent, index, this)
                : new ViewTracker(view, parent, index, this);
        // The node is put in the map before refresh, so a findNode for this view made during
        // refresh already returns it.
        nodes.put(view, node);
        node.refresh();
        return node;
    }

    ViewHandlerRegistry getResolver() {
        return registry;
    }

    ActivityDispatcher getDispatcher() {
        return dispatcher;
    }

    ChangeApplier getChangeApplier() {
        return changeApplier;
    }

    PagerTracker getFragmentObserver() {
        return fragmentObserver;
    }
}
