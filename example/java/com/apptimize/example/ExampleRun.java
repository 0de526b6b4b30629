package com.apptimize.example;

import com.apptimize.ExampleReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs the example app under Robolectric as its host and prints what the SDK did. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws InterruptedException {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        System.out.println("[example] " + ExampleReport.describe());
        controller.pause().stop();
        System.out.println("[example] after going to the background: " + ExampleReport.describe());
        controller.destroy();
    }
}
