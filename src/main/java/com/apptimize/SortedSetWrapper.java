package com.apptimize;

import java.util.TreeSet;

class SortedSetWrapper extends TreeSet {

    final SortedSetOwner outer;

    SortedSetWrapper(SortedSetOwner outer) {
        this.outer = outer;
    }

}
