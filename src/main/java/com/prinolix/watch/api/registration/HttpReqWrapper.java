/*
 * Holds one Apache HTTP request (GET, POST or PUT) together with a callback string, and records
 * which kind was given. A consumer reads getHttpType first and then calls the matching getter.
 */
package com.prinolix.watch.api.registration;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * Wrapper object to store a httpReq along with a callback action
 *
 */

public class HttpReqWrapper {

    /**
     * UNKNOWN marks a wrapper whose three request slots did not hold exactly one request.
     */
    protected enum HttpType {
        UNKNOWN,
        GET,
        POST,
        PUT
    }

    private HttpType httpType;
    private HttpGet httpGet;
    private HttpPost httpPost;
    private HttpPut httpPut;
    private String callback;


    protected HttpReqWrapper(HttpGet httpGet, HttpPost httpPost, HttpPut httpPut, String callback) {

        // A type is set only when exactly one request is non-null; no requests, or a GET plus a
        // POST, give UNKNOWN.
        if (httpGet != null && httpPost == null && httpPut == null)
            httpType = HttpType.GET;
        else if (httpGet == null && httpPost != null && httpPut == null)
            httpType = HttpType.POST;
        else if (httpGet == null && httpPost == null && httpPut != null)
            httpType = HttpType.PUT;
        else
            httpType = HttpType.UNKNOWN;

        // All three requests are stored as given, even for UNKNOWN.
        this.httpGet = httpGet;
        this.httpPost = httpPost;
        this.httpPut = httpPut;
        this.callback = callback;
    }


    protected HttpType getHttpType() {
        return httpType;
    }

    protected HttpGet getHttpGet() {
        return httpGet;
    }

    protected HttpPost getHttpPost() {
        return httpPost;
    }

    protected HttpPut getHttpPut() {
        return httpPut;
    }

    protected String getCallback() {
        return callback;
    }

}
