/*
 * During a metadata walk, fills caller-owned collections with exposed variant ids, named records
 * with their variant ids, and events. It reads two stacks that the same walk keeps current, the
 * current variant and the exposure decision. Both must be set through the static setters before
 * the walk starts.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects, in the keyed pass over the metadata, what the exposed variants bring into the new state:
 * their ids, their named records and the visual-change events they carry.
 */
class CollectingVisitor extends EventVisitor {
    /**
     * Keyed by variant id: a second EventRecord under one variant replaces the first here, while
     * metaEvents keeps both.
     */
    private final Map<Long, Event> loadedEvents;
    private final Set<Long> exposedAudiences;
    private final Map<String, NamedValueRecord> participatingExperiments;
    private final Map<String, Long> participatingVariants;
    private final List<Event> metaEvents;
    private CurrentVariantStack currentVariant;
    private ExposureDecider decider;

    CollectingVisitor(Map<Long, Event> legacy, Map<Long, Event> loadedEvents, Set<Long> exposedAudiences,
                      Map<String, NamedValueRecord> participatingExperiments, Map<String, Long> participatingVariants,
                      List<Event> metaEvents, ConfigHolder context) {
        this.loadedEvents = loadedEvents;
        this.exposedAudiences = exposedAudiences;
        this.participatingExperiments = participatingExperiments;
        this.participatingVariants = participatingVariants;
        this.metaEvents = metaEvents;
    }

    static CurrentVariantStack setAuxiliaryEvaluator(CollectingVisitor visitor, CurrentVariantStack currentVariant) {
        visitor.currentVariant = currentVariant;
        return currentVariant;
    }

    static ExposureDecider setDecider(CollectingVisitor visitor, ExposureDecider decider) {
        visitor.decider = decider;
        return decider;
    }

    @Override
    public boolean visit(VariantRecord variant) {
        // A variant counts as exposed only when the decider's top value is true.
        if (decider.peek()) {
            exposedAudiences.add(variant.getId());
        }
        return true;
    }

    @Override
    public boolean visit(TriggerAction action) {
        VariantRecord variant = currentVariant.peek();
        // Actions outside any variant, or under an unexposed one, are skipped, but the walk still
        // goes on.
        if (variant == null || !decider.peek()) {
            return true;
        }
        if (action instanceof NamedValueRecord) {
            // Keyed by name: if two exposed variants carry a record named "a", the later one wins
            // in both maps, so the two maps stay in step.
            participatingExperiments.put(((NamedValueRecord) action).getName(), (NamedValueRecord) action);
            participatingVariants.put(((NamedValueRecord) action).getName(), variant.getId());
        }
        // Both checks run, so an action that is both kinds is recorded both ways.
        if (action instanceof EventRecord) {
            Event event = ((EventRecord) action).getEvent();
            loadedEvents.put(variant.getId(), event);
            metaEvents.add(event);
        }
        return true;
    }
}
