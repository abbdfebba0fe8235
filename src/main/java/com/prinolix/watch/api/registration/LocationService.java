package com.prinolix.watch.api.registration;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationServices;

import java.util.Locale;

/**
 * This class handles locations. It uses location services from Google Play services, when they are available. Otherwise it falls back to default location
 * manager.
 */
public class LocationService
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = LocationService.class.getSimpleName();

    private static final boolean USE_GOOGLE_PLAY_SERVICES = true;

    /**
     * Set by the constructor, so the most recently constructed instance wins. Until one exists,
     * getInstance() returns null.
     */
    private static LocationService mLocationService = null;

    private Context mContext;


    IBinder mBinder = new LocalBinder(); // Binder given to clients

    /**
     * Provides access to the LocationService by providing a getService() method to clients.
     * {@hide}
     */
    public class LocalBinder extends Binder {
        public LocationService getService() {
            // Return this instance of LocationService so clients can call public methods
            return LocationService.this;
        }
    }

    /*
     * Instance of Google Play services
     */
    private GoogleApiClient mGoogleApiClient;

    /*
     * Status of google play services availability
     */
    private Boolean mServicesAvailable = false;

    /*
     * Location manager
     */
    private LocationManager mLocationManager;

    /*
     * Location object
     */
    private Location mLastLocation = null;

    /*
     * Activity Recognition support
     */
    private PendingIntent mActivityRecognitionIntent = null;

    /*
     * Step counter support
     */
    private SensorManager mSensorManager;
    /**
     * -1 means no step event has arrived since the last subscribe, or none at all yet.
     */
    private int mTotalStepsSinceBoot = -1;

    /*
     * Singleton support method
     */
    public static LocationService getInstance() {
        if (null == mLocationService) {
            Log.e(TAG, "Trying to get instance of LocationService before it was created");
        }

        return mLocationService;
    }

    public LocationService(Context context) {
        Log.d(TAG, "constructor");

        mLocationService = this;
        mContext = context;

        // The backend is chosen once, here. Later calls branch on which of mGoogleApiClient and
        // mLocationManager is non-null, and exactly one of them is.
        mServicesAvailable = servicesAvailable();

        if (mServicesAvailable) {
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(LocationServices.API)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mLocationManager = null;
        } else {
            // Google play services are not available -> use location manager
            mGoogleApiClient = null;
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        // Connect only when not already connected or connecting. onConnected() then takes over any
        // pending activity subscription.
        if (mServicesAvailable && mGoogleApiClient != null && !mGoogleApiClient.isConnected()
                && !mGoogleApiClient.isConnecting()) {
            Log.d(TAG, "Connect to Location Services");
            mGoogleApiClient.connect();
        } else if (!mServicesAvailable && mLocationManager != null) {
            Log.d(TAG, "Location Services not available -> use Location Manager with network provider");

            try {
                mLastLocation = null;
                // GPS is preferred over the network provider. Updates are asked for at most every
                // 10000 ms and only after 10 m of movement. If neither provider is enabled,
                // nothing is requested and mLastLocation stays null.
                if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, mLocationListener);
                } else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, mLocationListener);
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to request location updates");
            }

        } else {
            Log.w(TAG, "do nothing");
        }
    }

    /**
     * Stop location requests
     */
    public void stop() {
        // Only the backend picked in the constructor is shut down. The step listener has to be
        // released separately with unsubscribeForStepUpdates().
        if (mServicesAvailable && mGoogleApiClient != null) {
            // disconnect from Google Services
            mGoogleApiClient.disconnect();
        } else if (!mServicesAvailable && mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    /**
     * Verify that Google Play services is available before making a request.
     *
     * @return true, if Google Play services is available
     */
    private boolean servicesAvailable() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);

        if (ConnectionResult.SUCCESS == resultCode) {
            Log.d(TAG, "Google Play Services are available");
            return true;
        } else {
            Log.w(TAG, "Google Play Services are not available");
            return false;
        }
    }


    /*
     * GoogleApiClient.ConnectionCallbacks
     */
    @Override
    public void onConnected(Bundle dataBundle) {
        Log.d(TAG, "Client connected to Location Services");

        // Specify which activity to receive activity updates
        if (mActivityRecognitionIntent != null) {
            requestActivityUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "GoogleApiClient connection has been suspend");

        // While suspended, subscribers get a synthetic STILL activity instead of silence.
        handleActivityUpdatesWhenNotConnected();
    }

    /*
     * GoogleApiClient.OnConnectionFailedListener
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "GoogleApiClient connection has failed");
    }

    /*
     * Location support
     */

    /**
     * Location Manager's LocationListener implementation listens for provider's enabled/disabled status change events and location changes.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only the latest fix is kept.
            mLastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, String.format("onStatusChanged: %s,  %d", provider.toString(), status));
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, String.format("onProviderEnabled: %s", provider.toString()));
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, String.format("onProviderDisabled: %s", provider.toString()));
            // Clearing the fix stops getLocation() from returning a position from a provider that
            // is now off.
            mLastLocation = null;
        }
    };

    /**
     * Return a Location object that contains current location got from Google Play Services, or Location Manager.
     * 
     * @return Location object of current location
     */
    public Location getLocation() {
        // The fused last location may itself be null when no fix is known yet.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } else {
            // Without a cached fix, updates are requested again and this call still returns null.
            // A fix arrives later through mLocationListener.
            if (null == mLastLocation) {
                try {
                    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, mLocationListener);
                    } else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, mLocationListener);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to request location updates");
                }
            }
            return mLastLocation;
        }
    }

    /**
     * Return Latitude of current location.
     *
     * @return Latitude as String
     */
    public String getLatitude() {
        String latitudeString = null;

        // get latitude
        Location location = getLocation();
        if (location != null) {
            double latitude = location.getLatitude();
            // Locale.ENGLISH keeps the decimal separator a dot on every device. %f gives six
            // decimals, so 48.1371 becomes "48.137100". The result is null when there is no
            // location.
            latitudeString = String.format(Locale.ENGLISH, "%f", latitude);
        }

        return latitudeString;
    }

    /**
     * Return Longitude of current location.
     *
     * @return Longitude as String
     */
    public String getLongitude() {
        String longitudeString = null;

        // get longitude
        Location location = getLocation();
        if (location != null) {
            double longitude = location.getLongitude();
            longitudeString = String.format(Locale.ENGLISH, "%f", longitude);
        }

        return longitudeString;
    }

    /**
     * Return Elevation of current location.
     *
     * @return Elevation as String
     */
    public String getElevation() {
        String elevationString = null;

        // get altitude
        Location location = getLocation();
        if (location != null) {
            double elevation = location.getAltitude();
            elevationString = String.format(Locale.ENGLISH, "%f", elevation);
        }

        return elevationString;
    }


    /*
     * Step counter support
     */

    private SensorEventListener sensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The step counter reports a cumulative count since boot as a float, and the cast
            // truncates it.
            mTotalStepsSinceBoot = (int) event.values[0];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d(TAG, "onAccuracyChanged");
        }
    };


    /*
     * Activity Recognition support
     */

    private void requestActivityUpdates() {
        Log.d(TAG, "Call requestActivityUpdates");
        // Asks for activity detection roughly every 10000 ms and delivers the results through
        // mActivityRecognitionIntent.
        PendingResult<Status> result = ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                mGoogleApiClient,
                10000L,
                mActivityRecognitionIntent);
        result.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                Log.d(TAG, String.format("requestActivityUpdates, status: %s", status.toString()));

                // A failed request is broadcast only locally, inside this process.
                if (!status.isSuccess()) {
                    // Notify receivers that activity recognition is not supported
                    final Intent i = new Intent("com.prinolix.watch.api.UserActivityManager.ACTION_ACTIVITY_RECOGNITION_NOT_SUPPORTED");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                }
            }
        });
    }

    /**
     * Generate an activity 'STILL' when we are not connected to Google Play Services
     */
    private void handleActivityUpdatesWhenNotConnected() {
        // No synthetic activity is sent unless someone has subscribed.
        if (mActivityRecognitionIntent == null) {
            return;
        }

        Intent i = new Intent("com.prinolix.watch.api.UserActivityManager.ACTION_ACTIVITY_RECOGNITION_UPDATE");
        int activityType = DetectedActivity.STILL;
        i.putExtra("com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_TYPE", activityType);
        // 100 is the top of the 0 to 100 confidence scale.
        i.putExtra("com.prinolix.watch.api.UserActivityManager.EXTRA_ACTIVITY_CONFIDENCE", 100);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    /*
     * Subscribe for activity recognition updates
     */
    public void subscribeForActivityUpdates(PendingIntent intent) {
        Log.d(TAG, "subscribeForActivityUpdates");

        // Without a Play Services client the intent is not stored, so no activity updates or
        // synthetic STILL events are ever produced.
        if (mGoogleApiClient != null) {
            mActivityRecognitionIntent = intent;

            if (mGoogleApiClient.isConnected()) {
                requestActivityUpdates();
            } else {
                handleActivityUpdatesWhenNotConnected();
            }
        }
    }

    /*
     * Unsubscribe from activity recognition updates
     */
    public void unsubscribeForActivityUpdates(PendingIntent intent) {
        Log.d(TAG, "unsubscribeForActivityUpdates");

        // Cleared first, so a later onConnected() or suspension emits nothing even when the client
        // is not connected and no removal is sent.
        mActivityRecognitionIntent = null;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient, intent);
        }
    }

    /**
     * Subscribe for step updates
     *
     * @return boolean which indicates whether step counter sensor is supported
     */
    public boolean subscribeForStepUpdates() {
        boolean stepUpdates = false;

        //
        // check if step counter sensor is available
        //
        Sensor stepCounter = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepCounter != null) {
            // reset counter
            mTotalStepsSinceBoot = -1;
            // Returns false when registration fails, even though the sensor exists.
            if (mSensorManager.registerListener(sensorEventListener, stepCounter, SensorManager.SENSOR_DELAY_NORMAL)) {
                stepUpdates = true;
            }
        }
        return stepUpdates;
    }

    /**
     * Unsubscribe from steps updates
     */
    public void unsubscribeForStepUpdates() {

        mSensorManager.unregisterListener(sensorEventListener);
    }

    /**
     * Get step count
     *
     * @return int which is the number of steps since boot, or -1 if not yet reported
     */
    public int getTotalStepsSinceBoot() {

        return mTotalStepsSinceBoot;
    }
}
