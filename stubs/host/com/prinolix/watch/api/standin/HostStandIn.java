// Stand-in for the host app's part under Robolectric: grants permissions, seeds the AWS SDK's cached Cognito credentials and runs the services the SDK starts.
package com.prinolix.watch.api.standin;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;

import com.prinolix.watch.api.OmniscientSingleton;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;

public class HostStandIn {

    private final Application app;

    public HostStandIn(Application app) {
        this.app = app;
        ShadowApplication shadow = Shadows.shadowOf(app);
        shadow.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cognito is a sign-in service: cached credentials that are still valid mean no sign-in is tried.
        String pool = OmniscientSingleton.getAwsIdentityPoolId();
        SharedPreferences.Editor cache = app.getSharedPreferences("com.amazonaws.android.auth", 0).edit();
        cache.putString(pool + ".identityId", "us-east-1:host-identity")
                .putString(pool + ".accessKey", "HOSTACCESSKEY")
                .putString(pool + ".secretKey", "host-secret")
                .putString(pool + ".sessionToken", "host-session")
                .putLong(pool + ".expirationDate", System.currentTimeMillis() + 24 * 3600 * 1000L)
                .commit();
    }

    /** Runs every service the SDK has started since the last call, as Android would; returns how many ran. */
    @SuppressWarnings("unchecked")
    public int runStartedServices() throws Exception {
        int count = 0;
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(type, intent).create().get();
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            count++;
        }
        return count;
    }
}
