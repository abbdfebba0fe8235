/*
 * Plain data holder for one drive tile: two int ids plus start time, end time, distance and two
 * average angle bias values, all kept as strings exactly as given, with no parsing, validation or
 * unit conversion. The constructor sets every field, and each field has a getter and setter that
 * read or overwrite it directly.
 */
package com.prinolix.watch.api.user;

/**
 * Drive tile data
 */

public class DriveTile {

    private int id;
    private int driveId;
    private String startTime;
    private String endTime;
    private String distance;
    private String avgAngleBias;
    /**
     * Like the other string fields here, it is stored as passed in, so its format is whatever the
     * producer of the tile supplied.
     */
    private String calAvgAngleBias;

    public DriveTile(int id, int driveId, String startTime, String endTime, String distance, String avgAngleBias, String calAvgAngleBias) {
        this.id = id;
        this.driveId = driveId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.distance = distance;
        this.avgAngleBias = avgAngleBias;
        this.calAvgAngleBias = calAvgAngleBias;
    }

    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDriveId() {
        return driveId;
    }

    public void setDriveId(int driveId) {
        this.driveId = driveId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getAvgAngleBias() {
        return avgAngleBias;
    }

    public void setAvgAngleBias(String avgAngleBias) {
        this.avgAngleBias = avgAngleBias;
    }

    public String getCalAvgAngleBias() {
        return calAvgAngleBias;
    }

    public void setCalAvgAngleBias(String calAvgAngleBias) {
        this.calAvgAngleBias = calAvgAngleBias;
    }

    /**
     * String fields are wrapped in single quotes and ints are printed bare, so a null string shows
     * as 'null'.
     */
    @Override
    public String toString() {
        return "DriveTile{" +
                "id=" + id +
                ", driveId=" + driveId +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", distance='" + distance + '\'' +
                ", avgAngleBias='" + avgAngleBias + '\'' +
                ", calAvgAngleBias='" + calAvgAngleBias + '\'' +
                '}';
    }
}
