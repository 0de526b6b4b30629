/*
 * The targets a client forwards events to, filled at creation with a disabled target and a
 * reflective tracker, in that order.
 */
package com.apptimize;

import java.util.ArrayList;

class AnalyticsTargetList extends ArrayList<AnalyticsTarget> {
    final ApptimizeClient apptimizeClient;

    AnalyticsTargetList(final ApptimizeClient apptimizeClient) {
        this.apptimizeClient = apptimizeClient;

        add(new DisabledAnalyticsTarget());
        add(new ReflectiveEventTracker());
    }
}
