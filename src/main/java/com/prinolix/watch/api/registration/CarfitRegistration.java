/*
 * Bridges the app to local storage and to remote vehicle web services. It stores the registered
 * user and car through UserAccountDBHelper and reads them back. It fetches ownership cost, resale
 * value and nearby gas stations over HTTP in AsyncTasks, and results reach the app through
 * ServiceModel send methods or, for registration, through callbacks delivered on the main thread.
 * A successful ownership-cost fetch is saved in DrivesDBHelper and then starts a resale-value
 * fetch; a successful resale fetch is saved and then starts a background task that reads car, cost
 * and resale rows back, fills an HTML template and writes a PDF named after the VIN. When offline,
 * cost and resale requests answer from the stored rows instead.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ICFCallbacks;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.domain.Car;
import com.prinolix.watch.api.domain.DrivesDBHelper;
import com.prinolix.watch.api.user.CarInfo;
import com.prinolix.watch.api.user.CarfitUser;
import com.prinolix.watch.api.user.GasStation;
import com.prinolix.watch.api.user.MyGeoLocation;
import com.prinolix.watch.api.user.OwnershipCost;
import com.prinolix.watch.api.user.ResaleValue;
import com.prinolix.watch.api.user_activity.UserAccountDBHelper;
import com.prinolix.watch.api.utilities.JSONParser;
import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Context, the ServiceModel that receives results and a shared DrivesDBHelper; the inner
 * AsyncTasks read these fields of the enclosing instance from both their worker and main-thread
 * methods.
 */
public class CarfitRegistration {
    private static final String TAG = CarfitRegistration.class.getSimpleName();
    private Context                     context;
    /**
     * Receiver for every result that is not a registration callback: ownership cost, resale value
     * and gas stations are all pushed to the app through it.
     */
    private ServiceModel                mServiceModel;
    /**
     * Obtained once through getInstance and shared by the online and offline paths, so fetched
     * results and fallback reads go to the same store.
     */
    private DrivesDBHelper              mDrivesDBHelper;

    // VIN/DataOne access keys
    private static final String VINAUDIT_API_KEY = "YOUR_VINAUDIT_API_KEY";
    private static final String DATAONE_CLIENTID = "YOUR_DATAONE_CLIENT_ID"; // Client ID
    private static final String DATAONE_AUTHCODE = "YOUR_DATAONE_AUTH_CODE"; // Auth code

    /**
     * Inserted as the last path segment, just before the .json suffix, of the gas-station request
     * URL.
     */
    private static final String MYGASFEED_API_KEY = "YOUR_MYGASFEED_API_KEY";
    /**
     * Prefixed to every amount written into the report HTML, with no spacing or grouping, so a
     * value of 1200 renders as $1200.
     */
    private static final String CURRENCY_SYMBOL = "$";


    /**
     * The context is kept for database helpers, geocoding and connectivity checks, and is read
     * later by background tasks started from this instance.
     */
    public CarfitRegistration(Context context, ServiceModel serviceModel){
        this.context = context;
        this.mServiceModel = serviceModel;
        mDrivesDBHelper = DrivesDBHelper.getInstance(context);
    }

    // Registration APIs
    /**
     * API is used to register carfit user...
     *
     * @param carfitUser User information to be registered
     * @param    callback On Carfit user registered callback on UI thread.
     */
    public void registerCarFitUser(CarfitUser carfitUser,final ICFCallbacks.OnCarfitUserRegisterCallback callback) {
        // carfitUser must be non-null, because toString is called on it before any other check.
        Log.d(TAG, "registerCarFitUser() " + carfitUser.toString());
        UserAccountDBHelper dbController = new UserAccountDBHelper(this.context);
        // A result of -1 is treated as failure; any other value counts as success, and the same
        // object passed in, not a row reloaded from storage, is handed to the callback.
        if(dbController.createUserAccountEntry(carfitUser) != -1) {
            final CarfitUser finalCarfitUser = carfitUser;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Sending=>onCarfitUserRegistered");
                    callback.onCarfitUserRegistered(finalCarfitUser);
                }
            };
            // execute runs the callback inline when already on the main thread and otherwise posts
            // it there, so the app always receives it on the UI thread.
            execute(runnable);
        }else{
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Sending=>onError");
                    callback.onError("Unable to create user." );
                }
            };
            // The failure path goes through execute as well, so success and error callbacks arrive
            // on the same thread.
            execute(runnable);
        }
    }


    /**
     * API is used to register carfit user car information...
     *
     * @param carInfo User vehicle information to be registered
     * @param    callback On Carfit user car info registered callback on UI thread.
     */
    public void registerCarFitCarInfo(CarInfo carInfo,final ICFCallbacks.OnCarfitCarInfoRegisterCallback callback) {
        Log.d(TAG, "registerCarFitCarInfo()");
        UserAccountDBHelper dbController = new UserAccountDBHelper(this.context);
        // Same pattern as user registration: -1 from the helper selects the error callback,
        // anything else returns the caller's own CarInfo object.
        if(dbController.createCarAccountEntry(carInfo) != -1){
            final CarInfo finalCarInfo = carInfo;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callback.onCarfitCarInfoRegistered(finalCarInfo);
                }
            };
            execute(runnable);
        }else{
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callback.onError("Unable to create car info." );
                }
            };
            execute(runnable);
        }
    }

    /**
     * Get Carfit registered user info.
     *
     * @return {@link CarfitUser} Requested user information.
     */
    public CarfitUser getCarfitUser() {
        // A new UserAccountDBHelper is built on every call, so each call reads whatever user is
        // currently stored.
        Log.d(TAG, "getCarfitUser()");
        UserAccountDBHelper dbController = new UserAccountDBHelper(this.context);
        return dbController.getCarfitUser();
    }


    /**
     * Get Carfit User registered car's info.
     *
     * @param userId Registered User ID
     * @return {@link CarInfo} Requested Car information.
     */
    public CarInfo getCarfitCarInfo(int userId) {
        Log.d(TAG, "getCarfitCarInfo()");
        UserAccountDBHelper dbController = new UserAccountDBHelper(this.context);
        // Like getCarfitUser, builds a fresh helper per call and returns its lookup for the given
        // userId unchanged.
        return dbController.getCarInfo(userId);
    }

    // 3rd party APIs
    /**
     * Fetch Car's ownership cost, which is based on location, and
     * optionally send it to the app.
     *
     * @param VIN Vehicle identification number.
     * @param sendCallbackToApp Whether the result is sent to the app.
     */
    public void getCostIformation(String VIN, boolean sendCallbackToApp){
        Log.d(TAG, "getCostIformation()");
        // A null VIN ends the call with no callback, even when one was requested.
        if(VIN == null)return;
        // An empty VIN skips the network entirely and, if asked, reports the cost stored under the
        // helper's DEFUALT_VIN key.
        if(VIN.isEmpty()){
            if(sendCallbackToApp) {
                mServiceModel.sendOwnershipCost(mDrivesDBHelper.getOwnershipCostOf(mDrivesDBHelper.DEFUALT_VIN));
            }
        }else {
            // Online with a real VIN the fetch is asynchronous; the cost is sent later from
            // onPostExecute, and only if that response parses fully.
            if (isNetworkConnected()) {
                new OwnershipCostGetter(sendCallbackToApp).execute(VIN);
            }else{
                // Offline: fall back to the stored value
                if (sendCallbackToApp) {
                    // The offline answer is whatever the last successful fetch stored for this
                    // VIN.
                    mServiceModel.sendOwnershipCost(mDrivesDBHelper.getOwnershipCostOf(VIN));
                }
            }
        }
    }

    /**
     * AsyncTask to fetch Ownership cost of the car.
     */
    private class OwnershipCostGetter extends AsyncTask<String, String, JSONObject> {
        /**
         * Written from args[0] on the worker thread and read in onPostExecute to seed the
         * OwnershipCost; AsyncTask makes the background write visible to onPostExecute.
         */
        String VIN = null;
        boolean shouldSendCallbackToApp = false;

        OwnershipCostGetter(boolean shouldSendCallbackToApp){
            this.shouldSendCallbackToApp = shouldSendCallbackToApp;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            // Only the first argument is read; getCostIformation passes exactly one VIN.
            VIN = args[0];
            // Assume WA state
            String stateCode = "WA";
            // Any failure while locating or geocoding, such as a null location from
            // LocationService or an I/O error from the Geocoder, is caught and leaves the default
            // state in place.
            try {
                Location location = LocationService.getInstance().getLocation();
                Geocoder geocoder;
                geocoder = new Geocoder(context, Locale.getDefault());
                // Asks for at most one address; when its admin area is non-null it replaces the
                // default as is, e.g. an admin area of Oregon is sent as state=Oregon.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    if (address.getAdminArea() != null) {
                        stateCode = address.getAdminArea();
                        Log.d(TAG, "Admin area: " + stateCode);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The parsed JSON, or null when JSONParser yields nothing, goes to onPostExecute,
            // which handles the null case.
            return new JSONParser().getJSONFromUrl("http://ownershipcost.vinaudit" +
                    ".com/getownershipcost.php?vin=" + VIN + "&key=" + VINAUDIT_API_KEY + "&state=" + stateCode);
        }

        /**
         * Runs on the main thread: validates the response, builds and stores the OwnershipCost,
         * optionally sends it, then chains the resale-value fetch.
         */
        @Override
        protected void onPostExecute(JSONObject jObject) {
            super.onPostExecute(jObject);
            Log.d(TAG, "jObject=>"+jObject);
            // Built before validation but used only after the checks; on a null or error response
            // nothing is stored or sent, even when a callback was requested.
            OwnershipCost ownershipCost = new OwnershipCost(VIN);
            try {
                if (jObject == null) {
                    Log.d(TAG, "Ownership cost not found.");
                    return;
                }
                // The mere presence of a success key marks a failed response here; the error
                // detail is read as an object, and if that read throws, the catch below logs it.
                if(jObject.has("success")){
                    Log.d(TAG, "Unsuccessful call to get Ownership cost with error: " + jObject.getJSONObject("error"));
                    return;
                }
                // Set Ownership object
                ownershipCost.setVin(jObject.getString("vin"));

                // Per year mileage used in the estimates.
                ownershipCost.setMileageYear(jObject.getInt("mileage_year"));

                // The starting mileage of the vehicle.
                ownershipCost.setMileageStart(jObject.getInt("mileage_start"));

                // A description of the vehicle.
                ownershipCost.setVehicleName(jObject.getString("vehicle"));

                // The total estimated cost by adding all categories together.
                ownershipCost.setTotalCost(jObject.getInt("total_cost_sum"));

                // Arrays of each cost component, one value for each year.
                List<LinkedHashMap<CDEnums.CFOwnershipCost,Integer>> costList = new ArrayList<LinkedHashMap<CDEnums.CFOwnershipCost,Integer>>();
                // Reads exactly five yearly entries from each cost array; an array shorter than
                // five throws JSONException at the first missing index and abandons the whole
                // result before anything is stored. For example, at i=2 the map holds the third
                // element of each of the seven arrays.
                for(int i=0;i<5;i++){
                    // LinkedHashMap keeps the insertion order depreciation, fees, fuel, insurance,
                    // maintenance, repairs, total for anyone iterating one year's map.
                    LinkedHashMap<CDEnums.CFOwnershipCost,Integer> tempCostMap = new LinkedHashMap<CDEnums.CFOwnershipCost,Integer>();
                    Log.d(TAG,"Year=>" + i
                            + "DEPRECIATION =>"+jObject.getJSONArray("depreciation_cost").getInt(i));
                    tempCostMap.put(CDEnums.CFOwnershipCost.DEPRECIATION_COST,jObject.getJSONArray("depreciation_cost").getInt(i));
                    tempCostMap.put(CDEnums.CFOwnershipCost.FEES_COST,jObject.getJSONArray("fees_cost").getInt(i));
                    tempCostMap.put(CDEnums.CFOwnershipCost.FUEL_COST,jObject.getJSONArray("fuel_cost").getInt(i));
                    tempCostMap.put(CDEnums.CFOwnershipCost.INSURANCE_COST,jObject.getJSONArray("insurance_cost").getInt(i));
                    tempCostMap.put(CDEnums.CFOwnershipCost.MAINTENANCE_COST,jObject.getJSONArray("maintenance_cost").getInt(i));
                    tempCostMap.put(CDEnums.CFOwnershipCost.REPAIRS_COST,jObject.getJSONArray("repairs_cost").getInt(i));
                    tempCostMap.put(CDEnums.CFOwnershipCost.TOTAL_COST,jObject.getJSONArray("total_cost").getInt(i));

                    costList.add(tempCostMap);
                }
                // List position is the year offset: index 0 holds the first year's map and index 4
                // the fifth.
                ownershipCost.setOwnerShipCost(costList);
                // Database entry
                mDrivesDBHelper.createOwnershipEntry(ownershipCost);
                // Send callback to the app
                if (shouldSendCallbackToApp) {
                    // The resale fetch that follows is started whatever this flag is, and always
                    // with its own flag false, so it refreshes storage and the PDF without
                    // notifying the app.
                    mServiceModel.sendOwnershipCost(ownershipCost);
                }
                // Get Resale value
                getResaleValue(CDEnums.CFResalePeriod.CURRENT,ownershipCost.getVin(), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Based on Looper of current thread posts the Runnable on appropriate
     * thread(between main or non-main) threads
     *
     * @param runnable Work to run on the main thread
     */
    private void execute(Runnable runnable) {
        // Comparing loopers tells whether the caller is on the main thread; running inline there
        // makes the callback synchronous with the registration call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // run on caller's thread
            runnable.run();
        } else {
            // Post the runnable to main thread
            Handler handler = new Handler(Looper.getMainLooper());
            // A new Handler bound to the main looper is made per call; the runnable then runs
            // after this method has returned.
            handler.post(runnable);
        }
    }

    /**
     * Fetch Car's resale value and optionally send it to the app.
     *
     * @param period Period for which the resale value is required.
     * @param VIN       Vehicle identification number.
     * @param shouldSendCallbackToApp Whether the result is sent to the app.
     */
    public void getResaleValue(final CDEnums.CFResalePeriod period, final String VIN,
            boolean shouldSendCallbackToApp){
        Log.d(TAG, "getResaleValue()");
        // A null VIN ends the call silently, as in getCostIformation.
        if(VIN == null)return;
        // An empty VIN reports the stored value for the helper's DEFUALT_VIN key, tagged with the
        // requested period, and makes no network call.
        if(VIN.isEmpty()) {
            if(shouldSendCallbackToApp){
                mServiceModel.sendResaleValue(period, mDrivesDBHelper.getResaleValueOf(mDrivesDBHelper.DEFUALT_VIN));
            }
        }else {
            // The period goes to the task; the network result decides what is stored under this
            // VIN and what is sent.
            if (isNetworkConnected()) {
                new ResaleValueGetter(period, shouldSendCallbackToApp).execute(VIN);
            } else {
                // Offline: fall back to the stored value
                if (shouldSendCallbackToApp) {
                    // The stored lookup takes only the VIN, so the value returned offline is the
                    // same whatever period was requested; only the period tag sent with it
                    // differs.
                    mServiceModel.sendResaleValue(period, mDrivesDBHelper.getResaleValueOf(VIN));
                }
            }
        }
    }

    /**
     * AsyncTask to fetch Resale Value of the car.
     *
     */
    private class ResaleValueGetter extends AsyncTask<String, String, JSONObject>{
        /**
         * The requested period enum; onPostExecute sends it back alongside the value, distinct
         * from the local display string of the same name there.
         */
        CDEnums.CFResalePeriod period;
        /**
         * Query value for the request's period parameter, chosen in doInBackground from the enum.
         */
        int periodVal;
        String VIN = null;
        boolean shouldSendCallbackToApp = false;

        public ResaleValueGetter(CDEnums.CFResalePeriod period, boolean shouldSendCallbackToApp){
            this.period = period;
            this.shouldSendCallbackToApp = shouldSendCallbackToApp;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            VIN = args[0];
            // Every period other than CURRENT yields 90 and CURRENT yields 180, e.g.
            // CFResalePeriod.CURRENT produces period=180 in the URL.
            periodVal = 90;
            if(period == CDEnums.CFResalePeriod.CURRENT) {
                periodVal = 180;
            }

            // A null result from JSONParser is handled in onPostExecute.
            return new JSONParser().getJSONFromUrl("http://marketvalue.vinaudit.com/getmarketvalue.php?key=" +
                    VINAUDIT_API_KEY + "&vin=" + VIN + "&format=json&period=" + periodVal);
        }

        @Override
        protected void onPostExecute(JSONObject jObject) {
            super.onPostExecute(jObject);
            Log.d(TAG, "jObject=>"+jObject);
            try {
                if (jObject == null) {
                    Log.d(TAG, "Resale value not found.");
                    return;
                }
                // Here success must be present and true: a missing key throws JSONException, which
                // the catch logs, and false logs the error string and stops. This differs from the
                // ownership-cost response, which is rejected when a success key merely exists.
                if(!(jObject.getBoolean("success"))){
                    Log.d(TAG, "Unsuccessful call to resale value with error: " + jObject.getString("error"));
                    return;
                }
                ResaleValue rValue = null;
                // The mean value is read only to require it: a missing or non-integer mean throws
                // and aborts before anything is stored.
                jObject.getInt("mean");
                JSONObject prices = jObject.getJSONObject("prices");
                // Prices arrive as strings, are parsed as doubles and then truncated toward zero,
                // e.g. "15432.78" becomes 15432; a non-numeric string throws
                // NumberFormatException, which this catch does not handle.
                int average = Double.valueOf(prices.getString("average")).intValue();
                // Retail and trade are not read from this response and are stored as 0, which the
                // PDF shows as $0.
                int retail = 0;
                int below = Double.valueOf(prices.getString("below")).intValue();
                int above = Double.valueOf(prices.getString("above")).intValue();
                int trade = 0;

                // Joins the first two elements of the period array with " - ", e.g. ["A","B"]
                // becomes "A - B"; an array with fewer than two elements throws.
                String period = jObject.getJSONArray("period").get(0)+" - "+jObject.getJSONArray("period").get(1);
                Log.d(TAG,"Period=>" + period);
                // Constructor order is average, above, below, trade, retail, period; the local
                // ints are passed in that order.
                rValue = new ResaleValue(average, above, below, trade, retail, period);

                // Database entry
                mDrivesDBHelper.createResaleValueEntry(VIN, rValue);

                // Generate the PDF report
                new CARFITPDFGenerator().execute(VIN);

                // The PDF task was started above, after the database write, because it reads the
                // resale value back from storage; the app is notified without waiting for the PDF
                // to finish.
                if (shouldSendCallbackToApp) {
                    // this.period is the enum field; the bare name period inside this method
                    // refers to the local display string.
                    mServiceModel.sendResaleValue(this.period, rValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get Gas stations around user's location.
     *
     */
    public void getGasStations(CDEnums.CFGasOptions gasOptions){
        Log.d(TAG, "getGasStations()");
        // Search radius and sort order are fixed; only the fuel type changes with the option.
        String radiusDistance = "2";
        String fuelType = "reg";
        // Each of the four named options maps to a short code; any other value keeps the regular
        // default, and a null gasOptions throws NullPointerException at the switch.
        switch(gasOptions){
            case REGULAR:
                fuelType = "reg";
                break;
            case MIDGRADE:
                fuelType = "mid";
                break;
            case PREMIUM:
                fuelType = "pre";
                break;
            case DIESEL:
                fuelType = "diesel";
                break;
            default:
                break;
        }

        // radius, fuel type, sort order
        String sortBy = "Price";
        // Arguments are positional: doInBackground places them into the URL path as radius, fuel
        // type and sort, in that order.
        new GasStationsGetter().execute(radiusDistance,fuelType,sortBy);
    }


    /**
     * AsyncTask to fetch nearby Gas stations around the user's location.
     *
     */
    private class GasStationsGetter extends AsyncTask<String, String, JSONObject>{
        /**
         * Set in doInBackground and reused in onPostExecute as the fallback center when the
         * response has no geoLocation.
         */
        Location        location;

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject jObject = null;
            try {
                // Location here comes from DriveLocationService, while the ownership-cost task
                // uses LocationService; a null location throws, is caught, and the task returns
                // null.
                DriveLocationService locationService = DriveLocationService.getInstance(context, mServiceModel);
                location = locationService.getLocation();
                JSONParser jParser = new JSONParser();
                // With the defaults the path reads
                // stations/radius/<lat>/<lng>/2/reg/Price/<key>.json, with latitude and longitude
                // printed by Double string conversion.
                String url = "http://api.mygasfeed" +
                        ".com/stations/radius/" + location.getLatitude() + "/" + location.getLongitude() + "/" +
                        args[0] + "/" + args[1] + "/" + args[2] + "/" + MYGASFEED_API_KEY + ".json";

                jObject = jParser.getJSONFromUrl(url);
            }catch(Exception e) {
                e.printStackTrace();
            }
            // Null signals any failure, whether locating, building the URL or fetching, to
            // onPostExecute.
            return jObject;
        }

        @Override
        protected void onPostExecute(JSONObject jObject) {
            super.onPostExecute(jObject);
            Log.d(TAG, "jObject=>"+jObject);
            MyGeoLocation centerLocation = null;
            ArrayList<GasStation> gasStationsList;
            try {
                if (jObject == null) {
                    Log.d(TAG, "Gas stations not found.");
                    // Don't send
                    return;
                }

                // A status object is required; its error field compared case-insensitively with
                // yes marks the call as failed.
                JSONObject status = jObject.getJSONObject("status");
                if(status.getString("error").toLowerCase().equals("yes")){
                    Log.d(TAG, "Unsuccessful call to get gas stations with error: " + status);
                    return;
                }

                // optJSONObject returns null instead of throwing when geoLocation is absent or not
                // an object.
                JSONObject cLocation = jObject.optJSONObject("geoLocation");
                // The task's own location is non-null here, because a null location fails in
                // doInBackground before any response is fetched.
                if(cLocation != null) {
                    centerLocation = new MyGeoLocation(cLocation.getString("lat"),
                            cLocation.getString("lng"));
                }else{
                    // Fall back to use client's center location
                    centerLocation = new MyGeoLocation(Double.toString(location.getLatitude()),
                                Double.toString(location.getLongitude()));
                }

                JSONArray gasStationSet = jObject.getJSONArray("stations");
                int stationCount = gasStationSet.length();
                gasStationsList = new ArrayList<GasStation>();
                // Every field is read with getString, so a station missing any of its fourteen
                // keys throws and the whole list is dropped, not just that station.
                for(int i=0;i<stationCount;i++){
                    // An entry that is not an object fails this cast; the ClassCastException is
                    // caught by the general handler below.
                    JSONObject station = (JSONObject) gasStationSet.get(i);
                    GasStation gasStation = new GasStation(station.getString("id"),
                            station.getString("station"),station.getString("address"),
                            station.getString("city"),station.getString("region"),
                            station.getString("country"),station.getString("zip"),
                            station.getString("distance"),station.getString("lat"),
                            station.getString("lng"),station.getString("reg_price"),
                            station.getString("mid_price"),station.getString("pre_price"),
                            station.getString("diesel_price"));
                    gasStationsList.add(gasStation);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }catch(Exception e){
                e.printStackTrace();
                return;
            }

            // Reached only when parsing fully succeeded, so the app gets either a complete list
            // with its center or nothing; an empty stations array sends an empty list.
            mServiceModel.sendGasStationAndLocation(centerLocation, gasStationsList);
        }
    }


    /**
     * Reads the whole stream into a String using the platform charset.
     *
     */
    public static String readInputStreamAsString(InputStream in) throws IOException {

        // Reads one byte at a time through the buffer until read returns -1; the stream is not
        // closed here, so the caller keeps ownership of it.
        BufferedInputStream bis = new BufferedInputStream(in);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int result = bis.read();
        while(result != -1) {
            byte b = (byte)result;
            buf.write(b);
            result = bis.read();
        }
        // toString decodes the collected bytes with the platform default charset.
        return buf.toString();
    }

    /**
     * AsyncTask to create Carfit format PDF report of the car.
     *
     */
    private class CARFITPDFGenerator extends AsyncTask<String,Void,Void>{
        /**
         * Runs on a worker thread so the database reads, HTML building and file writes stay off
         * the UI thread.
         */
        @Override
        protected Void doInBackground(String... args) {
            Log.d(TAG, "Generating Carfit PDF...");
            // Only the first argument is used; ResaleValueGetter passes one VIN.
            generateCarfitPDF(args[0]);
            return null;
        }
    }

    /**
     * Create Carfit format PDF report of the car.
     *
     */
    private void generateCarfitPDF(String VIN){
        if(VIN == null){
            Log.d(TAG,"VIN must need to provide...");return;
        }
        try {
            // Reads the car, cost and resale rows back from the database, so both fetches must
            // already have stored their results for this VIN.
            String carfitPDF = getCarfitFormatedPDFWithData(VIN);

            Document doc            = new Document();

            // The HTML string is handed to XMLWorker as a byte stream read from memory.
            InputStream in      = new ByteArrayInputStream(carfitPDF.getBytes());

            // Output file on external storage, named after the VIN
            File mPDFFilePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), VIN+
                    ".pdf");
            // FileOutputStream truncates an existing file, so a report for the same VIN replaces
            // the previous one.
            FileOutputStream out = new FileOutputStream(mPDFFilePath);
            try {
                // The writer must be attached before doc.open, and the document closed before the
                // stream so the PDF is finished before the file is released.
                PdfWriter pdf = PdfWriter.getInstance(doc, out);
                doc.open();
                // Render the HTML into the PDF document
                XMLWorkerHelper.getInstance().parseXHtml(pdf, doc, in);

                doc.close();
            } finally {
                // finally closes the file even when rendering throws; the exception then reaches
                // the outer catch and is only logged.
                out.close();
            }
            in.close();
        } catch (Exception e) {
            // Every failure here, from HTML building to file I/O, is logged and swallowed, so no
            // caller learns that no PDF was written.
            e.printStackTrace();
        }
    }

    /**
     * Returns Carfit PDF HTML File.
     *
     * @param VIN Vehicle identification number.
     *
     * @return Carfit style formatted HTML content for PDF
     */
    private String getCarfitFormatedPDFWithData(String VIN) {
        Log.d(TAG,"getCarfitFormatedPDFWithData()");
        if(VIN == null){
            Log.d(TAG, "VIN is must.");
            return null;
        }
        // Each of the three lookups returning null makes the method return null without building
        // any HTML.
        Car carData = mDrivesDBHelper.getCarInfo(VIN);
        if(carData == null){
            Log.d(TAG, "CarData not found for given VIN...");
            return null;
        }
        OwnershipCost ownershipCost = mDrivesDBHelper.getOwnershipCostOf(VIN);
        if(ownershipCost == null){
            Log.d(TAG, "Ownership cost not found for given VIN...");
            return null;
        }

        ResaleValue resaleValue = mDrivesDBHelper.getResaleValueOf(VIN);
        if(resaleValue == null){
            Log.d(TAG, "Resale Value not found for given VIN...");
            return null;
        }

        // Ownership cost operations
        LinkedHashMap<CDEnums.CFOwnershipCost,Integer> yearCosts[] = new LinkedHashMap[5];
        yearCosts[0] = ownershipCost.getOwnerShipYearCost(0);
        yearCosts[1] = ownershipCost.getOwnerShipYearCost(1);
        yearCosts[2] = ownershipCost.getOwnerShipYearCost(2);
        yearCosts[3] = ownershipCost.getOwnerShipYearCost(3);
        yearCosts[4] = ownershipCost.getOwnerShipYearCost(4);

        // The template is one table-based page; each info row has six columns, a one-column label
        // and a two-column value repeated for the left and right halves. The {{car.vin}} and
        // {{app.version}} markers stay as literal text, since nothing here replaces them. Values
        // are concatenated as they are, so a null getter result or a missing map entry prints as
        // the word null.
        String carfitTempHTML = "<html xmlns='http://www.w3.org/1999/xhtml'>"+
        "<head>"+
        "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />" +
        "<title>{{car.vin}}</title>" +
        "<style type='text/css'>" +
        "html {font-family: 'Thonburi';-ms-text-size-adjust: 100%;-webkit-text-size-adjust: 100%}" +
        "body {margin: 0;background-color:#fff}" +
        "a {background: transparent}" +
        "a:focus {outline: thin dotted}" +
        "a:active, a:hover {outline: 0}" +
        "h1 {font-size: 2em;margin: .67em 0}" +
        ".align-left {text-align:left}" +
        ".align-right {text-align:right}" +
        ".align-center {text-align:center}" +
        "table {width:100%;border:1px;border-collapse:collapse;border-spacing:0;border:10px solid #222e2e}" +
        "td,th {border:none}" +
        ".header {font-size:32px;text-align:left;background-color:#222e2e;color: #fff}" +
        ".section {font-size:22px;text-align:left;background-color:#324544;color: #fff}" +
        ".subsection {background-color:#a1b0af;color: #222e2e}" +
        ".empty-row {}"+
        ".row {colspan:1;width:15%;text-align:left;background-color:#a1b0af;color: #222e2e}" +
        ".value {rowspan:3;background-color:#fff;}" +
        ".yearly {text-align:center}" +
        ".totals {font-weight:bold;background-color:#d0d7d7}" +
        ".odd {background-color:#d0d7d7}" +
        ".even {background-color:#e7ebeb}" +
        ".footer {padding:20px;font-size:14px;text-align:center;background-color:#222e2e;color: #fff}" +
        "</style>" +
        "</head>"+

        "<body>"+
        "<table align='center' cellpadding='10' cellspacing='10' border='5'>" +
        "<tr><th class='header' colspan='6' scope='col'>carfit - know your car</th></tr>"+
        "<tr><th width='50%' class='section align-left' scope='col' colspan='3'>Unnamed Driver</th><th width='50%' class='section align-left' scope='col' colspan='3'>Fuel</th></tr>" +

        "<tr><th colspan='1' class='row' scope='row'>VIN</th><td colspan='2' class='value'>"+
        carData.getVin()+"</td><th colspan='1' class='row' scope='row'>Type</th><td colspan='2' class='value'>"+
        carData.getFuelType()+"</td></tr>" +

        "<tr><th colspan='1' class='row' scope='row'>Mileage</th><td colspan='2' class='value'>"+
        carData.getMileage()+"</td><th colspan='1' class='row' scope='row'>City</th><td colspan='2' class='value'>"+
        carData.getCity()+"</td></tr>" +

        "<tr><th colspan='1' class='row' scope='row'>Year</th><td colspan='2' class='value'>"+
        carData.getYear() +"</td><th colspan='1' class='row' scope='row'>Highway</th><td colspan='2' class='value'>"+
        carData.getHighway()+"</td></tr>" +

        "<tr><th colspan='1' class='row' scope='row'>Make</th><td colspan='2' class='value'>"+
        carData.getMake()+"</td><th colspan='1' class='row' scope='row'>&nbsp;</th><td colspan='2' class='value'>&nbsp;" +
        "</td></tr>"+
        "<tr><th colspan='1' class='row' scope='row'>Model</th><td colspan='2' class='value'>"+
        carData.getModel()+"</td><th colspan='1' class='row' scope='row'>&nbsp;</th><td colspan='2' class='value'>&nbsp;" +
        "</td></tr>"+
        "<tr><th colspan='1' class='row' scope='row'>Trim</th><td colspan='2' class='value'>"+
        carData.getTrim()+"</td><th colspan='1' class='row' scope='row'>&nbsp;</th>" +
        "<td colspan='2' class='value'>&nbsp;</td></tr>"+

        "<tr><th class='section' colspan='6' scope='col'>Options</th></tr>"+
        "<tr><th colspan='1' class='row' scope='row'>1</th><td colspan='2' class='value'>&nbsp;</td>" +
        "<th class='empty-row' scope='row'>&nbsp;</th><td colspan='2' class='value'>&nbsp;</td></tr>"+
        "<tr><th colspan='1' class='row' scope='row'>2</th>" +
        "<td colspan='2' class='value'>&nbsp;</td><th class='empty-row' scope='row'>&nbsp;</th><td colspan='2' class='value'>&nbsp;" +
        "</td></tr>"+
        "<tr><th colspan='1' class='row' scope='row'>3</th><td colspan='2' class='value'>&nbsp;</td>" +
        "<th class='empty-row' scope='row'>&nbsp;</th><td colspan='2' class='value'>&nbsp;</td></tr>"+

        "<tr><th class='section' colspan='6' scope='col'>Specifications</th></tr>"+
        "<tr><th colspan='1' class='row' scope='row'>1</th><td colspan='2' class='value'>&nbsp;" +
        "</td><th class='empty-row' scope='row'>&nbsp;</th><td colspan='2' class='value'>&nbsp;</td></tr>"+
        "<tr><th colspan='1' class='row' scope='row'>2</th><td colspan='2' class='value'>&nbsp;" +
        "</td><th class='empty-row' scope='row'>&nbsp;</th><td colspan='2' class='value'>&nbsp;</td></tr>"+

        "<tr><th width='50%' class='section' colspan='3' scope='col'>Value</th>" +
        "<th width='50%' class='section' colspan='3' scope='col'>Prices</th></tr>"+

        "<tr><th colspan='1' class='row' scope='row'>Period</th>" +
        "<td colspan='2' class='value'>"+resaleValue.getPeriod()+"</td>" +
        "<th colspan='1' class='row' scope='row'>Above</th>" +
        "<td colspan='2' class='value'>" + CURRENCY_SYMBOL +
        resaleValue.getAbove()+"</td></tr>"+

        "<tr><th colspan='1' class='row' scope='row'>Trade-in</th><td colspan='2' class='value'>"+CURRENCY_SYMBOL+resaleValue.getTrade()+"</td>" +
        "<th colspan='1' class='row' scope='row'>Average</th><td colspan='2' class='value'>"+CURRENCY_SYMBOL+resaleValue.getAverage()+"</td></tr>"+
        "<tr><th colspan='1' class='row' scope='row'>Retail</th><td colspan='2' class='value'>"+CURRENCY_SYMBOL+resaleValue.getRetail()+"</td>" +
        "<th colspan='1' class='row' scope='row'>Below</th><td colspan='2' class='value'>"+CURRENCY_SYMBOL+resaleValue.getBelow()+"</td></tr>"+

        "</table>"+
        "<p>&nbsp;</p>"+
        "<table align='center' cellpadding='10' cellspacing='10' border='5'>"+
        "<tr><th class='section' colspan='6' scope='col'>Ownership Costs</th></tr>"+
        "<tr><th class='subsection' colspan='1' scope='col'>&nbsp;</th>" +
        "<th class='subsection' colspan='1' scope='col'>Year 1</th>" +
        "<th class='subsection' colspan='1' scope='col'>Year 2</th>" +
        "<th class='subsection' colspan='1' scope='col'>Year 3</th>" +
        "<th class='subsection' colspan='1' scope='col'>Year 4</th>" +
        "<th class='subsection' colspan='1' scope='col'>Year 5</th>"+
        "</tr>"+

        "<tr><th colspan='1' class='row' scope='row'>Depreciation</th>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+String.valueOf(yearCosts[0].get(CDEnums.CFOwnershipCost.DEPRECIATION_COST))+"</td>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+yearCosts[1].get(CDEnums.CFOwnershipCost.DEPRECIATION_COST)+"</td>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+yearCosts[2].get(CDEnums.CFOwnershipCost.DEPRECIATION_COST)+"</td>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+yearCosts[3].get(CDEnums.CFOwnershipCost.DEPRECIATION_COST)+"</td>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+yearCosts[4].get(CDEnums.CFOwnershipCost.DEPRECIATION_COST)+"</td></tr>"+

        "<tr><th colspan='1' class='row' scope='row'>State Fees &amp; Taxes</th>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[0].get(CDEnums.CFOwnershipCost.FEES_COST)+"</td>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[1].get(CDEnums.CFOwnershipCost.FEES_COST)+"</td>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[2].get(CDEnums.CFOwnershipCost.FEES_COST)+"</td>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[3].get(CDEnums.CFOwnershipCost.FEES_COST)+"</td>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[4].get(CDEnums.CFOwnershipCost.FEES_COST)+"</td>" +
        "</tr>"+

        "<tr><th colspan='1' class='row' scope='row'>Fuel Costs</th>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+yearCosts[0].get(CDEnums.CFOwnershipCost.FUEL_COST)+"</td>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+yearCosts[1].get(CDEnums.CFOwnershipCost.FUEL_COST)+"</td>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+yearCosts[2].get(CDEnums.CFOwnershipCost.FUEL_COST)+"</td>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+yearCosts[3].get(CDEnums.CFOwnershipCost.FUEL_COST)+"</td>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+yearCosts[4].get(CDEnums.CFOwnershipCost.FUEL_COST)+"</td>" +
        "</tr>"+

        "<tr><th colspan='1' class='row' scope='row'>Insurance Costs</th>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[0].get(CDEnums.CFOwnershipCost.INSURANCE_COST)+"</td>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[1].get(CDEnums.CFOwnershipCost.INSURANCE_COST)+"</td>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[2].get(CDEnums.CFOwnershipCost.INSURANCE_COST)+"</td>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[3].get(CDEnums.CFOwnershipCost.INSURANCE_COST)+"</td>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[4].get(CDEnums.CFOwnershipCost.INSURANCE_COST)+"</td>" +
        "</tr>"+

        "<tr><th colspan='1' class='row' scope='row'>Maintenance Costs</th>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+yearCosts[0].get(CDEnums.CFOwnershipCost.MAINTENANCE_COST)+"</td>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+yearCosts[1].get(CDEnums.CFOwnershipCost.MAINTENANCE_COST)+"</td>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+yearCosts[2].get(CDEnums.CFOwnershipCost.MAINTENANCE_COST)+"</td>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+yearCosts[3].get(CDEnums.CFOwnershipCost.MAINTENANCE_COST)+"</td>" +
        "<td colspan='1' class='value yearly odd'>"+CURRENCY_SYMBOL+yearCosts[4].get(CDEnums.CFOwnershipCost.MAINTENANCE_COST)+"</td>" +
        "</tr>"+

        "<tr><th colspan='1' class='row' scope='row'>Repair Costs</th>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[0].get(CDEnums.CFOwnershipCost.REPAIRS_COST)+"</td>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[1].get(CDEnums.CFOwnershipCost.REPAIRS_COST)+"</td>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[2].get(CDEnums.CFOwnershipCost.REPAIRS_COST)+"</td>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[3].get(CDEnums.CFOwnershipCost.REPAIRS_COST)+"</td>" +
        "<td colspan='1' class='value yearly even'>"+CURRENCY_SYMBOL+yearCosts[4].get(CDEnums.CFOwnershipCost.REPAIRS_COST)+"</td>" +
        "</tr>"+

        "<tr><th colspan='1' class='row' scope='row'>Total Costs</th>" +
        "<td colspan='1' class='value yearly totals'>"+CURRENCY_SYMBOL+yearCosts[0].get(CDEnums.CFOwnershipCost.TOTAL_COST)+"</td>" +
        "<td colspan='1' class='value yearly totals'>"+CURRENCY_SYMBOL+yearCosts[1].get(CDEnums.CFOwnershipCost.TOTAL_COST)+"</td>" +
        "<td colspan='1' class='value yearly totals'>"+CURRENCY_SYMBOL+yearCosts[2].get(CDEnums.CFOwnershipCost.TOTAL_COST)+"</td>" +
        "<td colspan='1' class='value yearly totals'>"+CURRENCY_SYMBOL+yearCosts[3].get(CDEnums.CFOwnershipCost.TOTAL_COST)+"</td>" +
        "<td colspan='1' class='value yearly totals'>"+CURRENCY_SYMBOL+yearCosts[4].get(CDEnums.CFOwnershipCost.TOTAL_COST)+"</td>" +
        "</tr>"+

        "</table>"+
        "<p>&nbsp;</p>"+
        "<table align='center' cellpadding='10' cellspacing='10' border='5'>"+
        "<tr><th class='footer align-center' colspan='6' scope='col'>{{app.version}}</th></tr>"+
        "</table>"+
        "</body>"+
        "</html>";

        // The string is returned in full; nothing is cached, so each report rebuilds it from the
        // current database rows.
        return carfitTempHTML;
    }

    // Utility functions
    private boolean isNetworkConnected() {
        // Checked before each cost or resale fetch to choose between a network request and the
        // stored fallback.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline
        // along with a network that is present but not connected.
        if (ni != null && ni.isConnected()) {
            return true;
        }
        // No active, connected network.
        return false;
    }
}
