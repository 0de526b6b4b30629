/*
 * One mutable field with no synchronization or accessor; null until set and after it is cleared.
 */
package com.apptimize;

/**
 * Holds a result that a delayed task clears.
 */
class ResultHolder {
    Object result;
}
