/*
 * Routes UI tasks either to the thread that is already running them or to the UI thread of
 * whichever Activity CurrentActivityQueue holds as current, with plain background work going to a
 * Dispatcher on a shared executor. runGuarded and drainEvents are synchronized and mark the
 * calling thread as the running thread. They save the previous thread and flag and restore them
 * afterwards, so nested calls unwind correctly. checkThread and assertRunning read that state.
 * dispatchToActivity runs a task at once when called inside such a section on the same thread.
 * Otherwise it queues the task and posts an ActivityPostTask to the current activity.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Dispatches to the Android UI thread, while keeping track of the active Activity.
 */
public class ActivityDispatcher {
    static final String logTag = ActivityDispatcher.class.getSimpleName();
    /**
     * Holds the current activity and its pending ActivityTasks; every activity change and every
     * queued event goes through it.
     */
    private final CurrentActivityQueue activityQueue = new CurrentActivityQueue(this, null);
    /**
     * Background queue used by enqueue and queueRunnable, backed by the shared
     * ExecutorHolder.executor.
     */
    private final Dispatcher queue = new Dispatcher(ExecutorHolder.executor);
    /**
     * Thread inside runGuarded or drainEvents, or null outside them; checkThread fails for every
     * caller while it is null.
     */
    Thread runningThread = null;
    /**
     * True only while a guarded section is active; restored to its earlier value on exit, so an
     * inner section ending does not clear an outer one.
     */
    private boolean running = false;
    /**
     * Activity whose events drainEvents is running; restored to the saved value when draining
     * ends.
     */
    private Activity activity = null;

    public void setCurrentActivity(Activity activity) {
        activityQueue.setCurrentActivity(activity);
        // Posting right after the change lets events queued while no activity was current run on
        // the new activity's UI thread.
        runOnCurrentActivity();
    }

    public void clearCurrentActivity(Activity activity) {
        activityQueue.clearCurrentActivity(activity);
    }

    /**
     * Post to a view's main thread, or run the task right now if currently on the main thread.
     *
     * @param task that will access the UI
     */
    public void runOrPostToView(View view, DebugFlags task) {
        // On the main thread the task runs synchronously under the guard; when
        // DebugFlags.debugMode is set it is also posted to the view afterwards.
        if (AppEnvironment.isMainThread()) {
            runGuarded(task);
            if (!DebugFlags.debugMode) {
                return;
            }
        }
        view.post(wrapRunnable(task));
    }

    /**
     * Post to a view's main thread.
     *
     * @param task that will access the UI
     */
    public void postToView(View view, DebugFlags task) {
        view.post(wrapRunnable(task));
    }

    private DebugFlags wrapRunnable(DebugFlags task) {
        // DeferredRunnable gets this dispatcher as well as the task, so the posted work can run
        // through it later.
        return new DeferredRunnable(this, task);
    }

    /**
     * Run on the current thread and treat it as the Apptimize thread.
     *
     * @param task that will access the UI
     */
    synchronized public void runGuarded(DebugFlags task) {
        // Saving the previous values lets a nested call, such as scheduleRunnable from inside a
        // guarded task, restore the outer state rather than reset it.
        Thread previousThread = runningThread;
        runningThread = Thread.currentThread();
        boolean wasRunning = running;
        running = true;
        try {
            // The monitor is held while the task runs, so other threads calling runGuarded or
            // drainEvents block until it finishes.
            ThreadHelper.runOn(logTag, task);
        } finally {
            runningThread = previousThread;
            running = wasRunning;
        }
    }

    /**
     * Post to executor.
     *
     * @param task that will be posted
     */
    public void queueRunnable(DebugFlags task) {
        // Returns at once; the DispatchRunnable runs later on an executor thread, not the
        // caller's.
        enqueue(new DispatchRunnable(this, task));
    }

    /**
     * Wrap a task and run it guarded on the current thread.
     *
     * @param task that will be runned
     */
    public void scheduleRunnable(DebugFlags task) {
        // Unlike queueRunnable, this runs the wrapped task immediately on the calling thread.
        runGuarded(new ScheduledRunnable(this, task));
    }

    public void dispatchToActivity(ActivityTask runnable) {
        // Already on the dispatch thread: run directly against the current activity
        if (running && runningThread == Thread.currentThread()) {
            try {
                // Trace entry and exit are paired, with the exit in finally, so the exit is
                // recorded even when the task throws.
                if (MethodTracer.instance != null) MethodTracer.instance.traceValue(runnable);
                // The task gets whatever getCurrentActivity returns at this moment, with no null
                // check here.
                runnable.run(activityQueue.getCurrentActivity());
            } finally {
                if (MethodTracer.instance != null) MethodTracer.instance.exitMethod();
            }
            if (!DebugFlags.debugMode) {
                return;
            }
        }
        // Off the running thread, the task waits in the activity queue until a posted drain
        // reaches it.
        activityQueue.enqueueEvent(runnable);
        runOnCurrentActivity();
    }

    private void runOnCurrentActivity() {
        final Activity activity = activityQueue.getCurrentActivity();
        // With no current activity the event stays queued; a later setCurrentActivity posts again.
        if (activity == null) {
            ApptimizeLog.warning(logTag, messages[7]);
            return;
        }

        // The activity is captured now, so the posted task targets this activity even if the
        // current one changes before it runs.
        activity.runOnUiThread(new ActivityPostTask(this, activity));
    }

    synchronized void drainEvents(Activity activity) {
        boolean returnWhenActivityChanges = false;
        if (DebugFlags.debugMode) returnWhenActivityChanges = true;
        // A post made for an activity that is no longer current is ignored, leaving its events
        // alone.
        if (activityQueue.getCurrentActivity() != activity) {
            ApptimizeLog.debug(logTag, messages[2]);
            return;
        }

        Thread previousThread = runningThread;
        runningThread = Thread.currentThread();
        boolean wasRunning = running;
        running = true;
        Activity saveActivity = this.activity;
        this.activity = activity;
        try {
            ActivityTask event = activityQueue.pollEventFor(activity);
            // With debugMode off, the loop runs until pollEventFor returns null; for example,
            // three queued events run in order and the fourth poll returns null. With debugMode
            // on, the while condition is false, so at most one event runs per call.
            do {
                if (event == null) {
                    return;
                }
                ThreadHelper.runOn(logTag, new ActivityTaskRunner(this, event, activity));
                event = activityQueue.pollEventFor(activity);
            } while (!returnWhenActivityChanges);
        } finally {
            runningThread = previousThread;
            running = wasRunning;
            this.activity = saveActivity;
        }
    }

    public void enqueue(DebugFlags task) {
        queue.submit(task);
    }

    public void checkThread() {
        // When thread checks are switched off this returns at once and never throws.
        if (!DebugSwitches.threadChecksEnabled) return;
        if (runningThread == Thread.currentThread()) return;
        ApptimizeLog.errorForced(logTag, messages[4]);
        throw new IllegalStateException(messages[3]);
    }

    public void checkActivity(Activity activity) {
        // Identity comparison: a different Activity instance fails even if it is equivalent.
        if (activityQueue.getCurrentActivity() != activity) {
            ApptimizeLog.errorForced(logTag, messages[0]);
            throw new IllegalStateException(messages[1]);
        }
    }

    public void assertRunning() {
        // The thread check may be skipped by its switch, but the running flag is always checked.
        checkThread();
        if (!running) {
            ApptimizeLog.errorForced(logTag, messages[6]);
            throw new IllegalStateException(messages[5]);
        }
    }

    /**
     * Fixed-position table of log and exception texts used by the checks above; filled once in the
     * static initializer.
     */
    private static final String[] messages;

    static {
        // Encoded message table, decoded with a repeating five-value XOR key
        String[] encodedMessages = {"", "", "", "", "", "", "", ""};

        messages = new String[8];

        for (int messagesOffset = 0; messagesOffset < encodedMessages.length; messagesOffset++) {
            char[] buf = encodedMessages[messagesOffset].toCharArray();
            // Each character is XORed with one of five keys picked by its position mod 5; for
            // example position 6 gives 6 % 5 = 1, the second key.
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
