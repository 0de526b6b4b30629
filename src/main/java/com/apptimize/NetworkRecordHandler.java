package com.apptimize;

/**
 * Passes each record through unchanged.
 */
class NetworkRecordHandler extends StateStack<NetworkRecord, NetworkRecord> {

    public NetworkRecordHandler() {
        super(NetworkRecord.class, null);
    }

    @Override
    protected NetworkRecord transform(NetworkRecord value) {
        return value;
    }

}
