/*
 * Holds one process-wide record of a connected device's identity strings, battery level and
 * revision numbers, shared through a lazily created singleton. Callers get it with getInstance,
 * fill it through the setters and read it back anywhere. reset drops the shared reference, so the
 * next getInstance starts again from the defaults. Setting the software or hardware revision
 * string also parses it into major, minor and subminor integers when it is exactly ten characters
 * long; otherwise those integer parts keep their previous values.
 */
package com.prinolix.watch.api.domain;

public class DeviceInfo {

    private static final String DEFAULT_CHARACTERISTIC_NAME = "";
    private static final String DEFAULT_MODEL_NUMBER = "";
    private static final String DEFAULT_SERIAL_NUMBER = "";
    private static final String DEFAULT_DEVICE_MANUFACTURER = "";
    private static final String DEFAULT_SW_REVISION = "";
    private static final String DEFAULT_HW_REVISION = "";
    private static final String DEFAULT_FW_REVISION = "";

    private static final int DEFAULT_SW_REVISION_MAJOR = 0;
    private static final int DEFAULT_SW_REVISION_MINOR = 0;
    private static final int DEFAULT_SW_REVISION_SUBMINOR = 0;

    private static final int DEFAULT_HW_REVISION_MAJOR = 0;
    private static final int DEFAULT_HW_REVISION_MINOR = 0;
    private static final int DEFAULT_HW_REVISION_SUBMINOR = 0;

    private static final String DEFAULT_PNP_ID = "";
    /**
     * Battery starts at 100 rather than 0, so an instance that has never been updated reports a
     * full battery.
     */
    private static final int DEFAULT_BATTERY_LEVEL = 100;

    private String characteristicName;
    private String modelNumber;
    private String serialNumber;
    private String deviceManufacturer;
    private String softwareRevision;
    private String hardwareRevision;
    private String firmwareRevision;
    private int batteryLevel;

    /**
     * The numeric revision parts have no setters of their own; only the constructor,
     * setSoftwareRevision and setHardwareRevision write them.
     */
    private int softwareRevisionMajor;
    private int softwareRevisionMinor;
    private int softwareRevisionSubminor;

    private int hardwareRevisionMajor;
    private int hardwareRevisionMinor;
    private int hardwareRevisionSubminor;

    private String pnpId;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance: a
     * thread that reads a non-null reference also sees the field writes the constructor made.
     */
    private static volatile DeviceInfo deviceInfo = null;

    private DeviceInfo() {
        characteristicName = DEFAULT_CHARACTERISTIC_NAME;
        modelNumber = DEFAULT_MODEL_NUMBER;
        serialNumber = DEFAULT_SERIAL_NUMBER;
        deviceManufacturer = DEFAULT_DEVICE_MANUFACTURER;
        softwareRevision = DEFAULT_SW_REVISION;
        hardwareRevision = DEFAULT_HW_REVISION;
        firmwareRevision = DEFAULT_FW_REVISION;

        softwareRevisionMajor = DEFAULT_SW_REVISION_MAJOR;
        softwareRevisionMinor = DEFAULT_SW_REVISION_MINOR;
        softwareRevisionSubminor = DEFAULT_SW_REVISION_SUBMINOR;

        hardwareRevisionMajor = DEFAULT_HW_REVISION_MAJOR;
        hardwareRevisionMinor = DEFAULT_HW_REVISION_MINOR;
        hardwareRevisionSubminor = DEFAULT_HW_REVISION_SUBMINOR;

        pnpId = DEFAULT_PNP_ID;
        batteryLevel = DEFAULT_BATTERY_LEVEL;
    }

    /**
     * Lazily created singleton.
     *
     * @return The DeviceInfo instance
     */
    public static DeviceInfo getInstance() {
        // The unlocked check keeps later calls cheap. The second check inside the lock stops two
        // threads that both saw null from each creating an instance.
        if (deviceInfo == null) {
            synchronized (DeviceInfo.class) {
                if (deviceInfo == null) {
                    deviceInfo = new DeviceInfo();
                }
            }
        }
        return deviceInfo;
    }

    /**
     * Used to reset the instance of DeviceInfo.
     */
    public static void reset() {
        // Only the shared reference is cleared. Any caller still holding the old instance keeps
        // using it and its values, while the next getInstance builds a new one with the defaults.
        deviceInfo = null;
    }

    public String getCharacteristicName() {
        return characteristicName;
    }

    public void setCharacteristicName(String characteristicName) {
        this.characteristicName = characteristicName;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public int getSoftwareRevisionMajor() {
        return softwareRevisionMajor;
    }

    public int getSoftwareRevisionMinor() {
        return softwareRevisionMinor;
    }

    public int getSoftwareRevisionSubminor() {
        return softwareRevisionSubminor;
    }

    public void setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
        // Only a ten-character string is parsed. Positions 0-1 give major, 3-4 give minor and 6-9
        // give subminor, and positions 2 and 5 are skipped. For example, "01.02.0003" gives 1, 2
        // and 3. The raw string is stored first, so a null argument is stored and then throws at
        // length(). Non-digits in those positions throw NumberFormatException after the string has
        // already changed.
        if (softwareRevision.length() == 10) {
            softwareRevisionMajor = Integer.parseInt(softwareRevision.substring(0, 2));
            softwareRevisionMinor = Integer.parseInt(softwareRevision.substring(3, 5));
            softwareRevisionSubminor = Integer.parseInt(softwareRevision.substring(6));
        }
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public int getHardwareRevisionMajor() {
        return hardwareRevisionMajor;
    }

    public int getHardwareRevisionMinor() {
        return hardwareRevisionMinor;
    }

    public int getHardwareRevisionSubminor() {
        return hardwareRevisionSubminor;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
        // Uses the same layout as setSoftwareRevision: "02.10.0015" gives 2, 10 and 15. Any other
        // length leaves the previous hardware integer parts untouched.
        if (hardwareRevision.length() == 10) {
            hardwareRevisionMajor = Integer.parseInt(hardwareRevision.substring(0, 2));
            hardwareRevisionMinor = Integer.parseInt(hardwareRevision.substring(3, 5));
            hardwareRevisionSubminor = Integer.parseInt(hardwareRevision.substring(6));
        }
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public String getPnpId() {
        return pnpId;
    }

    public void setPnpId(String pnpId) {
        this.pnpId = pnpId;
    }


    @Override
    public String toString() {
        // characteristicName, pnpId and the parsed revision integers are not part of this text.
        return "DeviceInfo{" +
                "modelNumber='" + modelNumber + '\'' +
                "batteryLevel='" + batteryLevel + '\'' +
                "serialNumber='" + serialNumber + '\'' +
                ", deviceManufacturer='" + deviceManufacturer + '\'' +
                ", softwareRevision='" + softwareRevision + '\'' +
                ", hardwareRevision='" + hardwareRevision + '\'' +
                ", firmwareRevision='" + firmwareRevision + '\'' +
                '}';
    }
}
