/*
 * A fluent builder holding a list of ParamMap values. build() passes the builder to a
 * ParamsEventLog constructor, and getParams returns the stored list, or null if it was never set.
 */
package com.apptimize;

import java.util.List;

public abstract class ParamsBuilder<T extends ParamsBuilder<T>> extends EntryBuilder<T, ParamsEventLog> {
    private List<ParamMap> params;

    public ParamsBuilder(EventType eventType) {
        super(eventType);
    }

    public T setParams(List<ParamMap> params) {
        this.params = params;
        return self();
    }

    @Override
    public ParamsEventLog build() {
        return new ParamsEventLog(this);
    }

    static List getParams(ParamsBuilder builder) {
        return builder.params;
    }
}
