/*
 * Drives over-the-air firmware updates for a connected watch. It looks up the newest firmware
 * version for the watch's PNP ID in an XML index fetched over the network, downloads the matching
 * binary to a private temporary file, and then streams that file to the watch over Bluetooth in
 * numbered 16-byte blocks. Progress is a state machine held in mState; updateState reports each
 * change to ServiceModel, while mGattUpdateReceiver feeds connection changes and block requests
 * from BluetoothService into handleStateChange and continueOadDownload. setBluetoothService must
 * be called before any OAD work, since most paths dereference mBluetoothService. The OADTrack
 * singleton remembers across manager instances which PNP ID and firmware subminor are already
 * downloaded, so an offline reconnect can reuse the file, and two Handler timers abort a stalled
 * transfer or a stalled network fetch.
 */
package com.prinolix.watch.api.btdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums.CDError_v2;
import com.prinolix.watch.api.CDEnums.CDOADState;
import com.prinolix.watch.api.CDErrorObject;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.CDServicePreferences.PrefKey;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OadManager {

	/**
	 * Static, so the random tag set by each constructor replaces it for every instance, including
	 * the logging in OADTrack.
	 */
	private static String TAG = OadManager.class.getSimpleName();

	public enum WatchHWVersion {
		HW_NONE, HW_V1, HW_V2, HW_V3
	} 

	/**
	 * Tells whether the watch is running its update loader or its normal firmware;
	 * checkDownloadbin, updateFromDownloadStatus and handleServerAccessError branch on it.
	 */
	private enum WatchMode {
		OAD_MODE, NORMAL_MODE
	}


	private ServiceModel mServiceModel = null;
	private BluetoothService mBluetoothService;
	private Handler mHandler = null;
	private Handler mICHandler = null;

	private static final String FIRMWARE_XML_URL = "https://firmware.example/firmware/firmware-android-release-v1.xml";
	private static final String FIRMWARE_BASE_URL = "https://firmware.example/firmware/";
	private OADTrack mOadTrack;
	
	/**
	 * Set when a firmware check starts and consumed by updateFromDownloadStatus, which acts only
	 * while it is true and then clears it. Both reset methods also clear it, so a successful XML
	 * result that arrives after a reset is ignored.
	 */
	private boolean mOADServiceRequestInProgress = false;
    /**
     * Private app file holding the downloaded firmware image. It is deleted on a full reset, or
     * when the tracked PNP ID or firmware version no longer matches the server.
     */
    private static final String TEMP_BIN_FILENAME = "oad_temp_bin_file";
    /**
     * Expected image length: 147456 bytes is 9216 blocks of 16 bytes. The update counts as
     * finished, rather than failed, only when mBytesSent equals exactly this value at the moment
     * the watch disconnects.
     */
    private static final int BIN_FILE_SIZE = 147456;

	private CDOADState mState;
	/**
	 * True from enterOadMode until block 0 is requested, so the disconnect caused by the watch
	 * rebooting into its loader is not treated as a failure.
	 */
	private boolean mDisconnectExpected = false;
	private boolean mDisableOAD = false;	// OAD is disabled on Samsung and Xiaomi devices below API 19
	
	// Indicates whether we are in OAD mode or in normal mode
	private WatchMode mWatchMode = WatchMode.NORMAL_MODE;

	/**
	 * Stream over the temp file. It is opened when block 0 is requested and kept open across block
	 * requests; its mark lets the last block be read again.
	 */
	private BufferedInputStream mBuf = null;
	/**
	 * Highest block number sent so far. The value -1 means none has been sent, so a request for
	 * block 0 always counts as new.
	 */
	private int mLastSentBulkNum = -1;
	private int mPercentage = 0;
	/**
	 * Byte count derived from the last block number rather than summed, together with mPercentage,
	 * the last progress value reported to the app (0 to 100).
	 */
	private int mBytesSent = 0;
	
	private Context mContext;

	/**
	 * PNP ID used for the XML lookup (with a "0x" prefix) and in the binary's download path; both
	 * reset methods clear it.
	 */
	private String mPnpId = null;
	/**
	 * Version string read from the XML for mPnpId, for example "01_02_0012". Its characters from
	 * index 6 are parsed as the subminor number (12 here), which is the only part compared with
	 * the watch.
	 */
	private String mXMLFirmware = null;

    public static final String EXTRA_OAD_PERCENTAGE = "com.connectedevice.extra.OAD_PERCENTAGE";
    public static final String EXTRA_OAD_STATUS = "com.connectedevice.extra.OAD_STATUS";

	/**
	 * Result codes returned by the background tasks' doInBackground and compared in their
	 * onPostExecute.
	 */
	public static final String ASYNC_TASK_SUCCESS = "1";
	public static final String ASYNC_TASK_FAIL = "2";
	
	private static final String DEFAULT_PNP_ID = "";
	
	/**
	 * Lowercase marker looked for in device names to spot a watch that is advertising from its
	 * update loader.
	 */
	private static final String OAD = "oad";
	/**
	 * SharedPreferences file mapping a device address to its PNP ID. storeDevice writes it and
	 * handleWatchFoundInOadMode reads it.
	 */
	private static final String OAD_PREFERENCES_NAME = "com.prinolix.watch.api.OadPreferences";
	/**
	 * Failed-transfer counts keyed by device address. addDeviceFailCount clears the map before
	 * inserting a new address, and the other writers only touch existing keys, so the map holds at
	 * most one device.
	 */
	private HashMap<String, Integer> deviceFailCount;
	/***************************************************
	 * Constructor
	 ***************************************************/

	public OadManager(Context context, ServiceModel serviceModel) {
		// The OAD-disable decision is made once here, from the device maker and an API level below
		// KitKat. startOad and the receiver registration and unregistration all test mDisableOAD.
		TAG = Util.getRandomTag(OadManager.class.getSimpleName());
		Log.d(TAG, "OadManager()");

		mContext = context;
		mServiceModel = serviceModel;
		mState = CDOADState.OAD_IDLE;
		mHandler = new Handler();
		mICHandler = new Handler();
		mOadTrack = OADTrack.getInstance();
		deviceFailCount = new HashMap<String, Integer>();
		if ((DevInfo.isSamsung() || DevInfo.isXiaomi()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			mDisableOAD = true;
		else
			mDisableOAD = false;
	}

	/***************************************************
	 * Public methods
	 ***************************************************/
	public void setBluetoothService(BluetoothService bluetoothService) {
		// The receiver is registered only when OAD is enabled and a service is given.
		// stopOadManager unregisters under the same mDisableOAD test, so the two calls are meant
		// to pair.
		Log.d(TAG, "setBluetoothService()");

		mBluetoothService = bluetoothService;
		if (!mDisableOAD && mBluetoothService != null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.connectedevice.action.STATE_CHANGE");
			intentFilter.addAction("com.connectedevice.action.CDP_OAD_DESCRIPTOR_WRITE");
			intentFilter.addAction("com.connectedevice.action.CDP_OAD_DATA_REQ");
			intentFilter.addAction("com.connectedevice.action.NOTIFY_QUEUE");
			LocalBroadcastManager.getInstance(mContext).registerReceiver(mGattUpdateReceiver, intentFilter);
		}
	}

	/**
	 * Cancels only the OAD timeout; the network timer and mState are left as they are.
	 */
	public void stopOadManager() {
		Log.d(TAG, String.format("stopOadManager, state: %s", mState.toString()));
		stopOADTimer();
		Log.d(TAG, "mDisableOAD? " + mDisableOAD);
		if (!mDisableOAD) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mGattUpdateReceiver);
		}
	}

	public void startOad(String pnpId) {
		Log.d(TAG, String.format("startOad, state: %s", mState.toString()));

		if (mDisableOAD) {
			Log.w(TAG, "OAD is not supported");
			return;
		}

		// Every accepted state leads toward startOadDownload. UPDATE_AVAILABLE first asks the
		// watch to reboot into its loader, and the transfer starts when it reconnects in that
		// mode. REQUIRED_WITHOUT_USER_INPUT and ERROR call it directly with the file already on
		// disk. REQUIRED_WITH_USER_INPUT first needs the caller's PNP ID to fetch the firmware.
		switch (mState) {
		case OAD_UPDATE_AVAILABLE:
			Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
			updateState(CDOADState.OAD_DOWNLOAD_STARTING);
			enterOadMode();
			break;
		case OAD_UPDATE_REQUIRED_WITHOUT_USER_INPUT:
			Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
			// Assigning mState directly meets startOadDownload's precondition without notifying
			// ServiceModel; the listener instead hears OAD_DOWNLOADING once the identify request
			// is sent.
			mState = CDOADState.OAD_DOWNLOAD_STARTING;
			startOadDownload();
			break;
		case OAD_UPDATE_REQUIRED_WITH_USER_INPUT:
			if (pnpId == null) {
				Log.e(TAG, "startOad called with pnpID set to null in state OAD_UPDATE_REQUIRED_WITH_USER_INPUT");
				return;
			}
			// Store the PNP ID only if the device info has none yet
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            // The PNP ID is filled in only if DeviceInfo has none, so a value already read from
            // the watch is never replaced by the caller's.
            if(deviceInfo.getPnpId().equals("")){
                deviceInfo.setPnpId(pnpId);
            }
            storeDevice(deviceInfo);
			setPnpId(pnpId);
			Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
			updateState(CDOADState.OAD_DOWNLOAD_STARTING);
			checkXML();
			break;
		case OAD_ERROR:
			Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
			// With an unchanged PNP ID, setPnpId keeps the OADTrack record and its download flag,
			// so the retry reuses the file that resetOadExceptFile left in place.
			setPnpId(pnpId);
			mState = CDOADState.OAD_DOWNLOAD_STARTING;
			startOadDownload();
			break;
		default:
			Log.e(TAG, String.format("startOad() called in state %s", mState.toString()));
			break;
		}
	}

	public CDOADState getOADState() {
		Log.d(TAG, "getOADState()? " + mState);
		return mState;
	}

	/**
	 * Returns -1 outside OAD_DOWNLOADING, so callers can tell "no transfer running" apart from 0%.
	 */
	public int getOADPercentage() {
		Log.d(TAG, "getOADPercentage()");
		if (mState == CDOADState.OAD_DOWNLOADING) {
			return mPercentage;
		} else{
			return -1;	
		}
		
	}

	/**
	 * Acknowledges a final state and returns to OAD_IDLE. After an error, if the active watch is
	 * disconnected, it also drives recovery. A count above 1 makes the service give up and resets
	 * the count to 0; a count of 0 or 1, or no entry at all, starts a reconnection. Example: after
	 * two failed transfers the count is 2, so giveOadReconnectFail runs.
	 */
	public void ackOADState() {
		Log.d(TAG, "ackOADState()");
        Log.d(TAG, "mState is " + mState);
		if (mState == CDOADState.OAD_FINISHED) {
			Log.d(TAG, "changing state to... OAD_IDLE");
			updateState(CDOADState.OAD_IDLE);
		}
		else if (mState == CDOADState.OAD_ERROR) {
			Log.d(TAG, "changing state to... OAD_IDLE");
			updateState(CDOADState.OAD_IDLE);
			if(PeripheralAccess.getInstance(mContext).getActivePeripheral() != null && mBluetoothService.isDisconnected()){
				String deviceAdd = PeripheralAccess.getInstance(mContext).getActivePeripheral().getAddress();
				if(deviceFailCount.containsKey(deviceAdd)){					
					Log.d("TEST", "contains " + deviceAdd);
					if(deviceFailCount.get(deviceAdd) > 1){
						Log.d(TAG, "recovery time");
						mBluetoothService.giveOadReconnectFail();
						deviceFailCount.put(deviceAdd, 0);
					}
					else{
						Log.d(TAG, "connect with " + deviceAdd);
						BluetoothService.oadReconnectFail = true;
						mBluetoothService.startOADReconnectionAttempt();
						mBluetoothService.connect(PeripheralAccess.getInstance(mContext).getActivePeripheral().getAddress());
					}
				}
				else{
					Log.d(TAG, "connect with " + deviceAdd);
					BluetoothService.oadReconnectFail = true;
					mBluetoothService.startOADReconnectionAttempt();
					mBluetoothService.connect(PeripheralAccess.getInstance(mContext).getActivePeripheral().getAddress());					
				}
				
			}
		}
	}
	
	/**
	 * Unlike ackOADState, this only returns an error to idle and never tries to reconnect.
	 */
	public void ackErrorMode() {
		if (mState == CDOADState.OAD_ERROR) {
			Log.d(TAG, "changing state to... OAD_IDLE");
			updateState(CDOADState.OAD_IDLE);
		}
	}
	
	/***************************************************
	 * Private methods
	 ***************************************************/
	private void resetOadManager() {
		// Full reset, used after a finished update or a missing file. It clears the transfer
		// fields and the PNP ID, deletes the temp file and cancels the OAD timer. mState,
		// mXMLFirmware and OADTrack are untouched, so callers set the state themselves.
		Log.d(TAG, "resetOadManager()");
		mOADServiceRequestInProgress = false;
		mDisconnectExpected = false;
		mBuf = null;
		mLastSentBulkNum = -1;
		mPercentage = 0;
		mBytesSent = 0;
		mWatchMode = WatchMode.NORMAL_MODE;
		mPnpId = null;
		mContext.deleteFile(TEMP_BIN_FILENAME);

        stopOADTimer();
	}

    /**
     * Same as resetOadManager but keeps the temp file, so a retry or an offline reconnect can
     * resend the image without downloading it again.
     */
    private void resetOadExceptFile() {
        Log.d(TAG, "resetOadExceptFile()");

        mOADServiceRequestInProgress = false;
        mDisconnectExpected = false;
        mBuf = null;
        mLastSentBulkNum = -1;
        mPercentage = 0;
        mBytesSent = 0;
        mWatchMode = WatchMode.NORMAL_MODE;
        mPnpId = null;

        stopOADTimer();
    }
	/*********************************************************************************
	 * Broadcast received from the BL Service and from the OAD BL service
	 ****************************************************************************/
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Each branch acts only while the service's connected-device-type check returns false. A
		// block request with no number extra yields -1, which continueOadDownload rejects. A state
		// change with no state extra counts as a disconnect.
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "mGattUpdateReceiver");
			Log.d(TAG, "Action received: " + action);
			if ("com.connectedevice.action.CDP_OAD_DESCRIPTOR_WRITE".equals(action)) {
				if(!mBluetoothService.isNordicDeviceConnected())
					mWatchMode = WatchMode.OAD_MODE;
			} else if ("com.connectedevice.action.CDP_OAD_DATA_REQ".equals(action)) {
				if(!mBluetoothService.isNordicDeviceConnected()){
					final int bulkNum = intent.getIntExtra("com.connectedevice.extra.OAD_BULK_NUM", -1);
					continueOadDownload(bulkNum);
				}
			} else if ("com.connectedevice.action.STATE_CHANGE".equals(action)) {
				if(!mBluetoothService.isNordicDeviceConnected()){
					final int state = intent.getIntExtra("com.connectedevice.extra.STATE", BluetoothService.STATE_DISCONNECTED);
					handleStateChange(state);
				}
			} else if ("com.connectedevice.action.NOTIFY_QUEUE".equals(action)) {
				if(!mBluetoothService.isNordicDeviceConnected()){
				}
			}
		}
	};

	/**
	 * Records address to PNP ID only the first time a device is seen, so the ID learned in normal
	 * mode can be recovered when the watch later reconnects from its loader and cannot report it.
	 * Nothing is stored when no device is connected.
	 */
	private void storeDevice(DeviceInfo deviceInfo) {
		Log.d(TAG, "storeDevice()");

		if (mBluetoothService.getConnectedDeviceAddress() == null) {
			Log.d(TAG, "connected device is null; return");
			return;
		}

		// Check whether we are already in the database
		SharedPreferences spOad = mContext.getSharedPreferences(OAD_PREFERENCES_NAME, Context.MODE_PRIVATE);
		String pnpID = spOad.getString(mBluetoothService.getConnectedDeviceAddress(), null);
		if (pnpID == null) {
			// Device is not in the database yet -> add
			Log.d(TAG, "pnpID is null");
			SharedPreferences.Editor editor = spOad.edit();
			editor.putString(mBluetoothService.getConnectedDeviceAddress(), deviceInfo.getPnpId());
			editor.commit();
		}
	}

	/**
	 * Runs on each STATE_CONFIGURED and picks the path from the service's report of whether the
	 * watch is in its loader.
	 */
	private void handleConnected() {
		Log.d(TAG, "handleConnected()");

		if (mBluetoothService.isWatchInOADMode()) {

			// Watch is in OAD mode
			mWatchMode = WatchMode.OAD_MODE;
			Log.d(TAG, "mWatchMode is now " + mWatchMode);
			handleConnectedInOadMode();
		}
		else {
			// Watch is in normal mode
			mWatchMode = WatchMode.NORMAL_MODE;
			Log.d(TAG, "mWatchMode is now " + mWatchMode);
			handleConnectedInNormalMode();
		}
	}

	/**
	 * A check starts only from OAD_IDLE, so a reconnect while an update is pending or running does
	 * not restart it.
	 */
	private void handleConnectedInNormalMode() { 
		Log.d(TAG, "handleConnectedInNormalMode()");
		Log.d(TAG, "mState is " + mState);

		// Check current state
		if (mState != CDOADState.OAD_IDLE) {
			Log.w(TAG, String.format("handleConnected() called in wrong state %s", mState.toString()));
			return;
		}		

		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		storeDevice(deviceInfo);
		Log.d(TAG, String.format("OAD: SW version: %s", deviceInfo.getSoftwareRevision()));
		Log.d(TAG, String.format("OAD: HW version: %s", deviceInfo.getHardwareRevision()));
		Log.d(TAG, String.format("OAD: PNP ID: %s", deviceInfo.getPnpId()));
		// Hardware major 1 needs minor at least 2 and subminor at least 10. Example: 01_02_0009
		// has subminor 9, so no OAD is offered; 01_01_0015 fails on minor 1.
		if(deviceInfo.getHardwareRevisionMajor() == 1){
			Log.d(TAG,"HW V1. If FW is older than 01_02_0010 we can not do OAD"); 
			if(deviceInfo.getSoftwareRevisionMinor()<2 || deviceInfo.getSoftwareRevisionSubminor()<10){
				Log.d(TAG,"software revision is "+deviceInfo.getSoftwareRevisionMinor()+" .return.");

				return;

			}
			
		}
		//set pnp id so that it can be used internally for some calculations
		setPnpId(deviceInfo.getPnpId());
		
		checkXML();		
	}
	
	/**
	 * Keeps OADTrack tied to the current PNP ID. When the ID differs from the tracked one, the
	 * singleton is discarded and a fresh record (firmware 0, not downloaded) takes the new ID,
	 * which forces a new download. A null ID only clears mPnpId and leaves the tracker alone.
	 */
	private void setPnpId(String pnpId) {
		 mPnpId = pnpId;
		 OADTrack mOadTrack = OADTrack.getInstance();
		 if(mPnpId == null){
			 return;
		 }
		 if(!checkPnpID(mOadTrack)){
			 mOadTrack.reset();
			 mOadTrack = OADTrack.getInstance();
			 mOadTrack.setPnpId(mPnpId);
		 }
	}

	/**
	 * Reaching the loader from OAD_IDLE means no update was requested here, so the PNP ID must be
	 * recovered first. In any other state, the update was requested and the transfer starts at
	 * once.
	 */
	private void handleConnectedInOadMode() {
		Log.d(TAG, "handleConnectedInOadMode()");

		// Check current state
		Log.d(TAG, "mState is " + mState);
		if (mState == CDOADState.OAD_IDLE) {
			handleWatchFoundInOadMode();
		}
		else {
			// We are connected in OAD mode
			mState = CDOADState.OAD_DOWNLOAD_STARTING;
			startOadDownload();
		}
	}

	/**
	 * Tries to get the PNP ID from the preferences written by storeDevice. When there is none and
	 * the network is up: if the name contains "oad", the ID is derived by identifyFirmware, with
	 * mState set silently so the user is not prompted; otherwise the state moves to
	 * REQUIRED_WITH_USER_INPUT and waits for startOad with an ID. Without a network,
	 * handleServerAccessError raises OAD_REQUIRED_NO_NETWORK, because the watch is in its loader
	 * and the state is idle.
	 */
	private void handleWatchFoundInOadMode() {
		Log.d(TAG, "handleUnexpectedOad()");

		if (mBluetoothService.getConnectedDeviceAddress() == null) {
			Log.e(TAG, "Not connected");
			return;
		}

		// Check whether device is in database
		SharedPreferences spOad = mContext.getSharedPreferences(OAD_PREFERENCES_NAME, Context.MODE_PRIVATE);
		setPnpId(spOad.getString(mBluetoothService.getConnectedDeviceAddress(), null));
		Log.d(TAG, "mPnpId is null? " + mPnpId);
		if (mPnpId == null) {
			// Device not in database and in OAD mode -> We cannot proceed because we do not know the PNP ID so will inform user actively
			Log.d(TAG, "Device not found in shared preferences so we cannot know its PNP ID -> ask user");

			// Check that we have a network connection
			if (isNetworkConnected()) {
				Log.d(TAG, "changing state to... OAD_UPDATE_REQUIRED_WITH_USER_INPUT");

				if(mBluetoothService.getConnectedDeviceName().toLowerCase().contains(OAD)){
					mState = CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT;
					identifyFirmware();					
								
				}else
					updateState(CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT);

			}
			else {
				// No network connection
				Log.d(TAG, "No network connection");
				handleServerAccessError();
			}
		}
		else {
			// We know the PNP ID so OAD can proceed automatically
			checkXML();
		}
	} 

	/**
	 * Maps name substrings to PNP IDs, and the first match wins, so "cookoo 2" must be tested
	 * before "cookoo", which it contains. If no name matches, pnpID keeps its initial value. The
	 * dotless-ı spellings catch names lowercased under a Turkish default locale, where
	 * String.toLowerCase() turns "I" into "ı". The last two IDs need both substrings.
	 */
	private void identifyFirmware() {
		//to calculate pnp id
		Log.d(TAG, "identifyFirmware()");
		String COOKOO = "cookoo", COOKOO2 = "cookoo 2", COGITO = "cogito", COGITO_TURK = "cogıto", POP = "pop", FIT = "fit", FIT_TURK="fıt", VIVONT = "vivont", VIVONT_TURK = "vıvont", OPTUS = "optus", WATX = "watx", XXL = "xxl", M = "m";			
		String bledeviceName = mBluetoothService.getConnectedDeviceName().toLowerCase();
		String pnpID = "";
		if(bledeviceName.contains(COOKOO2))
			pnpID = "01970002000002";
		else if(bledeviceName.contains(COOKOO))
			pnpID = "01970002000001";
		else if(bledeviceName.contains(POP))
			pnpID = "01970008000001";
		else if(bledeviceName.contains(FIT)||bledeviceName.contains(FIT_TURK))
			pnpID = "01970009000001";
		else if(bledeviceName.contains(COGITO)||bledeviceName.contains(COGITO_TURK))
			pnpID = "01970007000001";
		else if(bledeviceName.contains(VIVONT)||bledeviceName.contains(VIVONT_TURK))
			pnpID = "0197000B000001";
		else if(bledeviceName.contains(OPTUS))
			pnpID = "0197000C000001";
		else if(bledeviceName.contains(WATX) && bledeviceName.contains(XXL))
			pnpID = "0197000D000001";
		else if(bledeviceName.contains(WATX) && bledeviceName.contains(M))
			pnpID = "0197000E000001";		
		Log.d(TAG,"device name : "+ bledeviceName + " applicable ppnp id : "+pnpID);        
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
	    // As in startOad, the derived ID is stored only when DeviceInfo has none; the lookup then
	    // continues with checkXML.
	    if(deviceInfo.getPnpId().equals("")){
	        deviceInfo.setPnpId(pnpID);
	    }
	    storeDevice(deviceInfo);
		setPnpId(pnpID);
		checkXML();		
	}

	/**
	 * Arms the 60 s timeout and marks the coming disconnect as expected before asking the watch to
	 * reboot, so that handleStateChange ignores the disconnect.
	 */
	private void enterOadMode() {
		Log.d(TAG, "enterOadMode()");
		startOADTimer();
		mDisconnectExpected = true;
		mBluetoothService.enterOadModeReq();
	}

	/**
	 * Sends the image's identify request from the temp file header; the watch then asks for blocks
	 * through CDP_OAD_DATA_REQ. It requires OAD_DOWNLOAD_STARTING. If the file is missing, the
	 * download flag is cleared, a full reset runs and the state becomes OAD_ERROR.
	 */
	private void startOadDownload() {
		Log.d(TAG, "startOadDownload");
		stopOADTimer();
		Log.d(TAG, "mState is " + mState);
		if (mState != CDOADState.OAD_DOWNLOAD_STARTING) {
			Log.e(TAG, String.format("startOadDownload() called in wrong state %s", mState.toString()));
			return;
		}
		BufferedInputStream buf=null;
		InputStream inputStream = null;


		try {
			inputStream = mContext.openFileInput(TEMP_BIN_FILENAME);
			if (inputStream != null) {
				buf = new BufferedInputStream(inputStream);
				// Only bytes 4 to 11 of this 12-byte header go into the identify request. This
				// stream is closed in finally; block streaming reopens the file from its start
				// when block 0 is requested.
				byte[] header = new byte[12];
				buf.read(header);

				// Skip first 4 bytes
				byte[] imgHeader = new byte[8];
				imgHeader = Arrays.copyOfRange(header, 4, 12);

				// Armed before sending, so if the watch does not answer within 60 s,
				// handleOADFailure aborts the update; the first block request cancels it.
				startOADTimer();
				mBluetoothService.sendOadImgIdentifyReq(imgHeader);
				Log.d(TAG, "changing state to... OAD_DOWNLOADING");
				updateState(CDOADState.OAD_DOWNLOADING); 
			}
		}
		catch (FileNotFoundException e) {
			Log.e(TAG, "Binary file not found", e);
			OADTrack mOadTrack = OADTrack.getInstance();
			mOadTrack.setDownloadStatus(false);
			resetOadManager();
			Log.d(TAG, "changing state too... OAD_ERROR");
			updateState(CDOADState.OAD_ERROR);
			
		} 
		catch (IOException e) { 
			e.printStackTrace();
		}
		finally {
			Log.d(TAG, "startOADDownload finally");
			try {
				if(buf!=null)
				{
					buf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Answers one block request. It cancels the timer, checks the state and number, opens the file
	 * at block 0, rewinds or marks the stream, reads up to 16 bytes, updates progress, sends an
	 * 18-byte packet and re-arms the timer. Reaching end of file only closes the stream;
	 * completion is decided later, when the watch disconnects.
	 */
	private void continueOadDownload(int bulkNum) {
		Log.d(TAG, "continueOadDownload()");
		stopOADTimer();


		Log.d(TAG,"expected bulkNum is "+bulkNum);
		Log.d(TAG, "mState is " + mState);
		if (mState != CDOADState.OAD_DOWNLOADING) {
			Log.e(TAG, String.format("continueOadDownload() called in wrong state %s", mState.toString()));
			return;
		}

		if (bulkNum < 0) {
			Log.e(TAG, String.format("Invalid bulk number requested: %d", bulkNum));
			return;
		}

		// If first bulk is requested, open the file
		if (bulkNum == 0){
			Log.d(TAG,"bulkNum == 0");
			// A request for block 0 shows the watch is back in its loader and pulling data, so
			// from here a disconnect means either finished or failed.
			mDisconnectExpected = false;

			InputStream inputStream = null;
			try {
				inputStream = mContext.openFileInput(TEMP_BIN_FILENAME);
				if (inputStream != null) {
					mBuf = new BufferedInputStream(inputStream);
				}
			}catch (IOException e) {

				e.printStackTrace();
			}
		}


		// A number not above the last one sent rewinds to the mark set before the previous read,
		// so exactly that block is read again. Example: last sent 41, request 41 re-reads block
		// 41's bytes; request 42 sets a new mark and reads the next 16.
		if (bulkNum <= mLastSentBulkNum) {
			Log.d(TAG, "Retransmission of a previously sent bulk requested");

			// Retransmit requested bulk
			try {
				mBuf.reset();

			}
			catch (IOException e) {
				e.printStackTrace();
			}
		    
		}
		else {
			// mark(128) remembers where the block about to be read starts; the read limit only has
			// to cover one 16-byte read.
			Log.d(TAG, "Previously sent bulk acked");
			// Previous bulk acked so now we can remove from Buffer
			mBuf.mark(128);
		}

		try {
			byte[] block = new byte[16];
			// The final read may return fewer than 16 bytes; that count drives both the progress
			// figure and the copy into the packet.
			int bytesRead = mBuf.read(block);



			// If reached end of file, close it
			if (bytesRead == -1) {
				Log.d(TAG, "OAD FW download is finished. Close file");
				mBuf.close();
				mBuf = null;
		       	
			}
			else if (bytesRead > 16) {
				Log.e(TAG, "Too many bytes read from buffer");
				mBuf.close();
				mBuf = null;
				
			}
			else if (bytesRead == 0) {
				Log.e(TAG, "OAD read returned 0");
				mBuf.close();
				mBuf = null;
				
			}
			else {
				Log.d(TAG, String.format("Sending bulk %d", bulkNum));
				if (mBytesSent == 0) {
					mBytesSent += bytesRead;
					mPercentage = 0;
					Log.d(TAG, String.format("OAD percentage %d", mPercentage));
					mServiceModel.onOADPercentageUpdate(mPercentage);
				}
				else {
					// Derived from the block number, so retransmissions do not inflate it, and a
					// report is sent only when the percentage rises. Example: full block 1474
					// gives 1474*16+16 = 23600 bytes and 23600*100/147456 = 16%; the last block,
					// 9215, gives 147456 bytes, which is 100%.
					mBytesSent = bulkNum * block.length + bytesRead;
					if (mBytesSent * 100 / BIN_FILE_SIZE > mPercentage) {
						// Send percentage update to app
						mPercentage = mBytesSent * 100 / BIN_FILE_SIZE;
						Log.d(TAG, String.format("OAD percentage %d", mPercentage));
						mServiceModel.onOADPercentageUpdate(mPercentage);
					}
				}

				// Bytes 0 and 1 hold the block number little-endian, followed by up to 16 data
				// bytes; a short final block leaves the trailing bytes zero. Example: block 300 =
				// 0x012C is sent as 0x2C, 0x01.
				byte[] imgBlock = new byte[18];
				imgBlock[0] = (byte) (bulkNum & 0xFF);
				imgBlock[1] = (byte) ((bulkNum >> 8) & 0xFF);
				System.arraycopy(block, 0, imgBlock, 2, bytesRead);
				// Re-armed for each block, so 60 s without the next request aborts the update.
				startOADTimer();
				mBluetoothService.sendOadImgBlockReq(imgBlock);
				mLastSentBulkNum = bulkNum;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On disconnect: it is ignored when expected. In states with no transfer running, it resets
	 * but keeps the file, and demotes UPDATE_AVAILABLE to idle because that offer belonged to the
	 * lost connection. Otherwise it ends as finished if all bytes were counted, or as an error
	 * with the fail count raised, and the watch is told to leave its loader. STATE_CONFIGURED
	 * withdraws any no-network error and restarts the check.
	 */
	private void handleStateChange(int state) {
		Log.d(TAG, "handleStateChange for state " + state);
		if (state == BluetoothService.STATE_DISCONNECTED) {

			Log.d(TAG, String.format("OadManager received disconnected in state %s", mState.toString()));
			Log.d(TAG, "mDisconnectExpected? " + mDisconnectExpected);
			if (mDisconnectExpected) {
				Log.d(TAG, "OAD has been initiated. Disconnection is expected");
				return;
			}

			else if (mState == CDOADState.OAD_IDLE ||
					mState == CDOADState.OAD_UPDATE_AVAILABLE ||
					mState == CDOADState.OAD_FINISHED ||
					mState == CDOADState.OAD_ERROR) {
				Log.d(TAG, "OAD is idle. Ignore disconnection, retrn from here");
				
				resetOadExceptFile();
				if(mState == CDOADState.OAD_UPDATE_AVAILABLE){
					updateState(CDOADState.OAD_IDLE);
				}
				return;
			}
			
			else {
				Log.d(TAG, "All bytes sent? "+ (mBytesSent == BIN_FILE_SIZE) );
				OADTrack mOadTrack = OADTrack.getInstance();
				if (mBytesSent == BIN_FILE_SIZE) {
					Log.d(TAG, "Disconnection after all data sent");

					Log.d(TAG, "OAD FW download is finished. Close file and notify UI");
					try {
						if (mBuf != null) {
							mBuf.close();
							mBuf = null;
						}
			       	
			        } catch (IOException e) {
			        	// If closing the stream fails, the download flag is cleared and the method
			        	// returns before any state change or exitOadMode.
			        	mOadTrack.setDownloadStatus(false);
			        	e.printStackTrace();
			        	return;
			        }
					Log.d(TAG, "changing state... OAD_FINISHED");
					updateState(CDOADState.OAD_FINISHED);

					updatePeripheralName();
					clearDeviceFailCount();
					
					mOadTrack.setDownloadStatus(false);
					// The full reset deletes the temp file only after OAD_FINISHED is reported and
					// the fail counts are cleared.
					resetOadManager();
				}
				else {
					Log.d(TAG, "All bytes not sent");
					Log.d(TAG, "changing state... OAD_ERROR");
					updateDeviceFailCount();
					updateState(CDOADState.OAD_ERROR);
					resetOadExceptFile();
				}

				mBluetoothService.exitOadMode();
			}
		}
		// cancel the network error and handle the new connection
		else if (state == BluetoothService.STATE_CONFIGURED){
			Log.d(TAG, "canceling error : OAD_REQUIRED_NO_NETWORK");
			mServiceModel.onErrorCanceled(CDError_v2.OAD_REQUIRED_NO_NETWORK);
			handleConnected();
			// Registered after handleConnected; a different address replaces the previous device's
			// count, while reconnects of the same watch keep it.
			addDeviceFailCount();
		}
	}

	/**
	 * Starts a count of 0 for a newly connected address and drops any other device's count.
	 */
	private void addDeviceFailCount() {
		String deviceAdd = mBluetoothService.getConnectedDeviceAddress();
		Log.d(TAG, "addDeviceFailCount() " + deviceAdd);
		if(deviceAdd != null && !deviceFailCount.containsKey(deviceAdd)){
			Log.d("TEST", "does not contain key");
			deviceFailCount.clear();
			deviceFailCount.put(deviceAdd, 0);
		}
		
	}
	/**
	 * Increments only addresses that addDeviceFailCount already registered; an unregistered active
	 * peripheral is not counted.
	 */
	private void updateDeviceFailCount() {

		Log.d(TAG, "updateDeviceFailCount()");
		Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
		if(p != null){
			String deviceAdd = p.getAddress();
			if(deviceAdd != null){
				if(deviceFailCount.containsKey(deviceAdd)){
					int count = deviceFailCount.get(deviceAdd);
					count++;
					Log.d("TEST", "contains : "+deviceAdd + " count: " +count);
					deviceFailCount.put(deviceAdd, count);
				}
			}
		}
	}
	
	private void clearDeviceFailCount() {
		Log.d(TAG, "clearDeviceFailCount()");
		deviceFailCount.clear();
	}
	
	/**
	 * Returns 0 when there is no active peripheral or its address has no count.
	 */
	public int getDeviceFailCount() {
		Log.d(TAG, "getDeviceFailCount()");
		Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
		if(p != null){
			String deviceAdd = p.getAddress();
			if(deviceAdd != null){
				if(deviceFailCount.containsKey(deviceAdd)){
					return deviceFailCount.get(deviceAdd);
				}
			}
		}
		return 0;
	}
	
	/**
	 * Strips the " OAD" suffix that the stored name carries while the watch is in its loader, for
	 * example "Cogito OAD" becomes "Cogito", and saves the peripheral. Failures are only logged.
	 */
	private void updatePeripheralName() {
		Log.d(TAG,"updatePeripheralName()");
		PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
		Peripheral p = pAccess.getActivePeripheral();
		if(p != null){
			Log.d("TEST", "peri : " + p.getAddress() + " name : " + p.getName());
		}
		if(p != null && p.getName() != null){
			try{
				if(p.getName().toLowerCase().contains(OAD)){
					p.setName(p.getName().replace(" "+OAD.toUpperCase(), ""));
					pAccess.updatePeripheral(p);
				}
					Log.d("TEST", "in try, peri : " + p.getAddress() + " name : " + p.getName());
			}catch(Exception e){
				Log.e(TAG, "exception in updating name of peripheral");
			}
		}
	}

	/**
	 * Online, it sets the request flag, arms the 45 s network timer and fetches the XML in the
	 * background. Offline, it reuses the cached binary only if the tracker matches mPnpId, holds a
	 * firmware, is downloaded, mXMLFirmware exists from an earlier fetch, and the cached firmware
	 * is newer than the watch's subminor (for example tracked 12 against watch 10). Otherwise it
	 * reports a server error.
	 */
	private void checkXML() {
		Log.d(TAG, "checkXML()");

		// Check that we have a network connection
		if (!isNetworkConnected()) {
			// No network connection
			Log.d(TAG, "No network connection");
			OADTrack mOadTrack = OADTrack.getInstance();
			Log.d(TAG, "pnp : " + mOadTrack.getPnpId() + " mpnp : " + mPnpId + " firmware : "+mOadTrack.getFirmware() + " dstate: " +mOadTrack.getDownloadStatus());
			if (checkPnpID(mOadTrack) && mOadTrack.getFirmware() != 0 && mOadTrack.getDownloadStatus() && mPnpId != null && mXMLFirmware != null) {
				DeviceInfo deviceInfo = DeviceInfo.getInstance();
				Log.d(TAG,"getFirm: " + mOadTrack.getFirmware() + " dev : " + deviceInfo.getSoftwareRevisionSubminor());
				if (mOadTrack.getFirmware() > deviceInfo.getSoftwareRevisionSubminor()) {
					mOADServiceRequestInProgress = true;
					updateFromDownloadStatus();
					return;
				}
			}
			handleServerAccessError();
		}
		else {
			mOADServiceRequestInProgress = true;
			Log.d(TAG,"mOADServiceRequestInProgress: "+mOADServiceRequestInProgress);
			startInternetConnTimer();
			DownloadXMLTask task = new DownloadXMLTask();
			task.execute(FIRMWARE_XML_URL);    		
		}
	}
	/**
	 * True only when both values exist and the tracker's PNP ID equals mPnpId.
	 */
	private boolean checkPnpID(OADTrack mOadTrack){
		Log.d("TEST", "mpnp : " + mPnpId + " mOadTrack : " + mOadTrack + " ppnp : " + mOadTrack.getPnpId());
		if(mPnpId == null || mOadTrack == null){
			return false;
		}
		else if(!mOadTrack.getPnpId().equals(mPnpId)){
			return false;
		}
		return true;
	}
	private class DownloadXMLTask extends AsyncTask<String, Void, String> {
		InputStream inputStream = null;

		/**
		 * Fetches the index at Util.serverUrl(FIRMWARE_XML_URL) on a worker thread and parses it
		 * into mXMLFirmware. onPostExecute then runs on the UI thread after this returns and reads
		 * that field.
		 */
		@Override
		protected String doInBackground(String... url) {
			Log.d(TAG, "DownloadXMLTask doInBackground");
			try {
				Log.d(TAG, "Download XML file");
				URL u = new URL(Util.serverUrl(FIRMWARE_XML_URL));
				URLConnection urlConnection = u.openConnection();    
				urlConnection.connect();
				inputStream = urlConnection.getInputStream();
				// parseXML swallows its own parse errors, so a success result can still leave
				// mXMLFirmware null; onPostExecute checks both.
				parseXML(inputStream);
			}
			catch(FileNotFoundException f) {
				Log.w(TAG, "XML file not found");
				return ASYNC_TASK_FAIL;
			}
			catch (Exception e) {    	
				e.printStackTrace();
				return ASYNC_TASK_FAIL;
			}
			finally {
				Log.d(TAG, "DownloadXMLTask finally");
				try {
					if(inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return ASYNC_TASK_SUCCESS;
		}

		/**
		 * On failure, or when no version was found, it falls back to a cached binary for the same
		 * PNP ID if one is marked downloaded. Otherwise it clears the flag and reports a server
		 * error.
		 */
		protected void onPostExecute(String result) {
			Log.d(TAG, "DownloadXMLTask onPostExecute");

			stopInternetConnTimer();
			OADTrack mOadTrack = OADTrack.getInstance();
			if(ASYNC_TASK_FAIL.equals(result) || mXMLFirmware == null) {
				Log.d(TAG, "ASYNC_TASK_FAIL? " + ASYNC_TASK_FAIL.equals(result) + " mXMLFirmware == null? " + (mXMLFirmware == null));
				if (checkPnpID(mOadTrack) && mOadTrack.getDownloadStatus()) {
					updateFromDownloadStatus();
				}
				else {
					mOadTrack.setDownloadStatus(false);
					handleServerAccessError();
				}

			} else {
				Log.d(TAG, "mOADServiceRequestInProgress is " + mOADServiceRequestInProgress);
				// A cleared flag means a reset happened since the request started, for example
				// after the network timer fired, so the result is dropped.
				if(mOADServiceRequestInProgress)
				{
					DeviceInfo deviceInfo = DeviceInfo.getInstance();
					if(deviceInfo.getHardwareRevisionMajor() == 1){
						Log.d(TAG,"HW V1. If FW is older than 01_02_0010 we can not do OAD");
						if(deviceInfo.getSoftwareRevisionMinor()<2 || deviceInfo.getSoftwareRevisionSubminor()<10){
							Log.d(TAG,"software revision is "+deviceInfo.getSoftwareRevisionMinor()+" return");
				
							return;
						}
					}		
					// Example: "01_02_0012".substring(6) is "0012", which parses to 12.
					int XMLFirmwareSubminor = Integer.parseInt(mXMLFirmware.substring(6));
					// A different PNP ID or a different server version invalidates the cache: the
					// tracker is rewritten, its download flag is cleared and the temp file is
					// deleted.
					if(!checkPnpID(mOadTrack) || mOadTrack.getFirmware() != XMLFirmwareSubminor){
						Log.d(TAG, "pnp OR firmware doesn't match");
						mOadTrack.setPnpId(mPnpId);
						mOadTrack.setFirmware(XMLFirmwareSubminor);
						mOadTrack.setDownloadStatus(false);
						mContext.deleteFile(TEMP_BIN_FILENAME);
					}

					// The same version is already on disk, so it is offered only if it is newer
					// than the watch's subminor; for example server 12 against watch 12 does
					// nothing. Otherwise checkDownloadbin decides whether to fetch the file.
					if(mOadTrack.getFirmware() == XMLFirmwareSubminor && mOadTrack.getDownloadStatus()){
						Log.d(TAG, "firmware same, already downloaded");
						if (XMLFirmwareSubminor > deviceInfo.getSoftwareRevisionSubminor())
							updateFromDownloadStatus();
						return;						
					}
					else{
						checkDownloadbin(XMLFirmwareSubminor);
					}
				}
			}
		}

		/**
		 * Walks the document to each <key> element, then takes the text of the next <string>
		 * element and keeps it only if the key text equals "0x" plus mPnpId. The outer loop stops
		 * at the first match. mXMLFirmware is cleared first so a value from an earlier fetch
		 * cannot survive a miss.
		 */
		private void parseXML(final InputStream inputStream) {
			Log.d(TAG, "parseXML()");
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput( inputStream, null );
				int eventType = xpp.getEventType();
				String keyText = null;
				mXMLFirmware = null;
				while ((mXMLFirmware == null) && (eventType != XmlPullParser.END_DOCUMENT)) {
					if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("key")) {
						eventType = xpp.next();
						keyText = xpp.getText(); 

						eventType = xpp.next();
						while (eventType != XmlPullParser.END_DOCUMENT) {
							if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
								eventType = xpp.next();
								if (keyText.equals("0x" + mPnpId)) {
									// For now only subminor revision number can be updated
									mXMLFirmware = xpp.getText();
									Log.d("TEST", "mXMLFirmware : " + mXMLFirmware);
								}
								break;  
							}
							eventType = xpp.next();
						}
					}
					eventType = xpp.next();
				}
				if (mXMLFirmware == null) {
					Log.e(TAG, String.format("From XML file: For PNP ID: %s the SW is: null", mPnpId));
				}
				else {

					Log.d(TAG, String.format("From XML file: For PNP ID: %s the SW is: %s", mPnpId, mXMLFirmware));
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With the watch in its loader it always downloads; in normal mode it downloads only when the
	 * server subminor is greater than the watch's. The path is FIRMWARE_BASE_URL + "0x" + PNP ID +
	 * "/" + version + ".bin".
	 */
	private void checkDownloadbin(int newFirmware) {		
		Log.d("TEST", "checkDownloadbin(), firmware : " + newFirmware);
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		if (mWatchMode == WatchMode.OAD_MODE) {
			// If watch is in OAD mode we always want to update FW
			Log.d(TAG, "Watch in OAD mode");
			downloadBinary(FIRMWARE_BASE_URL + "0x" + mPnpId + "/" + mXMLFirmware + ".bin");
		}
		else if (newFirmware > deviceInfo.getSoftwareRevisionSubminor()) {
			Log.d(TAG, String.format("Watch version: %s, available version: %s -> download bin",
					deviceInfo.getSoftwareRevision(), mXMLFirmware));               
			downloadBinary(FIRMWARE_BASE_URL + "0x" + mPnpId + "/" + mXMLFirmware + ".bin");        		
		}
		else {
			Log.d(TAG, String.format("Watch version: %s, available version: %s -> do not download bin",
					deviceInfo.getSoftwareRevision(), mXMLFirmware));        		
		}
	}


	/**
	 * The offline fallback matches checkXML's, except that it does not test mXMLFirmware. Online,
	 * it arms the 45 s timer and starts the background download.
	 */
	private void downloadBinary(String url) {
		Log.d(TAG, "downloadBinary()");

		// Check that we have a network connection
		if (!isNetworkConnected()) {
			// No network connection
			Log.d(TAG, "No network connection");
			OADTrack mOadTrack = OADTrack.getInstance();
			if (checkPnpID(mOadTrack) && mOadTrack.getFirmware() != 0 && mOadTrack.getDownloadStatus()) {
				DeviceInfo deviceInfo = DeviceInfo.getInstance();
				if (mOadTrack.getFirmware() > deviceInfo.getSoftwareRevisionSubminor()) {
					updateFromDownloadStatus();
					return;
				}
			}
			handleServerAccessError();
		}
		else {
			Log.d(TAG, "downloading path : "+url);
			startInternetConnTimer();
			DownloadBinTask task = new DownloadBinTask();            
			task.execute(url);
		}
	}

	private class DownloadBinTask extends AsyncTask<String, Void, String> {      
		FileOutputStream outputStream = null;
		InputStream inputStream = null;

		/**
		 * Copies the response into the temp file in 4096-byte chunks; MODE_PRIVATE replaces any
		 * earlier content. Any exception, including one from opening the connection, yields
		 * ASYNC_TASK_FAIL.
		 */
		@Override
		protected String doInBackground(String... url) {
			Log.d(TAG, "DownloadBinTask doInBackground");
			try {
				Log.d(TAG, "Download bin file");
				URL u = new URL(Util.serverUrl(url[0]));
				URLConnection urlConnection = u.openConnection();    
				urlConnection.connect();

				inputStream = urlConnection.getInputStream();
				outputStream = mContext.openFileOutput(TEMP_BIN_FILENAME, Context.MODE_PRIVATE);

				byte[] data = new byte[4096];
				int count;
				while ((count = inputStream.read(data)) != -1) {
					outputStream.write(data, 0, count); 
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				return ASYNC_TASK_FAIL;
			}
			finally {
				Log.d(TAG, "DownloadBinTask finally");
				try {
					if(outputStream != null) {
						outputStream.close();
					}
					if(inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return ASYNC_TASK_SUCCESS;
		}

		/**
		 * Success hands over to updateFromDownloadStatus, which marks the tracker downloaded.
		 * Failure clears the flag so an incomplete file is never reused offline.
		 */
		protected void onPostExecute(String result) {
			Log.d(TAG, "DownloadBinTask onPostExecute");

			stopInternetConnTimer();

			if (ASYNC_TASK_FAIL.equals(result)) {
				Log.d(TAG, "ASYNC_TASK_FAIL");
				OADTrack mOadTrack = OADTrack.getInstance();
				mOadTrack.setDownloadStatus(false);
				handleServerAccessError();
			}
			else {
				updateFromDownloadStatus();
			}
		}         
	}

	/**
	 * Acts once per request because of the flag, marks the tracker downloaded and picks the next
	 * step. With the watch in its loader: from idle it starts the transfer at once; from
	 * REQUIRED_WITH_USER_INPUT it offers the update; otherwise it calls startOadDownload, which
	 * proceeds only in OAD_DOWNLOAD_STARTING. In normal mode on Lollipop or above with an
	 * unsupported watch, it forces the reboot into the loader; otherwise it offers the update and
	 * waits for startOad.
	 */
	private void updateFromDownloadStatus() {
		Log.d("TEST", "updateFromDownloadStatus()");
		if(mOADServiceRequestInProgress){
			Log.d(TAG, "Binary file successfully downloaded!");
			OADTrack mOadTrack = OADTrack.getInstance();
			mOADServiceRequestInProgress = false;
			mOadTrack.setDownloadStatus(true);
			Log.d(TAG, "mWatchMode is " + mWatchMode);
			Log.d(TAG, "mState is " + mState);
			if (mWatchMode == WatchMode.OAD_MODE) {
				// Watch is in OAD mode
				if (mState == CDOADState.OAD_IDLE) {
					// Watch is in OAD mode, OAD is allowed and the state is idle -> proceed with automatic update
					Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
					mState = CDOADState.OAD_DOWNLOAD_STARTING;
					startOadDownload();
				}
                else if (mState == CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT) {
                    // Watch is in OAD mode and the binary is downloaded -> ask to update
                    Log.d(TAG, "state changing to... OAD_UPDATE_AVAILABLE");
                    updateState(CDOADState.OAD_UPDATE_AVAILABLE);
                }
                else {
                    // Watch is in OAD mode in any other state -> proceed with the local firmware
                    Log.d(TAG, "starting download");
                    startOadDownload();
                }
			}
			else if (DevInfo.isLollipopOrAbove() && !Util.isWatchSupportingLollipop()) {
				// Watch is in normal mode, we are on Lollipop or above and the watch does not support it
				// -> force start OAD
				Log.d(TAG, "We are running Lollipop against a watch not supporting it. Force start OAD.");
				enterOadMode();
                Log.d(TAG, "state changing to... OAD_DOWNLOAD_STARTING");
                updateState(CDOADState.OAD_DOWNLOAD_STARTING);
			}
			else {
				// Watch is in normal mode -> ask permission to update
				Log.d(TAG, "state changing to... OAD_UPDATE_AVAILABLE");
				updateState(CDOADState.OAD_UPDATE_AVAILABLE);
			}	
		}
	}

	/**
	 * Checks only the active NetworkInfo; the server itself is reached later by the tasks, under
	 * the 45 s timer.
	 */
	private boolean isNetworkConnected() {
		Log.d(TAG, "isNetworkConnected()");

		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			Log.d(TAG, "network available");
			return true;
		}
		else {
			Log.d(TAG, "network not available");
			return false;
		}
	}

	/**
	 * Cancels any pending timeout before posting, so at most one is queued.
	 */
	private void startOADTimer() {
		stopOADTimer();
		Log.d(TAG, "startOADTimer()");
        	mHandler.postDelayed(OADTimeoutRunnable, START_OAD_TIMEOUT);

	}

    private static final int START_OAD_TIMEOUT = 60000;

	private void stopOADTimer() {
		Log.d(TAG, "stopOADTimer()");
		mHandler.removeCallbacks(OADTimeoutRunnable);
	}
	
	/**
	 * When it fires, handleOADFailure takes the watch out of its loader, disconnects, reports
	 * OAD_ERROR and keeps the file for a retry.
	 */
	final Runnable OADTimeoutRunnable = new Runnable() {
	    public void run() {
	        Log.w(TAG, "OAD has timed out -> abort OAD");

	        handleOADFailure();
	    }
	};

	/**
	 * Shares mHandler with the OAD timer but uses its own Runnable, so the two timers cancel
	 * independently.
	 */
	private void startInternetConnTimer() {
		stopInternetConnTimer();
		Log.d(TAG, "startInternetConnTimer()");
        mHandler.postDelayed(InternetConnTimeoutRunnable, START_INTERNET_CONN_TIMEOUT);

	}

    private static final int START_INTERNET_CONN_TIMEOUT = 45000;

	private void stopInternetConnTimer() {
		Log.d(TAG, "stopInternetConnTimer()");
		mHandler.removeCallbacks(InternetConnTimeoutRunnable);
	}
	
	/**
	 * Fires when no task's onPostExecute has cancelled it within 45 s; the resulting reset clears
	 * the request flag.
	 */
	final Runnable InternetConnTimeoutRunnable = new Runnable() {
	    public void run() {
	        Log.w(TAG, "Internet connection has timed out -> inform user");

	        handleServerAccessError();
	    }
	};

	private void handleOADFailure() {
		Log.d(TAG, "handleOADFailure()");

		// Move watch out of OAD mode
		mBluetoothService.exitOadMode();

		//disconnect
		mBluetoothService.disconnect();

		// Something went wrong during OAD
		updateState(CDOADState.OAD_ERROR);
        resetOadExceptFile();

    }

	/**
	 * Three cases. The watch is in its loader and the update is under way: exit, disconnect,
	 * OAD_ERROR. The watch is in its loader but the user has not been told yet (idle or waiting
	 * for an ID): disconnect and raise OAD_REQUIRED_NO_NETWORK. The watch is in normal mode but
	 * the process has started: same as the first case. In normal mode while idle, only the reset
	 * runs, and the reset always runs last.
	 */
	private void handleServerAccessError() {
		Log.d(TAG, "handleServerAccessError()");

		Log.d(TAG, "mWatchMode is " + mWatchMode);
		Log.d(TAG, "OAD state is " + mState);
		if (mWatchMode == WatchMode.OAD_MODE  &&
                mState != CDOADState.OAD_IDLE && mState != CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT) {
			// Watch is in OAD mode and use has been notified of OAD

			Log.d(TAG, "Watch is in OAD mode and use has been notified of OAD and now we received network error. Inform user.");
			// Move watch out of OAD mode
			mBluetoothService.exitOadMode();
			//disconnect
			mBluetoothService.disconnect();
			updateState(CDOADState.OAD_ERROR);
		}
        else if (mWatchMode == WatchMode.OAD_MODE) {
            // User has not been notified about OAD yet -> informing user

            Log.d(TAG, "Watch is in OAD mode and user has not been notified of OAD and now we received network error. Inform user.");
            Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
            if (p != null) {
                mBluetoothService.disconnect();
                // The address is saved in the service preferences; the next STATE_CONFIGURED
                // withdraws this error through onErrorCanceled.
                CDServicePreferences.getInstance(mContext).putString(PrefKey.OAD_REQUIRED_NO_NETWORK_ADDRESS, p.getAddress());
                // Informing user
                Log.d(TAG, "triggering error... OAD_REQUIRED_NO_NETWORK");
                mServiceModel.onErrorTriggered(new CDErrorObject(CDError_v2.OAD_REQUIRED_NO_NETWORK,
                        new CDPeripheral(p.getName(), p.getAddress(),
                                p.getBondState() == Peripheral.BondState.BONDED,
                                false,
                                p.getBondState() == Peripheral.BondState.ASSOCIATED)));
            }
        }
		else if (mState != CDOADState.OAD_IDLE) {
			// Watch is not in OAD mode, but we have started the OAD process

			Log.d(TAG, "Watch is not in OAD mode, but the OAD process has been initiated and now we received network error. Inform user.");

			// Move watch out of OAD mode
			mBluetoothService.exitOadMode();
			//disconnect
			mBluetoothService.disconnect();
			// Inform user of error
			updateState(CDOADState.OAD_ERROR);


		}
        resetOadExceptFile();
    }

	/**
	 * Notifies ServiceModel only on a real change; the direct assignments to mState elsewhere
	 * bypass the listener.
	 */
	private void updateState(CDOADState state) {
		Log.d(TAG, "updateState()");

		if (state == mState) {
			Log.d(TAG, "State - " + state + " has not been changed.");
			return;
		}
		Log.d(TAG, "updateState: " + state);
		mState = state;
		mServiceModel.onOADStateUpdate(state);

	}




	/**
	 * Process-wide record of which PNP ID and firmware subminor the temp file holds, and whether
	 * that download completed; being static, it outlives manager instances. reset() clears only
	 * the static reference, so the next getInstance builds a fresh record while holders of the old
	 * object keep it. getInstance uses double-checked locking on the volatile field.
	 */
	private static class OADTrack {
		private String pnpID;
		private int firmware; //if firmware same ; no need to download again
		private boolean binDownloaded;
		private static volatile OADTrack oadTrack = null; 
		
		
		public static OADTrack getInstance() {
			if(oadTrack == null) {

				synchronized(OADTrack.class) {
					if(oadTrack == null) {
						Log.d(TAG, "returning new oad track instance");
						oadTrack = new OADTrack("");
					}
				}
			}
			Log.d(TAG, "returning existing oad track instance");
			return oadTrack;
		}
		
		public void reset() {
			oadTrack = null;
		}
		
		public OADTrack(String pnpId) {
			this.pnpID = pnpId;
			this.firmware = 0;
			this.binDownloaded = false;
		}
		
		
		public boolean getDownloadStatus() {

			return this.binDownloaded;
		}

		public String getPnpId() {

			return this.pnpID;
		}

		public int getFirmware() {

			return this.firmware;
		}

		public void setDownloadStatus(boolean status) {
			this.binDownloaded = status;
		}

		public void setPnpId(String pnpId) {
			this.pnpID = pnpId;
		}

		public void setFirmware(int firmware) {
			this.firmware = firmware;			
		}
		
	}
}
