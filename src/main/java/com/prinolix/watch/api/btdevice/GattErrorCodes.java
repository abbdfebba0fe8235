/*
 * Maps numeric GATT status codes to their constant names for log lines; the table is filled once
 * when the class loads.
 */
package com.prinolix.watch.api.btdevice;

import java.util.HashMap;
import java.util.Map;

/**
 * Short texts for GATT status codes, used in log lines.
 */
public class GattErrorCodes {

    /**
     * The map is a public, mutable HashMap; get returns null for a code that is not listed, so
     * callers must supply their own fallback text.
     */
    public static final Map<Integer, String> GATT_CODE_MESSAGES = new HashMap<>();

    static {
        GATT_CODE_MESSAGES.put(0, "GATT_SUCCESS");
        GATT_CODE_MESSAGES.put(8, "GATT_CONN_TIMEOUT");
        GATT_CODE_MESSAGES.put(19, "GATT_CONN_TERMINATE_PEER_USER");
        GATT_CODE_MESSAGES.put(22, "GATT_CONN_TERMINATE_LOCAL_HOST");
        GATT_CODE_MESSAGES.put(34, "GATT_CONN_LMP_TIMEOUT");
        GATT_CODE_MESSAGES.put(62, "GATT_CONN_FAIL_ESTABLISH");
        GATT_CODE_MESSAGES.put(128, "GATT_NO_RESOURCES");
        GATT_CODE_MESSAGES.put(129, "GATT_INTERNAL_ERROR");
        GATT_CODE_MESSAGES.put(132, "GATT_BUSY");
        GATT_CODE_MESSAGES.put(133, "GATT_ERROR");
        GATT_CODE_MESSAGES.put(257, "GATT_FAILURE");
    }
}
