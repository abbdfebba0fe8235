package com.prinolix.watch.api.utilities;

import com.prinolix.watch.api.CDEnums;

/**
 * This class store the carfit event's info like, event value etc.
 */
public class CarfitEventDetail {

    /**
     * Enum value of carfit event.
     */
    CDEnums.CarfitEvent carfitEvent;

    /**
     * Carfit Event value.
     */
    double value;

    /**
     * Carfit Event Calibration value.
     */
    double calibratedValue;

    /**
     * Carfit Event Average value.
     */
    double avgValue;

    /**
     * Carfit Event Average Calibration value.
     */
    double avgCalibratedValue;

    /**
     * Carfit Event shock count.
     */

    int count = 0;

    /**
     * Constructor of CarfitEventDetail with event and shock count.
     *
     * @param carfitEvent Carfit event enum value
     * @param value       Event value
     * @param count       shock count
     */
    public CarfitEventDetail(CDEnums.CarfitEvent carfitEvent, double value, int count) {
        // Only this constructor sets count. The others leave it at 0, and they leave any value
        // they do not take at 0.0.
        this.carfitEvent = carfitEvent;
        this.value = value;
        this.count = count;
    }

    /**
     * Constructor of CarfitEventDetail with event type and it's value.
     *
     * @param carfitEvent Carfit event enum value
     * @param value       Event value
     */
    public CarfitEventDetail(CDEnums.CarfitEvent carfitEvent, double value) {
        this.carfitEvent = carfitEvent;
        this.value = value;
    }

    /**
     * Constructor of CarfitEventDetail with event type, it's value, and it's calibration value.
     *
     * @param carfitEvent     Carfit event enum value
     * @param value           Event value
     * @param calibratedValue Event calibration value.
     */
    public CarfitEventDetail(CDEnums.CarfitEvent carfitEvent, double value, double calibratedValue) {
        // An int third argument picks the count constructor instead. For example, (event, 1.0, 5)
        // sets count to 5 and leaves calibratedValue at 0.0. Pass 5.0 to reach this one.
        this.carfitEvent = carfitEvent;
        this.value = value;
        this.calibratedValue = calibratedValue;
    }

    /**
     * Constructor of CarfitEventDetail with event type, it's value, and it's calibration value and their average values.
     *
     * @param carfitEvent        Carfit event enum value
     * @param value              Event value
     * @param calibratedValue    Event calibration value
     * @param avgValue           Event Average value
     * @param avgCalibratedValue Event calibration average value
     */
    public CarfitEventDetail(CDEnums.CarfitEvent carfitEvent, double value, double calibratedValue, double avgValue, double avgCalibratedValue) {
        // The only constructor that fills in the average values. All other constructors leave them
        // at 0.0.
        this.carfitEvent = carfitEvent;
        this.value = value;
        this.calibratedValue = calibratedValue;
        this.avgValue = avgValue;
        this.avgCalibratedValue = avgCalibratedValue;
    }

    public CDEnums.CarfitEvent getCarfitEvent() {
        return carfitEvent;
    }

    public double getValue() {
        return value;
    }

    public double getCalibratedValue() {
        return calibratedValue;
    }

    public double getAvgValue() {
        return avgValue;
    }

    public double getAvgCalibratedValue() {
        return avgCalibratedValue;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        // Prints only the event and its value. Calibrated values, averages and count are left out.
        return "CarfitEventDetail{" +
                "carfitEvent=" + carfitEvent +
                ", value=" + value +
                '}';
    }
}
