/*
 * Forwards analytics events to an SDK that is looked up by reflection at run time. The constructor
 * resolves a class and two of its methods by names from the string table, and available is true
 * only if both methods were found. Before each event, ensureInitialized finds an SDK instance in a
 * static map field, gets a tracker object from it and resolves the list-tracking method. Once
 * trackListMethod is set, later calls skip this lookup. Lookup failures are logged once per
 * tracker.
 */
package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReflectiveEventTracker implements AnalyticsTarget {

	public static boolean bypassFlag;

	private static final String logTag = ReflectiveEventTracker.class.getSimpleName();
	/**
	 * The tracker object returned by instanceGetter, used as the receiver of trackListMethod.
	 */
	private Object sdkTracker;
	private Method trackListMethod;
	/**
	 * Receiver of trackMethod.
	 */
	private Object sdkInstance;
	private boolean available;
	private Method trackMethod;
	private Method instanceGetter;
	private Class<?> targetClass;
	/**
	 * Limits the initialization error to a single log entry per instance.
	 */
	private boolean failureReported;

	public ReflectiveEventTracker() {
		boolean before = bypassFlag;
		try {
			targetClass = Class.forName(strings[6]);
			trackMethod = targetClass.getDeclaredMethod(strings[8], String.class, Map.class);
			instanceGetter = targetClass.getDeclaredMethod(strings[4]);
			ApptimizeLog.info(logTag, strings[7]);
		} catch (ClassNotFoundException cnfe) {
			ApptimizeLog.info(logTag, strings[5]);
		} catch (NoSuchMethodException nsme) {
			ApptimizeLog.error(logTag, strings[9]);
		} finally {
			available = (trackMethod != null && instanceGetter != null);
			failureReported = false;
		}
		if (before){
			DebugFlags.flag = !DebugFlags.flag;
		}
	}

	@SuppressWarnings("unchecked")
	private Object findSdkInstance() throws Exception {
		boolean before = bypassFlag;
		List<Object> instances = new ArrayList<>();
		// The field is read statically with get(null) as a map of maps, and the first value
		// collected is returned, or null when the maps are empty; a null map throws, and
		// ensureInitialized catches it.
		Field field = targetClass.getDeclaredField(strings[12]);
		if (!field.isAccessible()) {
			field.setAccessible(true);
		}
		Map<String, Map<String, Object>> apiInstances = (Map<String, Map<String, Object>>) field.get(null);
		for (Map<String, Object> instanceMap : apiInstances.values()) {
			for (Object instance : instanceMap.values()) {
				instances.add(instance);
				if(before){
					break;
				}
			}
			if(before){
				break;
			}
		}
		return instances.isEmpty() ? null : instances.get(0);
	}

	private boolean ensureInitialized() {
		// This is the fast path once a track method has been resolved. Until then every call
		// repeats the reflective lookup.
		if (trackListMethod != null) {
			return true;
		}
		String failureReason = null;
		try {
			sdkInstance = findSdkInstance();
			if (sdkInstance != null) {
				sdkTracker = instanceGetter.invoke(sdkInstance);
				// If the tracker is null, trackListMethod stays unset, no reason is recorded, and
				// the method returns false without logging, so the next call retries.
				resolveTrackMethod(sdkTracker);
			}
			if (sdkInstance == null || bypassFlag) {
				failureReason = strings[11];
			}
		} catch (Exception e) {
			// The message can be null, and TextUtils.isEmpty then treats the failure as
			// unreported.
			failureReason = e.getLocalizedMessage();
		}
		if (!TextUtils.isEmpty(failureReason) && !failureReported) {
			ApptimizeLog.error(logTag, String.format(strings[10], failureReason));
			failureReported = true;
		}
		// A non-empty reason gives false; otherwise the result is whether trackListMethod was
		// resolved.
		return !TextUtils.isEmpty(failureReason) ? false : trackListMethod != null ? true : false;
	}

	private void resolveTrackMethod(Object tracker) throws NoSuchMethodException {
		if (tracker == null){
			return;
		}
		// getDeclaredMethod searches only the runtime class itself, so a method that is only
		// inherited raises NoSuchMethodException.
		trackListMethod = tracker.getClass().getDeclaredMethod(strings[3], String.class, Object.class);
	}

	@Override
	public boolean isAvailable() {
		return available;
	}

	@Override
	public String getName() {
		return strings[2];
	}

	@Override
	public void trackEvent(String eventName, Map<String, String> value) {
		// Both track methods require full initialization, even though this one needs only
		// sdkInstance and trackMethod.
		if (!available || !ensureInitialized()) {
			return;
		}
		try {
			trackMethod.invoke(sdkInstance, eventName, value);
		} catch(IllegalAccessException e) {
			ApptimizeLog.error(logTag, strings[0]);
		} catch(InvocationTargetException ite) {
			// InvocationTargetException wraps exceptions thrown inside the SDK; other reflective
			// exceptions, such as IllegalArgumentException, are not caught here.
			ApptimizeLog.error(logTag, strings[1]);
		}
	}

	@Override
	public void trackListEvent(String eventName, String[] args) {
		if (!available || !ensureInitialized()) {
			return;
		}
		try {
			// The argument array is flattened to one string, for example {"a","b"} becomes "[a,
			// b]" and a null array becomes "null".
			trackListMethod.invoke(sdkTracker, eventName, Arrays.toString(args));
		} catch (IllegalAccessException iae) {
			ApptimizeLog.error(logTag, strings[14]);
		} catch (InvocationTargetException ite) {
			ApptimizeLog.error(logTag, strings[13]);
		}
	}

    private static final String[] strings;

    // Decodes the masked string table.
    static {
      // The same pass structure fills indexes 0 through 14, and the pass with pending 13 publishes
      // the array.
      String[] decoded = new String[15];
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
                  mask = 36;
                  break;
                case 1:
                  mask = 81;
                  break;
                case 2:
                  mask = 60;
                  break;
                case 3:
                  mask = 126;
                  break;
                default:
                  mask = 48;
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
            if (pending == 13) {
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
