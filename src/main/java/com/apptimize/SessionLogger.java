/*
 * Records session data as JSON entries appended to a file in the app's files directory. Nothing is
 * written unless both Config.enabled and this class's enabled flag are true, and start has
 * supplied a context. start stores the collaborators and schedules a repeating timer task. The log
 * methods build a JSONObject and hand it to writeEntry. writeEntry opens the file lazily,
 * pretty-prints the object, and writes each resulting line with a prefix built from the entry
 * type, the session sequence number and a running line counter. stop writes a final message and
 * closes the file.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionLogger
{
	final static String tag = SessionLogger.class.getSimpleName();


	// ================================================================================================================
	// CONFIGS
	// ================================================================================================================

	/** Must set this to true to record data. */
	static boolean enabled = false;


	// required to start
	private static ConfigHolder settings = null;
	private static Context context = null;
	private static ApptimizeClient dataProvider = null;
	private static VisualChangeTracker flusher = null;


	public static void start(ConfigHolder environment, Context appContext, ApptimizeClient client, VisualChangeTracker tracker)
	{
		// When Config.enabled is false, no collaborators are stored and no timer is created.
		if (Config.enabled)
		{
			settings = environment;
			context = appContext;
			dataProvider = client;
			flusher = tracker;

			// Only one timer is ever created, so a repeated start replaces the collaborators but
			// keeps the existing schedule.
			if (timer == null)
			{
				timer = new Timer();
				// The first run comes after 1000 ms, then it repeats every 1000 ms.
				timer.schedule(new LoggerTimerTask(), 1000, 1000);
			}
		}
	}

	// ================================================================================================================


	/**
	Turn on to start recording.
	*/
	public static void enable()
	{
		SessionLogger.enabled = true;
	}


	/**
	Turn off recording.
	*/
	public static void stop()
	{
		// This is logged before the flag is cleared, because logMessage returns without writing
		// once enabled is false.
		logMessage(strings[18]);

		SessionLogger.enabled = false;
		// close log file
		if (writer != null)
		{
			try
			{
				// Errors on close are ignored.
				writer.close();
			}
			catch (IOException e)
			{
			}
			// Clearing the writer makes the next writeEntry reopen the file in append mode, so
			// later entries add to the same file.
			writer = null;
		}
	}


	static long lastTimestamp = 0;


	public static void resetTimestamp()
	{
		// Sets lastTimestamp back to 0.
		lastTimestamp = 0;
	}


	/**
	 * Becomes true once the stored response entry has been written, so it is uploaded once per
	 * session.
	 */
	private static boolean started = false;


	public static void uploadSession()
	{
		// This method requires start to have run with Config.enabled, because it dereferences
		// dataProvider and flusher.
		if (!Config.enabled)
			return;

		if (enabled)
		{
			Log.i(tag, strings[24]);

			// should only need to upload response at start of session
			if (started == false)
			{
				// upload response
				StoredResponse stored = dataProvider.getStoredResponse();
				// If there is no stored response yet, or writing it throws, started stays false
				// and the next call tries again.
				if (stored != null)
				{
					try
					{
						writeEntry(strings[26], stored.getBody());
						// This is set only after writeEntry returns normally.
						started = true;
					}
					catch (JSONException e)
					{
					}
				}
			}

			// upload config
			EnrollmentState experimentConfig = dataProvider.getConfig();
			if (experimentConfig != null)
			{
				// Unlike the stored response, the config actions are logged on every call.
				logList(strings[25], experimentConfig.getActions());
			}

			// flush recorded events
			flusher.getEventListener().flush();
		}
	}


	/**
	Manually log a variable.
	*/
	public static void log(String key, Object value)
	{
		logDetailed(key, value, null, null);
	}


	/**
	Manually log a variable with additional details.
	*/
	@SuppressWarnings("ConstantConditions")
	public static void logDetailed(String key, Object object1, Object object2, Object[] objectArray)
	{
		if (!Config.enabled)
			return;

		if (!enabled)
			return;

		// A null value is replaced with a placeholder string, so the toString below cannot throw.
		if (object1 == null)
			object1 = strings[11];

		String value = object1.toString();

		// skip filtered values
		if (value.contains(strings[12]))
			return;

		// Values containing either filter string are dropped without writing anything.
		if (value.contains(strings[13]))
			return;

		// write main entry
		try
		{
			// object1
			JSONObject jsonObject = new JSONObject().put(key, object1.toString());

			// object2
			if (object2 != null)
				jsonObject.put("", object2.toString());

			// objectArray
			if (objectArray != null)
			{
				// Each non-null element is stored under a key built from its index, and null
				// elements are skipped.
				for (int i = 0; i < objectArray.length; i++)
				{
					if (objectArray[i] != null)
					{
						jsonObject.put("" + i, objectArray[i].toString());
					}
				}
			}

			writeEntry("", jsonObject);
		}
		catch (JSONException e)
		{
			// If building the object fails, an empty object is still written, so the attempt
			// leaves an entry.
			writeEntry("", new JSONObject());
		}
	}


	/**
	Manually log a variable with stack trace.
	*/
	public static void logWithStack(String key, Object value)
	{
		logDetailedWithStack(key, value, null, null);
	}


	/**
	Manually log a variable with additional details and stack trace.
	*/
	@SuppressWarnings("ConstantConditions")
	public static void logDetailedWithStack(String key, Object object1, Object object2, Object[] objectArray)
	{
		if (!Config.enabled)
			return;

		if (!enabled)
			return;

		if (object1 == null)
			object1 = strings[15];

		String value = object1.toString();

		// skip filtered values
		if (value.contains(strings[16]))
			return;

		if (value.contains(strings[17]))
			return;

		// write main entry
		try
		{
			// object1
			JSONObject jsonObject = new JSONObject()
				.put(key, object1.toString())
				.put(strings[14], Arrays.toString(Thread.currentThread().getStackTrace()));


			// object2
			if (object2 != null)
				jsonObject.put("", object2.toString());

			// objectArray
			if (objectArray != null)
			{
				for (int i = 0; i < objectArray.length; i++)
				{
					if (objectArray[i] != null)
					{
						jsonObject.put("" + i, objectArray[i].toString());
					}
				}
			}

			writeEntry("", jsonObject);
		}
		catch (JSONException e)
		{
			writeEntry("", new JSONObject());
		}
	}


	/**
	Manually log a message with stack trace.
	*/
	public static void logMessage(String value)
	{
		if (!Config.enabled)
			return;

		if (!enabled)
			return;

		try
		{
			JSONObject jsonObject = new JSONObject()
				.put(strings[23], value)
				.put(strings[22], Arrays.toString(Thread.currentThread().getStackTrace()));

			writeEntry("", jsonObject);
		}

		catch (JSONException e)
		{
			writeEntry("", new JSONObject());
		}
	}


	public static void logList(String s, List<Event> list)
	{
		if (!Config.enabled)
			return;

		if (!enabled)
			return;

		try
		{
			JSONArray array = new JSONArray();

			// Each Event is serialized with its own toJson; a null list throws
			// NullPointerException in this loop.
			for (Event item : list)
			{
				array.put(item.toJson());
			}

			JSONObject jsonObject = new JSONObject()
				.put(strings[20], s)
				.put(strings[19], Arrays.toString(Thread.currentThread().getStackTrace()))
				.put(strings[21], array);

			writeEntry("", jsonObject);
		}

		catch (JSONException e)
		{
			writeEntry("", new JSONObject());
		}
	}


	/**
	 * Counts written lines, not entries, and is not reset when the file is reopened.
	 */
	private static int lineCount = 0;
	/**
	 * Loaded from the session info each time the file is opened.
	 */
	private static int sequence = 0;
	private static OutputStreamWriter writer = null;
	private static Timer timer = null;


	/**
	 * It is synchronized on the class, so the timer thread and callers cannot interleave lines or
	 * race on the counters.
	 */
	public static synchronized void writeEntry(String type, JSONObject object)
	{
		if (!Config.enabled)
			return;

		if (!enabled)
			return;

		// Entries arriving before start has supplied a context are dropped.
		if (context == null)
			return;

		// open the log file on first use
		if (writer == null)
		{
			try
			{
				ApptimizeLog.infoLocal(tag, strings[10] + context.getFilesDir().getAbsolutePath());

				File file = new File(context.getFilesDir().getAbsolutePath(), strings[5]);

				// The true argument opens the file in append mode, keeping content from earlier
				// opens.
				writer = new OutputStreamWriter(new FileOutputStream(file, true), strings[2]); // append
				System.out.println(strings[8] + writer + strings[0] + file);

				// This requires settings to be non-null, which start guarantees.
				sequence = settings.getSessionInfo().getSequenceNumber();
				// This re-enters writeEntry. The class lock is reentrant, and writer is already
				// non-null, so the nested call writes this message before the caller's entry
				// without reopening the file.
				logMessage(strings[7] + sequence);
			}
			catch (Exception exception)
			{
				// If the writer was never created it stays null, so nothing is written now and the
				// next call retries the open.
				ApptimizeLog.errorLocal(tag, strings[9], exception);
			}
		}


		// write json
		if (writer != null)
		{
			try
			{
				// The JSON is pretty-printed with an indent of 4, then split so that each piece
				// becomes its own prefixed line.
				String value = object.toString(4);

				String[] array = value.split(strings[1]);
				for (int i = 0; i < array.length; i++)
				{
					String line = "" + type + sequence + "" + lineCount + strings[4] + array[i];
					// The counter advances once per written line, so one entry spanning 5 lines
					// consumes 5 numbers.
					lineCount++;

					if (writer != null)
					{
						try
						{
							// A failed line write is swallowed, and the loop still attempts the
							// remaining lines.
							writer.write(line + "\n");
						}
						catch (Exception exception1)
						{
						}
					}
				}

				// flush
				try
				{
					// Flushing after every entry puts data in the file even if stop is never
					// called.
					writer.flush();
				}
				catch (Exception exception1)
				{
				}

			}
			catch (JSONException e)
			{
				ApptimizeLog.errorLocal(tag, strings[6] + type + strings[3] + object, e);
			}
		}


		// mark the session as started
		if (type.startsWith(""))
		{
			started = true;
		}


		// reset the timestamp for other entry types
		if (!type.startsWith(""))
		{
			resetTimestamp();
		}

	}


	private final static String[] strings = new String[27];

	static
	{
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", ""
		};
		// Runs once at class initialisation, before any static method uses strings.
		for (int index = 0; index < encoded.length; index++)
		{
			strings[index] = decode(encoded[index]);
		}
	}


	// XORs each character with a repeating five-value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			int key;
			// The key cycles every five characters; for example, index 13 gives 13 % 5 = 3 and so
			// key 125.
			switch (index % 5)
			{
				case 0:
					key = 72;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 23;
					break;
				case 3:
					key = 125;
					break;
				default:
					key = 27;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
