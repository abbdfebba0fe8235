/*
 * Immutable holder of one user setting, whether activity is enabled, fixed in the constructor.
 */
package com.prinolix.watch.api;

/**
 * The user settings returned by ICDService.getSettings.
 */
public class CDSettings {

    private final boolean activityEnabled;

    public CDSettings(boolean activityEnabled) {
        this.activityEnabled = activityEnabled;
    }

    public boolean isActivityEnabled() {
        return activityEnabled;
    }
}
