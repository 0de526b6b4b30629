package com.apptimize;

/**
 * A VisitorChain that skips visual-change items, ExperimentRecords and rules.
 */
final class FilterVisitor extends VisitorChain {
    FilterVisitor(RecordVisitor context) {
        super(context);
    }

    @Override
    public boolean visit(EventItem item) {
        return true;
    }

    @Override
    public boolean visit(ExperimentRecord experiment) {
        return true;
    }

    @Override
    public boolean visit(Rule rule) {
        return true;
    }
}
