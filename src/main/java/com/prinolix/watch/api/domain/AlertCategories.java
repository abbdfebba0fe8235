package com.prinolix.watch.api.domain;

import com.prinolix.watch.api.CDEnums;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Byte values written to the device: alert levels, CDP frames, alert categories and report-rate
 * commands.
 */
public class AlertCategories {

    // Values of the Alert Level characteristic
    public static final byte[] IMMEDIATE_ALERT_HIGH = {0x02};
    public static final byte[] IMMEDIATE_ALERT_LOW = {0x01};
    public static final byte[] IMMEDIATE_ALERT_OFF = {0x00};

    /** CDP read (1) of configurable item (0xC3) 4, the BD address. */
    public static final byte[] BD_ADDRESS_READ = {0x01, (byte) 0xC3, 0x04};

    /** Alert category byte to the preference that enables it, in the order they are written. */
    public static final Map<Byte, CDServicePreferences.PrefKey> CATEGORY_MASK_TO_PREFERENCE = new LinkedHashMap<>();

    /** CFDataRateResolution ordinal to the packet type the device is asked to send. */
    public static final Map<Integer, Byte> REPORT_FREQ_TO_COMMAND = new HashMap<>();

    static {
        CATEGORY_MASK_TO_PREFERENCE.put((byte) 0x01, CDServicePreferences.PrefKey.ENABLE_EMAIL);
        CATEGORY_MASK_TO_PREFERENCE.put((byte) 0x03, CDServicePreferences.PrefKey.ENABLE_CALL);
        CATEGORY_MASK_TO_PREFERENCE.put((byte) 0x04, CDServicePreferences.PrefKey.ENABLE_CALL);
        CATEGORY_MASK_TO_PREFERENCE.put((byte) 0x05, CDServicePreferences.PrefKey.ENABLE_PRIVATE);
        CATEGORY_MASK_TO_PREFERENCE.put((byte) 0x07, CDServicePreferences.PrefKey.ENABLE_CALENDAR);
        CATEGORY_MASK_TO_PREFERENCE.put((byte) 0x09, CDServicePreferences.PrefKey.ENABLE_SOCIAL);
        CATEGORY_MASK_TO_PREFERENCE.put((byte) 0x20, CDServicePreferences.PrefKey.ENABLE_BATTERY);
        CATEGORY_MASK_TO_PREFERENCE.put((byte) 0xFC, CDServicePreferences.PrefKey.ENABLE_ALARM);

        // Low resolution (ordinals 0..7) gives 0xD0..0xD7, high resolution (8..14) 0xD9..0xDF.
        for (CDEnums.CFDataRateResolution rate : CDEnums.CFDataRateResolution.values()) {
            int ordinal = rate.ordinal();
            REPORT_FREQ_TO_COMMAND.put(ordinal, (byte) (ordinal < 8 ? 0xD0 + ordinal : 0xD1 + ordinal));
        }
    }
}
