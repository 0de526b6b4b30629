/*
 * The transform returns its input; CollectingVisitor peeks this stack for the variant being
 * visited.
 */
package com.apptimize;

/**
 * Passes each record through unchanged.
 */
class CurrentVariantStack extends StateStack<VariantRecord, VariantRecord> {

    public CurrentVariantStack() {
        super(VariantRecord.class, null);
    }

    @Override
    protected VariantRecord transform(VariantRecord value) {
        return value;
    }

}
