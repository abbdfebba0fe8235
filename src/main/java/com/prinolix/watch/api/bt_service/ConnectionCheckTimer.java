package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Defines timer object used when there's disconnect during connection setup.
 * call connect again if it's still disconnected
 * */
class ConnectionCheckTimer {

    /** Class tag string */
    private static final String TAG =
            ConnectionCheckTimer.class.getSimpleName();

    /** Timeout interval for connection check timeout */

    private static final int CONNECTION_CHECK_TIMEOUT = 30000; // 30000 milliseconds (30 seconds)



    /** Connection check timer instance */
    private Timer mTimer;

    /** Bluetooth service instance */
    final BluetoothService mBTService;

    /** TimerTask that represents connection check timeout */
    class ConnectionCheckTimeout extends TimerTask {
        /**
         * Runs once on the timer's background thread 30 seconds after construction, unless
         * stopTimer runs first. It does not check the connection itself; it only broadcasts so a
         * receiver can.
         */
        @Override
        public void run() {
            Log.d(TAG, "Connection check timeout -> check connection");

            // Cancelling ends the timer thread after this run. If stopTimer already set mTimer to
            // null, the exception is caught and the broadcast still goes out.
            try {
                mTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Send check connection intent to broadcast receiver
            Intent intent = new Intent(
                    "com.connectedevice.action.CHECK_CONNECTION");
            mBTService.sendBroadcast(intent);
        }
    }



    /**
     * Constructor
     *
     * @param BTService     Bluetooth service instance
     */
    public ConnectionCheckTimer(BluetoothService BTService) {

        // Get reference to bluetooth service object
        this.mBTService = BTService;

        // Set new timer and start it
        startNewTimer();
    }


    /**
     * cancel does not interrupt a run in progress, so the broadcast can still arrive just after
     * this returns.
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
        mTimer.schedule(new ConnectionCheckTimeout(),
                CONNECTION_CHECK_TIMEOUT);
    }
}
