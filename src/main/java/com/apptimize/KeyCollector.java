package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class KeyCollector extends EventVisitor
{
    private final Set<String> collectedKeys;
    private IdSetEvaluator filter;
    private FlagEvaluator settings;
    
    public KeyCollector() {
        this.collectedKeys = new HashSet<String>();
    }
    
    @Override
    public boolean visit(final NetworkRecord variant) {
        if (this.filter.isEnabled()) {
            if (!this.filter.isIncluded()) {
                return true;
            }
            this.collectedKeys.add(variant.getKey());
            if (Config2.branchMode == 0) {
                return true;
            }
        }
        if (!this.settings.isDisabled()) {
            this.collectedKeys.add(variant.getKey());
        }
        return true;
    }
}
