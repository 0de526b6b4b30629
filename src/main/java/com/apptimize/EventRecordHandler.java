package com.apptimize;

/**
 * Adds the targeting of each app config to the settings builder while the decider allows it.
 */
class EventRecordHandler extends EventVisitor {

    private final SettingsBuilder settingsBuilder;
    private ExposureDecider decider;

    public EventRecordHandler(SettingsBuilder settingsBuilder) {
        this.settingsBuilder = settingsBuilder;
    }

    @Override
    public boolean visit(AppConfig value) {
        if (decider.peek()) {
            settingsBuilder.addParameters(value.getTargeting());
        }
        return true;
    }

    static ExposureDecider setDecider(EventRecordHandler handler, ExposureDecider decider) {
        handler.decider = decider;
        return decider;
    }

}
