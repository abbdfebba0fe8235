/*
 * Schedules a single wake-up, twelve hours after construction, that starts RegManagerService with
 * ACTION_CHECK_PENDING_REGISTRATION. The timer starts in the constructor, and stopTimer cancels it
 * before it fires.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class RegistrationReqSendTimer {

    private static final String TAG = RegistrationReqSendTimer.class.getSimpleName();

    // 12h
    private static final int REGISTRATION_REQUEST_PENDING_TIMEOUT = 12*60*60 * 1000;

    private Timer mTimer;
    private Context mContext;

    public RegistrationReqSendTimer(Context context) {

        mContext = context;
        startNewTimer();
    }

    class RegReqTimeout extends TimerTask {
        @Override
        public void run() {

            Log.d(TAG, "Registration request timeout -> check for pending request");
            // Cancelling from inside the task stops the repeat; the task runs on the Timer's own
            // thread, not the service's worker thread.
            mTimer.cancel();

            Intent i = new Intent(mContext, RegManagerService.class);
            i.setAction(RegManagerService.ACTION_CHECK_PENDING_REGISTRATION);
            mContext.startService(i);
        }
    }

    public void stopTimer() {

        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            // Clearing the reference makes later calls do nothing.
            mTimer = null;
        }
    }

    private void startNewTimer() {

        mTimer = new Timer();
        // The task is scheduled with a repeating period, but run cancels the timer on its first
        // firing, so the intent is sent once, 43,200,000 ms (12*60*60*1000) after construction.
        mTimer.schedule(new RegReqTimeout(), REGISTRATION_REQUEST_PENDING_TIMEOUT, REGISTRATION_REQUEST_PENDING_TIMEOUT);
    }
}
