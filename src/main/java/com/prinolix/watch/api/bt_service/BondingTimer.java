package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import com.prinolix.watch.api.utilities.DevInfo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Defines timer object used to determine when bonding process has timed out.
 * */
class BondingTimer {

    /** Class tag string */
    private static final String TAG =
            BluetoothService.class.getSimpleName();

    /** Timeout interval for Bonding timeout */

    private static final int TIMEOUT = DevInfo.isLollipopOrAbove() ? 0 : 5000; // 5000 milliseconds (5 seconds)

    /** Bonding timeout timer instance */
    private Timer mTimer;

    /** Bluetooth service instance */
    final BluetoothService mBTService;

    /** TimerTask that represents bonding timeout */
    class BondingTimeout extends TimerTask {
        /**
         * Runs once on the Timer's own background thread, 5 seconds after construction, unless
         * stopTimer runs first.
         */
        @Override
        public void run() {
            Log.d(TAG, "Bonding has timed out");

            // Cancelling from inside the task lets the timer thread end once this run returns.
            try {
                mTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Send bonding timeout intent to broadcast receiver
            Intent intent = new Intent(
                    "com.connectedevice.action.BONDING_TIMEOUT");
            mBTService.sendBroadcast(intent);
        }
    }

    /**
     * Constructor
     *
     * @param BTService     Bluetooth service instance
     */
    public BondingTimer(BluetoothService BTService) {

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
        // On Lollipop and above TIMEOUT is 0, so no timer is created and mTimer stays null. No
        // bonding timeout is ever broadcast, and stopTimer does nothing.
        if ( TIMEOUT > 0 ) {
            mTimer = new Timer();
            mTimer.schedule(new BondingTimeout(),
                    TIMEOUT);
        }
    }
}
