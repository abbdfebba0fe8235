/*
 * Builds the JSON registration document for a watch from the identity values given to the
 * constructor, adding a location block from LocationService, a fixed list of typed attributes and
 * a collection id chosen from the PnP id. createJSON assembles the document by calling
 * getLocation, getAttributesArray and getCollection in turn, and returns the serialized string, or
 * null if a top-level put throws. The static getDeviceId and getOwner read the deviceid and owner
 * fields back out of a parsed document, so they rely on createJSON keeping those key names.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchRegistrationBuilder {

	private static final String TAG = WatchRegistrationBuilder.class.getSimpleName();

	
	/**
	 * Collection ids returned by getCollectionString; which one is used depends only on the PnP id
	 * passed to the constructor.
	 */
	private static final String COLLECTION_ID_DEFAULT = "e0c4a8a0-fd25-4811-bae3-f702027835c3";
	private static final String COLLECTION_ID_COOKOO = "f0c4a8a0-fd25-4811-bae3-f702027835c3";
	private static final String COLLECTION_ID_COGITO = "d0c4a8a0-fd25-4811-bae3-f702027835c3";
	
	private String mDeviceAddress;
	private String mOwner;
	private String mCharacteristicName;
	private String mManufacturer;
	private String mModelNumber;
	private String mSerialNumber;
	private String mPNPId;
	private String mHWRevision;
	private Context mContext;


	/**
	 * Only stores the arguments, with no checks; a null value later leaves the matching JSON key
	 * out, because org.json's put removes the mapping when given null.
	 */
	public WatchRegistrationBuilder(Context context, String address, String owner, String deviceName, String manufacturerName, 
			String modelNumber, String serial, String pnpId, String hwRevision) {
		mContext = context;

		mDeviceAddress = address;
		mOwner = owner;
		mCharacteristicName = deviceName;
		mManufacturer = manufacturerName;
		mModelNumber = modelNumber;
		mSerialNumber = serial;
		mPNPId = pnpId;
		mHWRevision = hwRevision;

	}

	public String createJSON() {
		JSONObject json = new JSONObject();
		try {
			// The device id is RegHelper.md5 of owner, a hyphen and the address, so it depends
			// only on those two values; owner "u1" and address "X" give the input "u1-X".
			json.put("deviceid", RegHelper.md5(mOwner + "-" + mDeviceAddress));
			json.put("activate", "yes");
			json.put("model_name", "watch_v1");
			json.put("owner", mOwner);
			json.put("registration_date", RegHelper.getTimestamp());
			json.put("registration_location", getLocation());
			json.put("attributes", getAttributesArray());
			json.put("collection", getCollection());
			// The whole document, including owner and location, is written to the debug log before
			// it is returned.
			Log.d(TAG, json.toString());
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when one of the puts above throws, so callers must handle a null result.
		return null;
	}

	/**
	 * Each coordinate comes from the LocationService singleton; if a put throws, keys already
	 * added stay and the partial object is still returned.
	 */
	private JSONObject getLocation() {

		JSONObject json = new JSONObject();

		LocationService locationService = LocationService.getInstance();

		try {
			json.put("latitude", locationService.getLatitude());
			json.put("longitude", locationService.getLongitude());
			json.put("elevation", locationService.getElevation());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	
	// helper to get deviceid from the json
	public static String getDeviceId(JSONObject json) {
		String deviceId = "";
		if(json.has("deviceid")) {
			try {
				deviceId = json.getString("deviceid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return deviceId;
	}

	
	// helper to get owner from the json
	public static String getOwner(JSONObject json) {
		String owner = "";
		if(json.has("owner")) {
			try {
				owner = json.getString("owner");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return owner;
	}
	
	
	/**
	 * Each attribute is an object with category, type, name and value; nine are built and appended
	 * in a fixed order, object_type first and hardware_revision last, and a failed put leaves only
	 * that one object partly filled.
	 */
	private JSONArray getAttributesArray() {

		JSONObject typeAttributeJSON = new JSONObject();
		try {
			typeAttributeJSON.put("category", "object_type");
			typeAttributeJSON.put("type", "string");
			typeAttributeJSON.put("name", "type");
			typeAttributeJSON.put("value", "watch");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		//bdaddr identifier
		JSONObject bdaddrAttributeJSON = new JSONObject();
		try {
			bdaddrAttributeJSON.put("category", "identifier");
			bdaddrAttributeJSON.put("type", "string");
			bdaddrAttributeJSON.put("name", "bdaddr");
			bdaddrAttributeJSON.put("value", mDeviceAddress);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JSONObject phoneIDAttributeJSON = new JSONObject();
		try {
			phoneIDAttributeJSON.put("category", "identifier");
			phoneIDAttributeJSON.put("type", "string");
			phoneIDAttributeJSON.put("name", "phone_id");
			// The phone id is read from preferences when createJSON runs rather than passed in, so
			// it reflects whatever is stored under PHONE_DEVICE_ADDRESS at that moment.
			phoneIDAttributeJSON.put("value", CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JSONObject watchName = new JSONObject();
		try {

			watchName.put("category", "device_data");
			watchName.put("type", "string");
			watchName.put("name", "characteristic_name");
			watchName.put("value", mCharacteristicName);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject manufacturer = new JSONObject();
		try {
			manufacturer.put("category", "device_data");
			manufacturer.put("type", "string");
			manufacturer.put("name", "manufacturer_name");
			manufacturer.put("value", mManufacturer);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject modelNumber = new JSONObject();
		try {
			modelNumber.put("category",  "device_data");
			modelNumber.put("type", "string");
			modelNumber.put("name", "model_number");
			modelNumber.put("value", mModelNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject serialNumber = new JSONObject();
		try {
			serialNumber.put("category", "device_data");
			serialNumber.put("type", "string");
			serialNumber.put("name", "serial_number");
			serialNumber.put("value", mSerialNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject pnp = new JSONObject();
		try {
			pnp.put("category", "device_data");
			pnp.put("type", "string");
			pnp.put("name", "pnp_id");
			pnp.put("value", mPNPId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject hwVersion = new JSONObject();
		try {
			hwVersion.put("category", "device_data");
			hwVersion.put("type", "string");
			hwVersion.put("name", "hardware_revision");
			hwVersion.put("value", mHWRevision);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray attributesArray = new JSONArray();
		attributesArray.put(typeAttributeJSON);
		attributesArray.put(bdaddrAttributeJSON);
		attributesArray.put(phoneIDAttributeJSON);
		attributesArray.put(watchName);
		attributesArray.put(manufacturer);
		attributesArray.put(modelNumber);
		attributesArray.put(serialNumber);
		attributesArray.put(pnp);
		attributesArray.put(hwVersion);

		return attributesArray;

	}

	/**
	 * Wraps the chosen id as an object with a single "id" key.
	 */
	private JSONObject getCollection() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", getCollectionString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;

	}
	
	// picks the collection id from the watch's PnP id
	private String getCollectionString() {
		
		Log.d("DEVICECOLLECTION", "collection string : " + mPNPId);
		
		// Exact, case-sensitive string matches: three PnP ids select the cookoo collection, six
		// select cogito, and anything else, including null, gets the default; a lower-case
		// "0197000b000001" would fall through to the default.
		if("01970002000001".equals(mPNPId) || "01970002000002".equals(mPNPId) || "0197000B000001".equals(mPNPId)) {
			return COLLECTION_ID_COOKOO;
		} else if (
				"01970007000001".equals(mPNPId) || 
				"01970008000001".equals(mPNPId) ||
				"01970009000001".equals(mPNPId) ||
				
				"0197000C000001".equals(mPNPId) ||
				"0197000D000001".equals(mPNPId) ||
				"0197000E000001".equals(mPNPId)
			) {
			return COLLECTION_ID_COGITO;
		} else {
			return COLLECTION_ID_DEFAULT;
		}
	}
	
}
