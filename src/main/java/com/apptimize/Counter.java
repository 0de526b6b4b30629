package com.apptimize;

/**
 * A mutable integer wrapper without thread-safety.
 */
class Counter {
    private int count = 0;

    Counter() {}

    void increment() {
        count++;
    }
}
