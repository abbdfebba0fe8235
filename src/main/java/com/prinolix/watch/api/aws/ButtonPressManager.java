/*
 * Sends a button-press notice to the backend for a user and hands the outcome back to the caller
 * synchronously. handleButtonPress builds Cognito credentials and an API client, runs the request
 * on an AsyncTask, and waits on get() until the background step returns. Its result is therefore
 * the string doInBackground produced: null when the backend reports an email or text success,
 * otherwise a message describing what went wrong.
 */
package com.prinolix.watch.api.aws;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.regions.Regions;
import com.prinolix.watch.api.OmniscientSingleton;
import com.prinolix.watch.api.aws.model.ButtonInputPrototype;
import com.prinolix.watch.api.aws.model.ButtonOutput;
import com.prinolix.watch.api.user.CarfitUser;

import java.util.concurrent.ExecutionException;

/**
 * This singleton class exists to notify the backend server that the user has pressed the
 * button.  The user's phone number is sent to the backend, which reports whether the email or
 * text notification succeeded.  The result is null on success, otherwise an error message.
 */
public class ButtonPressManager {

    private static final String TAG = "CFSDK:ButtonPressManager";

    private static ButtonPressManager ourInstance = new ButtonPressManager();

    private static ButtonPressManager getInstance(){
        return ourInstance;
    }

    private ButtonPressManager() {
    }

    /**
     * Blocks the calling thread until the network call finishes. Failures come back as a message
     * string rather than being thrown to the caller.
     */
    public static String handleButtonPress(Context context, final CarfitUser user) {

        CognitoCachingCredentialsProvider credentialsProvider;
        credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                OmniscientSingleton.getAwsIdentityPoolId(),
                Regions.US_EAST_1
        );

        final ApiClientFactory factory = new ApiClientFactory()
            .credentialsProvider(credentialsProvider)
            .region(OmniscientSingleton.getAwsRegion());

        final CarfitapivdevClient client = factory.build(CarfitapivdevClient.class);

        String result = null;

        try {
            result = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    Log.d(TAG, "Notifying backend of button press.");

                    // Both checks run before any network call, so a missing user or phone yields a
                    // message without contacting the backend.
                    if (user == null) {
                        return "Error handling button press: User object is null.";
                    }

                    String phone = user.getPhone();
                    if (phone == null || phone.isEmpty()) {
                        return "Error handling button press: User phone number is empty or null.";
                    }

                    try {

                        ButtonInputPrototype buttonInput = new ButtonInputPrototype();
                        buttonInput.setPhone(phone);

                        ButtonOutput out = client.buttonPut(buttonInput);

                        // Either channel succeeding counts as success. Only when both fail is the
                        // message below returned.
                        if (out.getEmailSuccess() || out.getTextSuccess()) {
                            return null;
                        } else {
                            return "Customer notification not successful.";
                        }

                    } catch(Exception ex) {
                        // Some exceptions carry no message, so toString keeps at least the
                        // exception class name in the result.
                        return ex.getMessage() != null ? ex.getMessage() : ex.toString();
                    }
                }

                @Override
                protected void onPostExecute(String msg) {
                    // Runs after the background step and only logs. The value returned to the
                    // caller comes from get(), not from here.
                    if (msg == null) {
                        Log.d(TAG, "Successfully sent button press notification to backend.");
                    } else {
                        Log.d(TAG, "There was an error sending button press notification to backend: " + msg);
                    }
                }
            }.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The localized message of the interruption or task failure becomes the returned
            // result.
            result = e.getLocalizedMessage();
        } catch (ExecutionException e) {
            e.printStackTrace();
            result = e.getLocalizedMessage();
        }
        return result;
    }
}
