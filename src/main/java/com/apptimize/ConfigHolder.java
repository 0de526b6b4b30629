package com.apptimize;

/**
 * The SDK-wide context that the client creates at the start and hands to its parts
 * (also reached as the environment and the sync context).
 */
public class ConfigHolder {
}
