package com.prinolix.watch.api.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.user_activity.UserActivityManager;

/**
 * Class: ActivityUpdateReceiver
 * Description: This receiver is responsible to receive user activity updates from Android system.
 */
public class ActivityUpdateReceiver extends BroadcastReceiver {

    // Service Model for exchanged data.
    private ServiceModel mServiceModel = null;

    /**
     * ActivityUpdateReceiver is the receiver to handle user activity update messages
     * @param model - the service model.
     */
    public ActivityUpdateReceiver(ServiceModel model) {
        super();
        mServiceModel = model;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Updates are dropped, not queued, while the model has no activity manager, so neither
        // action has any effect until one exists.
        UserActivityManager userActivityManager = mServiceModel.getUserActivityManager();
        if (userActivityManager == null) {
            return;
        }

        // Any action other than the two handled here is ignored.
        if ("com.prinolix.watch.api.UserActivityManager.ACTION_ACTIVITY_RECOGNITION_UPDATE".equals(action)) {
            // Read an activity update (type defaults to unknown)
            int activityType = intent.getIntExtra("com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_TYPE",
                    4);
            // A missing confidence extra reads as 0, so an update without it still reaches the
            // manager with zero confidence.
            int activityConfidence = intent.getIntExtra(
                    "com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_CONFIDENCE", 0);
            userActivityManager.androidActivityUpdate(activityType, activityConfidence);
        } else if ("com.prinolix.watch.api.UserActivityManager.ACTION_ACTIVITY_RECOGNITION_NOT_SUPPORTED"
                .equals(action)) {
            // Phone does not support user activity recognition.
            userActivityManager.phoneReportsNotSupported();
        }
    }
}
