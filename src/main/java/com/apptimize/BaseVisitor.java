/*
 * Funnels each of the eight typed visit overloads into the single abstract visit(ConfigNode) hook
 * and returns true from each, so a subclass handles every record kind through one method.
 */
package com.apptimize;

/**
 * A helper base class for {@link RecordVisitor}s.
 * <p>
 * Defines all the {@link RecordVisitor#visit} methods to call
 *  {@link BaseVisitor#visit(ConfigNode)} and return <code>true</code>.
 */
public abstract class BaseVisitor implements RecordVisitor {
    /**
     * The one method a subclass must write; every typed overload below ends up here.
     */
    public abstract void visit(ConfigNode record);
    
    @Override
    public boolean visit(MetadataModel metadata) {
        // The cast picks the ConfigNode overload; without it the call would resolve to this same
        // method and recurse until the stack overflows.
        visit((ConfigNode) metadata);
        return true;
    }

    @Override
    public boolean visit(ExperimentRecord experiment) {
        visit((ConfigNode) experiment);
        return true;
    }

    @Override
    public boolean visit(HashBucketConfig hashBucketConfig) {
        visit((ConfigNode) hashBucketConfig);
        return true;
    }

    @Override
    public boolean visit(AppConfig appConfig) {
        visit((ConfigNode) appConfig);
        return true;
    }

    @Override
    public boolean visit(VariantRecord variant) {
        visit((ConfigNode) variant);
        return true;
    }

    @Override
    public boolean visit(TriggerAction action) {
        visit((ConfigNode) action);
        return true;
    }

    @Override
    public boolean visit(EventItem item) {
        visit((ConfigNode) item);
        return true;
    }

    @Override
    public boolean visit(Rule rule) {
        visit((ConfigNode) rule);
        return true;
    }
}
