/*
 * Holds one car's details for a user. The values are set only through the constructor and read
 * through getters; there are no setters. Mileage, value and year stay strings, so any parsing or
 * checking of those numbers is left to the code that reads them.
 */
package com.prinolix.watch.api.user;

/**
 * Car information of a CarFit user, stored by UserAccountDBHelper.
 */
public class CarInfo {

    private int userId;
    private String vin;
    private String vinImg;
    private String brand;
    private String model;
    private String trim;
    private String mileage;
    private String value;
    private String year;

    /**
     * Eight String parameters in a row follow the int, so the compiler cannot catch a swapped
     * pair; the arguments must follow the field order.
     */
    public CarInfo(int userId, String vin, String vinImg, String brand, String model, String trim, String mileage, String value, String year) {
        this.userId = userId;
        this.vin = vin;
        this.vinImg = vinImg;
        this.brand = brand;
        this.model = model;
        this.trim = trim;
        this.mileage = mileage;
        this.value = value;
        this.year = year;
    }

    public int getUserId() {
        return userId;
    }

    public String getVin() {
        return vin;
    }

    public String getVinImg() {
        return vinImg;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getTrim() {
        return trim;
    }

    public String getMileage() {
        return mileage;
    }

    public String getValue() {
        return value;
    }

    public String getYear() {
        return year;
    }
}
