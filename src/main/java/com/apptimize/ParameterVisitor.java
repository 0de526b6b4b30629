/*
 * Copies each visited record into a shared MetadataModel and hands app targeting to a settings
 * builder. Experiments go only to items, so items keeps the visit order of experiments and
 * variants together. Trigger actions receive the events collection that event items fill, so what
 * an action sees depends on which event items were visited before it.
 */
package com.apptimize;

class ParameterVisitor extends EventVisitor
{
    final SettingsBuilder sdkParametersBuilder;
    final MetadataModel config;
    
    ParameterVisitor(final MetadataModel config, final SettingsBuilder sdkParametersBuilder) {
        this.sdkParametersBuilder = sdkParametersBuilder;
        this.config = config;
    }
    
    @Override
    public boolean visit(final VariantRecord variant) {
        // A repeated variant id replaces the map entry, but both lists get another copy.
        this.config.entriesById.put(variant.getId(), variant);
        this.config.entries.add(variant);
        this.config.items.add(variant);
        return true;
    }
    
    @Override
    public boolean visit(final ExperimentRecord experiment) {
        this.config.items.add(experiment);
        return true;
    }
    
    @Override
    public boolean visit(final TriggerAction triggerAction) {
        triggerAction.onRulesChanged(this.config.events);
        return true;
    }
    
    @Override
    public boolean visit(final EventItem item) {
        this.config.events.add(item.getEntry());
        return true;
    }
    
    @Override
    public boolean visit(final AppConfig appConfig) {
        this.sdkParametersBuilder.addParameters(appConfig.getTargeting());
        return true;
    }
}
