package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Defines timer object used to determine when read device address operation has timed out.
 * */
class ReadDeviceAddressTimer {

    /** Class tag string */
    private static final String TAG =
            BluetoothService.class.getSimpleName();

    /** Timeout interval for Read Device Address timeout */
    private static final int TIMEOUT = 12000; // 12000 milliseconds (12 seconds)

    /** Read device address timer instance */
    private Timer mTimer;

    /** Bluetooth service instance */
    final BluetoothService mBTService;

    /** TimerTask that represents read device address timeout */
    class ReadDeviceAddressTimeout extends TimerTask {
        /**
         * Fires once, 12 seconds after construction, on the timer thread, unless stopTimer runs
         * first. It broadcasts DEVICE_ADDRESS_TIMEOUT.
         */
        @Override
        public void run() {
            Log.d(TAG, "Read device address has timed out");

            // Cancelling inside the task lets the timer thread end after this run. A null mTimer
            // left by a concurrent stopTimer is caught, and the broadcast still goes out.
            try {
                mTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Send device address timeout intent to broadcast receiver
            Intent intent = new Intent(
                    "com.connectedevice.action.DEVICE_ADDRESS_TIMEOUT");
            mBTService.sendBroadcast(intent);
        }
    }

    /**
     * Constructor
     *
     * @param BTService     Bluetooth service instance
     */
    public ReadDeviceAddressTimer(BluetoothService BTService) {

        // Get reference to bluetooth service object
        this.mBTService = BTService;

        // Set new timer and start it
        startNewTimer();
    }

    /**
     * cancel does not interrupt a run in progress, so a timeout may still arrive just after
     * stopping.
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
        mTimer.schedule(new ReadDeviceAddressTimeout(),
                TIMEOUT);
    }
}
