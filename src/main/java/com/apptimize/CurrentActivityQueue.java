/*
 * Holds the foreground activity and a FIFO of tasks waiting for it, all guarded by the object's
 * monitor.
 */
package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

class CurrentActivityQueue
{
    final ActivityDispatcher dispatcher;
    private final Queue<ActivityTask> pendingEvents;
    private Activity currentActivity;
    
    private CurrentActivityQueue( final ActivityDispatcher dispatcher ) {
        super();
        this.dispatcher = dispatcher;
        this.pendingEvents = new LinkedList<ActivityTask>();
    }
    
    public synchronized void setCurrentActivity( final Activity currentActivity ) {
        this.currentActivity = currentActivity;
    }
    
    public synchronized void clearCurrentActivity( final Activity currentActivity ) {
        // Compared by identity, so clearing for an activity that has already been replaced leaves
        // the newer one in place.
        if ( currentActivity == this.currentActivity ) {
            this.currentActivity = null;
        }
    }
    
    public synchronized void enqueueEvent( final ActivityTask activityTask ) {
        this.pendingEvents.add( activityTask );
    }
    
    public synchronized ActivityTask pollEventFor( final Activity activity ) {
        // Tasks come out in enqueue order and only to the current activity; any other caller gets
        // null and the queue stays as it is. A null activity also matches while none is current.
        if ( activity == this.currentActivity && !this.pendingEvents.isEmpty() ) {
            return this.pendingEvents.remove();
        }
        return null;
    }
    
    public synchronized Activity getCurrentActivity() {
        return this.currentActivity;
    }
    
    CurrentActivityQueue( final ActivityDispatcher activityDispatcher, final DeferredRunnable runnable ) {
        this( activityDispatcher );
    }
}
