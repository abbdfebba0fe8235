/*
 * Drive event for hard driving: adds a data file name and a driving level to the keys inherited
 * from DriveEvent.
 */
package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

/**
 * HardDrivingEvent
 */
public class HardDrivingEvent extends DriveEvent  {

    @SerializedName("datafile")
    private String datafile = null;

    @SerializedName("driving_level")
    private Integer drivingLevel = null;

    public void setDatafile(String datafile) {
        this.datafile = datafile;
    }

    public void setDrivingLevel(Integer drivingLevel) {
        this.drivingLevel = drivingLevel;
    }


}
