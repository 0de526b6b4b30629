package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects, in the keyed pass over the metadata, what the exposed variants bring into the new state:
 * their ids, their named records and the visual-change events they carry.
 */
class CollectingVisitor extends EventVisitor {
    private final Map<Long, Event> loadedEvents;
    private final Set<Long> exposedAudiences;
    private final Map<String, NamedEvent> participatingExperiments;
    private final Map<String, Long> participatingVariants;
    private final List<Event> metaEvents;
    private NetworkRecordHandler currentVariant;
    private ExposureDecider decider;

    CollectingVisitor(Map<Long, Event> legacy, Map<Long, Event> loadedEvents, Set<Long> exposedAudiences,
                      Map<String, NamedEvent> participatingExperiments, Map<String, Long> participatingVariants,
                      List<Event> metaEvents, ConfigHolder context) {
        this.loadedEvents = loadedEvents;
        this.exposedAudiences = exposedAudiences;
        this.participatingExperiments = participatingExperiments;
        this.participatingVariants = participatingVariants;
        this.metaEvents = metaEvents;
    }

    static NetworkRecordHandler setAuxiliaryEvaluator(CollectingVisitor visitor, NetworkRecordHandler currentVariant) {
        visitor.currentVariant = currentVariant;
        return currentVariant;
    }

    static ExposureDecider setDecider(CollectingVisitor visitor, ExposureDecider decider) {
        visitor.decider = decider;
        return decider;
    }

    @Override
    public boolean visit(NetworkRecord variant) {
        if (decider.peek()) {
            exposedAudiences.add(variant.getId());
        }
        return true;
    }

    @Override
    public boolean visit(TriggerAction action) {
        NetworkRecord variant = currentVariant.peek();
        if (variant == null || !decider.peek()) {
            return true;
        }
        if (action instanceof NamedEvent) {
            participatingExperiments.put(((NamedEvent) action).getName(), (NamedEvent) action);
            participatingVariants.put(((NamedEvent) action).getName(), variant.getId());
        }
        if (action instanceof CompositeCondition) {
            Event event = ((CompositeCondition) action).getEvent();
            loadedEvents.put(variant.getId(), event);
            metaEvents.add(event);
        }
        return true;
    }
}
