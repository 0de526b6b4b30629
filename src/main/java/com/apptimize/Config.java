package com.apptimize;

/**
 * Static SDK flags.
 */
public class Config {
    public static int flowFlag;
}
