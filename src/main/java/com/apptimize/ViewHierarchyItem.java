/*
 * Lets window roots and view nodes both serve as parents that children take routes and rules from.
 */
package com.apptimize;

import java.util.List;

/**
 * A parent in the mirrored view tree: the route down to it, and the state its children resolve from.
 */
interface ViewHierarchyItem {
    ViewState getResolver();

    List<ParamMap> getRoutes();
}
