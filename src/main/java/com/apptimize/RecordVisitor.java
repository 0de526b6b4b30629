/*
 * One overload per node type. Java picks the overload from the argument's declared type at the
 * call site, so a node held as a supertype does not reach its specific visit.
 */
package com.apptimize;

/**
 * Visits the nodes of the metadata tree, one overload per node type.
 * What the returned flag means is up to the visitor (matched, handled, ...).
 */
public interface RecordVisitor {
    boolean visit(MetadataModel config);

    boolean visit(ExperimentRecord experiment);

    boolean visit(HashBucketConfig hashBucket);

    boolean visit(AppConfig appConfig);

    boolean visit(VariantRecord variant);

    boolean visit(TriggerAction action);

    boolean visit(EventItem item);

    boolean visit(Rule rule);
}
