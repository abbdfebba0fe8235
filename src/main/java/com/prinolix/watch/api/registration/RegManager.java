package com.prinolix.watch.api.registration;

import android.content.IntentFilter;

import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.user.CDUser;

/**
 * Registration Manager.
 * Interface class between API and http-registration service.
 */
public abstract class RegManager {

    /** Broadcast action sent when a user registration is finished. */
    public static final String ACTION_USER_REGISTERED = "com.prinolix.watch.api.registration.RegManager.UserRegistered";
    /** Extra selector for result of REST call. */
    public static final String EXTRA_RESULT = "com.prinolix.watch.api.registration.RegManager.Result";

    /**
     * Register a user on the CD Framework.
     * @param user {@link CDUser}
     */
    public abstract void registerUser(CDUser user, ICDServiceCallbacks callbacks);
    /**
     * Variant that reports the outcome through a single v2 callback instead of
     * ICDServiceCallbacks.
     */
    public abstract void registerUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback callback);
    /**
     * Uses the same callback type as registerUser, so callers can share one handler for both
     * outcomes.
     */
    public abstract void updateUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback callback);
    
    /**
     * Register the phone on CD Framework.
     */
    public abstract void registerPhone();

    /**
     * Send phone samples.
     * @param builder {@link PhoneSamplesBuilder}
     */
    public abstract void sendPhoneSamples(PhoneSamplesBuilder builder);

    /**
     * Register a wearable device.
     */
    public abstract void registerWatch();

    /**
     * Send watch samples.
     * @param builder {@link WatchSamplesBuilder}
     * @param deviceId to send.
     */
    public abstract void sendWatchSamples(WatchSamplesBuilder builder, String deviceId);
    
    /**
     * Set the bluetoothService.
     * @param bluetoothService
     */
    public abstract void setBluetoothService(BluetoothService bluetoothService);
    
    public abstract void registerUserFinished(boolean succeeded);
    
    /**
     * Get the intent filter for REST calls.
     * @return intent filter with actions defined in {@link RegManager}.
     */
    public static IntentFilter getIntentFilter(){
        // Matches only ACTION_USER_REGISTERED. Any new broadcast action must be added here, or
        // receivers using this filter will not get it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_USER_REGISTERED);
        return intentFilter;
    }
}
