package com.apptimize;

import java.util.Set;

/**
 * State processor that tracks whether the id of the current `VariantRecord` is in the given set.
 */
public class IdSetEvaluator extends StateStack<VariantRecord, Boolean> {

    private final Set<Long> ids;

    public IdSetEvaluator(Set<Long> ids) {
        super(VariantRecord.class, false);
        this.ids = ids;
    }

    public boolean isCurrent() {
        return peek();
    }

    public boolean hasIds() {
        return !ids.isEmpty();
    }

    @Override
    protected Boolean transform(VariantRecord value) {
        return ids.contains(value.getId());
    }

}
