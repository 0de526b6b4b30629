/*
 * The contract every node of the mirrored view tree keeps, whichever class implements it. A node
 * is a parent in turn, so its children resolve their route and state from it. ViewNodeFactory
 * creates nodes, calls refresh on new ones, and calls update and then replaceChildren on ones it
 * finds again.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One view of the mirrored view tree.
 */
interface ViewNode extends ViewHierarchyItem {
    /** Resolves the state again and collects the children anew. */
    void refresh();

    /** Moves the node under another parent or index, and resolves its state again. */
    void update(ViewHierarchyItem source, Integer index);

    void detach();

    /** Resolves the state again and applies what changed. */
    void updateState();

    JSONObject toJson() throws JSONException;

    void replaceChildren();

    void collectNodes(Set<ViewHierarchyItem> set);

    ViewState getState();

    void updateTree(boolean update, Set<ViewHierarchyItem> allowed);

    void applyShowChanges();

    void applyHideChanges();

    /** The app called a hooked setter of the binding's property on the view. */
    void recordHook(ViewBinding binding, Method method);
}
