package com.prinolix.watch.api;

/**
 * Firmware types, MIME types, intent extra keys and progress codes for firmware updates (DFU) sent
 * to the peripheral.
 */
public class CDDFUConstants {

	/**
	 * Firmware file types.
	 */
	public static final int TYPE_AUTO = 0;
	/**
	 * Each non-zero type is a distinct power of two, so types can be combined with bitwise OR,
	 * e.g. TYPE_SOFT_DEVICE | TYPE_APPLICATION = 1 | 4 = 5. TYPE_AUTO sets no bit.
	 */
	public static final int TYPE_SOFT_DEVICE = 1;
	public static final int TYPE_BOOTLOADER = 2;
	public static final int TYPE_APPLICATION = 4;
	public static final int TYPE_EPROM = 16;
	public static final int TYPE_EPROM_FLASH = 32;

	/**
	 * Supported firmware file MIME types.
	 */
	public static final String MIME_TYPE_OCTET_STREAM = "application/octet-stream";
	public static final String MIME_TYPE_ZIP = "application/zip";

	/**
	 * Intent extra keys.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "com.carfit.dfu.extra.EXTRA_DEVICE_ADDRESS";
	/**
	 * The sending and receiving sides of an intent must use these same constants; a key spelled
	 * differently is simply not found.
	 */
	public static final String EXTRA_DEVICE_NAME = "com.carfit.dfu.extra.EXTRA_DEVICE_NAME";
	public static final String EXTRA_DEVICE = "com.carfit.dfu.extra.EXTRA_DEVICE";
	public static final String EXTRA_FILE_MIME_TYPE = "com.carfit.dfu.extra.EXTRA_MIME_TYPE";
	public static final String EXTRA_FILE_TYPE = "com.carfit.dfu.extra.EXTRA_FILE_TYPE";
	public static final String EXTRA_FILE_PATH = "com.carfit.dfu.extra.EXTRA_FILE_PATH";
	public static final String EXTRA_FILE_URI = "com.carfit.dfu.extra.EXTRA_FILE_URI";
	public static final String EXTRA_INIT_FILE_PATH = "com.carfit.dfu.extra.EXTRA_INIT_FILE_PATH";
	public static final String EXTRA_INIT_FILE_URI = "com.carfit.dfu.extra.EXTRA_INIT_FILE_URI";
	public static final String EXTRA_KEEP_BOND = "com.carfit.dfu.extra.EXTRA_KEEP_BOND";

	/**
	 * Android replaces a posted notification that has the same id, so this id must stay distinct
	 * from the app's other notifications.
	 */
	public static final int NOTIFICATION_ID = 283;

	/**
	 * Bit masks marking local and remote error codes.
	 */
	public static final int ERROR_MASK = 4096;
	/**
	 * The masks are separate bits, 4096 and 8192. PROGRESS_ERROR_BLUETOOTH_DISABLED below is 4106
	 * = 4096 + 10, so it carries the ERROR_MASK bit, while the progress states are negative.
	 */
	public static final int ERROR_REMOTE_MASK = 8192;

	/**
	 * The broadcast message types to track the DFU progress.
	 */
	public static class ConnectionStates {
		/**
		 * A state that indicates that the service is connecting to DFU Bootloader. This may happen as a second
		 * device connection attempt in the same service when switching from Application to DFU Bootloader mode.
		 */
		public final static int PROGRESS_CONNECTING = -1;
		/**
		 * The communication with the device has been established and DFU Service start to send the data.
		 */
		public final static int PROGRESS_CONNECTED = -8;
		/**
		 * A state that indicates that the upload is about to start.
		 */
		public final static int PROGRESS_STARTING = -2;
		/**
		 * A state that indicates that the DFU target has been put into DFU Bootloader.
		 */
		public final static int PROGRESS_ENABLING_DFU_MODE = -3;
		/**
		 * A state that indicates that the validation is in progress.
		 */
		public final static int PROGRESS_VALIDATING = -4;
		/**
		 * A state that indicates that the target is being disconnected from the phone.
		 */
		public final static int PROGRESS_DISCONNECTING = -5;
		/**
		 * Broadcasted when the DFU operation finished successfully.
		 */
		public final static int PROGRESS_COMPLETED = -6;
		/**
		 * Broadcasted then the DFU operation was aborted by the user.
		 */
		public final static int PROGRESS_ABORTED = -7;
		/**
		 * Broadcasted when the phone got disconnected from the bonded DFU device.
		 */
		public final static int PROGRESS_CONNECTION_STATE_CHANGE = -10;
		/**
		 * A state that is broadcast when the {@link android.bluetooth.BluetoothAdapter} is turned OFF while it was in use.
		 */
		public final static int PROGRESS_ERROR_BLUETOOTH_DISABLED = 4106;
	}
}
