package com.prinolix.watch.api.btdevice;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums.CDOADState;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.DfuUpdateDetails;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.ZipExtractor;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.manifest.FileInfo;

public class DFUManager {

	private static String TAG = DFUManager.class.getSimpleName();
	private int connectionStateChangeError = 0;

    private boolean mDisconnectExpected = false;

	private Context mContext;

	private HashMap<String, Integer> deviceFailCount;

	private BufferedInputStream mBuf = null;
	private int mLastSentBulkNum = -1;

    private static int mPercentage = 00;

    
	/**
	 * Static, so the count is shared by every DFUManager instance, like mPercentage and
	 * dfuSecondTry.
	 */
	private static int noOfSoftwareForUpdate = 0;
	private boolean NordicDeviceAddressWillChange = false;
	
	private int mBytesSent = 0;

	private CDOADState mState;

	private boolean mDisableOAD = false;
	private WatchMode mWatchMode = WatchMode.NORMAL_MODE;

	private String mPnpId = null;

	private BluetoothService mBluetoothService;
	private boolean mOADServiceRequestInProgress = false;

	private enum WatchMode {
		OAD_MODE,
		NORMAL_MODE
	}
	
	private ZipExtractor extractor = null;
	private String manifestData = null;
	private FileInfo applicationInfo;
	private FileInfo epromInfo;

	private boolean isEpromDFUInProgress = false;
	private boolean isApplicationDFUInProgress = false;
	
	private DFUTrack mDfuTrack;
	private DFUTrack.UpdateManager previousUpdatedSoftware = null;
	private DFUTrack.UpdateManager previousUpdatedBootloader = null;
	
	private static boolean dfuSecondTry = false;
	private boolean epromSecondTry = false;
	private boolean appSecondTry = false;

	private void resumeDownload() {

		Log.d(TAG, "resumeDownload()");
		// The total is recounted only on the first pass, or when more items with a zip are pending
		// than were counted. Otherwise it stays fixed, so the percentage keeps the same base as
		// items complete.
		if(noOfSoftwareForUpdate==0 || noOfSoftwareForUpdate<getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size()) {
			noOfSoftwareForUpdate = getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size();
			// Computed together with the count so both come from the same pending list.
			NordicDeviceAddressWillChange = doesNordicDeviceAddressWillChange(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()));
		}
		if(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
			// Integer division comes before the multiply. With 3 items counted and 1 still
			// pending, 100 / 3 = 33, and 33 * 2 = 66. Even with none pending the result would be
			// 99, not 100.
			mPercentage = 100 / noOfSoftwareForUpdate *
					(noOfSoftwareForUpdate - getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size());
			Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
			if(p!=null) {
				try {
					// One second pause before the next item starts. An interrupt is ignored and
					// the start still goes ahead.
					Thread.sleep(1000);
				} catch (Exception e) {
					// no handling
				}
				Log.d(TAG, "Starting new software update");
				DfuUpdateDetails dfuUpdateDetails = new DfuUpdateDetails();
				dfuUpdateDetails.setDeviceAddress(p.getAddress());
				dfuUpdateDetails.setDeviceName(p.getName());
				dfuUpdateDetails.setPnpId(mDfuTrack.getPnpId());
				// Set directly, without updateState, so only the change to OAD_DOWNLOAD_STARTING
				// goes through updateState.
				mState = CDOADState.OAD_IDLE;
				updateState(CDOADState.OAD_DOWNLOAD_STARTING);
				startDfu(dfuUpdateDetails);	
			} else {
				updateState(CDOADState.OAD_ERROR);
				abortDFU();
				mBluetoothService.exitDfuMode();
				stopOADTimer();
			}
		} else {
			Log.d(TAG, "No software available.");
			// An empty list after OAD_FINISHED is a normal end. In any other state it ends the
			// session as an error.
			if(mState!=CDOADState.OAD_FINISHED) {
				updateState(CDOADState.OAD_ERROR);
				abortDFU();
				mBluetoothService.exitDfuMode();
				stopOADTimer();
			}
		}
	}

	public void checkForUpdate() {
		Log.d(TAG, "checkForUpdate()");

        if(mState == CDOADState.OAD_IDLE && mBluetoothService.isConnected()) {
			handleNordicConnected();
		} else {
			Log.d(TAG, "Check for update called in wrong oad state.");
		}
                
	}

	public void retryDFUIgnoringBattery() {
		Log.d(TAG, "retryDFUIgnoringBattery()");
		// Forces the cached battery level to 100 so the 40 check in retryDfu passes.
		DeviceInfo.getInstance().setBatteryLevel(100);
		retryDfu();
	}

	public void retryDfu() {

        // Error counter and second-try flag start fresh for each manual retry.
        connectionStateChangeError = 0;
		dfuSecondTry = false;
		Log.d(TAG, "retryDfu()");
		// Battery is checked only when the watch is not already in OAD mode. Below 40 the retry
		// stops with BATTERY_LOW_ON_RETRY.
		if(!mBluetoothService.isWatchInOADMode()) {
			DeviceInfo deviceInfo = DeviceInfo.getInstance();
			if (deviceInfo.getBatteryLevel() < 40) {
				updateState(CDOADState.BATTERY_LOW_ON_RETRY);
				return;
			}
		}
		// With network the version list is fetched again. Without it, the items still pending in
		// the current track are resumed.
		if(isNetworkConnected()) {
			Log.d(TAG, "Network is available, download latest versions.");
			checkNordicXML();
		} else {
			resumeDownload();
		}
	}
	
	public void resetAndretryUpdate() {
		Log.d(TAG, "resetAndretryUpdate()");
		// A zero count makes resumeDownload recount the total.
		noOfSoftwareForUpdate = 0;      
		if(mDfuTrack != null) {
			mDfuTrack.reset();
			mDfuTrack = null;
			mDfuTrack = DFUTrack.getInstance();
		} else {
			Log.d(TAG, "Not able to get dfu track instance");
		}
		// call method to check available version
		handleNordicConnected();
	}
	
	/**
	 * True when the active peripheral's name contains "e-strap" (any case) and an eeprom,
	 * eepromflash or application item is pending. Also true when bootloader and application are
	 * both pending. Item names are matched exactly and case-sensitively.
	 */
	private boolean doesNordicDeviceAddressWillChange(List<DFUTrack.UpdateManager> listOfAvailableSoftware) {
		Log.d(TAG, "doesNordicDeviceAddressWillChange()");
		boolean bootloaderExists = false;
		boolean applicationExists = false;
		boolean epromExists = false;
		boolean epromflashExists = false;
		for(DFUTrack.UpdateManager software:listOfAvailableSoftware) {
			if(software.getSoftwareName().equals("bootloader")) {
				bootloaderExists = true;
				Log.d(TAG, "Bootloader is available for update");
			}
			if(software.getSoftwareName().equals("application")) {
				applicationExists = true;
				Log.d(TAG, "Application is available for update");
			}
			if(software.getSoftwareName().equals("eeprom")) {
				epromExists = true;
			}
			if(software.getSoftwareName().equals("eepromflash")) {
				epromflashExists = true;
			}
		}
		PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
		Peripheral p = pAccess.getActivePeripheral();
		String MBBOOTLOADER = "e-strap";
		if(p!=null && p.getName().toLowerCase().contains(MBBOOTLOADER) && (epromExists || epromflashExists || applicationExists)) {
			return true;
		} else if (bootloaderExists && applicationExists) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only if all three deletions succeed. Deletion stops at the first file that fails,
	 * leaving the later ones in place. Exceptions are printed and reported as false.
	 */
	private boolean deleteExtractedFilesOfSoftware(DFUTrack.UpdateManager software) {
		Log.d(TAG, "deleteExtractedFilesOfSoftware()");
		try {
			if (mContext.deleteFile(software.getBinFileName())) {
				if (mContext.deleteFile(software.getDatFileName())) {
					if (mContext.deleteFile("manifest.json")) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public void startDfuForNordicDevice(DfuUpdateDetails dfuUpdateDetails) {		
		
		Log.d(TAG, "DFU Start for Nordic");
		
		String mFilePath = dfuUpdateDetails.getFilePath();
		String mInitFilePath = dfuUpdateDetails.getInitFilePath();
		Uri mFileStreamUri = dfuUpdateDetails.getFileURI();
		Uri mInitFileStreamUri = dfuUpdateDetails.getInitFileURI();
		String mFileName = dfuUpdateDetails.getFileName();
		// Second-try flags are cleared for every new package.
		epromSecondTry = false;
		appSecondTry = false;
		
	   // Only file type 0 is unpacked, and a file path takes precedence over a stream URI when
	   // both are set. Other types are only logged.
	   if(dfuUpdateDetails.getFileType() == 0) {
	    	Log.d(TAG, "File path is : "+dfuUpdateDetails.getFilePath());
			if(mFilePath!=null) {
				File file = new File(mFilePath);
				String dirPath = file.getAbsoluteFile().getParentFile().getAbsolutePath();
				Log.d(TAG, "Directory path: "+dirPath);
				extractor.unpackZip(mFilePath, mFileName);
				Log.d(TAG, "Is manifest file present: "+extractor.isManifestFilePresent());
				if(extractor.isManifestFilePresent()) {
					// The manifest is read from the external storage root, the same directory
					// startDfu uses to build the bin and dat paths.
					manifestData = extractor.readManifestFile(Environment.getExternalStorageDirectory()+"/"+extractor.getManifestFileName());
					if(manifestData != null) {
						applicationInfo = extractor.getApplicationInfo(manifestData);
						epromInfo = extractor.getEpromInfo(manifestData);
						// We need to update eprom firmware first.
						if(epromInfo!=null) {
							Log.d(TAG, "eprom information found");
							Log.d(TAG, "eprom bin filename: "+epromInfo.getBinFileName());
							Log.d(TAG, "eprom dat filename: "+epromInfo.getDatFileName());
							// The third argument selects the step: 16 sets the eeprom in-progress
							// flag, 4 the application one.
							startDfu(dfuUpdateDetails, epromInfo, 16);
						} else if(applicationInfo!=null) {
							Log.d(TAG, "Application information found");
							Log.d(TAG, "Application bin filename: "+applicationInfo.getBinFileName());
							Log.d(TAG, "Application dat filename: "+applicationInfo.getDatFileName());
							startDfu(dfuUpdateDetails, applicationInfo, 4);
						} else {
							Log.d(TAG, "manifest data does not have application or eprom information.");
						}
					} else {
						Log.d(TAG, "manifest data is null");
					}
				} 
			} else if(mFileStreamUri!=null) {
				Log.d(TAG, "File Stream uri");
				extractor.unpackZip(mFileStreamUri);
				if(extractor.isManifestFilePresent()) {
					manifestData = extractor.readManifestFile(Environment.getExternalStorageDirectory()+"/"+extractor.getManifestFileName());
					if(manifestData != null) {
						applicationInfo = extractor.getApplicationInfo(manifestData);
						epromInfo = extractor.getEpromInfo(manifestData);
						// We need to update eprom firmware first.
						if(epromInfo!=null) {
							Log.d(TAG, "eprom information found");
							Log.d(TAG, "eprom bin filename: "+epromInfo.getBinFileName());
							Log.d(TAG, "eprom dat filename: "+epromInfo.getDatFileName());
							startDfu(dfuUpdateDetails, epromInfo, 16);
						} else if(applicationInfo!=null) {
							Log.d(TAG, "Application information found");
							Log.d(TAG, "Application bin filename: "+applicationInfo.getBinFileName());
							Log.d(TAG, "Application dat filename: "+applicationInfo.getDatFileName());
							startDfu(dfuUpdateDetails, applicationInfo, 4);
						} else {
							Log.d(TAG, "manifest data does not have application or eprom information.");
						}
					} else {
						Log.d(TAG, "manifest data is null");
					}
				} 
			}
	    }
	   else {
			Log.d(TAG,"Invalid file type: "+dfuUpdateDetails.getFileMIMEType());
	   }
	}
	
	private void startDfu(DfuUpdateDetails dfuUpdateDetails, FileInfo info, int fileType) {
		Log.d(TAG, "startDfu(); fileType: "+fileType);
		mBluetoothService.disconnectForDFU();
		startOADTimer();
        
		File dat = new File(Environment.getExternalStorageDirectory(), info.getDatFileName());
		String mInitFilePath  = dat.getPath();
		Uri mInitFileUri = Uri.fromFile(dat);
		File bin = new File(Environment.getExternalStorageDirectory(), info.getBinFileName());    							
		String mFilePath = bin.getPath();
		Uri mFileUri = Uri.fromFile(bin);
		// Any other fileType leaves both in-progress flags as they were.
		if (fileType == 16) {
			isEpromDFUInProgress = true;
			isApplicationDFUInProgress = false;
		} else if (fileType == 4) {
			isApplicationDFUInProgress = true;
			isEpromDFUInProgress = false;
		}
			
		// The caller's details object is overwritten with this step's type, paths and URIs.
		dfuUpdateDetails.setFileType(fileType);
		dfuUpdateDetails.setFileMIMEType("application/octet-stream");
		dfuUpdateDetails.setFilePath(mFilePath);
		dfuUpdateDetails.setInitFilePath(mInitFilePath);
		dfuUpdateDetails.setFileURI(mFileUri);
		dfuUpdateDetails.setInitFileURI(mInitFileUri);
		final Intent service = new Intent(mContext, DfuBaseService.class);
		service.putExtra("com.carfit.dfu.extra.EXTRA_DEVICE_ADDRESS", dfuUpdateDetails.getDeviceAddress());
		service.putExtra("com.carfit.dfu.extra.EXTRA_DEVICE_NAME", dfuUpdateDetails.getDeviceName());
		service.putExtra("com.carfit.dfu.extra.EXTRA_MIME_TYPE", dfuUpdateDetails.getFileMIMEType());
		service.putExtra("com.carfit.dfu.extra.EXTRA_FILE_TYPE", dfuUpdateDetails.getFileType());
		service.putExtra("com.carfit.dfu.extra.EXTRA_FILE_PATH", dfuUpdateDetails.getFilePath());
		service.putExtra("com.carfit.dfu.extra.EXTRA_FILE_URI", dfuUpdateDetails.getFileURI());
		service.putExtra("com.carfit.dfu.extra.EXTRA_INIT_FILE_PATH", dfuUpdateDetails.getInitFilePath());
		service.putExtra("com.carfit.dfu.extra.EXTRA_INIT_FILE_URI", dfuUpdateDetails.getInitFileURI());
		// hardcoded keep bond state.
		service.putExtra("com.carfit.dfu.extra.EXTRA_KEEP_BOND", true);
		service.putExtra("com.carfit.dfu.extra.EXTRA_IS_EEPROM_AVAILABLE", isEpromAvailableInProduct());
		mContext.startService(service);
	}

	public void setBluetoothService(BluetoothService bluetoothService){

        Log.d(TAG, "setBluetoothService()");
		mBluetoothService = bluetoothService;
		// No receiver is registered when OAD is disabled or no service is given.
		if (mDisableOAD || mBluetoothService == null) {
			return;
		}
        IntentFilter filter = new IntentFilter();

		filter.addAction("com.connectedevice.action.STATE_CHANGE");
        filter.addAction("com.connectedevice.action.CDP_OAD_DESCRIPTOR_WRITE");
        filter.addAction("com.connectedevice.action.CDP_OAD_DATA_REQ");
        filter.addAction("com.connectedevice.action.NOTIFY_QUEUE");
		filter.addAction("com.connectedevice.action.POSSIBLE_ADDRESS_RECEIVED");
		filter.addAction("com.connectedevice.action.ACTION_BLUETOOTH_STATE_CHANGE");
    	LocalBroadcastManager.getInstance(mContext).registerReceiver(mGattUpdateReceiver, filter);
    }

    public void stopOadManager() {
        // mState must already be set; a null state throws here and in startOad.
        Log.d(TAG, String.format("stopOadManager, state: %s", mState.toString()));
		stopOADTimer();
		Log.d(TAG, "mDisableOAD? "+mDisableOAD);
		// Mirrors setBluetoothService, which skips registration when OAD is disabled.
		if (!mDisableOAD) { 
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mGattUpdateReceiver);
		}
    }

    public void startOad(String pnpID) {
        Log.d(TAG, String.format("startOad, state: %s", mState.toString()));

		if (mDisableOAD) {
			Log.w(TAG, "OAD is not supported");
			return;
		}

    	switch (mState) {
	    	case OAD_UPDATE_AVAILABLE:
	    		Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
	    		updateState(CDOADState.OAD_DOWNLOAD_STARTING);
	    		enterOadMode();
	    		break;
	    	case OAD_UPDATE_REQUIRED_WITH_USER_INPUT:
				if (pnpID == null) {
					Log.e(TAG, "startOad called with pnpID set to null in state OAD_UPDATE_REQUIRED_WITH_USER_INPUT");
					return;
				}
				DeviceInfo deviceInfo = DeviceInfo.getInstance();
				// An existing stored PnP id is kept and only an empty one is filled in. setPnpId
				// below always takes the new value.
				if (deviceInfo.getPnpId().equals("")) {
					deviceInfo.setPnpId(pnpID);
				}
				storeDevice(deviceInfo);
				setPnpId(pnpID);
				Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
				updateState(CDOADState.OAD_DOWNLOAD_STARTING);
				checkXML();
				break;
	    	case OAD_ERROR:
	    		Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
				// From OAD_ERROR and OAD_UPDATE_REQUIRED_WITHOUT_USER_INPUT, mState is assigned
				// directly rather than through updateState.
				setPnpId(pnpID);
	    		mState = CDOADState.OAD_DOWNLOAD_STARTING;
	    		startOadDownload();
	    		break;
	    	case OAD_UPDATE_REQUIRED_WITHOUT_USER_INPUT:
	    		Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
	    		mState = CDOADState.OAD_DOWNLOAD_STARTING;
	    		startOadDownload();
	    		break;
			default:
				Log.e(TAG, String.format("startOad() called in state %s", mState.toString()));
				break;
		}
    }
    
    public CDOADState getOADState() {
    	Log.d(TAG, "getOADState()? "+mState);
    	return mState;
    }
    
    public int getOADPercentage() {
    	Log.d(TAG, "getOADPercentage()");
    	// Outside OAD_DOWNLOADING the caller gets -1, not a stale percentage.
    	if (mState == CDOADState.OAD_DOWNLOADING) {
    		return mPercentage;
    	}

    	return -1;
    }
    
    public void ackOADState() {
    	Log.d(TAG, "ackOADState()");
    	Log.d(TAG,"mState is "+mState);
        if (mState == CDOADState.OAD_FINISHED) {
        	Log.d(TAG, "changing state to... OAD_IDLE");
        	updateState(CDOADState.OAD_IDLE);
        } else if (mState == CDOADState.OAD_ERROR) {
        	// Checked in order. A connected Nordic device starts the second connection timer. No
        	// active peripheral does nothing. A disconnected link reconnects unless this address
        	// has failed more than once.
        	if (mBluetoothService.isNordicDeviceConnected()) {
        		mBluetoothService.startSecondConnectionTimer();
        	} else if (PeripheralAccess.getInstance(mContext).getActivePeripheral() == null) {
        		// nothing to reconnect to
        	} else if (mBluetoothService.isDisconnected()) {
        		String deviceAdd = PeripheralAccess.getInstance(mContext).getActivePeripheral().getAddress();
        		if (deviceFailCount.containsKey(deviceAdd)) {
					Log.d(TAG, "contains "+deviceAdd);
        			// More than one recorded failure gives up. The count is reset to 0, so the
        			// next acknowledgement tries to reconnect again.
        			if (deviceFailCount.get(deviceAdd).intValue() > 1) {
						Log.d(TAG, "recovery time");
						// too many failures: report the reconnect failure and reset the count
    					mBluetoothService.giveOadReconnectFail();
						deviceFailCount.put(deviceAdd, 0);
						
        			} else {
						Log.d(TAG, "connect with "+deviceAdd);
        				BluetoothService.oadReconnectFail = true;
        				mBluetoothService.startOADReconnectionAttempt();
						mBluetoothService.connect(PeripheralAccess.getInstance(mContext).getActivePeripheral().getAddress());
        			}
        		} else {
					Log.d(TAG, "connect with "+deviceAdd);
        			BluetoothService.oadReconnectFail = true;
        			mBluetoothService.startOADReconnectionAttempt();
					mBluetoothService.connect(PeripheralAccess.getInstance(mContext).getActivePeripheral().getAddress());
        		}
        	}
        } else if (mState == CDOADState.OAD_UPDATE_REQUIRED_INTERNET) {
			// Assigned directly, without updateState.
			mState = CDOADState.OAD_IDLE;
        }
    }
    
    public void ackErrorMode() {
    	Log.d(TAG, "ackErrorMode()");
    	if (mState == CDOADState.OAD_ERROR || mState == CDOADState.OAD_DOWNLOADING || mState == CDOADState.OAD_DOWNLOADING){
			Log.d(TAG, "changing state to... OAD_IDLE");
        	updateState(CDOADState.OAD_IDLE);
        	// Assigned again directly, so mState is OAD_IDLE before abortDFU and resetDFUTrack
        	// run.
        	mState = CDOADState.OAD_IDLE;
	    	abortDFU();
	    	resetDFUTrack();
        	mBluetoothService.startSecondConnectionTimer();
    	} else {
    		Log.d(TAG, "ackErrorMode in wrong state!");
    	}
    }

    public void ackBatteryLow() {
    	Log.d(TAG, "ackBatteryLow()");
    	if (mState == CDOADState.BATTERY_LOW) {
    		Log.d(TAG, "Changing state to... OAD_IDLE");
    		updateState(CDOADState.OAD_IDLE);
        } else {
        	Log.d(TAG, "ackBatteryLow() called with wrong OAD state.");
        }
    }
    
    /**
     * Clears the per-transfer fields and deletes the temporary bin file. mState is left unchanged.
     */
    private void resetOadManager() {
    	Log.d(TAG, "resetOadManager()");
    	// reset local vars
		mOADServiceRequestInProgress = false;
		mDisconnectExpected = false;
        
    	// cleanup
        mBuf = null;

        mLastSentBulkNum = -1;
        mPercentage = 0;
        mBytesSent = 0;

        mWatchMode = WatchMode.NORMAL_MODE;
        mPnpId = null;
        mContext.deleteFile("oad_temp_bin_file");
        stopOADTimer();
    }

	/**
	 * Returns to OAD_IDLE with zero progress and a fresh track. mBluetoothService must be set.
	 */
	public void resetDFUTrack() {
    	Log.d(TAG, "resetDFUTrack()");
    	// reset local vars
		mOADServiceRequestInProgress = false;
		mDisconnectExpected = false;
		previousUpdatedSoftware = null;
		previousUpdatedBootloader = null;
			
    	// cleanup
        mWatchMode = WatchMode.NORMAL_MODE;
        mPnpId = null;
		mState = CDOADState.OAD_IDLE;
		mPercentage = 0;
		dfuSecondTry = false;
		connectionStateChangeError = 0;
		mBluetoothService.exitDfuMode();
		mBluetoothService.unsetErrorOnDfu();
		noOfSoftwareForUpdate = 0;
		dfuSecondTry = false;
		// The old track is reset before a new instance is fetched.
		if(mDfuTrack != null) {
      		mDfuTrack.reset();
			mDfuTrack = null;
			mDfuTrack = DFUTrack.getInstance();
		} else {
			Log.d(TAG, "Not able to get dfu track instance");
		}

        stopDFUTimer();
    }
}
