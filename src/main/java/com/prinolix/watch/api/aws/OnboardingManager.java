/*
 * Registers a vehicle's VIN with the backend for a user and then downloads that vehicle's details
 * into a Car for the caller. onboardVehicleVinToBackend runs the registration PUT on an AsyncTask
 * and, from its onPostExecute, always starts getVehicleInformationFromBackend, which runs the GET
 * on a second AsyncTask. The two requests therefore run one after the other. Outcomes reach the
 * caller only through the optional OnVINInformationCallback: OnVINError for a failure of either
 * step, and OnVINInformationAvailable with the filled Car.
 */
package com.prinolix.watch.api.aws;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.regions.Regions;
import com.prinolix.watch.api.ICFCallbacks;
import com.prinolix.watch.api.OmniscientSingleton;
import com.prinolix.watch.api.aws.model.Vehicle;
import com.prinolix.watch.api.aws.model.VehicleInput;
import com.prinolix.watch.api.domain.Car;
import com.prinolix.watch.api.user.CarfitUser;
import com.google.gson.Gson;

/**
 * This class is a singleton that handles onboarding of a new vehicle: the VIN is registered with
 * the backend for the user, and then the vehicle information is downloaded from the backend.
 */
public class OnboardingManager {

    private static final String TAG = "CFSDK:OnboardingManager";

    private static OnboardingManager ourInstance = new OnboardingManager();

    private static OnboardingManager getInstance(){
        return ourInstance;
    }

    private OnboardingManager() {
    }

    /**
     * Returns at once, with the requests running on background threads. A null callback is allowed
     * and only suppresses notifications.
     */
    public static void onboardVehicleVinToBackend(Context context, String rawVIN, CarfitUser user, ICFCallbacks.OnVINInformationCallback callback) {

        // Copied into finals so the anonymous AsyncTask can capture them.
        final String vin = rawVIN;
        final CarfitUser carfitUser = user;
        final Context ctxt = context;
        final ICFCallbacks.OnVINInformationCallback vinInfoCallback = callback;

        // Credentials and the client are built on the calling thread; only the request itself runs
        // in doInBackground.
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

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                Log.d(TAG, "Attempting to onboard new vehicle.");

                try {

                    VehicleInput vi = new VehicleInput();
                    // A null user throws here inside the try, so it surfaces as an error message.
                    // Null name parts are concatenated as the text null, for example "null Smith".
                    vi.setEmail(carfitUser.getEmail());
                    vi.setFullName(carfitUser.getFirst() + " " + carfitUser.getLast());

                    // The JSON is built only so the request body can be logged.
                    Gson gson = new Gson();
                    String jsonString = gson.toJson(vi);
                    Log.d(TAG, jsonString);

                    // The VIN is upper-cased for the request, so "1hgcm" and "1HGCM" both send
                    // 1HGCM in the path. The returned Vehicle is not used.
                    client.vehicleVinPut(vin.toUpperCase(), vi);

                    return null;

                } catch(Exception ex) {
                    // Falls back to toString when the exception has no message, so a failure
                    // always yields a non-null string.
                    return ex.getMessage() != null ? ex.getMessage() : ex.toString();
                }
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the main thread once the PUT has finished.
                if (msg == null) {
                    Log.d(TAG, "Successfully onboarded new vehicle.");
                } else {
                    Log.d(TAG, "There was an error onboarding the vehicle: " + msg);

                    if (vinInfoCallback != null) {
                        vinInfoCallback.OnVINError(msg);
                    }
                }
                // Called on both branches, so the download is attempted even after a failed
                // registration. A caller can then receive OnVINError from the PUT, followed by
                // either the Car or a second OnVINError from the GET.
                getVehicleInformationFromBackend(ctxt, vin, vinInfoCallback);
            }
        }.execute();
    }

    /**
     * Private second step, reached only from onboardVehicleVinToBackend's onPostExecute.
     */
    private static void getVehicleInformationFromBackend(Context context, String rawVIN, ICFCallbacks.OnVINInformationCallback callback) {

        final String vin = rawVIN;
        final ICFCallbacks.OnVINInformationCallback cb = callback;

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

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                Log.d(TAG, "Attempting to download vehicle info.");

                try {

                    // The path uses the upper-cased VIN, while the Car below keeps the VIN exactly
                    // as the caller passed it.
                    Vehicle vehicle = client.vehicleVinGet(vin.toUpperCase());

                    Car car = new Car();

                    car.setVin(vin);
                    // toString on a null year or mileage figure throws NullPointerException, which
                    // the catch turns into an error reported through OnVINError.
                    car.setYear(vehicle.getYear().toString());
                    car.setMake(vehicle.getMake());
                    car.setModel(vehicle.getModel());
                    car.setTrim(vehicle.getTrimLevel());
                    car.setCity(vehicle.getMetersPerLiterCity().toString());
                    car.setHighway(vehicle.getMetersPerLiterHighway().toString());
                    car.setFuelType(vehicle.getEpaClass());
                    car.setServerVehicleId(vehicle.getVehicleId());
                    car.setCurrentMeters(vehicle.getCurrentMeters());
                    car.setName(vehicle.getName());
                    car.setStyle(vehicle.getStyle());
                    car.setSubmodel(vehicle.getSubmodel());
                    car.setManufacturerCode(vehicle.getManufacturerCode());
                    car.setMarket(vehicle.getMarket());
                    car.setVehicleSize(vehicle.getVehicleSize());
                    car.setVehicleType(vehicle.getVehicleType());
                    car.setEngine(vehicle.getEngine());
                    car.setTransmission(vehicle.getTransmission());
                    car.setColor(vehicle.getColor());
                    car.setSteeringWheel(vehicle.getSteeringWheel());
                    car.setImageUrl(vehicle.getImageUrl());
                    car.setLastRefresh(vehicle.getLastRefresh());
                    car.setInfoSource(vehicle.getInfoSource());
                    car.setUserImageUrl(vehicle.getUserImageUrl());
                    car.setNickname(vehicle.getNickname());

                    // This callback runs on the AsyncTask's background thread, unlike OnVINError,
                    // which is delivered from onPostExecute on the main thread. An exception
                    // thrown by the callback is caught below and reported as an error.
                    if (cb != null) {
                        cb.OnVINInformationAvailable(car);
                    }

                    return null;

                } catch(Exception ex) {
                    return ex.getMessage() != null ? ex.getMessage() : ex.toString();
                }
            }

            @Override
            protected void onPostExecute(String msg) {
                if (msg == null) {
                    Log.d(TAG, "Successfully downloaded vehicle info.");
                } else {
                    Log.d(TAG, "There was an error downloading the vehicle info: " + msg);
                    // Every failure of the download, including one in the field mapping, reaches
                    // the caller here as the message string.
                    if (cb != null) {
                        cb.OnVINError(msg);
                    }
                }
            }
        }.execute();
    }
}
