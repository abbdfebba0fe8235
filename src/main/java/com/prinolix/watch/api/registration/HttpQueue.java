/*
 * Builds a GET, POST or PUT from a path suffix and runs it synchronously on a fresh
 * DefaultHttpClient. The status code and body text are packed into an Intent for the caller to
 * deliver. The URL is made from a base URL, the port chosen by the PORT_NUMBER_INDEX preference
 * and the suffix, then passed through Util.serverUrl. An IOException does not reach the caller: it
 * leaves the status at NO_CONNECTION and the body null. The single instance keeps the Context from
 * the first getInstance call.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.utilities.BuildConfig;
import com.prinolix.watch.api.utilities.Util;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Sends the registration requests to the server. Each call blocks until the reply is in and
 * returns it as an Intent whose action is the caller's callback action.
 */
public class HttpQueue {

    private static final String TAG = HttpQueue.class.getSimpleName();

    /**
     * Extra keys of the returned Intent: an int status and a String body that may be null.
     */
    private static final String EXTRA_HTTP_STATUS_CODE = "com.connectedevice.httpQueue.extra.HTTP_STATUS_CODE";
    private static final String EXTRA_HTTP_JSON = "com.connectedevice.httpQueue.extra.HTTP_JSON";

    /** Status reported when no reply arrives. */
    private static final int NO_CONNECTION = 999;

    /** Server ports, selected by the PORT_NUMBER_INDEX preference. */
    private static final int[] PORTS = {443, 8443, 443};

    /**
     * Created lazily under the class lock in getInstance; the contexts passed on later calls are
     * ignored.
     */
    private static HttpQueue sInstance = null;

    private Context mContext;

    private HttpQueue(Context context) {
        mContext = context;
    }

    public static synchronized HttpQueue getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HttpQueue(context);
        }
        return sInstance;
    }

    public Intent sendHttpGet(String urlAppend, String callbackAction) {
        // GET carries no body; the wrapper is given only the request that matches the method, and
        // the other slots stay null.
        return send(new HttpReqWrapper(new HttpGet(getUrl(urlAppend)), null, null, callbackAction));
    }

    public Intent sendHttpPost(String urlAppend, StringEntity body, String callbackAction) {
        HttpPost post = new HttpPost(getUrl(urlAppend));
        post.setEntity(body);
        return send(new HttpReqWrapper(null, post, null, callbackAction));
    }

    public Intent sendHttpPut(String urlAppend, StringEntity body, String callbackAction) {
        HttpPut put = new HttpPut(getUrl(urlAppend));
        put.setEntity(body);
        return send(new HttpReqWrapper(null, null, put, callbackAction));
    }

    /**
     * Base URL, port and urlAppend without its closing "]".
     */
    private String getUrl(String urlAppend) {
        // The stored index must be 0 to 2, or the array lookup throws; index 1 gives 8443, and 0
        // or 2 give 443.
        int port = PORTS[CDServicePreferences.getInstance(mContext).getInt(CDServicePreferences.PrefKey.PORT_NUMBER_INDEX)];
        // substring drops the last character of urlAppend whatever it is, so "/users]" becomes
        // "/users", and an empty urlAppend throws StringIndexOutOfBoundsException.
        return Util.serverUrl(BuildConfig.MNUBO_BASE_URL + port + urlAppend.substring(0, urlAppend.length() - 1));
    }

    private Intent send(HttpReqWrapper request) {
        HttpUriRequest httpRequest;
        switch (request.getHttpType()) {
            case GET:
                httpRequest = request.getHttpGet();
                break;
            case POST:
                httpRequest = request.getHttpPost();
                break;
            // Any type other than GET or POST is sent as the PUT request.
            default:
                httpRequest = request.getHttpPut();
                break;
        }

        // These values stay as they are when execute fails: status 999 and no body.
        int status = NO_CONNECTION;
        String json = null;
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(httpRequest);
            status = response.getStatusLine().getStatusCode();
            // A reply without an entity also leaves json null, so a null body does not by itself
            // mean the request failed.
            if (response.getEntity() != null) {
                json = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (IOException e) {
            Log.e(TAG, String.format("%s %s failed: %s", httpRequest.getMethod(), httpRequest.getURI(), e));
        } finally {
            // Runs on every path, so each call releases the connections of its own client.
            client.getConnectionManager().shutdown();
        }
        Log.d(TAG, String.format("%s %s -> %d", httpRequest.getMethod(), httpRequest.getURI(), status));

        // The callback string becomes the Intent action, so the caller can route this reply by
        // action.
        Intent intent = new Intent(request.getCallback());
        intent.putExtra(EXTRA_HTTP_STATUS_CODE, status);
        intent.putExtra(EXTRA_HTTP_JSON, json);
        return intent;
    }
}
