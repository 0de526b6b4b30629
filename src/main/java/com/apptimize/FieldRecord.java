/*
 * A NamedValueRecord whose value is a string, built from a name, a value and both condition sets.
 */
package com.apptimize;

/**
 * A record that gives a named string field.
 */
public class FieldRecord extends NamedValueRecord {
    public FieldRecord(String name, String value, boolean flag, RequiredConditions sessionInfo, ExclusionConditions targetInfo) {
        super(name, value, sessionInfo, targetInfo);
    }
}
