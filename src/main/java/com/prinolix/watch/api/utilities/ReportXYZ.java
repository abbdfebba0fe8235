package com.prinolix.watch.api.utilities;

/**
 * One accelerometer sample: the raw x, y and z values of a report.
 */
public class ReportXYZ {

    private int x;
    private int y;
    private int z;

    public ReportXYZ(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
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
}
