/*
 * Builds an event record by copying a start and an end value from a RangeEventBuilder when
 * constructed, and adds both to the event JSON. createBuilder returns a ScopedBuilder tagged
 * RANGE_EVENT, and the superclass constructor reads the same builder first.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event entry holding a start and an end value.
 */
class RangeEventLog extends EventLogRecord
{
    private long rangeStart;
    private long rangeEnd;
    
    public static RangeEventBuilder<?> createBuilder() {
        return new ScopedBuilder(EventType.RANGE_EVENT);
    }
    
    protected RangeEventLog(final RangeEventBuilder<?> rangeEventBuilder) {
        super(rangeEventBuilder);
        this.rangeStart = RangeEventBuilder.getStart(rangeEventBuilder);
        this.rangeEnd = RangeEventBuilder.getEnd(rangeEventBuilder);
    }
    
    @Override
    protected void writeJson(final JSONObject jsonObject) throws JSONException {
        jsonObject.put("", this.rangeStart);
        jsonObject.put("", this.rangeEnd);
    }
}
