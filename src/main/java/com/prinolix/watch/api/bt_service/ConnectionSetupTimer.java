package com.prinolix.watch.api.bt_service;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Defines timer object used to determine when connection setup has timed out.
 * */
class ConnectionSetupTimer {

    /** Class tag string */
    private static final String TAG =
            BluetoothService.class.getSimpleName();

    /** Timeout interval for connection setup timeout */
    // 16 seconds
    private static final int TIMEOUT = 16000;

    /** Connection setup timeout timer instance */
    private Timer mTimer;

    /** Bluetooth service instance */
    final BluetoothService mBTService;

    /** TimerTask that represents connection setup timeout */
    class ConnectionSetupTimeout extends TimerTask {
        /**
         * Fires once, 16 seconds after construction, on the timer thread. It calls
         * broadcastDisconnect directly instead of sending its own intent.
         */
        @Override
        public void run() {
            Log.d(TAG, "Connection setup has timed out -> disconnect");

            try {
                mTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Broadcast disconnect
            mBTService.broadcastDisconnect();
        }
    }

    /**
     * Constructor
     *
     * @param BTService     Bluetooth service instance
     */
    public ConnectionSetupTimer(BluetoothService BTService) {

        // Get reference to bluetooth service object
        this.mBTService = BTService;

        // Set new timer and start it
        startNewTimer();
    }

    /**
     * cancel does not interrupt a task already running, so a disconnect can still follow a late
     * stop.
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

    /**
     * Counting starts in the constructor, so a new setup window needs a new instance.
     */
    private void startNewTimer() {
        mTimer = new Timer();
        mTimer.schedule(new ConnectionSetupTimeout(),
                TIMEOUT);
    }
}
