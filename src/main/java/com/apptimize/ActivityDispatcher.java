package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Dispatches to the Android UI thread, while keeping track of the active Activity.
 */
public class ActivityDispatcher {
    static final String logTag = ActivityDispatcher.class.getSimpleName();
    private final ActivityTracker activityTracker = new ActivityTracker(this, null);
    private final Dispatcher queue = new Dispatcher(ExecutorHolder.executor);
    Thread runningThread = null;
    private boolean running = false;
    private Activity activity = null;

    public void onActivityStopped(Activity a) {
        activityTracker.setCurrentActivity(a);
        runOnCurrentActivity();
    }

    public void onActivityStarted(Activity a) {
        activityTracker.clearCurrentActivity(a);
    }

    /**
     * Post to a view's main thread, or run the task right now if currently on the main thread.
     *
     * @param task that will access the UI
     */
    public void runOrPostToView(View v, DebugFlags task) {
        if (AppEnvironment.isMainThread()) {
            runGuarded(task);
            if (!DebugFlags.debugMode) {
                return;
            }
        }
        v.post(wrapRunnable(task));
    }

    /**
     * Post to a view's main thread.
     *
     * @param task that will access the UI
     */
    public void postToView(View v, DebugFlags task) {
        v.post(wrapRunnable(task));
    }

    private DebugFlags wrapRunnable(DebugFlags r) {
        return new DeferredRunnable(this, r);
    }

    /**
     * Run on the current thread and treat it as the Apptimize thread.
     *
     * @param task that will access the UI
     */
    synchronized public void runGuarded(DebugFlags task) {
        Thread rt = runningThread;
        runningThread = Thread.currentThread();
        boolean wasRunning = running;
        running = true;
        try {
            ThreadHelper.runOn(logTag, task);
        } finally {
            runningThread = rt;
            running = wasRunning;
        }
    }

    /**
     * Post to executor.
     *
     * @param r that will be posted
     */
    public void queueRunnable(DebugFlags r) {
        enqueue(new DispatchRunnable(this, r));
    }

    /**
     * Wrap a task and run it guarded on the current thread.
     *
     * @param task that will be runned
     */
    public void scheduleRunnable(DebugFlags task) {
        runGuarded(new ScheduledRunnable(this, task));
    }

    public void dispatchToActivity(ActivityTask runnable) {
        // Already on the dispatch thread: run directly against the current activity
        if (running && runningThread == Thread.currentThread()) {
            try {
                if (MethodTracer.instance != null) MethodTracer.instance.traceValue(runnable);
                runnable.run(activityTracker.getCurrentActivity());
            } finally {
                if (MethodTracer.instance != null) MethodTracer.instance.exitMethod();
            }
            if (!DebugFlags.debugMode) {
                return;
            }
        }
        activityTracker.enqueueEvent(runnable);
        runOnCurrentActivity();
    }

    private void runOnCurrentActivity() {
        final Activity activity = activityTracker.getCurrentActivity();
        if (activity == null) {
            Log2.warning(logTag, messages[7]);
            return;
        }

        activity.runOnUiThread(new ActivityPostTask(ActivityDispatcher.this, activity));
    }

    synchronized void drainEvents(Activity act) {
        boolean returnWhenActivityChanges = false;
        if (DebugFlags.debugMode) returnWhenActivityChanges = true;
        if (activityTracker.getCurrentActivity() != act) {
            Log2.debug(logTag, messages[2]);
            return;
        }

        Thread rt = runningThread;
        runningThread = Thread.currentThread();
        boolean wasRunning = running;
        running = true;
        Activity saveActivity = this.activity;
        this.activity = act;
        try {
            ActivityTask event = activityTracker.pollEventFor(act);
            do {
                if (event == null) {
                    return;
                }
                ThreadHelper.runOn(logTag, new ActivityTaskRunner(this, event, act));
                event = activityTracker.pollEventFor(act);
            } while (!returnWhenActivityChanges);
        } finally {
            runningThread = rt;
            running = wasRunning;
            this.activity = saveActivity;
        }
    }

    public void enqueue(DebugFlags r) {
        queue.submit(r);
    }

    public void checkThread() {
        if (!RetryCounter.threadChecksEnabled) return;
        if (runningThread == Thread.currentThread()) return;
        Log2.errorForced(logTag, messages[4]);
        throw new IllegalStateException(messages[3]);
    }

    public void checkActivity(Activity act) {
        if (activityTracker.getCurrentActivity() != act) {
            Log2.errorForced(logTag, messages[0]);
            throw new IllegalStateException(messages[1]);
        }
    }

    public void assertRunning() {
        checkThread();
        if (!running) {
            Log2.errorForced(logTag, messages[6]);
            throw new IllegalStateException(messages[5]);
        }
    }

    private static final String[] messages;

    static {
        // Encoded message table, decoded with a repeating five-value XOR key
        String[] encodedMessages = {"", "", "", "", "", "", "", ""};

        messages = new String[8];

        for (int messagesOffset = 0; messagesOffset < encodedMessages.length; messagesOffset++) {
            char[] buf = encodedMessages[messagesOffset].toCharArray();
            for (int i = 0; i < buf.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 93;
                        break;
                    case 1:
                        key = 106;
                        break;
                    case 2:
                        key = 22;
                        break;
                    case 3:
                        key = 73;
                        break;
                    default:
                        key = 43;
                        break;
                }
                buf[i] = (char) (buf[i] ^ key);
            }
            messages[messagesOffset] = new String(buf).intern();
        }
    }
}
