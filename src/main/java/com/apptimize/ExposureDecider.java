/*
 * Keeps a stack of exposure booleans that starts at true and gains one entry per ItemListSource
 * node. Each entry combines the parent entry with the FlagEvaluator, BucketRangeEvaluator and
 * IdSetEvaluator states. All three must be set through the static setters before the first push,
 * because transform dereferences them.
 */
package com.apptimize;

/**
 * State processor that decides from the current flags, overrides and enrollments
 * whether an `ItemListSource` is exposed.
 */
class ExposureDecider extends StateStack<ItemListSource, Boolean> {

    private FlagEvaluator flags;
    private BucketRangeEvaluator overrides;
    private IdSetEvaluator enrollments;

    public ExposureDecider() {
        super(ItemListSource.class, true);
    }

    @Override
    protected Boolean transform(ItemListSource value) {
        // Once any enrollment ids exist, a VariantRecord's exposure is only whether its own id
        // matched, ignoring the parent entry and the flags.
        if (enrollments.hasIds() && value instanceof VariantRecord) {
            return enrollments.isCurrent();
        }

        boolean retain = peek() && flags.isTracked();

        // Example: parent true and tracked gives true; an AppConfig whose overrides top is false
        // turns that to false; a sampled flag or a true enrollments top then turns it back to
        // true.
        retain = !(value instanceof AppConfig && !overrides.peek()) && retain;

        retain = flags.isSampled() || retain;

        retain = enrollments.peek() || retain;

        return retain;
    }

    static BucketRangeEvaluator setOverrides(ExposureDecider decider, BucketRangeEvaluator overrides) {
        decider.overrides = overrides;
        return overrides;
    }

    static FlagEvaluator setFlags(ExposureDecider decider, FlagEvaluator flags) {
        decider.flags = flags;
        return flags;
    }

    static IdSetEvaluator setEnrollments(ExposureDecider decider, IdSetEvaluator enrollments) {
        decider.enrollments = enrollments;
        return enrollments;
    }

}
