/*
 * A plain enum with no fields; callers branch on the constant alone.
 */
package com.apptimize;

/**
 * The shape of a {@link Condition}'s operand, which its operator decides.
 */
public enum PredicateType {
    COMPARISON, LIST, SET, COMPOUND, PROVIDER, INVALID
}
