/*
 * Keeps event records and key/value pairs in an SQLite database, with one database name per store
 * type. getInstance caches a single lazy provider per store type, and getStore hands out views
 * over this helper. Until the database has been initialized or its file exists, getStore submits
 * one background open to the executor and returns an empty view. The opening and initialized flags
 * are shared between these paths. Every SQL statement, table name, column name and log message is
 * read from STRINGS, which is unmasked once when the class loads.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite backed store for configs and unique values.
 */
public class EventDatabaseHelper extends SQLiteOpenHelper
        implements EventDatabase {

    // Strings are stored masked and unmasked once when the class loads.
    private static final String[] STRINGS = unmaskAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
    });

    /**
     * Set by openInBackground so that at most one open task is submitted while it stays true.
     * isDatabaseReady also reports not ready while it is set.
     */
    AtomicBoolean opening = new AtomicBoolean(false);
    /**
     * Becomes true after getInitializedDatabase has run onCreate once on this instance.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private Context context;
    private final String databaseName;
    private final ThreadPoolExecutor executor;
    /**
     * Holds one provider per store type. It is only touched inside the synchronized getInstance.
     */
    private static Map<StoreType, EventDatabaseProvider> instances = new HashMap<StoreType, EventDatabaseProvider>();

    /**
     * A repeated call with the same store type returns the first provider, even if the context or
     * executor passed in differ.
     */
    public static synchronized EventDatabaseProvider getInstance(final Context context, final StoreType storeType, ThreadPoolExecutor executor) {
        if (!instances.containsKey(storeType)) {
            instances.put(storeType, new LazyEventDatabaseProvider(context, storeType, executor));
        }

        return instances.get(storeType);
    }

    public EventDatabaseHelper(final Context context, final StoreType storeType, final ThreadPoolExecutor executor) {
        // Schema version 6 decides whether SQLiteOpenHelper calls onCreate or onUpgrade.
        super(context, databaseNameFor(storeType), null, 6);
        this.databaseName = databaseNameFor(storeType);
        this.context = context;
        this.executor = executor;
    }

    /**
     * Unmasks the array in place and returns that same array, so STRINGS ends up holding the plain
     * values.
     */
    private static String[] unmaskAll(final String[] masked) {
        for (int i = 0; i < masked.length; i++) {
            masked[i] = unmask(masked[i]);
        }
        return masked;
    }

    /**
     * XORs each character with a key picked by its position modulo 5, cycling 63, 80, 126, 119,
     * 77. For example, index 7 gives 7 % 5 = 2, so that character is XORed with 126. The result is
     * interned.
     */
    private static String unmask(final String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 80;
                    break;
                case 2:
                    mask = 126;
                    break;
                case 3:
                    mask = 119;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * PRIMARY uses the name at index 17, and every other store type uses index 18.
     */
    private static String databaseNameFor(final StoreType storeType) {
        if (storeType == StoreType.PRIMARY)
            return STRINGS[17];

        return STRINGS[18];
    }

    @Override
    public void recreate() {
        final SQLiteDatabase db = this.getWritableDatabase();
        ApptimizeLog.warning(TAG, STRINGS[35] + databaseName);
        db.execSQL(STRINGS[34]);
        db.execSQL(STRINGS[36]);
        onCreate(db);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(STRINGS[14]);
        db.execSQL(STRINGS[15]);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        db.execSQL(STRINGS[20]);
        db.execSQL(STRINGS[24]);

        db.execSQL(STRINGS[21]);
        db.execSQL(STRINGS[23]);
        db.execSQL(STRINGS[19]);

        if (oldVersion < 5) {
            db.execSQL(STRINGS[22]);
        }

        onCreate(db);
    }

    private void insertRecord(final SQLiteDatabase db, final EventLogRecord record) throws JSONException {
        // Rejects null before building any values, so nothing is written for a null record.
        if (record == null) {
            throw new NullPointerException();
        }

        ContentValues cv = new ContentValues();
        cv.put(STRINGS[37], Long.valueOf(record.id));
        cv.put(STRINGS[39], record.toJson().toString());

        // A return of -1 means the insert failed. That is only logged and no exception is thrown.
        long result = db.insert(STRINGS[40], null, cv);
        if (result == -1) {
            ApptimizeLog.errorForced(TAG, STRINGS[38]);
        }
    }

    /**
     * A null or empty list is logged and ignored. Inside the loop, a record whose JSON cannot be
     * built is logged and skipped, so the remaining records are still inserted. A null element
     * still throws from insertRecord.
     */
    void insertRecords(final SQLiteDatabase db, final List<EventLogRecord> records) {
        if (records == null) {
            ApptimizeLog.warning(TAG, STRINGS[4]);
            return;
        }else if (records.isEmpty()) {
            ApptimizeLog.warning(TAG, STRINGS[5]);
            return;
        }

        for (EventLogRecord record : records) {
            try {
                insertRecord(db, record);
            } catch (JSONException e) {
                ApptimizeLog.errorForced(TAG, STRINGS[3], e);
            }
        }
    }

    /**
     * Each row's first column is parsed as JSON. Rows that fail to parse are logged and skipped.
     * Any other error stops the scan and returns the records collected so far, and the cursor is
     * always closed.
     */
    final List<JSONObject> loadRecords(final SQLiteDatabase db) {
        List<JSONObject> storedRecords = new ArrayList<JSONObject>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(STRINGS[27], new String[]{});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    storedRecords.add(new JSONObject(cursor.getString(0)));
                } catch (JSONException e) {
                    ApptimizeLog.errorForced(TAG, STRINGS[25], e);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ApptimizeLog.errorForced(TAG, STRINGS[26], e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return storedRecords;
    }

    /**
     * Returns 0 when the query gives no row or fails.
     */
    final int countRecords(final SQLiteDatabase db) {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(STRINGS[9], new String[]{});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            ApptimizeLog.errorForced(TAG, STRINGS[8], e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns null when there are no rows or an error occurs.
     */
    JSONObject loadLatestConfig(final SQLiteDatabase db) {
        JSONObject result = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(STRINGS[12], new String[]{});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                JSONObject latest = new JSONObject(cursor.getString(1));
                long sequence = EventLogRecord.readSequence(latest);
                // The sequence stored in the row's first column is compared with the sequence
                // inside the JSON. A mismatch is only logged, and the JSON is still returned.
                if (sequence != cursor.getLong(0)) {
                    ApptimizeLog.errorForced(TAG, STRINGS[10]);
                }
                result = latest;
            }
        } catch (JSONException e) {
            ApptimizeLog.errorForced(TAG, STRINGS[11], e);
        } catch (Exception e) {
            ApptimizeLog.errorForced(TAG, STRINGS[13], e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds a list of ids from each orphan's sequence, joined by the separator at index 31. For
     * example, sequences 3 and 7 give "3", separator, "7". An orphan whose sequence can't be read
     * is left out of the list but still counted, so the counts differ and an info message is
     * logged.
     */
    void deleteRecords(final SQLiteDatabase db, final List<JSONObject> orphans) {
        StringBuilder idsToDelete = new StringBuilder();

        for (int i = 0; i != orphans.size(); ++i) {
            JSONObject orphan = orphans.get(i);
            try {
                long id = EventLogRecord.readSequence(orphan);
                if (idsToDelete.length() != 0) {
                    idsToDelete.append(STRINGS[31]);
                }
                idsToDelete.append(id);
            } catch (JSONException e) {
                ApptimizeLog.errorForced(TAG, STRINGS[30], e);
            }
        }

        int deletedCount = db.delete(STRINGS[33], STRINGS[28] + idsToDelete.toString() + "", new String[]{});

        if (deletedCount != orphans.size()) {
            ApptimizeLog.info(TAG, STRINGS[29] + orphans.size() + STRINGS[32] + deletedCount);
        }
    }


    /**
     * Inserts a key/value pair.
     */
    private void insertKeyValue(final SQLiteDatabase db, final String key, final String value) {
        // Both null checks run before the database is touched. A failed insert is logged and not
        // thrown.
        if (key == null) {
            throw new NullPointerException();
        }
        if (value == null) {
            throw new NullPointerException();
        }

        ContentValues cv = new ContentValues();
        cv.put("", key);
        cv.put("", value);

        long result = db.insert(STRINGS[0], null, cv);
        if (result == -1) {
            ApptimizeLog.errorForced(TAG, STRINGS[1]);
        }
    }

    private void deleteKey(final SQLiteDatabase db, final String key) {
        if (key == null) {
            throw new NullPointerException();
        }

        // The key is passed as a bind argument and not joined into the SQL text.
        db.execSQL(STRINGS[16], new Object[]{key});
    }

    /**
     * Returns the value associated with the given key, or null if it doesn't exist.
     */
    String readValue(final SQLiteDatabase db, final String key) {
        // Returns the first column of the first matching row. The result stays null when there is
        // no row or the query throws.
        String result = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(STRINGS[7], new String[]{key});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getString(0);
            }
        } catch (Exception e) {
            ApptimizeLog.errorForced(TAG, STRINGS[6] + key, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Synchronized so that the two flags and the file check are read together. A database file
     * left on disk counts as ready even before this instance has initialized it.
     */
    private synchronized boolean isDatabaseReady() {
        if (initialized.get()) {
            return true;
        }
        if (opening.get()) {
            return false;
        }
        return context.getDatabasePath(databaseName).exists();
    }

    private void openInBackground() {
        if (initialized.get()) {
            return;
        }

        // compareAndSet lets only one caller submit the open task while opening is still true.
        if (!opening.compareAndSet(false, true)) {
            return;
        }

        ApptimizeLog.infoLocal(TAG, STRINGS[2] + databaseName);
        executor.submit(new OpenDatabaseTask(this));
    }

    /**
     * onCreate runs on the first call on this instance and sets initialized, which makes
     * isDatabaseReady return true from then on.
     */
    final SQLiteDatabase getInitializedDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        if (!initialized.get()) {
            onCreate(db);
            initialized.set(true);
        }
        return db;
    }

    @Override
    public synchronized EventReadView getStore() {
        if (!isDatabaseReady()) {
            openInBackground();
            return new EmptyEventReadView(this);
        } else {
            return new ReadyStore(this);
        }
    }

    @Override
    public StoreSession getSession() {
        return new DatabaseSession(this);
    }

    static final String TAG = EventDatabaseHelper.class.getSimpleName();
}
