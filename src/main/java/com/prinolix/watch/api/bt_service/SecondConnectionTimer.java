package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Defines timer object used to determine when second connection timer expires.
 * */
public class SecondConnectionTimer {

    /** Class tag string */
    private static final String TAG =
            SecondConnectionTimer.class.getSimpleName();

    /** Timeout interval for second connection timeout */
    private static final int TIMEOUT = 65000; // 65 seconds
    private static final int CHECK_INTERVAL = 60000; // 60 seconds, check interval

    /** Second connection timer instance */
    private Timer mTimer;

    /** Bluetooth service instance */
    final BluetoothService mBTService;

    /** TimerTask that represents second connection timeout */
    class SecondConnectionTimeout extends TimerTask {
        /**
         * Each run broadcasts SECOND_ADDRESS_TRY_TIMEOUT from the timer's background thread, one
         * intent per period.
         */
        @Override
        public void run() {
            Log.d(TAG, "Time to try second address");

            // Send second connection timeout intent to broadcast receiver
            Intent intent = new Intent(
                    "com.connectedevice.action.SECOND_ADDRESS_TRY_TIMEOUT");
            mBTService.sendBroadcast(intent);
        }
    }

    /**
     * Constructor
     *
     * @param BTService     Bluetooth service instance
     */
    public SecondConnectionTimer(BluetoothService BTService) {

        // Get reference to bluetooth service object
        this.mBTService = BTService;

        // Set new timer and start it
        startNewTimer();
    }

    /**
     * This is the only way to end the repetition. Later calls do nothing.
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
     * Repeats at 1 s, 61 s, 121 s and so on until stopTimer. The task never cancels itself, so the
     * timer thread stays alive until then.
     */
    private void startNewTimer() {
        mTimer = new Timer();
        mTimer.schedule(new SecondConnectionTimeout(),
                1000, // do first run after 1 second
                CHECK_INTERVAL); // run every 60 seconds
    }
}
