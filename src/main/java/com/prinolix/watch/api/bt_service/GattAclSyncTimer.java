package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot 5-second timer started by the constructor. If stopTimer is not called in time, it
 * broadcasts GATT_ACL_SYNC_TIMEOUT from the timer's background thread.
 */
class GattAclSyncTimer {

    /** Class tag string */
    private static final String TAG =
            BluetoothService.class.getSimpleName();

    /** Timeout interval for GATT ACL timeout */
    private static final int TIMEOUT = 5000; // 5000 milliseconds (5 seconds)

    /** GATT ACL timeout timer instance */
    private Timer mTimer;

    /** Bluetooth service instance */
    final BluetoothService mBTService;

    /** TimerTask that represents GATT ACL timeout */
    class GattAclSyncTimeout extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "GATT or ACL has timed out");

            // Cancelling inside the task ends the timer thread after this run. A null mTimer left
            // by stopTimer is caught, and the broadcast is still sent.
            try {
                mTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Send GATT and ACL synchronization has timed out to broadcast receiver
            Intent intent = new Intent(
                    "com.connectedevice.action.GATT_ACL_SYNC_TIMEOUT");
            mBTService.sendBroadcast(intent);
        }
    }

    /**
     * Constructor
     *
     * @param BTService     Bluetooth service instance
     */
    public GattAclSyncTimer(BluetoothService BTService) {

        // Get reference to bluetooth service object
        this.mBTService = BTService;

        // Set new timer and start it
        startNewTimer();
    }

    /**
     * Calling it again is a no-op once mTimer is null.
     */
    public void stopTimer() {
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startNewTimer() {
        mTimer = new Timer();
        mTimer.schedule(new GattAclSyncTimeout(),
                TIMEOUT);
    }
}
