package com.prinolix.watch.api.btdevice;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * GATT services, characteristics and descriptors the SDK uses. Bluetooth SIG numbers sit in the
 * base UUID 0000xxxx-0000-1000-8000-00805F9B34FB; the CFP and OAD ones belong to the device.
 */
public class BTServiceAttributes {

    // Device Information service and its characteristics
    public static final UUID GATT_SERVICE_DEVICE_INFO = sig(0x180A);
    public static final UUID DEVICE_MODEL_NUMBER = sig(0x2A24);
    public static final UUID DEVICE_SERIAL_NUMBER = sig(0x2A25);
    public static final UUID DEVICE_FIRMWARE_REVISION = sig(0x2A26);
    public static final UUID DEVICE_HARDWARE_REVISION = sig(0x2A27);
    public static final UUID DEVICE_SOFTWARE_REVISION = sig(0x2A28);
    public static final UUID DEVICE_MANUFACTURER_NAME = sig(0x2A29);
    public static final UUID DEVICE_INFO_PNP_ID = sig(0x2A50);

    public static final Collection<UUID> DEVICE_INFO_CHARACTERISTICS = Collections.unmodifiableList(Arrays.asList(
            DEVICE_MODEL_NUMBER, DEVICE_SERIAL_NUMBER, DEVICE_FIRMWARE_REVISION, DEVICE_HARDWARE_REVISION,
            DEVICE_SOFTWARE_REVISION, DEVICE_MANUFACTURER_NAME, DEVICE_INFO_PNP_ID));

    // Immediate Alert service and its Alert Level characteristic
    public static final UUID GATT_SERVICE_IMMEDIATE_ALERT = sig(0x1802);
    public static final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = sig(0x2A06);

    // Client Characteristic Configuration descriptor
    public static final UUID CDP_CLIENT_CHARACTERISTIC_CONFIG = sig(0x2902);

    // CFP service: data channel and heartbeat
    public static final UUID GATT_SERVICE_CFP = UUID.fromString("76931000-0982-4df8-8018-fcfd291972e5");
    public static final UUID CFP_DATA_CHANNEL_CHARACTERISTIC_UUID = UUID.fromString("76931001-0982-4df8-8018-fcfd291972e5");
    public static final UUID CFP_DATA_HEARTBEAT_CHARACTERISTIC_UUID = UUID.fromString("76931002-0982-4df8-8018-fcfd291972e5");

    // OAD service: image identify and image block
    public static final UUID CDP_OAD_SERVICE_UUID = UUID.fromString("4774a000-f030-4aa1-acc7-603581ce1fc4");
    public static final UUID CDP_OAD_CHAR_UUID = UUID.fromString("4774a001-f030-4aa1-acc7-603581ce1fc4");
    public static final UUID CDP_OAD_CHAR_UUID2 = UUID.fromString("4774a002-f030-4aa1-acc7-603581ce1fc4");

    private static UUID sig(int number) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", number));
    }
}
