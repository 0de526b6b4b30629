package com.apptimize;

/**
 * Lets a subclass handle every record type in one place. Each typed visit casts its node to
 * ConfigNode, forwards it to the single abstract visit(ConfigNode) and returns that boolean
 * unchanged.
 */
public abstract class RecordVisitorAdapter implements RecordVisitor {

    /**
     * Receives all eight record types. Its return value goes straight back to the caller of the
     * typed visit.
     */
    public abstract boolean visit(ConfigNode node);

    @Override
    public boolean visit(MetadataModel node) {
        return visit((ConfigNode) node);
    }


    @Override
    public boolean visit(ExperimentRecord node) {
        return visit((ConfigNode) node);
    }

    @Override
    public boolean visit(HashBucketConfig node) {
        return visit((ConfigNode) node);
    }

    @Override
    public boolean visit(AppConfig node) {
        return visit((ConfigNode) node);
    }

    @Override
    public boolean visit(VariantRecord node) {
        return visit((ConfigNode) node);
    }

    @Override
    public boolean visit(TriggerAction node) {
        return visit((ConfigNode) node);
    }

    @Override
    public boolean visit(EventItem node) {
        return visit((ConfigNode) node);
    }

    @Override
    public boolean visit(Rule node) { return visit((ConfigNode) node); }
}
