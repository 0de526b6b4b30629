package com.apptimize;

import java.util.TreeSet;

/**
 * Sorted set holding the owner's id and the current provider id.
 */
class IdentifierSet extends TreeSet {
    final Thread owner;

    IdentifierSet(Thread owner) {
        this.owner = owner;
        add(owner.getId());
        add(Thread.currentThread().getId());
    }
}
