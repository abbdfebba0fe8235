package com.prinolix.watch.api.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.registration.RegManager;

/**
 * Class: RegManagerReceiver
 * Description: This receiver is responsible to receive messages from the registration manager.
 */
public class RegManagerReceiver extends BroadcastReceiver {

    // Service Model for exchanged data.
    private ServiceModel mServiceModel = null;

    /**
     * RegManagerReceiver is the receiver to handle registration manager messages
     * @param model the service model.
     */
    public RegManagerReceiver(ServiceModel model) {
        super();
        mServiceModel = model;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Messages are dropped while the model has no registration manager.
        RegManager regManager = mServiceModel.getRegManager();
        if (regManager == null) {
            return;
        }

        if ("com.prinolix.watch.api.registration.RegManager.UserRegistered".equals(action)) {
            // Read the user registration result.
            boolean result = intent.getBooleanExtra("com.prinolix.watch.api.registration.RegManager.Result", false);
            regManager.registerUserFinished(result);
        }
    }
}
