/*
 * Sends a samples document for one device to the server and reports the outcome for a queue entry
 * back to RegManagerService. send parses the JSON string, createHTTPPOSTRequest builds the samples
 * path and query and hands the body to HttpQueue, and the returned Intent goes straight to
 * processResponse, which maps the status code to a result and starts RegManagerService with the
 * entry id.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchSamples {
	
	private static final String TAG = WatchSamples.class.getSimpleName();

	//intent actions
	private static final String ACTION_WATCH_SAMPLE_RSP = "com.connectedevice.WatchSamples.action.WATCH_SAMPLE_RSP"; 

	private Context mContext;

	private long mEntryId;
	private String mDeviceId;

	public WatchSamples(Context context, long entryId, String deviceId) {
		mContext = context;
		mEntryId = entryId;
		mDeviceId = deviceId;
	}

	
	public void send(String json) {
		try {
			JSONObject jObject;
			jObject = new JSONObject(json);
			// If the string is not valid JSON nothing is posted and no ENTRY_FINISHED intent is
			// sent for this entry.
			createHTTPPOSTRequest(jObject, "0", ACTION_WATCH_SAMPLE_RSP);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/*
	 * 
request URI :
/objects/<device id>/samples?

arguments:
idtype = deviceid | bdaddr
clientid = client credential
updateifexists = 0 | 1
	 */
	
	private void createHTTPPOSTRequest(JSONObject json, String updateFlag, String callback) {
		StringBuilder sb = new StringBuilder();
		sb.append("/objects");
		sb.append("/");
		sb.append(mDeviceId);
		sb.append("/samples");
		sb.append("?");
		// add idtype
		sb.append("idtype");
		sb.append("=");
		sb.append("deviceid");
		// add clientid
		sb.append("&");
		sb.append("clientid");
		sb.append("=");
		sb.append("Y29ubmVjdGVkZXZpY2U6Y29ubmVjdGVkZXZpY2U=");
		// add updateifexists flag
		sb.append("&");
		sb.append("updateifexists");
		sb.append("=");
		sb.append(updateFlag);
		sb.append("]");
		


		try {

			StringEntity se = new StringEntity(json.toString(), "UTF-8");
			se.setContentEncoding("UTF-8");
			se.setContentType("application/json");

			// The response Intent is returned by this call and passed straight to processResponse.
			Intent responseIntent = HttpQueue.getInstance(mContext).sendHttpPost(sb.toString(), se, callback);

			processResponse(responseIntent);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	
	private void processResponse(Intent rsp) {
		String actionType = rsp.getAction();

		Bundle rspParams = rsp.getExtras();
		// Starts as a generic error and is only upgraded: status 999 maps to the no-network
		// result, and a 2xx status maps to OK only when the response carries this class's action;
		// 204 gives 204 / 100 == 2 and RESULT_OK, while 404 stays RESULT_OTHER_ERROR.
		int result = RegManagerService.RESULT_OTHER_ERROR;
		int statusCode = rspParams.getInt("com.connectedevice.httpQueue.extra.HTTP_STATUS_CODE");

		Log.d(TAG, String.format("action was %s", actionType));

		if(statusCode == 999) {
			result = RegManagerService.RESULT_NO_NETWORK_ERROR;
		}

		if(ACTION_WATCH_SAMPLE_RSP.equals(actionType)) {
			if(statusCode / 100 == 2) {
				Log.d(TAG, "Samples sent successfully");
				result = RegManagerService.RESULT_OK;
			}
		}

		// Sent on failure too, so RegManagerService gets a result for each entry that reaches this
		// point.
		Intent i = new Intent(mContext, RegManagerService.class);

		i.setAction("com.connectedevice.RegManagerService.action.ENTRY_FINISHED");

		// put the entry id in here
		i.putExtra("com.connectedevice.RegManagerService.extra.ENTRY_ID", mEntryId);
		i.putExtra("com.connectedevice.RegManagerService.extra.RESULT", result);

		mContext.startService(i);

	}

}
