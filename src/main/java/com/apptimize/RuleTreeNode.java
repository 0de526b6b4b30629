/*
 * Builds a tree of pending change items keyed by a path of ParamMap steps. create makes a root,
 * and assign stores the items on the node where the path ends or hands the path on to the node's
 * ViewState. Each node remembers the version of the items it holds. tryUpdateVersion drops items
 * of another version and prunes the children for the new one. The static getters expose a node's
 * fields to the code that walks the tree.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class RuleTreeNode {
    private ViewState children;
    private List<ChangeItem> pendingItems;
    private ParamMap key;
    private int version;
    private static final String[] encodedStrings;

    public RuleTreeNode(ParamMap key) {
        this.key = key;
        this.pendingItems = new ArrayList();
        this.children = ViewState.create();
    }

    /**
     * Starting at index 0 means an empty path stores the items on this new root itself.
     */
    public static RuleTreeNode create(List<ParamMap> path, List<ChangeItem> items, ParamMap key, int version) {
        RuleTreeNode node = new RuleTreeNode(key);
        node.assign(path, items, 0, version);
        return node;
    }

    /**
     * With DebugFlags.controlFlag false, every item id is logged. Items of a newer version then
     * replace the pending list, while items of the same or an older version are appended to it.
     */
    private void storeItems(List<ChangeItem> items, int version) {
        boolean once = DebugFlags.controlFlag;
        SessionLogger.log(encodedStrings[0], version);
        for(ChangeItem item : items) {
            SessionLogger.log(encodedStrings[1], item.getId());
            if (once) {
                break;
            }
        }
        if(this.version < version) {
            this.pendingItems = new ArrayList(items);
            if (!once) {
                return;
            }
        }
        this.pendingItems.addAll(items);
    }

    /**
     * storeItems runs before this.version is updated, because it compares the incoming version
     * with the node's old one to choose between replacing and appending.
     */
    public void assign(List<ParamMap> path, List<ChangeItem> items, int index, int version) {
        if(index == path.size()) {
            storeItems(items, version);
            this.version = version;
            if (!DebugFlags.controlFlag) {
                return;
            }
        }
        this.children.assign(path, items, index, version);
    }

    /**
     * With DebugFlags.controlFlag false, a version different from the node's clears its pending
     * items. children.prune is called before isNew is consulted, so it always runs, and the node
     * takes the version when prune or the match returns true.
     */
    public boolean tryUpdateVersion(int version) {
        boolean once = DebugFlags.controlFlag;
        boolean isNew = false;
        checkVersion: {
            if(version == this.version) {
                isNew = true;
                if (!once) {
                    break checkVersion;
                }
                DebugFlags.controlFlag = !DebugFlags.controlFlag;
            }

            if(!this.pendingItems.isEmpty()) {
                this.pendingItems = new ArrayList();
            }
        }
        boolean updated = this.children.prune(version) || isNew;
        if (updated) {
            this.version = version;
        }
        return updated;
    }

    static int getVersion(RuleTreeNode node) {
        return node.version;
    }

    static List getPendingItems(RuleTreeNode node) {
        return node.pendingItems;
    }

    static ParamMap getKey(RuleTreeNode node) {
        return node.key;
    }

    static ViewState getChildren(RuleTreeNode node) {
        return node.children;
    }

    static {
        String[] temp = { "", "" };
        // each entry is XOR-decoded with a repeating five-value key
        for(int m = 0; m < temp.length; m++) {
            char[] c = temp[m].toCharArray();
            int v0 = 0;
            while (v0 < c.length) {
                c[v0] = ((char)(c[v0] ^ ((char)(v0 % 5 != 0 ? (v0 % 5 != 1 ? (v0 % 5 != 2 ? (v0 % 5 != 3 ? 107 : 38) : 120) : 86) : 108))));
                ++v0;
            }
            temp[m] = new String(c).intern();
        }
        encodedStrings = temp;
    }

}
