package com.apptimize;

import java.util.TreeSet;

/**
 * Sorted set holding the owner's id and the current provider id.
 */
class IdentifierSet extends TreeSet {
    final IdOwner unsigned;

    IdentifierSet(IdOwner owner) {
        unsigned = owner;
        add(unsigned.getId());
        add(IdProvider.shared.current().getId());
    }
}
