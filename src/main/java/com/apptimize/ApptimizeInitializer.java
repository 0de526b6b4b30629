package com.apptimize;

public class ApptimizeInitializer {
    public static void initialize() {
        Apptimize.e();
    }
}
