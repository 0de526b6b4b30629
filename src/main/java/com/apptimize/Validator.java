/*
 * One method, given the check type, the model, the scope and the refresher to report to.
 */
package com.apptimize;

/** Checks metadata before it is used, and says so through the refresher. */
interface Validator {
    void validate(ValidationType type, BaseModel model, EvaluationScope scope, Refresher refresher);
}
