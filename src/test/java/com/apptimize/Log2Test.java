package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Log2Test {
    private final List<Object[]> seen = new ArrayList<>();
    private final Apptimize.LogMonitor monitor = (level, tag, message, t) -> seen.add(new Object[] {level, tag, message, t});

    @After
    public void reset() {
        Log2.enabled = false;
        Log2.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        Log2.setLogMonitor(null, false);
    }

    @Test
    public void levelFiltersAndMonitorReceivesWhatPasses() {
        Log2.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        Log2.setLogMonitor(monitor, false);
        Throwable cause = new IllegalStateException("boom");
        Log2.infoForced("Tag", "dropped");
        Log2.warningForced("Tag", "kept", cause);
        Log2.errorForced("Tag", "also kept");

        assertEquals(2, seen.size());
        assertEquals(ApptimizeOptions.LogLevel.WARNING, seen.get(0)[0]);
        assertEquals("kept", seen.get(0)[2]);
        // Outside internal mode the tag is the hidden generic tag and the throwable keeps one frame.
        assertEquals("", seen.get(0)[1]);
        Throwable trimmed = (Throwable) seen.get(0)[3];
        assertEquals("boom", trimmed.getMessage());
        assertEquals(1, trimmed.getStackTrace().length);
        assertEquals(ApptimizeOptions.LogLevel.ERROR, seen.get(1)[0]);
        // The monitor did not ask to suppress logcat, so both lines reached it too.
        assertEquals(2, ShadowLog.getLogsForTag("").size());
    }

    @Test
    public void monitorCanSuppressLogcat() {
        Log2.setLogMonitor(monitor, true);
        Log2.errorForced("Tag", "to monitor only");
        assertEquals(1, seen.size());
        assertTrue(ShadowLog.getLogsForTag("").isEmpty());
    }

    @Test
    public void unforcedLinesNeedInternalModeWhichKeepsTagAndIgnoresLevel() {
        Log2.setLogMonitor(monitor, false);
        Log2.setLogLevel(ApptimizeOptions.LogLevel.ERROR);
        Log2.debug("Tag", "not forced");
        assertTrue(seen.isEmpty());

        Log2.enabled = true;
        Throwable cause = new RuntimeException("full");
        Log2.debugLocal("Tag", "internal", cause);
        assertEquals(1, seen.size());
        assertEquals("Tag", seen.get(0)[1]);
        assertEquals(cause, seen.get(0)[3]);
    }
}
