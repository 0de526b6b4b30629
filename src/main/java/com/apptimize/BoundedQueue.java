/*
 * Keeps at most capacity items in arrival order, evicting the oldest on overflow. Both methods
 * synchronize on the queue.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds up to a fixed number of items, dropping the oldest when full; drain() hands them all out in order.
 */
class BoundedQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<>();

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        // Capacity must be at least 1: with 0, this test matches the empty deque and removeFirst
        // throws.
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    synchronized List<T> drain() {
        // Copying and clearing happen under one lock, so an add can never slip in between and be
        // lost.
        List<T> all = new ArrayList<>(items);
        items.clear();
        return all;
    }
}
