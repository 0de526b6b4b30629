package com.apptimize;

/**
 * Passes each record through unchanged.
 */
class ScrollRecordHandler extends StateStack<ScrollRecord, ScrollRecord> {

    public ScrollRecordHandler() {
        super(ScrollRecord.class, null);
    }

    @Override
    protected ScrollRecord transform(ScrollRecord value) {
        return value;
    }

}
