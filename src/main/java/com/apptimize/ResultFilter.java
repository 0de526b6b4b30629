/*
 * Decides which keys StateStore.getResults includes. ALL is a shared, stateless instance that
 * accepts every key.
 */
package com.apptimize;

/** Chooses the results that StateStore.getResults hands out. */
abstract class ResultFilter {
    private static final ResultFilter ALL = new ResultFilter() {
        @Override
        boolean accept(String key) {
            return true;
        }
    };

    static ResultFilter all() {
        return ALL;
    }

    abstract boolean accept(String key);
}
