/*
 * Checks whether the hash bucket picked by the enclosing BucketingVisitor falls inside any bucket
 * range of the current AppConfig's trigger rules. setRule must link the visitor before the stack
 * transforms a config.
 */
package com.apptimize;

import java.util.List;

/**
 * State processor that tells whether the current {@link AppConfig} holds the hash bucket that the
 * enclosing {@link BucketingVisitor} picked: each of its trigger rules is a range [from, to) of buckets.
 */
class BucketRangeEvaluator extends StateStack<AppConfig, Boolean> {
    private BucketingVisitor rule;

    BucketRangeEvaluator() {
        super(AppConfig.class, true);
    }

    static BucketingVisitor setRule(BucketRangeEvaluator evaluator, BucketingVisitor rule) {
        evaluator.rule = rule;
        return rule;
    }

    @Override
    protected Boolean transform(AppConfig value) {
        Integer bucket = rule.matchId;
        if (bucket == null) {
            return false;
        }
        for (RuleEntry range : value.getTriggers().getRules()) {
            List<Object> bounds = range.getValues();
            // Rules with fewer than two values are skipped. The lower bound is inclusive and the
            // upper exclusive, so bucket 50 matches [0, 51) but not [0, 50).
            if (bounds.size() >= 2 && ((Number) bounds.get(0)).longValue() <= bucket
                    && bucket < ((Number) bounds.get(1)).longValue()) {
                return true;
            }
        }
        return false;
    }
}
