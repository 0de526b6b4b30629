/*
 * Holds the date and flag text read from an earlier run's file; getDate returns the stored Date
 * instance, which is mutable.
 */
package com.apptimize;

import java.util.Date;

/**
 * The date and content of a flag file that a previous run left.
 */
class FileFlagInfo {
    private final Date date;
    private final String flags;

    FileFlagInfo(Date date, String flags, AccessTag access) {
        this.date = date;
        this.flags = flags;
    }

    Date getDate() {
        return date;
    }

    String getFlags() {
        return flags;
    }
}
