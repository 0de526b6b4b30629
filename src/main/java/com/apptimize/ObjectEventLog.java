/*
 * Builds an event record from an EventBuilder by copying its name, event key and properties when
 * constructed, then adds all three to the event JSON. The properties are copied into a new map, so
 * later changes to the builder do not reach the record.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event entry holding a name, a key and an unmodifiable option map.
 */
class ObjectEventLog extends EventLogRecord {
  private final String eventName;
  private final EventKind key;
  private final Map<String, Object> properties;

  public static EventBuilder<?> createBuilder() {
    return new ObjectEventBuilder(EventType.OBJECT_EVENT);
  }

  protected ObjectEventLog(final EventBuilder<?> builder) {
    super(builder);
    this.eventName = EventBuilder.getName(builder);
    this.key = EventBuilder.getEventKey(builder);
    this.properties = Collections.unmodifiableMap(new HashMap<>(EventBuilder.getProperties(builder)));
  }

  @Override
  protected void writeJson(final JSONObject json) throws JSONException {
    json.put("", this.eventName);
    // Throws NullPointerException if the builder supplied no event key.
    json.put("", this.key.getKey());
    json.put("", new JSONObject(this.properties));
  }
}
