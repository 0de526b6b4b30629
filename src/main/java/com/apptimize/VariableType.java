package com.apptimize;

/** The kind of a metadata request that the runner queues. */
enum VariableType {
    OVERRIDE, FETCH, INITIALIZE, RESOLVED, ENROLL, CAPTURE
}
