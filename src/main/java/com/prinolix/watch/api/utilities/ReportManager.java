/*
 * Eagerly creates a single shared instance behind a private constructor and hands it out through
 * getInstance. It holds no state.
 */
package com.prinolix.watch.api.utilities;

public class ReportManager {

    private static final String TAG = "ReportManager";

    private static ReportManager ourInstance = new ReportManager();

    public static ReportManager getInstance() {
        return ourInstance;
    }

    private ReportManager() {}
}
