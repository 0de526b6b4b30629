package com.apptimize;

/**
 * Abstract class for consuming trace messages.
 */
abstract class TraceSink {
    abstract int getDepth();

    /**
     * Flushes the currently collected messages.
     */
    abstract void flush();

    /**
     * Records a new error message.
     * @param feature The calling feature
     * @param message The error message
     * @param errorId The ID of this message
     * @param arguments Formatting arguments for the message
     */
    abstract void recordError(String feature, String message, long errorId, Object[] arguments);

    /**
     * Records a new trace message.
     * @param feature The calling feature
     * @param message The trace message
     * @param traceId The ID of this message
     * @param arguments Formatting arguments for the message
     */
    abstract void recordEvent(String feature, String message, long traceId, Object[] arguments);

    /**
     * Sets a listener that is notified when errors occur.
     * @param listener The listener to notify
     */
    abstract void setListener(TraceListener listener);

    /**
     * Notifies the listener.
     */
    abstract void dispatch();

    /**
     * Enables the backend.
     */
    abstract void start();

    /**
     * Disables the backend.
     */
    abstract void stop();

    /**
     * Discards all recorded messages.
     */
    abstract void reset();
}
