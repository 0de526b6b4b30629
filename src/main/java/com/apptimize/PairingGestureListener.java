/*
 * Turns each foreground into one wall-clock time for PairingGesture. Background and activity-start
 * events do nothing.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Calendar;

class PairingGestureListener implements AppVisibilityListener {


    final PairingGesture gesture;

    private PairingGestureListener(final PairingGesture gesture)
    {
        this.gesture = gesture;
    }

    /**
     * PairingGesture.register passes null for access, and only the gesture is kept.
     */
    PairingGestureListener(final PairingGesture gesture, final AccessTag access)
    {
        this(gesture);
    }

    @Override
    public void onBackground()
    {
    }

    @Override
    public void onForeground(final Activity activity)
    {
        // The time is taken here, when the callback runs, and isLimited later compares it with its
        // own clock reading.
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        PairingGesture.record(gesture, currentTimeMillis);
    }

    @Override
    public void onActivityStarted(final Activity activity)
    {
    }

}
