/*
 * Gives callers one object for car, driver and drive-tile storage. The constructor fetches the
 * DrivesDBHelper singleton once, and every data method passes its argument straight to that helper
 * and returns the helper's result unchanged. Ids, row counts and null results therefore mean
 * whatever DrivesDBHelper returns. The temporary vehicle id is the one value kept outside the
 * database, in CDServicePreferences.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;

import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.Car;
import com.prinolix.watch.api.domain.Driver;
import com.prinolix.watch.api.domain.DrivesDBHelper;
import com.prinolix.watch.api.user.DriveTile;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Car, driver and drive-tile records, kept by DrivesDBHelper.
 */
public class CarfitDBManager {

    /**
     * Kept only for getTemporaryVehicleUUID, which looks up the preferences on each call.
     */
    private Context mContext;
    private DrivesDBHelper mDrivesDBHelper;

    public CarfitDBManager(Context context) {
        mContext = context;
        mDrivesDBHelper = DrivesDBHelper.getInstance(context);
    }

    public long addCar(Car car) {
        return mDrivesDBHelper.createCar(car);
    }

    public long updateCar(Car car) {
        return mDrivesDBHelper.updateCar(car);
    }

    public Car getCarDetailsFor(int carId) {
        return mDrivesDBHelper.getEntryForCarId(carId);
    }

    public ArrayList<Car> getAllCars() {
        return mDrivesDBHelper.getAllCars();
    }

    public long addDriver(Driver driver) {
        return mDrivesDBHelper.createEntry(driver);
    }

    public long updateDriver(Driver driver) {
        return mDrivesDBHelper.updateEntry(driver);
    }

    public int deleteDriver(Driver driver) {
        return mDrivesDBHelper.deleteDriver(driver);
    }

    public void deleteAllDrivers() {
        mDrivesDBHelper.deleteAllDrivers();
    }

    public Driver getDriverFor(Driver driver) {
        return mDrivesDBHelper.getDriver(driver);
    }

    public ArrayList<Driver> getAllDrivers() {
        return mDrivesDBHelper.getAllDrivers();
    }

    public boolean setPrimaryDriver(Driver driver) {
        return mDrivesDBHelper.setPrimaryDriver(driver);
    }

    public Driver getPrimaryDriver() {
        return mDrivesDBHelper.getPrimaryDriver();
    }

    public DriveTile getDriveTileInfo(int driveId) {
        return mDrivesDBHelper.getDriveTileInfo(driveId);
    }

    /**
     * The vehicle id used while no car with a VIN is stored. Made on the first call and kept in
     * the preferences from then on.
     */
    public synchronized String getTemporaryVehicleUUID() {
        // The lock is this manager, so two threads using one instance cannot both see null and
        // store different ids; separate instances do not share the lock.
        CDServicePreferences prefs = CDServicePreferences.getInstance(mContext);
        String uuid = prefs.getString(CDServicePreferences.PrefKey.TEMPORARY_VEHICLE_UUID);
        // A null read means no id has been stored yet. The random UUID is written back, so later
        // calls return the same string.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.putString(CDServicePreferences.PrefKey.TEMPORARY_VEHICLE_UUID, uuid);
        }
        return uuid;
    }
}
