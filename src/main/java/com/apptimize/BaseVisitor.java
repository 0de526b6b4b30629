package com.apptimize;

/**
 * A helper base class for {@link RecordVisitor}s.
 * <p>
 * Defines all the {@link RecordVisitor#visit} methods to call
 *  {@link BaseVisitor#visit(ConfigNode)} and return <code>true</code>.
 */
public abstract class BaseVisitor implements RecordVisitor {
    public abstract void visit(ConfigNode record);
    
    @Override
    public boolean visit(ExperimentConfig3 changeRecord) {
        visit((ConfigNode) changeRecord);
        return true;
    }

    @Override
    public boolean visit(ScrollRecord scrollRecord) {
        visit((ConfigNode) scrollRecord);
        return true;
    }

    @Override
    public boolean visit(HashBucketConfig gestureRecord) {
        visit((ConfigNode) gestureRecord);
        return true;
    }

    @Override
    public boolean visit(AppConfig transitionRecord) {
        visit((ConfigNode) transitionRecord);
        return true;
    }

    @Override
    public boolean visit(NetworkRecord networkRecord) {
        visit((ConfigNode) networkRecord);
        return true;
    }

    @Override
    public boolean visit(TriggerAction conditionRecord) {
        visit((ConfigNode) conditionRecord);
        return true;
    }

    @Override
    public boolean visit(TextItem screenRecord) {
        visit((ConfigNode) screenRecord);
        return true;
    }

    @Override
    public boolean visit(Rule error) {
        visit((ConfigNode) error);
        return true;
    }
}
