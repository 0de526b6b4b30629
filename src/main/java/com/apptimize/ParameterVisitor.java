package com.apptimize;

class ParameterVisitor extends EventVisitor
{
    final Loader sdkParametersBuilder;
    final ExperimentConfig3 config;
    
    ParameterVisitor(final ExperimentConfig3 config, final Loader sdkParametersBuilder) {
        this.sdkParametersBuilder = sdkParametersBuilder;
        this.config = config;
    }
    
    @Override
    public boolean visitFeature(final Variant variant) {
        this.config.entriesById.put(variant.getId(), variant);
        this.config.entries.add(variant);
        this.config.items.add(variant);
        return true;
    }
    
    @Override
    public boolean visitSession(final ExperimentConfig experimentConfig) {
        this.config.items.add(experimentConfig);
        return true;
    }
    
    @Override
    public boolean visitEvent(final TriggerAction triggerAction) {
        triggerAction.addTo(this.config.events);
        return true;
    }
    
    @Override
    public boolean visitText(final TextItem textItem) {
        this.config.events.add(textItem.getEntry());
        return true;
    }
    
    @Override
    public boolean visitParameter(final AppConfig appConfig) {
        this.sdkParametersBuilder.addParameters(appConfig.getParameters());
        return true;
    }
}
