package com.apptimize;

/**
 * An experiment that a record names. It is only handed between builders and holds nothing of what
 * it carries.
 */
class ExperimentInfo {
}
