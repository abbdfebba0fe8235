package com.prinolix.watch.api.utilities;

/**
 * This class is used for store calibrated values.
 */
public class CalibratedValues {
    /**
     * X Min value.
     */
    private int XMin;
    /**
     * X Max value.
     */
    private int XMax;
    /**
     * Z Min Value.
     */
    private int ZMin;
    /**
     * Z Max Value.
     */
    private int ZMax;

    /**
     * This constructor create object of Calibrated values for given min and max values
     *
     * @param XMin min value of X
     * @param XMax max value of X
     * @param ZMin min value of Z
     * @param ZMax max value of Z
     */
    public CalibratedValues(int XMin, int XMax, int ZMin, int ZMax) {
        // Values are stored as given. Nothing checks that a min is at most its max. There are no
        // setters, so they cannot change afterwards.
        this.XMin = XMin;
        this.XMax = XMax;
        this.ZMin = ZMin;
        this.ZMax = ZMax;
    }

    /**
     * X Minimum value getter.
     *
     * @return X min value
     */
    public int getXMin() {
        return XMin;
    }

    /**
     * X Maximum value getter.
     *
     * @return Xmax value
     */
    public int getXMax() {
        return XMax;
    }

    /**
     * Z minimum value getter.
     *
     * @return Zmin value
     */
    public int getZMin() {
        return ZMin;
    }

    /**
     * Z maximum value getter.
     *
     * @return Zmax value
     */
    public int getZMax() {
        return ZMax;
    }

    @Override
    public String toString() {
        // Lists all four values in field order, for logging.
        return "CalibratedValues{" +
                "XMin=" + XMin +
                ", XMax=" + XMax +
                ", ZMin=" + ZMin +
                ", ZMax=" + ZMax +
                '}';
    }
}
