/*
 * Lowercase device-name constants for the supported peripheral families.
 */
package com.prinolix.watch.api;

/**
 * Utility class that holds the constants used for supported devices.
 */
// -------------------------------------------------------------------------------------------------------------
//  |	CDSupportedDevices
// -------------------------------------------------------------------------------------------------------------
public class CDSupportedDevices {
    public static final String COOKOO      = "cookoo";
    public static final String COGITO      = "cogito";
    /**
     * Spells the name with the dotless i (U+0131) in place of the second i.
     */
    public static final String COGITO_TURK = "cog\u0131to";
    public static final String VROOM       = "vroom";
    public static final String CARFIT      = "carfit";
}
