/*
 * Drive event for a road shock: adds a data file name and a shock level to the keys inherited from
 * DriveEvent.
 */
package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

/**
 * RoadShockEvent
 */
public class RoadShockEvent extends DriveEvent  {

    @SerializedName("datafile")
    private String datafile = null;

    @SerializedName("shock_level")
    private Integer shockLevel = null;

    public void setDatafile(String datafile) {
        this.datafile = datafile;
    }

    public void setShockLevel(Integer shockLevel) {
        this.shockLevel = shockLevel;
    }


}
