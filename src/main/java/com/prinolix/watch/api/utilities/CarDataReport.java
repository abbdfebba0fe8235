/*
 * Records one car sensor sample: integer x, y, z readings, the mv and sd values for each axis, and
 * roll, pitch and yaw. The object stamps its own creation time and is read-only after
 * construction.
 */
package com.prinolix.watch.api.utilities;

public class CarDataReport {

    /**
     * Wall-clock milliseconds at construction, not the time the sample was taken on the device.
     */
    long time;
    int reportId;
    int x;
    int y;
    int z;
    double mvX;
    double mvY;
    double mvZ;
    double sdX;
    double sdY;
    double sdZ;
    /**
     * Roll is a double while pitch and yaw are ints, so only roll keeps a fractional part.
     */
    double roll;
    int pitch;
    int yaw;

    public CarDataReport(int reportId, int x, int y, int z,
                         double mvX, double mvY, double mvZ,
                         double sdX, double sdY, double sdZ,
                         double roll, int pitch, int yaw) {
        this.reportId = reportId;
        // The time comes from System.currentTimeMillis inside the constructor, so two reports
        // built from the same data moments apart differ in time.
        this.time = System.currentTimeMillis();
        this.x = x;
        this.y = y;
        this.z = z;
        this.mvX = mvX;
        this.mvY = mvY;
        this.mvZ = mvZ;
        this.sdX = sdX;
        this.sdY = sdY;
        this.sdZ = sdZ;
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
    }

    public long getTime() {
        return time;
    }

    public int getReportId() {
        return reportId;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public double getMvX() {
        return mvX;
    }

    public double getMvY() {
        return mvY;
    }

    public double getMvZ() {
        return mvZ;
    }

    public double getSdX() {
        return sdX;
    }

    public double getSdY() {
        return sdY;
    }

    public double getSdZ() {
        return sdZ;
    }

    public double getRoll() {
        return roll;
    }

    public int getPitch() {
        return pitch;
    }

    public int getYaw() {
        return yaw;
    }

    @Override
    public String toString() {
        // Lists every field, time first, so logged reports can be compared value by value.
        return "CarDataReport{" +
                "time=" + time +
                ", reportId=" + reportId +
                ", x=" + x +
                ", y=" + y +
                ", z=" + z +
                ", mvX=" + mvX +
                ", mvY=" + mvY +
                ", mvZ=" + mvZ +
                ", sdX=" + sdX +
                ", sdY=" + sdY +
                ", sdZ=" + sdZ +
                ", roll=" + roll +
                ", pitch=" + pitch +
                ", yaw=" + yaw +
                '}';
    }
}
