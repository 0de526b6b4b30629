/*
 * Immutable snapshot of a participant's enrollment: the stored response, the named value records
 * in effect and pending, timestamps by name, included and excluded ids, tags, events, an
 * identifier and an enabled flag. The constructor copies every collection into an unmodifiable
 * one, so later changes to the caller's collections never reach the snapshot. toJson and fromJson
 * turn a snapshot into one JSON object and back, using keys taken from the STRINGS table, and the
 * string forms return null when parsing fails. reconcileEnrollments compares two snapshots through
 * their MetadataModel and reports every unenrollment to a listener before it reports any
 * enrollment.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrollmentState
{
    public static final String className = EnrollmentState.class.getSimpleName();

    // JSON keys and log tags, stored XOR-encoded and decoded at class load
    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
    });

    private final StoredResponse participant;
    /**
     * Records in effect, by name; readers look a variable's value up here by its name.
     */
    private final Map<String, NamedValueRecord> experiments;
    /**
     * Records waiting to take effect; collectMatchedKeys compares filter entries against these
     * values.
     */
    private final Map<String, NamedValueRecord> pendingExperiments;
    private final List<Event> actions;
    /**
     * Ids in use; findEnrollments looks each one up in the MetadataModel, and reconcileEnrollments
     * treats them as the ids in use for a snapshot.
     */
    private final Set<Long> experimentIds;
    private final Set<Long> excludedIds;
    private final Set<String> tags;
    private final String identifier;
    private final boolean enabled;
    /**
     * Keyed by the same names as experiments; a reader posts the Long stored under a name as that
     * name's variant id.
     */
    private final Map<String, Long> timestamps;

    /**
     * Decodes the entries in order, so STRINGS[n] is always the decoded form of encoded entry n.
     */
    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            decoded[n] = decode(encoded[n]);
        }
        return decoded;
    }

    /**
     * Each char is XORed with one of five keys chosen by its position mod 5, so character 7 uses
     * the case for 2. Interning makes equal keys share one String instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    @SuppressWarnings("unchecked")
    public EnrollmentState(StoredResponse participant, Map<String, NamedValueRecord> experiments, Map<String, NamedValueRecord> pendingExperiments, Map<String, Long> timestamps, Set<Long> experimentIds, Set<Long> excludedIds, Set<String> tags, List<Event> actions, String identifier, boolean enabled)
    {
        this.participant = participant;
        // Each collection is copied before it is wrapped, and the getters hand out these
        // unmodifiable views, whose mutators throw UnsupportedOperationException.
        this.experiments = Collections.unmodifiableMap(new HashMap(experiments));
        this.pendingExperiments = Collections.unmodifiableMap(new HashMap(pendingExperiments));
        this.timestamps = Collections.unmodifiableMap(new HashMap(timestamps));
        this.experimentIds = Collections.unmodifiableSet(new HashSet(experimentIds));
        this.excludedIds = Collections.unmodifiableSet(new HashSet(excludedIds));
        this.tags = Collections.unmodifiableSet(new HashSet(tags));
        this.actions = Collections.unmodifiableList(new ArrayList(actions));
        this.identifier = identifier;
        this.enabled = enabled;

        // Logs the copied list of actions, so the log reflects exactly what the snapshot holds.
        SessionLogger.logList(STRINGS[21], this.actions);

        // The participant is the one argument that is not copied above, so a null participant with
        // every collection present still fails here with NullPointerException.
        if (participant == null || experiments == null || pendingExperiments == null || timestamps == null || experimentIds == null || tags == null) {
            throw new NullPointerException();
        }
    }

    public List<Event> getActions() {
        // Every call logs a message through SessionLogger before it returns the unmodifiable list.
        SessionLogger.logMessage(STRINGS[10]);
        return actions;
    }

    public StoredResponse getParticipant()
    {
        return this.participant;
    }

    public Map<String, NamedValueRecord> getExperiments()
    {
        return this.experiments;
    }

    public Map<String, NamedValueRecord> getPendingExperiments()
    {
        return pendingExperiments;
    }

    public Set<String> getTags()
    {
        return this.tags;
    }

    public Map<String, Long> getTimestamps()
    {
        return this.timestamps;
    }

    public String getIdentifier()
    {
        return this.identifier;
    }

    public Set<Long> getExperimentIds()
    {
        return this.experimentIds;
    }

    public Set<Long> getExcludedIds()
    {
        return this.excludedIds;
    }

    /**
     * Compares the enrollments of two EnrollmentState instances and reports the differences.
     * @param prev Configuration which is being replaced
     * @param current New configuration
     * @param experimentChange Receives the enroll and unenroll notifications
     */
    public static void reconcileEnrollments(EnrollmentState prev, EnrollmentState current, VariantEnrollmentListener experimentChange) {
        // Without a listener there is nothing to report to, so the comparison is skipped entirely.
        if (experimentChange == null) return;

        Set<Long> suspectExperiments = new HashSet<Long>();
        // Ids in use by the previous snapshot; the records found for them are the candidates for
        // unenrollment.
        if (prev != null) suspectExperiments.addAll(prev.getExperimentIds());
        Set<Long> experimentsInUse = new HashSet<Long>();
        Set<Long> currentExperiments = new HashSet<Long>();

        // Experiments that have an entry in the current enrollment data
        Set<Long> finishedExperiments = new HashSet<Long>();
        if (current != null) {
            experimentsInUse.addAll(current.getExperimentIds());
            MetadataModel currentEnrollments = current.getEnrollmentData();
            // Every experiment that still has an entry in the new model counts as not stopped,
            // whether or not it is in use.
            if (currentEnrollments != null) {
                for (VariantRecord enrolled : currentEnrollments.getEntries()) {
                    finishedExperiments.add(enrolled.getExperimentId());
                }
            }
        }

        // Each lookup uses that snapshot's own MetadataModel, so an id with no entry there yields
        // no record; a null snapshot yields an empty list.
        List<VariantRecord> previousEnrollments = prev != null ? prev.findEnrollments(suspectExperiments) : new ArrayList<VariantRecord>();
        // Names of filters with an entry that matches one of the new snapshot's pending records; a
        // previous record under such a filter is reported as winner selected.
        Set<String> matchingFilters = current != null ? current.collectMatchedKeys() : new HashSet<String>();
        List<VariantRecord> currentEnrollments = current != null ? current.findEnrollments(experimentsInUse) : new ArrayList<VariantRecord>();

        Set previousExperimentsInUse = new HashSet<Long>(suspectExperiments);
        previousExperimentsInUse.removeAll(experimentsInUse);
        for (VariantRecord enrolled : currentEnrollments) {
            currentExperiments.add(enrolled.getExperimentId());
        }
        Set variantsExplicitlyOut = new HashSet();
        Set seenExperiments = new HashSet();
        // The first matching reason wins, in this order: winner selected, stopped, variant
        // changed, other. For example, a previous record of experiment 5 whose filter did not
        // match, with 5 still in the new model and found among the current records, is reported
        // only when the record's own getId is missing from the current ids.
        for (VariantRecord enrolled : previousEnrollments) {
            seenExperiments.add(enrolled.getExperimentId());

            if (matchingFilters.contains(enrolled.getFilterName())) {
                experimentChange.onUnenrolled(enrolled, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
                continue;
            }

            // The experiment no longer has an entry in the enrollment data
            if (!finishedExperiments.contains(enrolled.getExperimentId())) {
                experimentChange.onUnenrolled(enrolled, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
                continue;
            }

            // The experiment is still enrolled; only report if the variant is no longer among the current ids
            if (currentExperiments.contains(enrolled.getExperimentId())) {
                if (!experimentsInUse.contains(enrolled.getId())) {
                    experimentChange.onUnenrolled(enrolled, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                    // Remembering the experiment here lets the second loop report its new record
                    // as an enrollment.
                    variantsExplicitlyOut.add(enrolled.getExperimentId());
                }
                continue;
            }

            // Reached when the experiment still has an entry in the new model but no current
            // record was found for it.
            experimentChange.onUnenrolled(enrolled, Apptimize.UnenrollmentReason.OTHER);
        }

        // Experiment ids of all previous records, whichever reason they were reported with, or
        // none.
        Set previousEnrolledVariantSet = new HashSet();
        for (VariantRecord e : previousEnrollments) {
            previousEnrolledVariantSet.add(e.getExperimentId());
        }

        // Report current enrollments that are new or whose previous variant was unenrolled above
        for (VariantRecord enrolled : currentEnrollments) {
            if (previousEnrolledVariantSet.contains(enrolled.getExperimentId())) {
                // An experiment already present before is announced again only after a variant
                // change; one reported as winner selected that is still current gets no
                // onEnrolled.
                if (!variantsExplicitlyOut.contains(enrolled.getExperimentId())) continue;
            }

            experimentChange.onEnrolled(enrolled);
        }
    }

    /**
     * Get the MetadataModel instance from the participant if it is there
     * @return the MetadataModel or null
     */
    public MetadataModel getEnrollmentData() {
        BaseModel model = getParticipant() != null ? getParticipant().getModel() : null;
        // A null participant, a null model or any other model type gives null instead of a
        // ClassCastException.
        if (!(model instanceof MetadataModel)) return null;
        return (MetadataModel) model;
    }

    /**
     * Looks up the enrollment data entry for each of the given ids
     */
    public List<VariantRecord> findEnrollments(Set<Long> experiments) {
        List<VariantRecord> found = new ArrayList<VariantRecord>();
        // A null id set, or a participant without a MetadataModel, gives an empty, mutable list.
        if (experiments == null) return found;
        MetadataModel holder = getEnrollmentData();
        if (holder == null) return found;

        for (long current : experiments) {
            VariantRecord enrollment = holder.getEntry(current);
            // Ids with no entry are skipped, so the list can be shorter than the set, and its
            // order follows the set's iteration order.
            if (enrollment != null) found.add(enrollment);
        }
        return found;
    }

    /**
     * Collects the names of the filters in the enrollment data that have an entry
     * among the pending experiments
     */
    public Set<String> collectMatchedKeys() {
        Set<String> matched = new HashSet<String>();
        MetadataModel holder = getEnrollmentData();
        if (holder == null) return matched;
        // contains compares each filter entry with the pending records by equals, scanning all the
        // values for each entry.
        Collection<NamedValueRecord> availableFilters = getPendingExperiments().values();
        for (ExperimentRecord filter : holder.getFilters()) {
            // A filter without entries can never match, so it is skipped.
            if ((filter.getEntries() == null)) continue;
            for (TriggerAction filterAction : filter.getEntries()) {
                if (availableFilters.contains(filterAction)) {
                    matched.add(filter.getName());
                    // One matching entry is enough to record the filter's name; its remaining
                    // entries are not checked.
                    break;
                }
            }
        }
        return matched;
    }


    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Synchronized on the class, like fromJsonString; a null config, or a JSONException while
     * building the JSON, gives null.
     */
    public synchronized static String toJsonString(EnrollmentState config) {
        if (config == null) {
            return null;
        }
        try {
            return config.toJson().toString();
        } catch (JSONException e) {}
        return null;
    }

    public synchronized static EnrollmentState fromJsonString(String jsonString, ConfigHolder environment) {
        try {
            // Both JSONException and ParseException give null, so a caller cannot tell malformed
            // text from a record that failed to parse.
            return fromJson(new JSONObject(jsonString), environment);
        } catch (JSONException e) {
        } catch (ParseException e) {
        }
        return null;
    }

    public synchronized JSONObject toJson() throws JSONException {
        // The participant is serialised first, and an exception from any part aborts the whole
        // object.
        JSONObject participantJsonObj = participant.toJson();
        JSONObject experimentsJson = experimentsToJson();
        JSONObject pendingExperimentJson = pendingExperimentsToJson();
        JSONArray actionsJson = actionsToJson();
        JSONArray experimentIdsJson = experimentIdsToJson();
        JSONArray excludedIdsJson = excludedIdsToJson();
        JSONArray tagJson = tagsToJson();
        JSONObject timestampsJson = timestampsToJson();
        JSONObject json = new JSONObject();
        // Every field is written under STRINGS indices 11 to 20, while fromJson reads the same
        // fields under indices 0 to 9; the participant, for example, is written at 17 and read at
        // 9. The two halves of the table must therefore stay paired when either one is edited.
        json.put(STRINGS[17], participantJsonObj);
        json.put(STRINGS[11], experimentsJson);
        json.put(STRINGS[20], pendingExperimentJson);
        json.put(STRINGS[14], actionsJson);
        json.put(STRINGS[16], experimentIdsJson);
        json.put(STRINGS[15], excludedIdsJson);
        json.put(STRINGS[13], tagJson);
        // A null identifier removes the key in org.json, so it leaves no field, and fromJson reads
        // it back as null.
        json.put(STRINGS[12], identifier);
        json.put(STRINGS[19], enabled);
        json.put(STRINGS[18], timestampsJson);
        return json;
    }

    private synchronized JSONObject experimentsToJson() throws JSONException {
        if (experiments == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, NamedValueRecord> experimentEntry : experiments.entrySet()) {
            // Each record serialises itself, and its map key becomes the JSON field name.
            json.put(experimentEntry.getKey(), experimentEntry.getValue().toJson());
        }
        return json;
    }

    private synchronized JSONObject pendingExperimentsToJson() throws JSONException {
        if (pendingExperiments == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, NamedValueRecord> pendingExperimentEntry : pendingExperiments.entrySet()) {
            json.put(pendingExperimentEntry.getKey(), pendingExperimentEntry.getValue().toJson());
        }
        return json;
    }

    private synchronized JSONArray actionsToJson() throws JSONException {
        if (actions == null) {
            return null;
        }
        JSONArray json = new JSONArray();
        for (Event action : actions) {
            json.put(action.toJson());
        }
        return json;
    }

    private synchronized JSONArray experimentIdsToJson() throws JSONException {
        if (experimentIds == null) {
            return null;
        }
        JSONArray json = new JSONArray();
        for (long experimentId : experimentIds) {
            // Ids are written as JSON numbers in the set's iteration order, and that order carries
            // no meaning.
            json.put(experimentId);
        }
        return json;
    }

    private synchronized JSONArray excludedIdsToJson() throws JSONException {
        if (excludedIds == null) {
            return null;
        }
        JSONArray json = new JSONArray();
        for (long excludedId : excludedIds) {
            json.put(excludedId);
        }
        return json;
    }

    private synchronized JSONArray tagsToJson() throws JSONException {
        if (tags == null) {
            return null;
        }
        JSONArray json = new JSONArray();
        for (String tag : tags) {
            json.put(tag);
        }
        return json;
    }

    private synchronized JSONObject timestampsToJson() throws JSONException {
        if (timestamps == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Long> timestampEntry : timestamps.entrySet()) {
            json.put(timestampEntry.getKey(), timestampEntry.getValue());
        }
        return json;
    }

    public static EnrollmentState fromJson(JSONObject json, ConfigHolder environment) throws JSONException {
        if (json == null) {
            return null;
        }
        // Missing maps, arrays and timestamps become empty collections, while a missing
        // participant object is passed to StoredResponse.fromJson as null.
        StoredResponse participant = parseParticipant(json.optJSONObject(STRINGS[9]), environment);
        Map<String, NamedValueRecord> experiments = parseExperiments(json.optJSONObject(STRINGS[6]), environment);
        Map<String, NamedValueRecord> pendingExperiments = parseExperiments(json.optJSONObject(STRINGS[8]), environment);
        List<Event> actions = parseActions(json.optJSONArray(STRINGS[2]), environment);
        Set<Long> experimentIds = parseIdSet(json.optJSONArray(STRINGS[3]));
        Set<Long> excludedIds = parseIdSet(json.optJSONArray(STRINGS[7]));
        Set<String> tags = parseTagSet(json.optJSONArray(STRINGS[5]));
        // A missing identifier stays null, and a missing enabled flag reads as false.
        String identifier = json.optString(STRINGS[4], null);
        boolean enabled = json.optBoolean(STRINGS[0], false);
        Map<String, Long> timestamps = parseTimestamps(json.optJSONObject(STRINGS[1]));
        // If the participant came back null, the constructor throws NullPointerException, which
        // fromJsonString does not catch.
        return new EnrollmentState(participant, experiments, pendingExperiments, timestamps, experimentIds, excludedIds, tags,  actions, identifier, enabled);
    }

    private static StoredResponse parseParticipant(JSONObject json, ConfigHolder environment) {
        return StoredResponse.fromJson(json, environment);
    }

    private static Map<String, NamedValueRecord> parseExperiments(JSONObject json, ConfigHolder environment) throws JSONException {
        Map<String, NamedValueRecord> experiments = new HashMap<String, NamedValueRecord>();
        if (json != null) {
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // TriggerAction.fromJson's result is cast to NamedValueRecord, so a record of any
                // other type fails with ClassCastException; a non-object value throws
                // JSONException.
                NamedValueRecord experiment = (NamedValueRecord) TriggerAction.fromJson(json.getJSONObject(key), environment);
                experiments.put(key, experiment);
            }
        }
        return experiments;
    }

    private static List<Event> parseActions(JSONArray json, ConfigHolder environment) throws JSONException {
        List<Event> actions = new ArrayList<Event>();
        if (json != null) {
            for (int i = 0;i < json.length(); i++) {
                // An element that is not a JSON object throws JSONException, which aborts the
                // whole parse.
                actions.add(Event.parse(json.getJSONObject(i)));
            }
        }
        return actions;
    }

    private static Set<Long> parseIdSet(JSONArray json) throws JSONException {
        Set<Long> experimentIds = new HashSet<Long>();
        if (json != null) {
            for (int i = 0;i < json.length(); i++) {
                // Duplicate ids collapse into one, and an element that cannot be read as a long
                // throws JSONException.
                experimentIds.add(json.getLong(i));
            }
        }
        return experimentIds;
    }

    private static Set<String> parseTagSet(JSONArray json) throws JSONException {
        Set<String> tags = new HashSet<String>();
        if (json != null) {
            for (int i = 0;i < json.length(); i++) {
                tags.add(json.getString(i));
            }
        }
        return tags;
    }

    private static Map<String, Long> parseTimestamps(JSONObject json) {
        Map<String, Long> timestamps = new HashMap<String, Long>();
        if (json != null) {
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // optLong gives 0 for a value that is not numeric, so a malformed timestamp is
                // stored as 0 instead of failing.
                timestamps.put(key, json.optLong(key));
            }
        }
        return timestamps;
    }
}
