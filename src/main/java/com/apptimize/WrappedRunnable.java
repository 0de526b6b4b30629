/*
 * Runs the runnable held by the stored wrapper, reading it at run time rather than at
 * construction.
 */
package com.apptimize;

class WrappedRunnable extends DebugFlags
{
    final RunnableWrapper wrapper;

    WrappedRunnable(RunnableWrapper wrapper)
    {
        this.wrapper = wrapper;
    }

    @Override
    public void run()
    {
        wrapper.runnable.run();
    }
}
