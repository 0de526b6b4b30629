/*
 * Delays a call to refresh on the given Store until this task runs.
 */
package com.apptimize;

class ModelRefresher extends DebugFlags {
    final Store refresher;

    ModelRefresher(Store refresher) {
        this.refresher = refresher;
    }

    @Override
    public void run() {
        refresher.refresh();
    }
}
