/*
 * Drives the example app under Robolectric: it registers the SDK service's binder for bindService
 * and brings ExampleActivity through create, start and resume, which starts the SDK. It prints the
 * SDK report, then pauses and stops the Activity so the app goes to the background, prints the
 * report again and destroys the Activity.
 */
package com.apptimize.example;

import android.app.Application;
import android.content.ComponentName;

import com.apptimize.ApptimizeService;
import com.apptimize.ExampleReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Runs the example app under Robolectric as its host and prints what the SDK did. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws InterruptedException {
        // The host's part: the system binds the service that the library's manifest declares.
        Application app = RuntimeEnvironment.getApplication();
        // Without this, a bindService call for ApptimizeService finds no binder under Robolectric;
        // the service is created and bound once here, and its binder is handed to each bind for
        // that component.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class),
                Robolectric.setupService(ApptimizeService.class).onBind(null));
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        System.out.println("[example] " + ExampleReport.describe());
        // Pausing and stopping the only Activity is what sends the app to the background before
        // the second report.
        controller.pause().stop();
        System.out.println("[example] after going to the background: " + ExampleReport.describe());
        controller.destroy();
    }
}
