/*
 * Defines the contract an activity manager implements, together with the local-broadcast actions
 * and extras that carry activity updates. Implementations receive their location and Bluetooth
 * services through setters and answer range queries over stored CDUserActivityData.
 * UserActivityIntentService sends ACTION_ACTIVITY_RECOGNITION_UPDATE with EXTRA_ACTIVITY_TYPE and
 * EXTRA_ACTIVITY_CONFIDENCE. getIntentFilter gives receivers a single filter for all three
 * actions.
 */
package com.prinolix.watch.api.user_activity;

import android.content.IntentFilter;

import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.registration.LocationService;
import com.prinolix.watch.api.user.CDUser;

import java.util.ArrayList;

public abstract class UserActivityManager {

    public static final String ACTION_ACTIVITY_RECOGNITION_UPDATE
            = "com.prinolix.watch.api.UserActivityManager.ACTION_ACTIVITY_RECOGNITION_UPDATE";
    public static final String ACTION_STEP_COUNT_UPDATE
            = "com.prinolix.watch.api.UserActivityManager.ACTION_STEP_COUNT_UPDATE";
    public static final String ACTION_ACTIVITY_RECOGNITION_NOT_SUPPORTED
            = "com.prinolix.watch.api.UserActivityManager.ACTION_ACTIVITY_RECOGNITION_NOT_SUPPORTED";

    /**
     * The type and confidence extras carry the int values that UserActivityIntentService reads
     * from a DetectedActivity.
     */
    public static final String EXTRA_ACTIVITY_TYPE = "com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_TYPE";
    public static final String EXTRA_ACTIVITY_CONFIDENCE = "com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_CONFIDENCE";
    public static final String EXTRA_STEPS = "com.prinolix.watch.api.UserActivityManager.EXTRA_STEPS";

    public abstract void stop();
    public abstract void setLocationService(LocationService locationService);
    public abstract void setBluetoothService(BluetoothService bluetoothService);
    public abstract boolean hasRequiredUserInfo(CDUser user);
    /**
     * Returns whether the request was accepted; the mock refuses only an enable whose user fails
     * hasRequiredUserInfo.
     */
    public abstract boolean enableActivity(boolean enable);

    /**
     * The mock implements these four callbacks as empty methods.
     */
    public abstract void setConnected(boolean connected);
    public abstract void androidActivityUpdate(int activityType, int activityConfidence);
    public abstract void watchActivityUpdate(CDUserActivityData activityData);
    public abstract void phoneReportsNotSupported();

    /**
     * Timestamp-ordered queries; the mock reads them from UserActivityDBHelper and passes the rows
     * through ActivityCalculations.calculateEntries.
     */
    public abstract ArrayList<CDUserActivityData> getAllEntries();
    public abstract ArrayList<CDUserActivityData> getAllEntriesFromStartDate(int startDate);
    public abstract ArrayList<CDUserActivityData> getAllEntriesForPeriod(int startDate, int endDate);

    /**
     * A receiver registered with this filter gets all three actions and has to tell them apart by
     * the intent's action.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UserActivityManager.ACTION_ACTIVITY_RECOGNITION_UPDATE);
        intentFilter.addAction(UserActivityManager.ACTION_STEP_COUNT_UPDATE);
        intentFilter.addAction(UserActivityManager.ACTION_ACTIVITY_RECOGNITION_NOT_SUPPORTED);
        return intentFilter;
    }
}
