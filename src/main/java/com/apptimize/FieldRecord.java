package com.apptimize;

/**
 * A record that gives a named string field.
 */
public class FieldRecord extends NamedEvent {
    public FieldRecord(String name, String value, boolean flag, EventConfig sessionInfo, ActionList targetInfo) {
        super(name, value, sessionInfo, targetInfo);
    }
}
