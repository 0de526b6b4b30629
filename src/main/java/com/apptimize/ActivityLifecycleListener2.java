package com.apptimize;

import android.app.Activity;

import java.util.Calendar;

class ActivityLifecycleListener2 implements ActivityLifecycleListener3 {


    final RateLimiter rateLimiter;

    private ActivityLifecycleListener2(final RateLimiter rateLimiter)
    {
        this.rateLimiter = rateLimiter;
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onActivityResumed(final Activity activity)
    {
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        rateLimiter.setLastResumeTime(currentTimeMillis);
    }

    @Override
    public void onActivityPaused(final Activity activity)
    {
    }

}
