package com.prinolix.watch.api.btdevice;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDEnums.CDError_v2;
import com.prinolix.watch.api.CDEnums.CDOADState;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class DFUManager {
	private static String TAG = DFUManager.class.getSimpleName();

	/** Used for preferences and file access */
	private Context mContext;
	
	/** Receives error and progress updates */
	private ServiceModel mServiceModel = null;
	
	private int mLastSentBulkNum = -1;
	private static int mPercentage = 0;
	private int mBytesSent = 0;
	
	private CDEnums.CDOADState mState;

	private WatchMode mWatchMode  = WatchMode.NORMAL_MODE;
	
	private enum WatchMode {
		OAD_MODE, 
		NORMAL_MODE
	}
	
	private String mPnpId = null;
	
	private BluetoothService mBluetoothService = null;
	
	private boolean mOADServiceRequestInProgress = false;
	
	private boolean mDisconnectExpected = false;
	
	private boolean isNordicConnectionHandlingInProgress = false;
	private int connectionStateChangeError = 0;
	
	private static boolean dfuSecondTry = false;
	
	private DFUTrack mDfuTrack;

	/**
	 * Clears the transfer position, progress and mode but keeps the downloaded image file for a
	 * later attempt. mPercentage is static, so this also resets progress shared across instances.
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
	
	/**
	 * Unlike the OAD reset, this leaves the buffer and the byte counts as they are.
	 */
	private void resetDFUExceptFile() {
		Log.d(TAG, "resetDFUExceptFile()");
		mOADServiceRequestInProgress = false;
		mDisconnectExpected = false;
		mWatchMode = WatchMode.NORMAL_MODE;
		mPnpId = null;
		stopDFUTimer();
	}

	/** Broadcast Receiver for receiving change data on bluetooth connection */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "mGattUpdateReceiver");
			Log.d(TAG, "Action received: " + action);

			// makes sure these actions should process for Nordic Device connected
			if (!(("com.connectedevice.action.CDP_OAD_DESCRIPTOR_WRITE".equals(action) && !mBluetoothService.isNordicDeviceConnected()))
				&& !("com.connectedevice.action.CDP_OAD_DATA_REQ".equals(action) && !mBluetoothService.isNordicDeviceConnected())
				&& !("com.connectedevice.action.STATE_CHANGE".equals(action) && !mBluetoothService.isNordicDeviceConnected())) {

				/*------ BLE connection state change handler ----------------*/
				if ("com.connectedevice.action.STATE_CHANGE".equals(action) && mBluetoothService.isNordicDeviceConnected()) {
					Log.d(TAG, "Nordic state Change");
					handleNordicStateChange(intent.getIntExtra("com.connectedevice.extra.STATE", 0));

				/*------ NOTIFY Queue information handler ------------------*/
				} else if ("com.connectedevice.action.NOTIFY_QUEUE".equals(action)) {
					// Queue notifications are ignored here
				
				/*------ Possible address handler ------------------*/
				} else if ("com.connectedevice.action.POSSIBLE_ADDRESS_RECEIVED".equals(action)) {
					handlePoosibleAddDfu(intent.getStringExtra("com.connectedevice.extra.POSSIBLE_ADDRESS"), intent.getStringExtra("com.connectedevice.extra.POSSIBLE_NAME"));
				
				  /*------ Bluetooth adapter state change handler ----------------*/	
				} else if ("com.connectedevice.action.ACTION_BLUETOOTH_STATE_CHANGE".equals(action)) {
					if (intent.getIntExtra("com.connectedevice.extra.BLUETOOTH_STATE", 0) == BluetoothAdapter.STATE_OFF) {
						stopDFUInternetTimer();
						resetDFUExceptFile();
						dfuSecondTry = false;
						connectionStateChangeError = 0;
						// The state is assigned directly, so this line alone sends no state
						// callback before the DFU is aborted and DFU mode is left.
						mState = CDOADState.OAD_ERROR;
						
						abortDFU();

						mBluetoothService.exitDfuMode();
					}
				}
			}
		}
	};

	private void handleNordicStateChange(int status) {
		Log.d(TAG, "handleNordicStateChange()");
		Log.d(TAG, "handleStateChange for Nordic device " + status);

		// Status 0 is a disconnection, 1 a connection and 2 a configured link.
		if (status == 0) {
			mServiceModel.onErrorCanceled(CDError_v2.OAD_REQUIRED_NO_NETWORK);
			stopDFUTimer();
			stopDFUInternetTimer();
			stopInternetConnTimer();
			
			// While an update is only offered or has finished, the disconnection does not fall
			// through. The state returns to idle only if DFU mode is off.
			if (mState == CDOADState.OAD_UPDATE_AVAILABLE || mState == CDOADState.OAD_FINISHED) {
				/** disconnection is expected after DFU mode if watch has a DFU path */
				Log.d(TAG, "OAD is idle. Ignore disconnection, return from here");
				if (!mBluetoothService.ismDfuOn()) {
					updateState(CDOADState.OAD_IDLE);					
				}
				return;
			}
			
		} else if (status == 1){
			Log.d(TAG, "Nordic connected");
		} else if (status == 2) {
			Log.d(TAG, "canceling error : OAD_REQUIRED_NO_NETWORK");
			mServiceModel.onErrorCanceled(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK);

			Log.d(TAG, "Nordic configured");
			 
			/** handle the connection after a 2 second delay */
			Runnable dfuRunnable = new Runnable() {
	            public void run() {
	                handleNordicConnected();
	            }
	        };
	        // A Handler made with no arguments runs the delayed call on the looper of the thread
	        // that received the state change.
	        new Handler().postDelayed(dfuRunnable, 2000);

		} 
	}
	
	private void handleNordicConnected() {
		isNordicConnectionHandlingInProgress = true;
		Log.d(TAG, "handleNordicConnected()");
		if (mBluetoothService.isWatchInOADMode()) {
			mWatchMode = WatchMode.OAD_MODE;
			Log.d(TAG, "mWatchMode is now " + mWatchMode);
			handleConnectedInOadMode();
		} else {
			mWatchMode = WatchMode.NORMAL_MODE;
			Log.d(TAG, "mWatchMode is now " + mWatchMode);
			handleNordicConnectedInNormalMode();
		}
	}
	
	
	private void storeDevice(DeviceInfo deviceInfo) {
		Log.d(TAG, "storeDevice()");
		
		if (mBluetoothService.getConnectedDeviceAddress() == null) {
			Log.d(TAG, "connected device is null; return");
			return;
		}
		// PNP IDs are kept per device address. An existing entry is never overwritten, so the
		// first stored ID wins.
		SharedPreferences spOad = mContext.getSharedPreferences("com.prinolix.watch.api.OadPreferences", Context.MODE_PRIVATE);
		String pnpID = spOad.getString(mBluetoothService.getConnectedDeviceAddress(), null);
	
		if(pnpID == null){
			Log.d(TAG, "pnpID is null");
			SharedPreferences.Editor editor = spOad.edit();
			editor.putString(mBluetoothService.getConnectedDeviceAddress(), deviceInfo.getPnpId());
			editor.commit();
		}
	}
	
	private void handleConnected() {
		Log.d(TAG, "handleConnected()");
		
		if (mBluetoothService.isWatchInOADMode()) {
			mWatchMode = WatchMode.OAD_MODE;
			Log.d(TAG, "mWatchMode is now " + mWatchMode);
			handleConnectedInOadMode();
		} else {
			mWatchMode = WatchMode.NORMAL_MODE;
			Log.d(TAG, "mWatchMode is now " + mWatchMode);
			handleConnectedInNormalMode();
		}
	}
	
	private void handleNordicConnectedInErrorMode() {
		Log.d(TAG, "handleNordicConnectedInErrorMode()"); 
		
		if(isNetworkConnected()){
			checkNordicXML();
		}else{
			resumeDownload();
		}
	}
	
	private void handleConnectedInNormalMode() {
		Log.d(TAG, "handleConnectedInNormalMode()");
		Log.d(TAG, "mState is " + mState);
		
		/** Handle Nordic MB device */
		if(mBluetoothService.isNordicDeviceConnected()){
			// Nordic devices in normal mode go straight to update-available, without the
			// idle-state check or the XML check.
			Log.d(TAG, "Handle Normal Mode state update MB device");
			updateState(CDOADState.OAD_UPDATE_AVAILABLE);
			return;
		}
		
		if(mState != CDOADState.OAD_IDLE) {
			Log.w(TAG, String.format("handleConnected() called in wrong state %s", mState.toString()));
			return;
		}
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		
		storeDevice(deviceInfo);
		
		setPnpId(deviceInfo.getPnpId());
		
		checkXML();
	}
	
	private void handleNordicConnectedInNormalMode() {
		Log.d(TAG, "handleNordicConnectedInNormalMode()");
		Log.d(TAG, "mState is " + mState);

		if(mState == CDOADState.OAD_ERROR) {
			handleNordicConnectedInErrorMode();
			return;
		}
		
		if(mState != CDOADState.OAD_IDLE) {
			Log.w(TAG, String.format("handleNordicConnectedInNormalMode() called in wrong state %s", mState.toString()));
			return;
		}
		
		/** Handle Nordic MB device */
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		
		// An invalid PNP ID ends handling here and leaves the state unchanged.
		if(!isPnpValid(deviceInfo.getPnpId())) {
			return;
		} else {
			this.mPnpId = deviceInfo.getPnpId();
			
			Log.d(TAG, "DevInfoPnpId: " + deviceInfo.getPnpId());
		}
		storeDevice(deviceInfo);
		
		setNordicPnpId(deviceInfo.getPnpId());
		
		checkNordicXML();
	}
	
	private void setPnpId(String pnpId) {
		// Store the pnpId for later use
		mPnpId = pnpId;

		/** initialized internal data structures */
		OADTrack oadTrack = OADTrack.getInstance();

		if (mPnpId == null)
			return;

		// On a PNP mismatch, the tracking data is reset and the instance is fetched again before
		// the new ID is recorded. A null ID leaves the tracking data untouched.
		if (!checkPnpID(oadTrack)) {
			oadTrack.reset();
			oadTrack = OADTrack.getInstance();
			oadTrack.setPnpId(mPnpId);
		}
	}
	
	private void setNordicPnpId(String pnpId) {
		Log.d(TAG, "setNordicPnpId()");
		// Store the pnpId for later use
		mPnpId = pnpId;

		/** initialized internal data structures */
		mDfuTrack = DFUTrack.getInstance(); 
		if (mPnpId == null)
			return;

		if (!checkNordicPnpId(mDfuTrack)) {
			Log.d(TAG, "Dfutrack reset.");
			mDfuTrack.reset();
			mDfuTrack = DFUTrack.getInstance();
			mDfuTrack.setPnpId(pnpId);
		}
	}
	
	private void handleConnectedInOadMode() {
		Log.d(TAG, "handleConnectedInOadMode()");
		Log.d(TAG, "mState is " + mState);
		
		if (mState == CDOADState.OAD_IDLE && !mBluetoothService.isNordicDeviceConnected()) {
			handleWatchFoundInOadMode();
		} else if ((mState == CDOADState.OAD_IDLE || mState == CDOADState.OAD_UPDATE_REQUIRED_INTERNET)
				&& mBluetoothService.isNordicDeviceConnected()) {
			Log.d(TAG, "Watch in dfu mode connected, giving update available prompt");
			DeviceInfo deviceInfo = DeviceInfo.getInstance();
			storeDevice(deviceInfo);
			setNordicPnpId(deviceInfo.getPnpId());
			handleWatchFoundInOadModeForNordic();
		} else if (mBluetoothService.isNordicDeviceConnected()) {
			Log.d(TAG, "Watch with dfu failed found, giving again update prompt");
			DeviceInfo deviceInfo = DeviceInfo.getInstance();
			storeDevice(deviceInfo);
			setNordicPnpId(deviceInfo.getPnpId());
			if(isNetworkConnected()){
				checkNordicXML();
			}else{
				resumeDownload();
			}
		} else {
			// startOadDownload only proceeds in OAD_DOWNLOAD_STARTING, so the state must be set
			// before the call.
			mState = CDOADState.OAD_DOWNLOAD_STARTING;
			startOadDownload();
		}
	}
	
	private void handleWatchFoundInOadModeForNordic() {
		Log.d(TAG, "handleWatchFoundInOadModeForNordic()");
		
		if (mBluetoothService.getConnectedDeviceAddress() == null) {
			Log.e(TAG, "Not connected");
			return;
		}
		identifyNordicFirmware();
	}
	
	private void handleWatchFoundInOadMode() {
		Log.d(TAG, "handleUnexpectedOad()");
		
		if (mBluetoothService.getConnectedDeviceAddress() == null) {
			Log.e(TAG, "Not connected");
			return;
		}
		SharedPreferences spOad = mContext.getSharedPreferences("com.prinolix.watch.api.OadPreferences", Context.MODE_PRIVATE);
		setPnpId(spOad.getString(mBluetoothService.getConnectedDeviceAddress(), null));
		Log.d(TAG, "mPnpId is null? " + mPnpId);
		
		if (mPnpId == null) {
			Log.d(TAG, "Device not found in shared preferences so we cannot know its PNP ID -> ask user");
			if(isNetworkConnected()){
				Log.d(TAG, "changing state to... OAD_UPDATE_REQUIRED_WITH_USER_INPUT");
				/** a device advertising as OAD is identified by its name */
				if (mBluetoothService.getConnectedDeviceName().toLowerCase().contains("oad")) {
					mState = CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT;
					identifyFirmware();
				} else {
					updateState(CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT);
				}
			}else{
				Log.d(TAG, "No network connection");
				handleServerAccessError();
			}
		} else {
			checkXML();
		}
	}
	
	private void identifyNordicFirmware() {
		Log.d(TAG, "identifyNordicFirmware()");
		
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		mPnpId = deviceInfo.getPnpId();
		setNordicPnpId(mPnpId);
		checkNordicXML();
	}
	
	/** Derives the PNP ID from the connected device name */
	private void identifyFirmware() {
		Log.d(TAG, "identifyFirmware()");
		
		String COOKOO = "cookoo";
		String COOKOO2 = "cookoo 2";
		String COGITO = "cogito";
		String COGITO_TURK = "cog\u0131to";
		String POP = "pop";
		String FIT = "fit";
		String FIT_TURK = "f\u0131t";
		
		String bledeviceName = mBluetoothService.getConnectedDeviceName().toLowerCase();
		String pnpID = "";
		
		// "cookoo 2" must be tested before "cookoo" because the shorter name also matches the
		// longer one.
		if (bledeviceName.contains(COOKOO2)) {
			pnpID = "01970002000002";
		} else if (bledeviceName.contains(COOKOO)) {
			pnpID = "01970002000001";
		} else if (bledeviceName.contains(POP)) {
			pnpID = "01970008000001";
		} else if (bledeviceName.contains(FIT) || bledeviceName.contains(FIT_TURK)) {
			pnpID = "01970009000001";
		} else if (bledeviceName.contains(COGITO) || bledeviceName.contains(COGITO_TURK)) {
			pnpID = "01970007000001";
		}
		Log.d(TAG, "device name : " + bledeviceName + " applicable ppnp id : " + pnpID);
		
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		// A PNP ID the device already reported is kept. The name-derived one is used only when
		// none was reported.
		if (deviceInfo.getPnpId().equals("")) {
			deviceInfo.setPnpId(pnpID);
		}
		storeDevice(deviceInfo);
		setPnpId(pnpID);
		checkXML();
	}
	
	/** Sends the enter-OAD-mode request to the device; a disconnection is expected afterwards. */
	private void enterOadMode() {
		Log.d(TAG, "enterOadMode()");

		startOADTimer();

		// The flag is set before the request so the disconnection that follows entering OAD mode
		// is treated as expected.
		mDisconnectExpected = true;

		mBluetoothService.enterOadModeReq();
	}
	
	private void startOadDownload() {
		Log.d(TAG, "startOadDownload");

		stopOADTimer();
		
		Log.d(TAG, "mState is " + mState);
		
		if(mState != CDOADState.OAD_DOWNLOAD_STARTING) {
			Log.e(TAG, String.format("startOadDownload() called in wrong state %s",
					mState.toString()));
			return;
		}

		InputStream is = null;
		BufferedInputStream buf = null;

		try {
			is = mContext.openFileInput("oad_temp_bin_file");
			if (is != null) {
				buf = new BufferedInputStream(is);
				// The image header is the first 12 bytes of the file. Bytes 4 to 11 are the 8
				// bytes sent in the identify request.
				byte[] firstBuf = new byte[12];
				buf.read(firstBuf);
				byte[] imageInfo = new byte[8];
				imageInfo = Arrays.copyOfRange(firstBuf, 4, 12);
				
				// The timer is started before the request is sent, so a missing reply is still
				// timed.
				startOADTimer();

				mBluetoothService.sendOadImgIdentifyReq(imageInfo);
				
				Log.d(TAG, "changing state to... OAD_DOWNLOADING");
				
				updateState(CDOADState.OAD_DOWNLOADING);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Binary file not found", e);
			
			OADTrack oadTrack = OADTrack.getInstance();
			oadTrack.setDownloadStatus(false);

			resetOadManager();
			
			Log.d(TAG, "changing state too... OAD_ERROR");
			
			updateState(CDOADState.OAD_ERROR);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Log.d(TAG, "startOADDownload finally");
			try {
				/** close file */
				if (buf != null){
					buf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void continueOadDownload(int bulkNum) {
		Log.d(TAG, "continueOadDownload()");
		
		// The timer is stopped on every request and restarted only when a block is actually sent.
		stopOADTimer();
		
		Log.d(TAG, "expected bulkNum is " + bulkNum);
		
		Log.d(TAG, "mState is " + mState);
		
		if(mState != CDOADState.OAD_DOWNLOADING) {
			Log.e(TAG, String.format("continueOadDownload() called in wrong state %s", mState.toString()));
			return;
		} else if (bulkNum < 0) {
			Log.e(TAG, String.format("Invalid bulk number requested: %d", bulkNum));
			return;
		} else if (bulkNum == 0) {
			/** This is a new request; start over */
			Log.d(TAG, "bulkNum == 0");
			// A request for bulk 0 reopens the file and reads from its start.
			mDisconnectExpected = false;
			
			InputStream is = null;
			try {
				is = mContext.openFileInput("oad_temp_bin_file");
				if (is != null) {
					mBuf = new BufferedInputStream(is);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (bulkNum <= mLastSentBulkNum) {
			/** This is a retransmission of previously sent bulk; rewind to next expected position */
			Log.d(TAG, "Retransmission of a previously sent bulk requested");
			try {
				// Rewinds to the mark set before the last new bulk, so the same 16 bytes are read
				// and sent again.
				mBuf.reset();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			/** This is a request for a new bulk, mark this in case we need to rewind*/
			Log.d(TAG, "Previously sent bulk acked");
			// Marks the position before this bulk is read so that a later request for a bulk at or
			// below the last sent one can rewind here. The 128-byte read limit covers the single
			// 16-byte block read before the next mark.
			mBuf.mark(128);
		}

		try {
			byte[] block = new byte[16];

			int readBytes = mBuf.read(block);

			if (readBytes == -1){
				Log.d(TAG, "OAD FW download is finished. Close file");
				mBuf.close();
				mBuf = null;
			} else if (readBytes > 16) {
				Log.e(TAG, "Too many bytes read from buffer");
				mBuf.close();
				mBuf = null;
			} else if (readBytes == 0){
				Log.e(TAG, "OAD read returned 0");
				mBuf.close();
				mBuf = null;
			} else {
				Log.d(TAG, String.format("Sending bulk %d", bulkNum));
				
				if (mBytesSent == 0) {
					mBytesSent += readBytes;
					mPercentage = 0;
					Log.d(TAG, String.format("OAD percentage %d", mPercentage));
					
					mServiceModel.onOADPercentageUpdate(mPercentage);
				} else {
					mBytesSent += readBytes;
					// Progress is measured against a fixed total of 147456 bytes (9216 blocks of
					// 16), not the file size; for example, 73728 bytes sent gives 73728 * 100 /
					// 147456 = 50. The callback fires only when the whole percentage rises.
					if ((mBytesSent * 100 / 147456) > mPercentage) {
						mPercentage = (mBytesSent * 100) / 147456;
						
						Log.d(TAG, String.format("OAD percentage %d", mPercentage));
						mServiceModel.onOADPercentageUpdate(mPercentage);
					}
				}
				
				byte[] data = new byte[18];
				// The packet is the bulk number as two little-endian bytes followed by up to 16
				// data bytes. For example, bulk 300 (0x012C) gives 0x2C, 0x01. Numbers above 65535
				// keep only their low 16 bits.
				data[0] = (byte)(bulkNum & 0xFF);
				data[1] = (byte)((bulkNum >> 8) & 0xFF);
				
				// A final block shorter than 16 bytes still goes out as an 18-byte packet, with
				// the unused tail left as zeros.
				System.arraycopy(block, 0, data, 2, readBytes);
				
				startOADTimer();
				
				mBluetoothService.sendOadImgBlockReq(data);

				// The counter goes up by one per sent bulk instead of taking bulkNum, so the
				// retransmit check relies on bulks being requested in order.
				mLastSentBulkNum++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	private BufferedInputStream mBuf = null;

	private OADTrack mOadTrack;
	
	private InputStream inputStream = null;

}
