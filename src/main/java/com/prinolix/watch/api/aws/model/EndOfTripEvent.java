/*
 * Drive event sent when a trip ends. It adds distance and counts of acceleration, deceleration,
 * shocks and hard driving to the inherited keys. Like its base, it is write-only and leaves null
 * fields out of the JSON under Gson's defaults.
 */
package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

/**
 * EndOfTripEvent
 */
public class EndOfTripEvent extends DriveEvent  {

    /**
     * Written under "meters_traveled", an Integer that stays null until set.
     */
    @SerializedName("meters_traveled")
    private Integer metersTraveled = null;

    @SerializedName("accel")
    private Integer accel = null;

    @SerializedName("decel")
    private Integer decel = null;

    @SerializedName("shocks")
    private Integer shocks = null;

    @SerializedName("hard_drive")
    private Integer hardDrive = null;

    public void setMetersTraveled(Integer metersTraveled) {
        this.metersTraveled = metersTraveled;
    }

    public void setAccel(Integer accel) {
        this.accel = accel;
    }

    public void setDecel(Integer decel) {
        this.decel = decel;
    }

    public void setShocks(Integer shocks) {
        this.shocks = shocks;
    }

    public void setHardDrive(Integer hardDrive) {
        this.hardDrive = hardDrive;
    }


}
