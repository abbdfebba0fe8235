/*
 * JSON body for uploading a trip log. It pairs a list of drive events with the car's VIN and with
 * app and device version strings. Every field is write-only and starts as null. With Gson's
 * defaults, any field left unset is not sent. The version keys carry "ios_" prefixes even though
 * these objects are filled by Android code, so the keys must match the server's names rather than
 * the platform.
 */
package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * TripLogInput
 */
public class TripLogInput  {

    /**
     * setEvents stores the given list itself, so changes to that list before serialization appear
     * in the JSON.
     */
    @SerializedName("events")
    private List<DriveEvent> events = null;

    @SerializedName("vin")
    private String vin = null;

    @SerializedName("ios_app_version_number")
    private String iosAppVersionNumber = null;

    @SerializedName("ios_app_bundle_version_string")
    private String iosAppBundleVersionString = null;

    @SerializedName("ios_app_bundle_version")
    private String iosAppBundleVersion = null;

    @SerializedName("ios_platform")
    private String iosPlatform = null;

    /**
     * The softdevice, bootloader, PCBA, EEPROM and firmware strings are separate keys and are sent
     * only when set.
     */
    @SerializedName("softdevice_version")
    private String softdeviceVersion = null;

    @SerializedName("bootloader_version")
    private String bootloaderVersion = null;

    @SerializedName("pcba_version")
    private String pcbaVersion = null;

    @SerializedName("eeprom_version")
    private String eepromVersion = null;

    @SerializedName("firmware_version")
    private String firmwareVersion = null;

    /**
     * Stores a reference, not a copy.
     */
    public void setEvents(List<DriveEvent> events) {
        this.events = events;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setIosAppVersionNumber(String iosAppVersionNumber) {
        this.iosAppVersionNumber = iosAppVersionNumber;
    }

    public void setIosAppBundleVersionString(String iosAppBundleVersionString) {
        this.iosAppBundleVersionString = iosAppBundleVersionString;
    }

    public void setIosAppBundleVersion(String iosAppBundleVersion) {
        this.iosAppBundleVersion = iosAppBundleVersion;
    }

    public void setIosPlatform(String iosPlatform) {
        this.iosPlatform = iosPlatform;
    }

    public void setSoftdeviceVersion(String softdeviceVersion) {
        this.softdeviceVersion = softdeviceVersion;
    }

    public void setBootloaderVersion(String bootloaderVersion) {
        this.bootloaderVersion = bootloaderVersion;
    }

    public void setPcbaVersion(String pcbaVersion) {
        this.pcbaVersion = pcbaVersion;
    }

    public void setEepromVersion(String eepromVersion) {
        this.eepromVersion = eepromVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }


}
