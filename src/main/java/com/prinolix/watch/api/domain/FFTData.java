/*
 * Result of one FFT for one axis: the axis enum, the start and end of the sampled span, and
 * parallel arrays of magnitude and frequency. The constructor and getters keep and return the
 * caller's arrays without copying, so writing into a returned array changes this object.
 */
package com.prinolix.watch.api.domain;

import com.prinolix.watch.api.CDEnums;

/**
 * One FFT of an axis: magnitude per frequency bin over the sampled time span.
 */
public class FFTData {

    private CDEnums.CarfitFFT carfitFFT;
    private long startTime;
    private long endTime;
    /**
     * The arrays are stored as passed in; nothing here checks that their lengths match.
     */
    private double[] magnitude;
    private double[] frequency;

    public FFTData(CDEnums.CarfitFFT carfitFFT, long startTime, long endTime, double[] magnitude, double[] frequency) {
        this.carfitFFT = carfitFFT;
        this.startTime = startTime;
        this.endTime = endTime;
        this.magnitude = magnitude;
        this.frequency = frequency;
    }

    public CDEnums.CarfitFFT getCarfitFFT() {
        return carfitFFT;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public double[] getMagnitude() {
        return magnitude;
    }

    public double[] getFrequency() {
        return frequency;
    }
}
