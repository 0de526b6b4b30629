/*
 * Keeps the current Settings in an atomic reference, always with the user key applied, and pushes
 * each change to at most one listener and to a reflectively bound method. The constructor seeds it
 * from the defaults before creating the binding; refresh rebuilds from the current settings plus
 * overrides, and updateConfig stores the result, then notifies. getValue reports a checksum of the
 * stored values as this bind target's value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

public class SettingsStore implements BindTarget {
    private static final String TAG = SettingsStore.class.getSimpleName();
    private final ConfigHolder environment;
    private final String userKey;
    // Always set to a Settings
    private final AtomicReference<Settings> config = new AtomicReference<Settings>(null);
    // At most, one listener
    private final AtomicReference<SettingsListener> listener = new AtomicReference<SettingsListener>(null);

    private final MethodBinding binding;

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode("")
    };

    public SettingsStore(ConfigHolder environment, String userKey) {
        this.environment = environment;
        this.userKey = userKey;
        final SettingsBuilder settingsBuilder = new SettingsBuilder(Settings.defaults());
        settingsBuilder.apply(userKey);
        config.set(settingsBuilder.getSettings());
        this.binding = createBinding();
    }

    // Unmasks a string stored XOR-ed with a repeating five-value key
    private static String decode(String masked) {
        int[] key = {115, 121, 32, 101, 3};
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * Looks up the method on this class by reflection and binds it to the environment's bindings;
     * when the lookup fails it logs and returns null.
     */
    private MethodBinding createBinding() {
        final MethodBinder binder = new MethodBinder(this);
        try {
            return binder.addMethod(STRINGS[3],
                    SettingsStore.class.getDeclaredMethod("",
                            Settings.class)).bind(environment.getBindings());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorForced(TAG, STRINGS[2], e);
            return null;
        }
    }

    @Override
    public long getValue() {
        // Reports 0 while bindings are disabled, and also when converting the values to JSON
        // fails, after dispatching a checksum-error event.
        if (!environment.getBindings().isEnabled()) {
            return 0;
        }
        try {
            return CodecUtils.mapChecksum(JsonMapReader.toJson(this.config.get().getValues()));
        } catch (JSONException e) {
            environment.getEventTracker().dispatch(EventKind.SETTINGS_CHECKSUM_ERROR, e);
        }
        return 0;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Rebuilds the configuration from the current settings, the overrides and the user key
     */
    @Override
    public void refresh() {
        // Starts from the stored settings, so overrides are layered on whatever was last set;
        // updateConfig then applies the user key again.
        final SettingsBuilder settingsBuilder = new SettingsBuilder(config.get());
        settingsBuilder.addParameters(Settings.overrides());
        settingsBuilder.apply(userKey);
        updateConfig(settingsBuilder.getSettings());
    }

    public void updateConfig(Settings newConfig) {
        final SettingsBuilder settingsBuilder = new SettingsBuilder(newConfig);
        settingsBuilder.apply(this.userKey);
        // The listener is told only after the new settings are stored, so getConfig inside its
        // callback returns them.
        config.set(settingsBuilder.getSettings());
        if (listener.get() != null) {
            listener.get().onSettingsChanged();
        }
        this.binding.invoke(STRINGS[1], this.binding.getMode(), new Object[]{config.get()});
    }

    public Settings getConfig() {
        return config.get();
    }

    public void setListener(SettingsListener newListener) {
        // Only the first non-null listener is kept; later calls are logged and ignored. Passing
        // null while none is set succeeds silently and leaves the slot empty.
        if (!this.listener.compareAndSet(null, newListener)) {
            ApptimizeLog.error(TAG, STRINGS[0]);
        }
    }
}
