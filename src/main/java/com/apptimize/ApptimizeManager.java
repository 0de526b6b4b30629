/*
 * Decides whether tool pairing is active for this app and keeps a time-limited pairing code in
 * preferences. The first constructor either activates at once (developer mode, a debuggable build
 * or stored flags) or loads the cached code and submits a background RegistrationRunnable.
 * awaitInit later joins that task and turns pairing on only if pendingSetup is true by then. The
 * static code methods read and write the code and its one-hour expiry through PreferenceStore, and
 * notifyListener pushes the resulting state to an attached SyncController. State is kept in atomic
 * fields so it can be read and written from more than one thread.
 */
package com.apptimize;

import android.content.Context;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** ApptimizeManager manages Apptimize Tool Pairing.
 */
public class ApptimizeManager {

    public static final String TAG = ApptimizeManager.class.getSimpleName();

    private static final String[] STRINGS = new String[14];

    static {
        // String constants are stored XOR-encoded and decoded once at class load.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        // Each entry is decoded once here, so later lookups by index are plain array reads.
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            // Each character is XORed with one of five keys chosen by its position modulo 5; for
            // example, position 7 takes the key of case 2. XOR is its own inverse, and intern
            // returns the canonical instance of the result.
            switch (pos % 5) {
                case 0: key = 81; break;
                case 1: key = 57; break;
                case 2: key = 65; break;
                case 3: key = 66; break;
                default: key = 77; break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Set once pairing is fully on; register, startInitTask and notifyListener all check it.
     */
    final AtomicBoolean active;

    // configuration enables pairing.
    private final boolean devicePairingEnabled;

    /**
     * Read by awaitInit after the registration task finishes; pairing becomes active there only
     * when this is true.
     */
    final AtomicBoolean pendingSetup;

    /**
     * Holds the submitted registration task so a second one is not started while it runs;
     * awaitInit clears it.
     */
    private final AtomicReference<Future<?>> initTask;

    // The currently cached pairing code.
    final AtomicReference<String> cachedToken;

    private final AtomicReference<SyncController> listener;

    final String appKey;

    // We need the context for settings etc.
    final Context context;

    final String deviceId;

    final String appVersion;

    final PairingRegistrationClient store;

    public ApptimizeManager(Context context, ConfigHolder config, String appVersion, String deviceId, String appKey, PairingRegistrationClient store, ApptimizeOptions options, Properties additionalProperties) {
        pendingSetup = new AtomicBoolean(false);
        active = new AtomicBoolean(false);
        initTask = new AtomicReference<Future<?>>(null);
        cachedToken = new AtomicReference<String>(null);
        listener = new AtomicReference<SyncController>(null);

        this.store = store;
        this.appKey = appKey;
        this.context = context;

        this.deviceId = deviceId;
        this.appVersion = appVersion;

        // A device-pairing value in the extra properties overrides the options; the code falls
        // back to ApptimizeOptions only when that value is missing.
        Boolean devicePairingBool = PropertiesReader.getDevicePairing(additionalProperties);
        if (devicePairingBool != null) {
            devicePairingEnabled = devicePairingBool.booleanValue();
        } else {
            devicePairingEnabled = options.isDevicePairingEnabled();
        }

        // Nothing to activate in debuggable builds while developer mode is disabled.
        if (!devicePairingEnabled || (AppEnvironment.isDebuggable(context, config) && options.isDeveloperModeDisabled())) return;

        // Any one of these sources activates pairing immediately and skips the background
        // registration in startInitTask.
        boolean developerMode = PropertiesReader.isDeveloperMode(additionalProperties);
        if (developerMode || AppEnvironment.isDebuggable(context, config) || PreferenceStore.getInstance().getBoolean(context, STRINGS[6], false) || PreferenceStore.getInstance().getBoolean(context, STRINGS[5], false)) {
            this.active.set(true);
            return;
        }

        // Otherwise activation depends on a stored, unexpired code being registered in the
        // background.
        startInitTask();
    }

  /**
   * Sets the state directly, without reading properties or preferences and without starting a
   * background task.
   */
  public ApptimizeManager(
      Context context,
      ConfigHolder configHolder,
      String appVersion,
      String deviceId,
      String appKey,
      PairingRegistrationClient store,
      boolean initialized,
      boolean devicePairingEnabled) {
    pendingSetup = new AtomicBoolean(false);
    active = new AtomicBoolean(false);
    initTask = new AtomicReference<Future<?>>(null);
    cachedToken = new AtomicReference<String>(null);
    listener = new AtomicReference<SyncController>(null);

    this.store = store;
    this.appKey = appKey;
    this.context = context;

    this.deviceId = deviceId;
    this.appVersion = appVersion;

    active.set(initialized);
    this.devicePairingEnabled = devicePairingEnabled;
  }

    private void startInitTask() {
        // getStoredCode yields null for a missing or expired code, and a null code keeps the task
        // below from being submitted.
        cachedToken.set(getStoredCode(context));
        Future<?> task = initTask.get();

        // A task is submitted only when pairing is not yet active, a code and an app key exist,
        // and no earlier task is still running; a finished task may be replaced.
        if (!active.get() && cachedToken.get() != null && appKey != null && (task == null || task.isDone())) {
            initTask.set(ExecutorHolder.threadPool.submit(new RegistrationRunnable(this)));
        }
    }

    /**
     * Returns true if pairing is active or a valid pairing code is cached.
     */
    public boolean isActive() {
        // A cached unexpired code counts as active even before awaitInit has confirmed
        // registration.
        return active.get() || cachedToken.get() != null;
    }

    /**
     * Waits for a pending registration task, if any, and activates pairing
     * when the setup succeeded.
     *
     * @return boolean lets us know if the system has been setup
     */
    public boolean awaitInit()
    {
        Future<?> task = initTask.get();

        if (task != null) {
            try {
                // Blocks the caller until registration ends; failures are only logged, so the
                // outcome is judged from pendingSetup instead.
                task.get();
            } catch (InterruptedException e) {
                ApptimizeLog.error(TAG, STRINGS[11], e);
            } catch (ExecutionException e) {
                ApptimizeLog.error(TAG, STRINGS[9], e);
            }
            // Cleared so a later call does not wait again and restart can submit a new task.
            initTask.set(null);

            if (pendingSetup.get()) {
                active.set(true);
                disablePairing(context);
            } else {
                ApptimizeLog.warning(TAG, STRINGS[10]);
            }
        }

        // When there is no task, this simply reports the current flag.
        return active.get();
    }

    public boolean isPairingEnabled() {
    return devicePairingEnabled;
  }

  /**
   * Static so it can be called without a manager; it only writes a boolean preference and logs.
   */
  public static void disablePairing(Context context) {
    PreferenceStore.getInstance().putBoolean(context, STRINGS[8], true);
    ApptimizeLog.debug(TAG, STRINGS[7]);
  }

    public void register(LifecycleListenerRegistry process) {
        if (process == null) return;

        // The gesture and listener hooks are needed only while pairing is allowed but not yet
        // active.
        if (!devicePairingEnabled || active.get()) return;

        // Only bother with registration if you're inactive
        new PairingGesture(context).register(process);
        process.create(new PairingListener(this, null));
    }

    public void setListener(SyncController control) {
        listener.set(control);
    }

    final void notifyListener() {
        if (listener.get() != null) {
            // The background state is requested unless pairing is both active and enabled; for
            // example, active with pairing disabled still gives setBackground(true).
            listener.get().setBackground(!(active.get() && devicePairingEnabled));
        }
    }

    public static String generateCode(Context context) {
        Date startTime = new Date();
        // 3600000 ms is one hour from now.
        Date expiration = new Date(startTime.getTime() + 3600000L);

        SecureRandom random = new SecureRandom();
        // Each nextInt(65535) gives a value from 0 to 65534, and the two numbers are formatted
        // with the STRINGS[3] pattern.
        String code = String.format(STRINGS[3], Integer.valueOf(random.nextInt(65535)), Integer.valueOf(random.nextInt(65535)));

        // Stores the code, its expiry and a false flag, overwriting any earlier values.
        PreferenceStore.getInstance().putString(context, STRINGS[2], code);
        PreferenceStore.getInstance().putDate(context, STRINGS[0], expiration);
        PreferenceStore.getInstance().putBoolean(context, STRINGS[1], false);

        return code;
    }

    public static String getStoredCode(Context context) {
        String code = PreferenceStore.getInstance().getString(context, STRINGS[13], (String)null);
        Date expiration = PreferenceStore.getInstance().getDate(context, STRINGS[12], (Date)null);

        // before() is false when the expiry equals the current time, so a code is still returned
        // at the exact instant it expires.
        if (code != null && expiration != null && !expiration.before(new Date())) {
            return code;
        } else {
            return null;
        }
    }

    public static String extendCode(Context context) {
        String code = getStoredCode(context);
        // Returns null without writing anything when no unexpired code is stored. Otherwise it
        // writes an expiry one hour ahead under the STRINGS[4] key and returns the same code.
        if (code == null) return null;

        Date startTime = new Date();
        Date expiration = new Date(startTime.getTime() + 3600000L);

        PreferenceStore.getInstance().putDate(context, STRINGS[4], expiration);
        return code;
    }

    final void restart() {
        // Re-reads the stored code and may submit a fresh registration task under the same guard
        // conditions as the constructor.
        startInitTask();
    }
}
