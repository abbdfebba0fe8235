/*
 * Sends one batch of phone samples, given as a JSON string, to the server as an HTTP POST and
 * reports the outcome for one queued entry. send parses the JSON and records whether it holds a
 * download event. createHTTPPOSTRequest builds the device-specific URL and body and hands them to
 * HttpQueue. processResponse turns the returned intent into a result code and sends it to
 * RegManagerService, together with the entry id from the constructor.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneSamples {

    /**
     * Action the queue is asked to reply with; a 2xx status counts as success only when the
     * returned intent carries this same action.
     */
    private static final String ACTION_PHONE_SAMPLE_RSP = "com.connectedevice.PhoneSamples.action.PHONE_SAMPLE_RSP";
    
    // Constants.
    private static final String TAG = PhoneSamples.class.getSimpleName();
    
    // Members.
    private Context mContext;
    private long mEntryId;
    /**
     * Set by send and read by processResponse, so the version-updated preference is cleared only
     * after a batch containing a download event has been accepted.
     */
    private boolean mDidSendDownload = false;
    
    // Public Methods.
    public PhoneSamples(Context context, long entryId){
        mContext = context;
        mEntryId = entryId;
    }
    
    public void send(String json){
        
        // Send data.
        String updateFlag = "0";
        
        JSONObject jObject;
        try {
            
            // If the string is not valid JSON, the exception is only printed: no request goes out
            // and RegManagerService is never told that the entry finished.
            jObject = new JSONObject(json);
            
            // Set flag.
            if(PhoneSamplesBuilder.containsDownload(jObject)){
                mDidSendDownload = true;
            }
            else{
                mDidSendDownload = false;
            }
            
            // The updateifexists parameter is always 0 on this path.
            createHTTPPOSTRequest(jObject, updateFlag, ACTION_PHONE_SAMPLE_RSP);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    // Private Methods.
    private void createHTTPPOSTRequest(JSONObject json, String updateFlag, String callback){
        
        // Access URL
        StringBuilder urlAppend = new StringBuilder();
        urlAppend.append("/objects/");
        // The path segment is the phone device address stored in CDServicePreferences, so samples
        // are posted under that device.
        urlAppend.append(CDServicePreferences.getInstance(mContext)
                .getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
        urlAppend.append("/samples");
        
        // Add query parameters.
        urlAppend.append("?idtype=deviceid");
        urlAppend.append("&clientid=");
        urlAppend.append("Y29ubmVjdGVkZXZpY2U6Y29ubmVjdGVkZXZpY2U=");
        urlAppend.append("&updateifexists=");
        urlAppend.append(updateFlag);
        urlAppend.append("]");
        
        StringEntity entity;
        try {
            // An encoding failure is only printed, and then no response is processed for the
            // entry.
            entity = new StringEntity(json.toString(),"UTF-8");
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");
            
            // The reply comes back as the Intent returned by sendHttpPost and is handled at once.
            Intent intent = HttpQueue.getInstance(mContext).sendHttpPost(urlAppend.toString(), entity, callback);
            
            processResponse(intent);
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
    }
    
    private void processResponse(Intent intent) {
        
        String action = intent.getAction();
        int httpStatusCode = intent.getExtras().getInt("com.connectedevice.httpQueue.extra.HTTP_STATUS_CODE");
        
        Log.d(TAG, String.format("action was %s", action));
        
        // The result starts as a generic error, and queue status 999 is mapped to a no-network
        // error instead.
        int result = RegManagerService.RESULT_OTHER_ERROR;
        if (httpStatusCode == 999) {
            result = RegManagerService.RESULT_NO_NETWORK_ERROR;
        }
        
        // Determine response action and http code.
        if (ACTION_PHONE_SAMPLE_RSP.equals(action) && httpStatusCode / 100 == 2)
        {
            // Sending was successful.
            Log.d(TAG, "Samples sent successfully");
            
            if(mDidSendDownload){
                CDServicePreferences.getInstance(mContext)
                        .putBoolean(CDServicePreferences.PrefKey.APP_VERSION_UPDATED, false);
            }
            
            result = RegManagerService.RESULT_OK;
        }
        
        // Entry finished.
        Intent i = new Intent(mContext, RegManagerService.class);
        i.setAction("com.connectedevice.RegManagerService.action.ENTRY_FINISHED");
        i.putExtra("com.connectedevice.RegManagerService.extra.ENTRY_ID", mEntryId);
        i.putExtra("com.connectedevice.RegManagerService.extra.RESULT", result);
        mContext.startService(i);
        
    }
}
