/*
 * Pairs a DebugFlags target with a volatile done flag that starts false.
 */
package com.apptimize;

class FlaggedValue
{
    public volatile boolean done;
    public DebugFlags target;
    
    FlaggedValue( final DebugFlags target ) {
        super();
        this.done = false;
        this.target = target;
    }
}
