package com.prinolix.watch.api.utilities;

/**
 * Values computed for one report sample: roll angle of X and the Y and Z event values.
 */
public class ReportCalculations {

    private double rollX;
    private double sdY;
    private double sdZ;

    public double getRollX() {
        return rollX;
    }

    public void setRollX(double rollX) {
        this.rollX = rollX;
    }

    public double getSdY() {
        return sdY;
    }

    public void setSdY(double sdY) {
        this.sdY = sdY;
    }

    public double getSdZ() {
        return sdZ;
    }

    public void setSdZ(double sdZ) {
        this.sdZ = sdZ;
    }
}
