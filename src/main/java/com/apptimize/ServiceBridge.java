/*
 * Sends tracing calls from this client to a bound Android service as Messages, or hands them to
 * the Session directly when it reports itself local. flush() binds to ApptimizeService, or uses a
 * Messenger given to the constructor, and sends a hello carrying the client id; connectedLatch
 * opens once that hello has been tried or binding has failed. Outgoing records run on a
 * single-thread executor through DispatchTask, which blocks in connectAndAwait before each send.
 * Replies come back through ReplyHandler on the HandlerSource looper and reach handleValueChanged
 * and handleTrackResult. Track results for tests the Session does not know yet are buffered until
 * stop() replays them.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A TraceSink which forwards its tracing calls as Messages to {@link ApptimizeService}.
 */
class ServiceBridge extends TraceSink
{

    final Context context;
    final EventDispatcher dispatcher;
    final int clientId;

    /**
     * Clears the Messenger and installs a fresh closed latch so the next send binds and says hello
     * again; started is reset under the same lock flush() checks.
     */
    public void resetConnection() {
        this.service = null;
        this.connectedLatch = new CountDownLatch(1);
        synchronized (this) {
            started = false;
        }
    }

    /**
     * Stays null until the constructor or the service connection supplies it; sends go through it
     * after the latch opens.
     */
    Messenger service = null;

    private HandlerSource handlerThread;
    /**
     * Opened by sendHello() or by a failed bind; every send waits on it, so it must be opened on
     * each path or senders block forever.
     */
    private CountDownLatch connectedLatch;
    /**
     * Set as replyTo on the hello and dispatch messages so the service can answer into
     * ReplyHandler on the HandlerSource looper.
     */
    private Messenger replyMessenger;

    boolean ready;
    boolean stopped = false;
    private boolean started = false;
    TraceListener listener = null;

    /**
     * Runs outgoing messages on a single background thread.
     */
    private Dispatcher executor = new Dispatcher(Executors.newSingleThreadExecutor());
    /**
     * Holds at most one scheduled mismatch check per test name; handleValueChanged replaces or
     * cancels the entry.
     */
    private Map<String, Future> pendingTasks = new ConcurrentHashMap<>();
    /**
     * Bundles of track results whose test was unknown on arrival, kept in arrival order for
     * stop().
     */
    private Queue<Bundle> pendingBundles = new ConcurrentLinkedQueue<>();
    private ServiceConnection serviceConnection = new BridgeServiceConnection(this);
    private final Session manager;

    public ServiceBridge(Session manager, Context context, EventDispatcher dispatcher, int clientId, Messenger service) {
        this.handlerThread = HandlerSource.getInstance();
        this.connectedLatch = new CountDownLatch(1);
        this.manager = manager;
        this.context = context;
        this.dispatcher = dispatcher;
        this.clientId = clientId;
        this.service = service;
        this.ready = true;
        this.replyMessenger = new Messenger(new ReplyHandler(this, handlerThread.getLooper()));
    }

    /**
     * Returns the client id given to the constructor.
     */
    @Override
    public int getDepth() {
        return clientId;
    }

    @Override
    public void flush() {

        // Only the first call after construction or resetConnection() gets past this check, so
        // repeated sends do not bind twice.
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }

        // A Messenger passed to the constructor skips binding; the hello is sent at once and opens
        // the latch.
        if (service != null) {
            sendHello();
            return;
        }

        Intent intent = new Intent(context, ApptimizeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; sendHello() is expected once
        // the connection is made.
        boolean bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (bound) {
            ApptimizeLog.debugLocal(TAG, strings[3]);
        } else {
            ApptimizeLog.debugLocal(TAG, strings[2]);
            // Binding failed, so no hello will follow; opening the latch here keeps waiting
            // senders from blocking forever.
            connectedLatch.countDown();
        }
    }

    /**
     * Connects to the service and blocks until the hello message has been sent, or binding or sending it failed.
     */
    private void connectAndAwait() throws InterruptedException {
        flush();
        connectedLatch.await();
    }

    final void onBound() {
    }

    /**
     * Registers this client with the service, retrying up to three times while the
     * transaction is too large.
     */
    final void sendHello() {
        Bundle bundle = new Bundle();
        bundle.putInt(strings[1], clientId);
        Message message = Message.obtain();
        message.what = 1;
        message.replyTo = replyMessenger;
        message.setData(bundle);

        int EXCEPTION_RETRY_COUNTER = 3;
        boolean retry = true;
        // At most three attempts; only TransactionTooLargeException sets retry, with a 30 ms
        // pause. Two oversize failures then a success give attempts 0 and 1 with sleeps and a send
        // at attempt 2.
        for (int i = 0; retry && i < EXCEPTION_RETRY_COUNTER; i++) {
            retry = false;
            try {
                service.send(message);
            } catch (RemoteException exception) {
                retry = TransactionTooLargeException.class
                        .isAssignableFrom(exception.getClass());
                if (retry) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ex) {
                        // the next attempt is made anyway
                    }
                } else {
                    ApptimizeLog.errorForced(TAG, strings[0], exception);
                    break;
                }
            }
        }
        // Reached after success, after the final retry, or after a logged failure, so waiters are
        // released in every case.
        connectedLatch.countDown();
    }

    /**
     * Sends a message once the service is connected, retrying up to three times while the
     * transaction is too large and resetting the connection if the service died.
     * @param message Message that requires a connection to the service.
     */
    private void sendMessage(Message message) {
        int EXCEPTION_RETRY_COUNTER = 3;
        boolean retry = true;
        // Each attempt first waits for the connection, so a reset after a dead service triggers a
        // fresh bind and hello before the resend.
        for (int i = 0; retry && i < EXCEPTION_RETRY_COUNTER; i++) {
            retry = false;
            try {
                connectAndAwait();
                service.send(message);
            } catch (DeadObjectException e) {
                resetConnection();
                retry = true;
            } catch (RemoteException exception) {
                retry = TransactionTooLargeException.class
                        .isAssignableFrom(exception.getClass());
                if (retry) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ex) {
                        // the next attempt is made anyway
                    }
                } else {
                    ApptimizeLog.errorForced(TAG, strings[22], exception);
                    break;
                }
            } catch (InterruptedException e) {
                ApptimizeLog.errorForced(TAG, strings[21], e);
            }
        }
    }

    @Override
    public void recordError(String msg, String name, long value, Object[] args) {
        // Arguments are checked first because the array is put into the Bundle with
        // putSerializable.
        CodecUtils.checkSerializable(args);
        Bundle bundle = new Bundle();
        bundle.putString(strings[15], msg);
        bundle.putString(strings[20], name);
        bundle.putLong(strings[19], value);
        bundle.putInt(strings[16], clientId);
        bundle.putSerializable(strings[18], args);
        Message message = Message.obtain();
        message.what = 2;
        message.setData(bundle);
        ApptimizeLog.debugLocal(TAG, strings[17] + msg + " " + name);
        // In local mode the Session handles the message on the calling thread and nothing is
        // queued.
        if(manager.isLocal()){
            manager.handleError(message);
            return;
        }
        executor.submit(new DispatchTask(this, message));
    }

    @Override
    public void recordEvent(String guid, String name, long value, Object[] args) {
        CodecUtils.checkSerializable(args);
        Bundle bundle = new Bundle();
        bundle.putString(strings[25], guid);
        bundle.putString(strings[28], name);
        bundle.putLong(strings[24], value);
        bundle.putInt(strings[26], clientId);
        bundle.putSerializable(strings[27], args);
        Message message = Message.obtain();
        message.what = 3;
        message.setData(bundle);

        if(manager.isLocal()) {
            manager.handleEvent(message);
            return;
        }
        executor.submit(new DispatchTask(this, message));
    }

    @Override
    public void setListener(TraceListener listener) {
        this.listener = listener;
    }

    @Override
    public void dispatch() {
        Message message = Message.obtain();
        message.what = 4;
        message.arg1 = clientId;
        // replyTo lets the service send its reply to this client's ReplyHandler.
        message.replyTo = replyMessenger;
        executor.submit(new DispatchTask(this,message));
    }

    @Override
    public void start() {
        Message message = Message.obtain();
        message.what = 5;
        message.arg1 = clientId;
        executor.submit(new DispatchTask(this, message));
    }

    /**
     * Enqueues a reset message, only once.
     */
    @Override
    public void reset() {
        // The stopped flag makes later calls a no-op, so at most one reset message is queued.
        if (!stopped) {
            stopped = true;
            Message message = Message.obtain();
            message.what = 6;
            executor.submit(new DispatchTask(this, message));
        }
    }

    /**
     * Replays buffered track results in order for as long as their test is known.
     */
    @Override
    public void stop() {
        // Uses peek before poll so a bundle whose test is still unknown stays at the head, and
        // replay stops there to keep the order.
        while (!pendingBundles.isEmpty()) {
            Bundle bundle = pendingBundles.peek();
            String guid = bundle.getString(strings[23]);
            if (manager.getTest(guid) != null) {
                pendingBundles.poll();
                Message message = Message.obtain();
                message.setData(bundle);
                // The test is known now, so handleTrackResult processes it and does not buffer it
                // again.
                handleTrackResult(message);
            } else {
                break;
            }
        }
    }

    /**
     * Compares the service's value for a test with the local bind target's value. A match cancels
     * any pending check; a difference schedules a ValueMismatchTask 2000 ms later. With remote 5
     * and local 3 a check is scheduled, and a later report of 3 within that delay cancels it.
     */
    final void handleValueChanged(Message message) {
        Bundle bundle = message.getData();
        String testName = bundle.getString(strings[5]);
        long remoteValue = bundle.getLong(strings[4]);
        MethodBinding test = manager.getTest(testName);
        if (test == null) {
            return;
        }
        BindTarget target = test.getBindTarget();
        // Refresh and read happen under the target's lock so the compared value cannot change
        // between the two steps.
        synchronized (target) {
            target.refresh();
            long localValue = target.getValue();
            if (remoteValue == localValue) {
                Future future = pendingTasks.get(testName);
                if (future != null) {
                    // cancel(false) leaves an already running check to finish rather than
                    // interrupting it.
                    future.cancel(false);
                    pendingTasks.remove(testName);
                }
            } else {
                Future future = pendingTasks.get(testName);
                if (future != null) {
                    // A newer mismatch replaces the older check, which restarts the 2000 ms delay
                    // with the latest values.
                    future.cancel(false);
                }
                pendingTasks.put(testName, ExecutorHolder.scheduler.schedule(new ValueMismatchTask(this, testName, remoteValue, localValue), 2000, TimeUnit.MILLISECONDS));
            }
        }
    }

    /**
     * Replays a track call locally and compares the result with the value the service reported; a
     * difference is logged and sent to the dispatcher as TRACK_MISMATCH. Results for unknown tests
     * are buffered for stop().
     */
    final void handleTrackResult(Message message) {
        Bundle bundle = message.getData();
        String guid = bundle.getString(strings[8]);
        String eventName = bundle.getString(strings[13]);
        long value = bundle.getLong(strings[10]);
        Object[] arguments = (Object[]) bundle.getSerializable(strings[12]);
        MethodBinding test = manager.getTest(guid);
        if (test == null) {
            pendingBundles.add(bundle);
            return;
        }
        // A null argument array is logged with a fixed string in place of a length.
        ApptimizeLog.debugLocal(TAG, strings[6] + eventName + strings[7] + guid + strings[9] + (arguments == null ? strings[11] : Integer.valueOf(arguments.length)));

        long trackResult = test.trackResult(eventName, arguments);

        if (value != trackResult) {
            ApptimizeLog.warning(TAG, String.format(strings[14], eventName, guid,
                    Arrays.toString(arguments), value, trackResult));
            dispatcher.dispatch(EventKind.TRACK_MISMATCH, new CallMismatchReport(this, guid, eventName, arguments, value, trackResult));
        }
    }

    /**
     * Gives other classes in the package access to the private instance sendMessage.
     */
    static void sendMessage(ServiceBridge bridge, Message message) {
        bridge.sendMessage(message);
    }

    /**
     * XORs each character with one of five keys picked by its index modulo 5, and interns the
     * result.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    private static final String TAG = ServiceBridge.class.getSimpleName();
}
