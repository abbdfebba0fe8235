package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Defines timer object used when there's disconnect during OAD update
 * after disconnect we try to reconnect for 75 seconds
 * call connect again if it's still disconnected
 * */
class ReconnAttemptAfterOadFailTimer {

    /** Class tag string */
    private static final String TAG =
            ConnectionCheckTimer.class.getSimpleName();

    /**
     * This is the whole reconnect window: 75000 ms, or 75 seconds from construction, scheduled
     * once rather than per attempt.
     */
    private static final int ATTEMPT_CHECK_TIMEOUT = 75000; // 75 sec

    /** Reconnection attempt timer instance */
    private Timer mTimer;

    /** Bluetooth service instance */
    final BluetoothService mBTService;

    /** TimerTask that represents reconnection attempt timeout */
    class AttemptCheckTimeout extends TimerTask {
        /**
         * Broadcasts ACTION_OAD_RECONNECTION_FAILED without checking the connection itself.
         * stopTimer must therefore run on a successful reconnect to suppress it.
         */
        @Override
        public void run() {
            Log.d(TAG, "Oad retry connection check timeout -> check connection");

            // Cancelling inside the task ends the timer thread after this run. A null mTimer is
            // caught here.
            try {
                mTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Send OAD reconnection failed intent to broadcast receiver
            Intent intent = new Intent(
                    "com.connectedevice.action.ACTION_OAD_RECONNECTION_FAILED");
            mBTService.sendBroadcast(intent);
        }
    }



    /**
     * Constructor
     *
     * @param BTService     Bluetooth service instance
     */
    public ReconnAttemptAfterOadFailTimer(BluetoothService BTService) {

        // Get reference to bluetooth service object
        this.mBTService = BTService;

        // Set new timer and start it
        startNewTimer();
    }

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
        mTimer.schedule(new AttemptCheckTimeout(),
                ATTEMPT_CHECK_TIMEOUT);
    }
}
