/*
 * Stamps event records with a session id, strictly increasing timestamps and sequence numbers,
 * then enqueues them on sdkManager.uploadQueue, keeping stored plus waiting records at or under
 * 1000. The public EventSink methods only submit task objects to sdkManager.taskRunner, while the
 * package-level methods do the work, several of them asserting they run on the worker thread.
 * Records are written through persistRecord, which either parks a record in deferredQueue while
 * queueing is on or passes it to sendRecord for a sequence number; releaseAcked later drains the
 * parked ones. After an upload, processBatch removes the sent records from the store, adds a
 * batch-response record and any pending session change, and commits the in-memory queue into the
 * store in one session.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class SessionEventUploader implements EventSink {
	/**
	 * Set once by stop(); recordEvent, emitSessionChange and sendRetryRange return early once it
	 * is true.
	 */
	private volatile boolean stopped;

	/**
	 * True when the most recent recorded event was of the collapsible type, so the next
	 * collapsible event is dropped.
	 */
	private boolean wasSuppressed;

    private Handler handler;

	/**
	 * Id already stamped on outgoing records; sessionId is the id last requested, and a difference
	 * between the two makes processBatch call emitSessionChange.
	 */
	private String previousSessionId;
	private String sessionId;
	private Map<String, Object> attributes;

	/**
	 * Records believed stored or waiting in uploadQueue; with deferredQueue it is measured against
	 * the 1000-record cap.
	 */
	private int pendingCount;
	private boolean limitReached;
	/**
	 * Holds at most one outstanding flush latch: flush installs one only when the slot is empty,
	 * and signalFlushed takes and releases it.
	 */
	AtomicReference<CountDownLatch> flushLatch;

	/**
	 * Largest timestamp handed out so far; ensureMonotonic keeps record timestamps increasing from
	 * it.
	 */
	private long lastTimestamp;
	/**
	 * Last sequence number assigned; sendRecord gives the next record sequence + 1, so the first
	 * record after a zero counter gets 1.
	 */
	private long sequence;

    /**
     * While true, persistRecord parks records in deferredQueue instead of enqueuing them, until
     * releaseAcked sends or drops them.
     */
    boolean queueing;
	private List<EntryBuilder<?, ?>> deferredQueue;

    final SdkManager sdkManager;
    private final EventSink sink;

	/**
	 * sink refers back to this object; state is loaded asynchronously only when a worker thread
	 * exists, and the handler thread is created lazily by ensureHandlerThread.
	 */
	SessionEventUploader(SdkManager sdkManager) {
		this.sdkManager = sdkManager;
        sink = this;

		stopped = false;

		lastTimestamp = 0;
		sequence = 0;
		pendingCount = 0;
		limitReached = false;
		previousSessionId = null;
		sessionId = null;
		flushLatch = new AtomicReference<>(null);

        wasSuppressed = false;

        queueing = false;
        deferredQueue = new ArrayList<>();

		scheduleStateLoad();
        handler = null;
    }

	/**
	 * Calling stop again does nothing: the upload queue is shut down only on the first call.
	 */
	@Override
	public synchronized void stop() {
		if (stopped) {
			return;
		}
		stopped = true;
		sdkManager.uploadQueue.shutdown();
	}

	@Override
	public synchronized boolean isStopped() {
		return stopped;
	}

	@Override
	public void flush() {
		// A flush while another is pending builds a latch that is discarded; only the first call
		// submits a task.
		final CountDownLatch latch = new CountDownLatch(1);
		if (flushLatch.compareAndSet(null, latch)) {
			sdkManager.taskRunner.submit(new LatchTimeoutRunnable(this, latch));
		}
	}

    @Override
	public void signalFlushed() {
		// getAndSet empties the slot before counting down, so a later flush can install a fresh
		// latch.
		CountDownLatch latch = flushLatch.getAndSet(null);
		if (latch != null) {
			latch.countDown();
		}
	}

	int getSequenceNumber() {
		return (int) sequence;
	}

	@Override
	public void setSessionId(String id) {
		sdkManager.taskRunner.submit(new UserIdSetTask(this, id));
	}

	@Override
	public void submitRecord(EntryBuilder<?, ?> builder, UploadTiming timing) {
		sdkManager.taskRunner.submit(new EntryFlushRunnable(this, builder, timing));
	}

	@Override
	public void handleBatchResponse(List<JSONObject> batch, HttpURLConnection conn) {
        sdkManager.taskRunner.submit(new UploadTask(this, batch, conn));
	}

	private void scheduleStateLoad() {
		if (sdkManager.environment.threading().hasWorkerThread()) {
			sdkManager.taskRunner.submit(new StateLoadTask(this));
		}
	}

	void readPersistedState() {
		// Relaxes StrictMode so this thread may touch disk while reading the store; the old policy
		// is restored in the outer finally.
		final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
		try {
			final EventDatabase store = sdkManager.storeProvider.get();
            final EventReadView metricsStore = store.getStore();
            try {
                final JSONObject jsonObject = metricsStore.toJson();
                final int count = metricsStore.count();
                // start is paired with the stop in the finally block, so the view is stopped even
                // when parsing throws.
                metricsStore.start();
                // With no saved snapshot, the counters stay at zero and both session ids stay
                // null.
                if (jsonObject != null) {
                    sequence = EventLogRecord.readSequence(jsonObject);
                    lastTimestamp = EventLogRecord.readTimestamp(jsonObject);
                    attributes = Collections.unmodifiableMap(new HashMap<>(EventLogRecord.readAttributes(jsonObject)));

                    pendingCount = count;
                    previousSessionId = EventLogRecord.readSessionId(jsonObject);
                    // Making both ids equal means no session change is reported for the restored
                    // session until a new id arrives.
                    sessionId = previousSessionId;
                }
            }
			catch (JSONException e) {
				ApptimizeLog.errorForced(SdkManager.LOG_TAG, messages[6], e);
			}
            finally {
                metricsStore.stop();
            }
		}
		finally {
			StrictMode.setThreadPolicy(threadPolicy);
		}
	}

	void emitSessionChange(String newId) {
		if (stopped) {
			return;
		}

		// sessionId is updated even when no records are written, so processBatch retries the
		// change later while previousSessionId still differs.
		sessionId = newId;
		// Needs room for two records. The new-session record is persisted while previousSessionId
		// still holds the old id, so it carries the old id; the transition record, persisted after
		// the update, carries the new one.
		if (!DeviceIds.equal(previousSessionId, newId) && hasCapacity(2)) {
			ConfigEvent session = NewSessionRecord.create();
			session.setNewSessionId(newId);
			sdkManager.populate(session);
			persistRecord(session);

			final String oldId = previousSessionId;
			previousSessionId = newId;
			SessionEvent transition = SessionTransitionRecord.create();
			transition.setPreviousSessionId(oldId);
			sdkManager.populate(transition);
			persistRecord(transition);
		}
	}

	void recordEvent(EntryBuilder<?, ?> builder, UploadTiming timing) {
        sdkManager.environment.threading().checkWorkerThread();
		if (stopped) {
			return;
		}
		// Attributes are tracked even for events that are then collapsed or refused for lack of
		// room.
		updateAttributes(builder);

        // Consecutive events of the collapsible type are recorded only once.
        boolean collapsible = builder.getType() == EventType.COLLAPSIBLE;
        if (collapsible && wasSuppressed) {
            ApptimizeLog.debug(SdkManager.LOG_TAG, messages[7]);
            return;
        }
        // Any non-collapsible event clears the flag, so the next collapsible one is recorded
        // again.
        wasSuppressed = collapsible;

		// Two slots are reserved because resendStale may persist a range record ahead of the event
		// itself.
		if (!hasCapacity(2)) {
			return;
		}
		resendStale(builder);
		persistRecord(builder);
		if (timing == UploadTiming.IMMEDIATE) {
            sdkManager.uploadQueue.requestUpload();
		}
	}

	private void persistRecord(EntryBuilder<?, ?> builder) {
        // Records carry previousSessionId, the id last announced, not the requested sessionId.
        builder.setSessionId(previousSessionId);
		ensureMonotonic(builder);
        // Parked records get no sequence number yet; sendRecord assigns one when releaseAcked
        // sends them.
        if (queueing) {
		    deferredQueue.add(builder);
            if (EventLogRecord.flowState == 0) {
                return;
            }
        }

        sendRecord(builder);
    }

	private void sendRecord(EntryBuilder<?, ?> builder) {
		builder.setSequence(sequence + 1);
		++sequence;
		sdkManager.uploadQueue.enqueue(builder.build());
		++pendingCount;
	}

	private void updateAttributes(EntryBuilder<?, ?> builder) {
        sdkManager.environment.threading().checkWorkerThread();
		Map<String, Object> incoming = builder.getAttributes();
		// An attribute change arriving on any other event type is logged as an error but still
		// adopted below.
		if (attributes != null && !DeviceIds.equal(incoming, attributes)) {
			if (builder.getType() != EventType.ATTRIBUTE_UPDATE) {
				ApptimizeLog.errorLocal(SdkManager.LOG_TAG, messages[5]);
			}
		}
		attributes = incoming;
	}

	// Once the limit is hit a single limit event is recorded and later records are refused.
	private boolean hasCapacity(int needed) {
		// Example: 990 pending and 8 deferred with needed 2 gives exactly 1000, allowed; with 999
		// pending the limit record is persisted with count 1007, bypassing this check, and later
		// records are refused until processBatch finds nothing pending.
		int total = pendingCount;
        total += deferredQueue.size();
		if (!limitReached && total + needed <= 1000) {
			return true;
		}
		if (limitReached) {
			return false;
		}
		final BatchBuilder limit = LimitEventLog.create();
		sdkManager.populate(limit);
		limit.setCount(total);
		persistRecord(limit);
		limitReached = true;
		return false;
	}

	// A record more than a minute older than the last one means the clock went back.
	private void resendStale(EntryBuilder<?, ?> builder) {
		// Example: with lastTimestamp 200000, a record stamped 140000 or earlier triggers a range
		// record, while 150000 does not.
		if (builder.getTimestamp() <= lastTimestamp - 60000) {
			sendRetryRange(builder.getTimestamp(), builder.getSystemTime());
		}
	}

	private void ensureMonotonic(EntryBuilder<?, ?> builder) {
		// A record not newer than lastTimestamp is restamped one past it, so lastTimestamp 5000
		// and a record at 4000 gives 5001; when flowState is 0 a newer timestamp is kept as is.
		if (builder.getTimestamp() > lastTimestamp) {
			builder.setTimestamp(builder.getTimestamp());
			lastTimestamp = builder.getTimestamp();
            if (EventLogRecord.flowState == 0) {
                return;
            }
		}
		builder.setTimestamp(lastTimestamp + 1);
		++lastTimestamp;
	}

	private void sendRetryRange(long created, long systemTime) {
		if (stopped) {
			return;
		}

		RangeEventBuilder rangeBuilder = RangeEventLog.createBuilder();
		sdkManager.populate(rangeBuilder);

		// Lowering lastTimestamp to created - 1 keeps later timestamps increasing: with
		// lastTimestamp 200000 and created 130000 the range spans 200001 to 130000 and is stamped
		// 130000, and the stale event then becomes 130001.
		final long startedAt = lastTimestamp + 1;
		rangeBuilder.setTimestamp(created);
		rangeBuilder.setSystemTime(systemTime);
		rangeBuilder.setMetadata(sdkManager.metadata);

		lastTimestamp = created - 1;
		rangeBuilder.setStart(startedAt)
				.setEnd(created);
		persistRecord(rangeBuilder);
	}

	public void processBatch(List<JSONObject> batch, HttpURLConnection conn) {
        final int flowState = EventLogRecord.flowState;
        boolean committed;
		sdkManager.environment.threading().checkWorkerThread();
		// An empty batch leaves the store and counters untouched.
		if (batch.size() == 0) {
			return;
		}

		// Saved so a failed commit leaves the limit flag as it was before this call.
		final boolean priorLimitReached = limitReached;
		final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
		try {
			committed = false;
			final EventDatabase store = sdkManager.storeProvider.get();
            // Other code synchronizing on uploadQueue cannot run between counting, writing and
            // clearing its contents.
            synchronized (sdkManager.uploadQueue) {
				final StoreSession session = store.getSession();
				try {
					session.remove(batch);
					pendingCount = session.count() + sdkManager.uploadQueue.size();
					if (pendingCount == 0) {
						limitReached = false;
					}

					// One slot for the batch-response record describing this upload.
					if (hasCapacity(1)) {
						persistRecord(buildBatchRecord(batch, conn));
					}

					if (!DeviceIds.equal(sessionId, previousSessionId)) {
						emitSessionChange(sessionId);
					}

                    // Records enqueued during this call, such as the batch, session and limit
                    // records, go into the same session and commit together with the removal.
                    sdkManager.uploadQueue.writeTo(session);
					session.commit();
					committed = true;
				}
				finally {
					session.close();

                    // After a commit the queued records are in the store, so the in-memory queue
                    // is cleared; on failure they stay queued and the limit flag reverts.
                    if (committed) {
                        sdkManager.uploadQueue.clear();
                        if (flowState != 0) {
                            limitReached = priorLimitReached;
                        }
                    } else {
                        limitReached = priorLimitReached;
                    }

                    pendingCount = sdkManager.countPendingEvents();
				}
			}
		}
		finally {
			StrictMode.setThreadPolicy(threadPolicy);
		}
	}

	private EntryBuilder<?, ?> buildBatchRecord(List<JSONObject> batch, HttpURLConnection conn) {
        sdkManager.environment.threading().checkWorkerThread();

		// -1 marks a sequence that could not be read from the first or last entry.
		long first = -1;
		long last = -1;
		try {
			first = EventLogRecord.readSequence(batch.get(0));
			last = EventLogRecord.readSequence(batch.get(batch.size() - 1));
		} catch (JSONException e) {
			ApptimizeLog.errorForced(SdkManager.LOG_TAG, messages[1], e);
		}

		long serverTime = -1;
		// Server time comes from a response header named in the message table and stays -1 when
		// the header is absent or does not parse.
		String serverTimeStr = conn.getHeaderField(messages[4]);
		parse: {
			if (serverTimeStr != null) {
				try {
					serverTime = new SimpleDateFormat(messages[3]).parse(serverTimeStr).getTime();
					break parse;
				} catch (ParseException e) {
					ApptimizeLog.error(SdkManager.LOG_TAG, messages[2] + serverTimeStr, e);
					if (EventLogRecord.flowState == 0) {
						break parse;
					}
				}
			}
			// Reached when the header is absent, and also after a parse failure when flowState is
			// not 0.
			ApptimizeLog.info(SdkManager.LOG_TAG, messages[0]);
		}

		ResponseEvent batchRecord = BatchResponseRecord.create();
        sdkManager.populate(batchRecord);
		return batchRecord.setServerTime(serverTime).setFirstSequence(first).setLastSequence(last);
	}

	@Override
	public void flushAll() {
        sdkManager.taskRunner.submit(new StartQueueingTask(this));
	}

	@Override
	public void handleAcks(Set<EventKind> acks) {
        sdkManager.taskRunner.submit(new WhitelistApplier(this, acks));
	}

    void releaseAcked(Set<EventKind> acks) {
        final int flowState = EventLogRecord.flowState;
        // Queueing is turned off before draining, so records persisted afterwards go straight to
        // the upload queue.
        if (!queueing) {
            return;
        }
        queueing = false;
        for (EntryBuilder<?, ?> builder : deferredQueue) {
            EventKind key = builder.getKey();
            // With flowState 0, keyed records missing from acks are dropped, while unkeyed and
            // acknowledged ones are sent in deferral order and numbered now.
            if (key != null && !acks.contains(key) && flowState == 0) {
                continue;
            }
            sendRecord(builder);
            if (flowState != 0) {
                break;
            }
        }

        // Dropped records are cleared with the rest, and an upload is requested even when nothing
        // was sent.
        deferredQueue.clear();
        sdkManager.uploadQueue.requestUpload();
	}

	// Blocks until the handler thread has run a task posted to it.
	void ensureHandlerThread() {
        if (!SdkManager.useHandlerThread) {
            return;
        }
        // The handler thread is created on first use and reused on later calls.
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread(SdkManager.LOG_TAG);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        final CountDownLatch latch = new CountDownLatch(1);
        handler.post(new LatchReleaser(this, latch));
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the method then returns without the posted task
            // necessarily having run.
            Thread.currentThread().interrupt();
        }
    }

	/**
	 * Eight strings used as log messages, a header name and a date pattern, filled by the static
	 * block below.
	 */
	private static final String[] messages;

	// Decodes the message table with a repeating five-value XOR key.
	static {
		String[] table = new String[8];
		String[] target = table;
		int index = 0;
		String encoded = "";
		int next = -1;
		// Each pass of this loop fills one slot of the eight-entry table: starting with next = -1
		// it fills index 0, cases 0 to 5 fill indexes 1 to 6, and case 6 fills index 7 and
		// publishes the table to messages.
		decode: while (true) {
			int current = next;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int state;
			if (length == 1) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state == 0) {
					char[] work = buffer;
					int slot = position;
					while (true) {
						char c = work[slot];
						int key;
						switch (position % 5) {
							case 0:
								key = 74;
								break;
							case 1:
								key = 3;
								break;
							case 2:
								key = 47;
								break;
							case 3:
								key = 48;
								break;
							default:
								key = 103;
								break;
						}
						work[slot] = (char) (c ^ key);
						position++;
						if ((limit = limit) != 0) {
							break;
						}
						work = buffer;
						slot = limit;
					}
					state = 1;
					continue;
				}
				if ((limit = limit) <= position) {
					String value = new String(buffer).intern();
					int end = limit;
					switch (current) {
						case 0:
							target[index] = value;
							target = table;
							index = 2;
							encoded = "";
							next = 1;
							continue decode;
						case 1:
							target[index] = value;
							target = table;
							index = 3;
							encoded = "";
							next = 2;
							continue decode;
						case 2:
							target[index] = value;
							target = table;
							index = 4;
							encoded = "";
							next = 3;
							continue decode;
						case 3:
							target[index] = value;
							target = table;
							index = 5;
							encoded = "";
							next = 4;
							continue decode;
						case 4:
							target[index] = value;
							target = table;
							index = 6;
							encoded = "";
							next = 5;
							continue decode;
						case 5:
							target[index] = value;
							target = table;
							index = 7;
							encoded = "";
							next = 6;
							continue decode;
						case 6:
							target[index] = value;
							messages = table;
							break decode;
						default:
							target[index] = value;
							target = table;
							index = 1;
							encoded = "";
							next = 0;
							continue decode;
					}
				}
				state = 0;
			}
		}
	}
}
