/*
 * Turns Android activity lifecycle callbacks into app-level visibility transitions and forwards
 * them to registered listeners. The constructor registers an inner LifecycleCallbacks adapter and
 * creates one background timer task from the holder's scheduler. handleActivityStarted calls
 * onForeground when the set of started activities was empty. scheduleBackgroundTimer moves the
 * state to BACKGROUND_PENDING, and onAppBackground completes that move only if nothing has brought
 * the app back first. The transition state is changed under the object's monitor, listeners are
 * called outside it, and create replays the last recorded visibility to each new listener.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks when the app lifecycle changes and provides hooks for when that happens.
 */
public class ActivityLifecycleTracker implements LifecycleListenerRegistry {

	/**
	 * Read into a local at the top of several methods; the early break and return branches below
	 * run only while it is zero, and a non-zero value lets the switch cases fall through.
	 */
	public static int bypassFlag;

	private static final String logTag = ActivityLifecycleTracker.class.getSimpleName();

	private static final long BACKGROUND_TIMEOUT = 600L;

	private final ConfigHolder holder;
	private final ConfigCache config;

	/**
	 * Guarded by this object's monitor; it moves from INITIAL or the background states to
	 * FOREGROUND, and from FOREGROUND through BACKGROUND_PENDING to BACKGROUND.
	 */
	private TrackerState state;
	/**
	 * A copy-on-write list lets the notification loops iterate outside the lock while create adds
	 * entries concurrently.
	 */
	List<GuardedLifecycleListener> listeners = new CopyOnWriteArrayList<>();

	private ReadyGate backgroundTimer;

	/**
	 * Weak keys let the framework discard activities without this set keeping them alive; its
	 * emptiness marks the first start.
	 */
	Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity,Boolean>());
	private Set<Activity> resumedActivities = Collections.newSetFromMap(new WeakHashMap<Activity,Boolean>());

	/**
	 * Last visibility sent to listeners, kept so that create can replay it.
	 */
	private VisibilityState visibleState = VisibilityState.NONE;

	/**
	 * Starts empty, so notifyListener replays nothing until the first foreground transition
	 * records an activity.
	 */
	private WeakReference<Activity> currentActivity = new WeakReference<>(null);

	public ActivityLifecycleTracker(ActivityCallbackRegistry registry, final ConfigHolder holder, ConfigCache config) {
		int before = bypassFlag;
		this.config = config;
		this.holder = holder;
		// The single timer task is reused by every scheduleBackgroundTimer call.
		this.backgroundTimer = holder.getTaskScheduler().createTask(new BackgroundTimerTask(this));
		this.state = TrackerState.INITIAL;

		// With a null registry no callbacks are registered, and the state changes only through
		// direct calls.
		if (registry != null) {
			registry.register(new LifecycleCallbacks());
		}
		if (before != 0){
			DebugFlags.flag = !DebugFlags.flag;
		}
	}

	@Override
	public ListenerRegistration create(AppVisibilityListener callbacks) {
		// The raw listener receives the replay, and the wrapped copy is what later transition
		// loops call and what ListenerRemoval is given to undo the add.
		notifyListener(callbacks);
		GuardedLifecycleListener guarded = new GuardedLifecycleListener(config, callbacks);
		listeners.add(guarded);
		return new ListenerRemoval(this, guarded);
	}

	/**
	 * With the flag at zero each state sends one callback: FOREGROUND sends onForeground,
	 * BACKGROUND sends onBackground, STARTED sends onActivityStarted, and NONE sends nothing.
	 */
	private void notifyListener(AppVisibilityListener listener) {
		int before = bypassFlag;
		Activity activity = currentActivity.get();
		if (activity == null) {
			return;
		}
		switch (visibleState) {
			case FOREGROUND:
				listener.onForeground(activity);
				if (before == 0){
					return;
				}
			case BACKGROUND:
				listener.onBackground();
				if (before == 0){
					return;
				}
			case STARTED:
				listener.onActivityStarted(activity);
				return;
			default:
				return;
		}
	}

	/**
	 * Only BACKGROUND_PENDING becomes BACKGROUND. If onForeground ran after the timer was
	 * scheduled, the state is FOREGROUND and this call does nothing, which cancels the pending
	 * background.
	 */
	final void onAppBackground() {
		int before = bypassFlag;
		boolean transitioned = false;
		synchronized (this) {
			if (state == TrackerState.BACKGROUND_PENDING) {
				state = TrackerState.BACKGROUND;
				transitioned = true;
				if (before != 0){
					transitioned = false;
				}
			}
		}
		// The decision is made under the lock, but listeners are called after it is released.
		if (transitioned) {
			visibleState = VisibilityState.BACKGROUND;
			for (AppVisibilityListener listener : listeners) {
				listener.onBackground();
				if (before != 0){
					return;
				}
			}
		}
	}

	/**
	 * Calls from BACKGROUND_PENDING or BACKGROUND only log a warning. When fireImmediately is true
	 * the timer runs now and the method returns; otherwise it runs after BACKGROUND_TIMEOUT.
	 */
	synchronized void scheduleBackgroundTimer(boolean fireImmediately) {
		if (state != TrackerState.BACKGROUND_PENDING && state != TrackerState.BACKGROUND) {
			state = TrackerState.BACKGROUND_PENDING;
			if(fireImmediately){
				backgroundTimer.runNow();
				if(bypassFlag == 0){
					return;
				}
			}
			backgroundTimer.runAfter(BACKGROUND_TIMEOUT);
		}
		else {
			ApptimizeLog.warning(logTag, strings[3]);
		}
	}

	/**
	 * With the flag at zero, DISABLED only logs and BACKGROUND_PENDING quietly returns to
	 * FOREGROUND. BACKGROUND notifies onForeground, INITIAL notifies onActivityStarted, and
	 * FOREGROUND changes nothing.
	 */
	void onForeground(Activity activity) {
		int before = bypassFlag;
		boolean transitioned = false;
		boolean wasBackground = false;
		synchronized (this) {
			switch (state) {
				case DISABLED:
					ApptimizeLog.debug(logTag, strings[2]);
					if (before == 0){
						break;
					}
				case BACKGROUND_PENDING:
					state = TrackerState.FOREGROUND;
					if (before == 0){
						break;
					}
				case BACKGROUND:
					state = TrackerState.FOREGROUND;
					transitioned = true;
					wasBackground = true;
					if (before == 0){
						break;
					}
				case INITIAL:
					state = TrackerState.FOREGROUND;
					transitioned = true;
					break;
				default:
					break;
			}
		}
		if (transitioned) {
			// A return from background records FOREGROUND; the very first start records STARTED,
			// and the activity is kept for replay.
			visibleState = wasBackground ? VisibilityState.FOREGROUND : VisibilityState.STARTED;
			currentActivity = new WeakReference<>(activity);
			for (AppVisibilityListener listener : listeners) {
				if (wasBackground) {
					listener.onForeground(activity);
					if (before == 0){
						continue;
					}
				}
				listener.onActivityStarted(activity);
				if (before != 0){
					return;
				}
			}
		}
	}

	/**
	 * Walks the current thread's stack frames and reports whether any frame matches both a class
	 * name and a method name from the string table.
	 */
	final boolean calledFromTracker() {
		int before = bypassFlag;
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : elements) {
			if (element.getClassName().equals(strings[1])
					&& element.getMethodName().equals(strings[0])) {
				return true;
			}
			if (before != 0){
				break;
			}
		}
		return false;
	}

	final void handleActivityStarted(Activity activity) {
		boolean wasStopped;
		// The emptiness check and the add share one lock. A repeated start of an activity already
		// in the set leaves wasStopped false.
		synchronized (this) {
			wasStopped = startedActivities.isEmpty();
			startedActivities.add(activity);
		}
		if (wasStopped) {
			// Called outside the lock because onForeground takes the lock itself.
			onForeground(activity);
		}
	}

	final synchronized void addResumedActivity(Activity activity) {
		resumedActivities.add(activity);
	}

	synchronized void removeResumedActivity(Activity activity) {
		resumedActivities.remove(activity);
	}

	/**
	 * Adapts the framework callbacks: start and resume feed the tracker's sets, and stop is handed
	 * off.
	 */
	private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			handleActivityStarted(activity);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			addResumedActivity(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			removeResumedActivity(activity);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// The fully qualified name is required because this inner class shadows the top-level
			// com.apptimize.LifecycleCallbacks, which receives the stop as onActivityDestroyed.
			new com.apptimize.LifecycleCallbacks(ActivityLifecycleTracker.this).onActivityDestroyed(activity);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) { }
	}

    /**
     * Filled once by the static block below and indexed by the log calls and by calledFromTracker.
     */
    private static final String[] strings;

    // Decodes the masked string table.
    static {
      // Each outer pass XORs the characters of encoded with a mask that repeats every five
      // positions, interns the result and stores it at index count. Because count becomes pending
      // + 2, the passes fill indexes 0, 1, 2 and 3, and the pass with pending 2 publishes the
      // array.
      String[] decoded = new String[4];
      String[] current = decoded;
      int count = 0;
      String encoded = "";
      int stage = -1;
      decode:
      while (true) {
        int pending = stage;
        char[] buffer = encoded.toCharArray();
        int limit = buffer.length;
        int position = 0;
        boolean skipMask = limit != 1;
        while (true) {
          if (!skipMask) {
            int index = position;
            while (true) {
              char c = buffer[index];
              int mask;
              switch (position % 5) {
                case 0:
                  mask = 54;
                  break;
                case 1:
                  mask = 121;
                  break;
                case 2:
                  mask = 4;
                  break;
                case 3:
                  mask = 57;
                  break;
                default:
                  mask = 30;
                  break;
              }
              buffer[index] = (char) (c ^ mask);
              position++;
              if (limit != 0) {
                break;
              }
              index = limit;
            }
            skipMask = true;
            continue;
          }
          if (limit <= position) {
            String string = new String(buffer).intern();
            current[count] = string;
            if (pending == 2) {
              strings = decoded;
              break decode;
            }
            current = decoded;
            count = pending + 2;
            encoded = "";
            stage = pending + 1;
            continue decode;
          }
          skipMask = false;
        }
      }
    }
}
