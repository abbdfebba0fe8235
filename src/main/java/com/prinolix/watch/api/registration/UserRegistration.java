/*
 * Registers a user with a server in one synchronous request chain and reports the outcome.
 * register parses the input and looks the user up with a GET. The response drives the next step: a
 * 404 leads to a create POST, and a 200 whose stored fields differ leads to an update PUT. Each
 * response goes back through processResponse, so the follow-up request and its handling run nested
 * inside the lookup's handling. Only the last step in the chain records the registration state,
 * sends a local broadcast and reports ENTRY_FINISHED to RegManagerService.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.user.CDUser;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistration {
    private static final String TAG = UserRegistration.class.getSimpleName();

    /**
     * Each of these is passed to HttpQueue as the callback and comes back as the response Intent's
     * action, which is how processResponse tells which step it is answering.
     */
    private static final String ACTION_CHECK_IF_EXIST_RSP = "com.connectedevice.UserReg.action.CHECK_IF_EXIST_RSP";
    private static final String ACTION_CREATE_USER_RSP = "com.connectedevice.UserReg.action.CREATE_USER_RSP";
    private static final String ACTION_UPDATE_USER_RSP = "com.connectedevice.UserReg.action.UPDATE_USER_RSP";

    private Context mContext;
    /**
     * The input JSON exactly as given to register; it is sent unchanged as the POST body when the
     * user has to be created.
     */
    private JSONObject mUserJson;
    /**
     * Parsed form of the same input; it supplies the username for the URLs and the fields compared
     * against the server's copy.
     */
    private CDUser mUser;
    /**
     * Echoed back to RegManagerService in the ENTRY_FINISHED request so the service knows which
     * queued entry finished.
     */
    private long mEntryId;
    
    public UserRegistration(Context context, long entryId) {
        mContext = context;
        mEntryId = entryId;
    }

    /**
     * mUser and mUserJson must both be set before the lookup starts, because the GET and PUT read
     * mUser and the POST reads mUserJson. If json isn't valid JSON, no request is sent and no
     * ENTRY_FINISHED report is made.
     */
    public void register(String json) {
        mUser = UserRegistrationBuilder.createUser(json);
        try {
            mUserJson = new JSONObject(json);
            checkIfExistsOnServer();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return;
    }
    
    private void checkIfExistsOnServer() {
        createHTTPGETRequest(ACTION_CHECK_IF_EXIST_RSP);
        return;
    }
    
    private void createUser() {
        // Only reached after the lookup answered 404; it passes 0 as updateifexists.
        createHTTPPOSTRequest(mUserJson, "0", ACTION_CREATE_USER_RSP);
        return;
    }
    
    private boolean updateUser(JSONObject serverJson) {
        // Compare server's JSON with input JSON
        Log.d(TAG, "RSP: " + serverJson.toString());
        // Returns null when every non-null name and phone field already matches the server, so no
        // PUT is sent.
        JSONObject updateJSON = UserRegistrationBuilder.updateUser(serverJson, mUser);
        
        // Update, if needed
        if (updateJSON != null) {
            Log.d(TAG, updateJSON.toString());
            createHTTPPUTRequest(updateJSON, ACTION_UPDATE_USER_RSP);    
            return true;
        }
        
        return false;
    }

    private void createHTTPGETRequest(String callback) {
        StringBuilder urlAppend = new StringBuilder();
        
        urlAppend.append("/users/");
        // Uri.encode keeps a username containing spaces, slashes or other reserved characters
        // inside one path segment.
        urlAppend.append(Uri.encode(mUser.getUserName()));
        urlAppend.append("?clientid=");
        urlAppend.append("Y29ubmVjdGVkZXZpY2U6Y29ubmVjdGVkZXZpY2U=");
        urlAppend.append("]");
        // sendHttpGet hands back the response Intent directly, and processResponse runs on it at
        // once, so any create or update request it triggers completes before this method returns.
        Intent intent = HttpQueue.getInstance(mContext).sendHttpGet(urlAppend.toString(), callback);
        processResponse(intent);
        
        return;
    }

    private void createHTTPPOSTRequest(JSONObject json, String updateExists, String callback) {
        StringBuilder urlAppend = new StringBuilder();

        // Build URL parameters
        urlAppend.append("/users");
        urlAppend.append("?updateifexists=");
        urlAppend.append(updateExists);
        urlAppend.append("&clientid=");
        urlAppend.append("Y29ubmVjdGVkZXZpY2U6Y29ubmVjdGVkZXZpY2U=");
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
        urlAppend.append("/users/");
        urlAppend.append(Uri.encode(mUser.getUserName()));
        urlAppend.append("?clientid=");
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

    private void processResponse(Intent intent) {
        String action = intent.getAction();
        // Bundle.getInt yields 0 when the extra is missing, and 0 matches no branch below, so it
        // ends as an unregistered entry with RESULT_OTHER_ERROR.
        int statusCode = intent.getExtras().getInt("com.connectedevice.httpQueue.extra.HTTP_STATUS_CODE");
        boolean userRegistered = false;
        
        Log.d(TAG, String.format("action was %s", action));
        Log.d(TAG, String.format("statusCode was %s", statusCode));

        if(ACTION_CHECK_IF_EXIST_RSP.equals(action)) {
            String jsonStr = intent.getExtras().getString("com.connectedevice.httpQueue.extra.HTTP_JSON");

            switch (statusCode) {
                case 200:
                    // User exists; update it if it differs
                    JSONObject jObject;
                    try {
                        jObject = new JSONObject(jsonStr);
                        // false means nothing differed, so the existing user counts as registered.
                        // true means the PUT was already sent and its nested processResponse has
                        // already broadcast and reported, so returning here avoids a second
                        // report.
                        if (updateUser(jObject) == false) {
                            userRegistered = true;
                        } else {
                            // The update response is handled separately. Exit.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 404:
                    // User doesn't exist in system yet. Create it
                    createUser();
                    // The POST's own processResponse call does the reporting, so this outer call
                    // must not.
                    return;
                // Any other lookup status, such as 500 or 999, falls through with userRegistered
                // false.
                default:
            }
        } else if (ACTION_CREATE_USER_RSP.equals(action)) {
            if (statusCode == 201) {
                Log.v(TAG, "user created successfully");
                userRegistered = true;                
            }
        } else if(ACTION_UPDATE_USER_RSP.equals(action)) {
            if (statusCode == 200) {
                Log.v(TAG, "user updated successfully");
                userRegistered = true;
            }
        }

        if (userRegistered == true) {
            // REG_STATE is written only on success; failure leaves whatever value was stored
            // before.
            CDServicePreferences.getInstance(mContext).putInt(CDServicePreferences.PrefKey.REG_STATE, CDServicePreferences.STATE_USER_IS_REG);
        }

        // Broadcast the registration result
        Intent regIntent = new Intent("com.prinolix.watch.api.registration.RegManager.UserRegistered");
        regIntent.putExtra("com.prinolix.watch.api.registration.RegManager.Result", userRegistered);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(regIntent);

        // Report the entry as finished
        Intent i = new Intent(mContext, RegManagerService.class);
        i.setAction("com.connectedevice.RegManagerService.action.ENTRY_FINISHED");
        i.putExtra("com.connectedevice.RegManagerService.extra.ENTRY_ID", mEntryId);
        // RESULT is chosen from the final status code alone, not from userRegistered. For example,
        // a 201 from the create or a 200 from the lookup or update maps to RESULT_OK, 999 maps to
        // the no-network error, and a 404 from the PUT maps to RESULT_OTHER_ERROR.
        if(statusCode == 999) {
            i.putExtra("com.connectedevice.RegManagerService.extra.RESULT", RegManagerService.RESULT_NO_NETWORK_ERROR);
        } else if ((statusCode == 200) || (statusCode == 201)){
            i.putExtra("com.connectedevice.RegManagerService.extra.RESULT", RegManagerService.RESULT_OK);
        } else {
            i.putExtra("com.connectedevice.RegManagerService.extra.RESULT", RegManagerService.RESULT_OTHER_ERROR);
        }
        if(userRegistered == false) {
            // Any unsuccessful pass asks the service to drop the entries associated with this one
            // as well.
            i.putExtra("com.connectedevice.RegManagerService.extra.DELETE_ASSOCIATED_ENTRIES", true);
        }
        mContext.startService(i);
        
        return;
    }
}
