package com.apptimize;

/**
 * A mutable integer wrapper without thread-safety.
 */
class Counter {
    private int count = 0;

    private Counter() {}
}
