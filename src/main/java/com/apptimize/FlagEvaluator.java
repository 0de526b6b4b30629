/*
 * Turns each ItemListSource's conditions into a ConfigFlags entry on a stack that starts from
 * ConfigFlags.defaultInstance(). The secondary items are tested for any match and the primary
 * items for all matching against the shared EvaluationScope. The any result sets the tracking
 * level and the all result the sampling strategy. Both results, together with the parent's allowed
 * mode, decide the new allowed mode, which the is* accessors read from the top entry.
 */
package com.apptimize;

import java.util.List;

/**
 * State processor that evaluates the conditions of an `ItemListSource` into ConfigFlags.
 */
public class FlagEvaluator extends StateStack<ItemListSource, ConfigFlags> {

    private final EvaluationScope store;

    public FlagEvaluator(EvaluationScope store) {
        super(ItemListSource.class, ConfigFlags.defaultInstance());
        this.store = store;
    }

    @Override
    protected ConfigFlags transform(ItemListSource value) {
        int breakFlag = StateStack.flag;

        boolean any = anyMatch(value.getSecondaryItems(), store);
        boolean all = allMatch(value.getPrimaryItems(), store);
        // Reads the parent's entry, because the new flags are pushed only after transform returns.
        boolean allowed = isAllowed();

        // Cases: any match gives disabled; all match with no any match keeps the parent's mode;
        // neither gives enabled. Example: parent disabled, no secondary match and every primary
        // match leaves it disabled.
        allowed = any ? false : allowed;
        allowed = any || all ? allowed : true;

        SourceMode allowMode = allowed ? SourceMode.ENABLED : SourceMode.DISABLED;
        SourceMode trackLevel = any ? SourceMode.ENABLED : SourceMode.DISABLED;
        SourceMode sampleStrategy = all ? SourceMode.ENABLED : SourceMode.DISABLED;

        ConfigFlags config = new ConfigFlags(allowMode, trackLevel, sampleStrategy);
        if (breakFlag != 0) {
            DebugFlags.flag = !DebugFlags.flag;
        }
        return config;
    }

    private static boolean anyMatch(List<Condition> list, EvaluationScope store) {
        int breakFlag = StateStack.flag;

        // A condition that evaluates to null counts as no match, and an empty list yields false.
        for (Condition condition : list) {
            Boolean match = condition.evaluate(store);
            if (match != null && match) {
                return true;
            }
            if (breakFlag != 0) {
                break;
            }
        }
        return false;
    }

    private static boolean allMatch(List<Condition> conditions, EvaluationScope store) {
        int breakFlag = StateStack.flag;

        if (conditions == null) {
            // A missing list counts as a match.
            return true;
        }

        for (Condition condition : conditions) {
            Boolean match = condition.evaluate(store);
            // A null result counts as a failure, so one undecided condition fails the whole list;
            // an empty list yields true.
            if (match == null || !match) {
                return false;
            }
            if (breakFlag != 0) {
                break;
            }
        }
        return true;
    }

    // modeMatch is what transform sets where the include conditions fail and no override matches.
    public boolean isDisabled() {
        return peek().modeMatch;
    }

    public boolean isAllowed() {
        return peek().modeMatch;
    }

    public boolean isTracked() {
        return peek().levelMatch;
    }

    public boolean isSampled() {
        return peek().strategyMatch;
    }

}
