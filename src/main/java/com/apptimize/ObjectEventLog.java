package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Event entry holding a name, a key and an unmodifiable option map.
 */
class ObjectEventLog extends Config2 {
  private final String eventName;
  private final EventKind key;
  private final Map<String, Object> properties;

  public static ObjectEventBuilder<?> createBuilder() {
    return new ObjectEventBuilderImpl(EventType.OBJECT_EVENT);
  }

  protected ObjectEventLog(final ObjectEventBuilder<?> builder) {
    super(builder);
    this.eventName = ObjectEventBuilder._access$800(builder);
    this.key = ObjectEventBuilder._access$900(builder);
    Map<String, Object> temp = new HashMap<>(ObjectEventBuilder._access$1000(builder));
    this.properties = Collections.unmodifiableMap(temp);
  }

  @Override
  protected void writeJson(final JSONObject json) {
    json.put("", this.eventName);
    json.put("", this.key.getKey());
    json.put("", new JSONObject(this.properties));
  }
}
