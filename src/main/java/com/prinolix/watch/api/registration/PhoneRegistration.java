package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Internal class which sends JSON strings for smartphone registration to server.
 */
public class PhoneRegistration {

    private static final String TAG = PhoneRegistration.class.getSimpleName();

    // callback actions for HttpQueue requests
    private static final String ACTION_CHECK_IF_EXIST_RSP = "com.connectedevice.PhoneReg.action.CHECK_IF_EXIST_RSP";
    private static final String ACTION_CREATE_PHONE_RSP = "com.connectedevice.PhoneReg.action.CREATE_PHONE_RSP";
    private static final String ACTION_UPDATE_PHONE_RSP = "com.connectedevice.PhoneReg.action.UPDATE_PHONE_RSP";


    private Context mContext;
    private JSONObject mRegPhoneJson;
    private long mEntryId;

    /**
     * Constructor
     * 
     * @param context Context
     * @param entryId id of the registration entry
     */
    public PhoneRegistration(Context context, long entryId) {


        mContext = context;
        mEntryId = entryId;
    }


    /**
     * register PhoneObject with a JSON string containing data for phone registration
     * 
     * @param regPhoneJson JSON string containing data for phone registration
     */
    public void register(String regPhoneJson) {

        try {

            // Invalid JSON is only printed. No request is sent and no result reaches
            // RegManagerService for this entry.
            mRegPhoneJson = new JSONObject(regPhoneJson);
            Log.d(TAG, mRegPhoneJson.toString());

            checkIfExistsOnServer();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * send http get request to check whether the phone exists on the server
     */
    private void checkIfExistsOnServer() {

        // Registration starts with this lookup. A 200 may lead to a PUT, and a 404 leads to a
        // POST.
        createHTTPGETRequest(ACTION_CHECK_IF_EXIST_RSP);
    }

    /**
     * send http post request to create the phone on the server
     */
    private void createPhone() {

        // "0" tells the server not to update an existing phone; updates go through the separate
        // PUT path.
        createHTTPPOSTRequest(mRegPhoneJson, "0", ACTION_CREATE_PHONE_RSP);
    }

    /**
     * send http put request if the phone on the server needs updating
     *
     * @return true if an update request was sent
     */
    private boolean updatePhone(JSONObject phoneJson) {
        boolean result = false;
        Log.d(TAG, "RSP: " + phoneJson.toString());
        // A null result means nothing differs, so no PUT is sent and the caller treats the phone
        // as registered.
        JSONObject updatePhoneJson = PhoneRegistrationBuilder.updatePhone(mContext, phoneJson);

        if (updatePhoneJson != null) {
            Log.d(TAG, updatePhoneJson.toString());
            createHTTPPUTRequest(updatePhoneJson, ACTION_UPDATE_PHONE_RSP);
            result = true;
        }

        return result;
    }

    /**
     * Create url for HTTP GET requests and call http get request of HttpQueue
     * 
     * @param callback callback action
     */
    private void createHTTPGETRequest(String callback) {

        StringBuilder urlAppend = new StringBuilder();

        urlAppend.append("/objects/");
        urlAppend.append(CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
        urlAppend.append("?idtype=deviceid");
        urlAppend.append("&clientid=");
        urlAppend.append("Y29ubmVjdGVkZXZpY2U6Y29ubmVjdGVkZXZpY2U=");
        urlAppend.append("]");

        // The returned intent is handled as the response right away, so the follow-up POST or PUT
        // and its report run nested inside this call.
        Intent intent = HttpQueue.getInstance(mContext).sendHttpGet(urlAppend.toString(), callback);


        // todo: sanity check of intents


        processResponse(intent);
    }

    /**
     * Create url for HTTP POST requests and call http post request of HttpQueue
     * 
     * @param json json request
     * @param updateFlag indicates whether to update phone if it already exist on server
     * @param callback callback action
     */
    private void createHTTPPOSTRequest(JSONObject json, String updateFlag, String callback) {

        StringBuilder urlAppend = new StringBuilder();

        urlAppend.append("/objects");
        urlAppend.append("?clientid=");
        urlAppend.append("Y29ubmVjdGVkZXZpY2U6Y29ubmVjdGVkZXZpY2U=");
        urlAppend.append("&updateifexists=" + updateFlag);
        urlAppend.append("]");

        try {
            // The body is encoded as UTF-8 and labelled with the same charset, so non-ASCII owner
            // names survive.
            StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
            stringEntity.setContentEncoding("UTF-8");
            stringEntity.setContentType("application/json");

            Intent intent = HttpQueue.getInstance(mContext).sendHttpPost(urlAppend.toString(), stringEntity, callback);


            // todo: sanity check of intents


            processResponse(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Create url for HTTP PUT requests and call http put request of HttpQueue
     * 
     * @param json json request
     * @param callback callback action
     */
    private void createHTTPPUTRequest(JSONObject json, String callback) {

        StringBuilder urlAppend = new StringBuilder();

        urlAppend.append("/objects/");
        urlAppend.append(CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
        urlAppend.append("?idtype=deviceid");
        urlAppend.append("&clientid=");
        urlAppend.append("Y29ubmVjdGVkZXZpY2U6Y29ubmVjdGVkZXZpY2U=");
        urlAppend.append("]");

        try {
            StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
            stringEntity.setContentEncoding("UTF-8");
            stringEntity.setContentType("application/json");

            Intent intent = HttpQueue.getInstance(mContext).sendHttpPut(urlAppend.toString(), stringEntity, callback);


            // todo: sanity check of intents


            processResponse(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Process the response intents returned by HttpQueue
     * 
     * @param intent response intent
     */
    private void processResponse(Intent intent) {

        String action = intent.getAction();
        String json = null;
        boolean phoneRegistered = false;

        // distinguish if an entry of phone reg queue was processed successfully or not
        // 0 = success
        // 1 = failed due internet error
        // 2 = failed with an unknown error
        int result = RegManagerService.RESULT_OTHER_ERROR;

        // 999 is this queue's marker for an internet error; every other value is an HTTP status.
        int httpCode = intent.getExtras().getInt("com.connectedevice.httpQueue.extra.HTTP_STATUS_CODE");

        Log.d(TAG, String.format("action was %s", action));

        // 999 marks an internet error
        if (httpCode == 999) {
            result = RegManagerService.RESULT_NO_NETWORK_ERROR;
        }

        if (ACTION_CHECK_IF_EXIST_RSP.equals(action)) {
            json = intent.getExtras().getString("com.connectedevice.httpQueue.extra.HTTP_JSON");

            // Status codes other than 200 and 404 leave result at 2, or at 1 for 999, and are
            // reported as failures.
            switch (httpCode) {
            // if phone exists on server update it if there are some differences
            case HttpURLConnection.HTTP_OK:
                try {
                    JSONObject phoneJson = new JSONObject(json);
                    // When a PUT was sent, its nested processResponse() call has already reported
                    // the entry. Returning here prevents a second ENTRY_FINISHED for the same id.
                    // A reply that fails to parse falls through and is reported as a failure.
                    if (!updatePhone(phoneJson)) {
                        phoneRegistered = true;
                        result = RegManagerService.RESULT_OK;
                    } else {
                        // phone was updated with a PUT request whose response has already been processed
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // if phone was not found on server create the phone on server
            case HttpURLConnection.HTTP_NOT_FOUND:
                // createPhone() reports the entry through its own processResponse() call, so this
                // path returns before reporting a second time.
                createPhone();
                // the response of the POST request has already been processed
                return;
            }
        } else if (ACTION_CREATE_PHONE_RSP.equals(action)) {
            if (httpCode == HttpURLConnection.HTTP_CREATED) {
                Log.v(TAG, "phone created successfully");
                phoneRegistered = true;
                result = RegManagerService.RESULT_OK;
            }
        } else if (ACTION_UPDATE_PHONE_RSP.equals(action)) {
            if (httpCode == HttpURLConnection.HTTP_OK) {
                Log.v(TAG, "phone updated successfully");
                phoneRegistered = true;
                result = RegManagerService.RESULT_OK;
            }
        }

        // report the result of this entry to RegManagerService
        Intent i = new Intent(mContext, RegManagerService.class);
        i.setAction("com.connectedevice.RegManagerService.action.ENTRY_FINISHED");
        i.putExtra("com.connectedevice.RegManagerService.extra.ENTRY_ID", mEntryId);
        i.putExtra("com.connectedevice.RegManagerService.extra.RESULT", result);
        // Any outcome other than a registered phone also asks RegManagerService to drop the
        // entries linked to this one.
        if (!phoneRegistered) {
            i.putExtra("com.connectedevice.RegManagerService.extra.DELETE_ASSOCIATED_ENTRIES", true);
        }
        mContext.startService(i);

    }
}
