package com.apptimize;

class ModelRefresher extends DebugFlags {
    final Refresher refresher;

    ModelRefresher(Refresher refresher) {
        this.refresher = refresher;
    }

    @Override
    public void run() {
        refresher.refresh();
    }
}
