/*
 * Gson data holder for a drive event with start and end speeds and a data file name, under
 * snake_case JSON keys; as a DriveEvent it can go into the event lists TripManager collects.
 */
package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * AccelDecelEvent
 */
public class AccelDecelEvent extends DriveEvent  {

    /**
     * BigDecimal keeps decimal speeds exactly; a field left null is left out by a default Gson
     * instance, such as the one TripManager uses.
     */
    @SerializedName("speed_start")
    private BigDecimal speedStart = null;

    @SerializedName("speed_end")
    private BigDecimal speedEnd = null;

    @SerializedName("datafile")
    private String datafile = null;

    /**
     * Get speedStart
     * @return speedStart
     **/
    public BigDecimal getSpeedStart() {
        return speedStart;
    }

    public void setSpeedStart(BigDecimal speedStart) {
        this.speedStart = speedStart;
    }

    /**
     * Get speedEnd
     * @return speedEnd
     **/
    public BigDecimal getSpeedEnd() {
        return speedEnd;
    }

    public void setSpeedEnd(BigDecimal speedEnd) {
        this.speedEnd = speedEnd;
    }

    /**
     * Get datafile
     * @return datafile
     **/
    public String getDatafile() {
        return datafile;
    }

    public void setDatafile(String datafile) {
        this.datafile = datafile;
    }


}
