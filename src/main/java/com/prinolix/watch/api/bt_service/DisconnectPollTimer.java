package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Defines timer object used to determine when disconnect polling has timed out.
 * */
class DisconnectPollTimer {

    /** Class tag string */
    private static final String TAG =
            DisconnectPollTimer.class.getSimpleName();

    /** Timeout interval for disconnect poll timeout */
    // 1 minute
    private int pollInterval = 1 * 60 * 1000;

    /** Disconnect poll timer instance */
    private Timer mTimer;

    /** Bluetooth service instance */
    final BluetoothService mBTService;

    /** TimerTask that represents disconnect poll timeout */
    class DisconnectPollTimeout extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "Disconnect poll timer has timed out");

            // Send disconnect poll timeout intent to broadcast receiver
            Intent intent = new Intent(
                    "com.connectedevice.action.DISCONNECT_POLL_TIMEOUT");
            mBTService.sendBroadcast(intent);
        }
    }

    /**
     * Constructor
     *
     * @param BTService     Bluetooth service instance
     * @param interval      poll interval in milliseconds
     */
    public DisconnectPollTimer(BluetoothService BTService, int interval) {

        // Get reference to bluetooth service object
        this.mBTService = BTService;
        // This always replaces the 1-minute default. interval must be above 0, or schedule throws
        // IllegalArgumentException.
        this.pollInterval = interval;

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

    /**
     * The task never cancels itself, so it repeats until stopTimer. Interval 30000 gives
     * broadcasts at 10 s, 40 s, 70 s and so on.
     */
    private void startNewTimer() {
        mTimer = new Timer();
        // Each delay is measured from the actual start of the previous run, so one late run shifts
        // all later ones.
        mTimer.schedule(new DisconnectPollTimeout(),
                10 * 1000, // start after 10 seconds
                pollInterval);
    }
}
