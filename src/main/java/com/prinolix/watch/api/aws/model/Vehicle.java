/*
 * Read-only JSON shape of a vehicle returned by the server; VehiclesOutput is a list of these.
 * Gson fills the fields by reflection from their snake_case keys, since the class has no setters.
 * Any key that is missing or null in the response leaves its field null, so callers must
 * null-check every getter, including the Integer ones, before unboxing. Numbers arrive as Integer
 * or BigDecimal and everything else as text.
 */
package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Vehicle
 */
public class Vehicle  {

    /**
     * Server id of the vehicle; null if the response omitted it.
     */
    @SerializedName("vehicle_id")
    private Integer vehicleId = null;

    @SerializedName("current_meters")
    private Integer currentMeters = null;

    @SerializedName("year")
    private Integer year = null;

    /**
     * Fuel economy is kept as BigDecimal, so decimal values from the JSON are not rounded.
     */
    @SerializedName("meters_per_liter_city")
    private BigDecimal metersPerLiterCity = null;

    @SerializedName("meters_per_liter_highway")
    private BigDecimal metersPerLiterHighway = null;

    @SerializedName("make")
    private String make = null;

    @SerializedName("model")
    private String model = null;

    @SerializedName("trim_level")
    private String trimLevel = null;

    @SerializedName("epa_class")
    private String epaClass = null;

    @SerializedName("name")
    private String name = null;

    @SerializedName("style")
    private String style = null;

    @SerializedName("submodel")
    private String submodel = null;

    @SerializedName("manufacturer_code")
    private String manufacturerCode = null;

    @SerializedName("market")
    private String market = null;

    @SerializedName("vehicle_size")
    private String vehicleSize = null;

    @SerializedName("vehicle_type")
    private String vehicleType = null;

    @SerializedName("engine")
    private String engine = null;

    @SerializedName("transmission")
    private String transmission = null;

    @SerializedName("color")
    private String color = null;

    @SerializedName("steering_wheel")
    private String steeringWheel = null;

    @SerializedName("image_url")
    private String imageUrl = null;

    /**
     * Stored as the raw string from the JSON; nothing here parses it into a time.
     */
    @SerializedName("last_refresh")
    private String lastRefresh = null;

    @SerializedName("info_source")
    private String infoSource = null;

    @SerializedName("user_image_url")
    private String userImageUrl = null;

    @SerializedName("nickname")
    private String nickname = null;

    /**
     * Each getter returns the field as Gson left it, possibly null; unboxing a null Integer throws
     * NullPointerException.
     */
    public Integer getVehicleId() {
        return vehicleId;
    }

    public Integer getCurrentMeters() {
        return currentMeters;
    }

    public Integer getYear() {
        return year;
    }

    public BigDecimal getMetersPerLiterCity() {
        return metersPerLiterCity;
    }

    public BigDecimal getMetersPerLiterHighway() {
        return metersPerLiterHighway;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getTrimLevel() {
        return trimLevel;
    }

    public String getEpaClass() {
        return epaClass;
    }

    public String getName() {
        return name;
    }

    public String getStyle() {
        return style;
    }

    public String getSubmodel() {
        return submodel;
    }

    public String getManufacturerCode() {
        return manufacturerCode;
    }

    public String getMarket() {
        return market;
    }

    public String getVehicleSize() {
        return vehicleSize;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public String getEngine() {
        return engine;
    }

    public String getTransmission() {
        return transmission;
    }

    public String getColor() {
        return color;
    }

    public String getSteeringWheel() {
        return steeringWheel;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLastRefresh() {
        return lastRefresh;
    }

    public String getInfoSource() {
        return infoSource;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public String getNickname() {
        return nickname;
    }


}
