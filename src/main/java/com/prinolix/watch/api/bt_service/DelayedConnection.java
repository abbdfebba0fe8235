package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Defines timer object used when connection got disconnected.
 * */
class DelayedConnection {

    /** Class tag string */
    private static final String TAG =
            DelayedConnection.class.getSimpleName();

    /** Delay before connecting */
    private static final int DELAYED_CONNECTION_TIMEOUT = 1000; // 1000 milliseconds (1 seconds)



    /** Delayed connection timer instance */
    private Timer mTimer;

    /** Bluetooth service instance */
    final BluetoothService mBTService;

    /** TimerTask that represents the end of the connection delay */
    class DelayedConnectionTimeout extends TimerTask {
        /**
         * Fires once, 1 second after construction, on the timer's background thread. It broadcasts
         * DELAYED_CONNECTION so a receiver performs the actual connect.
         */
        @Override
        public void run() {
            Log.d(TAG, "Connection delay timeout -> do connection");

            // Cancelling from within the task ends the timer thread after this run. A null mTimer
            // left by an earlier stopTimer is caught here.
            try {
                mTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Send delayed connection intent to broadcast receiver
            Intent intent = new Intent(
                    "com.connectedevice.action.DELAYED_CONNECTION");
            mBTService.sendBroadcast(intent);
        }
    }



    /**
     * Constructor
     *
     * @param BTService     Bluetooth service instance
     */
    public DelayedConnection(BluetoothService BTService) {

        // Get reference to bluetooth service object
        this.mBTService = BTService;

        // Set new timer and start it
        startNewTimer();
    }


    /**
     * Stopping within the first second suppresses the connect broadcast. Later calls do nothing.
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
        mTimer.schedule(new DelayedConnectionTimeout(),
                DELAYED_CONNECTION_TIMEOUT);
    }
}
