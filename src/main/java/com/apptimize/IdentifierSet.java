package com.apptimize;

import java.util.TreeSet;

/**
 * Sorted set holding the owner's id and the current provider id.
 */
class IdentifierSet extends TreeSet {
    final Thread unsigned;

    IdentifierSet(Thread owner) {
        unsigned = owner;
        add(unsigned.getId());
        add(Thread.currentThread().getId());
    }
}
