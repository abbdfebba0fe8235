/*
 * Holds process-wide static state for the API layer. It keeps the context and service model passed
 * to initialize, plus fixed region and identity-pool strings, and derives a vehicle identifier and
 * a log directory from them. getVehicleVin returns null until initialize has supplied a service
 * model.
 */
package com.prinolix.watch.api;

import android.content.Context;
import android.os.Environment;

import com.prinolix.watch.api.domain.Car;
import com.prinolix.watch.api.registration.CarfitDBManager;

import java.util.ArrayList;

public class OmniscientSingleton {
  static private final String TAG = "carfit_android_project:OmniscientSingleton";
  private static OmniscientSingleton ourInstance = new OmniscientSingleton();

  /***************************** Object Variables********************************************/
  private static final String region = "us-east-1";
  private static final String identity_pool_id = "us-east-1:IDENTITY_POOL_ID_PLACEHOLDER";
  private static Context mContext = null;
  private static ServiceModel mServiceModel = null;
  /**
   * Starts false and becomes true on the first initialize call, whether or not the passed context
   * or model is null.
   */
  private static Boolean mIsInitialized = false;
  /********************************************************************************************/

  private static OmniscientSingleton getInstance() {
    return ourInstance;
  }

  private OmniscientSingleton() {

  }

  /******************************* Initialization ********************************************/
  public static void initialize(Context context, ServiceModel serviceModel) {
    // A later call replaces both stored references.
    mContext = context;
    mServiceModel = serviceModel;
    mIsInitialized = true;
  }

  public static Boolean isInitialized() { return mIsInitialized; }

  /********************************************************************************************/
  public static String getVehicleVin() {
    String result = null;

    // Before initialize there is no model to query, so no database lookup happens.
    if(mServiceModel == null) {
      return null;
    }

    CarfitDBManager carfitDBManager = mServiceModel.getCarfitDBManager();

    ArrayList<Car> carArrayList = carfitDBManager.getAllCars();

    // Only the first stored car counts. A null or empty list, a null first entry, or a null VIN
    // each fall back to the temporary vehicle UUID.
    if((carArrayList == null) || (carArrayList.isEmpty())) {
      result = carfitDBManager.getTemporaryVehicleUUID();
    } else {
      Car car = carArrayList.get(0);
      if(car == null) {
        result = carfitDBManager.getTemporaryVehicleUUID();
      } else {
        result = car.getVin();

        if(result == null) {
          result = carfitDBManager.getTemporaryVehicleUUID();
        }
      }
    }

    // Normalises case, so "abc123" becomes "ABC123".
    return result.toUpperCase();
  }

  public static String getAwsRegion() {
    return region;
  }

  public static String getAwsIdentityPoolId() {
    return identity_pool_id;
  }

  public static String getLogDirectoryLocation() {
    // The external storage root's File is turned into its path string and "/Carfit" is appended.
    return Environment.getExternalStorageDirectory() +
            "/Carfit";
  }
}
