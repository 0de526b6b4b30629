/*
 * Holds three booleans that are true only where the matching SourceMode is ENABLED; DEFAULT and
 * any other value read as false, so defaultInstance is all false.
 */
package com.apptimize;

class ConfigFlags
{
    final boolean modeMatch;
    final boolean strategyMatch;
    final boolean levelMatch;

    public ConfigFlags(SourceMode mode, SourceMode strategy, SourceMode level)
    {
        modeMatch = (mode == SourceMode.ENABLED);
        strategyMatch = (strategy == SourceMode.ENABLED);
        levelMatch = (level == SourceMode.ENABLED);
    }

    public static ConfigFlags defaultInstance()
    {
        return new ConfigFlags(SourceMode.DEFAULT, SourceMode.DEFAULT, SourceMode.DEFAULT);
    }
}
