package com.prinolix.watch.api.registration;

import android.content.Context;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class which handles building of JSON strings for smartphone registration/updates.
 */
public class PhoneRegistrationBuilder {

    private static final String TAG = PhoneRegistrationBuilder.class.getSimpleName();

    private Context mContext;


    /**
     * Constructor
     * 
     * @param context Context
     */
    public PhoneRegistrationBuilder(Context context) {
        mContext = context;
    }

    /**
     * builds a JSON string with all the phone's informations
     * 
     * @return a JSON String with all phone informations
     */
    public String createJSON() {

        // Returns null if any top-level put fails.
        JSONObject regObjectJson = new JSONObject();
        try {
            // deviceid and the phone_id attribute carry the same preference value.
            regObjectJson.put("deviceid", CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
            regObjectJson.put("activate", "yes");
            regObjectJson.put("model_name", "phone_v1");
            regObjectJson.put("owner", CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.USERNAME));
            regObjectJson.put("registration_date", RegHelper.getTimestamp());
            // Depends on LocationService having been constructed, because getInstance() returns
            // null otherwise. org.json's put() removes a key whose value is null, so a coordinate
            // without a fix is simply absent, and the object can be empty.
            regObjectJson.put("registration_location", getLocation());
            regObjectJson.put("attributes", getAttributesArray());

            Log.d(TAG, regObjectJson.toString());

            return regObjectJson.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * update phone by adding a updated owner field to the phone json object
     * 
     * @param phoneJson phone json object which needs updating
     */
    public static JSONObject updatePhone(Context context, JSONObject phoneJson) {
        // update owner if it doesn't exist or is not the same as the current owner
        // else update nothing


        boolean update = false;

        // check the owner of the phone
        JSONObject queryPhoneJson = new JSONObject();
        try {
            String owner = null;
            owner = CDServicePreferences.getInstance(context).getString(CDServicePreferences.PrefKey.USERNAME);

            // add owner attribute to query and/or check if owner attribute in json reply of the server is the same as current owner
            if (owner != null && (!phoneJson.has("owner") || !owner.equals(phoneJson.getString("owner")))) {
                queryPhoneJson.put("owner", owner);
                update = true;
            }

            // check if there is a reason to update the phone
            if (!update)
                return null;

        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed server reply is treated like "nothing to update".
            return null;
        }

        return queryPhoneJson;

    }


    /**
     * creates the sub object 'Location' with latitude, longitude and elevation
     * 
     * @return a JSON object with latitude, longitude and elevation
     */
    private JSONObject getLocation() {

        JSONObject locationObject = new JSONObject();
        LocationService locationService = LocationService.getInstance();

        try {
            locationObject.put("latitude", locationService.getLatitude());
            locationObject.put("longitude", locationService.getLongitude());
            locationObject.put("elevation", locationService.getElevation());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return locationObject;
    }


    /**
     * creates the sub array 'Attributes' which consists of all the phone details
     * 
     * @return a JSON array with all the phone details
     */
    private JSONArray getAttributesArray() {

        // Object Type Attribute
        JSONObject objectTypeJson = new JSONObject();

        // Each attribute is built in its own try, so one failing field leaves a partly filled
        // object that is still added to the array.
        try {
            objectTypeJson.put("category", "object_type");
            objectTypeJson.put("type", "string");
            objectTypeJson.put("name", "type");
            objectTypeJson.put("value", "phone");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Identification Bdaddr Attribute
        JSONObject bdaddrHwJson = new JSONObject();

        try {
            bdaddrHwJson.put("category", "identifier");
            bdaddrHwJson.put("type", "string");
            bdaddrHwJson.put("name", "bdaddr");
            // no bdaddr value is set
            bdaddrHwJson.put("value", null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Identification Phone Id Attribute
        JSONObject phoneIdJson = new JSONObject();

        try {
            phoneIdJson.put("category", "identifier");
            phoneIdJson.put("type", "string");
            phoneIdJson.put("name", "phone_id");
            phoneIdJson.put("value", CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Model Attribute
        JSONObject phoneModelJson = new JSONObject();

        try {
            phoneModelJson.put("category", "phone_data");
            phoneModelJson.put("type", "string");
            phoneModelJson.put("name", "model");
            phoneModelJson.put("value", RegHelper.getPhoneModel());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Phone Capacity Attribute
        JSONObject phoneCapacityJson = new JSONObject();

        try {
            phoneCapacityJson.put("category", "phone_data");
            phoneCapacityJson.put("type", "string");
            phoneCapacityJson.put("name", "capacity");
            phoneCapacityJson.put("value", RegHelper.getPhoneCapacity());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Software Version Attribute
        JSONObject phoneSoftwareVersionJson = new JSONObject();

        try {
            phoneSoftwareVersionJson.put("category", "phone_data");
            phoneSoftwareVersionJson.put("type", "string");
            phoneSoftwareVersionJson.put("name", "software_version");
            phoneSoftwareVersionJson.put("value", RegHelper.getAndroidVersion());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // App Version Attribute
        JSONObject phoneAppVersionJson = new JSONObject();

        try {
            phoneAppVersionJson.put("category", "phone_data");
            phoneAppVersionJson.put("type", "string");
            phoneAppVersionJson.put("name", "app_version");
            phoneAppVersionJson.put("value", RegHelper.getAppVersion(mContext));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // App Name Attribute
        JSONObject phoneAppNameJson = new JSONObject();

        try {
            phoneAppNameJson.put("category", "phone_data");
            phoneAppNameJson.put("type", "string");
            phoneAppNameJson.put("name", "app_name");
            phoneAppNameJson.put("value", RegHelper.getAppName(mContext));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Bundle Id Attribute
        JSONObject phoneBundleIdJson = new JSONObject();

        try {
            phoneBundleIdJson.put("category", "phone_data");
            phoneBundleIdJson.put("type", "string");
            phoneBundleIdJson.put("name", "bundle_id");
            phoneBundleIdJson.put("value", RegHelper.getBundleId(mContext));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // put all the attributes into the array
        JSONArray attributesArray = new JSONArray();
        // The array order is fixed: type, identifiers, then phone data.
        attributesArray.put(objectTypeJson);
        attributesArray.put(bdaddrHwJson);
        attributesArray.put(phoneIdJson);
        attributesArray.put(phoneModelJson);
        attributesArray.put(phoneCapacityJson);
        attributesArray.put(phoneSoftwareVersionJson);
        attributesArray.put(phoneAppVersionJson);
        attributesArray.put(phoneAppNameJson);
        attributesArray.put(phoneBundleIdJson);

        return attributesArray;
    }

}
