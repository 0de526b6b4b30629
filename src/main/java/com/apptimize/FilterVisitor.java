package com.apptimize;

/**
 * A VisitorChain that skips screen, scroll and error records.
 */
final class FilterVisitor extends VisitorChain {
    FilterVisitor(RecordVisitor context) {
        super(context);
    }

    @Override
    public boolean visit(TextItem screenRecord) {
        return true;
    }

    @Override
    public boolean visit(ScrollRecord scrollRecord) {
        return true;
    }

    @Override
    public boolean visit(Rule error) {
        return true;
    }
}
