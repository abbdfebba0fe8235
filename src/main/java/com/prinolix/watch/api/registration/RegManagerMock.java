/*
 * Each user method writes the user to CDServicePreferences first and only then calls back with
 * true, so a listener can already read the stored user. A null callback is allowed and simply
 * skipped. The other overrides have empty bodies, so nothing is queued or sent, and the Bluetooth
 * service passed in is not kept.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;

import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.user.CDUser;

/**
 * Implementation that contacts no server: a user is stored locally and counts as registered at
 * once; phone, watch and samples are dropped.
 */
public class RegManagerMock extends RegManager {

    private Context mContext;

    public RegManagerMock(Context context) {
        mContext = context;
    }

    @Override
    public void registerUser(CDUser user, ICDServiceCallbacks callbacks) {
        CDServicePreferences.getInstance(mContext).setUser(user);
        if (callbacks != null) {
            callbacks.onUserRegistered(true);
        }
    }

    @Override
    public void registerUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback callback) {
        CDServicePreferences.getInstance(mContext).setUser(user);
        if (callback != null) {
            callback.onUserRegistered(true);
        }
    }

    /**
     * Handled exactly like registration: the stored user is replaced and success is reported.
     */
    @Override
    public void updateUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback callback) {
        CDServicePreferences.getInstance(mContext).setUser(user);
        if (callback != null) {
            callback.onUserRegistered(true);
        }
    }

    @Override
    public void registerPhone() {
    }

    @Override
    public void sendPhoneSamples(PhoneSamplesBuilder builder) {
    }

    @Override
    public void registerWatch() {
    }

    @Override
    public void sendWatchSamples(WatchSamplesBuilder builder, String deviceId) {
    }

    @Override
    public void setBluetoothService(BluetoothService bluetoothService) {
    }

    /**
     * Nothing to do, since each user method has already reported its own result.
     */
    @Override
    public void registerUserFinished(boolean succeeded) {
    }
}
