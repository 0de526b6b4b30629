package com.apptimize;

/** Marks a named record that is meant to replace one of the same name. */
interface NamedValueOverride {
}
