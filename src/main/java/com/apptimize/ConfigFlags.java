package com.apptimize;

class ConfigFlags
{
    final boolean modeMatch;
    final boolean strategyMatch;
    final boolean levelMatch;

    public ConfigFlags(SourceMode mode, RolloutKind strategy, AudienceKind level)
    {
        modeMatch = (mode == SourceMode.ENABLED);
        strategyMatch = (strategy == RolloutKind.ENABLED);
        levelMatch = (level == AudienceKind.ENABLED);
    }

    public static ConfigFlags defaultInstance()
    {
        return new ConfigFlags(SourceMode.DEFAULT, RolloutKind.DEFAULT, AudienceKind.DEFAULT);
    }
}
