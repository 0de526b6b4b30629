/*
 * A one-screen app that shows a text view and, in onCreate, starts the SDK with its app key and
 * default options, then tracks an opened event with a screen attribute. The SDK's properties are a
 * copy of the JVM's system properties, so the server URLs come from those.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.apptimize.Apptimize;

import java.util.Collections;
import java.util.Properties;

/** A minimal app screen that starts the SDK once. */
public class ExampleActivity extends Activity {
    static final String APP_KEY = "example-app-key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Example");
        setContentView(text);
        // Null options make setup use a new ApptimizeOptions; a second call, as on a recreated
        // Activity, does nothing once a client is held.
        Apptimize.setup(getApplicationContext(), APP_KEY, null, properties());
        Apptimize.track("example_opened", Collections.<String, Object>singletonMap("screen", "main"));
    }

    /** The SDK's settings: each server the SDK talks to is on this machine. */
    static Properties properties() {
        Properties properties = new Properties();
        // putAll copies the entries present now; later changes to the system properties are not
        // seen by the SDK.
        properties.putAll(System.getProperties());
        return properties;
    }
}
