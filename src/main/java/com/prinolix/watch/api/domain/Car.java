/*
 * Mutable in-memory car record that DrivesDBHelper reads from and writes to the car table. It
 * combines fields the user can enter (VIN, year, make, model, trim, economy, mileage, fuel type,
 * primary driver) with the vehicle details that mirror the server's Vehicle JSON, plus a server
 * id, a flag telling whether the record came from the server, and a temporary UUID. Most values
 * are kept as strings, so no numeric check or conversion happens here. Every field starts at its
 * Java default, meaning null, 0 or false, until a setter runs.
 */
package com.prinolix.watch.api.domain;

import android.graphics.Bitmap;

/**
 * A car record, stored in the car table by DrivesDBHelper.
 */
public class Car {

    /**
     * Local row id; it is 0 until setId is called, so 0 cannot be told apart from an unsaved
     * record here.
     */
    private int id;
    private String vin;
    /**
     * Year, city, highway and mileage are text, unlike the Integer and BigDecimal fields of
     * Vehicle, so any parsing happens in the caller.
     */
    private String year;
    private String make;
    private String model;
    private String trim;
    private String city;
    private String highway;
    private String mileage;
    private String fuelType;
    private String primaryDriver;
    private String name;
    private String style;
    private String submodel;
    private String manufacturerCode;
    private String market;
    private String vehicleSize;
    private String vehicleType;
    private String engine;
    private String transmission;
    private String color;
    private String steeringWheel;
    private String imageUrl;
    private String lastRefresh;
    private String infoSource;
    /**
     * Temporary UUID string for the record; it is set and read only through its accessor pair.
     */
    private String temporaryUUID;
    /**
     * Set through setIsServerData rather than a bean-style setServerData.
     */
    private boolean isServerData;
    /**
     * Integer rather than int, so null means no server id has been set.
     */
    private Integer serverVehicleId;
    /**
     * Nullable like serverVehicleId; unboxing a null value throws NullPointerException.
     */
    private Integer currentMeters;
    /**
     * userImageUrl and nickname have setters but no getters, so values stored here cannot be read
     * back through this class.
     */
    private String userImageUrl;
    private String nickname;
    /**
     * The bitmap lives only in memory; the accessors hold just the reference.
     */
    private Bitmap carImage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getTrim() {
        return trim;
    }

    public void setTrim(String trim) {
        this.trim = trim;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getHighway() {
        return highway;
    }

    public void setHighway(String highway) {
        this.highway = highway;
    }

    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public String getFuelType() {
        return fuelType;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public String getPrimaryDriver() {
        return primaryDriver;
    }

    public void setPrimaryDriver(String primaryDriver) {
        this.primaryDriver = primaryDriver;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getSubmodel() {
        return submodel;
    }

    public void setSubmodel(String submodel) {
        this.submodel = submodel;
    }

    public String getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(String manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getVehicleSize() {
        return vehicleSize;
    }

    public void setVehicleSize(String vehicleSize) {
        this.vehicleSize = vehicleSize;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public String getTransmission() {
        return transmission;
    }

    public void setTransmission(String transmission) {
        this.transmission = transmission;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSteeringWheel() {
        return steeringWheel;
    }

    public void setSteeringWheel(String steeringWheel) {
        this.steeringWheel = steeringWheel;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLastRefresh() {
        return lastRefresh;
    }

    public void setLastRefresh(String lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    public String getInfoSource() {
        return infoSource;
    }

    public void setInfoSource(String infoSource) {
        this.infoSource = infoSource;
    }

    public String getTemporaryUUID() {
        return temporaryUUID;
    }

    public void setTemporaryUUID(String temporaryUUID) {
        this.temporaryUUID = temporaryUUID;
    }

    public boolean isServerData() {
        return isServerData;
    }

    /**
     * Assigns the flag read by isServerData.
     */
    public void setIsServerData(boolean isServerData) {
        this.isServerData = isServerData;
    }

    public Integer getServerVehicleId() {
        return serverVehicleId;
    }

    public void setServerVehicleId(Integer serverVehicleId) {
        this.serverVehicleId = serverVehicleId;
    }

    public Integer getCurrentMeters() {
        return currentMeters;
    }

    public void setCurrentMeters(Integer currentMeters) {
        this.currentMeters = currentMeters;
    }

    /**
     * There is no matching getter.
     */
    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Bitmap getCarImage() {
        return carImage;
    }

    public void setCarImage(Bitmap carImage) {
        this.carImage = carImage;
    }
}
