package com.apptimize;

class FlaggedValue
{
    public volatile boolean done;
    public BaseTask target;
    
    FlaggedValue( final BaseTask target ) {
        super();
        this.done = false;
        this.target = target;
    }
}
