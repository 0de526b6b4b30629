/*
 * Checks how ApptimizeLog filters and delivers lines. A forced line below the set level is
 * dropped. The monitor receives every line that passes, and a flag given with the monitor decides
 * whether logcat gets the line too. Unforced lines go out only in internal mode. The @After
 * restores the static logging state, so no test sees settings left by another.
 */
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
public class ApptimizeLogTest {
    private final List<Object[]> seen = new ArrayList<>();
    /**
     * Records the level, tag, message and throwable of each delivered line, in order.
     */
    private final Apptimize.LogMonitor monitor = (level, tag, message, t) -> seen.add(new Object[] {level, tag, message, t});

    @After
    public void reset() {
        // All of this state is static, so it is reset after each test: internal mode off, VERBOSE
        // level and no monitor.
        ApptimizeLog.enabled = false;
        ApptimizeLog.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        ApptimizeLog.setLogMonitor(null, false);
    }

    @Test
    public void levelFiltersAndMonitorReceivesWhatPasses() {
        ApptimizeLog.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        ApptimizeLog.setLogMonitor(monitor, false);
        Throwable cause = new IllegalStateException("boom");
        // INFO is below WARNING, so this line is dropped; only the warning and the error reach the
        // monitor.
        ApptimizeLog.infoForced("Tag", "dropped");
        ApptimizeLog.warningForced("Tag", "kept", cause);
        ApptimizeLog.errorForced("Tag", "also kept");

        assertEquals(2, seen.size());
        assertEquals(ApptimizeOptions.LogLevel.WARNING, seen.get(0)[0]);
        assertEquals("kept", seen.get(0)[2]);
        // Outside internal mode the tag is the hidden generic tag and the throwable keeps one frame.
        assertEquals("", seen.get(0)[1]);
        Throwable trimmed = (Throwable) seen.get(0)[3];
        assertEquals("boom", trimmed.getMessage());
        // Keeps the message but cuts the stack trace to one frame.
        assertEquals(1, trimmed.getStackTrace().length);
        assertEquals(ApptimizeOptions.LogLevel.ERROR, seen.get(1)[0]);
        // The monitor did not ask to suppress logcat, so both lines reached it too.
        assertEquals(2, ShadowLog.getLogsForTag("").size());
    }

    @Test
    public void monitorCanSuppressLogcat() {
        ApptimizeLog.setLogMonitor(monitor, true);
        ApptimizeLog.errorForced("Tag", "to monitor only");
        assertEquals(1, seen.size());
        assertTrue(ShadowLog.getLogsForTag("").isEmpty());
    }

    @Test
    public void unforcedLinesNeedInternalModeWhichKeepsTagAndIgnoresLevel() {
        ApptimizeLog.setLogMonitor(monitor, false);
        ApptimizeLog.setLogLevel(ApptimizeOptions.LogLevel.ERROR);
        // With internal mode off, this unforced debug line goes nowhere.
        ApptimizeLog.debug("Tag", "not forced");
        assertTrue(seen.isEmpty());

        ApptimizeLog.enabled = true;
        Throwable cause = new RuntimeException("full");
        // In internal mode, debugLocal gets through even though the level is ERROR. It keeps the
        // caller's tag and passes on the very same throwable, untrimmed.
        ApptimizeLog.debugLocal("Tag", "internal", cause);
        assertEquals(1, seen.size());
        assertEquals("Tag", seen.get(0)[1]);
        assertEquals(cause, seen.get(0)[3]);
    }
}
