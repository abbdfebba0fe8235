/*
 * Handles intents carrying an ActivityRecognitionResult on the IntentService worker thread and
 * rebroadcasts one chosen activity inside the app. When the most probable activity is the generic
 * ON_FOOT, walkingOrRunning substitutes the most confident WALKING or RUNNING entry, and ON_FOOT
 * is kept if there is none. The chosen type and confidence go out through LocalBroadcastManager
 * under UserActivityManager's action and extra keys, which UserActivityManager.getIntentFilter
 * lets a receiver subscribe to.
 */
package com.prinolix.watch.api.user_activity;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

public class UserActivityIntentService extends IntentService {

    private static final String TAG = UserActivityIntentService.class.getSimpleName();

    private Context mContext;

    public UserActivityIntentService() {
        super("UserActivityIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so mContext is set by the time the
        // broadcast needs it.
        mContext = getApplicationContext();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        // Intents without a recognition result are ignored, and nothing is broadcast for them.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            // most probable activity does not contain running or walking, get these activities from
            // probable activities list
            if (mostProbableActivity.getType() == DetectedActivity.ON_FOOT) {
                DetectedActivity probableActivity = walkingOrRunning(result.getProbableActivities());
                if (probableActivity != null) {
                    mostProbableActivity = probableActivity;
                }
            }

            Intent i = new Intent(UserActivityManager.ACTION_ACTIVITY_RECOGNITION_UPDATE);
            i.putExtra(UserActivityManager.EXTRA_ACTIVITY_TYPE, mostProbableActivity.getType());
            i.putExtra(UserActivityManager.EXTRA_ACTIVITY_CONFIDENCE,
                    mostProbableActivity.getConfidence());

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        }
    }

    /**
     * Returns the WALKING or RUNNING entry with the strictly highest confidence, keeping the first
     * one on ties. Returns null if there is none or all have confidence 0. Example: WALKING 60 and
     * RUNNING 20 give WALKING with confidence 60.
     */
    private DetectedActivity walkingOrRunning(List<DetectedActivity> probableActivities) {

        DetectedActivity myActivity = null;
        int confidence = 0;

        for (DetectedActivity activity : probableActivities) {
            if (activity.getType() == DetectedActivity.RUNNING || activity.getType() == DetectedActivity.WALKING) {
                if (activity.getConfidence() > confidence) {
                    myActivity = activity;
                    confidence = activity.getConfidence();
                }
            }
        }

        return myActivity;
    }
}
