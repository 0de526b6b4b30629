/*
 * Lists the targeting operators and maps a JSON name to one.
 */
package com.apptimize;

/**
 * The operator of a targeting {@link Condition}. Its name in JSON is the constant's name.
 */
public enum ConditionOperator {
    EQUALS, NOT_EQUALS, MATCHES, NOT_MATCHES,
    GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL, IS_TRUE,
    IN, NOT_IN, INTERSECTS,
    AND, OR, NOT, IS_UNKNOWN, IS_KNOWN,
    IS_NULL, IS_NOT_NULL, HAS_KEY, LACKS_KEY, IS_VALID_OPERATOR, IS_INVALID_OPERATOR,
    INVALID;

    /**
     * Matching is exact and case-sensitive: "equals", null or an unknown name all give INVALID
     * instead of throwing.
     */
    public static ConditionOperator fromString(String name) {
        for (ConditionOperator operator : values()) {
            if (operator.name().equals(name)) {
                return operator;
            }
        }
        return INVALID;
    }
}
