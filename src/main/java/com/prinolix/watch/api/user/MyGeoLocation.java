/*
 * Pairs a latitude and a longitude fixed at construction; both stay strings and are never parsed.
 */
package com.prinolix.watch.api.user;

/**
 * A latitude/longitude pair as strings.
 */
public class MyGeoLocation {

    private String lat;
    private String lng;

    public MyGeoLocation(String lat, String lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }
}
