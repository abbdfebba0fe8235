package com.prinolix.watch.api.utilities;

/**
 * This class holds calibration data.
 */
public class CalibrationData {

    /**
     * Variable for XMin0 (min value of X against angle 0)
     */
    private int XMin0;

    /**
     * Variable for  XMin180
     * (min value of X against angle 180)
     */
    private int XMin180;

    /**
     * Variable for  XMin360
     * (min value of X against angle 360)
     */
    private int XMin360;

    /**
     * Variable for  XMax90 (max value of X against angle 90)
     */
    private int XMax90;

    /**
     * Variable for  XMax270
     * (max value of X against angle 270)
     */
    private int XMax270;

    /**
     * Variable for  ZMax0 (max value of Z against angle 0)
     */
    private int ZMax0;

    /**
     * Variable for  ZMax180
     * (max value of Z against angle 180)
     */
    private int ZMax180;

    /**
     * Variable for  ZMax360
     * (max value of Z against angle 360)
     */
    private int ZMax360;

    /**
     * Variable for  ZMin90 (min value of Z against angle 90)
     */
    private int ZMin90;

    /**
     * Variable for  ZMin270
     * (min value of Z against angle 270)
     */
    private int ZMin270;

    /**
     * Variable for XMin value with respect to angle.
     */
    private int XMin;
    /**
     * Variable for XMax value with respect to angle.
     */
    private int XMax;
    /**
     * Variable for ZMin value with respect to angle.
     */
    private int ZMin;
    /**
     * Variable for ZMax value with respect to angle.
     */
    private int ZMax;

    /**
     * Getter for XMin0
     *
     * @return XMin0
     */
    public int getXMin0() {
        // All fourteen fields default to 0. A value that was never set reads the same as a
        // measured 0.
        return XMin0;
    }

    /**
     * Setter for XMin0
     *
     * @param XMin0 set XMin0
     */
    public void setXMin0(int XMin0) {
        // Setters store the value as given, with no range check against the other angles.
        this.XMin0 = XMin0;
    }

    /**
     * Getter for XMin180
     *
     * @return XMin180
     */
    public int getXMin180() {
        return XMin180;
    }

    /**
     * Setter for XMin180
     *
     * @param XMin180 set XMin180
     */
    public void setXMin180(int XMin180) {
        this.XMin180 = XMin180;
    }

    /**
     * Getter for XMin360
     *
     * @return XMin360
     */
    public int getXMin360() {
        return XMin360;
    }

    /**
     * Setter for XMin360
     *
     * @param XMin360 set XMin360
     */
    public void setXMin360(int XMin360) {
        this.XMin360 = XMin360;
    }


    /**
     * Getter for XMax90
     *
     * @return XMax90
     */
    public int getXMax90() {
        return XMax90;
    }

    /**
     * Setter for XMax90
     *
     * @param XMax90 set XMax90
     */
    public void setXMax90(int XMax90) {
        this.XMax90 = XMax90;
    }

    /**
     * Getter for XMax270
     *
     * @return XMax270
     */
    public int getXMax270() {
        return XMax270;
    }

    /**
     * Setter for XMax270
     *
     * @param XMax270 set XMax270
     */
    public void setXMax270(int XMax270) {
        this.XMax270 = XMax270;
    }

    /**
     * Getter for ZMax0
     *
     * @return ZMax0
     */
    public int getZMax0() {
        return ZMax0;
    }

    /**
     * Setter for ZMax0
     *
     * @param ZMax0 set ZMax0
     */
    public void setZMax0(int ZMax0) {
        this.ZMax0 = ZMax0;
    }

    /**
     * Getter for ZMax180
     *
     * @return ZMax180
     */
    public int getZMax180() {
        return ZMax180;
    }

    /**
     * Setter for ZMax180
     *
     * @param ZMax180 set ZMax180
     */
    public void setZMax180(int ZMax180) {
        this.ZMax180 = ZMax180;
    }

    /**
     * Getter for ZMax360
     *
     * @return  ZMax360
     */
    public int getZMax360() {
        return ZMax360;
    }

    /**
     * Setter for ZMax360
     *
     * @param ZMax360 set  ZMax360
     */
    public void setZMax360(int ZMax360) {
        this.ZMax360 = ZMax360;
    }


    /**
     * Getter for ZMin90
     *
     * @return ZMin90
     */
    public int getZMin90() {
        return ZMin90;
    }

    /**
     * Setter for  ZMin90
     *
     * @param ZMin90 set  ZMin90
     */
    public void setZMin90(int ZMin90) {
        this.ZMin90 = ZMin90;
    }

    /**
     * Getter for ZMin270
     *
     * @return ZMin270
     */
    public int getZMin270() {
        return ZMin270;
    }

    /**
     * Setter for  ZMin270
     *
     * @param ZMin270 set  ZMin270
     */
    public void setZMin270(int ZMin270) {
        this.ZMin270 = ZMin270;
    }

    /**
     * Getter for  XMin
     *
     * @return XMin
     */
    public int getXMin() {
        return XMin;
    }

    /**
     * Setter for  XMin
     *
     * @param XMin set  XMin
     */
    public void setXMin(int XMin) {
        // Nothing in this class derives XMin, XMax, ZMin or ZMax from the per-angle values.
        // Callers must set them, or they stay 0.
        this.XMin = XMin;
    }

    /**
     * Getter for XMax
     *
     * @return XMax
     */
    public int getXMax() {
        return XMax;
    }

    /**
     * Setter for XMax
     *
     * @param XMax set XMax
     */
    public void setXMax(int XMax) {
        this.XMax = XMax;
    }

    /**
     * Getter for ZMin
     *
     * @return ZMin
     */
    public int getZMin() {
        return ZMin;
    }

    /**
     * Setter for ZMin
     *
     * @param ZMin set ZMin
     */
    public void setZMin(int ZMin) {
        this.ZMin = ZMin;
    }

    /**
     * Getter for ZMax
     *
     * @return ZMax
     */
    public int getZMax() {
        return ZMax;
    }

    /**
     * Setter for ZMax
     *
     * @param ZMax set ZMax
     */
    public void setZMax(int ZMax) {
        this.ZMax = ZMax;
    }

    /**
     * Prints every field in declaration order: the ten per-angle values first, then the four
     * combined min and max values.
     */
    @Override
    public String toString() {
        return "CalibrationData{" +
                "XMin0=" + XMin0 +
                ", XMin180=" + XMin180 +
                ", XMin360=" + XMin360 +
                ", XMax90=" + XMax90 +
                ", XMax270=" + XMax270 +
                ", ZMax0=" + ZMax0 +
                ", ZMax180=" + ZMax180 +
                ", ZMax360=" + ZMax360 +
                ", ZMin90=" + ZMin90 +
                ", ZMin270=" + ZMin270 +
                ", XMin=" + XMin +
                ", XMax=" + XMax +
                ", ZMin=" + ZMin +
                ", ZMax=" + ZMax +
                '}';
    }
}
