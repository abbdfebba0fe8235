package com.prinolix.watch.api.registration;

/**
 * Interface that provides a callback method for raw data deviation changes.
 *
 */
public interface IRawDataChange {
    /**
     * Receives the current deviation on each of the three axes.
     */
    void onRawDataDeviationChange(double xDeviation, double yDeviation, double zDeviation);
}
