/*
 * Four accessors: experiment ID and name, variant ID and name.
 */
package com.apptimize;

/**
 * What the app's listeners are told about a test variant.
 */
public interface ApptimizeTestInfo {
    Long getExperimentId();

    String getExperimentName();

    Long getId();

    String getVariantName();
}
