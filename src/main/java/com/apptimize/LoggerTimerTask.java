/*
 * Each tick calls SessionLogger.uploadSession; the period is set wherever the task is scheduled.
 */
package com.apptimize;

import java.util.TimerTask;

/**
 * The session logger's tick: writes what it records once a second.
 */
class LoggerTimerTask extends TimerTask {
    @Override
    public void run() {
        SessionLogger.uploadSession();
    }
}
