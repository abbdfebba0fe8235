package com.prinolix.watch.api.domain;

import android.net.Uri;

/**
 * Mutable holder for one update transfer. Nothing here validates or links fields: unset strings
 * and URIs stay null, fileType stays 0 and keepBond stays false.
 */
public class DfuUpdateDetails {

    /**
     * The device name.
     */
    private String deviceName;
    /**
     * The device address.
     */
    private String deviceAddress;
    /**
     * The MIME Type of the file being sent.
     */
    private String fileMIMEType;
    /**
     * The type of the file to be sent.
     */
    private int fileType;
    /**
     * The absolute path to the file with the new firmware.
     */
    private String filePath;
    /**
     * The URI of the file with the new firmware.
     */
    private Uri fileURI;
    /**
     * The absolute path to the Init packet with the init data.
     */
    private String initFilePath;
    /**
     * The URI of the Init packet with the init data.
     */
    private Uri initFileURI;
    /**
     * Whether the bond with the device should be kept.
     */
    private boolean keepBond;
    /*
     * The name of the file being sent.
     */
    private String fileName;
    /**
     * The Plug and Play ID of this device
     */
    private String pnpId;

    // Default constructor
    public DfuUpdateDetails() { }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getFileMIMEType() {
        return fileMIMEType;
    }

    public void setFileMIMEType(String fileMIMEType) {
        this.fileMIMEType = fileMIMEType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The file may be given as a path or as a URI. The two are stored separately, and setting one
     * never clears the other.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Uri getFileURI() {
        return fileURI;
    }

    public void setFileURI(Uri fileURI) {
        this.fileURI = fileURI;
    }

    public String getInitFilePath() {
        return initFilePath;
    }

    /**
     * The init packet has the same independent path and URI pair as the main file.
     */
    public void setInitFilePath(String initFilePath) {
        this.initFilePath = initFilePath;
    }

    public Uri getInitFileURI() {
        return initFileURI;
    }

    public void setInitFileURI(Uri initFileURI) {
        this.initFileURI = initFileURI;
    }

    public boolean isKeepBond() {
        return keepBond;
    }

    public void setKeepBond(boolean keepBond) {
        this.keepBond = keepBond;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPnpId() {
        return pnpId;
    }

    public void setPnpId(String pnpId) {
        this.pnpId = pnpId;
    }
}
