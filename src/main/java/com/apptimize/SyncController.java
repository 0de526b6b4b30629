/*
 * Keeps one socket session to the server open or closed according to several lifecycle flags. It
 * routes each incoming JSON message by its type field to the state store, the listener or the
 * connection, and builds outgoing JSON for events, messages, timestamps, variant reports, result
 * keys and variables. The lifecycle setters either disconnect or pass through connectIfAllowed,
 * which connects only when every gate is open. Events sent through sendOrQueue wait in a bounded
 * queue until one incoming message type marks the session connected and drains it. The
 * synchronized methods guard the flags with the instance monitor, while the listener and context
 * fields are plain.
 */
package com.apptimize;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the socket connection to the server, dispatches incoming messages by type
 * and sends events, variants and variables back over it.
 */
public class SyncController implements BindTarget, EventCallback {

  /**
   * Assigned in the static block after the string table is filled.
   */
  static final String TAG;
  final String apiKey;
  final String sdkVersion;
  final SocketConnection connection;
  final String userId;
  private final String environment;
  private final StateStore stateStore;
  private final ScreenCapture screenCapture;
  private final MethodBinding stringInvoker;
  final MethodBinding dateInvoker;
  /**
   * Starts at construction time and is never reassigned in this class; compareServerTime only
   * reads it.
   */
  final AtomicReference<Date> serverTime;
  ConfigHolder context;
  /**
   * Built with capacity argument 10; what happens when more events arrive is decided by
   * BoundedQueue.
   */
  private final BoundedQueue<JSONObject> pendingEvents;
  SyncListener listener;

  /**
   * Set true only when the session-confirming message type arrives, or through the static
   * setConnected accessor.
   */
  private boolean connected;
  /**
   * Starts true, so no connection is made until setPaused(false) is called.
   */
  private boolean paused;
  private boolean background;
  private boolean stopped;
  private boolean enabled;
  /**
   * Becomes true after the first pass through connectIfAllowed's gates, so the version log and the
   * optional announcement happen once per instance.
   */
  private boolean reported;
  private boolean announceOnConnect;
  /**
   * Read by most methods; when it is zero, each handled branch returns, and when it is nonzero,
   * control carries on to the following steps.
   */
  public static int controlFlag;
  private static final String[] STRINGS;

  /**
   * Fills a table of 79 entries (indexes 0 to 78), which the methods below use as log texts and
   * JSON keys and values.
   */
  static
  {
    String[] strings = new String[79];
    for (int index = 0; index < strings.length; index++) {
      strings[index] = decode("");
    }
    STRINGS = strings;
    TAG = SyncController.class.getSimpleName();
  }

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(final String encoded) {
    final char[] chars = encoded.toCharArray();
    // The key cycles by index modulo 5: index 7 uses 7 % 5 = 2, giving 43, and index 10 wraps to
    // case 0, giving 123. XOR is its own inverse, so the same routine both masks and unmasks.
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 123;
          break;
        case 1:
          key = 26;
          break;
        case 2:
          key = 43;
          break;
        case 3:
          key = 88;
          break;
        default:
          key = 96;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    // Interning makes equal table entries share one String instance.
    return new String(chars).intern();
  }

  /**
   * Only sets up state and builds the socket wrapper; nothing connects until the pause gate is
   * lifted.
   */
  public SyncController(final String apiKey, final String userId, final String sdkVersion, final String environment,
      final ConnectionProvider connectionProvider, final StateStore stateStore, final ConfigHolder context,
      final boolean background, final boolean enabled, final boolean announceOnConnect) {
    final int flag = SyncController.controlFlag;
    this.serverTime = new AtomicReference<>(new Date());
    this.pendingEvents = new BoundedQueue<>(10);
    this.connected = false;
    this.paused = true;
    this.stopped = false;
    this.reported = false;
    this.apiKey = apiKey;
    this.userId = userId;
    this.sdkVersion = sdkVersion;
    this.environment = environment;
    this.connection = new SocketConnection(environment, connectionProvider, new ConnectionCallbacks(this, null), context);
    this.stateStore = stateStore;
    this.screenCapture = context.getScreenCapture();
    // The context must be assigned before the two invokers are created, because both read
    // this.context.getBindings().
    this.context = context;
    this.background = background;
    this.enabled = enabled;
    this.announceOnConnect = announceOnConnect;
    this.stringInvoker = createStringInvoker();
    this.dateInvoker = createDateInvoker();
    // Registers a listener on the state store, created with this controller.
    stateStore.addListener(new StateListener(this, null));
    // Each construction made while controlFlag is nonzero flips the global DebugFlags.flag.
    if (flag != 0) {
      DebugFlags.flag = !DebugFlags.flag;
    }
  }

  /**
   * Goes through the same gate checks as every other connect path, so it does nothing while
   * stopped, backgrounded, paused or disabled.
   */
  public synchronized void tryConnect() {
    this.connectIfAllowed();
  }

  private synchronized void setConnected(final boolean connected) {
    this.connected = connected;
  }

  private synchronized boolean isConnected() {
    return this.connected;
  }

  public void attach(final EventSource source) {
    source.setHandler(new MessageHandler(this, null));
  }

  public void withSyncListener(final SyncListener listener) {
    this.listener = listener;
  }

  /**
   * Returns the later of the stored server time and the given date, in milliseconds. A date
   * strictly after the stored time also pauses, and so disconnects. Example: stored 1000 and given
   * 1500 pauses and returns 1500; given 1000 is not after, so it returns 1000 without pausing.
   */
  public long compareServerTime(final Date date) {
    ApptimizeLog.debug(TAG, STRINGS[30] + this.serverTime.get().getTime() + STRINGS[31] + date.getTime());
    if (date.after(this.serverTime.get())) {
      this.setPaused(true);
      return date.getTime();
    }
    return this.serverTime.get().getTime();
  }

  /**
   * Pausing disconnects straight away, and unpausing retries the connect gates. If controlFlag is
   * nonzero, a pause also reaches connectIfAllowed, which then returns early because paused is
   * already true.
   */
  synchronized void setPaused(final boolean paused) {
    ApptimizeLog.debug(TAG, STRINGS[67] + paused);
    this.paused = paused;
    if (paused) {
      this.disconnect();
      if (controlFlag == 0) {
        return;
      }
    }
    this.connectIfAllowed();
  }

  public synchronized void setBackground(final boolean background) {
    // Returning when nothing changes keeps repeated calls from disconnecting or reconnecting.
    if (this.background == background) {
      return;
    }
    this.background = background;
    if (background) {
      this.disconnect();
      if (controlFlag == 0) {
        return;
      }
    }
    this.connectIfAllowed();
  }

  /**
   * Enabling tries to connect and disabling disconnects; a call that does not change the flag has
   * no effect.
   */
  public synchronized void setEnabled(final boolean enabled) {
    if (this.enabled == enabled) {
      return;
    }
    this.enabled = enabled;
    if (enabled) {
      this.connectIfAllowed();
      if (controlFlag == 0) {
        return;
      }
    }
    this.disconnect();
  }

  /**
   * Stopping is permanent for this instance, since nothing here clears stopped and
   * connectIfAllowed refuses once it is set.
   */
  public synchronized void stop() {
    this.stopped = true;
    this.disconnect();
  }

  /**
   * Not synchronized itself; every caller shown is synchronized, so it runs under the instance
   * monitor.
   */
  private void disconnect() {
    this.connection.disconnect();
  }

  /**
   * Connects only when the instance is not stopped, not in the background, not paused and is
   * enabled; any one of these blocks the connection silently.
   */
  private synchronized void connectIfAllowed() {
    if (this.stopped) {
      return;
    }
    if (this.background) {
      return;
    }
    if (this.paused) {
      return;
    }
    if (!this.enabled) {
      return;
    }
    // Announce only on the first connection.
    if (!this.reported) {
      ApptimizeLog.info(TAG, String.format(STRINGS[70], this.sdkVersion));
      if (this.announceOnConnect) {
        // Goes through sendOrQueue. On the first connection connected is still false, so the
        // announcement is queued and sent once the session is confirmed.
        this.sendMessage(STRINGS[68]);
      }
      ApptimizeLog.verbose(TAG, STRINGS[69] + this.environment);
      this.reported = true;
    }
    // Runs on every call that passes the gates, not only the first.
    this.connection.connect();
  }

  // Dispatches an incoming message by its type field.
  public void onMessage(final JSONObject message, final ConfigHolder messageContext) {
    // Read once, so the whole dispatch sees the same value even if the static field changes
    // meanwhile.
    final int flag = SyncController.controlFlag;
    final String type = message.optString(STRINGS[51]);
    if (type == null) {
      ApptimizeLog.warning(TAG, STRINGS[41]);
      this.connection.close();
      if (flag == 0) {
        return;
      }
    }
    // Reloads the stored state, then asks the listener to refresh; with no listener set, only the
    // reload happens.
    if (type.equals(STRINGS[37])) {
      this.stateStore.reload();
      if (this.listener == null) {
        return;
      }
      this.listener.refresh();
      if (flag == 0) {
        return;
      }
    }
    if (type.equals(STRINGS[65])) {
      this.logMessage(message);
      if (flag == 0) {
        return;
      }
    }
    // rejectUnsupported always throws, so this message type ends in an
    // UnsupportedOperationException that reaches the caller of onMessage.
    if (type.equals(STRINGS[36])) {
      this.rejectUnsupported(message);
      if (flag == 0) {
        return;
      }
    }
    if (type.equals(STRINGS[55])) {
      this.reloadState();
      if (flag == 0) {
        return;
      }
    }
    // This type is accepted with no action and, unlike unrecognised types, does not close the
    // connection.
    if (type.equals(STRINGS[62])) {
      return;
    }
    // Captures the screen when a capture object exists; otherwise it calls the bound string method
    // through stringInvoker.
    if (type.equals(STRINGS[46])) {
      if (this.screenCapture != null) {
        this.screenCapture.capture();
        if (flag == 0) {
          return;
        }
      }
      this.stringInvoker.invoke(STRINGS[42], this.stringInvoker.getMode(), new Object[0]);
      if (flag == 0) {
        return;
      }
    }
    // Each listener-dependent type logs an error and returns when no listener is attached.
    if (type.equals(STRINGS[61])) {
      if (this.listener == null) {
        ApptimizeLog.error(TAG, STRINGS[54]);
        if (flag == 0) {
          return;
        }
      }
      this.listener.applyVariant(message);
      if (flag == 0) {
        return;
      }
    }
    if (type.equals(STRINGS[59])) {
      if (this.listener == null) {
        ApptimizeLog.error(TAG, STRINGS[49]);
        if (flag == 0) {
          return;
        }
      }
      this.listener.clearVariant(message);
      if (flag == 0) {
        return;
      }
    }
    if (type.equals(STRINGS[57])) {
      if (this.listener == null) {
        ApptimizeLog.error(TAG, STRINGS[39]);
        if (flag == 0) {
          return;
        }
      }
      this.listener.applyOverride(message);
      if (flag == 0) {
        return;
      }
    }
    if (type.equals(STRINGS[52])) {
      if (this.listener == null) {
        ApptimizeLog.error(TAG, STRINGS[48]);
        if (flag == 0) {
          return;
        }
      }
      this.listener.updateVariant(message);
      if (flag == 0) {
        return;
      }
    }
    // Replaces the whole variant set, then refreshes, so the listener sees the new set at once.
    if (type.equals(STRINGS[44])) {
      if (this.listener == null) {
        ApptimizeLog.error(TAG, STRINGS[60]);
        if (flag == 0) {
          return;
        }
      }
      this.listener.replaceVariants(message);
      this.listener.refresh();
      if (flag == 0) {
        return;
      }
    }
    // Confirms the session. The connected flag is set before the queue is drained, so later
    // sendOrQueue calls send directly instead of adding to the queue that was just emptied.
    if (type.equals(STRINGS[63])) {
      this.setConnected(true);
      SessionLogger.enable();
      this.flushQueue();
      if (flag == 0) {
        return;
      }
    }
    if (type.equals(STRINGS[56])) {
      if (this.listener == null) {
        ApptimizeLog.error(TAG, STRINGS[32]);
        if (flag == 0) {
          return;
        }
      }
      this.listener.selectElement(message);
      if (flag == 0) {
        return;
      }
    }
    // Parses the nested metadata, stores it, then reports its entries along with a context built
    // from the store's current user and app values. A parse failure is logged and the connection
    // stays open.
    if (type.equals(STRINGS[33])) {
      try {
        final MetadataModel metadata = MetadataModel.fromJson(message.getJSONObject(STRINGS[58]), messageContext);
        this.stateStore.setMetadata(metadata);
        this.reportVariants(metadata.getEntries(),
            new VariantContext(this.stateStore.getUserId(), this.stateStore.getAnonymousUserId(),
                this.stateStore.getUserAttributes(), this.stateStore.getPilotGroups(),
                this.stateStore.getAppVersion(), AppEnvironment.getDeviceDescription(), -1));
        return;
      } catch (ParseException e) {
        ApptimizeLog.error(TAG, STRINGS[35], e);
        return;
      } catch (JSONException e) {
        ApptimizeLog.error(TAG, STRINGS[47], e);
        if (flag == 0) {
          return;
        }
      }
    }
    if (type.equals(STRINGS[53])) {
      this.sendResultKeys();
      if (flag == 0) {
        return;
      }
    }
    // Code 8 stops the controller permanently and logs a notice that names the server URL only
    // when it differs from the default. Other codes are logged and the connection is closed.
    if (type.equals(STRINGS[50])) {
      if (message.optInt(STRINGS[34]) == 8) {
        this.stop();
        String serverNote = "";
        if (!ServerUrls.defaultUrl().equals(this.connection.getServerUrl())) {
          serverNote = STRINGS[45] + this.connection.getServerUrl();
        }
        ApptimizeLog.info(TAG, STRINGS[40] + serverNote + STRINGS[38]);
        if (flag == 0) {
          return;
        }
      }
      ApptimizeLog.verbose(TAG, STRINGS[64] + message);
      this.connection.close();
      if (flag == 0) {
        return;
      }
    }
    // Any type not handled above closes the connection after a verbose log.
    ApptimizeLog.verbose(TAG, STRINGS[43] + message);
    this.connection.close();
  }

  public void captureScreen() {
    this.screenCapture.capture();
  }

  public boolean isSocketOpen() {
    return this.connection.isOpen();
  }

  /**
   * Wraps the event in an envelope with a fixed type and the event as payload, and sends it at
   * once whatever the connected flag says; a JSON failure is only logged.
   */
  public void sendEvent(final JSONObject event) {
    final JSONObject envelope = new JSONObject();
    try {
      envelope.put(STRINGS[27], STRINGS[28]);
      envelope.put(STRINGS[26], event);
      this.connection.send(envelope);
    } catch (JSONException e) {
      ApptimizeLog.warning(TAG, STRINGS[29], e);
    }
  }

  /**
   * Synchronized so that checking the flag and then queueing cannot interleave with other
   * synchronized state changes.
   */
  public synchronized void sendOrQueue(final JSONObject event) {
    if (this.isConnected()) {
      this.sendEvent(event);
      if (controlFlag == 0) {
        return;
      }
    }
    this.pendingEvents.add(event);
  }

  /**
   * drain() empties the queue, and each event then goes out through sendEvent, so nothing is
   * queued again.
   */
  private void flushQueue() {
    final int flag = SyncController.controlFlag;
    for (final JSONObject event : this.pendingEvents.drain()) {
      this.sendEvent(event);
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * A message without the expected text field is logged as a warning instead of throwing.
   */
  public void logMessage(final JSONObject message) {
    try {
      final String text = message.getString(STRINGS[12]);
      final String prefix = STRINGS[13];
      ApptimizeLog.info(TAG, prefix + text);
    } catch (JSONException e) {
      ApptimizeLog.warning(TAG, STRINGS[11], e);
    }
  }

  private void rejectUnsupported(final JSONObject message) {
    throw new UnsupportedOperationException(STRINGS[66]);
  }

  private void reloadState() {
    this.stateStore.reload();
  }

  /**
   * Builds a flat object holding the name, the kind's key and the attributes converted to a
   * JSONObject, then sends it wrapped in the sendEvent envelope.
   */
  @Override
  public void onEvent(final String name, final EventKind kind, final Map<String, Object> attributes) {
    try {
      final JSONObject event = new JSONObject();
      event.put(STRINGS[2], STRINGS[0]);
      event.put(STRINGS[5], name);
      event.put(STRINGS[4], kind.getKey());
      event.put(STRINGS[3], new JSONObject(attributes));
      this.sendEvent(event);
    } catch (JSONException e) {
      ApptimizeLog.warning(TAG, STRINGS[1]);
    }
  }

  /**
   * Unlike sendEvent, this waits in the queue while the session is unconfirmed.
   */
  public void sendMessage(final String text) {
    try {
      final JSONObject event = new JSONObject();
      event.put(STRINGS[19], STRINGS[21]);
      event.put(STRINGS[20], text);
      this.sendOrQueue(event);
    } catch (JSONException e) {
      ApptimizeLog.warning(TAG, STRINGS[18]);
    }
  }

  /**
   * Also queued until the session is confirmed; the trace line is logged after queueing or
   * sending.
   */
  @Override
  public void onTimestamp(final long value) {
    try {
      final JSONObject event = new JSONObject();
      event.put(STRINGS[9], STRINGS[10]);
      event.put(STRINGS[8], value);
      this.sendOrQueue(event);
      MethodTracer.logInfo(STRINGS[7]);
    } catch (JSONException e) {
      ApptimizeLog.warning(TAG, STRINGS[6]);
    }
  }

  /**
   * Collects the variants into one array and sends them immediately through sendEvent. Variants
   * whose id is null are skipped while controlFlag is zero.
   */
  public void reportVariants(final List<VariantRecord> variants, final VariantContext variantContext) {
    final int flag = SyncController.controlFlag;
    try {
      final JSONObject event = new JSONObject();
      event.put(STRINGS[16], STRINGS[15]);
      final JSONArray array = new JSONArray();
      for (final VariantRecord variant : variants) {
        final Long id = variant.getId();
        if (id == null && flag == 0) {
          continue;
        }
        array.put(new VariantJson(this, id, variant, variantContext));
        if (flag != 0) {
          break;
        }
      }
      event.put(STRINGS[17], array);
      this.sendEvent(event);
    } catch (JSONException e) {
      ApptimizeLog.warning(TAG, STRINGS[14]);
    }
  }

  /**
   * Sends the key set of every stored result, taken with ResultFilter.all(), as one array. It goes
   * straight to the connection with no envelope, unlike sendEvent.
   */
  public void sendResultKeys() {
    final int flag = SyncController.controlFlag;
    try {
      final JSONObject event = new JSONObject();
      event.put(STRINGS[25], STRINGS[24]);
      final JSONArray array = new JSONArray();
      for (final String key : this.stateStore.getResults(ResultFilter.all()).keySet()) {
        array.put(key);
        if (flag != 0) {
          break;
        }
      }
      event.put(STRINGS[23], array);
      this.connection.send(event);
    } catch (JSONException e) {
      ApptimizeLog.warning(TAG, STRINGS[22]);
    }
  }

  /**
   * Each registry value is a list of variables, and the lists are flattened into one array with
   * each variable's type name and current value. Like sendResultKeys, it is sent raw on the
   * connection.
   */
  public void sendVariables() {
    final int flag = SyncController.controlFlag;
    try {
      final JSONObject event = new JSONObject();
      event.put(STRINGS[74], STRINGS[71]);
      final JSONArray array = new JSONArray();
      final Iterator iterator = VarRegistry.getRegistry().values().iterator();
      while (iterator.hasNext()) {
        for (final ApptimizeVar variable : (List<ApptimizeVar>) iterator.next()) {
          final String typeName = VarAccess.getType(variable);
          final Object value = VarAccess.value(variable);
          array.put(new VariableJson(this, variable, typeName, value));
          if (flag != 0) {
            break;
          }
        }
        if (flag != 0) {
          break;
        }
      }
      event.put(STRINGS[72], array);
      this.connection.send(event);
    } catch (JSONException e) {
      ApptimizeLog.warning(TAG, STRINGS[73]);
    }
  }

  /**
   * If reflection throws NoSuchMethodException, the failure is logged at info level and null is
   * returned, so dateInvoker can be null.
   */
  private MethodBinding createDateInvoker() {
    MethodBinding invoker = null;
    try {
      invoker = new MethodBinder(this)
          .addMethod(STRINGS[76], SyncController.class.getDeclaredMethod("", Date.class))
          .bind(this.context.getBindings());
    } catch (NoSuchMethodException e) {
      ApptimizeLog.info(TAG, STRINGS[75], e);
    }
    return invoker;
  }

  /**
   * Same pattern as createDateInvoker, for a no-argument method; stringInvoker is null when the
   * lookup fails.
   */
  private MethodBinding createStringInvoker() {
    MethodBinding invoker = null;
    try {
      invoker = new MethodBinder(this)
          .addMethod(STRINGS[77], SyncController.class.getDeclaredMethod(""))
          .bind(this.context.getBindings());
    } catch (NoSuchMethodException e) {
      ApptimizeLog.info(TAG, STRINGS[78], e);
    }
    return invoker;
  }

  /**
   * Always returns 0; refresh, onPause and onDestroy below are empty.
   */
  @Override
  public long getValue() {
    return 0L;
  }

  @Override
  public void refresh() {}

  @Override
  public void onPause() {}

  @Override
  public void onDestroy() {}

  /**
   * Lets other classes in the package set the connected flag through the synchronized private
   * setter.
   */
  static void setConnected(final SyncController controller, final boolean connected) {
    controller.setConnected(connected);
  }

}
