package com.prinolix.watch.api;

/**
 * A collection of enum options used throughout the CDAPI.
 */
public class CDEnums {
	
	/**
	 * All the errors that can possibly occur are grouped here.
	 * 
	 * WARNING: To keep this interface consistent, all new entries must be added *at the end* of this list.
	 */
	public enum CDError {
		/**
		 * Adding entries anywhere but the end changes the ordinal() of every entry that follows.
		 */
		ERROR_DEVICE_NOT_FOUND,
		ERROR_BAD_CONNECTION,
		ERROR_BAD_LINK_KEY
	}
	
	/**
	 * Mostly used for debugging and development-specific purposes.
	 * 
	 * WARNING: To keep this interface consistent, all new entries must be added *at the end* of this list.
	 */
	public enum CDCommand {
		COMMAND_1,
		COMMAND_2,
		COMMAND_3,
		COMMAND_4,
		COMMAND_5
	}
    /**
     * The different types of alerts that can be sent to the peripheral.
     */	
	public enum CDAlertType {
		/**
		 * The alert types share the append-only rule: inserting a type mid-list shifts the ordinal
		 * of every later type.
		 */
		SIMPLE_ALERT, // A basic notification.
		EMAIL_ALERT, // An incoming email.
		NEWS_ALERT, // A new or breaking news notification. This is like an important new story alert.
		INCOMING_CALL_ALERT, // This is for an incoming call and not for missed calls. This can only be sent via CDServicePushConstants pushCommandToService.
		MISSED_CALL_ALERT, // This is for a missed call and not an incoming call.
		PRIVATE_ALERT, // This is for private Instant Messaging.
		VOICEMAIL_ALERT, // Voicemail consists of both a Missed and an Incoming Call. 
		SCHEDULE_ALERT, // Schedule is for Calendar Events and may be marked with higher priority than other alerts, if the setting is set so on the peripheral.
		HIGH_PRIORITY_ALERT, // This is a generic for any highly important alert that doesn't fall into any other category. It may be indicated with higher priority on the peripheral.
		SOCIAL_ALERT, // This is for any kind of social media communication.
		LOCATION_ALERT, // This contains any kind of location information.
		ENTERTAINMENT_ALERT, // This contains news and media related information.
		CURRENT_TIME, // An alert for marking the current real time. When this is sent to the peripheral only the Alert Time information is used.
		BATTERY_ALERT, // For notifying the watch that the battery is running low.
		OTHER_ALERT, // For sending alerts to the peripheral that don't fall into any other category.
		HEALTH_AND_FITNESS_ALERT, //This is for any kind of health and fitness related alert.
		BUSINESS_AND_FINANCE_ALERT, // This is for any kind of business and financial alert.
		ALARM_ALERT, // This is for all types of alarms. 
		IFTTT_ALERT // This is for notifications triggered within the IFTTT app 
	}

    /**
     * The handling of connection loss between the central and the peripheral.
     */
	public enum CDLinkLossTimeout {
		/**
		 * The constants carry no durations. The waits are described here and applied by the
		 * peripheral, not by this enum.
		 */
		LINK_LOSS_TIMEOUT_NEVER, // The peripheral will not wait for the central to reconnect. It will stop advertising, and connection will have to be established from the central.
		LINK_LOSS_TIMEOUT_IMMEDIATELY, // The peripheral will wait 1 second, generate an alert based on settings and then resume advertising for a connection.
		LINK_LOSS_TIMEOUT_1_MINUTE, // The peripheral will wait 1 minute, generate an alert based on settings and then resume advertising for a connection.
		LINK_LOSS_TIMEOUT_2_MINUTES, // The peripheral will wait 2 minutes, generate an alert based on settings and then resume advertising for a connection.
		LINK_LOSS_TIMEOUT_5_MINUTES // The peripheral will wait 5 minutes, generate an alert based on settings and then resume advertising for a connection.
	}

    /**
     * The different level of alerts that the peripheral may go through.
     */	
	public enum CDImmediateAlertLevel {
		IMMEDIATE_ALERT_NO_ALERT, // Stop the alert if one is currently running.
		IMMEDIATE_ALERT_MILD_ALERT, // Trigger an alert using the “Light” settings.
		IMMEDIATE_ALERT_HIGH_ALERT // Trigger an alert using the “Alert” settings.
	}
	
	/**
	 * The hardware versions each peripheral may be. The versions are differentiated by their capabilities.
	 */	
	public enum CDPeripheralHWVersion {
		HW_VERSION_1,
		HW_VERSION_2,
		HW_VERSION_3
	}
	
	/**
	 * The different types of OAD statuses that may be retrieved from the peripheral.
	 */	
	public enum CDOADState {
		OAD_IDLE, // The OAD procedure is in idle state and hasn't been started yet.
		OAD_UPDATE_AVAILABLE, // An update is available and waiting to begin downloading to the peripheral.
		OAD_UPDATE_REQUIRED_WITHOUT_USER_INPUT, // An update is required on the peripheral and the update sequence is not starting automatically.
		OAD_UPDATE_REQUIRED_WITH_USER_INPUT, // An update is required on the peripheral but hasn't been initiated yet, as waiting for the user to answer a confirmation dialog.
		OAD_UPDATE_REQUIRED_FORCE_STARTING, // An update is required on the peripheral and the OAD service is in the process of forcing it to begin.
		OAD_DOWNLOAD_STARTING, // The OAD procedure is in the process of starting a firmware download to the peripheral.
		OAD_DOWNLOADING, // The OAD procedure is actively downloading the latest firmware to the peripheral.
		OAD_FINISHED, // The OAD procedure has downloaded the latest firmware to the peripheral and is in the process of wrapping up.
		OAD_ERROR, // An error has occurred in the OAD procedure.
		OAD_UPDATE_REQUIRED_INTERNET, // An update is required for this peripheral but the phone lacks internet access to download the firmware.
        /**
         * DFU_ERROR sits among the OAD states, so BATTERY_LOW has ordinal 11 and
         * BATTERY_LOW_ON_RETRY has 12. OAD_IDLE is 0 and OAD_UPDATE_REQUIRED_INTERNET is 9.
         */
        DFU_ERROR, // An error has occured for DFU update
		BATTERY_LOW, // The peripheral's battery is too low for an OAD update to start at this time.
		BATTERY_LOW_ON_RETRY // The OAD procedure was in the middle of downloading a new update to the peripheral's firmware but failed due to low battery. The download will resume once battery is charged sufficiently. 
	}
	
	/**
	 * The different handling options for secure connections between the central and peripheral
	 */	
	public enum CDEncryptionLevel {
		/**
		 * The ordinals run from 0 for NONE to 5 for PAIR_BOND_PROTOCOL, in the order listed.
		 */
		NONE, // The peripheral will not bond as a secure device with the central. The data stream is unsecure.
		PROTOCOL, // All non-Bluetooth data is encrypted.
		PAIR, // The connection is secure but the link key is lost when disconnecting.
		PROTOCOL_PAIR, // This is a combination of the PAIR configuration and the PROTOCOL configuration above.
		PAIR_BOND, // The central and peripheral will bond after a successful pair and will not need to pair again unless the bond is lost.
		PAIR_BOND_PROTOCOL // This is a combination of the PAIR_BOND configuration and the PROTOCOL configuration above.
	}
	
	/**
	 * Connection status options
	 */	
	public enum CDConnectionState {
		DISCONNECTED, // No open connection
		CONNECTING, // Central and peripheral are in the connection process, but haven't reached DebugVC
		CONNECTED // Successful BLE connection
	}
	
	/**
	 * On or off. 
	 */	
	public enum CDBluetoothState {
		ENABLED,
		DISABLED
	}
	
	/**
	 * The time format to use in {@link CDPeripheralSettings}
	 */
	//TODO Rename to CDWatchFaceTimeFormat?
	public enum CDTimeFormat {
		/**
		 * CDPeripheralSettings writes and parses these names as literal text, e.g.
		 * "CDTimeFormat/MILITARY", so renaming a constant also means changing those strings.
		 */
		STANDARD, 
		MILITARY, 
		INTERNATIONAL, 
		MILITARY_INTERNATIONAL
	}
	
	/**
	 * The time ordering to use in {@link CDPeripheralSettings}
	 */
	//TODO Rename to CDWatchFaceTimeOrdering?
	public enum CDTimeSource {
		/**
		 * These names are also literal text in CDPeripheralSettings, e.g. "CDTimeSource/GMT", and
		 * must change together with them.
		 */
		NETWORK, 
		GMT
	}
	
	/**
	 * All the errors that can possibly occur grouped by service 
	 */	
	public enum CDError_v2 {
		ACTIVITY_MONITOR_PHONE_REPORTS_NOT_SUPPORTED,
		ACTIVITY_MONITOR_WATCH_LOCK_UP,
		OAD_REQUIRED_NO_NETWORK
	}

	/**
	 * Tells whether the app (main thread) is in foreground or not
	 */	
	public enum CDAppState {
		APP_BACKGROUNDED,
		APP_FOREGROUNDED
	}
	
	/**
	 * Connection trouble identifiers
	 */	
	public enum CDConnectionTrouble {
		CONNECTION_TIMEOUT, // Can't catch a connection due to other devices trying to connect, or every other battle royale situation.
		CONNECTION_TROUBLE,  // Connecting, but either doesn't finish or fails. 
		BLUETOOTH_OFF,  // Bluetooth is off, user needs to turn it on.
		BLUETOOTH_ON,  // Bluetooth is on, return control to the user (if needed), clean up, etc.
		
		BLUETOOTH_SCAN_NOT_RESPONDING,  // Scan is not responding/timing out
		OAD_RECONNECTION_FAILED,        // OAD couldn't reconnect after charging; app may want to try continuing without it.
		BLUETOOTH_CONNECT_NOT_RESPONDING // Connection failed to complete successfully in the Bluetooth layer
        , GATT_BUSY_ERROR // GATT is stuck trying to communicate in Bluetooth layer
    };
	
	
	/*
	 * CFControllerServiceDelegate Enums
	 */
	public enum CFOwnershipCost {
		DEPRECIATION_COST,
		FEES_COST,
		FUEL_COST,
		INSURANCE_COST,
		MAINTENANCE_COST,
		REPAIRS_COST,
		TOTAL_COST
	}
	public enum CFResalePeriod {
		CURRENT,
		SIX_MONTHS
	}
	
	public enum CFDriveStatus {
		START_DRIVE,
		END_DRIVE,
		CANCEL_DRIVE,
		NOT_A_DRIVE
	}
	
	/**
	 * FFT_SAMPLE is declared here and again in FFTValues. They are separate constants of different
	 * types and never compare equal.
	 */
	public enum CFSdevValues{
		SDEV_Y_SAMPLE,
		SDEV_Z_SAMPLE,
		SDEV_Y_THRESOLD,
		SDEV_Z_THRESOLD,
		FFT_SAMPLE
	}
	
	public enum FFTValues{
		FFT_SAMPLE
	}
	
	public enum CFGasOptions {
		REGULAR, 
		MIDGRADE,
		PREMIUM,
		DIESEL
	}
	
	/*
	 * CarFit Enums
	 */
	public enum CarfitFFT {
		X, 
		Y,
		Z,
		XZ
	}

	public enum CarfitEvent{
		ROAD_SHOCK,
		HARD_DRIVING, 
		STRAIGHT_DRIVE,
		NOT_A_STRAIGHT_DRIVE,
		START_NEW_DRIVE,
		END_CURRENT_DRIVE,
		UNKNOWN_LOCATION;
	}

    public enum CFDriveType{
		ACCELARATION,
		DEACCELARATION, 
		UNKNOWN;
	}

    /**
     * There are eight LP rates (ordinals 0–7), then seven HP rates with no 0 Hz entry (ordinals
     * 8–14). The same rate in HP is its LP ordinal + 7, e.g. 10_LP = 2 and 10_HP = 9.
     */
    public enum CFDataRateResolution {
		
		CF_REPORT_FREQ_0_LP,
		CF_REPORT_FREQ_1_LP,
		CF_REPORT_FREQ_10_LP,
		CF_REPORT_FREQ_25_LP,
		CF_REPORT_FREQ_50_LP,
		CF_REPORT_FREQ_100_LP,
		CF_REPORT_FREQ_200_LP,
		CF_REPORT_FREQ_400_LP,
		CF_REPORT_FREQ_1_HP,
		CF_REPORT_FREQ_10_HP,
		CF_REPORT_FREQ_25_HP,
		CF_REPORT_FREQ_50_HP,
		CF_REPORT_FREQ_100_HP,
		CF_REPORT_FREQ_200_HP, 
		CF_REPORT_FREQ_400_HP;
	}

    public enum CFDataRecordingResolution { HIGH_RESOLUTION, LOW_RESOLUTION;}

	/**
	 * Ordinal order does not follow progress. The steps are 0–4, CALIBRATION_NONE is 5 and
	 * CALIBRATION_FINISHED is 6, so compareTo puts NONE after every step.
	 */
	public enum CFCalibration {
		
		CALIBRATION_STEP_1,
		CALIBRATION_STEP_2,
		CALIBRATION_STEP_3,
		CALIBRATION_STEP_4,
		CALIBRATION_STEP_5,
		CALIBRATION_NONE,
		CALIBRATION_FINISHED;
	}
}
