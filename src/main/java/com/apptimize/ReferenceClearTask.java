package com.apptimize;

/**
 * Drops the holder's result by setting it to null, while holding a lock on this task object.
 */
class ReferenceClearTask extends DebugFlags {


    final ResultHolder holder;

    ReferenceClearTask(final ResultHolder holder)
    {
        this.holder = holder;
    }

    @Override
    public void run()
    {
        synchronized (this) {
            holder.result = null;
        }
    }

}
