/*
 * Builds the EventDatabaseHelper from the stored context, store type and executor the first time
 * get is called, then returns that same instance on later calls.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Creates the EventDatabaseHelper on first use.
 */
final class LazyEventDatabaseProvider implements EventDatabaseProvider {

    private final Context context;
    private final StoreType dbType;
    private final ThreadPoolExecutor threadPoolExecutor;
    private EventDatabaseHelper instance;

    LazyEventDatabaseProvider(Context context, StoreType dbType, ThreadPoolExecutor threadPoolExecutor) {
        this.context = context;
        this.dbType = dbType;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    /**
     * Synchronized so concurrent first calls construct only one helper; every call takes the lock,
     * including after the helper exists.
     */
    @Override
    synchronized public EventDatabaseHelper get() {
        if (instance == null) {
            instance = new EventDatabaseHelper(context, dbType, threadPoolExecutor);
        }
        return instance;
    }

}
