package com.apptimize;

import android.app.Activity;

import java.util.Calendar;

class ActivityLifecycleListener2 implements AppVisibilityListener {


    final SessionTimer rateLimiter;

    private ActivityLifecycleListener2(final SessionTimer rateLimiter)
    {
        this.rateLimiter = rateLimiter;
    }

    /* synthetic */ ActivityLifecycleListener2(final SessionTimer rateLimiter, final Placeholder access)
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
        SessionTimer.record(rateLimiter, currentTimeMillis);
    }

    @Override
    public void onActivityStarted(final Activity activity)
    {
    }

}
