/*
 * Gathers variant keys into a set, using an id filter when it has ids and otherwise whether the
 * settings are disabled. Both filters must be set through the static setters before any visit.
 * getCollectedKeys returns the live set, and repeated keys collapse.
 */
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
    
    static IdSetEvaluator setIdFilter(final KeyCollector collector, final IdSetEvaluator filter) {
        collector.filter = filter;
        return filter;
    }

    static FlagEvaluator setFlagFilter(final KeyCollector collector, final FlagEvaluator settings) {
        collector.settings = settings;
        return settings;
    }

    static Set<String> getCollectedKeys(final KeyCollector collector) {
        return collector.collectedKeys;
    }

    @Override
    public boolean visit(final VariantRecord variant) {
        // When the filter has ids, only the current variant's key is added, and with breakFlag 0
        // the settings check is skipped.
        if (this.filter.hasIds()) {
            if (!this.filter.isCurrent()) {
                return true;
            }
            this.collectedKeys.add(variant.getKey());
            if (Flags.breakFlag == 0) {
                return true;
            }
        }
        if (!this.settings.isDisabled()) {
            this.collectedKeys.add(variant.getKey());
        }
        return true;
    }
}
