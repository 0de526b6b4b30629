package com.apptimize;

/** Checks metadata before it is used, and says so through the refresher. */
interface Validator {
    void validate(ValidationType type, BaseModel model, SerializationOptions scope, Refresher refresher);
}
