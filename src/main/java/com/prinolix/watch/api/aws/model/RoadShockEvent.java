package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

/**
 * RoadShockEvent
 */
public class RoadShockEvent extends DriveEvent  {

    @SerializedName("datafile")
    private String datafile = null;

    public void setDatafile(String datafile) {
        this.datafile = datafile;
    }


}
