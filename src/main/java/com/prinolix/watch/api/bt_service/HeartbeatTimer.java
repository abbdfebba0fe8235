package com.prinolix.watch.api.bt_service;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Defines timer object used to determine when heartbeat has timed out.
 * */
class HeartbeatTimer {

    /** Class tag string */
    private static final String TAG =
            BluetoothService.class.getSimpleName();

    /** Timeout interval in milliseconds for heartbeat timer */
    // If we can't send or receive heartbeat in this timeout, disconnect
    private static final int HEARTBEAT_TIMEOUT = 2 * 60 * 1000; // 2 minutes
    // Heartbeat timer set to perform requests at this interval.  Interval should be
    // under HEARTBEAT_TIMEOUT.
    private static final int HEARTBEAT_INTERVAL = 1 * 60 * 1000; // 1 minute

    /** Heartbeat timer instance */
    private Timer mTimer;

    /** Bluetooth service instance */
    final BluetoothService mBTService;

    /** TimerTask that represents heartbeat timeout */
    class HeartbeatTimeout extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "Heartbeat has timed out -> disconnect");

            // Cancelling ends the timer thread after this run. If stopTimer already set mTimer to
            // null, the exception is caught and broadcastDisconnect still runs.
            try {
                mTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Broadcast disconnect when heartbeat times out
            mBTService.broadcastDisconnect();
        }
    }

    /**
     * Constructor
     *
     * @param BTService     Bluetooth service instance
     */
    public HeartbeatTimer(BluetoothService BTService) {

        // Get reference to bluetooth service object
        this.mBTService = BTService;

        // Set new timer and start it
        startNewTimer();
    }

    /**
     * Each call discards the pending timeout and starts a fresh 2-minute window on a new Timer
     * thread. Disconnect therefore fires only after 2 minutes pass with no restart.
     */
    public void restartTimer() {
        stopTimer();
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
     * One-shot: after it fires, only restartTimer starts another window.
     */
    private void startNewTimer() {
        mTimer = new Timer();
        mTimer.schedule(new HeartbeatTimeout(),
                HEARTBEAT_TIMEOUT
                );
    }
}
