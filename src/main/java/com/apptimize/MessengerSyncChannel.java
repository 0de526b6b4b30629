/*
 * Coordinates shared state between processes over Android Messenger IPC. A hosting channel records
 * each client that registers, relays broadcasts and state values to the other clients, and keeps
 * the latest broadcast per key to replay to clients that register later. It also grants a single
 * lock to one request id at a time. Client maps, replay data, per-state subscriber sets, the lock
 * holder and the suspended flag are shared by all handlers. A client only receives traffic after
 * onRegister, and pruneClients drops any client whose id is not a running process id.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class MessengerSyncChannel extends MessengerBridge {
    final Session session;
    private final Context context;
    private final EventDispatcher eventDispatcher;
    private final int clientId;

    /**
     * Set only by a hosting constructor, so it holds the messenger of the most recently built
     * hosting channel and stays null until one exists.
     */
    private static Messenger sharedMessenger = null;
    private Messenger messenger = null;
    private HandlerSource handlerSource;

    final boolean hosting;

    /**
     * Reply messengers of registered clients, keyed by the id sent at registration; pruneClients
     * keeps this map in step with clientIds.
     */
    private Map<Integer, Messenger> clientMessengers = new ConcurrentHashMap<Integer, Messenger>();

    private Set<Integer> clientIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    /**
     * Latest broadcast bundle per signature-plus-state key; a newer broadcast with the same key
     * replaces the older one, and onRegister replays every entry.
     */
    private Map<String, Bundle> stickyData = new ConcurrentHashMap<String, Bundle>();

    /**
     * Once broadcastSuspend sets this, nothing in this class sets it back to false, and new
     * clients get only the suspend message.
     */
    private boolean suspended = false;

    /**
     * Per state name, the ids that sent calls since the last sendValue for that state; sendValue
     * uses it to skip sole subscribers and then clears it.
     */
    private Map<String, Set<Integer>> subscribersByKey = new ConcurrentHashMap<String, Set<Integer>>();

    /**
     * Zero means the lock is free; otherwise it holds the request id granted by handleAcquire.
     */
    private int activeRequest = 0;

    private static final String[] STRINGS;

    static {
        // Each entry goes through decode when the class loads, so STRINGS[i] matches encoded[i];
        // the entries serve as bundle keys and log text.
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for(int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    static final String TAG = MessengerSyncChannel.class.getSimpleName();

    // Strings are stored XOR-obfuscated with a repeating five-value key
    private static String decode(final String encoded) {
        // toCharArray gives a copy, so the argument is left unchanged. Each char is XORed with a
        // key chosen by its position mod 5, so positions 0 and 5 share a key, and running decode
        // twice gives back the input.
        final char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    public MessengerSyncChannel(final Session session,
                                final Context context,
                                final EventDispatcher eventDispatcher,
                                final int clientId,
                                final boolean hosting) {
        this.session = session;
        this.context = context;
        this.eventDispatcher = eventDispatcher;
        this.clientId = clientId;
        this.hosting = hosting;

        // A hosting channel builds its messenger at once and publishes it through
        // getSharedMessenger; a non-hosting one builds it lazily in getMessenger and never
        // publishes it.
        if(hosting) {
            this.handlerSource = HandlerSource.getInstance();
            this.messenger = new Messenger(new ChannelHandler(this, this.handlerSource.getLooper()));
            sharedMessenger = this.messenger;
        }
    }

    public static Messenger getSharedMessenger() {
        return sharedMessenger;
    }

    @Override
    public Messenger getMessenger() {
        if(this.messenger == null) {
            this.handlerSource = HandlerSource.getInstance();
            this.messenger = new Messenger(new ChannelHandler(this, this.handlerSource.getLooper()));
        }
        return this.messenger;
    }

    private Set<Integer> getSubscribers(final String stateName) {
        // Creates an empty concurrent id set the first time a state name is seen, so callers can
        // add to the result without a null check.
        if(!this.subscribersByKey.containsKey(stateName)) {
            this.subscribersByKey.put(stateName, Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>()));
        }
        return this.subscribersByKey.get(stateName);
    }

    private void sendWithRetry(final Messenger messenger, final Message message, final int requestId) {
        // Retries up to three times while the transaction is too large
        for(int i=0; i < 3; i++) {
            boolean retry = false;

            try {
                messenger.send(message);
            } catch(RemoteException e) {
                // isAssignableFrom also matches subclasses of TransactionTooLargeException; only
                // these cause a 30 ms pause and another try, at most three sends in total.
                if(TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    retry = true;

                    try {
                        Thread.sleep(30);
                    } catch(InterruptedException ignored) { }
                } else {
                    ApptimizeLog.error(TAG, STRINGS[7], e);

                    // requestId is a client id for most callers and a request id for
                    // handleAcquire; the lock is cleared only when it matches the current holder.
                    if(this.activeRequest != requestId) {
                        return;
                    }

                    // Release the request held by the unreachable client
                    this.activeRequest = 0;
                }
            }

            // Any success, and any failure other than a too-large transaction, ends the loop after
            // one attempt.
            if(!retry) {
                return;
            }
        }
    }

    public void onRegister(final Message message) {
        final Bundle data = message.getData();

        final int newClientId = data.getInt(STRINGS[18]);

        // The id from the message becomes the key for both maps, and pruneClients later checks it
        // against running process ids.
        this.clientIds.add(newClientId);
        this.clientMessengers.put(newClientId, message.replyTo);

        final Message ackMessage = Message.obtain();
        // A message with what set to 1 acknowledges the registration before any state is replayed.
        ackMessage.what = 1;
        this.sendWithRetry(message.replyTo, ackMessage, newClientId);

        // Send lifecycle info on connect, if applicable
        if(this.suspended) {
            final Message lifecycleMessage = Message.obtain();
            lifecycleMessage.what = 6;
            this.sendWithRetry(message.replyTo, lifecycleMessage, newClientId);
            return;
        }

        // Replays each stored broadcast as a what-3 message, so a late client catches up on the
        // latest data for every key.
        for(final Map.Entry<String, Bundle> entry : this.stickyData.entrySet()) {
            final Message storedMessage = Message.obtain();
            storedMessage.what = 3;
            storedMessage.setData(entry.getValue());
            this.sendWithRetry(message.replyTo, storedMessage, newClientId);
        }
    }

    @Override
    public void send(final Message message) {
        final Bundle messageData = message.getData();

        final String stateName = messageData.getString(STRINGS[13]);
        final String methodName = messageData.getString(STRINGS[15]);
        final long expectedValue = messageData.getLong(STRINGS[12]);
        final Object[] methodArguments = (Object[])messageData.getSerializable(STRINGS[14]);

        // The test is looked up before the sender is recorded; trackResult and flush are then
        // called on it.
        final MethodBinding state = this.session.getTest(stateName);

        final int senderId = messageData.getInt(STRINGS[11]);

        // Example: subscribers for the state are empty, sender 7 calls and this client is 3, so
        // the set becomes {7}. If expected is 5 and trackResult returns 6, size is 1 and 3 is
        // added, giving {7,3}; later senders then see size 2 and raise no mismatch.
        this.getSubscribers(stateName).add(senderId);

        if(senderId != this.clientId) {
            ApptimizeLog.verbose(TAG, STRINGS[17] + methodName + STRINGS[10] + stateName);

            // Calls from other clients are replayed locally so the local result can be compared
            // with the sender's expected value.
            final long actualValue = state.trackResult(methodName, methodArguments);

            if(getSubscribers(stateName).size() == 1 && expectedValue != actualValue) {
                this.getSubscribers(stateName).add(this.clientId);

                ApptimizeLog.warning(TAG, String.format(STRINGS[16],
                        methodName, stateName,
                        Arrays.toString(methodArguments),
                        expectedValue, actualValue));

                final CallMismatchReport mismatchReport = new CallMismatchReport(this, stateName,
                        methodName,
                        methodArguments,
                        expectedValue, actualValue);


                this.eventDispatcher.dispatch(EventKind.REFERENCE_MISMATCH, mismatchReport);
            }
        }

        // flush runs for every call, including calls that came from this client itself.
        state.flush();
    }

    @Override
    public void broadcast(final Message message, boolean includeSender) {
        // Pruning first stops sends to clients whose process has exited.
        this.pruneClients();
        for(final Map.Entry<Integer, Messenger> entry : this.clientMessengers.entrySet()) {
            // The Integer key is unboxed, so ids are compared by value.
            if(includeSender || entry.getKey() != this.clientId) {
                // Message.obtain(message) gives each client its own copy, since a Message cannot
                // be queued twice.
                final Message sendMessage = Message.obtain(message);
                sendMessage.what = 3;
                this.sendWithRetry(entry.getValue(), sendMessage, entry.getKey());
            }
        }

        final Bundle data = message.getData();
        final String stateName = data.getString(STRINGS[0]);
        final String signature = data.getString(STRINGS[1]);

        // Stored after the sends, so a client registering later still receives this data through
        // onRegister.
        this.stickyData.put(signature + "" + stateName, data);
    }

    @Override
    public void logEvent(final String stateName, final String eventName, final Object... arguments) {
        // Arguments are checked before they go into the bundle as a Serializable.
        CodecUtils.checkSerializable(arguments);

        final Bundle data = new Bundle();

        data.putString(STRINGS[6], stateName);
        data.putString(STRINGS[3], eventName);
        data.putLong(STRINGS[4], 0);
        data.putInt(STRINGS[5], this.clientId);
        data.putSerializable(STRINGS[2], arguments);

        final Message eventMessage = Message.obtain();
        eventMessage.what = 3;
        eventMessage.setData(data);

        // includeSender is false, so the event reaches every client except this one and is also
        // kept for replay.
        this.broadcast(eventMessage, false);
    }

    final void handleAcquire(final Message message) {
        final Message messageResponse = Message.obtain();
        final int incomingRequest = message.arg1;

        // The reply defaults to 5, a denial. Example: lock free, request 12 is granted with 4 and
        // becomes the holder; request 15 then gets 5, and a repeat of 12 gets 4 again.
        messageResponse.what = 5;

        // Grant when free or already held by the same request
        if(this.activeRequest == incomingRequest || this.activeRequest == 0) {
            this.activeRequest = incomingRequest;
            messageResponse.what = 4;
        }

        this.sendWithRetry(message.replyTo, messageResponse, incomingRequest);
    }

    final void handleRelease(final Message message) {
        // Only the holder can release, so a stale or foreign release leaves the lock in place.
        if(this.activeRequest == message.arg1) {
            this.activeRequest = 0;
        }
    }

    final void broadcastSuspend() {
        // The guard sends the suspend message to each client at most once.
        if(!this.suspended) {
            this.suspended = true;

            final Message message = Message.obtain();
            message.what = 6;

            for(final Map.Entry<Integer, Messenger> entry : this.clientMessengers.entrySet()) {
                // Each client gets its own copy of the template message.
                this.sendWithRetry(entry.getValue(), Message.obtain(message), entry.getKey());
            }
        }
    }

    private void pruneClients() {
        // Drop clients whose process is no longer running
        final Set<Integer> runningPIDs = AppEnvironment.getRunningPids(this.context);

        // The concurrent set's iterator supports remove while the loop is running.
        final Iterator<Integer> idIterator = this.clientIds.iterator();
        while(idIterator.hasNext()) {
            final Integer id = idIterator.next();

            if(!runningPIDs.contains(id)) {
                idIterator.remove();
                this.clientMessengers.remove(id);
            }
        }
    }

    private boolean isSoleSubscriber(final int clientId, final String stateName) {
        // True only when this client is the one id that called for the state since its last
        // sendValue.
        return this.getSubscribers(stateName).size() == 1 && this.getSubscribers(stateName).contains(clientId);
    }

    @Override
    public void sendValue(final String stateName, final long value) {
        this.pruneClients();

        final Bundle data = new Bundle();
        data.putString(STRINGS[9], stateName);
        data.putLong(STRINGS[8], value);

        final Message message = Message.obtain();
        message.what = 2;
        message.setData(data);

        for(final Map.Entry<Integer, Messenger> entry : this.clientMessengers.entrySet()) {
            // Example: clients 3 and 7, this client 3, subscribers {7}: 3 is skipped as itself and
            // 7 as sole subscriber, so nobody is sent the value. With subscribers {7,9}, client 7
            // receives it.
            if((entry.getKey().equals(this.clientId) ||
                    this.isSoleSubscriber(entry.getKey(), stateName))) {
                continue;
            }

            this.sendWithRetry(entry.getValue(), Message.obtain(message), entry.getKey());
        }

        // Clearing starts a fresh subscriber round, so the next calls for this state can again
        // detect a sole subscriber or a mismatch.
        this.getSubscribers(stateName).clear();
    }
}
