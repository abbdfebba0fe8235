package com.prinolix.watch.api;

/**
 * A collection of misc constants for administrative purposes
 */
public class CDConstants {
	
	/**
	 * Reset to Logic Level Mode
	 */
	public static final String PNP_ID_01_9700_0200_0001 = "01970002000001";
	
	/**
	 * Reset to Push Mode
	 */
	public static final String PNP_ID_01_9700_0700_0001	= "01970007000001";
	
	/**
	 * Custom Advertisement Data
	 */
	public static final String PNP_ID_01_9700_0200_0002 = "01970002000002";

    /**
     * EBS mode (time drift, call timeout, low battery) & store encryption keys in NVM
     */
    public static final String PNP_ID_01_9700_0800_0001 = "01970008000001";

    /**
     * Range & Reverse Engineering
     */
    public static final String PNP_ID_01_9700_0900_0001 = "01970009000001";

    /**
     * Radio Range Test
     */
    public static final String PNP_ID_01_9700_0B00_0001 = "0197000B000001";

    /**
     * Backup Watch
     */
    public static final String PNP_ID_01_9700_0C00_0001 = "0197000C000001";

    /**
     * Energy Detection (?)
     */
    public static final String PNP_ID_01_9700_0D00_0001 = "0197000D000001";

    /**
     * LS panel interface
     */
    public static final String PNP_ID_01_9700_0E00_0001 = "0197000E000001";

    /**
     * Cogito–RBLE Bluetooth Low Energy Interface
     */
    public static final String PNP_ID_01_9700_2000_0001 = "01970020000001";
}
