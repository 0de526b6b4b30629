/*
 * A concrete ParamsBuilder whose self() returns this, so inherited setters chain with the
 * BasicParamsBuilder type.
 */
package com.apptimize;

class BasicParamsBuilder extends ParamsBuilder<BasicParamsBuilder> {
    @Override
    protected BasicParamsBuilder self() {
        return this;
    }

    protected BasicParamsBuilder(EventType eventType) {
        super(eventType);
    }
}
