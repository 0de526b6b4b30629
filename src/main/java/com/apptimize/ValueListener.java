/*
 * Callback taking the created item and its position, the position boxed as Integer.
 */
package com.apptimize;

/**
 * Hears which position a pager's adapter made an item (a fragment) for.
 */
interface ValueListener {
    void onValueChanged(Object value, Integer position);
}
