package com.apptimize;

/**
 * An experiment that a record names. The first commit only hands it between builders and holds
 * nothing of what it carries.
 */
class ExperimentInfo {
}
