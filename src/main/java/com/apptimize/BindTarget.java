/*
 * Interface for objects synced across processes by value, with refresh, pause and destroy hooks.
 */
package com.apptimize;

/**
 * An object whose state is kept the same in every app process: its value is what the processes compare.
 */
interface BindTarget {
    long getValue();

    void refresh();

    void onPause();

    void onDestroy();
}
