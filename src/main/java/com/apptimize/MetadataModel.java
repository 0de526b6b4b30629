/*
 * Parses one metadata JSON object into a model whose parsed parts never change. fromJson validates
 * the required fields and builds the nested records with the same ConfigHolder, and the private
 * constructor freezes every list. toJson writes the model back, leaving out optional arrays that
 * are empty. The variant entries, actions, events and settings are not parsed directly: the first
 * getter that needs them runs one visitor pass over the model under the object lock, and later
 * calls reuse the result. All JSON keys and error messages come from the strings table built in
 * the static initializer.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataModel extends BaseModel implements ItemListSource, ConfigNode
{
    /**
     * Parsed fields are final; in a model from fromJson none is null and every list is
     * unmodifiable.
     */
    private final int id;
    private final String name;
    private final int version;
    private final List<String> optionalTags;
    private final List<String> tags;
    private final RequiredConditions triggerSet;
    private final ExclusionConditions exclusions;
    private final List<HashBucketConfig> triggers;
    private final List<ExperimentRecord> filters;
    private final List<EventItem> eventItems;
    private final List<Rule> rules;

    /**
     * Guards the one-time visitor pass; it is read and written only inside the synchronized
     * ensureLoaded.
     */
    private boolean loaded = false;
    /**
     * This class never writes these collections itself; every getter that returns one calls
     * ensureLoaded first, so the visitor pass has run before a caller sees them.
     */
    final Map<Long, VariantRecord> entriesById = new HashMap<Long, VariantRecord>();
    List<VariantRecord> entries = new ArrayList<VariantRecord>();
    List<Action> items = new ArrayList<Action>();
    List<Event> events = new ArrayList<Event>();
    private Settings settings;

    /**
     * Leaves id and version at -1 and every parsed field null; only the lazily built collections
     * start as empty lists.
     */
    public MetadataModel()
    {
        id = -1;
        name = null;
        version = -1;

        optionalTags = null;
        tags = null;
        triggerSet = null;
        exclusions = null;
        triggers = null;
        filters = null;
        eventItems = null;
        rules = null;
    }

    /**
     * Each list is copied before being wrapped, so later changes to the caller's lists do not
     * reach the model, and the wrappers reject modification with UnsupportedOperationException.
     */
    private MetadataModel(int id, String name, int version, List<String> optionalTags, List<String> tags, RequiredConditions triggerSet, ExclusionConditions exclusions, List<HashBucketConfig> triggers, List<ExperimentRecord> filters, List<EventItem> eventItems, List<Rule> rules)
    {
        this.id = id;
        this.name = name;
        this.version = version;
        this.optionalTags = Collections.unmodifiableList(new ArrayList<String>(optionalTags));
        this.tags = Collections.unmodifiableList(new ArrayList<String>(tags));
        this.triggerSet = triggerSet;
        this.exclusions = exclusions;
        this.triggers = Collections.unmodifiableList(new ArrayList<HashBucketConfig>(triggers));
        this.filters = Collections.unmodifiableList(new ArrayList<ExperimentRecord>(filters));
        this.eventItems = Collections.unmodifiableList(new ArrayList<EventItem>(eventItems));
        this.rules = Collections.unmodifiableList(new ArrayList<Rule>(rules));
    }

    public static MetadataModel fromJson(JSONObject json, ConfigHolder environment)
    {
        try
        {
            // The integer read here must equal 4; any other value is rejected with ParseException
            // before anything else is read.
            int id = json.getInt(strings[11]);
            if (id != 4)
            {
                throw new ParseException(strings[10]);
            }

            String name = json.getString(strings[1]);
            // An empty name is rejected; getString already throws JSONException when the key is
            // absent.
            if (name == null || "".equals(name))
            {
                throw new ParseException(strings[8]);
            }

            // version is required but not range-checked, so a negative value is kept.
            int version = json.getInt(strings[3]);

            List<String> optionalTags = new ArrayList<String>();
            // An absent or non-array value leaves the optional list empty, and unlike tags its
            // entries are not checked for emptiness.
            JSONArray optionalTagsJson = json.optJSONArray(strings[5]);
            if (optionalTagsJson != null)
            {
                for (int i = 0; i != optionalTagsJson.length(); ++i)
                {
                    optionalTags.add(optionalTagsJson.getString(i));
                }
            }

            List<String> tags = new ArrayList<String>();
            // Unlike the optional list, this array is required: getJSONArray throws when it is
            // missing.
            JSONArray tagsJson = json.getJSONArray(strings[2]);
            for (int i = 0; i != tagsJson.length(); ++i)
            {
                String tag = tagsJson.getString(i);
                // Every tag must be non-empty and at least one is required, so a model from
                // fromJson always has tags.
                if (tag == null || "".equals(tag))
                {
                    throw new ParseException(strings[6]);
                }

                tags.add(tag);
            }

            if (tags.size() == 0)
            {
                throw new ParseException(strings[7]);
            }

            // Both condition sets are handed the whole top-level object rather than a nested
            // value, with the same environment as every nested record.
            RequiredConditions triggerSet = RequiredConditions.fromJson(json, environment);

            ExclusionConditions exclusions = ExclusionConditions.fromJson(json, environment);

            List<HashBucketConfig> triggers = new ArrayList<HashBucketConfig>();
            // The four record arrays that follow are all optional, and an absent one gives an
            // empty list; a present array with an entry that is not an object throws from
            // getJSONObject and aborts the whole parse.
            JSONArray triggersJson = json.optJSONArray(strings[9]);
            if (triggersJson != null)
            {
                for (int i = 0; i != triggersJson.length(); ++i)
                {
                    triggers.add(HashBucketConfig.fromJson(triggersJson.getJSONObject(i), environment));
                }
            }

            List<ExperimentRecord> filters = new ArrayList<ExperimentRecord>();
            JSONArray filtersJson = json.optJSONArray(strings[4]);
            if (filtersJson != null)
            {
                for (int i = 0; i != filtersJson.length(); ++i)
                {
                    filters.add(ExperimentRecord.fromJson(filtersJson.getJSONObject(i), environment));
                }
            }

            List<EventItem> eventItems = new ArrayList<EventItem>();
            JSONArray eventItemsJson = json.optJSONArray(strings[0]);
            if (eventItemsJson != null)
            {
                for (int i = 0; i != eventItemsJson.length(); ++i)
                {
                    eventItems.add(EventItem.fromJson(eventItemsJson.getJSONObject(i), environment));
                }
            }

            List<Rule> rules = new ArrayList<Rule>();
            JSONArray rulesJson = json.optJSONArray(strings[12]);
            if (rulesJson != null)
            {
                for (int i = 0; i < rulesJson.length(); ++i)
                {
                    rules.add(Rule.fromJson(rulesJson.getJSONObject(i), environment));
                }
            }

            return new MetadataModel(id, name, version, optionalTags, tags, triggerSet, exclusions, triggers, filters, eventItems, rules);
        }
        catch (Throwable thrown)
        {
            // Any failure, checked or not, reaches the caller as the original throwable, neither
            // wrapped nor declared; a ParseException or JSONException surfaces as itself.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject result = new JSONObject();
        // toJson reads its keys from indexes 13 to 21 of strings, while fromJson uses 0 to 12.
        result.put(strings[19], id);
        result.put(strings[20], name);
        result.put(strings[18], version);
        // Empty optional lists are left out entirely rather than written as empty arrays, while
        // the tag array below is written in every case.
        if (!optionalTags.isEmpty())
        {
            JSONArray tagsJson = new JSONArray();
            for (String tag : optionalTags)
            {
                tagsJson.put(tag);
            }
            result.put(strings[14], tagsJson);
        }
        {
            JSONArray tagsJson = new JSONArray();
            for (String tag : tags)
            {
                tagsJson.put(tag);
            }
            result.put(strings[13], tagsJson);
        }
        // The two condition sets write their own fields directly into the result object.
        triggerSet.writeTo(result);
        exclusions.writeTo(result);
        if (!triggers.isEmpty())
        {
            JSONArray triggersJson = new JSONArray();
            for (HashBucketConfig trigger : triggers)
            {
                triggersJson.put(trigger.toJson());
            }
            result.put(strings[21], triggersJson);
        }
        if (!filters.isEmpty())
        {
            JSONArray filtersJson = new JSONArray();
            for (ExperimentRecord filter : filters)
            {
                filtersJson.put(filter.toJson());
            }
            result.put(strings[17], filtersJson);
        }
        if (!eventItems.isEmpty())
        {
            JSONArray eventItemsJson = new JSONArray();
            for (EventItem item : eventItems)
            {
                eventItemsJson.put(item.toJson());
            }
            result.put(strings[15], eventItemsJson);
        }
        if (!rules.isEmpty())
        {
            JSONArray rulesJson = new JSONArray();
            for (Rule rule : rules)
            {
                rulesJson.put(rule.toJson());
            }

            result.put(strings[16], rulesJson);
        }
        return result;
    }

    @Override
    public int getVersion()
    {
        return version;
    }

    @Override
    public List<String> getTags()
    {
        return tags;
    }

    /**
     * Primary items are the required conditions and secondary items the exclusions, both taken
     * straight from those objects on each call.
     */
    @Override
    public List<Condition> getPrimaryItems()
    {
        return triggerSet.getConditions();
    }

    @Override
    public List<Condition> getSecondaryItems()
    {
        return exclusions.getConditions();
    }

    public List<Rule> getRules()
    {
        return rules;
    }

    public List<ExperimentRecord> getFilters()
    {
        return filters;
    }

    /**
     * Synchronized so that concurrent first callers run the visitor pass once; a fresh
     * SettingsBuilder goes to the ParameterVisitor, and settings is assigned only after the pass
     * returns.
     */
    private synchronized void ensureLoaded()
    {
        if (!loaded)
        {
            // loaded is set before the pass, so a getter called from inside the pass on this
            // thread re-enters the lock, skips this block and returns the collections as they
            // stand instead of starting another pass.
            loaded = true;
            SettingsBuilder settingsBuilder = SettingsBuilder.create();
            this.accept(new VisitorChain(new ParameterVisitor(this, settingsBuilder)));
            settings = settingsBuilder.getSettings();
        }
    }

    public VariantRecord getEntry(long id)
    {
        ensureLoaded();
        // Returns null when no entry has this id.
        return entriesById.get(id);
    }

    @Override
    public List<Event> getEvents()
    {
        ensureLoaded();

        return events;
    }

    /**
     * Unlike getEvents, this returns the parsed list and does not trigger the visitor pass.
     */
    public List<EventItem> getEventItems()
    {
        return eventItems;
    }

    public List<VariantRecord> getEntries()
    {
        ensureLoaded();

        return entries;
    }

    public List<Action> getItems()
    {
        ensureLoaded();

        return items;
    }

    public Settings getSettings()
    {
        ensureLoaded();

        return settings;
    }

    @Override
    public boolean accept(RecordVisitor visitor)
    {
        // The visitor is called with this model, and its boolean result is passed back unchanged.
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren()
    {
        // A new list is built on each call, in the order triggers, filters, event items, rules;
        // the two condition sets are not included.
        List<ConfigNode> result = new ArrayList<ConfigNode>();

        result.addAll(triggers);
        result.addAll(filters);
        result.addAll(eventItems);
        result.addAll(rules);
        return Collections.unmodifiableList(result);
    }

    // Rethrows any throwable without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to the type parameter is unchecked and erased, so it never fails and the
        // original throwable propagates as is; the RuntimeException return type lets callers write
        // throw sneakyThrow(t).
        throw (T) thrown;
    }

    /**
     * Twenty-two entries, filled once in the static initializer before any method can run;
     * fromJson uses indexes 0 to 12 and toJson 13 to 21.
     */
    private static final String[] strings;

    // Decodes the obfuscated string constants.
    static
    {
        // The outer loop makes one pass per entry: each pass transforms the current encoded text,
        // interns it, stores it at target[index], then sets index, encoded and step for the next
        // pass.
        String[] decoded = new String[22];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        // step starts at -1, which the switch's default case handles: that pass fills index 0 and
        // moves on to step 0 with index 1.
        int step = -1;
        outer: while (true)
        {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            // state 1 checks whether every character is done and state 0 transforms one character;
            // a one-character text starts in state 0 and any other in state 1, and either way each
            // character is changed exactly once.
            int state;
            if (length == 1)
            {
                state = 0;
            }
            else
            {
                state = 1;
            }
            while (true)
            {
                if (state == 0)
                {
                    char[] work = buffer;
                    int at = pos;
                    while (true)
                    {
                        char ch = work[at];
                        int key;
                        // The key depends on the position modulo 5, so positions 0, 5 and 10 share
                        // a key; position 7, for example, gives remainder 2 and uses 54.
                        switch (pos % 5)
                        {
                            case 0:
                                key = 52;
                                break;
                            case 1:
                                key = 90;
                                break;
                            case 2:
                                key = 54;
                                break;
                            case 3:
                                key = 79;
                                break;
                            default:
                                key = 38;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        // end is the text length and is non-zero whenever this branch is reached,
                        // so the loop always breaks after one character and control returns to
                        // state 1.
                        if (end != 0)
                        {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    state = 1;
                    continue;
                }
                // Every character is done, so the buffer, changed in place, becomes the stored
                // string.
                if (end <= pos)
                {
                    String value = new String(buffer).intern();
                    // Each case k stores at index k+1 and prepares index k+2 with step k+1, so the
                    // passes fill indexes 0 to 21 strictly in order.
                    switch (currentStep)
                    {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue outer;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue outer;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue outer;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue outer;
                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue outer;
                        case 12:
                            target[index] = value;
                            target = decoded;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue outer;
                        case 13:
                            target[index] = value;
                            target = decoded;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue outer;
                        case 14:
                            target[index] = value;
                            target = decoded;
                            index = 16;
                            encoded = "";
                            step = 15;
                            continue outer;
                        case 15:
                            target[index] = value;
                            target = decoded;
                            index = 17;
                            encoded = "";
                            step = 16;
                            continue outer;
                        case 16:
                            target[index] = value;
                            target = decoded;
                            index = 18;
                            encoded = "";
                            step = 17;
                            continue outer;
                        case 17:
                            target[index] = value;
                            target = decoded;
                            index = 19;
                            encoded = "";
                            step = 18;
                            continue outer;
                        case 18:
                            target[index] = value;
                            target = decoded;
                            index = 20;
                            encoded = "";
                            step = 19;
                            continue outer;
                        case 19:
                            target[index] = value;
                            target = decoded;
                            index = 21;
                            encoded = "";
                            step = 20;
                            continue outer;
                        case 20:
                            target[index] = value;
                            // Only the last pass publishes the table, so strings is assigned once,
                            // when it is already complete.
                            strings = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                // Characters remain, so the next iteration transforms one more.
                state = 0;
            }
        }
    }
}
