/*
 * One GPS log line. Apart from the time, every value stays as the string that was written to the
 * log file, so callers parse the coordinates, speed and bearing themselves.
 */
package com.prinolix.watch.api.domain;

/**
 * One GPS log line; values are kept as the strings written to the log file.
 */
public class GPSLog {

    private long time;
    private String driveStatus;
    private String lat;
    private String lng;
    private String accuracy;
    private String speed;
    private String bearing;
    /**
     * Kept as text, not as a boolean, matching the log file's representation.
     */
    private String isStraight;

    /**
     * time is a boxed Long stored in a long field, so passing null throws NullPointerException on
     * unboxing.
     */
    public GPSLog(Long time, String driveStatus, String lat, String lng, String accuracy, String speed, String bearing, String isStraight) {
        this.time = time;
        this.driveStatus = driveStatus;
        this.lat = lat;
        this.lng = lng;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
        this.isStraight = isStraight;
    }

    public long getTime() {
        return time;
    }

    public String getDriveStatus() {
        return driveStatus;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public String getSpeed() {
        return speed;
    }

    public String getBearing() {
        return bearing;
    }

    public String getIsStraight() {
        return isStraight;
    }
}
