/*
 * Holds the visual-change rules as a tree keyed by route element and works out the rules that
 * reach one view. The root from create() keeps the tree in children, hands out ids through nextId,
 * and replaces the rules through update. A view's state comes from resolve: it is the list of rule
 * nodes whose key matched the view's route element, found both at the root and below the nodes
 * that matched the parent. A state's rule nodes supply the change items for the view, and its
 * children resolve against the nodes below them in turn.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The visual-change rules by view route, and what one view resolves from them. The root
 * ({@link #create()}) keeps the rules as a tree of route elements ({@link RuleTreeNode} nodes) and
 * hands out ids. A view's state is the rule nodes that its route reached: their change items apply
 * to the view, and the view's children resolve from below them.
 */
class ViewState {
    /**
     * Top level of the rule tree, one node per distinct first route element; it is only filled in
     * on the root.
     */
    private final Map<ParamMap, RuleTreeNode> children = new HashMap<>();
    /**
     * The rule nodes this state's route reached; empty for the root and for empty().
     */
    private final List<RuleTreeNode> matched;
    /**
     * Null for empty() and 0 for create(); update increments it, so update needs a root from
     * create(), since a null Integer can't be unboxed.
     */
    private Integer version;
    private int lastId;

    private ViewState(List<RuleTreeNode> matched, Integer version) {
        this.matched = matched;
        this.version = version;
    }

    static ViewState create() {
        return new ViewState(Collections.<RuleTreeNode>emptyList(), 0);
    }

    static ViewState empty() {
        return new ViewState(Collections.<RuleTreeNode>emptyList(), null);
    }

    /**
     * Ids start at 1 and rise by one for each call on the same state; the lock keeps two callers
     * from getting the same id.
     */
    synchronized Integer nextId() {
        return ++lastId;
    }

    /** Replaces the rules with the change items of these events. */
    synchronized void update(List<Event> events) {
        // Every event's path is stamped with the new version, then prune drops whatever this round
        // didn't reach.
        version++;
        for (Event event : events) {
            assign(event.getPath(), event.handlers, 0, version);
        }
        prune(version);
    }

    /**
     * Walks one path down the tree. Example: path [a, b, c] with no child under a creates one
     * RuleTreeNode for a that holds the rest, [b, c]; if a already exists, the child continues the
     * walk at index 1. An empty path adds nothing.
     */
    void assign(List<ParamMap> path, List<ChangeItem> items, int index, int version) {
        if (index == path.size()) {
            return;
        }
        ParamMap key = path.get(index);
        RuleTreeNode child = children.get(key);
        if (child == null) {
            children.put(key, RuleTreeNode.create(path.subList(index + 1, path.size()), items, key, version));
        } else {
            child.assign(path, items, index + 1, version);
        }
    }

    /** Drops the rule nodes that the given version no longer holds; true while any is left. */
    boolean prune(int version) {
        // Removing through the iterator keeps the map's iteration valid while entries go.
        boolean current = false;
        for (Iterator<RuleTreeNode> it = children.values().iterator(); it.hasNext(); ) {
            if (it.next().tryUpdateVersion(version)) {
                current = true;
            } else {
                it.remove();
            }
        }
        return current;
    }

    /** The state of a child whose route element is given; values the rules ask for come from the source. */
    ViewState resolve(ParamMap route, ValueSource values) {
        // Root-level rules are checked so a route can start a match at any depth, and each matched
        // parent node adds its own subtree; the result has the same version and an empty children
        // map.
        List<RuleTreeNode> found = new ArrayList<>();
        collect(children, route, values, found);
        for (RuleTreeNode node : matched) {
            collect(RuleTreeNode.getChildren(node).children, route, values, found);
        }
        return new ViewState(found, version);
    }

    /**
     * A rule counts when countMatching returns a value of zero or more; a negative value means no
     * match.
     */
    private static void collect(Map<ParamMap, RuleTreeNode> rules, ParamMap route, ValueSource values,
                                List<RuleTreeNode> found) {
        for (Map.Entry<ParamMap, RuleTreeNode> rule : rules.entrySet()) {
            if (rule.getKey().countMatching(route, values) >= 0) {
                found.add(rule.getValue());
            }
        }
    }

    /** True when no rule reaches the view. */
    boolean isSettled() {
        return matched.isEmpty();
    }

    /**
     * Gathers the pending items of every matched node, in matched order; duplicates across nodes
     * are kept.
     */
    Collection<ChangeItem> getDependencies() {
        List<ChangeItem> items = new ArrayList<>();
        for (RuleTreeNode node : matched) {
            items.addAll(RuleTreeNode.getPendingItems(node));
        }
        return items;
    }

    /**
     * The same items, keeping only the property changes.
     */
    List<PropertyChange> getProperties() {
        List<PropertyChange> changes = new ArrayList<>();
        for (ChangeItem item : getDependencies()) {
            if (item instanceof PropertyChange) {
                changes.add((PropertyChange) item);
            }
        }
        return changes;
    }

    Integer getVersion() {
        return version;
    }
}
