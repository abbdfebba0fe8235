/*
 * Gson data holder for a calibration drive event with x, y, z and roll offsets under snake_case
 * keys; as a DriveEvent it can go into the event lists TripManager collects.
 */
package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

/**
 * CalibrationEvent
 */
public class CalibrationEvent extends DriveEvent  {

    /**
     * Boxed Integer, so a missing offset is null, not 0; a default Gson instance omits null
     * offsets.
     */
    @SerializedName("cal_x_offset")
    private Integer calXOffset = null;

    @SerializedName("cal_y_offset")
    private Integer calYOffset = null;

    @SerializedName("cal_z_offset")
    private Integer calZOffset = null;

    /**
     * Integer like the axis offsets; no range or unit is checked here.
     */
    @SerializedName("cal_roll_offset")
    private Integer calRollOffset = null;

    /**
     * Get calXOffset
     * @return calXOffset
     **/
    public Integer getCalXOffset() {
        return calXOffset;
    }

    public void setCalXOffset(Integer calXOffset) {
        this.calXOffset = calXOffset;
    }

    /**
     * Get calYOffset
     * @return calYOffset
     **/
    public Integer getCalYOffset() {
        return calYOffset;
    }

    public void setCalYOffset(Integer calYOffset) {
        this.calYOffset = calYOffset;
    }

    /**
     * Get calZOffset
     * @return calZOffset
     **/
    public Integer getCalZOffset() {
        return calZOffset;
    }

    public void setCalZOffset(Integer calZOffset) {
        this.calZOffset = calZOffset;
    }

    /**
     * Get calRollOffset
     * @return calRollOffset
     **/
    public Integer getCalRollOffset() {
        // Null when cal_roll_offset was absent; check before unboxing.
        return calRollOffset;
    }

    public void setCalRollOffset(Integer calRollOffset) {
        this.calRollOffset = calRollOffset;
    }


}
