/*
 * Lazily created singleton that signs a user in through an Amazon Cognito caching credentials
 * provider, using the context stored by setContext and a login map with a single provider-to-token
 * entry.
 */
package com.prinolix.watch.api;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.prinolix.watch.api.utilities.ICarFitResult;

import java.util.HashMap;
import java.util.Map;

public class CarFitSDKManager {

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile CarFitSDKManager instance;
    private ICDService mCarfitLib = ICDServiceImpl.getInstance();
    private Context context;
    private static final String identity_pool_id ="YOUR_IDENTITY_POOL_ID";

    public static CarFitSDKManager getInstance() {
        if (instance == null) {
            synchronized (CarFitSDKManager.class) {
                if (instance == null) {
                    instance = new CarFitSDKManager();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Uses the context from setContext, so that call should come first. The result callback fires
     * right after the logins are set, and the return value is always "{}".
     */
    public String onBoardUser(String oAuthProviderName,String token,ICarFitResult iCarFitResult){
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context, /* get the context for the application */
                identity_pool_id, Regions.US_EAST_1 /* Region */);
        Map<String,String> logins = new HashMap<String,String>();
        logins.put(oAuthProviderName, token);
        credentialsProvider.setLogins(logins );

        if(iCarFitResult != null)
            iCarFitResult.onSuccess();
        return "{}";
    }
}
