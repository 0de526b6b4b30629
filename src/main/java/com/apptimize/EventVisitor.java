/*
 * Gives every visit overload of RecordVisitor a default that does nothing and returns true. A
 * subclass such as ExposureVisitor therefore overrides only the node types it needs.
 */
package com.apptimize;

/**
 * A {@link RecordVisitor} that passes over every node; subclasses override the nodes they handle.
 */
public abstract class EventVisitor implements RecordVisitor {
    @Override
    public boolean visit(MetadataModel config) {
        // None of the defaults has side effects, so a subclass changes both the work done and the
        // result only by overriding.
        return true;
    }

    @Override
    public boolean visit(ExperimentRecord experiment) {
        return true;
    }

    @Override
    public boolean visit(HashBucketConfig hashBucket) {
        return true;
    }

    @Override
    public boolean visit(AppConfig appConfig) {
        return true;
    }

    @Override
    public boolean visit(VariantRecord variant) {
        return true;
    }

    @Override
    public boolean visit(TriggerAction action) {
        return true;
    }

    @Override
    public boolean visit(EventItem item) {
        return true;
    }

    @Override
    public boolean visit(Rule rule) {
        return true;
    }
}
