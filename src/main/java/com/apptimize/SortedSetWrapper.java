/*
 * TreeSet subclass with raw element type that also keeps a Thread given at construction.
 */
package com.apptimize;

import java.util.TreeSet;

class SortedSetWrapper extends TreeSet {

    final Thread outer;

    SortedSetWrapper(Thread outer) {
        this.outer = outer;
    }

}
