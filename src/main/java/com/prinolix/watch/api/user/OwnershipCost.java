/*
 * Holds ownership cost figures for one vehicle, keyed by VIN, alongside name, trim, mileage and
 * total cost values that are set and read through plain accessors. The per-year breakdown is a
 * list of insertion-ordered maps from cost category to amount. getOwnerShipYearCost reads one year
 * from that list and returns null whenever the requested year isn't available.
 */
package com.prinolix.watch.api.user;

import com.prinolix.watch.api.CDEnums;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Ownership cost data for a vehicle
 */
public class OwnershipCost {
    //vin
    String vin ;
    // each year , 5 years cost
    List<LinkedHashMap<CDEnums.CFOwnershipCost,Integer>> ownerShipCost ;

    LinkedHashMap<CDEnums.CFOwnershipCost,Integer> yearCost ;

    String vehicleName;
    int mileageYear;
    int mileageStart;
    int totalCost;
    String trim;

    public OwnershipCost(String vin) {
        this.vin = vin;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public int getMileageYear() {
        return mileageYear;
    }

    public void setMileageYear(int mileageYear) {
        this.mileageYear = mileageYear;
    }

    public int getMileageStart() {
        return mileageStart;
    }

    public void setMileageStart(int mileageStart) {
        this.mileageStart = mileageStart;
    }

    public int getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(int totalCost) {
        this.totalCost = totalCost;
    }

    public String getTrim() {
        return trim;
    }

    public void setTrim(String trim) {
        this.trim = trim;
    }

    public List<LinkedHashMap<CDEnums.CFOwnershipCost,Integer>> getOwnerShipCost() {
        return ownerShipCost;
    }

    public void setOwnerShipCost(List<LinkedHashMap<CDEnums.CFOwnershipCost,Integer>> ownerShipCost) {
        this.ownerShipCost = ownerShipCost;
    }

    /**
     * Gives null for an index below 0 or above 4, for a missing list, or for an index past the
     * list's end: with three years stored, index 3 gives null, and with six stored, index 5 still
     * gives null because of the upper bound of 4.
     */
    public LinkedHashMap<CDEnums.CFOwnershipCost,Integer> getOwnerShipYearCost(int yearIndex) {
        if(yearIndex>=0 && yearIndex <=4 && getOwnerShipCost()!=null && getOwnerShipCost().size()>yearIndex){
            return getOwnerShipCost().get(yearIndex);
        }else{
            return null;
        }
    }

}
