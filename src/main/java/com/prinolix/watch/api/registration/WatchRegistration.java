/*
 * Registers a watch with a server, following the same synchronous lookup-then-create-or-update
 * chain as the user flow. The registration JSON held in mRegWatchJson supplies the device id for
 * every URL, the owner for comparison, and the whole body for creation. A 200 lookup with a
 * different owner sends a PUT, and a 404 sends a POST. Each response is handled by
 * processResponse, which runs nested inside the previous handling. Only the final step reports
 * ENTRY_FINISHED to RegManagerService; this flow writes no preference and sends no local
 * broadcast.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchRegistration {
    private static final String TAG = WatchRegistration.class.getSimpleName();

    /**
     * Passed to HttpQueue as callbacks and returned as the response Intent's action, letting
     * processResponse tell the lookup, create and update replies apart.
     */
    private static final String ACTION_CHECK_IF_EXIST_RSP = "com.connectedevice.WatchReg.action.CHECK_IF_EXIST_RSP";
    private static final String ACTION_CREATE_WATCH_RSP = "com.connectedevice.WatchReg.action.CREATE_WATCH_RSP";
    private static final String ACTION_UPDATE_WATCH_RSP = "com.connectedevice.WatchReg.action.UPDATE_WATCH_RSP";

    private Context mContext;
    private long mEntryId;
    /**
     * Shared by every request in the chain, so it must be set before the first one is sent.
     */
    private JSONObject mRegWatchJson;
    
    public WatchRegistration(Context context, long entryId) {
        mContext = context;
        mEntryId = entryId;
    }

    /**
     * Always returns true, whatever happened. Invalid JSON sends no request and makes no
     * ENTRY_FINISHED report, so the return value says nothing about the outcome.
     */
    public boolean register(String regWatchJson) {
        try {
            mRegWatchJson = new JSONObject(regWatchJson);
            Log.d(TAG, mRegWatchJson.toString());
            checkIfExistsOnServer();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return true;
    }

    private void checkIfExistsOnServer() {
        createHTTPGETRequest(ACTION_CHECK_IF_EXIST_RSP);
        
        return;
    }

    private void createWatch() {
        createHTTPPOSTRequest(mRegWatchJson, "0", ACTION_CREATE_WATCH_RSP);
        
        return;
    }


    /**
     * Returns true only when a PUT was sent; in that case the PUT's nested processResponse has
     * already reported the entry.
     */
    private boolean updateWatch(JSONObject serverJson) {
        // Compare server's JSON with input JSON
        Log.d(TAG, "RSP: " + serverJson.toString());
        
        boolean update = false;
        JSONObject updateJSON = new JSONObject();;
        
        try {
            // Owner
            String owner = WatchRegistrationBuilder.getOwner(mRegWatchJson);
            // A null owner in the registration JSON never causes an update. For example, owner
            // "abc" against a server owner "xyz" sends {"owner":"abc"}, while a matching owner
            // returns false and the watch counts as registered.
            if (owner != null) {
                if ((serverJson.has("owner") == false) ||
                        (owner.equals(serverJson.getString("owner")) == false)) {
                    updateJSON.put("owner", owner);
                    update = true;
                }
            }

            // Update, if needed
            if (update == true) {
                Log.d(TAG, updateJSON.toString());
                createHTTPPUTRequest(updateJSON, ACTION_UPDATE_WATCH_RSP);    
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return update;
    }

    private void createHTTPGETRequest(String callback) {
        StringBuilder urlAppend = new StringBuilder();
        
        // Build URL parameters
        urlAppend.append("/objects/");
        // The path segment is the device id taken from the registration JSON, sent with
        // idtype=deviceid; the PUT uses the same path and idtype, so it addresses the object this
        // lookup found.
        urlAppend.append(WatchRegistrationBuilder.getDeviceId(mRegWatchJson));
        urlAppend.append("?clientid=");
        urlAppend.append("Y29ubmVjdGVkZXZpY2U6Y29ubmVjdGVkZXZpY2U=");
        urlAppend.append("&");
        urlAppend.append("idtype");
        urlAppend.append("=");
        urlAppend.append("deviceid");
        urlAppend.append("&updateifexists=0");
        urlAppend.append("]");
        
        // The response Intent is returned synchronously and handled at once, so any create or
        // update it triggers finishes inside this call.
        Intent intent = HttpQueue.getInstance(mContext).sendHttpGet(urlAppend.toString(), callback);
        processResponse(intent);
        
        return;
    }

    private void createHTTPPOSTRequest(JSONObject json, String updateExists, String callback) {
        StringBuilder urlAppend = new StringBuilder();

        // Build URL parameters
        urlAppend.append("/objects");
        urlAppend.append("?clientid=");
        urlAppend.append("Y29ubmVjdGVkZXZpY2U6Y29ubmVjdGVkZXZpY2U=");
        urlAppend.append("&");
        urlAppend.append("updateifexists");
        urlAppend.append("=");
        urlAppend.append(updateExists);
        urlAppend.append("]");

        try {
            // Create entity (body)
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");
            Intent intent = HttpQueue.getInstance(mContext).sendHttpPost(urlAppend.toString(), entity, callback);
            processResponse(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        return;
    }

    private void createHTTPPUTRequest(JSONObject json, String callback) {
        StringBuilder urlAppend = new StringBuilder();

        // Build URL parameters
        urlAppend.append("/objects/");
        urlAppend.append(WatchRegistrationBuilder.getDeviceId(mRegWatchJson));
        urlAppend.append("?");
        urlAppend.append("idtype");
        urlAppend.append("=");
        urlAppend.append("deviceid");
        urlAppend.append("&clientid=");
        urlAppend.append("Y29ubmVjdGVkZXZpY2U6Y29ubmVjdGVkZXZpY2U=");
        urlAppend.append("]");

        try {
            // Create entity (body)
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");
            Intent intent = HttpQueue.getInstance(mContext).sendHttpPut(urlAppend.toString(), entity, callback);
            processResponse(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        return;
    }

    /**
     * Dispatches like the phone flow: result starts at 2 (unknown error), is set to 1 for status
     * 999 and to 0 by the success branches.
     */
    private void processResponse(Intent intent) {
        String action = intent.getAction();
        int statusCode = intent.getExtras().getInt("com.connectedevice.httpQueue.extra.HTTP_STATUS_CODE");
        boolean watchRegistered = false;
        // Tracked separately from the status code, so a 200 lookup counts as OK only when no
        // update was needed and the body parsed.
        int result = RegManagerService.RESULT_OTHER_ERROR;

        Log.d(TAG, String.format("action was %s", action));
        if(statusCode == 999) {
            // Set before dispatch; 999 matches none of the success branches below, so it always
            // survives to the report.
            result = RegManagerService.RESULT_NO_NETWORK_ERROR;
        }

        if(ACTION_CHECK_IF_EXIST_RSP.equals(action)) {
            String jsonStr = intent.getExtras().getString("com.connectedevice.httpQueue.extra.HTTP_JSON");

            switch (statusCode) {
                case 200:
                    // Watch exists; update it if it differs
                    JSONObject jObject;
                    try {
                        jObject = new JSONObject(jsonStr);
                        if (updateWatch(jObject) == false) {
                            watchRegistered = true;
                            result = RegManagerService.RESULT_OK;
                        } else {
                            // The update response is handled separately. Exit.
                            return;
                        }
                    } catch (JSONException e) {
                        // A malformed lookup body leaves watchRegistered false and result 2.
                        e.printStackTrace();
                    }
                    break;
                case 404:
                    // Watch doesn't exist in system yet. Create it
                    createWatch();
                    // The POST's nested processResponse reports the entry, so this outer call
                    // returns without reporting.
                    return;
                // Other lookup statuses keep watchRegistered false and are reported with whichever
                // result was set above.
                default:
            }
        } else if (ACTION_CREATE_WATCH_RSP.equals(action)) {
            if (statusCode == 201) {
                Log.v(TAG, "watch created successfully");
                watchRegistered = true;
                result = RegManagerService.RESULT_OK;
            }
        } else if(ACTION_UPDATE_WATCH_RSP.equals(action)) {
            if (statusCode == 200) {
                Log.v(TAG, "watch updated successfully");
                 watchRegistered = true;
                 result = RegManagerService.RESULT_OK;
            }
        }

        // Report the entry as finished
        Intent i = new Intent(mContext, RegManagerService.class);
        i.setAction("com.connectedevice.RegManagerService.action.ENTRY_FINISHED");
        i.putExtra("com.connectedevice.RegManagerService.extra.ENTRY_ID", mEntryId);
        i.putExtra("com.connectedevice.RegManagerService.extra.RESULT", result);
        if(watchRegistered == false) {
            // A failed pass also asks the service to drop the entries associated with this one.
            i.putExtra("com.connectedevice.RegManagerService.extra.DELETE_ASSOCIATED_ENTRIES", true);
        }
        mContext.startService(i);
        
        return;
    }    
}
