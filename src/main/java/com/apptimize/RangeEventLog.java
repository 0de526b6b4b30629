package com.apptimize;

import org.json.JSONObject;

/**
 * Event entry holding a start and an end value.
 */
class RangeEventLog extends Config2
{
    private long rangeStart;
    private long rangeEnd;
    
    public static RangeEventBuilder<?> createBuilder() {
        return new RangeEventBuilderImpl(EventType.RANGE_EVENT);
    }
    
    protected RangeEventLog(final RangeEventBuilder<?> rangeEventBuilder) {
        super(rangeEventBuilder);
        this.rangeStart = RangeEventBuilder._access$1800(rangeEventBuilder);
        this.rangeEnd = RangeEventBuilder._access$1900(rangeEventBuilder);
    }
    
    @Override
    protected void writeJson(final JSONObject jsonObject) {
        jsonObject.put("", this.rangeStart);
        jsonObject.put("", this.rangeEnd);
    }
}
