package com.apptimize;

import java.util.ArrayList;

class DefaultEntryList extends ArrayList<AnalyticsTarget> {
    final ApptimizeClient apptimizeClient;

    DefaultEntryList(final ApptimizeClient apptimizeClient) {
        this.apptimizeClient = apptimizeClient;

        add(new DefaultEntryOne());
        add(new ReflectiveEventTracker());
    }
}
