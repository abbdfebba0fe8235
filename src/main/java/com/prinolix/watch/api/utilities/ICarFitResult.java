package com.prinolix.watch.api.utilities;

/**
 * Interface for monitoring callbacks from CarFit
 */
public interface ICarFitResult {
    /**
     * Called when the carfit report request succeeds.
     */
    void onSuccess();

    /**
     * Called when the carfit report request fails.
     */
    void onFailure();
}
