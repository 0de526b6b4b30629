package com.apptimize;

import android.app.Activity;

import java.util.Calendar;

class PairingGestureListener implements AppVisibilityListener {


    final PairingGesture rateLimiter;

    private PairingGestureListener(final PairingGesture rateLimiter)
    {
        this.rateLimiter = rateLimiter;
    }

    /* synthetic */ PairingGestureListener(final PairingGesture rateLimiter, final AccessTag access)
    {
        this(rateLimiter);
    }

    @Override
    public void onBackground()
    {
    }

    @Override
    public void onForeground(final Activity activity)
    {
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        PairingGesture.record(rateLimiter, currentTimeMillis);
    }

    @Override
    public void onActivityStarted(final Activity activity)
    {
    }

}
