package com.apptimize;

/**
 * A pair of {@link RecordVisitor}s that will be traversed one-by-one.
 */
public class VisitorPair extends BaseVisitor {
    protected RecordVisitor first;
    protected RecordVisitor second;

    public VisitorPair(RecordVisitor first, RecordVisitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void visit(ConfigNode record) {
        record.accept(first);
        record.accept(second);
    }
}
