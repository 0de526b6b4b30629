/*
 * Hooks view interaction methods as soon as an instance is constructed. Using reflection, it looks
 * up two no-argument View methods and one AdapterView method taking (View, int, long). It hands
 * each one to SdkFlags.registerIfNotHooked along with a callback holding this tracker. The
 * callbacks can then reach the node factory and the dispatcher through this instance.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

/**
 * Registers hook callbacks on View and AdapterView methods.
 */
public class ViewEventTracker
{
	final static String tag = ViewEventTracker.class.getSimpleName();

	ViewNodeFactory nodeFactory;
	ActivityDispatcher dispatcher;

	public ViewEventTracker(ViewNodeFactory nodeFactory)
	{
		this.nodeFactory = nodeFactory;
		// The dispatcher is taken from the factory once, at construction.
		this.dispatcher = nodeFactory.getDispatcher();

		// Registration happens in the constructor, so every new instance requests the hooks again.
		registerListeners();
	}

	/**
	 * Registers the callbacks for two View methods and one AdapterView method.
	 */
	private void registerListeners()
	{
		try {
			SdkFlags.registerIfNotHooked(View.class.getMethod(strings[3]), new ViewEventCallback(this, null));

			// Integer.TYPE and Long.TYPE select the primitive int and long parameters, so an
			// overload with boxed types would not match.
			SdkFlags.registerIfNotHooked(AdapterView.class.getMethod(strings[1],View.class, Integer.TYPE, Long.TYPE), new AdapterViewCallback(this, null));

			SdkFlags.registerIfNotHooked(View.class.getMethod(strings[2]), new ViewEventCallback(this, null));

		} catch (NoSuchMethodException e) {
			// The three lookups share one try block, so a missing method skips every registration
			// after it, and the failure is only logged.
			ApptimizeLog.warning(tag, strings[0], e);
		}
	}

	private final static String[] strings = new String[4];
	static {
		String[] encoded = { "", "", "", "" };
		for (int index = 0; index < encoded.length; index++) {
			strings[index] = decode(encoded[index]);
		}
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded)
	{
		// Each character is XORed with a key picked by position modulo 5; for example, index 6
		// gives 6 % 5 = 1 and so key 87.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 4;
					break;
				case 1:
					key = 87;
					break;
				case 2:
					key = 125;
					break;
				case 3:
					key = 32;
					break;
				default:
					key = 11;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
