/*
 * Assembles a samples document with a common block of timestamp and location and a samples array
 * whose entries depend on which setters were called before createJSON. Each setter turns on one
 * sample: firmware revision, software revision, phone pairing or a named command, and each sample
 * pairs a name with an object carrying the watch address and the phone id read from preferences.
 * The JSONObject constructor bypasses all of this and makes createJSON return that document's text
 * unchanged.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchSamplesBuilder {

	private static final String TAG = WatchSamplesBuilder.class.getSimpleName();


	private Context mContext;
	private String mDeviceAddress;
	private String mFWRevision;
	private String mSWRevision;
	private String mPhonePairing;
	private String mCommand;
	private String mJson;

	public WatchSamplesBuilder(Context context, String address) {
		mContext = context;

		mDeviceAddress = address;
		mFWRevision = null;
		mSWRevision = null;
		mPhonePairing = null;
		mCommand = null;
		mJson = null;
	}
	
	/**
	 * Only mJson is set, so createJSON returns it before any other field is read.
	 */
	public WatchSamplesBuilder(JSONObject json) {
		mJson = json.toString();
	}

	
	public void setFWRevision(String rev) {
		mFWRevision = rev;
	}

	public void setSWRevision(String rev) {
		mSWRevision = rev;
	}

	public void setPhonePairing() {
		mPhonePairing = "pairing";
	}

	public void setCommand(String command) {
		mCommand = command;
	}

	/**
	 * Returns null only when a top-level put throws; with no setter called the samples array is
	 * simply empty.
	 */
	public String createJSON() {
		
		if (mJson != null) {
			return mJson;
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put("common", getCommon());
			json.put("samples", getSamples());
			Log.d(TAG, json.toString());
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private JSONObject getCommon() {

		JSONObject json = new JSONObject();

		try {
			// LocationService.getInstance() is called once per coordinate, so each value is read
			// separately at build time.
			json.put("timestamp", RegHelper.getTimestamp());
			json.put("latitude", LocationService.getInstance().getLatitude());
			json.put("longitude", LocationService.getInstance().getLongitude());
			json.put("elevation", LocationService.getInstance().getElevation());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Entries appear in the fixed order firmware, software, pairing, command, and only for fields
	 * that are non-null; calling setFWRevision(null) drops that sample again.
	 */
	private JSONArray getSamples() {
		JSONArray samplesArray = new JSONArray();

		if(mFWRevision != null) {
			JSONObject fwJSON = new JSONObject();
			try {
				fwJSON.put("name", "firmware_revision");
				fwJSON.put("value", getRevision(mFWRevision));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			samplesArray.put(fwJSON);
		}

		if(mSWRevision != null) {
			JSONObject swJSON = new JSONObject();
			try {
				swJSON.put("name", "software_revision");
				swJSON.put("value", getRevision(mSWRevision));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			samplesArray.put(swJSON);
		}

		if(mPhonePairing != null) {
			JSONObject phonePairingJSON = new JSONObject();
			try {
				phonePairingJSON.put("name", "phone_pairing");
				phonePairingJSON.put("value", getPhonePairing());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			samplesArray.put(phonePairingJSON);
		}

		if(mCommand != null) {
			JSONObject commandJSON = new JSONObject();
			try {
				// Unlike the other samples, the name is the command string itself and the value is
				// the fixed payload from getWatchValue.
				commandJSON.put("name", mCommand);
				commandJSON.put("value", getWatchValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			samplesArray.put(commandJSON);
		}

		return samplesArray;
	}


	/**
	 * Wraps a revision string with the watch address and phone id so each revision sample carries
	 * both identifiers.
	 */
	private JSONObject getRevision(String rev) {
		JSONObject revisionJson = new JSONObject();

		try {
			revisionJson.put("value", rev);
			revisionJson.put("bdaddr", mDeviceAddress);
			revisionJson.put("phone_id", CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return revisionJson;

	}

	/*
	 "value":{
		      "event":"pairing",
		      "phone_id":"<phone device id>",
		      "bdaddr":"<watch mac address>",
		      "model":"<the phone model>",
		      "app_name":"<application name>",
		      "bundle_id":"<android package name>",
		      "app_version":"<application version>",
		      "capacity":<phone capacity>,
		      "software_version":"<software version>"
		    }
	 */
	private JSONObject getPhonePairing() {

		JSONObject json = new JSONObject();

		try {
			json.put("event", "pairing");
			json.put("phone_id", CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
			json.put("bdaddr", mDeviceAddress);
			json.put("model", RegHelper.getPhoneModel());
			json.put("app_name", RegHelper.getAppName(mContext));
			json.put("bundle_id", RegHelper.getBundleId(mContext));
			json.put("app_version", RegHelper.getAppVersion(mContext));
			json.put("capacity", RegHelper.getPhoneCapacity());
			json.put("software_version", RegHelper.getAndroidVersion());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;

	}

	/**
	 * The status is the constant "pressed"; only the phone id and watch address vary.
	 */
	private JSONObject getWatchValue() {

		JSONObject json = new JSONObject();

		try {
			json.put("phone_id", CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
			json.put("bdaddr", mDeviceAddress);
			
			json.put("status", "pressed");


		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;

	}

}
