/*
 * A trace sink that discards events and messages but still counts each error against the session's
 * test for its feature. It can also notify a listener on dispatch.
 */
package com.apptimize;

/**
 * A TraceSink that does not collect any messages.
 */
class NoOpTraceSink extends TraceSink {
    private Session session;
    private TraceListener listener = null;

    public NoOpTraceSink(Session session) {
        this.session = session;
    }

    @Override
    public int getDepth() { return 0; }
    @Override
    public void flush() {}
    @Override
    public void recordError(String feature, String message, long errorId, Object[] arguments) {
        // Only the count is kept; the message, errorId and arguments are dropped.
        session.getTest(feature)
                .errors()
                .increment();
    }
    @Override
    public void recordEvent(String feature, String message, long traceId, Object[] arguments) {}
    @Override
    public void setListener(TraceListener listener) {
        this.listener = listener;
    }
    @Override
    public void dispatch() {
        // With no listener set, dispatch does nothing, and setListener(null) turns notification
        // back off.
        if (listener != null) {
            listener.onErrorsReported();
        }
    }
    @Override
    public void start() {}
    @Override
    public void stop() {}
    @Override
    public void reset() {}
}
