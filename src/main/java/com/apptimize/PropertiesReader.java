package com.apptimize;

import java.util.Properties;

/**
 * Reads the SDK's settings from the Properties that the app hands to the start.
 */
final class PropertiesReader {
    // The address of the results server that the event batches are posted to.
    static final String RESULTS_URL = "resultsUrl";

    private PropertiesReader() {
    }

    static String getResultsUrl(Properties properties) {
        return properties.getProperty(RESULTS_URL);
    }
}
