/*
 * Records, while a traversal walks experiments and their trigger actions, the named values and
 * events of the experiment on top of a shared stack. The flag evaluator and the stack are set
 * through the static setters and must be set before any visit, since both visit methods
 * dereference them. Named values go into the caller-supplied maps keyed by name, with the
 * experiment id stored alongside, and event records append their event to the caller's list. When
 * the evaluator reports disabled, or neither tracked nor sampled, actions are skipped or only
 * logged.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

class EventRecorder extends EventVisitor
{
    private static final String[] strings;
    private final List<Event> collected;
    private final Map<String, NamedValueRecord> eventsByName;
    private final Map<String, Long> experimentIds;
    private FlagEvaluator flagEvaluator;
    private final ConfigHolder context;
    private CurrentExperimentStack experimentStack;
    
    public EventRecorder(final Map<String, NamedValueRecord> eventsByName, final Map<String, Long> experimentIds, final List<Event> collected, final ConfigHolder context) {
        this.eventsByName = eventsByName;
        this.experimentIds = experimentIds;
        this.collected = collected;
        this.context = context;
    }
    
    /**
     * Stores the stack on the recorder and returns the same value it stored.
     */
    static CurrentExperimentStack setExperimentStack(final EventRecorder recorder, final CurrentExperimentStack experimentStack) {
        recorder.experimentStack = experimentStack;
        return experimentStack;
    }

    static FlagEvaluator setFlagEvaluator(final EventRecorder recorder, final FlagEvaluator flagEvaluator) {
        recorder.flagEvaluator = flagEvaluator;
        return flagEvaluator;
    }

    @Override
    public boolean visit(final ExperimentRecord experimentConfig) {
        // Only logs: one message when the experiment is neither tracked nor sampled, another
        // whenever it is not disabled; nothing is recorded for the experiment itself.
        if (!this.flagEvaluator.isTracked() && !this.flagEvaluator.isSampled()) {
            ApptimizeLog.verboseForced(EventQueueRunner.tag, EventRecorder.strings[6] + experimentConfig.getName());
        }
        if (!this.flagEvaluator.isDisabled()) {
            ApptimizeLog.verboseForced(EventQueueRunner.tag, EventRecorder.strings[5] + experimentConfig.getName());
        }
        return true;
    }
    
    @Override
    public boolean visit(final TriggerAction triggerAction) {
        // Trigger actions visited while no experiment is on the stack are ignored; returning true
        // lets the traversal continue either way.
        if (this.experimentStack.peek() != null) {
            this.recordEvent(this.experimentStack.peek(), triggerAction);
        }
        return true;
    }
    
    private void recordEvent(final ExperimentRecord experimentConfig, final TriggerAction triggerAction) {
        final int mode = Flags.breakFlag;
        // The disabled check runs first, so disabled actions are dropped without the untracked log
        // message.
        if (this.flagEvaluator.isDisabled()) {
            return;
        }
        if (!this.flagEvaluator.isTracked() && !this.flagEvaluator.isSampled()) {
            ApptimizeLog.verboseForced(EventQueueRunner.tag, EventRecorder.strings[3] + experimentConfig.getName());
            return;
        }
        if (triggerAction instanceof NamedValueRecord) {
            final NamedValueRecord namedValue = (NamedValueRecord)triggerAction;
            final String name = namedValue.getName();
            logged: {
                // A name already recorded is only logged, with a separate message when the new
                // value is an override; the put below still replaces the earlier value, so the
                // last one visited wins.
                if (this.eventsByName.containsKey(name)) {
                    if (namedValue instanceof NamedValueOverride) {
                        ApptimizeLog.debugForced(EventQueueRunner.tag, EventRecorder.strings[4] + TriggerAction.swapLeadingToken(name) + EventRecorder.strings[2]);
                        if (mode == 0) {
                            break logged;
                        }
                    }
                    ApptimizeLog.debugForced(EventQueueRunner.tag, EventRecorder.strings[0] + TriggerAction.swapLeadingToken(name) + EventRecorder.strings[1]);
                }
            }
            // experimentIds is written with the same key, so for every name recorded here both
            // maps hold an entry, and the id belongs to the experiment that supplied the latest
            // value.
            this.eventsByName.put(name, namedValue);
            this.experimentIds.put(name, experimentConfig.getExperimentId());
            // With breakFlag 0, a named value is not also checked as an event record.
            if (mode == 0) {
                return;
            }
        }
        if (triggerAction instanceof EventRecord) {
            // Events are appended to a list, so an event visited twice is collected twice.
            this.collected.add(((EventRecord)triggerAction).getEvent());
        }
    }
    
    // Decodes the obfuscated string table.
    static {
        final String[] array = { "", "", "", "", "", "", "" };
        for (int n = 0; n < array.length; ++n) {
            final char[] chars = array[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                final int key;
                switch (i % 5) {
                    case 0:
                        key = 66;
                        break;
                    case 1:
                        key = 105;
                        break;
                    case 2:
                        key = 19;
                        break;
                    case 3:
                        key = 89;
                        break;
                    default:
                        key = 41;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                ++i;
            }
            array[n] = new String(chars).intern();
        }
        strings = array;
    }
}
