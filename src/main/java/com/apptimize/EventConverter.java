/*
 * Turns a tracked event into a VariantRecord paired with its session. wrap builds the record
 * through buildEntry, which derives an id from the timestamp and asks toEntries for the payload.
 * toEntries maps each supported value type to one typed record, or an experiment value to one
 * record per experiment across all its groups, always with the default conditions and actions. A
 * null payload value makes toEntries, buildEntry and wrap return null, and an unsupported value
 * type throws IllegalArgumentException.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/* Converts tracked events that wrap attributes and experiment exposures into generic event records */
public class EventConverter {

  private static final String[] STRINGS = new String[2];

  static {
    // String constants are stored XOR-encoded and decoded once at class load.
    String[] encoded = { "", "" };
    for (int index = 0; index < encoded.length; index++) {
      STRINGS[index] = decode(encoded[index]);
    }
  }

  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int pos = 0; pos < chars.length; pos++) {
      int key;
      switch (pos % 5) {
        case 0: key = 112; break;
        case 1: key = 49; break;
        case 2: key = 3; break;
        case 3: key = 71; break;
        default: key = 17; break;
      }
      chars[pos] = (char) (chars[pos] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Uses track.value and track.name to build the record, and track.session for the pair.
   */
  public static SessionPair wrap(TrackedEvent track) {
    VariantRecord entry = buildEntry(track.value, track.name);
    if (entry == null) return null;
    return new SessionPair(entry, track.session);
  }

  private static VariantRecord buildEntry(TimestampedValue value, String name) {
    long timestamp = value.getTimestamp();
    // The guid is the STRINGS[0] prefix followed by the decimal timestamp, so a timestamp of 1500
    // gives a guid ending in "1500". Two events with the same timestamp therefore share a guid.
    String guid = STRINGS[0] + String.valueOf(timestamp);
    List<TriggerAction> entries = toEntries(value, name);
    if (entries == null) return null;
    return new VariantRecord(RequiredConditions.DEFAULT_CONFIG, ExclusionConditions.DEFAULT_ACTIONS, timestamp, null, name,
                             null, guid, entries, null, 1L);
  }

  public static List<TriggerAction> toEntries(TimestampedValue record, String entryName) {
    // Unlike the string, integer and sampled branches below, the attribute branch has no null
    // check on its value.
    if (record instanceof AttributeValue) {
      AttributeValue attributeEvent = (AttributeValue)record;

      return Collections.<TriggerAction>singletonList(new BoolRecord(
              entryName, attributeEvent.getAttribute(), false, RequiredConditions.DEFAULT_CONFIG, ExclusionConditions.DEFAULT_ACTIONS));
    } else if (record instanceof StringValue) {
      String value = ((StringValue)record).getString();
      if (value == null) return null;

      return Collections.<TriggerAction>singletonList(new StringRecord(
              entryName, value, false, RequiredConditions.DEFAULT_CONFIG, ExclusionConditions.DEFAULT_ACTIONS));
    } else if (record instanceof IntegerValue) {
      Integer value = ((IntegerValue)record).getInteger();
      if (value == null) return null;

      return Collections.<TriggerAction>singletonList(new IntegerRecord(
              entryName, value, false, RequiredConditions.DEFAULT_CONFIG, ExclusionConditions.DEFAULT_ACTIONS));
    } else if (record instanceof SampledValue) {
      Double value = ((SampledValue)record).getValue();
      if (value == null) return null;

      return Collections.<TriggerAction>singletonList(new NumberRecord(
              entryName, value, false, RequiredConditions.DEFAULT_CONFIG, ExclusionConditions.DEFAULT_ACTIONS));
    } else if (record instanceof ExperimentValue) {
      ExperimentValue experiments = (ExperimentValue)record;

      List<TriggerAction> entries = new ArrayList<TriggerAction>();
      // Flattens the nested groups: two targeted values whose groups hold 2 and 3 experiments give
      // 5 records. An empty experiment list gives an empty list, not null.
      for (TargetedExperimentValue value : experiments.getExperiments()) {
        ExperimentGroup group = value.group;
         for (Event experiment : group.experiments) {
          entries.add(new EventRecord(experiment, RequiredConditions.DEFAULT_CONFIG, ExclusionConditions.DEFAULT_ACTIONS));
        }
      }
      return entries;
    } else {
      // Any other TimestampedValue subtype, and a null record (for which every instanceof check is
      // false), ends up here.
      throw new IllegalArgumentException(STRINGS[1]);
    }
  }
}
