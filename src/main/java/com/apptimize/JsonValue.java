package com.apptimize;

/**
 * The value that stands for JSON null.
 */
public class JsonValue {
}
