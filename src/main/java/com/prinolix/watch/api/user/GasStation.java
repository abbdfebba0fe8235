/*
 * Keeps fourteen values for one station, all strings, all set only by the constructor; no getter
 * converts or checks them. Location, distance and the four prices stay text, so comparing prices
 * or distances means parsing them first. A missing value is whatever the caller passed, which may
 * be null.
 */
package com.prinolix.watch.api.user;

/**
 * A gas station with its prices, as the gas-station lookup returns it.
 */
public class GasStation {

    private String id;
    private String station;
    private String address;
    private String city;
    private String region;
    private String country;
    private String zip;
    private String distance;
    private String lat;
    private String lng;
    private String regPrice;
    private String midPrice;
    private String prePrice;
    private String dieselPrice;

    /**
     * Fourteen String parameters in a row, so two swapped arguments still compile. Callers must
     * keep this order: id, station, address, city, region, country, zip, distance, lat, lng,
     * regPrice, midPrice, prePrice, dieselPrice.
     */
    public GasStation(String id, String station, String address, String city, String region, String country, String zip, String distance, String lat, String lng, String regPrice, String midPrice, String prePrice, String dieselPrice) {
        this.id = id;
        this.station = station;
        this.address = address;
        this.city = city;
        this.region = region;
        this.country = country;
        this.zip = zip;
        this.distance = distance;
        this.lat = lat;
        this.lng = lng;
        this.regPrice = regPrice;
        this.midPrice = midPrice;
        this.prePrice = prePrice;
        this.dieselPrice = dieselPrice;
    }

    public String getId() {
        return id;
    }

    public String getStation() {
        return station;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }

    public String getZip() {
        return zip;
    }

    public String getDistance() {
        return distance;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getRegPrice() {
        return regPrice;
    }

    public String getMidPrice() {
        return midPrice;
    }

    public String getPrePrice() {
        return prePrice;
    }

    public String getDieselPrice() {
        return dieselPrice;
    }
}
