package com.apptimize;

/**
 * Forwards transition records to the listener while the decider allows it.
 */
class EventRecordHandler extends EventVisitor {

    private final SettingsBuilder listener;
    private ExposureDecider decider;

    public EventRecordHandler(SettingsBuilder listener) {
        this.listener = listener;
    }

    @Override
    public boolean visit(AppConfig value) {
        if (decider.peek()) {
            listener.addParameters(value.getTargeting());
        }
        return true;
    }

    static ExposureDecider setDecider(EventRecordHandler handler, ExposureDecider decider) {
        handler.decider = decider;
        return decider;
    }

}
