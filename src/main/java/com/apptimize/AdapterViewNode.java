/*
 * Builds the child nodes of an AdapterView from its on-screen rows, giving each the adapter
 * position of the item it shows rather than its row index.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * The node of an AdapterView: its children are its items, indexed by their adapter position, so that
 * a rule follows an item and not the row that shows it.
 */
class AdapterViewNode extends ViewTracker {
    private final ViewNodeFactory factory;

    AdapterViewNode(AdapterView<?> view, ViewHierarchyItem source, Integer index, ViewNodeFactory factory) {
        super(view, source, index, factory);
        this.factory = factory;
    }

    @Override
    protected List<ViewNode> collectChildren() {
        List<ViewNode> children = new ArrayList<>();
        // The view is held through a reference that can be cleared; once it is gone, the node has
        // no children.
        AdapterView<?> view = (AdapterView<?>) getViewRef().get();
        if (view == null) {
            return children;
        }
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (factory.accepts(child)) {
                // Rows are recycled, so the index is the first visible position plus the row: with
                // position 20 at the top, row 3 gets 23. Rows the factory rejects are skipped
                // without shifting the others' positions.
                children.add(factory.create(child, this, view.getFirstVisiblePosition() + i));
            }
        }
        return children;
    }
}
