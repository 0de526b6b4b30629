/*
 * Keeps the per-process state that decides whether the SDK stays active, combining a leftover file
 * in the app cache directory, two dated entries loaded through StorageHelper, and device-ID sets
 * stored as JSON arrays in PreferenceStore. The constructor gathers all of these once. It records
 * the device and sets cachedContent when it finds a leftover file, a matching flag prefix on the
 * primary entry, or entry dates less than a minute apart. applyConfig later merges ID lists from a
 * JSON config and may switch enabled on, and isEnabled, isActive and logIfEnabled read that state
 * under the instance lock. flushUploads reports what was gathered through the holder's event
 * tracker.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCache {

  /**
   * Set only when an entry already exists under processCacheKey; its flags and date drive two
   * constructor checks, and flushUploads reports it once, then clears it.
   */
  FileFlagInfo primaryEntry = null;
  /**
   * Loaded or created under getEntryKey; only its date is read, as the baseline for the one-minute
   * comparison.
   */
  FileFlagInfo secondaryEntry = null;
  /**
   * Null when the constructor takes either early branch; readCacheFile, writeCache and deleteCache
   * dereference it, so they rely on the full constructor path having run.
   */
  private final File cacheFile;
  /**
   * Non-null means the device was recorded; the value is also appended to log lines and sent with
   * the SDK_DISABLED event.
   */
  private String cachedContent = null;
  /**
   * Guarded by the instance lock; the full constructor path copies it from flagged, and
   * applyConfig or setEnabled may change it later.
   */
  private boolean enabled = false;
  private boolean flagged = false;
  /**
   * Stays empty unless the process lookup matches our pid; empty selects the unsuffixed names in
   * cacheFileName, processCacheKey and getEntryKey.
   */
  private String processName = "";
  private final Context appContext;
  private final boolean optedOut;
  private final boolean allowed;
  private static final String TAG = ConfigCache.class.getSimpleName();
  /**
   * Entries are read by fixed index everywhere below, so positions 0 to 42 of the table must keep
   * their order.
   */
  private static final String[] strings;

  // String table, kept XOR-encoded and decoded once on class load
  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", ""
    };
    // Decoding in index order keeps strings[i] paired with encoded[i].
    strings = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      strings[index] = decode(encoded[index]);
    }
  }

  /**
   * XORs each character with one of five masks picked by position modulo 5, so position 7 uses
   * mask 13. Applying it twice restores the input.
   */
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for (int pos = 0; pos < chars.length; pos++) {
      int mask;
      switch (pos % 5) {
        case 0:
          mask = 34;
          break;
        case 1:
          mask = 3;
          break;
        case 2:
          mask = 13;
          break;
        case 3:
          mask = 6;
          break;
        default:
          mask = 28;
          break;
      }
      chars[pos] = (char) (chars[pos] ^ mask);
    }
    // Interning lets equal decoded entries share one instance.
    return new String(chars).intern();
  }

  public ConfigCache(Context context, ConfigHolder holder, boolean resolveProcess, boolean allowed) {
    boolean flag = Apptimize.F;
    this.appContext = context.getApplicationContext();
    this.allowed = allowed;
    // With storage disallowed and no process lookup asked for, nothing is read from disk: no file,
    // no opt-out, enabled is true.
    if(!this.allowed && !resolveProcess) {
      this.cacheFile = null;
      this.optedOut = false;
      this.cachedContent = null;
      this.flagged = false;
      this.enabled = true;
    } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      this.cacheFile = null;
      this.optedOut = false;
      this.cachedContent = null;
      this.flagged = false;
      this.enabled = true;
      // Older platform versions get the same inert state, and the SDK is also disabled with a
      // table message.
      Apptimize.disable(strings[21]);
    } else {
      if(resolveProcess) {
        try {
          // Finds this process's name by matching our pid among the running processes.
          int pid = android.os.Process.myPid();
          Iterator<RunningAppProcessInfo> processes = ((ActivityManager)context.getSystemService(strings[22])).getRunningAppProcesses().iterator();

          while(processes.hasNext()) {
            RunningAppProcessInfo info = processes.next();
            if(info.pid == pid) {
              this.processName = info.processName;
              if(!flag) {
                break;
              }
            }

            if(flag) {
              break;
            }
          }
        } catch (Exception ignored) {
          // the process name stays empty
        }
      }

      // The keys depend on processName, so both entries load only after the lookup above.
      this.primaryEntry = StorageHelper.loadExisting(context, holder, this.processCacheKey());
      if(this.primaryEntry != null) {
        ApptimizeLog.debugLocal(TAG, strings[30] + this.primaryEntry.getDate().getTime() + " " + this.primaryEntry.getDate() + strings[28] + this.primaryEntry.getFlags());
      }

      this.secondaryEntry = StorageHelper.loadOrCreate(context, holder, this.getEntryKey());
      if(this.secondaryEntry != null) {
        ApptimizeLog.debugLocal(TAG, strings[25] + this.secondaryEntry.getDate().getTime() + " " + this.secondaryEntry.getDate());
      }

      // Disk reads are allowed temporarily; the finally restores the previous policy even if
      // reading throws.
      StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();

      try {
        this.cacheFile = new File(context.getCacheDir(), this.cacheFileName());
        this.cachedContent = this.readCacheFile();
      } finally {
        StrictMode.setThreadPolicy(policy);
      }

      // A leftover file is recorded and then deleted, so the same file is not counted on the next
      // start.
      if(this.cachedContent != null) {
        this.recordDevice();
        this.cacheFile.delete();
      }

      String[] parts;
      // When the first split element of the primary flags equals a table entry, a fixed reason
      // replaces any reason from the file.
      if(this.primaryEntry != null && this.primaryEntry.getFlags() != null && this.primaryEntry.getFlags().length() > 0 && (parts = this.primaryEntry.getFlags().split("")).length > 0 && parts[0].equals(strings[29])) {
        this.cachedContent = strings[24];
        this.recordDevice();
      }

      // primary entry dated less than a minute after the secondary one
      if(this.cachedContent == null && this.primaryEntry != null && this.secondaryEntry != null && this.primaryEntry.getDate().getTime() < this.secondaryEntry.getDate().getTime() + 60000L) {
        this.cachedContent = strings[27];
        this.recordDevice();
      }

      // Both lookups compare against this device's ID, and enabled starts as a copy of flagged.
      Set<String> optedOutIds = this.readStringSet(strings[31]);
      this.optedOut = optedOutIds.contains(DeviceIds.getDeviceId());
      ApptimizeLog.debugLocal(TAG, strings[23] + this.optedOut + strings[20] + optedOutIds);
      this.flagged = this.readStringSet(strings[26]).contains(DeviceIds.getDeviceId());
      this.enabled = this.flagged;
    }
  }

  /**
   * Returns the first token under the table delimiter, or null if the file is missing. An empty
   * file makes next() throw, and that is caught and logged, so it also yields null.
   */
  public String readCacheFile() {
    if(!this.cacheFile.exists()) {
      return null;
    } else {
      Scanner scanner = null;
      String content = null;

      try {
        scanner = new Scanner(this.cacheFile, strings[36]);
        content = scanner.useDelimiter(strings[37]).next();
      } catch (Exception e) {
        ApptimizeLog.debugLocal(TAG, strings[35] + DeviceIds.describeThrowable(e));
      } finally {
        if(scanner != null) {
          scanner.close();
        }

      }

      return content;
    }
  }

  /**
   * Reads the ID set from one table key, adds this device (the HashSet drops duplicates) and
   * stores the grown array under another key.
   */
  private void recordDevice() {
    String deviceId = DeviceIds.getDeviceId();
    ApptimizeLog.warningForced(TAG, strings[38] + this.cachedContent);
    Set<String> ids = this.readStringSet(strings[40]);
    ids.add(deviceId);
    this.storeValue(strings[39], (new JSONArray(ids)).toString());
  }

  /**
   * The finally block makes the flagged-ID check run even if storing the other set throws.
   * Apptimize.disable is called only on a false-to-true change of enabled, and outside the lock.
   */
  public void applyConfig(JSONObject config) {
    Set<String> flaggedIds = parseStringSet(config, strings[13]);

    Set<String> storedIds;
    try {
      storedIds = parseStringSet(config, strings[11]);
      this.storeValue(strings[12], (new JSONArray(storedIds)).toString());
    } finally {
      if(flaggedIds.contains(DeviceIds.getDeviceId())) {
        boolean newlyEnabled = false;
        synchronized(this) {
          if(!this.enabled) {
            newlyEnabled = true;
          }

          this.enabled = true;
          this.flagged = true;
        }

        if(newlyEnabled) {
          Apptimize.disable();
        }
      }

    }

  }

  private String cacheFileName() {
    // The name is a prefix plus the device ID, with the process name in between when one was
    // found.
    return this.processName.equals("")?strings[6] + DeviceIds.getDeviceId():strings[7] + this.processName + "" + DeviceIds.getDeviceId();
  }

  private String processCacheKey() {
    // Key for the primary entry, suffixed by process name when known.
    return this.processName.equals("")?strings[19]:strings[18] + this.processName;
  }

  private String getFallbackName() {
    return strings[42];
  }

  private String getEntryKey() {
    // Key for the secondary entry, built the same way as processCacheKey.
    return this.processName.equals("")?strings[16]:strings[17] + this.processName;
  }

  public synchronized boolean isEnabled() {
    return this.enabled;
  }

  public String getCachePath(Context context) {
    File file = StorageHelper.getFile(context, this.processCacheKey());
    return file.getAbsolutePath();
  }

  public String getCacheDirPath(Context context) {
    File file;
    // A debug switch picks the SDK storage directory over StorageHelper's location.
    if(DebugSwitches.useSdkStorageDir) {
      file = new File(AppEnvironment.getSdkStorageDir(context), this.getFallbackName());
    } else {
      file = StorageHelper.getFile(context, this.getFallbackName());
    }

    return file.getAbsolutePath();
  }

  public synchronized void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Returns false without logging unless enabled. Otherwise it builds prefix + reason + separator
   * + message and returns true.
   */
  public boolean logIfEnabled(ApptimizeOptions.LogLevel level, String tag, String message) {
    boolean flag = Apptimize.F;
    if(!this.isEnabled()) {
      return false;
    } else {
      String prefix = "";
      // A flagged device gets a prefix containing its ID; otherwise, or when Apptimize.F is set,
      // the prefix depends on allowed.
      if(this.flagged) {
        prefix = strings[1] + DeviceIds.getDeviceId() + strings[2];
      }

      if(!this.flagged || flag) {
        if(this.allowed) {
          prefix = strings[5];
          if(flag) {
            prefix = strings[0];
          }
        } else {
          prefix = strings[0];
        }
      }

      String reason = "";
      if(this.cachedContent != null) {
        reason = strings[3] + this.cachedContent + "";
      }

      String text = prefix + reason + strings[4] + message;
      // Ordinal 2 maps to case 3, info. When Apptimize.F is set, cases fall through, so the text
      // is also logged at every higher level. Ordinals above 4 match no case but still return
      // true.
      switch(level.ordinal() + 1) {
        case 1:
          ApptimizeLog.verboseForcedLocal(tag, text);
          if(!flag) {
            break;
          }
        case 2:
          ApptimizeLog.debugForcedLocal(tag, text);
          if(!flag) {
            break;
          }
        case 3:
          ApptimizeLog.infoForcedLocal(tag, text);
          if(!flag) {
            break;
          }
        case 4:
          ApptimizeLog.warningForcedLocal(tag, text);
          if(!flag) {
            break;
          }
        case 5:
          ApptimizeLog.errorForcedLocal(tag, text);
      }

      return true;
    }
  }

  /**
   * Returns true only if open, write and close all succeed. A close failure returns false even
   * after a complete write, and the previous thread policy is always restored.
   */
  public synchronized boolean writeCache(String content) {
    StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

    boolean result;
    try {
      FileOutputStream stream = null;

      boolean written;
      try {
        stream = new FileOutputStream(this.cacheFile);
        byte[] bytes = content.getBytes(strings[41]);
        stream.write(bytes, 0, bytes.length);
        stream.flush();
        written = true;
      } catch (IOException e) {
        return false;
      } finally {
        if(stream != null) {
          try {
            stream.close();
          } catch (IOException e) {
            return false;
          }
        }

      }

      result = written;
    } finally {
      StrictMode.setThreadPolicy(policy);
    }

    return result;
  }

  /**
   * Disk writes are allowed only for the delete and then restored.
   */
  public synchronized void deleteCache() {
    StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

    try {
      this.cacheFile.delete();
    } finally {
      StrictMode.setThreadPolicy(policy);
    }

  }

  /**
   * Active only while this device is neither opted out nor enabled.
   */
  public synchronized boolean isActive() {
    return !this.optedOut && !this.enabled;
  }

  /**
   * Returns a new mutable set, empty when the key is absent; unparseable JSON is logged and also
   * yields an empty set.
   */
  private synchronized Set<String> readStringSet(String key) {
    boolean flag = Apptimize.F;
    Set<String> values = new HashSet<>();
    String stored = PreferenceStore.getInstance().getString(this.appContext, key, null);
    if(stored != null) {
      try {
        JSONArray array = new JSONArray(stored);

        for(int index = 0; index != array.length(); ++index) {
          values.add(array.getString(index));
          if(flag) {
            break;
          }
        }
      } catch (JSONException e) {
        ApptimizeLog.error(TAG, strings[32], e);
      }
    }

    return values;
  }

  private synchronized void storeValue(String key, String value) {
    PreferenceStore.getInstance().putString(this.appContext, key, value);
  }

  /**
   * A missing or non-array key gives an empty set, and bad elements are logged and skipped. A true
   * boolean under a table key adds this device's ID.
   */
  private static Set<String> parseStringSet(JSONObject object, String key) {
    boolean flag = Apptimize.F;
    Set<String> values = new HashSet<>();
    JSONArray array = object.optJSONArray(key);
    if(array != null) {
      for(int index = 0; index != array.length(); ++index) {
        try {
          String value = array.getString(index);
          values.add(value);
        } catch (JSONException e) {
          ApptimizeLog.error(TAG, strings[34], e);
        }

        if(flag) {
          break;
        }
      }
    }

    if(object.optBoolean(strings[33])) {
      values.add(DeviceIds.getDeviceId());
    }

    return values;
  }

  /**
   * Sends the primary entry as PREVIOUS_RUN_RECORD, with its flags only when non-empty.
   */
  public void flushUploads(ConfigHolder holder) {
    if(this.primaryEntry != null) {
      Map params = new HashMap();
      if(this.primaryEntry.getFlags() != null && this.primaryEntry.getFlags().length() > 0) {
        params.put(strings[15], this.primaryEntry.getFlags());
      }

      holder.getEventTracker().track(EventKind.PREVIOUS_RUN_RECORD, params);
      this.primaryEntry = null;
    }

    if(this.cachedContent != null && this.cachedContent.length() != 0) {
      Map params = new HashMap();
      params.put(strings[14], this.cachedContent);
      holder.getEventTracker().track(EventKind.SDK_DISABLED, params);
      // Unless Apptimize.F is set, returning here means an opted-out device does not also send a
      // second SDK_DISABLED event.
      if(!Apptimize.F) {
        return;
      }
    }

    if(this.optedOut) {
      holder.getEventTracker().track(EventKind.SDK_DISABLED);
    }

  }

  /**
   * Scans the files directory and loads every entry whose name starts with one of three table
   * prefixes; the loaded results are discarded. listFiles yields null for an unreadable directory,
   * which is guarded.
   */
  public static void uploadStaleFiles(Context context, ConfigHolder holder) {
    boolean flag = Apptimize.F;
    File dir = StorageHelper.getFilesDirQuietly(context);
    File[] files = dir.listFiles();
    if(files != null && files.length > 0) {
      for(int index = 0; index < files.length; index++) {
        File file = files[index];
        if(file.getName().startsWith(strings[9]) || file.getName().startsWith(strings[8]) || file.getName().startsWith(strings[10])) {
          StorageHelper.loadExisting(context, holder, file.getName());
        }

        if(flag) {
          break;
        }
      }
    }

  }
}
