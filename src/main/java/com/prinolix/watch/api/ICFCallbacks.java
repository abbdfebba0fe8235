package com.prinolix.watch.api;

import android.location.Location;

import com.prinolix.watch.api.domain.Car;
import com.prinolix.watch.api.domain.FFTData;
import com.prinolix.watch.api.user.CarInfo;
import com.prinolix.watch.api.user.CarfitUser;
import com.prinolix.watch.api.user.GasStation;
import com.prinolix.watch.api.user.MyGeoLocation;
import com.prinolix.watch.api.user.OwnershipCost;
import com.prinolix.watch.api.user.ResaleValue;
import com.prinolix.watch.api.utilities.CarDataReport;
import com.prinolix.watch.api.utilities.CarfitEventDetail;

import java.util.ArrayList;

/**
 * Declares no methods of its own; it only groups the Carfit callback interfaces below.
 */
public interface ICFCallbacks {


  /**
   * Register a callback to the Carfit Database for Carfit User registration callback
   */
  interface OnCarfitUserRegisterCallback {
    void onCarfitUserRegistered(CarfitUser registeredCarfitUser);

    /**
     * Failure path of registerCarFitUser: only a message string is passed, no user.
     */
    void onError(String message);
  }


  /**
   * Register a callback to the Carfit Database for Carfit CarInfo registration callback
   */
  interface OnCarfitCarInfoRegisterCallback {
    void onCarfitCarInfoRegistered(CarInfo registeredCarInfo);

    /**
     * Failure path of registerCarFitCarInfo. On success, per the ICDService doc, the CarInfo comes
     * back updated from the cloud, or otherwise as it was passed in.
     */
    void onError(String message);
  }

  /**
   * Register a callback to the Carfit Database for Carfit VIN information callback
   */
  interface OnVINInformationCallback {
    void OnVINInformationAvailable(Car car);

    /**
     * The error path gets only a String; no Car is delivered.
     */
    void OnVINError(String vinNumber);
  }

  /**
   * Register the {@link OnCarDataReportReceived} instance to the list
   * of CarfitService callbacks.
   */
  interface OnCarDataReportReceived {
    void onCarDataReceived(CarDataReport report);

    void onCarfitFFTDataReceived(FFTData fftData);

    void onCarfitEventReceived(CarfitEventDetail carfitEventDetail);

    /**
     * Four separate event kinds arrive on one listener, so every implementation must handle all
     * four.
     */
    void onCFDataRateResolutionChanged(CDEnums.CFDataRateResolution samplingRate);
  }

  interface OnOwnershipCostCallback {
    void onOwnershipCostReceived(OwnershipCost ownershipCost);
  }

  interface OnResaleValueCallback {
    /**
     * Carries the period, so one registered callback can tell apart answers to
     * getCurrentResaleValue calls for different periods.
     */
    void onResaleValueReceived(CDEnums.CFResalePeriod period, ResaleValue resaleValue);
  }

  /**
   * GasStation Callback
   */
  interface OnGasStationCallback {
    void onGasStationsReceived(MyGeoLocation geoLocation, ArrayList<GasStation> gasStations);
  }

  interface OnLocationChangeCallback {
    void onLocationChangeReceived(Location location);
  }

  /**
   * Register the {@link OnDriveTypeChangeCallback} instance to the Carfit Service.
   */
  interface OnDriveTypeChangeCallback {
    // when true indicates detection of driving
    void OnDriveTypeChange(CDEnums.CFDriveType driveType, boolean bChange, int driveCount);

    // AccelDecelarometer File Name
    void OnAccelDeclFileCreated(String OadFileName);
  }

  /**
   * Register the callback for the recording raw data information to the subscriber from the Carfit
   * service
   */
  interface OnRecordingRawDataDetailReceived {
    /**
     * Delivers the same pair that getRecordingRawDataStatus and getRecordingRawDataPoints return.
     */
    void OnRecordingRawDataStatus(boolean bRecording, int dataPoints);
  }

  /**
   * Callback for the result of a calibration.
   */
 interface  OnCFCalibrationCallback {
   /**
    * Both outcomes carry a CFCalibration value, so the receiver can tell which calibration
    * finished.
    */
   void OnSuccess(CDEnums.CFCalibration calibration);
   void OnError(CDEnums.CFCalibration calibration);
 }
}
