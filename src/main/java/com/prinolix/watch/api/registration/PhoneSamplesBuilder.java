/*
 * Collects an optional app version and a list of app event names, then builds a JSON document with
 * a "common" object and a "samples" array. PhoneSamples.send later posts that string. The common
 * part holds a timestamp and the current location. Each sample names its kind and wraps a value
 * object with the app name, a version and the phone device address from CDServicePreferences. The
 * static containsDownload method checks such a document for a download event.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneSamplesBuilder {

    private static final String TAG = PhoneSamplesBuilder.class.getSimpleName();

    // Private Members.
    private List<String> mAppEvents;
    private Context mContext;
    /**
     * Stays null until setAppVersion is given a non-null value; while it is null, no app_version
     * sample is built.
     */
    private String mAppVersion;
    
    // MARK: Public Methods.
    public PhoneSamplesBuilder(Context context){
        mContext = context;
        mAppVersion = null;
        mAppEvents = new ArrayList<String>();
    }
    
    // Setters.
    public void setAppVersion(String appVersion){
        mAppVersion = appVersion;
    }
    
    public void addAppEvent(String appEvent){
        mAppEvents.add(appEvent);
    }

    // JSON Builders.
    public String createJSON(){
        
        // Returns null when a top-level put fails. With no version and no events, the document
        // still comes back with an empty samples array.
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
    
    // MARK: Private Methods.
    // JSON Builders.
    private JSONObject getCommon(){
        
        JSONObject json = new JSONObject();
        try {
            // The location is read from the shared LocationService at build time, not when events
            // were added.
            json.put("timestamp", RegHelper.getTimestamp());
            json.put("latitude", LocationService.getInstance().getLatitude());
            json.put("longitude", LocationService.getInstance().getLongitude());
            json.put("elevation", LocationService.getInstance().getElevation());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return json;
    }
    
    private JSONArray getSamples(){
        
        // The version sample comes first, then one app_event per added name, each stamped with its
        // own timestamp when built. A failed put inside a sample is only printed, and the partly
        // filled object is still added.
        JSONArray samplesArray = new JSONArray();
        
        // App version update?
        if(mAppVersion != null){
            JSONObject versionJSON = new JSONObject();
            try {
                versionJSON.put("name", "app_version");
                versionJSON.put("value", getAppVersion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            samplesArray.put(versionJSON);
        }
        
        // App events.
        for(String appEvent : mAppEvents){
            JSONObject eventJSON = new JSONObject();
            try {
                eventJSON.put("name", "app_event");
                eventJSON.put("timestamp", RegHelper.getTimestamp());
                eventJSON.put("value", getAppEvent(appEvent));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            samplesArray.put(eventJSON);
        }
        
        return samplesArray;
    }
    
    private JSONObject getAppVersion(){
        
        JSONObject json = new JSONObject();
        try {
            json.put("app", RegHelper.getAppName(mContext));
            // This is the value passed to setAppVersion, unlike getAppEvent, which reports the
            // installed version from RegHelper.
            json.put("version", mAppVersion);
            json.put("bdaddr", null);
            json.put("phone_id", CDServicePreferences.getInstance(mContext)
                    .getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return json;
    }
    
    private JSONObject getAppEvent(String event){
        
        JSONObject json = new JSONObject();
        try {
            json.put("version", RegHelper.getAppVersion(mContext));
            json.put("app", RegHelper.getAppName(mContext));
            json.put("event", event);
            json.put("bdaddr", null);
            json.put("phone_id", CDServicePreferences.getInstance(mContext)
                    .getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return json;
    }
    
    
    /**
     * Returns true at the first sample named app_event whose value object has event "download",
     * for example samples [{"name":"app_event","value":{"event":"download"}}]. A missing samples
     * key gives false. A JSONException, such as a value that is not an object, is caught and ends
     * the scan with false, even if a later sample would match.
     */
    public static boolean containsDownload(JSONObject json){
        
        try {
            if(json.has("samples")){
                JSONArray samples = json.getJSONArray("samples");
                
                for(int i = 0; i < samples.length(); i++){
                    JSONObject sample = samples.getJSONObject(i);
                    if(sample.has("name") && sample.getString("name").equals("app_event")){
                        if(sample.has("value")){
                            JSONObject value = sample.getJSONObject("value");
                            if(value.has("event")){
                                String event = value.getString("event");
                                if(event.equals("download")){
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return false;
    }
}
