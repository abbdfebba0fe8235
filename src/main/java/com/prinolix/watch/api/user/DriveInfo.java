/*
 * Holds one point's values, fixed at construction and read through getters only. Position, time
 * and distance are kept as the strings they were given, with no parsing, while hardDrive and
 * roadShock are ints.
 */
package com.prinolix.watch.api.user;

/**
 * One stored point of a drive.
 */
public class DriveInfo {

    private int id;
    private int driveId;
    private String latitude;
    private String longitude;
    private String currentTime;
    private String distance;
    private int hardDrive;
    private int roadShock;

    /**
     * Two ints, then four Strings, then two ints: a swap within one group still compiles, so the
     * arguments must follow the field order.
     */
    public DriveInfo(int id, int driveId, String latitude, String longitude, String currentTime, String distance, int hardDrive, int roadShock) {
        this.id = id;
        this.driveId = driveId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.currentTime = currentTime;
        this.distance = distance;
        this.hardDrive = hardDrive;
        this.roadShock = roadShock;
    }

    public int getId() {
        return id;
    }

    public int getDriveId() {
        return driveId;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public String getDistance() {
        return distance;
    }

    public int getHardDrive() {
        return hardDrive;
    }

    public int getRoadShock() {
        return roadShock;
    }
}
