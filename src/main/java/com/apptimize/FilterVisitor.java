package com.apptimize;

/**
 * A VisitorChain that skips screen, scroll and error records.
 */
final class FilterVisitor extends VisitorChain {
    FilterVisitor(RecordVisitor context) {
        super(context);
    }

    @Override
    public boolean visit(ScreenRecord screenRecord) {
        return true;
    }

    @Override
    public boolean visit(ScrollRecord scrollRecord) {
        return true;
    }

    @Override
    public boolean visit(ErrorRecord error) {
        return true;
    }
}
