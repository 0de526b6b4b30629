package com.apptimize;

import java.util.Set;

/**
 * State processor that tracks whether the id of the current `NetworkRecord` is in the given set.
 */
public class IdSetEvaluator extends StateStack<NetworkRecord, Boolean> {

    private final Set<Long> ids;

    public IdSetEvaluator(Set<Long> ids) {
        super(NetworkRecord.class, false);
        this.ids = ids;
    }

    public boolean isCurrent() {
        return peek();
    }

    public boolean hasIds() {
        return !ids.isEmpty();
    }

    @Override
    protected Boolean transform(NetworkRecord value) {
        return ids.contains(value.getId());
    }

}
