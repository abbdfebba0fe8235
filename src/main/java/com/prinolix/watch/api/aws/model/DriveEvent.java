/*
 * Base JSON shape of a drive event: type, trip id, time, position, speed, heading, altitude and
 * GPS fix, each under its snake_case key. Subclasses add their own keys, and Gson writes the
 * inherited fields next to them. Every field starts as null and is set through a setter. With
 * Gson's default settings, a field that is still null is left out of the JSON.
 */
package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * DriveEvent
 */
public class DriveEvent  {

    @SerializedName("type")
    private String type = null;

    /**
     * The trip id is the only field with a getter, so it is the only value code can read back from
     * an event.
     */
    @SerializedName("trip_id")
    private String tripId = null;

    @SerializedName("unix_time")
    private Integer unixTime = null;

    /**
     * BigDecimal keeps the exact decimal digits of the coordinates, speed and heading in the JSON
     * instead of a binary double.
     */
    @SerializedName("latitude")
    private BigDecimal latitude = null;

    @SerializedName("longitude")
    private BigDecimal longitude = null;

    @SerializedName("speed")
    private BigDecimal speed = null;

    @SerializedName("heading")
    private BigDecimal heading = null;

    @SerializedName("altitude")
    private Integer altitude = null;

    @SerializedName("gps_fix")
    private Integer gpsFix = null;

    public void setType(String type) {
        this.type = type;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public void setUnixTime(Integer unixTime) {
        this.unixTime = unixTime;
    }

    public void setLatitude(BigDecimal latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(BigDecimal longitude) {
        this.longitude = longitude;
    }

    public void setSpeed(BigDecimal speed) {
        this.speed = speed;
    }

    public void setHeading(BigDecimal heading) {
        this.heading = heading;
    }

    public void setAltitude(Integer altitude) {
        this.altitude = altitude;
    }

    public void setGpsFix(Integer gpsFix) {
        this.gpsFix = gpsFix;
    }


}
