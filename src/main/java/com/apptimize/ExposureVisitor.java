/*
 * Debug-logs, for each variant that a walk visits, the decider's current exposure answer beside
 * the tracked, sampled and enrolled state. The three collaborators are set through the static
 * setters, each of which returns the value it set. All three must be set before a walk starts,
 * because visit reads each of them.
 */
package com.apptimize;

/**
 * Logs, for each variant of the keyed pass, whether it is exposed and why.
 */
class ExposureVisitor extends EventVisitor {
    private FlagEvaluator flags;
    private IdSetEvaluator enrollments;
    private ExposureDecider decider;

    ExposureVisitor(AccessTag access) {
    }

    static FlagEvaluator setFlagEvaluator(ExposureVisitor visitor, FlagEvaluator flags) {
        visitor.flags = flags;
        return flags;
    }

    static IdSetEvaluator setIdSetEvaluator(ExposureVisitor visitor, IdSetEvaluator enrollments) {
        visitor.enrollments = enrollments;
        return enrollments;
    }

    static ExposureDecider setExposureDecider(ExposureVisitor visitor, ExposureDecider decider) {
        visitor.decider = decider;
        return decider;
    }

    @Override
    public boolean visit(VariantRecord variant) {
        // All other node types fall through to EventVisitor's defaults, and this override also
        // returns true, like them.
        ApptimizeLog.debugLocal(EventQueueRunner.tag, "variant " + variant.getId() + " exposed " + decider.peek()
                + " (tracked " + flags.isTracked() + ", sampled " + flags.isSampled()
                + ", enrolled " + enrollments.isCurrent() + ")");
        return true;
    }
}
