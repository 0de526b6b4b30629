/*
 * Roots one window's mirrored view tree, for an Activity, a popup or a fragment's view. Each root
 * gets its id from the shared ViewState at construction and holds its window's view weakly. Its
 * route element starts the routes of the window's views, and the list of calls it keeps starts
 * with that same element. bindState resolves the root's rule state and builds or refreshes the
 * tree through the ViewNodeFactory, and toJson serializes that tree under the id.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The root of one window's mirrored view tree: an Activity, a popup or a fragment's view. Its route
 * element starts the routes of the window's views, and it keeps the calls that tell the client the
 * window is shown.
 */
class WindowRoot implements ViewHierarchyItem {
    // The kinds and keys are hidden strings, like the rest of the code's.
    private static final String ACTIVITY = "";
    private static final String POPUP = "";
    private static final String FRAGMENT = "";
    private static final String ID = "";
    private static final String TREE = "";

    /**
     * Drawn from the shared id source once, when the root is built.
     */
    private final Integer id;
    private final ParamMap route;
    /**
     * Held weakly so the root doesn't keep a closed window's views alive.
     */
    private final WeakReference<View> root;
    private final ViewNodeFactory factory;
    /**
     * Copy-on-write, so readers of getViewIds can iterate while addCall appends.
     */
    private final List<ParamMap> calls = new CopyOnWriteArrayList<>();
    /**
     * Stays empty until bindState, so nodes made earlier find no rules.
     */
    private ViewState state = ViewState.empty();
    private ViewNode rootNode;

    private WindowRoot(ParamMap route, View root, ViewState ids, ViewNodeFactory factory) {
        this.id = ids.nextId();
        this.route = route;
        this.root = new WeakReference<>(root);
        this.factory = factory;
        // The window's own route element is always the first call.
        calls.add(route);
    }

    static WindowRoot create(Activity activity, ViewState ids, ViewNodeFactory factory) {
        return new WindowRoot(ViewPathFactory.create(ACTIVITY, activity.getClass(), null, null),
                WindowGeometry.findRootView(activity), ids, factory);
    }

    static WindowRoot create(ValueHolder popup, Activity activity, View decor, ViewState ids, ViewNodeFactory factory) {
        return new WindowRoot(ViewPathFactory.create(POPUP, popup.getValue().getClass(), activity.getClass(), null),
                decor, ids, factory);
    }

    static WindowRoot create(Object fragment, View fragmentView, Integer parentId, ViewState ids, ViewNodeFactory factory) {
        // A fragment's parentId becomes the index of its route element.
        return new WindowRoot(ViewPathFactory.create(FRAGMENT, fragment.getClass(), null, parentId), fragmentView, ids, factory);
    }

    /** Resolves the window from the rules and brings its tree up to date, which applies their changes. */
    void bindState(ViewState rules) {
        // Nothing is done once the view has been collected; state and tree stay as they were.
        View view = root.get();
        if (view == null) {
            return;
        }
        // A fresh, empty override map, so rule values are read from the root view as it now is.
        state = rules.resolve(route, new ViewValueSource(factory.getResolver(), view,
                new HashMap<ViewBinding<?, ?, ?>, Object>()));
        // The root view sits at index 0 under this root; a root seen before keeps its node and
        // gets its children gathered again.
        rootNode = factory.create(view, this, 0);
    }

    /** A call of the window (a fragment shown in it), which the client is told at once. */
    void addCall(ParamMap call, ApptimizeClient client) {
        // Appended before the client is told, so the list already holds the call during
        // notifyShown.
        calls.add(call);
        client.notifyShown(Collections.singletonList(call));
    }

    /**
     * Returns the live list, not a copy, so callers see calls added later.
     */
    List<ParamMap> getViewIds() {
        return calls;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(ID, id);
            // An unbound root serializes an empty tree; a JSONException is logged and the object
            // is returned with whatever was already put.
            json.put(TREE, rootNode == null ? new JSONObject() : rootNode.toJson());
        } catch (JSONException e) {
            ApptimizeLog.warning(ViewTracker.TAG, e.toString(), e);
        }
        return json;
    }

    @Override
    public ViewState getResolver() {
        return state;
    }

    @Override
    public List<ParamMap> getRoutes() {
        // A fresh one-element list each call, so a caller can change it without touching the root.
        List<ParamMap> routes = new ArrayList<>();
        routes.add(route);
        return routes;
    }
}
