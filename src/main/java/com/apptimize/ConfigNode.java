/*
 * A node of the metadata tree: accept lets a visitor handle the node, and getChildren gives its
 * child nodes.
 */
package com.apptimize;

import java.util.List;

/**
 * A node of the metadata tree: it hands itself to a {@link RecordVisitor} and lists its children.
 */
public interface ConfigNode {
    boolean accept(RecordVisitor visitor);

    List<ConfigNode> getChildren();
}
