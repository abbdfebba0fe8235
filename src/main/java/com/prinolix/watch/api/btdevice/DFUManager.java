package com.prinolix.watch.api.btdevice;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDEnums.CDError_v2;
import com.prinolix.watch.api.CDEnums.CDOADState;
import com.prinolix.watch.api.CDErrorObject;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.DfuUpdateDetails;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;
import com.prinolix.watch.api.utilities.ZipExtractor;
import com.prinolix.watch.api.utilities.ZipInformation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.manifest.FileInfo;
import no.nordicsemi.android.dfu.manifest.Manifest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Decides which watch firmware parts need a Nordic DFU. It compares the DeviceInfo revisions with
 * the versions held in mDfuTrack, marks the parts to update, and starts the zip download.
 * Groups the per-kind update records used for device firmware updates. All of them log under this
 * class's simple name.
 */
public class DFUManager {

		/**
		 * Static and reassigned by every constructor call, so every instance and the nested track
		 * classes log under the tag of the most recently built manager.
		 */
		private static String TAG = DFUManager.class.getSimpleName();	
		/**
		 * Fixed byte count of the OAD image. It is the denominator of OAD progress, and
		 * handleStateChange treats a disconnection as success only when mBytesSent equals it
		 * exactly.
		 */
		private static final int BIN_FILE_SIZE = 147456;
			
		/** Used for preferences and file access */
		private Context mContext;
		/** Receives error and progress updates */
		private ServiceModel mServiceModel = null;
		/**
		 * Stream over the OAD temp file, kept open across continueOadDownload calls so mark and
		 * reset can rewind for a retransmission. It is set to null at end of file, on a bad read
		 * and by the reset helpers.
		 */
		private BufferedInputStream mBuf = null;
		/**
		 * Number of blocks sent in this transfer minus one. -1 means none yet, so the first
		 * request for bulk 0 compares as new (0 > -1) and sets a mark instead of rewinding.
		 */
		private int mLastSentBulkNum = -1;
		/**
		 * Shared by both paths: the OAD transfer writes a whole percentage of BIN_FILE_SIZE, the
		 * DFU path writes the share of finished parts, and getOADPercentage returns it only in
		 * OAD_DOWNLOADING.
		 */
		private static int mPercentage = 0;
		/**
		 * Static, so the count is shared by every DFUManager instance, like mPercentage and
		 * dfuSecondTry.
		 * Holds the largest count of pending images seen since it was last zero; startDfu only raises
		 * it, never lowers it.
		 */
		private static int noOfSoftwareForUpdate = 0;
		/**
		 * Worked out together with the part count in resumeDownload and startDfu, and read only
		 * after the last part completes, where it picks the argument passed to changeAddAfterDfu.
		 */
		private boolean NordicDeviceAddressWillChange = false;
		/**
		 * Total bytes sent in the current OAD transfer. Zero marks the first block, which reports
		 * 0 percent instead of computing a share.
		 */
		private int mBytesSent = 0;
		/**
		 * new state for dfu state
		 */
		private CDEnums.CDOADState mState;

		/**
		 * When true, startOad returns at once and setBluetoothService registers no connection
		 * receiver.
		 */
		private boolean mDisableOAD = false;
		/**
		 * Set from isWatchInOADMode on each connection check. OAD_MODE changes how
		 * checkDownloadbin, updateFromDownloadStatus and handleServerAccessError proceed.
		 */
		private enum WatchMode {
			OAD_MODE, NORMAL_MODE
		}
		
		public enum WatchHWVersion{
			HW_NONE,HW_V1,HW_V2,HW_V3
		}
		
		/**
		 * Each reset helper returns it to NORMAL_MODE.
		 */
		private WatchMode mWatchMode = WatchMode.NORMAL_MODE;
		/**
		 * PNP Id for the watche
		 */
		private String mPnpId = null;
		/**
		 * Firmware string for mPnpId taken from the legacy version list. parseXML clears it first,
		 * so null after a fetch means the id was not listed. Characters from index 6 on are parsed
		 * as the firmware number.
		 */
		private String mXMLFirmware = null;
		private String mApplicationVersion = null;
		private String mEPROMVersion = null;
		private String mBootloaderVersion = null;
		private String mSoftdeviceVersion = null;
		
		/**
		 * These tag strings equal the software names of the DFUTrack records, which is how the
		 * completion handler matches the finished part by name.
		 */
		private static final String XML_TAG_APP 		= "application";
		private static final String XML_TAG_EPROM 		= "eeprom";
		private static final String XML_TAG_FONT_FLASH 	= "eepromflash";
		private static final String XML_TAG_BOOTLOADER 	= "bootloader";
		private static final String XML_TAG_SOFT_DEVICE = "softdevice";
		/**
		 * The same literal is written into DeviceInfo when its PnP id is null or empty before a
		 * DFU starts without waiting for the user.
		 */
		private static final String Nordic_PNP_ID = "01970010000001";
			
		/**
		 * Bluetooth Service instance
		 */
		private BluetoothService mBluetoothService;
		/**
		 * Built on the constructing thread, which must have a Looper. Every timer in this class
		 * posts to this handler, so the timeout runnables run on that thread.
		 */
		private Handler mHandler = null;
		private Handler mICHandler = null;
		
		/* OAD Tracks */
		private OADTrack mOadTrack;
		/**
		 * Set before each version-list fetch and read in onPostExecute: only while it is true does
		 * a successful fetch go on to compare versions. updateFromDownloadStatus and the reset
		 * helpers clear it, so one fetch leads to at most one action.
		 */
		private boolean mOADServiceRequestInProgress = false;
		/**
		 * While true, handleStateChange ignores a disconnection as the expected result of entering
		 * OAD mode. A request for bulk 0 and the reset helpers clear it.
		 */
		private boolean mDisconnectExpected = false;

		private static final String FIRMWARE_XML_URL = "https://firmware.example/firmware/firmware-android-release-v1.xml";
		private static final String FIRMWARE_BASE_URL = "https://firmware.example/firmware/";
		
		private static final String DFU_FIRMWARE_XML_URL = "https://firmware.example/dfu/firmware-release-v4.xml";
		private static final String DFU_ZIP_BASE_URL = "https://firmware.example/dfu/";
				
		/**
		 * Battery percentage needed to start or retry outside OAD mode. A reading below it yields
		 * BATTERY_LOW from startDfu or BATTERY_LOW_ON_RETRY from retryDfu.
		 */
		private static final int MINUMIM_BATTERY_REQUIRED = 40;
		
		/**
		 * The OAD path passes this same name as a literal: DownloadBinTask writes the file,
		 * startOadDownload and continueOadDownload read it, and resetOadManager deletes it.
		 */
		private static final String TEMP_BIN_FILENAME = "oad_temp_bin_file";
		public  static final String EXTRA_OAD_PERCENTAGE = "com.connectedevice.extra.OAD_PERCENTAGE";	
		public  static final String EXTRA_OAD_STATUS = "com.connectedevice.extra.OAD_STATUS";	
		/**
		 * The download tasks return the literals "1" and "2", which equal these two values.
		 */
		public  static final String ASYNC_TASK_SUCCESS = "1";	
		public  static final String ASYNC_TASK_FAIL = "2";	
		private static final String DEFAULT_PNP_ID = "";
		
		private static final String OAD = "oad";
		private static final String DFU = "E-STRAP";
		
		/**
		 * The preference calls pass this same name literally. The file maps each device address to
		 * the first PnP id stored for it.
		 */
		private static final String OAD_PREFERENCES_NAME = "com.prinolix.watch.api.OadPreferences"; 
		
		/**
		 * 30 s between enterOadMode or a sent OAD block and the OAD timeout. startDFUTimer uses
		 * the same 30 s as a literal.
		 */
		private static final int START_OAD_TIMEOUT = 30*1000;
		/**
		 * Guards a version or file download. When checkNordicXML starts it, the 20 s DFU internet
		 * timer starts too and fires first.
		 */
		private static final int START_INTERNET_CONN_TIMEOUT = 45*1000;
		/**
		 * Passed to scanForSearch when the watch must be found again after a DFU error or a part
		 * change.
		 */
		private static final int SCAN_SEARCH_TIMEOUT = 25*1000;
		private static final int DFU_INTERNET_TIMEOUT = 20*1000;
		
		/**
		 * Compared before the counter is raised, so with a limit of 2 the counter goes 0 to 1 to 2
		 * on the first two connection-state errors and the third one aborts the DFU.
		 */
		private static final int MAX_CONNECTION_STATE_CHANGE_ALLOWED = 2;
		/**
		 * Reset to zero at every entry point that starts or restarts an update.
		 */
		private int connectionStateChangeError = 0;
		
		//InputStream object
		private InputStream inputStream = null;
		/**
		 * Both stream fields are shared with InternetConnTimeoutRunnable, so a download that hangs
		 * can be closed from the timer. The download tasks clear them after closing.
		 */
		private FileOutputStream outputStream = null;
		/* DeviceFailCount identifier to differentiate bt devices */
		private HashMap<String, Integer> deviceFailCount;
		/**
		 * Used by the manifest flow and by startDfu to unpack downloaded archives.
		 */
		private ZipExtractor extractor = null;
		private Manifest manifest = null;
		private String manifestData = null;
		/**
		 * Manifest entries found by startDfuForNordicDevice. deleteNordicExtractedFiles later
		 * removes the bin and dat files they name.
		 */
		private FileInfo applicationInfo;
		private FileInfo epromInfo;
		/**
		 * Set by startDfu(DfuUpdateDetails, FileInfo, int) according to the file type;
		 * updateDfuProgress only logs them.
		 */
		private boolean isEpromDFUInProgress = false;
		private boolean isApplicationDFUInProgress = false;
		/**
		 * dfutrack instace to update
		 */
		private DFUTrack mDfuTrack;
		/**
		 * The counter and retry flag are static, so every DFUManager instance shares them.
		 */
		private static boolean dfuSecondTry = false;
		/**
		 * Cleared for each package in startDfuForNordicDevice.
		 */
		private boolean epromSecondTry = false;
		private boolean appSecondTry = false;
		/**
		 * Set when a Nordic connection check starts and cleared once
		 * updateSoftwareUpdateStatusForNordic has decided what to do with the downloaded zips.
		 */
		private boolean isNordicConnectionHandlingInProgress = false;
		
		/**
		 * Null means no image has been handed to the DFU service yet, so the transition check in
		 * updateSoftwareWithDFULib is skipped.
		 */
		private DFUTrack.UpdateManager previousUpdatedSoftware = null;
		/**
		 * Set together with previousUpdatedSoftware when the finished part is the bootloader, and
		 * cleared with it.
		 */
		private DFUTrack.UpdateManager previousUpdatedBootloader = null;
		
		private int currentLanguageCode;
		/**
		 * Entry of the DFU version list whose PnP id matches the track. checkEpromVersionForUpdate
		 * reads its per-language eeprom versions, and while it is null nothing is marked there.
		 */
		DFUUpdateXML dfuInfo;
		
		/**
		 * Keys are Locale.toString() values such as "en_US"; the map is static and shared by all
		 * instances.
		 */
		static HashMap <String,Integer> languageMaping = new HashMap <String,Integer>();
		
		/**
		 * Wires a new manager to the shared tracks and registers the DFU progress receiver and the
		 * locale receiver at once. The connection receiver waits for setBluetoothService, and
		 * stopOadManager unregisters all three.
		 */
		public DFUManager(Context context, ServiceModel serviceModel) {
			
			String tag = DFUManager.class.getSimpleName();
			// Util.getRandomTag supplies the value. TAG is static, so building a second manager
			// changes the log tag the first one uses.
			TAG = Util.getRandomTag(tag);
			Log.d(TAG,"DFUManager()");
			
			mContext = context;
			
			// Filled on every construction; putting the same keys again leaves the static map as
			// it was. The values 1 to 4 equal the language keys that readDFUUpdateXML accepts, so
			// a phone locale and an eeprom entry can be compared as numbers.
			languageMaping.put("zh_CN",1);
			languageMaping.put("ja_JP",2);
			languageMaping.put("zh_TW",3);
			languageMaping.put("ko_KR",4);
			
			mServiceModel = serviceModel;	
			extractor = ZipExtractor.getInstance(mContext);
			// A new manager always starts idle.
			mState = CDEnums.CDOADState.OAD_IDLE;
			mHandler = new Handler();
			mICHandler = new Handler();
			// Both tracks are process-wide singletons, so a second manager sees the same marks,
			// finished flags and download status as the first.
			mDfuTrack = DFUTrack.getInstance();
			mOadTrack = OADTrack.getInstance();
			
			deviceFailCount = new HashMap<String, Integer>();
			// OAD and DFU are turned off when DevInfo reports either of two phone makers and the
			// platform is older than KitKat.
			if((DevInfo.isSamsung() || DevInfo.isXiaomi()) && 
					(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
				mDisableOAD = true;
			} else {
				mDisableOAD = false;
			}
			// The progress receiver is registered even with OAD disabled, so DFU broadcasts still
			// reach updateDfuProgress.
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
			// mDfuUpdateReceiver is a field initializer, assigned before the constructor body
			// runs, so it already exists when it is registered here.
			broadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
			configureLanguageChangeReceiver();
		}
		
		/**
		 * The locale broadcast comes from the system, so the receiver is registered on the context
		 * rather than the local broadcast manager. stopOadManager unregisters it the same way.
		 */
		private void configureLanguageChangeReceiver() {
			IntentFilter lanChangeFilter = new IntentFilter();
			lanChangeFilter.addAction("android.intent.action.LOCALE_CHANGED");
			mContext.registerReceiver(mLanguageChangedReceiver, lanChangeFilter);	
		}
		
		/**
		 * On a locale change, a mapped locale reruns the update check when connected, since
		 * checkEpromVersionForUpdate picks eeprom entries by phone language. An unmapped locale
		 * withdraws an offered update. For example "ja_JP" maps to 2 and triggers a recheck, while
		 * "en_US" maps to nothing and OAD_UPDATE_AVAILABLE falls back to OAD_IDLE.
		 */
		private final BroadcastReceiver mLanguageChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "Language change receiver :");
				String action = intent.getAction();
				if(action.equals("android.intent.action.LOCALE_CHANGED")) {
					
					// Locale.toString gives forms such as "zh_CN", the form used as keys in
					// languageMaping.
					String languageCode = java.util.Locale.getDefault().toString();
					Log.d(TAG, "Language code: " + languageCode);
					Log.d(TAG, "Language code value: " + languageMaping.get(languageCode));
					
					if (languageMaping.get(languageCode)!= null) {
						
					Log.d(TAG, "language changed, do language change action.");	
					
					// handleNordicConnected runs the whole check again. In normal mode it only
					// goes further from OAD_IDLE or OAD_ERROR.
					if(mBluetoothService != null && mBluetoothService.isConnected()) {
						handleNordicConnected();
					}
					} else {
						if(mState == CDEnums.CDOADState.OAD_UPDATE_AVAILABLE) {
							
							updateState(CDEnums.CDOADState.OAD_IDLE);
						}
					}
				}
			};
		};
		
		/**
		 * Both actions are matched by exact string, so they must equal the names the DFU service
		 * broadcasts.
		 */
		private IntentFilter makeDfuUpdateIntentFilter() {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.carfit.dfu.broadcast.BROADCAST_PROGRESS");
			intentFilter.addAction("com.carfit.dfu.broadcast.BROADCAST_ERROR");
			return intentFilter;
		}
		
		/**
		 * Passes DFU service broadcasts to updateDfuProgress. Progress and errors share the
		 * EXTRA_DATA key, so only the isError flag tells them apart.
		 */
		private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction();
				
				Log.d("mDfuUpdateReceiver", "received : " + action); 
				
				if ("com.carfit.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
					// A missing value reads as 0.
					int progress = intent.getIntExtra("com.carfit.dfu.extra.EXTRA_DATA", 0);
					Log.d("mDfuUpdateReceiver", "progress : " + progress);
					// Part numbers default to 1 of 1 and are only logged downstream.
					int currentPart = intent.getIntExtra("com.carfit.dfu.extra.EXTRA_PART_CURRENT", 1);
					int totalParts = intent.getIntExtra("com.carfit.dfu.extra.EXTRA_PARTS_TOTAL", 1);
					updateDfuProgress(progress, currentPart, totalParts, false);
				} else if ("com.carfit.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
					int errorCode = intent.getIntExtra("com.carfit.dfu.extra.EXTRA_DATA", 0);
					
					// updateDfuProgress switches on this value before it looks at isError, so an
					// error code equal to one of its case labels, such as 4106, takes that case.
					// Only other codes reach the error branch.
					updateDfuProgress(errorCode, 0, 0, true);
				}
			}
		};

		/**
		 * Drives the DFU session from service broadcasts. Negative values mark phases, other
		 * values are the current part's percentage unless isError. The phase markers -1 to -5
		 * restart the 30 s DFU timer, so 30 s of silence from the service ends the session. One
		 * part's progress is scaled by the part count: with 3 parts, 60 percent of the first part
		 * shows as 20.
		 */
		private void updateDfuProgress(int progress, int part, int max,boolean isError) {
			int newPercentage = 0;
			
			Log.d(TAG, "progress: " + progress + " part : " + part);
			Log.d(TAG, "Dfu update is progressing for Eprom value: " + isEpromDFUInProgress);
			Log.d(TAG, "Dfu update is progressing for Application value: " + isApplicationDFUInProgress);
			switch (progress) {
			
			
			case -1: // connecting
				// A late connecting event after the batch has finished must not pull the state
				// back to starting.
				if (mState == CDEnums.CDOADState.OAD_FINISHED) {
					Log.d(TAG, "DFU connecting comes in OAD_FINISHED, return");
					return;
				}
				
				startDFUTimer();
				// mState is assigned first, so the updateState call below finds no change and
				// sends no state callback for this phase.
				mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
				Log.d(TAG, "DFU CONNECTING: ");
				updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);

				break;
			case -4: // validating
				startDFUTimer();
				// Validating, enabling DFU mode and starting all tell the Bluetooth service that
				// DFU mode is on and report OAD_DOWNLOAD_STARTING.
				mBluetoothService.inDFUMode();
				updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
				break;
			case -3: // enabling DFU mode
				startDFUTimer();
				mBluetoothService.inDFUMode();
				updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
				break;
			case -2: // starting
				startDFUTimer();
				Log.d(TAG, "DFU Starting: ");
				mBluetoothService.inDFUMode();
				updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
				break;
			// Only keeps the timer alive; a disconnection is a normal step of the DFU service.
			case -5: // disconnecting
				startDFUTimer();
				Log.d(TAG, "DFU Disconnection: "+ "Progresss is :" + mPercentage);
				break;
			case -6: // completed
				// Completion of one part. The DFU timer stops here, and the next part's events
				// start it again.
				stopDFUTimer();
				boolean deviceAddressWillChange = false;
				Log.d(TAG, "DFU PROGRESS_COMPLETED: "+ "Progresss is :" + mPercentage);
				
				// The finished part is remembered first, so updateSoftwareWithDFULib can decide
				// whether the next part needs a fresh scan.
				if(mDfuTrack.getRunningSoftwareUpdateInfo()!=null) {
					previousUpdatedSoftware = mDfuTrack.getRunningSoftwareUpdateInfo(); //Maintain the latest finished software
					Log.d(TAG, "Running software for update is : " + mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName());
					// The finished flag keeps this part out of getSoftwareWithZipAvailableList and
					// stops validateAndDownloadNordicZip from marking it again in OAD mode, even
					// if the watch reconnects before reporting a new version.
					if(mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName().equals(XML_TAG_BOOTLOADER)) {
						previousUpdatedBootloader = mDfuTrack.getRunningSoftwareUpdateInfo(); //Also hold the bootloader
						mDfuTrack.setTempIsBootloaderUpdateFinished(true);
					} else if(mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName().equals(XML_TAG_APP)) {
						mDfuTrack.setTempIsApplicationUpdateFinishesd(true);
					} else if(mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName().equals(XML_TAG_EPROM)) {
						mDfuTrack.setTempIsEpromUpdateFinished(true);
					} else if(mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName().equals(XML_TAG_FONT_FLASH)) {
						mDfuTrack.setTempIsFlashFontUpdateFinished(true);
					}
					
					//Delete the extracted files of the finished software
					if(!deleteExtractedFilesOfSoftware(mDfuTrack.getRunningSoftwareUpdateInfo())) {
						Log.d(TAG, "Extracted files are not deleted");
					}
					// resetSoftware clears availability and download status, so the part leaves
					// the pending list. The running slot is then emptied, so the next start
					// registers its own part. A failed file delete above is only logged.
					mDfuTrack.getRunningSoftwareUpdateInfo().resetSoftware();
					mDfuTrack.setRunningSoftwareUpdateInfo(null);
				} else {
					Log.d(TAG, "unable to get running software information");
				}
				
				// Parts are still pending, so the share of the finished ones becomes the new
				// progress base.
				if (getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
					
					// Integer division first. With 3 parts counted and 2 still pending, 100 / 3 =
					// 33 and 33 * 1 = 33.
					mPercentage = 100 / noOfSoftwareForUpdate
							* (noOfSoftwareForUpdate - getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists())
									.size());

					Peripheral p = PeripheralAccess.getInstance(mContext)
							.getActivePeripheral();
					// With no active peripheral, the next part is not started and the state is
					// left as it is.
					if (p != null) {
						// The pause blocks the thread delivering the broadcast, which for
						// LocalBroadcastManager is the main thread. An interrupt is swallowed and
						// the start goes ahead.
						try {
							/*
							 * Short pause before starting the next software update
							 */
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						Log.d(TAG, "Starting new software update");
						DfuUpdateDetails dfuUpdateDetails = new DfuUpdateDetails();
						
						dfuUpdateDetails
								.setDeviceAddress(p.getAddress());
						dfuUpdateDetails.setDeviceName(p.getName());
						dfuUpdateDetails.setPnpId(mDfuTrack.getPnpId());
						// startDfu clears the retry flag and error counter, checks the battery
						// again and unpacks the next part's zip.
						startDfu(dfuUpdateDetails);
					}
				
					break;
				}

				// No pending part is left, so the batch is over. The count, the progress base and
				// the transition memory are cleared before the final report.
				noOfSoftwareForUpdate = 0;
				// 100 is reported directly, since the integer shares of the parts can add up to
				// less than 100.
				mServiceModel.onOADPercentageUpdate(100);
				mPercentage = 0;
				previousUpdatedSoftware = null;
				previousUpdatedBootloader = null;
				
				// The abort broadcast stops any work the DFU service still has running before DFU
				// mode is left.
				abortDFU();
				mBluetoothService.exitDfuMode();
				mBluetoothService.unsetErrorOnDfu();
				
				Log.d(TAG, "Nordic device address change flag value: " + NordicDeviceAddressWillChange);
				// The flag was decided from the pending list when the batch began.
				if(NordicDeviceAddressWillChange) {
					mBluetoothService.changeAddAfterDfu(true);
				} else {
					mBluetoothService.changeAddAfterDfu(false);
				}
				
				// OAD_FINISHED is reported through updateState, then mState is set to OAD_IDLE
				// without a callback, so listeners last see OAD_FINISHED. resetDFUTrack below sets
				// idle again and discards the track.
				updateState(CDEnums.CDOADState.OAD_FINISHED);
				
				mState = CDEnums.CDOADState.OAD_IDLE;
				Log.d(TAG, "Progress completed");
				resetDFUTrack();
				break;
			case -7: // aborted
				try {
					// An abort with no pending part follows a finished batch or an abortDFU call,
					// so only the timer and the error flag are cleared. An exception in this check
					// is printed and the state test below runs instead.
					if(mDfuTrack == null || getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() == 0) {
						Log.d(TAG, "Progress abort received after update finished.");
						stopDFUTimer();
						mBluetoothService.unsetErrorOnDfu();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Otherwise the abort ends a live session: the error is reported and the Bluetooth
				// service is asked to reconnect after DFU.
				if(mState != CDEnums.CDOADState.OAD_IDLE && mState != CDEnums.CDOADState.OAD_FINISHED) {
					updateState(CDEnums.CDOADState.OAD_ERROR);
					mBluetoothService.unsetErrorOnDfu();
					mBluetoothService.connectAfterDfu();
					stopDFUTimer();
				}
				break;
			case -10: // connection state change error
				Log.d(TAG, "Connection state change error comes.");
				// Below the limit the counter only rises and no state changes; see
				// MAX_CONNECTION_STATE_CHANGE_ALLOWED for the trace.
				if(connectionStateChangeError == MAX_CONNECTION_STATE_CHANGE_ALLOWED) {
					Log.d(TAG, "Maximum connection state change attempt reached.");
					stopDFUTimer();
					dfuSecondTry = false;
					mBluetoothService.unsetErrorOnDfu();
					updateState(CDEnums.CDOADState.OAD_ERROR);
					abortDFU();
					break;
				}
				connectionStateChangeError++;
				break;
			// 4106 is dropped without touching the state or any timer.
			case 4106:
				break;
			default:
				if(isError) {
					// Errors after the batch finished or was reset are ignored.
					if (mState == CDEnums.CDOADState.OAD_FINISHED || mState == CDEnums.CDOADState.OAD_IDLE) {
						Log.d(TAG, "DFU error come in state of OAD_IDLE or OAD_FINISHED");
						return;
					}
					
					Log.d(TAG, "DFU Error comes");
					// The first error of an attempt gets one retry: the link is dropped, the error
					// flag is set and a scan looks for the watch. When POSSIBLE_ADDRESS_RECEIVED
					// arrives, handlePoosibleAddDfu restarts the running part. The flag stays true
					// until a progress value or a new start clears it, so a second error in a row
					// ends the session.
					if(!dfuSecondTry) {
						dfuSecondTry = true;
						stopDFUTimer();
						
						// The retry needs a running part. Without one, the code falls through,
						// resets the flag and fails at once.
						if(mDfuTrack.getRunningSoftwareUpdateInfo()!=null) {
							Log.d(TAG, "Retrying software : " + mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName());
							// The running record is kept, so the retry resumes this same part
							// instead of choosing by priority.
							mDfuTrack.getRunningSoftwareUpdateInfo().setIsUpdateProgressing(false);
							
							if (!mBluetoothService.isDisconnected()) {
								Log.d(TAG, "Reproduced");
				
								mBluetoothService.disconnectForDFU();
								
							 }
							
							mBluetoothService.setErrorOnDfu();
							// startBTScan restarts the DFU timer, so a retry that finds nothing
							// ends in DFUTimeoutRunnable.
							startBTScan();
						
							return;
						}
					}
					
					// A second error in a row, or an error with no running part, reports OAD_ERROR
					// and stops the service.
					stopDFUTimer();
					dfuSecondTry = false;
					updateState(CDEnums.CDOADState.OAD_ERROR);
					abortDFU();
					mBluetoothService.exitDfuMode();
					
					break;
				} else {
					newPercentage = 0;
					startDFUTimer();
					int noOfAvailableSoftware = getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size();
					Log.d(TAG, "NoOfAvailableSoftware: " + noOfAvailableSoftware);	

					// Both counts must be nonzero: the divisions below divide by
					// noOfSoftwareForUpdate, and an empty pending list means this progress belongs
					// to a session that is already over.
					if((noOfAvailableSoftware == 0) || (noOfSoftwareForUpdate == 0)) {
						Log.d(TAG, "Progress received in wrong state. Discarding...");
						// Late progress after the batch ended stops the service and discards the
						// track without a new state report.
						if(mState == CDEnums.CDOADState.OAD_FINISHED || mState == CDEnums.CDOADState.OAD_IDLE) { //Abort the NRF
							abortDFU();
							resetDFUTrack();
						}else {
							// Progress during a live session with nothing pending ends in an
							// error; resetDFUExceptFile keeps the track and the downloaded zips.
							stopDFUTimer();
							dfuSecondTry = false;
							abortDFU();
							stopDFUInternetTimer();
							resetDFUExceptFile();
							dfuSecondTry = false;
							connectionStateChangeError = 0;
							mBluetoothService.exitDfuMode();
							updateState(CDEnums.CDOADState.OAD_ERROR);
						}
						return;
					}
					
					// Equal counts mean the first part of the batch is running, so progress is
					// just its share: 60 percent with 3 parts gives 20.
					if (noOfAvailableSoftware == noOfSoftwareForUpdate) {
						mPercentage = (progress / noOfSoftwareForUpdate);
						newPercentage = mPercentage;

						Log.d(TAG, "NoOfSoftwareForUpdate : "+ noOfSoftwareForUpdate);
						Log.d(TAG, "mPercentage: " + mPercentage);
						Log.d(TAG, "Display Percentage 1: " + newPercentage);

					} else {
						// A zero base means no part has finished since the last reset, so the base
						// is worked out again from the pending list. With 3 counted and 1 pending
						// it is 33 * 2 = 66, and 30 percent of the last part then shows as 66 + 10
						// = 76.
						if (mPercentage == 0) {
							Log.d(TAG, "Calculating percentage again.");
							mPercentage = 100 / noOfSoftwareForUpdate
									* (noOfSoftwareForUpdate - noOfAvailableSoftware);
						}

						newPercentage = mPercentage + (progress / noOfSoftwareForUpdate);

						Log.d(TAG, "NoOfSoftwareForUpdate : "
								+ noOfSoftwareForUpdate);
						Log.d(TAG, "mPercentage: " + mPercentage);
						Log.d(TAG, "Display Percentage 2: " + newPercentage);

					}
					
					// Only the first progress value sends a state callback, since later calls find
					// OAD_DOWNLOADING already set.
					updateState(CDEnums.CDOADState.OAD_DOWNLOADING);
					try {
						Log.d(TAG, "No of software for update: " + noOfSoftwareForUpdate);
						Log.d(TAG, "Downloading software : " + (noOfSoftwareForUpdate - noOfAvailableSoftware + 1));
						Log.d(TAG, "Downloading software name :" + mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName());
					} catch (Exception e) {
						Log.d(TAG, "No information for running software", e);
					}
					
					// Any progress value clears the retry flag, so a later error gets one retry
					// again.
					dfuSecondTry = false;
					mServiceModel.onOADPercentageUpdate(newPercentage);
					break;
				}
			}
		}
			
			/**
			 * The 30 s DFU timer outlasts the 25 s scan, so a scan that finds nothing still ends
			 * in DFUTimeoutRunnable.
			 */
			private void startBTScan() {
				startDFUTimer();
				mBluetoothService.printBondedDevices();
				mBluetoothService.scanForSearch(SCAN_SEARCH_TIMEOUT);				
			}

			/**
			 * Restarts the update against an address reported during a scan. With no running part,
			 * as after a part change where the completed part was cleared, the pending part with
			 * the lowest priority number is used; startDfu already stored its bin and dat names.
			 * Otherwise the running part is retried. An empty pending list gives null, which the
			 * called method ignores.
			 */
			private void handlePoosibleAddDfu(String address,String name) {
				Log.d(TAG, "handlePoosibleAddDfu()");

				if (mDfuTrack.getRunningSoftwareUpdateInfo() == null) {
					
						updateSoftwareWithDFULibWithDiffAdd(getHighestPrioritySoftware(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists())),address, name);
						
				} else {
					updateSoftwareWithDFULibWithDiffAdd(mDfuTrack.getRunningSoftwareUpdateInfo(), address, name);
				} 

			}

	/**
	 * Continues the batch from the parts still pending in the track without fetching a new version
	 * list, as used when offline or after an interrupted run.
	 */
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
			// The active peripheral supplies the address and name for the restart.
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
				// No peripheral to update, so the session ends in error.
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

	/**
	 * Public request for a new check. It goes ahead only from OAD_IDLE with a live connection and
	 * otherwise only logs.
	 */
	public void checkForUpdate() {
		Log.d(TAG, "checkForUpdate()");

        if(mState == CDOADState.OAD_IDLE && mBluetoothService.isConnected()) {
			handleNordicConnected();
		} else {
			Log.d(TAG, "Check for update called in wrong oad state.");
		}
                
	}

	/**
	 * The forced level stays at 100 in the shared DeviceInfo after the call.
	 */
	public void retryDFUIgnoringBattery() {
		Log.d(TAG, "retryDFUIgnoringBattery()");
		// Forces the cached battery level to 100 so the 40 check in retryDfu passes.
		DeviceInfo.getInstance().setBatteryLevel(100);
		retryDfu();
	}

	/**
	 * Public retry after a failure. It ends in a fresh version fetch when online or in
	 * resumeDownload when offline.
	 */
	public void retryDfu() {

        // Error counter and second-try flag start fresh for each manual retry.
        connectionStateChangeError = 0;
		dfuSecondTry = false;
		Log.d(TAG, "retryDfu()");
		// Battery is checked only when the watch is not already in OAD mode. Below 40 the retry
		// stops with BATTERY_LOW_ON_RETRY.
		if(!mBluetoothService.isWatchInOADMode()) {
			DeviceInfo deviceInfo = DeviceInfo.getInstance();
			if (deviceInfo.getBatteryLevel() < MINUMIM_BATTERY_REQUIRED) {
				updateState(CDOADState.BATTERY_LOW_ON_RETRY);
				return;
			}
		}
		// With network the version list is fetched again. Without it, the items still pending in
		// the current track are resumed.
		if(isNetworkConnected()) {
			Log.d(TAG, "Network is available, download latest versions.");
			// checkNordicXML leads to validateAndDownloadNordicZip, which marks parts, downloads
			// them and, from OAD_ERROR, resumes.
			checkNordicXML();
		} else {
			resumeDownload();
		}
	}
	
	/**
	 * Throws away all marks, finished flags and progress, then reruns the connection check. The
	 * new track has an empty PnP id, so when the check reaches setNordicPnpId it sees a mismatch
	 * and stores the device's id again.
	 */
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
			// Context.deleteFile works inside the app's private files directory, the same
			// directory updateSoftwareWithDFULib builds its file paths from.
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

	/**
	 * Older manifest-driven start. It unpacks a zip given by path or URI, reads its manifest and
	 * starts one step, eprom before application.
	 */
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
				// The parent directory is worked out only for the log.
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
							// The third argument selects the step: the eeprom file type sets the
							// eeprom in-progress flag, the application file type the application one.
							startDfu(dfuUpdateDetails, epromInfo, DFUTrack.EpromUpdateInfo.FILE_TYPE);
						} else if(applicationInfo!=null) {
							Log.d(TAG, "Application information found");
							Log.d(TAG, "Application bin filename: "+applicationInfo.getBinFileName());
							Log.d(TAG, "Application dat filename: "+applicationInfo.getDatFileName());
							startDfu(dfuUpdateDetails, applicationInfo, DFUTrack.ApplicationUpdateInfo.FILE_TYPE);
						} else {
							Log.d(TAG, "manifest data does not have application or eprom information.");
						}
					} else {
						Log.d(TAG, "manifest data is null");
					}
				} 
			} else if(mFileStreamUri!=null) {
				// Same steps as the path branch, unpacking from the stream URI instead.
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
							startDfu(dfuUpdateDetails, epromInfo, DFUTrack.EpromUpdateInfo.FILE_TYPE);
						} else if(applicationInfo!=null) {
							Log.d(TAG, "Application information found");
							Log.d(TAG, "Application bin filename: "+applicationInfo.getBinFileName());
							Log.d(TAG, "Application dat filename: "+applicationInfo.getDatFileName());
							startDfu(dfuUpdateDetails, applicationInfo, DFUTrack.ApplicationUpdateInfo.FILE_TYPE);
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
	
	/**
	 * Starts DfuBaseService for one manifest entry whose bin and dat files sit directly in the
	 * external storage root. The link is dropped and the 30 s OAD timer started before the service
	 * is asked to run.
	 */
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
		if (fileType == DFUTrack.EpromUpdateInfo.FILE_TYPE) {
			isEpromDFUInProgress = true;
			isApplicationDFUInProgress = false;
		} else if (fileType == DFUTrack.ApplicationUpdateInfo.FILE_TYPE) {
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
		// Context.startService passes these extras to DfuBaseService.
		mContext.startService(service);
	}

	/**
	 * Must be called before most other methods, since they call into mBluetoothService without a
	 * null check. Connection broadcasts reach mGattUpdateReceiver only after this registration.
	 */
	public void setBluetoothService(BluetoothService bluetoothService){

        Log.d(TAG, "setBluetoothService()");
		mBluetoothService = bluetoothService;
		// No receiver is registered when OAD is disabled or no service is given.
		if (mDisableOAD || mBluetoothService == null) {
			return;
		}
        IntentFilter filter = new IntentFilter();

		// The action list is fixed here; mGattUpdateReceiver decides which actions it acts on.
		filter.addAction("com.connectedevice.action.STATE_CHANGE");
        filter.addAction("com.connectedevice.action.CDP_OAD_DESCRIPTOR_WRITE");
        filter.addAction("com.connectedevice.action.CDP_OAD_DATA_REQ");
        filter.addAction("com.connectedevice.action.NOTIFY_QUEUE");
		filter.addAction("com.connectedevice.action.POSSIBLE_ADDRESS_RECEIVED");
		filter.addAction("com.connectedevice.action.ACTION_BLUETOOTH_STATE_CHANGE");
    	LocalBroadcastManager.getInstance(mContext).registerReceiver(mGattUpdateReceiver, filter);
    }

    /**
     * Unregisters the three receivers and stops the OAD timer, so no broadcast reaches this
     * instance afterwards.
     */
    public void stopOadManager() {
        // mState must already be set; a null state throws here and in startOad.
        Log.d(TAG, String.format("stopOadManager, state: %s", mState.toString()));
		stopOADTimer();
		Log.d(TAG, "mDisableOAD? "+mDisableOAD);
		// Mirrors setBluetoothService, which skips registration when OAD is disabled.
		if (!mDisableOAD) { 
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mGattUpdateReceiver);
		}
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDfuUpdateReceiver);
		try {
			mContext.unregisterReceiver(mLanguageChangedReceiver);
		} catch (IllegalArgumentException e) {
			// The context raises this when the receiver is not registered, for example on a second
			// stop.
			Log.w(TAG, "Language change receiver was not registered");
		}
    }

    /**
     * Legacy OAD start chosen by the current state; any state not listed below only logs an error.
     */
    public void startOad(String pnpID) {
        Log.d(TAG, String.format("startOad, state: %s", mState.toString()));

		if (mDisableOAD) {
			Log.w(TAG, "OAD is not supported");
			return;
		}

    	switch (mState) {
	    	// An offered update starts by asking the watch to enter OAD mode; enterOadMode marks
	    	// the disconnection that follows as expected.
	    	case OAD_UPDATE_AVAILABLE:
	    		Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
	    		updateState(CDOADState.OAD_DOWNLOAD_STARTING);
	    		enterOadMode();
	    		break;
	    	case OAD_UPDATE_REQUIRED_WITH_USER_INPUT:
				// This state needs the id the user chose; without it nothing changes.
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
				// storeDevice keeps the first id stored for this address, so a later choice does
				// not overwrite it.
				storeDevice(deviceInfo);
				setPnpId(pnpID);
				Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
				updateState(CDOADState.OAD_DOWNLOAD_STARTING);
				// The version list is fetched next, and the download follows from onPostExecute.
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
    
    /**
     * UI acknowledgement of a finished, failed or no-internet result. Every other state is left as
     * it is.
     */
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
        		// Addresses enter the map only through addDeviceFailCount, so an unknown address
        		// tries to reconnect at once.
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
        				// The static flag on BluetoothService is set before the reconnect attempt
        				// starts.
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
    
    /**
     * UI dismissal of an error, or cancel of a running download: reports OAD_IDLE, stops the DFU
     * service, discards the track and starts the second connection timer.
     */
    public void ackErrorMode() {
    	Log.d(TAG, "ackErrorMode()");
    	if (mState == CDOADState.OAD_ERROR || mState == CDOADState.OAD_DOWNLOADING || mState == CDOADState.OAD_DOWNLOADING){
			Log.d(TAG, "changing state to... OAD_IDLE");
        	updateState(CDOADState.OAD_IDLE);
        	// Assigned again directly, so mState is OAD_IDLE before abortDFU and resetDFUTrack
        	// run.
        	mState = CDOADState.OAD_IDLE;
	    	// The abort broadcast stops the DFU service before the track it works from is thrown
	    	// away.
	    	abortDFU();
	    	resetDFUTrack();
        	mBluetoothService.startSecondConnectionTimer();
    	} else {
    		Log.d(TAG, "ackErrorMode in wrong state!");
    	}
    }

    /**
     * Only BATTERY_LOW returns to idle here; BATTERY_LOW_ON_RETRY is not accepted.
     */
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
        // Deletes the image DownloadBinTask wrote.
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
		// The state is assigned directly, so no state callback is sent from here.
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
      		// reset only clears the static reference. Assigning the field from getInstance moves
      		// this manager onto the fresh track, which has an empty PnP id.
      		mDfuTrack.reset();
			mDfuTrack = null;
			mDfuTrack = DFUTrack.getInstance();
		} else {
			Log.d(TAG, "Not able to get dfu track instance");
		}

        // Stopping the DFU timer keeps a pending timeout from reporting an error for the discarded
        // session.
        stopDFUTimer();
    }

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
		// STATE_CHANGE is acted on only while a Nordic device is connected; possible-address and
		// adapter-state actions are handled whatever is connected.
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
					// A missing state extra counts as a disconnection.
					handleNordicStateChange(intent.getIntExtra("com.connectedevice.extra.STATE", BluetoothService.STATE_DISCONNECTED));

				/*------ NOTIFY Queue information handler ------------------*/
				} else if ("com.connectedevice.action.NOTIFY_QUEUE".equals(action)) {
					// Queue notifications are ignored here
				
				/*------ Possible address handler ------------------*/
				} else if ("com.connectedevice.action.POSSIBLE_ADDRESS_RECEIVED".equals(action)) {
					// Both extras are passed on as read. With a pending part, a null address ends
					// in updateSoftwareWithDFULibWithDiffAdd reporting OAD_ERROR.
					handlePoosibleAddDfu(intent.getStringExtra("com.connectedevice.extra.POSSIBLE_ADDRESS"), intent.getStringExtra("com.connectedevice.extra.POSSIBLE_NAME"));
				
				  /*------ Bluetooth adapter state change handler ----------------*/	
				} else if ("com.connectedevice.action.ACTION_BLUETOOTH_STATE_CHANGE".equals(action)) {
					// A missing extra reads as 0, which is not STATE_OFF, so only an explicit off
					// state ends the session.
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

	/**
	 * Reacts to connection changes of a Nordic device reported by the connection receiver.
	 */
	private void handleNordicStateChange(int status) {
		Log.d(TAG, "handleNordicStateChange()");
		Log.d(TAG, "handleStateChange for Nordic device " + status);

		// Status 0 is a disconnection, 1 a connection and 2 a configured link.
		if (status == BluetoothService.STATE_DISCONNECTED) {
			// Any disconnection withdraws the no-network error and stops every timer that could
			// fire on the lost link.
			mServiceModel.onErrorCanceled(CDError_v2.OAD_REQUIRED_NO_NETWORK);
			stopDFUTimer();
			stopDFUInternetTimer();
			stopInternetConnTimer();
			
			// While an update is only offered or has finished, the disconnection does not fall
			// through. The state returns to idle only if DFU mode is off.
			if (mState == CDOADState.OAD_UPDATE_AVAILABLE || mState == CDOADState.OAD_FINISHED) {
				/** disconnection is expected after DFU mode if watch has a DFU path */
				Log.d(TAG, "OAD is idle. Ignore disconnection, return from here");
				// While the Bluetooth service's DFU flag is on, the offered or finished state is
				// kept across the disconnection. In any other state the timers are stopped and
				// nothing else happens.
				if (!mBluetoothService.ismDfuOn()) {
					updateState(CDOADState.OAD_IDLE);					
				}
				return;
			}
			
		} else if (status == BluetoothService.STATE_CONNECTED){
			Log.d(TAG, "Nordic connected");
		} else if (status == BluetoothService.STATE_CONFIGURED) {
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
	
	/**
	 * Entry for every Nordic check. It picks the OAD-mode or the normal-mode handler from the
	 * watch's current mode and records that mode in mWatchMode.
	 */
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
	
	
	/**
	 * Writes the device's PnP id under the connected address in the OAD preferences.
	 */
	private void storeDevice(DeviceInfo deviceInfo) {
		Log.d(TAG, "storeDevice()");
		
		// Without a connected address there is no key to store under.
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
			// commit writes synchronously, so the id is stored before the check that follows.
			editor.commit();
		}
	}
	
	/**
	 * Same mode split as handleNordicConnected, but the normal-mode side leads to the legacy OAD
	 * check.
	 */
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
	
	/**
	 * After an error, the version list is fetched again when online; otherwise the pending parts
	 * are resumed.
	 */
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
			// Legacy checks run only from idle.
			Log.w(TAG, String.format("handleConnected() called in wrong state %s", mState.toString()));
			return;
		}
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		
		storeDevice(deviceInfo);
		
		setPnpId(deviceInfo.getPnpId());
		
		// checkXML fetches the legacy version list, or uses the offline fallback.
		checkXML();
	}
	
	/**
	 * Normal-mode Nordic check. From OAD_ERROR it resumes; from OAD_IDLE it records the device's
	 * PnP id, aligns the track with it and fetches the version list.
	 */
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
		// The id is stored per address before the track is aligned with it.
		storeDevice(deviceInfo);
		
		setNordicPnpId(deviceInfo.getPnpId());
		
		checkNordicXML();
	}
	
	private void setPnpId(String pnpId) {
		// Store the pnpId for later use
		mPnpId = pnpId;

		/** initialized internal data structures */
		OADTrack oadTrack = OADTrack.getInstance();

		// A null id stops here, after mPnpId has already been set to null.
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
		// The field is refreshed from the singleton on each call, so a reset made elsewhere is
		// picked up. A new track has an empty PnP id, so the first call with a real id always
		// resets it and stores that id.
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
	
	/**
	 * Chooses what to do for a watch found in OAD mode. Non-Nordic and idle: find its PnP id.
	 * Nordic and idle or waiting for internet: check versions. Nordic in any other state: retry
	 * after a failure. Non-Nordic in any other state: start the OAD transfer.
	 */
	private void handleConnectedInOadMode() {
		Log.d(TAG, "handleConnectedInOadMode()");
		Log.d(TAG, "mState is " + mState);
		
		if (mState == CDOADState.OAD_IDLE && !mBluetoothService.isNordicDeviceConnected()) {
			// A legacy watch in OAD mode while idle.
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
	
	/**
	 * Legacy watch found in OAD mode. The PnP id comes from the OAD preferences for its address;
	 * without one it is worked out from the name, or the user is asked.
	 */
	private void handleWatchFoundInOadMode() {
		Log.d(TAG, "handleUnexpectedOad()");
		
		if (mBluetoothService.getConnectedDeviceAddress() == null) {
			Log.e(TAG, "Not connected");
			return;
		}
		SharedPreferences spOad = mContext.getSharedPreferences("com.prinolix.watch.api.OadPreferences", Context.MODE_PRIVATE);
		// A missing entry gives null, which setPnpId stores without touching the track.
		setPnpId(spOad.getString(mBluetoothService.getConnectedDeviceAddress(), null));
		Log.d(TAG, "mPnpId is null? " + mPnpId);
		
		if (mPnpId == null) {
			Log.d(TAG, "Device not found in shared preferences so we cannot know its PNP ID -> ask user");
			if(isNetworkConnected()){
				Log.d(TAG, "changing state to... OAD_UPDATE_REQUIRED_WITH_USER_INPUT");
				/** a device advertising as OAD is identified by its name */
				if (mBluetoothService.getConnectedDeviceName().toLowerCase().contains("oad")) {
					// mState is set directly, so identifyFirmware runs in the user-input state
					// without the UI being told of it.
					mState = CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT;
					identifyFirmware();
				} else {
					updateState(CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT);
				}
			}else{
				Log.d(TAG, "No network connection");
				// Offline with no stored id, handleServerAccessError reports the no-network error
				// for the watch in OAD mode.
				handleServerAccessError();
			}
		} else {
			// A stored id goes straight to the version check.
			checkXML();
		}
	}
	
	/**
	 * Nordic variant: the PnP id always comes from DeviceInfo, then the track is aligned and the
	 * version list fetched.
	 */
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
		
		// Earlier tests win, so a name containing several of these strings takes the first match
		// in the order below.
		String COOKOO = "cookoo";
		String COOKOO2 = "cookoo 2";
		String COGITO = "cogito";
		String COGITO_TURK = "cog\u0131to";
		String POP = "pop";
		String FIT = "fit";
		String FIT_TURK = "f\u0131t";
		
		String bledeviceName = mBluetoothService.getConnectedDeviceName().toLowerCase();
		// Stays empty when no name matches. The XML lookup then searches for the key "0x" and, if
		// that is not found, leaves mXMLFirmware null.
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
		// setPnpId aligns the OAD track with the chosen id before the version list is fetched.
		checkXML();
	}
	
	/** Sends the enter-OAD-mode request to the device; a disconnection is expected afterwards. */
	private void enterOadMode() {
		Log.d(TAG, "enterOadMode()");

		// If nothing stops the timer within 30 s, OADTimeoutRunnable reports the failure.
		startOADTimer();

		// The flag is set before the request so the disconnection that follows entering OAD mode
		// is treated as expected.
		mDisconnectExpected = true;

		mBluetoothService.enterOadModeReq();
	}
	
	/**
	 * Opens the downloaded image, sends its identify header and moves to OAD_DOWNLOADING. Blocks
	 * then go out one request at a time through continueOadDownload, which reopens the file at
	 * bulk 0.
	 */
	private void startOadDownload() {
		Log.d(TAG, "startOadDownload");

		// Stopping first keeps a timeout left from the reconnect phase from firing while the
		// transfer starts.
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
				// A file shorter than 12 bytes leaves the rest of firstBuf as zeros.
				buf.read(firstBuf);
				byte[] imageInfo = new byte[8];
				imageInfo = Arrays.copyOfRange(firstBuf, 4, 12);
				
				// The timer is started before the request is sent, so a missing reply is still
				// timed.
				startOADTimer();

				// The 8 header bytes go out in one identify request.
				mBluetoothService.sendOadImgIdentifyReq(imageInfo);
				
				Log.d(TAG, "changing state to... OAD_DOWNLOADING");
				
				updateState(CDOADState.OAD_DOWNLOADING);
			}
		} catch (FileNotFoundException e) {
			// A missing image clears the downloaded flag, so the next check downloads it again,
			// and ends in OAD_ERROR.
			Log.e(TAG, "Binary file not found", e);
			
			OADTrack oadTrack = OADTrack.getInstance();
			oadTrack.setDownloadStatus(false);

			resetOadManager();
			
			Log.d(TAG, "changing state too... OAD_ERROR");
			
			updateState(CDOADState.OAD_ERROR);
		} catch (IOException e) {
			// Other read errors are only printed. The state stays OAD_DOWNLOAD_STARTING, and the
			// OAD timer keeps running if it was already started.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Log.d(TAG, "startOADDownload finally");
			try {
				/** close file */
				if (buf != null){
					// Closing the buffered stream also closes the file stream under it.
					buf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends one block of the OAD image for the requested bulk number, reading through mBuf, which
	 * stays open between calls.
	 */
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
			// Negative numbers are ignored after the timer has been stopped.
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

			// At the end of the file, read can return fewer than 16 bytes.
			int readBytes = mBuf.read(block);

			// End of file closes the stream and sends nothing; handleStateChange judges the
			// outcome from mBytesSent on disconnection.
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
				
				// The first block of a transfer reports 0 percent.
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
					if ((mBytesSent * 100 / BIN_FILE_SIZE) > mPercentage) {
						mPercentage = (mBytesSent * 100) / BIN_FILE_SIZE;
						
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
				
				// The OAD timer restarts with each sent block, so 30 s without a call that sends
				// the next block ends in handleOADFailure.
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

    /**
     * Legacy OAD reaction to connection changes. A disconnection mid-transfer counts as success
     * only if all BIN_FILE_SIZE bytes went out.
     */
    private void handleStateChange(int state) {
        Log.d(TAG, "handleStateChange for state "+state);
        // state 0: disconnected
        if (state == BluetoothService.STATE_DISCONNECTED) {

            Log.d(TAG, String.format("OadManager received disconnected in state %s", mState.toString()));
            Log.d(TAG, "mDisconnectExpected? " + mDisconnectExpected);
            // The disconnection caused by enterOadMode is ignored.
            if(mDisconnectExpected) {
                Log.d(TAG, "OAD has been initiated. Disconnection is expected");
                return;
            }

            // In states with no transfer running, a disconnection only clears the transfer fields,
            // and an offered update is withdrawn.
            if (mState == CDEnums.CDOADState.OAD_IDLE ||
                    mState == CDEnums.CDOADState.OAD_UPDATE_AVAILABLE ||
                    mState == CDEnums.CDOADState.OAD_FINISHED ||
                    mState == CDEnums.CDOADState.OAD_ERROR) {
                Log.d(TAG, "OAD is idle. Ignore disconnection, retrn from here");
                resetOadExceptFile();
                if(mState == CDEnums.CDOADState.OAD_UPDATE_AVAILABLE){
                    updateState(CDEnums.CDOADState.OAD_IDLE);
                }
                return;
            }

            // 147456 is the full OAD image size in bytes
            Log.d(TAG, "All bytes sent? " + (mBytesSent == BIN_FILE_SIZE));
            OADTrack mOadTrack = OADTrack.getInstance();
            // Exactly BIN_FILE_SIZE bytes sent counts as success; any other count is a failure.
            if (mBytesSent == BIN_FILE_SIZE) {
                Log.d(TAG, "Disconnection after all data sent");
                Log.d(TAG, "OAD FW download is finished. Close file and notify UI");
                try {
                    if (mBuf != null) {
                        mBuf.close();
                        mBuf = null;
                    }
                } catch (IOException e) {
                    // If closing fails, the downloaded flag is cleared and the method returns
                    // before any state change or OAD-mode exit.
                    mOadTrack.setDownloadStatus(false);
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "changing state... OAD_FINISHED");
                updateState(CDEnums.CDOADState.OAD_FINISHED);
                /* drop the OAD suffix from the peripheral name after a successful update */
                updatePeripheralName();
                // Success clears all fail counts.
                clearDeviceFailCount();
                mOadTrack.setDownloadStatus(false);
                resetOadManager();
            } else {
                Log.d(TAG, "All bytes not sent");
                Log.d(TAG, "changing state... OAD_ERROR");
                // The failure is counted before OAD_ERROR is reported, so ackOADState sees the new
                // count.
                updateDeviceFailCount();
                updateState(CDEnums.CDOADState.OAD_ERROR);
                resetOadExceptFile();
            }
            // OAD mode is left after both success and failure.
            mBluetoothService.exitOadMode();
        } else if (state == BluetoothService.STATE_CONFIGURED) {
            Log.d(TAG,"canceling error : OAD_REQUIRED_NO_NETWORK");
            mServiceModel.onErrorCanceled(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK);
            // On a configured link the legacy check runs, then the address gets a fail-count entry
            // if it has none.
            handleConnected();
            addDeviceFailCount();
        }
    }

    /**
     * Keeps at most one address: a new address clears the map and starts at 0, while a known
     * address keeps its count.
     */
    private void addDeviceFailCount() {
        String deviceAdd = mBluetoothService.getConnectedDeviceAddress();
        Log.d(TAG, "addDeviceFailCount() "+deviceAdd);
        if(deviceAdd != null && !deviceFailCount.containsKey(deviceAdd)){
            Log.d(TAG,"does not contain key");
            deviceFailCount.clear();
            deviceFailCount.put(deviceAdd, 0);
        }
    }

    /**
     * Counts a failure only for an address already in the map. Starting at 0, two failures give 2,
     * the first value ackOADState treats as too many.
     */
    private void updateDeviceFailCount() {
        Log.d(TAG,"updateDeviceFailCount()");
        Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        if(p != null){
            String deviceAdd = p.getAddress();
            if(deviceAdd != null && deviceFailCount.containsKey(deviceAdd)){
                int count = deviceFailCount.get(deviceAdd);
                count++;
                Log.d(TAG,"contains : "+deviceAdd+" count: "+count);
                deviceFailCount.put(deviceAdd, count);
            }
        }
    }

    private void clearDeviceFailCount() {
        Log.d(TAG,"clearDeviceFailCount()");
        deviceFailCount.clear();
    }

    /**
     * Returns 0 for an unknown address and for a missing peripheral as well as for no failures.
     */
    public int getDeviceFailCount(){
        Log.d(TAG,"getDeviceFailCount()");
        Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        if(p != null){
            String deviceAdd = p.getAddress();
            if(deviceAdd != null && deviceFailCount.containsKey(deviceAdd)){
                return deviceFailCount.get(deviceAdd);
            }
        }
        return 0;
    }

    /**
     * Removes the upper-case suffix " OAD", with its leading space, from the active peripheral's
     * name and saves it: "Watch OAD" becomes "Watch". The test ignores case but the removal does
     * not, so "Watch oad" is saved unchanged.
     */
    private void updatePeripheralName(){
        Log.d(TAG,"updatePeripheralName()");
        PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        Peripheral p = pAccess.getActivePeripheral();
        if(p != null) {
            Log.d(TAG,"peri : "+p.getAddress()+" name : "+p.getName());
        }
        if(p != null && p.getName() != null) {
            try{
                if(p.getName().toLowerCase().contains("oad")) {
                    p.setName(p.getName().replace(" " + "oad".toUpperCase(), ""));
                    pAccess.updatePeripheral(p);
                }
                Log.d(TAG,"in try, peri : "+p.getAddress()+" name : "+p.getName());
            }catch (Exception e){
                Log.e(TAG,"exception in updating name of peripheral");
            }

        }
    }

    /**
     * Offline handling for Nordic checks. From idle or waiting-for-internet, parts already
     * downloaded are offered, and a watch in OAD mode with none raises the no-network error.
     * During an active or failed session the pending parts are resumed.
     */
    private void handleNordicServerAccessError() {
        Log.d(TAG, "handleNordicServerAccessError()");
        if (mState == CDEnums.CDOADState.OAD_IDLE ||
                mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET) {
            if(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
            } else if (mBluetoothService.isWatchInOADMode()){
                Log.d(TAG, "Watch in OAD, internet connection unstable.");
                updateState(CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET);
                mServiceModel.onErrorTriggered(new CDErrorObject(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK, null));
            }
        } else if (mState == CDEnums.CDOADState.OAD_ERROR ||
                mState == CDEnums.CDOADState.OAD_DOWNLOAD_STARTING ||
                mState == CDEnums.CDOADState.OAD_DOWNLOADING) {
            resumeDownload();
        }
    }

    /**
     * Fetches the DFU version list on a background task. Two timers run: the 45 s internet timer
     * and the 20 s DFU internet timer, whose earlier timeout treats the fetch as offline.
     * onPostExecute stops both.
     */
    private void checkNordicXML() {
        Log.d(TAG, "checkNordicXML()");
        if (!isNetworkConnected()) {
            Log.d(TAG, "No network connection");
            handleNordicServerAccessError();
        } else {
            // Set before the task starts, so onPostExecute acts on the result.
            mOADServiceRequestInProgress = true;
            Log.d(TAG, "mOADServiceRequestInProgress: " + mOADServiceRequestInProgress);
            startInternetConnTimer();
            startDFUInternetTimer();
            DownloadXMLTask task = new DownloadXMLTask();
            task.execute("https://firmware-host.example/updates/firmware-release-v4.xml");
        }
    }

    /**
     * Legacy version check. Offline, an earlier downloaded image is used only if it matches the
     * current PnP id and is newer than the watch's subminor version; otherwise the access-error
     * path runs. Online, the version list is fetched.
     */
    private void checkXML() {
        Log.d(TAG, "checkXML()");
        if (!isNetworkConnected()) {
            Log.d(TAG, "No network connection");
            OADTrack mOadTrack = OADTrack.getInstance();
            Log.d(TAG,"pnp : "+mOadTrack.getPnpId()+" mpnp : "+mPnpId+" firmware : "+mOadTrack.getFirmware()+" dstate: "+mOadTrack.getDownloadStatus());
            if (checkPnpID(mOadTrack) && mOadTrack.getFirmware() != 0 && mOadTrack.getDownloadStatus() && mPnpId != null && mXMLFirmware != null) {
                // checking firmware version is greater than from current
                DeviceInfo deviceInfo = DeviceInfo.getInstance();
                Log.d(TAG, "getFirm: "+mOadTrack.getFirmware()+" dev : "+deviceInfo.getSoftwareRevisionSubminor());
                // Firmware numbers are compared as plain integers; for example 15 against a watch
                // subminor of 12 goes ahead.
                if (mOadTrack.getFirmware() > deviceInfo.getSoftwareRevisionSubminor()) {
                    mOADServiceRequestInProgress = true;
                    updateFromDownloadStatus();
                } else {
                    handleServerAccessError();
                }
            } else {
                handleServerAccessError();
            }
        } else {
            mOADServiceRequestInProgress = true;
            Log.d(TAG, "mOADServiceRequestInProgress: " + mOADServiceRequestInProgress);
            startInternetConnTimer();
            DownloadXMLTask task = new DownloadXMLTask();
            task.execute("https://firmware-host.example/firmware/firmware-android-release-v1.xml");
        }

    }

    /**
     * True only when mPnpId is set and equals the track's id exactly. A fresh track holds an empty
     * id, so it never matches a real one.
     */
    private boolean checkPnpID(OADTrack mOadTrack) {
        Log.d(TAG, "mpnp : " + mPnpId + " mOadTrack : " + mOadTrack + " ppnp : " + mOadTrack.getPnpId());
        if((mPnpId != null  && mOadTrack != null)){
            if(!mOadTrack.getPnpId().equals(mPnpId))
                return false;
            else
                return true;
        }
        return false;
    }


    private boolean checkNordicPnpId(DFUTrack dfuTrack) {
        Log.d(TAG, "checkNordicPnpId()");
        if((mPnpId != null  && dfuTrack != null)){
            if(!dfuTrack.getPnpId().equals(mPnpId)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Downloads the OAD image when online. Offline, the same fallback as checkXML decides whether
     * an earlier image can be used.
     */
    private void downloadBinary(String path) {
        Log.d(TAG,"downloadBinary()");
        if (!isNetworkConnected()) {
            Log.d(TAG, "No network connection");
            OADTrack mOadTrack = OADTrack.getInstance();
            if (checkPnpID(mOadTrack) && mOadTrack.getFirmware() != 0 && mOadTrack.getDownloadStatus()) {
                // checking firmware version is greater than from current
                DeviceInfo deviceInfo = DeviceInfo.getInstance();
                if (mOadTrack.getFirmware() > deviceInfo.getSoftwareRevisionSubminor()) {
                    updateFromDownloadStatus();
                } else {
                    handleServerAccessError();
                }
            } else {
                handleServerAccessError();
            }
        } else {
            Log.d(TAG, "downloading path : "+path);
            startInternetConnTimer();
            DownloadBinTask task = new DownloadBinTask();
            task.execute(path);
        }
    }

    /**
     * Connected means an active network exists and reports isConnected; no active network counts
     * as offline.
     */
    private boolean isNetworkConnected() {
        Log.d(TAG, "isNetworkConnected()");
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            Log.d(TAG, "network available");
            return true;
        } else {
            Log.d(TAG, "network not available");
            return false;
        }
    }

    // Result "1" means success, "2" means failure
    private class DownloadXMLTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Runs on the AsyncTask's background thread. The response stream is also stored in
            // inputStream so the internet timeout can close it.
            Log.d(TAG, "DownloadXMLTask doInBackground");
            InputStream in = null;
            try {

                Log.d(TAG, "Download XML file: " + urls[0]);
                URL url = new URL(Util.serverUrl(urls[0]));
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                in = inputStream = urlConnection.getInputStream();
                // Legacy devices yield "1" once the stream opens, even when their id is missing,
                // and onPostExecute tests mXMLFirmware for that case. Nordic devices yield "2"
                // when no entry matches the track's id.
                if (!mBluetoothService.isNordicDeviceConnected()) {
                    parseXML(in);
                    return "1";
                } else {
                    if (in == null) {
                        return "2";
                    }
                    else {
                        if (parseNordicXML(in)) {
                            return "1";
                        } else {
                            return "2";
                        }

                    }
                }
            } catch (FileNotFoundException e) {
                // A missing list and any other exception fall through to the final "2", and the
                // finally block closes the stream first.
                Log.w(TAG, "XML file not found");
            } catch (Exception e) {
                e.printStackTrace();
                }
            finally {
                Log.d(TAG, "DownloadXMLTask finally");
                try {
                    if (in != null) {
                        in.close();
                        inputStream = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return "2";

        }
        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. Both internet timers stop first, so a late timeout cannot
            // report a failure for a fetch that already ended.
            Log.d(TAG, "DownloadXMLTask onPostExecute");
            stopInternetConnTimer();
            stopDFUInternetTimer();
            // Nordic devices go to the zip decision, or to the offline handler on failure; the
            // legacy steps below are skipped.
            if (mBluetoothService.isNordicDeviceConnected()) {
                if ("2".equals(result)) {
                    handleNordicServerAccessError();
                } else {
                    // Without the pending request flag, for example after resetOadExceptFile
                    // cleared it, the result is dropped.
                    if (mOADServiceRequestInProgress) {
                        DeviceInfo deviceInfo = DeviceInfo.getInstance();
                        validateAndDownloadNordicZip(deviceInfo);
                    }
                }
                return;
            }
            OADTrack mOadTrack = OADTrack.getInstance();
            //Handle XML not downloading
            if("2".equals(result) || mXMLFirmware == null) {
                // A failed fetch or an unlisted id falls back to an earlier downloaded image for
                // the same id, else to the access-error path.
                Log.d(TAG,"ASYNC_TASK_FAIL? "+"2".equals(result)+" mXMLFirmware == null? "+(mXMLFirmware == null));
                //If previous downloaded file is available
                if (checkPnpID(mOadTrack) && mOadTrack.getDownloadStatus()) {
                    updateFromDownloadStatus();
                } else {
                    mOadTrack.setDownloadStatus(false);
                    handleServerAccessError();
                }
                return;
            } else {
                Log.d(TAG,"mOADServiceRequestInProgress is "+mOADServiceRequestInProgress);
                if (mOADServiceRequestInProgress) {
                    DeviceInfo deviceInfo = DeviceInfo.getInstance();

                    //for hardware version 1
                    //if FW is older than 01_02_0010 we can not do OAD
                    if(deviceInfo.getHardwareRevisionMajor() == 1) {
                        // Hardware major 1 stops here when the software minor is below 2 or the
                        // subminor below 10; for example minor 2 with subminor 12 goes on.
                        Log.d(TAG,"HW V1. If FW is older than 01_02_0010 we can not do OAD");
                        if (deviceInfo.getSoftwareRevisionMinor() < 2 || deviceInfo.getSoftwareRevisionSubminor() < 10) {
                            Log.d(TAG, "software revision is "+deviceInfo.getSoftwareRevisionMinor()+" return");
                            return;
                        }
                    }

                    // Characters from index 6 on are the firmware number: "01_02_0015" gives
                    // "0015" and so 15.
                    int XMLFirmwareSubminor = Integer.parseInt(mXMLFirmware.substring(6));
                    // A new id or firmware number records the new target and deletes the old
                    // image, so the download below starts clean.
                    if(!checkPnpID(mOadTrack) || mOadTrack.getFirmware() != XMLFirmwareSubminor) {
                        Log.d(TAG,"pnp OR firmware doesn't match");
                        //saving information regarding xml downloaded
                        mOadTrack.setPnpId(mPnpId);
                        mOadTrack.setFirmware(XMLFirmwareSubminor);
                        mOadTrack.setDownloadStatus(false);

                        // deleting previous bin file
                        if (mBluetoothService.isNordicDeviceConnected()) {
                            deleteNordicExtractedFiles();
                        } else {
                            mContext.deleteFile("oad_temp_bin_file");
                        }
                    }
                    // The same target is already downloaded, so it is only used if it is newer
                    // than the watch.
                    if (mOadTrack.getFirmware() == XMLFirmwareSubminor && mOadTrack.getDownloadStatus()) {
                        Log.d(TAG,"firmware same, already downloaded");
                        if (XMLFirmwareSubminor > deviceInfo.getSoftwareRevisionSubminor()) {
                            updateFromDownloadStatus();
                        }
                        return;
                    }
                    // checkDownloadbin downloads in OAD mode, or when the number is newer than the
                    // watch's.
                    checkDownloadbin(XMLFirmwareSubminor);
                }
            }
        }
    }

    /**
     * First "_" field as an int: "01_234_212" gives 1. There is no catch, so a null string or
     * non-numeric field throws to the caller.
     */
    private int getMajorVersionFromEpromVersion(String epromVersion) {
        Log.d(TAG, "getMajorVersionFromEpromVersion()");
        return Integer.parseInt(epromVersion.split("_")[0]);
    }

    /**
     * getEpromVersion drops the first five characters of the hardware revision, so hardware
     * "0001_01_234_212" gives "01_234_212", and this returns fields 0 and 1 joined: "01_234".
     */
    private String getFlashFontVersion(String epromVersion) {
        Log.d(TAG, "getFlashFontVersion()");
        return epromVersion.split("_")[0] + "_" + epromVersion.split("_")[1];
    }

    /**
     * Fields 0 and 2: "01_234_212" gives "01_212".
     */
    private String getEpromFlashVersion(String epromVersion) {
        Log.d(TAG, "getEpromFlashVersion()");
        return epromVersion.split("_")[0] + "_" + epromVersion.split("_")[2];
    }

    /**
     * Null unless the revision is well formed; otherwise its first field.
     */
    private String getMajorHardwareVersion(String hardwareRevision) {
        Log.d(TAG, "getMajorHardwareVersion()");
        String majorHWVersion = null;
        if (isValidHardwareRevisionFormat(hardwareRevision)) {
            majorHWVersion = hardwareRevision.split("_")[0];
        }
        return majorHWVersion;
    }

    /**
     * Needs 15 characters split by "_" into fields of 4, 2, 2 and 4, such as "0001_01_02_0003".
     * The characters themselves are not checked.
     */
    private boolean isValidFirmwareRevisionFormat(String firmwareRevisionFormat) {
        Log.d(TAG, "isValidFirmwareRevisionFormat()");
        final String FIRMWARE_REVISION_FORMAT = "AAAA_BB_CC_DDDD";
        if (firmwareRevisionFormat == null) {
            Log.d(TAG, "firmwareRevisionFormat is null");
            return false;
        }
        if (FIRMWARE_REVISION_FORMAT.length() == firmwareRevisionFormat.length()) {
            String[] splitedVersion = firmwareRevisionFormat.split("_");
            if(splitedVersion != null && splitedVersion.length == 4
                    && splitedVersion[0].length() == 4 && splitedVersion[1].length() == 2
                    && splitedVersion[2].length() == 2 && splitedVersion[3].length() == 4) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Needs 10 characters in fields of 2, 2 and 4, such as "03_01_0012".
     */
    private boolean isValidSoftwareRevisionFormat(String softwareRevisionFormat) {
        Log.d(TAG, "isValidSoftwareRevisionFormat()");
        final String SOFTWARE_REVISION_FORMAT = "EE_XX_FFFF";
        if (softwareRevisionFormat == null) {
            Log.d(TAG, "softwareRevisionFormat is null");
            return false;
        }
        if (SOFTWARE_REVISION_FORMAT.length() == softwareRevisionFormat.length()) {

            String[] splitedVersion = softwareRevisionFormat.split("_");
            if(splitedVersion != null && splitedVersion.length == 3
                    && splitedVersion[0].length() == 2 && splitedVersion[1].length() == 2
                    && splitedVersion[2].length() == 4) {
                return true;
            }
            return false;
        } else {
            return false;
        }

    }

    /**
     * Needs 15 characters in fields of 4, 2, 3 and 3, such as "0001_01_234_212".
     */
    private boolean isValidHardwareRevisionFormat(String hardwareRevisionFormat) {
        Log.d(TAG, "isValidHardwareRevisionFormat()");
        final String HARDWARE_REVISION_FORMAT = "GGGG_XX_HHH_III";
        if (hardwareRevisionFormat == null) {
            Log.d(TAG, "hardwareRevisionFormat is null");
            return false;
        }
        if (HARDWARE_REVISION_FORMAT.length() == hardwareRevisionFormat.length()) {
            String[] splitedVersion = hardwareRevisionFormat.split("_");
            if(splitedVersion != null && splitedVersion.length == 4
                    && splitedVersion[0].length() == 4 && splitedVersion[1].length() == 2
                    && splitedVersion[2].length() == 3 && splitedVersion[3].length() == 3) {
                return true;
            }

            return false;
        } else {
            return false;
        }


    }

    /**
     * First field of the firmware revision: "00A8_01_02_0003" gives "00A8". split never yields a
     * null element, so only a null revision returns null.
     */
    private String getSoftDeviceVersion(String firmwareRevision) {
        Log.d(TAG, "getSoftDeviceVersion()");
    	if(firmwareRevision != null && firmwareRevision.split("_")[0] != null) {
    		return firmwareRevision.split("_")[0];
    	}
    	return null;
    }
    
    /**
     * Everything after the first five characters: "00A8_01_02_0003" gives "01_02_0003". A revision
     * shorter than five characters throws.
     */
    private String getBootloaderVersion(String firmwareRevision) {
        Log.d(TAG, "getBootloaderVersion()");
    	if(firmwareRevision != null && firmwareRevision.substring(5) != null){
            Log.d(TAG, "Bootloader version : "+firmwareRevision.substring(5));
    		return firmwareRevision.substring(5);
    	}
    	return null;
    }
    
    /**
     * Everything after the first five characters of the hardware revision; a null or empty
     * revision returns null.
     */
    private String getEpromVersion(String hardwareRevision) {
        Log.d(TAG, "getEpromVersion()");
    	if(hardwareRevision != null && hardwareRevision.length() != 0 && hardwareRevision.substring(5) != null) {
            Log.d(TAG, "Eprom version :"+hardwareRevision.substring(5));
    		return hardwareRevision.substring(5);
    	}
    	return null;
    }
    
    /** The device's bootloader against the server's: major, then minor, then configuration number. */
    private boolean isBootloaderCurrent(String firmwareRevision) {
        // Device "01_02_0003" against server "01_02_0005": majors and minors are equal and 3 >= 5
        // fails, so the bootloader is not current.
        DFUTrack.BootloaderUpdateInfo bootloader = mDfuTrack.getBootloaderUpdateInfo();
        String device = getBootloaderVersion(firmwareRevision);
        String server = bootloader.getVersion();
        if (bootloader.getMajorNumber(device) != bootloader.getMajorNumber(server)) {
            return bootloader.getMajorNumber(device) > bootloader.getMajorNumber(server);
        }
        if (bootloader.getMinorNumber(device) != bootloader.getMinorNumber(server)) {
            return bootloader.getMinorNumber(device) > bootloader.getMinorNumber(server);
        }
        return bootloader.getConfigurationNumber(device) >= bootloader.getConfigurationNumber(server);
    }

    /**
     * The whole software revision is the application version, returned as it is.
     */
    private String getApplicationVersion(String softwareRevision) {
        Log.d(TAG, "getApplicationVersion() " + softwareRevision);
        if(softwareRevision != null){
            return softwareRevision;
        }
        return null;
    }


    /**
     * Checks that the firmware, software and hardware revisions of the device are well formed
     *
     * @return
     */
    private boolean isValidDeviceInfo() {
        // Returns false when there is no DeviceInfo instance. Returns true only when all three
        // revisions pass their format checks.
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        if (deviceInfo == null) {
            return false;
        }
        String firmwareRevision = deviceInfo.getFirmwareRevision();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();
        if (isValidFirmwareRevisionFormat(firmwareRevision) && isValidSoftwareRevisionFormat(softwareRevision)
                && isValidHardwareRevisionFormat(hardwareRevision)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the bootloader, application, eprom and flash font are all present in the
     * product. The soft device is not consulted.
     */
    private boolean isEpromAvailableInProduct() {
        boolean isEpromAvailableInProduct = false;

        Log.d(TAG, "Is Bootloader available: " + mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct());
        Log.d(TAG, "Is Application available: " + mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct());
        Log.d(TAG, "Is Eprom available: " + mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct());
        Log.d(TAG, "Is Flash Font update available: " + mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct());

        if (mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct() &&
                mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct() &&
                mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct() &&
                mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct())
            isEpromAvailableInProduct = true;
        return isEpromAvailableInProduct;
    }

    /**
     * Needs the bootloader, application and soft device. It is only reached when the eprom check
     * fails.
     */
    private boolean isAppAvailableInProduct() {
        boolean isAppAvailableInProduct = false;

        if (mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct() &&
                mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct() &&
                mDfuTrack.getSoftDeviceUpdateInfo().isSoftAvailableInProduct())
            isAppAvailableInProduct = true;
        return isAppAvailableInProduct;
    }


    /**
     * Entry point for Nordic DFU
     *
     * @param deviceInfo
     */
    private void validateAndDownloadNordicZip(DeviceInfo deviceInfo) {
        Log.d(TAG, "validateAndDownloadNordicZip()");

        // Set by any branch that marks a part; only the final dispatch reads it.
        boolean isUpdateAvailbale = false;
        // mPnpId is refreshed from the track on every call, before any download path uses it.
        mPnpId = mDfuTrack.getPnpId();
        // Without device info there is nothing to compare against, so every part in the product is
        // marked and downloaded.
        if (deviceInfo == null) {
            Log.d(TAG, "Device Info not found. Downloading all the latest software versions.");
            downloadAllSoftware(mPnpId);
            downloadZipForNordic();
            return;
        }

        String firmwareRevision = deviceInfo.getFirmwareRevision();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        Log.d(TAG, "FirmwareRevision :" + firmwareRevision);
        Log.d(TAG, "SoftwareRevision :" + softwareRevision);
        Log.d(TAG, "HardwareRevision :" + hardwareRevision);

        // The eprom path is tried first. A product that has all five parts therefore never reaches
        // the app-only path.
        if (isEpromAvailableInProduct()) {
            Log.d(TAG, "[NEW_DFU]" + isEpromAvailableInProduct());
            // Revision formats are checked before any version is taken out of them, because the
            // getters below parse these strings.
            if (!isValidFirmwareRevisionFormat(firmwareRevision) || !isValidSoftwareRevisionFormat(softwareRevision) || !isValidHardwareRevisionFormat(hardwareRevision)) {
                downloadAllSoftware(mPnpId);
                downloadZipForNordic();
                Log.d(TAG, "Firmware revision are invalid. Downloading all the latest software versions.");
                return;
            }
            // With hardware "0001_01_234_212" the flash font version is "01_234" and the eeprom
            // flash version "01_212".
            String flashFontVersion = getFlashFontVersion(getEpromVersion(hardwareRevision));
            String epromFlashVersion = getEpromFlashVersion(getEpromVersion(hardwareRevision));
            Log.d(TAG, "FlashFontVersion  :" + flashFontVersion);
            Log.d(TAG, "epromFlashVersion :" + epromFlashVersion);
            Log.d(TAG, "Bootloader XML version : " + mDfuTrack.getBootloaderUpdateInfo().getVersion());

            // If any device sub-version cannot be parsed, nothing can be compared, so every part
            // is downloaded.
            if (!mDfuTrack.getAppUpdateInfo().isValidVersionFormat(getApplicationVersion(softwareRevision)) ||
                    !mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(getBootloaderVersion(firmwareRevision)) ||
                    !mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(getSoftDeviceVersion(firmwareRevision)) ||
                    !mDfuTrack.getEpromUpdateInfo().isValidVersionFormat(epromFlashVersion) ||
                    !mDfuTrack.getFlashFontUpdateInfo().isValidVersionFormat(flashFontVersion)) {
                downloadAllSoftware(mPnpId);
                downloadZipForNordic();
                Log.d(TAG, "Firmware revision are invalid. Downloading all the latest software versions.");
                return;
            }

            // A malformed server version stops the check with nothing marked. A malformed device
            // version, by contrast, leads to a full download.
            if (!mDfuTrack.getAppUpdateInfo().isValidVersionFormat(mDfuTrack.getAppUpdateInfo().getVersion()) ||
                    (mDfuTrack.getSoftDeviceUpdateInfo().getVersion() != null && !mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(mDfuTrack.getSoftDeviceUpdateInfo().getVersion())) ||
                    !mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(mDfuTrack.getBootloaderUpdateInfo().getVersion()) ||
                    !mDfuTrack.getFlashFontUpdateInfo().isValidVersionFormat(mDfuTrack.getFlashFontUpdateInfo().getVersion())) {
                Log.d(TAG, "Version format mis-match in server xml.");
                return;
            }

            // The soft device is compared by major number only. A difference in either direction
            // forces a full download of every part in the product.
            if (mDfuTrack.getSoftDeviceUpdateInfo().getVersion() != null && !mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(getSoftDeviceVersion(firmwareRevision)).equals(mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(mDfuTrack.getSoftDeviceUpdateInfo().getVersion()))) {
                Log.d(TAG, "Softdevice update is available.");
                downloadAllSoftware(mPnpId);
                downloadZipForNordic();
                return;
            }


            // The bootloader counts as current only when the device version is at least the
            // server's, compared by major, then minor, then configuration number. For example,
            // device 2.0.5 against server 1.3.0 counts as current.
            if (isBootloaderCurrent(firmwareRevision)) {


                //check if bootloader mode and keep firmware updates
                if (mBluetoothService.isWatchInOADMode()) {
                    Log.d(TAG, "Device is in bootloader mode and bootlaoder update is not available. Downloading App and Eprom");

                    // Finished flags skip parts already written in this session, so a watch that
                    // reconnects in OAD mode between parts is not sent them again.
                    if (!mDfuTrack.isTempIsBootloaderUpdateFinished()) {
                        setBootloaderUpdateAvailable(mPnpId);
                    }

                    if (!mDfuTrack.isTempIsApplicationUpdateFinishesd()) {
                        setApplicationUpdateAvailable(mPnpId);
                    }
                    if (!mDfuTrack.isTempIsFlashFontUpdateFinished()) {
                        setFlashFontUpdateAvailable(mPnpId);
                    }
                    if (!mDfuTrack.isTempIsEpromUpdateFinished()) {
                        checkEpromVersionForUpdate(epromFlashVersion);
                    }


                    // In OAD mode the download starts at once, without the flash font, eeprom and
                    // app comparisons below.
                    downloadZipForNordic();
                    return;
                }

            } else {
                // else update bootloader
                if (mBluetoothService.isWatchInOADMode()) {
                    Log.d(TAG, "Bootloader update received while device is in DFU mode");

                    // A newer bootloader in OAD mode marks every part; checkEpromVersionForUpdate
                    // marks eeprom and app only when its language rules allow.
                    setBootloaderUpdateAvailable(mPnpId);
                    setApplicationUpdateAvailable(mPnpId);
                    checkEpromVersionForUpdate(epromFlashVersion);
                    setFlashFontUpdateAvailable(mPnpId);

                    downloadZipForNordic();

                    return;
                }
                // Outside OAD mode, a bootloader update always brings the application with it.
                isUpdateAvailbale = true;
                setBootloaderUpdateAvailable(mPnpId);
                setApplicationUpdateAvailable(mPnpId);


            }

            //check for flash font version updates
            if (mDfuTrack.getFlashFontUpdateInfo().getLanguageCode(flashFontVersion) >= mDfuTrack.getFlashFontUpdateInfo().getLanguageCode(mDfuTrack.getFlashFontUpdateInfo().getVersion()) &&
                    mDfuTrack.getFlashFontUpdateInfo().getMajorNumber(mDfuTrack.getFlashFontUpdateInfo().getVersion()) <= mDfuTrack.getFlashFontUpdateInfo().getMajorNumber(flashFontVersion) &&
                    mDfuTrack.getFlashFontUpdateInfo().getMinorNumber(mDfuTrack.getFlashFontUpdateInfo().getVersion()) <= mDfuTrack.getFlashFontUpdateInfo().getMinorNumber(flashFontVersion)) {
                // No flash font update when the device's language code and its major and minor
                // digits are each at least the server's. Device "01_234" against server "01_233":
                // 2 >= 2, 3 >= 3 and 4 >= 3, so nothing is marked.
                Log.d(TAG, "EPROM flash update not found");
            } else {
                Log.d(TAG, "Flash Font update is available...");
                setFlashFontUpdateAvailable(mPnpId);
                isUpdateAvailbale = true;
            }

            //checking eprom update;
            Log.d(TAG, "Eprom flash version :" + mDfuTrack.getEpromUpdateInfo().getLanguageCode(epromFlashVersion));
            // Only here does the result of the eprom check count toward isUpdateAvailbale. The OAD
            // paths call it and ignore the return.
            if (checkEpromVersionForUpdate(epromFlashVersion)) {
                isUpdateAvailbale = true;
            }


            // The app needs an update when its major or configuration number is lower than the
            // server's. The minor number is not compared here; it is matched against the eprom
            // major number below.
            if (mDfuTrack.getAppUpdateInfo().getMajorNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getMajorNumber(mDfuTrack.getAppUpdateInfo().getVersion()) ||
                    mDfuTrack.getAppUpdateInfo().getConfigurationNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getConfigurationNumber(mDfuTrack.getAppUpdateInfo().getVersion())) {

                // Device "03_01_0012" against server "03_02_0010": 3 < 3 and 12 < 10 both fail, so
                // this branch marks nothing.
                setApplicationUpdateAvailable(mPnpId);
                isUpdateAvailbale = true;
            }

            // The application minor number must equal the major number taken from the eprom
            // version. On a mismatch the app is marked again, unless a bootloader update is
            // already marked, since that path marked the app as well.
            if (mDfuTrack.getAppUpdateInfo().getMinorNumber(getApplicationVersion(softwareRevision)) != getMajorVersionFromEpromVersion(getEpromVersion(hardwareRevision))) {
                // With hardware "0001_01_234_212" the eprom major is 1, which matches the app
                // minor of 1 in "03_01_0012", so this branch is skipped.
                Log.d(TAG, "Application minor number and eprom major number mismatch.");
                if (mDfuTrack.getBootloaderUpdateInfo().isIsUpdateAvailable()) {
                    isUpdateAvailbale = true;
                } else {
                    setApplicationUpdateAvailable(mPnpId);
                    isUpdateAvailbale = true;
                }

            }

            Log.d(TAG, "Valid format of all software.");
            // A download starts only when the software list reports updates and this pass flagged
            // one. If the list has zips but this pass found nothing, an earlier DFU was left
            // unfinished: the state goes back to idle and the track is reset. When the last state
            // was OAD_ERROR, the Bluetooth service is told first.
            if (isUpdateFoundInSoftwares(mDfuTrack.getSoftwareLists())) {
                if (isUpdateAvailbale) {


                    downloadZipForNordic();
                } else {
                    if (getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                        Log.d(TAG, "Connected after DFU failed in Recovery mode. Reset DfuTrack");
                        if (mState == CDEnums.CDOADState.OAD_ERROR) {
                            mBluetoothService.changeAddAfterDfu(true);
                        }
                        updateState(CDEnums.CDOADState.OAD_IDLE);
                        resetDFUTrack();
                    } else {
                        Log.d(TAG, "No updates remaining.");
                    }

                    Log.d(TAG, "DIS version and XML version matching. No need to update.");
                }
            } else {
                Log.d(TAG, "No update available in software...");
                // When nothing is flagged in the list but the last state was OAD_ERROR, the
                // interrupted download is resumed rather than restarted.
                if (mState == CDEnums.CDOADState.OAD_ERROR) {
                    Log.d(TAG, "But previous state was OAD_ERROR");

                    resumeDownload();
                }
            }

        } else if (isAppAvailableInProduct()) {
            // App-only products follow the same order without the flash font and eeprom checks.
            Log.d(TAG, "[NEW_DFU]isAppAvailableInProduct()");
            if (!isValidFirmwareRevisionFormat(firmwareRevision) || !isValidSoftwareRevisionFormat(softwareRevision) || !isValidHardwareRevisionFormat(hardwareRevision)) {
                downloadAllSoftware(mPnpId);
                downloadZipForNordic();
                Log.d(TAG, "Firmware revision are invalid. Downloading all the latest software versions.");
                return;
            }

            // Unlike the eprom branch, malformed device sub-versions do not force a full download
            // here; this test stops only when the device versions are well formed and a server
            // version is not.
            if (mDfuTrack.getAppUpdateInfo().isValidVersionFormat(getApplicationVersion(softwareRevision)) &&
                    mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(getBootloaderVersion(firmwareRevision)) &&
                    mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(getSoftDeviceVersion(firmwareRevision)) &&
                    (!mDfuTrack.getAppUpdateInfo().isValidVersionFormat(mDfuTrack.getAppUpdateInfo().getVersion()) ||
                            !mDfuTrack.getSoftDeviceUpdateInfo().isValidVersionFormat(mDfuTrack.getSoftDeviceUpdateInfo().getVersion()) ||
                            !mDfuTrack.getBootloaderUpdateInfo().isValidVersionFormat(mDfuTrack.getBootloaderUpdateInfo().getVersion()))) {
                Log.d(TAG, "Version format mis-match in server xml.");
                return;
            }

            if (!mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(getSoftDeviceVersion(firmwareRevision)).equals(mDfuTrack.getSoftDeviceUpdateInfo().getMajorNumberForSD(mDfuTrack.getSoftDeviceUpdateInfo().getVersion()))) {
                Log.d(TAG, "Softdevice update is available.");
                downloadAllSoftware(mPnpId);
                downloadZipForNordic();
                return;
            }


            if (isBootloaderCurrent(firmwareRevision)) {


                //check if bootloader mode and keep firmware updates
                if (mBluetoothService.isWatchInOADMode()) {
                    Log.d(TAG, "Device is in bootloader mode and bootlaoder update is not available. Downloading App");

                    if (!mDfuTrack.isTempIsApplicationUpdateFinishesd()) {
                        setApplicationUpdateAvailable(mPnpId);
                    }


                    if (!mDfuTrack.isTempIsBootloaderUpdateFinished()) {
                        setBootloaderUpdateAvailable(mPnpId);
                    }

                    downloadZipForNordic();
                    return;
                }

            } else {
                // else update bootloader
                if (mBluetoothService.isWatchInOADMode()) {
                    Log.d(TAG, "Bootloader update received while device is in DFU mode");

                    setBootloaderUpdateAvailable(mPnpId);
                    setApplicationUpdateAvailable(mPnpId);

                    downloadZipForNordic();
                    return;
                }

                isUpdateAvailbale = true;
                setBootloaderUpdateAvailable(mPnpId);
                setApplicationUpdateAvailable(mPnpId);


            }


            if (mDfuTrack.getAppUpdateInfo().getMajorNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getMajorNumber(mDfuTrack.getAppUpdateInfo().getVersion()) ||
                    mDfuTrack.getAppUpdateInfo().getConfigurationNumber(getApplicationVersion(softwareRevision)) < mDfuTrack.getAppUpdateInfo().getConfigurationNumber(mDfuTrack.getAppUpdateInfo().getVersion())) {

                setApplicationUpdateAvailable(mPnpId);
                isUpdateAvailbale = true;
            }

            Log.d(TAG, "Valid versions for all software...");

            if (isUpdateFoundInSoftwares(mDfuTrack.getSoftwareLists())) {
                if (isUpdateAvailbale) {
                    downloadZipForNordic();
                } else {
                    if (getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                        Log.d(TAG, "Connected after DFU failed in Recovery mode. Reset DfuTrack");
                        if (mState == CDEnums.CDOADState.OAD_ERROR) {
                            mBluetoothService.changeAddAfterDfu(true);
                        }
                        updateState(CDEnums.CDOADState.OAD_IDLE);
                        resetDFUTrack();
                    } else {
                        Log.d(TAG, "No updates remaining.");
                    }

                    Log.d(TAG, "DIS version and XML version matching. No need to update.");
                }
            } else {
                Log.d(TAG, "No update available in software...");
                if (mState == CDEnums.CDOADState.OAD_ERROR) {
                    Log.d(TAG, "But previous state was OAD_ERROR");

                    resumeDownload();
                }
            }

        } else {
            // Neither set of parts is listed for this product, so nothing is marked or downloaded.
            Log.d(TAG, "invalid xml parsed.");
        }


    }

    /**
     * Download All software
     *
     * @param pnpId
     */
    private void downloadAllSoftware(String pnpId) {
        this.mPnpId = pnpId;
        // Only the local copy gets the prefix; mPnpId keeps the bare id.
        pnpId = "0x" + pnpId;
        if (mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct() &&
                mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct() &&
                mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct()) {
            String hardwareRevision = DeviceInfo.getInstance().getHardwareRevision();
            String epromFlashVersion = isValidHardwareRevisionFormat(hardwareRevision) ? getEpromFlashVersion(getEpromVersion(hardwareRevision)) : null;
            // A null eprom version skips the eprom check. The eprom is still marked below if it is
            // present in the product.
            if (epromFlashVersion != null) {
                // Must run before the eeprom path below is built: readDFUUpdateXML clears the
                // eeprom version and only checkEpromVersionForUpdate sets it again, so otherwise
                // the file name would end in "null".
                checkEpromVersionForUpdate(epromFlashVersion);
            }
        }
        if (mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct()) {
            mDfuTrack.getBootloaderUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getBootloaderUpdateInfo().setSoftwareDownloadPath("https://updates.example/firmware/" + pnpId + "/" + mDfuTrack.getBootloaderUpdateInfo().getFileName() + ".zip");
        }
        if (mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct()) {
            mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getAppUpdateInfo().setSoftwareDownloadPath("https://updates.example/firmware/" + pnpId + "/" + mDfuTrack.getAppUpdateInfo().getFileName() + ".zip");
        }
        if (mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct()) {
            mDfuTrack.getEpromUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getEpromUpdateInfo().setSoftwareDownloadPath("https://updates.example/firmware/" + pnpId + "/" + mDfuTrack.getEpromUpdateInfo().getFileName() + ".zip");
        }
        if (mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct()) {
            mDfuTrack.getFlashFontUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getFlashFontUpdateInfo().setSoftwareDownloadPath("https://updates.example/firmware/" + pnpId + "/" + mDfuTrack.getFlashFontUpdateInfo().getFileName() + ".zip");
        }
        if (mDfuTrack.getSoftDeviceUpdateInfo().isSoftAvailableInProduct()) {
        }
    }

    /**
     * Compares the EPROM version listed in the update XML with the version reported by the eStap device.
     *
     * @param epromFlashVersion version reported by the device
     * @return true if an EPROM update was marked as available
     */
    private boolean checkEpromVersionForUpdate(String epromFlashVersion) {
        Log.d(TAG, "checkEpromVersionForUpdate()");
        boolean isUpdateAvail = false;
        // The device's language is the first digit after "_" in its eeprom flash version: "01_212"
        // gives 2. An unmapped phone locale gives -1, and then neither branch below runs and
        // nothing is marked.
        int languageCode = mDfuTrack.getEpromUpdateInfo().getLanguageCode(epromFlashVersion);

        //Select the EPROM file according to the user language setting on the phone.
        if (detectCurrentLanguageCode() != -1 && detectCurrentLanguageCode() == languageCode) {
            //In this case the phone and EPROM language match. Now check versions
            if (dfuInfo != null) {
                for (EPROMInfo epromInfo : dfuInfo.getEpromInfo()) {
                    // Language keys are the strings "1" to "4", which readDFUUpdateXML checks
                    // before adding an entry, so parseInt succeeds for every entry.
                    if (Integer.parseInt(epromInfo.getLanguageCode()) == languageCode) {
                        Log.d(TAG, "Device language found....");
                        int MajorXMLNo = mDfuTrack.getEpromUpdateInfo().getMajorNumber(epromInfo.getEpromVersion());
                        int MinorXMLNo = mDfuTrack.getEpromUpdateInfo().getMinorNumber(epromInfo.getEpromVersion());

                        int majorDISno = mDfuTrack.getEpromUpdateInfo().getMajorNumber(epromFlashVersion);
                        int minorDISno = mDfuTrack.getEpromUpdateInfo().getMinorNumber(epromFlashVersion);

                        Log.d(TAG, "MajorXMLNo->" + MajorXMLNo);
                        Log.d(TAG, "MinorXMLNo->" + MinorXMLNo);
                        Log.d(TAG, "majorDISno->" + majorDISno);
                        Log.d(TAG, "minorDISno->" + minorDISno);

                        // Newer means a higher major digit, or an equal major and a higher minor.
                        // Server "01_213" against device "01_212": majors 1 and 1 are equal and 3
                        // > 2, so the update is marked.
                        if (MajorXMLNo > majorDISno || (MajorXMLNo == majorDISno && MinorXMLNo > minorDISno)) {
                            Log.d(TAG, "Eprom update is available.");
                            // The chosen version is stored so getFileName builds the matching zip
                            // name, such as "eeprom_01_213".
                            mDfuTrack.getEpromUpdateInfo().setVersion(epromInfo.getEpromVersion());
                            setEpromUpdateAvailable(mPnpId);
                            // The application is always marked together with the eeprom.
                            setApplicationUpdateAvailable(mPnpId);
                            isUpdateAvail = true;
                        }
                    }
                }
            }
        } else if (detectCurrentLanguageCode() != -1) {
            //Phone and device languages differ. Choose the XML entry matching the phone language
            Log.d(TAG, "Phone language and E-Stap language mismatch");
            if (dfuInfo != null) {
                for (EPROMInfo epromInfo : dfuInfo.getEpromInfo()) {
                    Log.d(TAG, "Current language: " + detectCurrentLanguageCode());
                    Log.d(TAG, "EPROM language: " + Integer.parseInt(epromInfo.getLanguageCode()));
                    // With different languages the phone's entry is taken whatever its version: a
                    // phone on "ja_JP" (2) against device language 1 marks the entry under key
                    // "2".
                    if (Integer.parseInt(epromInfo.getLanguageCode()) == detectCurrentLanguageCode()) {
                        Log.d(TAG, "Found language.");
                        //The XML entry matches the phone language
                        mDfuTrack.getEpromUpdateInfo().setVersion(epromInfo.getEpromVersion());
                        setEpromUpdateAvailable(mPnpId);
                        setApplicationUpdateAvailable(mPnpId);
                        isUpdateAvail = true;
                    }
                }
            }
        }
        return isUpdateAvail;
    }

    /**
     * Marks the eeprom for download and clears its download status so the zip is fetched again.
     * Products without an eeprom are left alone.
     */
    private void setEpromUpdateAvailable(String pnpId) {
        pnpId = "0x" + pnpId;
        if (mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG, "Eprom update found");
            mDfuTrack.getEpromUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getEpromUpdateInfo().setDownloadStatus(false);
            Log.d(TAG, "Eprom download path: " +
                    "https://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getEpromUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getEpromUpdateInfo().setSoftwareDownloadPath(
                    "https://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getEpromUpdateInfo().getFileName() + ".zip");
        }
    }

    /**
     * Same marking for the flash font, whose file name starts with "eeprom_flash_".
     */
    private void setFlashFontUpdateAvailable(String pnpId) {
        pnpId = "0x" + pnpId;
        if (mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG, "Flash Font update found");
            mDfuTrack.getFlashFontUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getFlashFontUpdateInfo().setDownloadStatus(false);
            Log.d(TAG, "Flash Font download path: " +
                    "https://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getFlashFontUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getFlashFontUpdateInfo().setSoftwareDownloadPath(
                    "https://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getFlashFontUpdateInfo().getFileName() + ".zip");
        }
    }

    /**
     * Same marking for the application; its file name comes from the version parseNordicXML
     * stored.
     */
    private void setApplicationUpdateAvailable(String pnpId) {
        pnpId = "0x" + pnpId;
        if (mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG, "Application update found");
            mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getAppUpdateInfo().setDownloadStatus(false);
            Log.d(TAG, "Application download path: " +
                    "https://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getAppUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getAppUpdateInfo().setSoftwareDownloadPath(
                    "https://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getAppUpdateInfo().getFileName() + ".zip");
        }
    }

    /**
     * Same marking for the bootloader.
     */
    private void setBootloaderUpdateAvailable(String pnpId) {
        pnpId = "0x" + pnpId;
        if (mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG, "Bootloader update found");
            mDfuTrack.getBootloaderUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getBootloaderUpdateInfo().setDownloadStatus(false);
            Log.d(TAG, "Bootloader download path: " +
                    "https://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getBootloaderUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getBootloaderUpdateInfo().setSoftwareDownloadPath(
                    "https://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getBootloaderUpdateInfo().getFileName() + ".zip");
        }
    }

    /**
     * Same marking for the soft device.
     */
    private void setSoftDeviceUpdateAvailable(String pnpId) {
        pnpId = "0x" + pnpId;
        if (mDfuTrack.getSoftDeviceUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG, "Softdevice update found");
            mDfuTrack.getSoftDeviceUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getSoftDeviceUpdateInfo().setDownloadStatus(false);
            Log.d(TAG, "Softdevice download path: " +
                    "https://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getSoftDeviceUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getSoftDeviceUpdateInfo().setSoftwareDownloadPath(
                    "https://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getSoftDeviceUpdateInfo().getFileName() + ".zip");
        }
    }

    /**
     * Deletes the bin and dat files named by the manifest flow's entries, when they are set. A
     * failed delete is not reported.
     */
    private void deleteNordicExtractedFiles() {
        Log.d(TAG, "deleteNordicExtractedFiles()");
        if (applicationInfo != null) {
            mContext.deleteFile(applicationInfo.getBinFileName());
            mContext.deleteFile(applicationInfo.getDatFileName());
        }
        if (epromInfo != null) {
            mContext.deleteFile(epromInfo.getBinFileName());
            mContext.deleteFile(epromInfo.getDatFileName());
        }
    }

    /**
     * One PnP entry of the DFU version list: a version string per part plus per-language eeprom
     * versions. readDFUUpdateXML fills one per entry dict.
     */
    private class DFUUpdateXML {
        private String pnpId;

        private String eeprom;
        private String epromFlash;
        private String bootloader;
        private String application;
        private String softdevice;

        /**
         * Per-language entries from the nested eeprom dict; null when the entry has none.
         */
        private List<EPROMInfo> epromInfo;

        public String getPnpId() {
            return pnpId;
        }

        public void setPnpId(String pnpId) {
            this.pnpId = pnpId;
        }

        public String getBootloader() {
            return bootloader;
        }

        public void setBootloader(String bootloader) {
            this.bootloader = bootloader;
        }

        public String getApplication() {
            return application;
        }

        public void setApplication(String application) {
            this.application = application;
        }

        public String getSoftdevice() {
            return softdevice;
        }

        public void setSoftdevice(String softdevice) {
            this.softdevice = softdevice;
        }

        public String getEpromFlash() {
            return epromFlash;
        }

        public void setEpromFlash(String epromFlash) {
            this.epromFlash = epromFlash;
        }

        public List<EPROMInfo> getEpromInfo() {
            return epromInfo;
        }

        public void setEpromInfo(List<EPROMInfo> epromInfo) {
            this.epromInfo = epromInfo;
        }

        public String getEeprom() {
            return eeprom;
        }

        public void setEeprom(String eeprom) {
            this.eeprom = eeprom;
        }

        @Override
        public String toString() {
            return "DFUUpdateXML{" +
                    "pnpId='" + pnpId + '\'' +
                    ", epromInfo=" + epromInfo +
                    ", eeprom='" + eeprom + '\'' +
                    ", epromFlash='" + epromFlash + '\'' +
                    ", bootloader='" + bootloader + '\'' +
                    ", application='" + application + '\'' +
                    ", softdevice='" + softdevice + '\'' +
                    '}';
        }
    }

    /**
     * One language's eeprom version; the language code is the key string, "1" to "4".
     */
    private class EPROMInfo {
        private String languageCode;
        private String epromVersion;

        public String getLanguageCode() {
            return languageCode;
        }

        public EPROMInfo(String languageCode, String epromVersion) {
            this.languageCode = languageCode;
            this.epromVersion = epromVersion;
        }

        public EPROMInfo() {
        }

        public void setLanguageCode(String languageCode) {
            this.languageCode = languageCode;
        }

        public String getEpromVersion() {
            return epromVersion;
        }

        public void setEpromVersion(String epromVersion) {
            this.epromVersion = epromVersion;
        }
    }

    /**
     * Parses the DFU version list and copies the entry whose id equals "0x" plus the track's id
     * into the track: each listed part gets its version and is marked present in the product. If
     * several entries match, each later one overwrites dfuInfo and the versions it lists. Returns
     * false when none match.
     */
    private boolean parseNordicXML(InputStream xmlStream) {
        Log.d(TAG, "parseNordicXML()");
        List<DFUUpdateXML> listDfuUpdateXML = readDFUUpdateXML(xmlStream);
        boolean isPnpMatches = false;
        for (DFUUpdateXML dfuUpdateXML : listDfuUpdateXML) {
            Log.d(TAG, "PNP ID for dfuTrack : " + mDfuTrack.getPnpId());
            Log.d(TAG, "XML READ PNP: " + dfuUpdateXML.getPnpId());
            if (dfuUpdateXML.getPnpId().equals("0x" + mDfuTrack.getPnpId())) {
                isPnpMatches = true;
                dfuInfo = dfuUpdateXML;
                if (null != dfuUpdateXML.getApplication()) {
                    mDfuTrack.getAppUpdateInfo().setVersion(dfuUpdateXML.getApplication());
                    mDfuTrack.getAppUpdateInfo().setSoftAvailableInProduct(true);
                }
                if (null != dfuUpdateXML.getEpromFlash()) {
                    mDfuTrack.getFlashFontUpdateInfo().setVersion(dfuUpdateXML.getEpromFlash());
                    mDfuTrack.getFlashFontUpdateInfo().setSoftAvailableInProduct(true);
                }
                // Only availability is set for the eeprom; checkEpromVersionForUpdate later picks
                // its version from dfuInfo.
                if (null != dfuUpdateXML.getEpromInfo() && dfuUpdateXML.getEpromInfo().size() > 0) {
                    mDfuTrack.getEpromUpdateInfo().setSoftAvailableInProduct(true);
                }
                if (null != dfuUpdateXML.getBootloader()) {
                    mDfuTrack.getBootloaderUpdateInfo().setVersion(dfuUpdateXML.getBootloader());
                    mDfuTrack.getBootloaderUpdateInfo().setSoftAvailableInProduct(true);
                }
                if (null != dfuUpdateXML.getSoftdevice()) {
                    mDfuTrack.getSoftDeviceUpdateInfo().setVersion(dfuUpdateXML.getSoftdevice());
                    mDfuTrack.getSoftDeviceUpdateInfo().setSoftAvailableInProduct(true);
                }

            }
        }

        if (!isPnpMatches) {
            Log.d(TAG, "pnp id doesn't match with device pnpid");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Walks a dict, key and string layout with a pull parser. A key holding "0x" is an entry's PnP
     * id, the dict after it holds a key and string pair for each part, and an eeprom key is
     * followed by a nested dict of language keys. Any exception ends parsing and returns the
     * entries completed so far.
     */
    private List<DFUUpdateXML> readDFUUpdateXML(InputStream xmlStream) {
        Log.d(TAG, "readDFUUpdateXML()");

        List<DFUUpdateXML> listDfuUpdateXML = new ArrayList<DFUUpdateXML>();
        DFUUpdateXML dfuUpdateXML = new DFUUpdateXML();
        String tagValue = null;
        String pnpId = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(xmlStream, null);
            int eventType = xpp.getEventType();
            // Application, eeprom, bootloader and soft device versions are cleared first, so those
            // missing from the new list keep no old value.
            mDfuTrack.getAppUpdateInfo().setVersion(null);
            mDfuTrack.getEpromUpdateInfo().setVersion(null);
            mDfuTrack.getBootloaderUpdateInfo().setVersion(null);
            mDfuTrack.getSoftDeviceUpdateInfo().setVersion(null);


            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (null != xpp.getName()) {
                    Log.d(TAG, "[XMLPARSE]Name: " + xpp.getName());
                    if (xpp.getName().equals("dict")) {
                        Log.d(TAG, "DICTionary found");
                        if (eventType == XmlPullParser.TEXT) {
                            Log.d(TAG, "DICTionary event type found");
                        } else {
                            Log.d(TAG, "DICTionary event type : " + eventType);
                        }
                    }
                    if (null != xpp.getText()) {
                        Log.d(TAG, "[XMLPARSE]Text: " + xpp.getText());
                    }
                }
                Log.d(TAG, "[XMLPARSE]eventType: " + eventType);
                Log.d(TAG, "[XMLPARSE]Depth: " + xpp.getDepth());

                // Entering a dict attaches the id read from the key just before it.
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("dict")) {
                    Log.d(TAG, "Dict found...");
                    if (pnpId != null) {
                        dfuUpdateXML.setPnpId(pnpId);
                    }

                } else if (eventType == XmlPullParser.END_TAG && xpp.getName() != null && xpp.getName().equals("dict")) {
                    // Leaving an entry dict keeps it only if an id was read, then starts a fresh
                    // record. Nested eeprom dicts are consumed by their own loop, so their end
                    // tags never reach this branch.
                    Log.d(TAG, "DICT END FOUND...");
                    if (null != dfuUpdateXML && pnpId != null) {
                        listDfuUpdateXML.add(dfuUpdateXML);
                        Log.d(TAG, "DFU Update XML : " + dfuUpdateXML.toString());
                    }
                    dfuUpdateXML = null;
                    pnpId = null;
                    dfuUpdateXML = new DFUUpdateXML();
                } else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("key")) {
                    // The key's text follows its start tag.
                    eventType = xpp.next();
                    String keyText = xpp.getText();
                    // Any key text containing "0x" is taken as the id of the next entry.
                    if (keyText.contains("0x")) {
                        Log.d(TAG, "Key : " + keyText);
                        pnpId = keyText;
                    }

                    eventType = xpp.next();
                    // A pnpId key overrides the id with the text of the string that follows.
                    if (keyText.equals("pnpId")) {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                                eventType = xpp.next();
                                Log.d(TAG, "PnPid: " + xpp.getText());
                                dfuUpdateXML.setPnpId(xpp.getText());
                                break;
                            }
                            eventType = xpp.next();
                        }
                    } else if (keyText.equals("application")) {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                                eventType = xpp.next();
                                dfuUpdateXML.setApplication(xpp.getText());
                                Log.d(TAG, "application : " + xpp.getText());
                                break;
                            }
                            eventType = xpp.next();
                        }
                    } else if (keyText.equals("eeprom")) {
                        // Skip ahead to the first start tag (or dict) of the eeprom section
                        while (null == xpp.getName() ||
                                eventType != XmlPullParser.START_TAG && !xpp.getName().equals("dict")) {
                            if(xpp.getName() != null){
                                Log.d(TAG, " 1 eventType : " + eventType + " Name: " + xpp.getName());
                            }
                            eventType = xpp.next();
                            if(xpp.getName() != null) {
                                Log.d(TAG, " 2 eventType : " + eventType + " Name: " + xpp.getName());
                            }
                        }
                        // Reads language key and string pairs until the nested dict closes. The
                        // break below leaves the parser on that end tag, and the outer loop's
                        // next() steps past it.
                        while (eventType != XmlPullParser.END_TAG || !xpp.getName().equals("dict")) {
                            Log.d(TAG, "eprom should be available now");
                            List<EPROMInfo> epromInfoList = new ArrayList<>();
                            EPROMInfo epromInfo = new EPROMInfo();
                            for (; eventType != XmlPullParser.END_DOCUMENT; ) {
                                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("key")) {
                                    eventType = xpp.next();
                                    String languageCodeKey = xpp.getText();
                                    // Only language keys "1" to "4" are kept; other keys are
                                    // skipped.
                                    if(languageCodeKey.equals("1") || languageCodeKey.equals("2") ||
                                            languageCodeKey.equals("3") || languageCodeKey.equals("4")){
                                        while (eventType != XmlPullParser.END_DOCUMENT) {
                                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                                                eventType = xpp.next();
                                                epromInfo = new EPROMInfo();
                                                epromInfo.setEpromVersion(xpp.getText());
                                                epromInfo.setLanguageCode(languageCodeKey);
                                                epromInfoList.add(epromInfo);
                                                dfuUpdateXML.setEpromInfo(epromInfoList);
                                                break;
                                            }
                                            eventType = xpp.next();
                                        }
                                    }
                                } else if (eventType == XmlPullParser.END_TAG && xpp.getName().equals("dict")) {
                                    Log.d(TAG, "Eeprom parsing ends, exiting");
                                    break;
                                }
                                eventType = xpp.next();
                            }
                            if (eventType == XmlPullParser.END_TAG && xpp.getName().equals("dict")) {
                                Log.d(TAG, "Eeprom parsing ends, exiting");
                                break;
                            }
                            eventType = xpp.next();
                        }
                    } else if (keyText.equals("eepromflash")) {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                                eventType = xpp.next();
                                dfuUpdateXML.setEpromFlash(xpp.getText());
                                Log.d(TAG, "eepromflash: " + xpp.getText());
                                break;
                            }
                            eventType = xpp.next();
                        }
                    } else if (keyText.equals("bootloader")) {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                                eventType = xpp.next();
                                dfuUpdateXML.setBootloader(xpp.getText());
                                Log.d(TAG, "bootloader : " + xpp.getText());
                                break;
                            }
                            eventType = xpp.next();
                        }
                    } else if (keyText.equals("softdevice")) {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                                eventType = xpp.next();
                                dfuUpdateXML.setSoftdevice(xpp.getText());
                                Log.d(TAG, "softdevice : " + xpp.getText());
                                break;
                            }
                            eventType = xpp.next();
                        }
                    } else {
                        Log.d(TAG, "invalid entry inside key tag found");
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            Log.d(TAG, "XmlPullParserException", e);
        } catch (IOException io) {
            Log.d(TAG, "IOException", io);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "DFU_UpdateXML size: " + listDfuUpdateXML.size());

        return listDfuUpdateXML;
    }


    /**
     * Legacy lookup: finds the first key equal to "0x" plus mPnpId and takes the string after it
     * as mXMLFirmware. For mPnpId "0123" the key must be "0x0123". Keys that do not match still
     * consume their string, and parse errors are only printed.
     */
    private void parseXML(InputStream xmlStream) {
        Log.d(TAG, "parseXML()");
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(xmlStream, null);
            int eventType = xpp.getEventType();

            // Parse until the firmware for mPnpId is found
            mXMLFirmware = null;


            while (mXMLFirmware == null) {
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("key")) {
                    eventType = xpp.next();
                    // This is inside the PNP tag
                    String keyText = xpp.getText();
                    // Now get the firmware associated with this PNPID
                    // Iterate until we get <string> xyz </string>
                    eventType = xpp.next();

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                            eventType = xpp.next();

                            if (keyText.equals("0x" + mPnpId)) {
                                mXMLFirmware = xpp.getText();
                                Log.d(TAG, "mXMLFirmware : " + mXMLFirmware);
                            }
                            // String found
                            break;

                        } else {
                            eventType = xpp.next();
                        }
                    }
                }
                eventType = xpp.next();

            }
            if (mXMLFirmware == null) {
                Log.e(TAG, String.format("From XML file: For PNP ID: %s the SW is: null", mPnpId));
            } else {
                Log.d(TAG, String.format("From XML file: For PNP ID: %s the SW is: %s", mPnpId, mXMLFirmware));
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Download the firmware binary if the watch is in OAD mode or a newer firmware is available.
     */
    private void checkDownloadbin(int newFirmware) {
        Log.d(TAG, "checkDownloadbin(), firmware : " + newFirmware);
        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        // In OAD mode the image is downloaded whatever its number; in normal mode only a number
        // above the watch's subminor triggers it, for example 15 against 12.
        if(mWatchMode == WatchMode.OAD_MODE) {
            Log.d(TAG, "Watch in OAD mode");
            downloadBinary("https://www.firmware-host.example/firmware/0x" + mPnpId + "/" + mXMLFirmware + ".bin");
        } else if (newFirmware > deviceInfo.getSoftwareRevisionSubminor()) {
            Log.d(TAG, String.format("Watch version: %s, available version: %s -> download bin", deviceInfo.getSoftwareRevision(), mXMLFirmware));
            downloadBinary("https://www.firmware-host.example/firmware/0x" + mPnpId + "/" + mXMLFirmware + ".bin");

        } else {
            Log.d(TAG, String.format("Watch version: %s, available version: %s -> do not download bin", deviceInfo.getSoftwareRevision(), mXMLFirmware));
        }
    }

    /******** Nordic DFU related code ****************/

    /**
     * Download the zip files as like the bin.
     */
    private void downloadZipForNordic() {
        // Offline, the offline handler decides instead of downloading.
        Log.d(TAG, "downloadZipForNordic()");
        if(!isNetworkConnected()) {
            Log.d(TAG, "No network connection");
            handleNordicServerAccessError();
            return;
        }

        startInternetConnTimer();
        DownloadZipTaskForNordic downloadTask = new DownloadZipTaskForNordic();
        // getSoftwareLists returns a new list holding the live records, so the download statuses
        // the task sets are seen through the track.
        downloadTask.execute(mDfuTrack.getSoftwareLists());
    }

    /**
     * Downloads each marked, not yet downloaded part into a private file named by getFileName,
     * with no extension. Any failure returns null at once, and parts already fetched keep their
     * download status.
     */
    private class DownloadZipTaskForNordic extends AsyncTask<List<DFUTrack.UpdateManager>, Void, List<DFUTrack.UpdateManager>> {

        @Override
        protected List<DFUTrack.UpdateManager> doInBackground(List<DFUTrack.UpdateManager>... params) {
            Log.d(TAG, "DownloadZipTaskForNordic doInBackground");
            List<DFUTrack.UpdateManager> softwares = params[0];
            InputStream in = null;
            FileOutputStream out = null;
            try {
                if(softwares != null) {
                    for(DFUTrack.UpdateManager software : softwares) {
                        if(!software.isIsUpdateAvailable() || software.getDownloadStatus()) {
                            Log.d(TAG, "Update not available in DownloadTask :" + software.getSoftwareName());
                            continue;
                        }

                        Log.d(TAG, "Update available for software: " + software.getSoftwareName());
                        URL url = new URL(Util.serverUrl(software.getSoftwareDownloadPath()));
                        String tempZIPName = software.getFileName();
                        Log.d(TAG, "TempFileName: " + tempZIPName);

                        URLConnection connection = url.openConnection();
                        connection.connect();
                        in = inputStream = connection.getInputStream();
                        // MODE_PRIVATE replaces any earlier file of the same name.
                        out = outputStream = mContext.openFileOutput(tempZIPName, Context.MODE_PRIVATE);

                        if (in == null || out == null) {
                            return null;
                        }

                        byte data[] = new byte[4096];
                        int count;
                        while ((count = in.read(data)) != -1) {
                            try {
                                out.write(data, 0, count);
                            } catch (Exception e) {
                                return null;
                            }
                        }

                        // The status is set only after the whole body has been written.
                        software.setDownloadStatus(true);
                        // A fresh zip clears the part's finished flag, so it becomes pending
                        // again. This is skipped when the device revisions are malformed.
                        if(isValidDeviceInfo()) {
                            if (software.getSoftwareName().equals("bootloader")) {
                                mDfuTrack.setTempIsBootloaderUpdateFinished(false);
                            } else if (software.getSoftwareName().equals("softdevice")) {
                            } else if (software.getSoftwareName().equals("application")) {
                                mDfuTrack.setTempIsApplicationUpdateFinishesd(false);
                            } else if (software.getSoftwareName().equals("eeprom")) {
                                mDfuTrack.setTempIsEpromUpdateFinished(false);
                            } else if(software.getSoftwareName().equals("eepromflash")) {
                                mDfuTrack.setTempIsFlashFontUpdateFinished(false);
                            }
                        }

                        // Streams are closed per part and the references cleared, so the finally
                        // block does not close them a second time.
                        try {
                            if (out != null) {
                                out.close();
                                out = null;
                                outputStream = null;
                            }
                            if (in != null) {
                                in.close();
                                in = null;
                                inputStream = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return softwares;
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                Log.d(TAG, "DownloadZipTaskFor Nordic finally");
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(List<DFUTrack.UpdateManager> result) {
            // Runs on the main thread after the downloads. A null result only raises the
            // no-network error, and only when offline with the watch in OAD mode; the state is
            // otherwise unchanged.
            Log.d(TAG, "DownloadBinTask onPostExecute");
            stopInternetConnTimer();
            stopDFUInternetTimer();
            if(result == null) {
                Log.d(TAG, "Failed to download software.");
                if(!isNetworkConnected()) {
                    if(mBluetoothService.isWatchInOADMode()) {
                        mServiceModel.onErrorTriggered(new CDErrorObject(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK, null));
                    }

                } else {
                    Log.d(TAG, "Not a netwotk issue. Some other errors.");
                }
            } else {
                updateSoftwareUpdateStatusForNordic(result);
            }
        }
    }

    /**
     * True when any record is marked for update; download status is not considered.
     */
    private boolean isUpdateFoundInSoftwares(List<DFUTrack.UpdateManager> result) {
        boolean isUpdateAvailable = false;
        for(DFUTrack.UpdateManager software : result) {
            if(software.isIsUpdateAvailable()) {
                isUpdateAvailable = true;
            }
        }
        return isUpdateAvailable;
    }

    /**
     * Once the zip files are downloaded, update the DFU state or start DFU from here.
     */
    private void updateSoftwareUpdateStatusForNordic(List<DFUTrack.UpdateManager> result) {
        Log.d(TAG, "updateSoftwareUpdateStatusForNordic()");
        boolean updateAvailState = false;
        boolean isAppZipAvail = false;
        boolean isSDZipAvail = false;
        boolean isBLZipAvail = false;
        boolean isEEPROMZipAvail = false;
        boolean isAllZipDownloaded = false;
        boolean isFONTFLASHZipAvail = false;

        // Notes which parts are both marked and downloaded.
        for(DFUTrack.UpdateManager software : result) {
            if(!software.isIsUpdateAvailable() || !software.getDownloadStatus()) {
                continue;
            }

            if(software.getSoftwareName().equals("bootloader")) {
                isBLZipAvail = true;
            } else if (software.getSoftwareName().equals("softdevice")) {
                isSDZipAvail = true;
            } else if (software.getSoftwareName().equals("application")) {
                isAppZipAvail = true;
            } else if (software.getSoftwareName().equals("eeprom")) {
                isEEPROMZipAvail = true;
            } else if(software.getSoftwareName().equals("eepromflash")) {
                isFONTFLASHZipAvail = true;
            }
        }

        Log.d(TAG, "isAppZipAvail? " + isAppZipAvail +  " isEEPROMZipAvail? " + isEEPROMZipAvail + " isBLZipAvail? " + isBLZipAvail + " isSDZipAvail? " + isSDZipAvail + "isFontFlashAvail? " + isFONTFLASHZipAvail);
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        Log.d(TAG, "soft: " + deviceInfo.getSoftwareRevision() +" hard: " + deviceInfo.getHardwareRevision());

        // During an active or failed session the pending parts are resumed instead of being
        // offered again.
        if(mState == CDEnums.CDOADState.OAD_ERROR || mState == CDEnums.CDOADState.OAD_DOWNLOADING
                || mState == CDEnums.CDOADState.OAD_DOWNLOAD_STARTING) {
            resumeDownload();
            return;
        }

        if(isEpromAvailableInProduct()) {
            /* eprom available in the product */
            if(isAppOrEepromDependent()) {
                Log.d(TAG, "isAppOrEepromDependent()");
                // When the app and eeprom belong together and both are marked and unfinished, the
                // offer needs both zips, or a bootloader or soft device zip. A missing eeprom zip
                // unmarks the eeprom only.
                if(mDfuTrack.getEpromUpdateInfo().isIsUpdateAvailable()
                        && mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable()
                        && !mDfuTrack.isTempIsEpromUpdateFinished()
                        && !mDfuTrack.isTempIsApplicationUpdateFinishesd()) {

                    if(isAppZipAvail && isEEPROMZipAvail) {
                        updateAvailState = true;
                    } else if(isBLZipAvail || isSDZipAvail) {
                        updateAvailState = true;
                    }

                    // If the eeprom zip is not available, silently make the eeprom update unavailable
                    if(!isEEPROMZipAvail) {
                        mDfuTrack.getEpromUpdateInfo().setIsUpdateAvailable(false);
                        mDfuTrack.getEpromUpdateInfo().setDownloadStatus(false);
                    }

                } else if((mDfuTrack.getEpromUpdateInfo().isIsUpdateAvailable() && isEEPROMZipAvail)
                        || (mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() && isAppZipAvail)
                        || (isBLZipAvail || isSDZipAvail)) {
                    // Otherwise any marked part with its zip, or a bootloader or soft device zip,
                    // is enough.
                    updateAvailState = true;
                }
            }

            // Same rule for the app and flash font pair.
            if(isAppOrEepromFlashDependent()) {
                if(mDfuTrack.getFlashFontUpdateInfo().isIsUpdateAvailable()
                        && mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable()
                        && !mDfuTrack.isTempIsFlashFontUpdateFinished()
                        && !mDfuTrack.isTempIsApplicationUpdateFinishesd()) {

                    if (isAppZipAvail && isFONTFLASHZipAvail) {
                        updateAvailState = true;
                    } else if (isBLZipAvail || isSDZipAvail) {
                        updateAvailState = true;
                    }

                    if(!isFONTFLASHZipAvail) {
                        Log.d(TAG, "1");
                        mDfuTrack.getFlashFontUpdateInfo().setIsUpdateAvailable(false);
                        mDfuTrack.getFlashFontUpdateInfo().setDownloadStatus(false);
                    }

                } else if ((mDfuTrack.getFlashFontUpdateInfo().isIsUpdateAvailable() && isFONTFLASHZipAvail)
                        || (mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() && isAppZipAvail)
                        || (isBLZipAvail || isSDZipAvail)) {
                    updateAvailState = true;
                }
            }

            // When either pair is not dependent, each downloaded eeprom, flash font and app zip
            // stays marked only if its own download test passes.
            if(!isAppOrEepromFlashDependent() || !isAppOrEepromDependent()) {
                if(isEEPROMZipAvail && !shouldEepromDownload()) {
                    mDfuTrack.getEpromUpdateInfo().setIsUpdateAvailable(false);
                    mDfuTrack.getEpromUpdateInfo().setDownloadStatus(false);
                }

                if(isFONTFLASHZipAvail && !shoulaEpromFlashDownload()) {
                    Log.d(TAG, "2");
                    mDfuTrack.getFlashFontUpdateInfo().setIsUpdateAvailable(false);
                    mDfuTrack.getFlashFontUpdateInfo().setDownloadStatus(false);
                }

                if(isAppZipAvail && !shouldAppDownload()) {
                    mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(false);
                    mDfuTrack.getAppUpdateInfo().setDownloadStatus(false);
                }

                if((isEEPROMZipAvail && shouldEepromDownload())
                        || (isAppZipAvail && shouldAppDownload())
                        || (isFONTFLASHZipAvail && shoulaEpromFlashDownload())
                        || (isBLZipAvail || isSDZipAvail)) {
                    updateAvailState = true;
                }
            }


            // App zip is not avail, but update available? then dont bother
            if(updateAvailState && mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() && !isAppZipAvail) {
                updateAvailState = false;
                mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(false);
                mDfuTrack.getAppUpdateInfo().setDownloadStatus(false);
            }

            Log.d(TAG, "mState on zip downloaded: " + mState);
            // An offer is made normally; when the watch was waiting for internet, the DFU starts
            // at once for the active peripheral.
            if(updateAvailState && mState != CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET) {
                updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
            } else if (updateAvailState && mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET){
                DfuUpdateDetails dfuUpdateDetails = new DfuUpdateDetails();
                PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
                Peripheral p = pAccess.getActivePeripheral();
                if(p == null) {
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                    return;
                }
                dfuUpdateDetails.setDeviceAddress(p.getAddress());
                dfuUpdateDetails.setDeviceName(p.getName());

                // A null or empty id is replaced by the fixed Nordic_PNP_ID literal before
                // starting.
                if(deviceInfo.getPnpId() == null) {
                    deviceInfo.setPnpId("01970010000001");
                } else if(deviceInfo.getPnpId().isEmpty()) {
                    deviceInfo.setPnpId("01970010000001");
                }

                dfuUpdateDetails.setPnpId(deviceInfo.getPnpId());
                startDfu(dfuUpdateDetails);
            } else if (!updateAvailState) {
                updateState(CDEnums.CDOADState.OAD_IDLE);
                Log.d(TAG, "Zip files are not downloaded successfully.");
            }

            // Cleared on every outcome of the eprom branch except the missing-peripheral return.
            isNordicConnectionHandlingInProgress = false;
        } else if (isAppAvailableInProduct()) {
            // App-only products: the app or the bootloader must be marked, zipped and unfinished.
            boolean updateAvailStateApp = false;

            if(mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() && isAppZipAvail
                    && !mDfuTrack.isTempIsApplicationUpdateFinishesd()) {
                updateAvailStateApp = true;
            }

            if(mDfuTrack.getBootloaderUpdateInfo().isIsUpdateAvailable() && isBLZipAvail
                    && !mDfuTrack.isTempIsBootloaderUpdateFinished()) {
                updateAvailStateApp = true;
            }

            if(updateAvailStateApp && mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() && !isAppZipAvail) {
                updateAvailStateApp = false;
                mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(false);
                mDfuTrack.getAppUpdateInfo().setDownloadStatus(false);
            }

            if(updateAvailStateApp && mDfuTrack.getBootloaderUpdateInfo().isIsUpdateAvailable() && !isBLZipAvail) {
                updateAvailStateApp = false;
                mDfuTrack.getBootloaderUpdateInfo().setDownloadStatus(false);
                mDfuTrack.getBootloaderUpdateInfo().setIsUpdateAvailable(false);
            }
            // update state
            if(updateAvailStateApp && mState != CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET) {
                Log.d(TAG, "[NEW_DFU] UPDATE AVAILABLE");
                updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
            } else if (updateAvailStateApp && mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET){
                DfuUpdateDetails dfuUpdateDetails = new DfuUpdateDetails();
                PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
                Peripheral p = pAccess.getActivePeripheral();
                if(p == null) {
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                    return;
                }
                dfuUpdateDetails.setDeviceAddress(p.getAddress());
                dfuUpdateDetails.setDeviceName(p.getName());

                if(deviceInfo.getPnpId() == null) {
                    deviceInfo.setPnpId("01970010000001");
                } else if(deviceInfo.getPnpId().isEmpty()) {
                    deviceInfo.setPnpId("01970010000001");
                }

                dfuUpdateDetails.setPnpId(deviceInfo.getPnpId());
                Log.d(TAG, "[NEW_DFU] START DFU FROM HERE");
                startDfu(dfuUpdateDetails);
            } else if (!updateAvailState) {
                updateState(CDEnums.CDOADState.OAD_IDLE);
                Log.d(TAG, "Zip files are not downloaded successfully.");
            }
            isNordicConnectionHandlingInProgress = false;
        }
    }

    /**
     * Check if Eeprom update dependent
     */
    private boolean isEepromDependent() {
        Log.d(TAG, "isEepromDependent()");
        boolean isDependent = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        // True when the device revisions are malformed or any of the eeprom major, minor and
        // configuration numbers differ between device and server.
        if(!isValidSoftwareRevisionFormat(softwareRevision) || !isValidHardwareRevisionFormat(hardwareRevision)) {
            isDependent = true;
        } else if (mDfuTrack.getEpromUpdateInfo().getMajorNumber(getEpromVersion(hardwareRevision)) != mDfuTrack.getEpromUpdateInfo().getMajorNumber(mDfuTrack.getEpromUpdateInfo().getVersion())
                || mDfuTrack.getEpromUpdateInfo().getMinorNumber(getEpromVersion(hardwareRevision)) != mDfuTrack.getEpromUpdateInfo().getMinorNumber(mDfuTrack.getEpromUpdateInfo().getVersion())
                || mDfuTrack.getEpromUpdateInfo().getConfigurationNumber(getEpromVersion(hardwareRevision)) != mDfuTrack.getEpromUpdateInfo().getConfigurationNumber(mDfuTrack.getEpromUpdateInfo().getVersion())) {
            isDependent = true;
        }
        return isDependent;
    }

    /**
     * Check if app or eeprom dependent.
     */
    private boolean isAppOrEepromDependent() {
        Log.d(TAG, "isAppOrEepromDependent()");
        boolean isDependent = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        // True when the revisions are malformed, no server eeprom version is set, or the server
        // eeprom's first field equals the server app's minor number: eeprom "01_213" with app
        // "03_01_0012" gives 1 and 1, so dependent.
        if(!isValidSoftwareRevisionFormat(softwareRevision) || !isValidHardwareRevisionFormat(hardwareRevision)) {
            isDependent = true;
        } else if(mDfuTrack.getEpromUpdateInfo().getVersion() == null) {
            isDependent = true;
        } else if(mDfuTrack.getEpromUpdateInfo().getVersion() != null && getMajorVersionFromEpromVersion(mDfuTrack.getEpromUpdateInfo().getVersion()) == mDfuTrack.getAppUpdateInfo().getMinorNumber(mDfuTrack.getAppUpdateInfo().getVersion())) {
            isDependent = true;
        }

        return isDependent;
    }

    /**
     * Check if app update is dependent on eeprom font flash update
     */
    private boolean isAppOrEepromFlashDependent() {
        Log.d(TAG, "isAppOrEepromFlashDependent()");
        boolean isDependent = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        // Same test with the flash font version in place of the eeprom version.
        if(!isValidSoftwareRevisionFormat(softwareRevision) || !isValidHardwareRevisionFormat(hardwareRevision)) {
            isDependent = true;
        } else if(getMajorVersionFromEpromVersion(mDfuTrack.getFlashFontUpdateInfo().getVersion()) == mDfuTrack.getAppUpdateInfo().getMinorNumber(mDfuTrack.getAppUpdateInfo().getVersion())) {
            isDependent = true;
        }
        return isDependent;
    }

    /**
     * True when the revisions are malformed or the watch's app minor equals the flash font's first
     * field: watch "03_01_0012" with flash font "01_234" gives 1 and 1, so download.
     */
    private boolean shoulaEpromFlashDownload() {
        Log.d(TAG, "shoulaEpromFlashDownload()");
        boolean download = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();
        if(!isValidSoftwareRevisionFormat(softwareRevision) || !isValidHardwareRevisionFormat(hardwareRevision)) {
            download = true;
        } else if(mDfuTrack.getAppUpdateInfo().getMinorNumber(getApplicationVersion(softwareRevision)) == getMajorVersionFromEpromVersion(mDfuTrack.getFlashFontUpdateInfo().getVersion())) {
            download = true;
        }
        return download;
    }

    /**
     * This method checks to see if we should do eprom download or not. Download is triggered under following conditions.
     *
     * 1. The software or hardware revision of the watch has an invalid format, or
     * 2. The minor number of the running application equals the major version of the eprom update.
     *
     * @return true  if we should do eprom download
     *         false otherwise.
     */
    private boolean shouldEepromDownload()
    {
        Log.d(TAG, "shouldEepromDownload()");
        boolean download = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        if (isValidSoftwareRevisionFormat(softwareRevision)
                && isValidHardwareRevisionFormat(hardwareRevision))
        {
            if (mDfuTrack.getAppUpdateInfo()
                    .getMinorNumber(getApplicationVersion(softwareRevision)) == getMajorVersionFromEpromVersion(mDfuTrack
                            .getEpromUpdateInfo().getVersion()))
            {
                download = true;
            }
        }
        else
        {
            download = true;
        }
        return download;
    }

    /**
     * This method checks to see if we should do app download or not. App download is triggered under following conditions.
     *
     * 1. The software or hardware revision of the watch has an invalid format, or
     * 2. The minor number of the application update equals the major version of the flash font update.
     *
     * @return true  if we should do app download
     *         false otherwise.
     */
    private boolean shouldAppDownload()
    {
        Log.d(TAG, "shouldAppDownload()");
        boolean download = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        if (isValidSoftwareRevisionFormat(softwareRevision)
                && isValidHardwareRevisionFormat(hardwareRevision))
        {
            Log.d(TAG, "1: "
                    + mDfuTrack.getAppUpdateInfo().getMinorNumber(mDfuTrack
                            .getAppUpdateInfo().getVersion()) + " 2: "
                    + mDfuTrack.getEpromUpdateInfo().getMajorNumber(getEpromVersion(hardwareRevision)));

            if (mDfuTrack.getAppUpdateInfo().getMinorNumber(
                    mDfuTrack.getAppUpdateInfo().getVersion()) == getMajorVersionFromEpromVersion(mDfuTrack
                            .getFlashFontUpdateInfo().getVersion()))
            {
                download = true;
            }
        }
        else
        {
            download = true;
        }
        return download;
    }

    /**
     * Downloads the OAD image into the temp file. These stream fields belong to the task and are
     * closed in its finally block.
     */
    private class DownloadBinTask extends AsyncTask<String, Void, String>
    {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        @Override
        protected String doInBackground(String... sUrl)
        {
            int count;
            Log.d(TAG,"DownloadBinTask doInBackground");

            try
            {
                Log.d(TAG, "Download bin file");

                URL url = new URL(Util.serverUrl(sUrl[0]));
                URLConnection connection = url.openConnection();
                connection.connect();

                // download the file
                inputStream = connection.getInputStream();

                // Overwrites any earlier image.
                outputStream = mContext.openFileOutput("oad_temp_bin_file", Context.MODE_PRIVATE);

                byte data[] = new byte[4096];

                while ((count = inputStream.read(data)) != -1)
                {
                    // writing data to file
                    outputStream.write(data, 0, count);
                }

            } catch (Exception e)
            {
                e.printStackTrace();
                return "2"; //ASYNC_TASK_FAIL
            } finally
            {
                Log.d(TAG, "DownloadBinTask finally");
                try
                {
                    //close the output stream.
                    if(outputStream!=null)
                        outputStream.close();

                    //close the input stream.
                    if(inputStream!=null)
                        inputStream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Reached after the finally block when no exception occurred.
            return "1"; //ASYNC_TASK_SUCCESS
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Results are ignored while a Nordic device is connected.
            Log.d(TAG,"DownloadBinTask onPostExecute");
            stopInternetConnTimer();

            if (!mBluetoothService.isNordicDeviceConnected())
            {
                if ("2".equals(result))
                {
                    Log.d(TAG, "ASYNC_TASK_FAIL");
                    OADTrack mOadTrack = OADTrack.getInstance();
                    mOadTrack.setDownloadStatus(false);
                    handleServerAccessError();
                }
                else
                {
                    updateFromDownloadStatus();
                }
            }
        }
    }

    /**
     * Consumes the pending request flag and marks the image downloaded before acting, so each
     * fetch leads to one action.
     */
    private void updateFromDownloadStatus()
    {
        Log.d(TAG,"updateFromDownloadStatus()");
        /*
         * Only proceed while an OAD service request is pending.
         */
        if (mOADServiceRequestInProgress == true)
        {
            Log.d(TAG, "Binary file successfully downloaded!");

            OADTrack mOadTrack = OADTrack.getInstance();
            mOADServiceRequestInProgress = false;
            mOadTrack.setDownloadStatus(true);

            Log.d(TAG, "mWatchMode is " + mWatchMode);
            Log.d(TAG, "mState is " + mState);
            // In OAD mode, idle starts the transfer, the user-input state offers the update, and
            // any other state starts the transfer directly.
            if (mWatchMode == WatchMode.OAD_MODE)
            {
                if (mState == CDEnums.CDOADState.OAD_IDLE)
                {
                    Log.d(TAG, "changing state to... OAD_DOWNLOAD_STARTING");
                    mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
                    startOadDownload();
                }
                else if (mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT)
                {
                    Log.d(TAG, "state changing to... OAD_UPDATE_AVAILABLE");
                    updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
                }
                else {
                    Log.d(TAG, "starting download");
                    startOadDownload();
                }
            }
            else
            {
                // When DevInfo reports Lollipop or later and Util says the watch lacks support,
                // OAD mode is entered at once instead of the update being offered.
                if (DevInfo.isLollipopOrAbove() && !Util.isWatchSupportingLollipop()) {

                    Log.d(TAG, "We are running Lollipop against a watch not supporting it. Force start OAD.");

                    /*
                     * We are running Lollipop against a watch that does not support it.
                     * Inform the user that we have force started the OAD process.
                     */

                    enterOadMode();

                    Log.d(TAG,"state changing to... OAD_DOWNLOAD_STARTING");
                    updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);
                }
                else
                {
                    Log.d(TAG,"state changing to... OAD_UPDATE_AVAILABLE");
                    updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
                }
            }
        }
    }

    //-----------------------------------------------------------------------
    /* OAD Timer and Handler */
    //-----------------------------------------------------------------------
    private void startOADTimer()
    {
        // Restarts rather than stacks: the earlier callback is removed first.
        stopOADTimer();
        Log.d(TAG, "startOADTimer()");

        /*
         * Give some time to OAD Service to receive all the information
         * required for it to proceed with download
         */
        mHandler.postDelayed(OADTimeoutRunnable, START_OAD_TIMEOUT);
    }

    private void stopOADTimer()
    {
        Log.d(TAG, "stopOADTimer()");
        try
        {
            mHandler.removeCallbacks(OADTimeoutRunnable);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 30 s with no block sent and no stop ends in handleOADFailure.
     */
    final Runnable OADTimeoutRunnable = new Runnable() {
        public void run()
        {
            Log.w(TAG, "OAD has timed out -> abort OAD");
            handleOADFailure();
        }
    };

    //-----------------------------------------------------------------------
    /* DFU Timer and Handler */
    //-----------------------------------------------------------------------
    private void enterDFUMode()
    {
        // Only sets the expected-disconnect flag; no request is sent.
        Log.d(TAG, "enterDFUMode()");

        mDisconnectExpected = true;
    }

    /**
     * 30 s guard for the DFU path; phase events and each service start restart it.
     */
    private void startDFUTimer()
    {
        Log.d(TAG, "startDFUTimer()");
        stopDFUTimer();
        /*
         * Give some time to DFU Service to get connected to watch and proceed
         * with firmware update.
         */
        mHandler.postDelayed(DFUTimeoutRunnable, 30000);
    }

    private void stopDFUTimer()
    {
        Log.d(TAG, "stopDFUTimer()");
        mHandler.removeCallbacks(DFUTimeoutRunnable);
    }

    /**
     * 20 s guard for the DFU version fetch.
     */
    private void startDFUInternetTimer()
    {
        Log.d(TAG, "startDFUInternetTimer()");
        stopDFUInternetTimer();
        /*
         * If the DFU internet connection does not succeed in time, this timer
         * fires and the server access error is handled.
         */
        mHandler.postDelayed(dfuInternetConnTimeoutRunnable, DFU_INTERNET_TIMEOUT);
    }

    private void stopDFUInternetTimer()
    {
        Log.d(TAG, "stopDFUInternetTimer()");
        mHandler.removeCallbacks(dfuInternetConnTimeoutRunnable);
    }

    /**
     * On timeout the service is stopped, OAD_ERROR reported and the transfer fields reset; during
     * a retry the bonded devices are also printed.
     */
    final Runnable DFUTimeoutRunnable = new Runnable() {
        public void run() {
            Log.w(TAG, "DFU has timed out -> abort DFU");
            abortDFU();
            handleDFUFailure();
            if(dfuSecondTry) {
                mBluetoothService.printBondedDevices();
            }
        }
    };

    /**
     * 45 s guard for downloads and version fetches.
     */
    private void startInternetConnTimer()
    {
        stopInternetConnTimer();
        Log.d(TAG, "startInternetConnTimer()");
        /*
         * This is a timer for the internet connection, if internet connection
         * doesn't become successful then this timer will fire and app will
         * inform the user about download did not finish successfully.
         */
        mHandler.postDelayed(InternetConnTimeoutRunnable, START_INTERNET_CONN_TIMEOUT);
    }

    private void stopInternetConnTimer()
    {
        Log.d(TAG, "stopInternetConnTimer()");
        mHandler.removeCallbacks(InternetConnTimeoutRunnable);
    }

    //This runnable is added for DFU internet connection time out.
    final Runnable dfuInternetConnTimeoutRunnable = new Runnable()
    {
        // After 20 s the fetch is treated as offline; the 45 s timer is stopped first so its
        // handler does not also run.
        public void run()
        {
            Log.d(TAG, "dfuInternetConnTimeoutRunnable has timed out");
            stopInternetConnTimer();
            handleNordicServerAccessError();
        }
    };

    //runnable for internet connection time out.
    final Runnable InternetConnTimeoutRunnable = new Runnable() {
        // After 45 s the access-error path runs and any shared download stream still open is
        // closed.
        public void run() {
            Log.w(TAG, "Internet connection has timed out -> inform user");
            stopDFUInternetTimer();
            handleServerAccessError();
            try
            {
                if(outputStream != null)
                {
                    outputStream.close();
                    outputStream = null;
                }
                if(inputStream != null)
                {
                    inputStream.close();
                    inputStream = null;
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Nordic devices leave DFU mode and report OAD_ERROR; other devices leave OAD mode and
     * disconnect first.
     */
    private void handleOADFailure()
    {
        Log.d(TAG, "handleOADFailure()");
        if (mBluetoothService.isNordicDeviceConnected())
        {
            //This handles the case in OAD, when nordic internet download fails.
            resetOadExceptFile();
            mBluetoothService.exitDfuMode();
            updateState(CDEnums.CDOADState.OAD_ERROR);
        }
        else
        {
            mBluetoothService.exitOadMode();
            mBluetoothService.disconnect();
            updateState(CDEnums.CDOADState.OAD_ERROR);
            resetOadExceptFile();
        }
    }

    /**
     * Leaves DFU mode, clears the connection error counter and reports OAD_ERROR; downloaded files
     * are kept.
     */
    private void handleDFUFailure()
    {
        Log.d(TAG, "handleDFUFailure()");
        mBluetoothService.exitDfuMode();
        connectionStateChangeError = 0;
        updateState(CDEnums.CDOADState.OAD_ERROR);
        resetDFUExceptFile();
    }

    /**
     * Clears the error flag and sends the abort action as a local broadcast, which only receivers
     * registered with LocalBroadcastManager in this process receive.
     */
    private void abortDFU()
    {
        mBluetoothService.unsetErrorOnDfu();

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        final Intent abortAction = new Intent("com.carfit.dfu.broadcast.BROADCAST_ACTION");
        abortAction.putExtra("com.carfit.dfu.extra.EXTRA_ACTION", 2);
        broadcastManager.sendBroadcast(abortAction);
    }

    //-----------------------------------------------------------------------
    /* Others */
    //-----------------------------------------------------------------------
    private void handleServerAccessError()
    {
        // Reacts to a failed download or version fetch according to watch mode and state, and
        // always ends by clearing the OAD transfer fields.
        Log.d(TAG, "handleServerAccessError()");
        Log.d(TAG, "mWatchMode is " + mWatchMode);
        Log.d(TAG, "OAD state is " + mState);
        if (mWatchMode == WatchMode.OAD_MODE)
        {
            if (mState == CDEnums.CDOADState.OAD_IDLE
                    || mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_WITH_USER_INPUT)
            {
                Log.d(TAG,
                        "Watch is in OAD mode and user has not been notified of OAD and now we received network error. Inform user.");

                Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
                if (p != null)
                {

                    if (!mBluetoothService.isNordicDeviceConnected())
                    {
                        mBluetoothService.disconnect();
                        // The address is saved under OAD_REQUIRED_NO_NETWORK_ADDRESS after the
                        // legacy watch is disconnected.
                        CDServicePreferences.getInstance(mContext).putString(CDServicePreferences.PrefKey.OAD_REQUIRED_NO_NETWORK_ADDRESS, p.getAddress());
                    }
                    else
                    {
                        updateState(CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET);
                    }

                    Log.d(TAG, "triggering error... OAD_REQUIRED_NO_NETWORK");
                    mServiceModel.onErrorTriggered(new CDErrorObject(
                            CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK, new CDPeripheral(p.getName(),p.getAddress(), p.getBondState() == Peripheral.BondState.BONDED, false, p.getBondState() == Peripheral.BondState.ASSOCIATED)));
                }

            }
            else
            {
                Log.d(TAG,
                        "Watch is in OAD mode and use has been notified of OAD and now we received network error. Inform user.");

                if (mBluetoothService.isNordicDeviceConnected())
                {
                    abortDFU();
                    handleDFUFailure();
                }
                else
                {
                    mBluetoothService.exitOadMode();
                    mBluetoothService.disconnect();
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                }
            }
        }
        else
        {
            // In normal mode an idle manager takes no action beyond the final reset.
            if (mState != CDEnums.CDOADState.OAD_IDLE)
            {
                Log.d(TAG,
                        "Watch is not in OAD mode, but the OAD process has been initiated and now we received network error. Inform user.");

                if (mBluetoothService.isNordicDeviceConnected())
                {
                    abortDFU();
                    handleDFUFailure();
                }
                else
                {
                    mBluetoothService.exitOadMode();
                    mBluetoothService.disconnect();
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                }
            }
        }

        resetOadExceptFile();
    }

    /**
     * Sends onOADStateUpdate only when the state changes, except that OAD_ERROR is sent each time:
     * two error calls give two callbacks, while two idle calls give one.
     */
    private void updateState(CDEnums.CDOADState state)
    {
        Log.d(TAG, "updateState()");
        if (state != mState)
        {
            Log.d(TAG, "updateState: " + state);
            mState = state;
            mServiceModel.onOADStateUpdate(state);
        }
        else
        {
            if(mState == CDEnums.CDOADState.OAD_ERROR)
            {
                Log.d(TAG, "oad error state trigerring again.");
                mServiceModel.onOADStateUpdate(state);
            }
            Log.d(TAG, "State - " + state + " has not been changed.");
        }
    }

    /* -------------------------- Static DFU Track Wrapper Class -------------------------- */
    /**
     * Holds one record class per updatable kind: softdevice, bootloader, eeprom, flash font and
     * application. Each kind fixes its own name, priority, reset flag and file type.
     */
    private static class DFUTrack
    {

        /**
         * Starts empty; setNordicPnpId stores the device id after the first mismatch.
         */
        private String pnpId = null;
        /**
         * The part handed to the DFU service. It is set just before the service starts and cleared
         * when that part completes.
         */
        private UpdateManager runningSoftwareUpdateInfo = null;
        private ApplicationUpdateInfo appUpdateInfo;
        private EpromUpdateInfo epromUpdateInfo;
        private BootloaderUpdateInfo bootloaderUpdateInfo;
        private SoftDeviceUpdateInfo softDeviceUpdateInfo;
        private FlashFontUpdateInfo flashFontUpdateInfo;

        public FlashFontUpdateInfo getFlashFontUpdateInfo() {
            return flashFontUpdateInfo;
        }

        public void setFlashFontUpdateInfo(FlashFontUpdateInfo flashFontUpdateInfo) {
            this.flashFontUpdateInfo = flashFontUpdateInfo;
        }

        private static final String APPLICATION = "application";
        private static final String EEPEOM = "eeprom";
        private static final String EEPROM_FLASH = "eepromflash";
        private static final String BOOTLOADER = "bootloader";
        private static final String SOFTDEVICE = "softdevice";

        /**
         * Finished flags for this session. Only a fresh zip for the part or replacing the whole
         * track clears them.
         */
        private boolean tempIsApplicationUpdateFinishesd = false;
        private boolean tempIsEpromUpdateFinished = false;
        private boolean tempIsBootloaderUpdateFinished = false;
        private boolean tempIsFlashFontUpdateFinished = false;

        private List<UpdateManager> softwareLists;

        public boolean isTempIsFlashFontUpdateFinished() {
            return tempIsFlashFontUpdateFinished;
        }

        public void setTempIsFlashFontUpdateFinished(boolean tempIsFlashFontUpdateFinished) {
            this.tempIsFlashFontUpdateFinished = tempIsFlashFontUpdateFinished;
        }

        public boolean isTempIsApplicationUpdateFinishesd() {
            return tempIsApplicationUpdateFinishesd;
        }

        public void setTempIsApplicationUpdateFinishesd(boolean tempIsApplicationUpdateFinishesd) {
            this.tempIsApplicationUpdateFinishesd = tempIsApplicationUpdateFinishesd;
        }

        public boolean isTempIsEpromUpdateFinished() {
            return tempIsEpromUpdateFinished;
        }

        public void setTempIsEpromUpdateFinished(boolean tempIsEpromUpdateFinished) {
            this.tempIsEpromUpdateFinished = tempIsEpromUpdateFinished;
        }

        public boolean isTempIsBootloaderUpdateFinished() {
            return tempIsBootloaderUpdateFinished;
        }

        public void setTempIsBootloaderUpdateFinished(boolean tempIsBootloaderUpdateFinished) {
            this.tempIsBootloaderUpdateFinished = tempIsBootloaderUpdateFinished;
        }

        /**
         * Builds a new list on each call in the order flash font, application, bootloader, eeprom,
         * soft device. The entries are the live records, so changes made through the list reach
         * the track.
         */
        public List<UpdateManager> getSoftwareLists()
        {
            List<UpdateManager> softwareLists = new ArrayList<UpdateManager>();
            softwareLists.add(getFlashFontUpdateInfo());
            Log.d(TAG, "Getting softwarelist of: "+ getFlashFontUpdateInfo().getSoftwareName());

            softwareLists.add(getAppUpdateInfo());
            Log.d(TAG, "Getting softwarelist of: "+ getAppUpdateInfo().getSoftwareName());

            softwareLists.add(getBootloaderUpdateInfo());
            Log.d(TAG, "Getting softwarelist of: "+ getBootloaderUpdateInfo().getSoftwareName());

            softwareLists.add(getEpromUpdateInfo());
            Log.d(TAG, "Getting softwarelist of: "+ getEpromUpdateInfo().getSoftwareName());

            softwareLists.add(getSoftDeviceUpdateInfo());
            Log.d(TAG, "Getting softwarelist of: "+ getSoftDeviceUpdateInfo().getSoftwareName());
            return softwareLists;
        }

        public UpdateManager getRunningSoftwareUpdateInfo() {
            return runningSoftwareUpdateInfo;
        }

        public void setRunningSoftwareUpdateInfo(UpdateManager runningSoftwareUpdateInfo) {
            this.runningSoftwareUpdateInfo = null;
            this.runningSoftwareUpdateInfo = runningSoftwareUpdateInfo;
        }

        /**
         * volatile lets a thread that sees a non-null reference also see the fully built track,
         * which the double-checked creation in getInstance relies on.
         */
        private static volatile DFUTrack dfuTrack = null;

        /**
         * Creates the track on first use with an empty PnP id; later calls return the same object
         * until reset clears the reference.
         */
        public static DFUTrack getInstance()
        {
            if (dfuTrack == null)
            {
                synchronized (DFUTrack.class) {
                    if (dfuTrack == null)
                    {
                        Log.d(TAG,"returning new dfu track instance");
                        dfuTrack = new DFUTrack("");
                    }
                }
            }
            Log.d(TAG,"returning existing dfu track instance");
            return dfuTrack;
        }

        private DFUTrack(String pnpId) {

            this.pnpId = pnpId;
            appUpdateInfo = new ApplicationUpdateInfo();
            epromUpdateInfo = new EpromUpdateInfo();
            bootloaderUpdateInfo = new BootloaderUpdateInfo();
            softDeviceUpdateInfo = new SoftDeviceUpdateInfo();
            flashFontUpdateInfo = new FlashFontUpdateInfo();
        }

        public String getPnpId() {
            return pnpId;
        }

        public void setPnpId(String pnpId) {
            this.pnpId = pnpId;
        }

        public ApplicationUpdateInfo getAppUpdateInfo() {
            return appUpdateInfo;
        }

        public void setAppUpdateInfo(ApplicationUpdateInfo appUpdateInfo) {
            this.appUpdateInfo = appUpdateInfo;
        }

        public EpromUpdateInfo getEpromUpdateInfo() {
            return epromUpdateInfo;
        }

        public void setEpromUpdateInfo(EpromUpdateInfo epromUpdateInfo) {
            this.epromUpdateInfo = epromUpdateInfo;
        }

        public BootloaderUpdateInfo getBootloaderUpdateInfo() {
            return bootloaderUpdateInfo;
        }

        public void setBootloaderUpdateInfo(BootloaderUpdateInfo bootloaderUpdateInfo) {
            this.bootloaderUpdateInfo = bootloaderUpdateInfo;
        }

        public SoftDeviceUpdateInfo getSoftDeviceUpdateInfo() {
            return softDeviceUpdateInfo;
        }

        public void setSoftDeviceUpdateInfo(SoftDeviceUpdateInfo softDeviceUpdateInfo) {
            this.softDeviceUpdateInfo = softDeviceUpdateInfo;
        }

        /**
         * Only clears the static reference; anyone still holding the old object keeps using it
         * until they call getInstance again.
         */
        public void reset() {
            dfuTrack = null;
        }

        /**
         * Base record with plain getters and setters for every field. Version-dependent methods
         * return fixed defaults here, so a kind that does not override them gets null, 0 or the
         * stored flag. No method is synchronized, so callers that share one record across threads
         * must order access themselves.
         */
        class UpdateManager implements UpdateInformation {
            /**
             * Marked by the comparison logic and cleared by resetSoftware.
             */
            boolean isUpdateAvailable = false;
            String version = null;
            /**
             * True once the zip for this part has been downloaded.
             */
            boolean downloadStatus = false;
            boolean isUpdateHasMeetError = false;
            /**
             * Set when startDfu has unpacked the zip.
             */
            boolean isZipExtracted = false;
            /**
             * Bin and dat names taken from the unpacked zip; updateSoftwareWithDFULib joins them
             * to the files directory.
             */
            String binName = null;
            String datName = null;
            String softWareName = null;
            /**
             * Lower numbers go first; getHighestPrioritySoftware picks the lowest.
             */
            int softwarePriority = 0;
            boolean shouldSendResetCommandAfterUpdate = false;
            /**
             * Sent as EXTRA_FILE_TYPE to the DFU service.
             */
            int fileType = 0;
            String fileMIMEType = null;
            /**
             * Built by the set...UpdateAvailable helpers or downloadAllSoftware, and read by the
             * zip download task.
             */
            String softwareDownloadPath = null;
            boolean isUpdateProgressing = false;
            boolean isUpdateCompleted = false;
            /**
             * Caches the result of the most recent isValidVersionFormat call on a subclass. The
             * base isValidVersionFormat returns this value as it is.
             */
            boolean isValidVersionFormat = false;
            /**
             * Set by parseNordicXML when the version list has this part for the device's id; these
             * flags decide which product branch applies.
             */
            boolean isSoftAvailableInProduct = false;

            @Override
            public boolean isIsUpdateAvailable() {
                return isUpdateAvailable;
            }

            @Override
            public void setIsUpdateAvailable(boolean updateAvailbale) {
                isUpdateAvailable = updateAvailbale;
            }

            @Override
            public String getVersion() {
                return version;
            }

            @Override
            public void setVersion(String version) {
                this.version = version;
            }

            @Override
            public boolean getDownloadStatus() {
                return downloadStatus;
            }

            @Override
            public void setDownloadStatus(boolean downloadStatus) {
                this.downloadStatus = downloadStatus;
            }

            @Override
            public boolean getIsUpdateHasMeetError() {
                return isUpdateHasMeetError;
            }

            @Override
            public void setIsUpdateHasMeetError(boolean isUpdateHasMeetError) {
                this.isUpdateHasMeetError = isUpdateHasMeetError;
            }

            @Override
            public boolean isIsZipExtracted() {
                return isZipExtracted;
            }

            @Override
            public void setIsZipExtracted(boolean isZipExtracted) {
                this.isZipExtracted = isZipExtracted;
            }

            /**
             * Returns null unless a subclass overrides it. Every kind below overrides it.
             */
            @Override
            public String getFileName() {
                return null;
            }

            @Override
            public String getBinFileName() {
                return binName;
            }

            @Override
            public void setBinFileName(String binFileName) {
                binName = binFileName;
            }

            @Override
            public String getDatFileName() {
                return datName;
            }

            @Override
            public void setDatFileName(String datFileName) {
                datName = datFileName;
            }

            @Override
            public String getSoftwareName() {
                return softWareName;
            }

            @Override
            public void setSoftwareName(String softwareUpdateName) {
                softWareName = softwareUpdateName;
            }

            @Override
            public int getSoftwareUpdatePriority() {
                return softwarePriority;
            }

            @Override
            public void setSoftwareUpdatePriority(int priority) {
                softwarePriority = priority;
            }

            @Override
            public boolean getShouldSendResetCommandAfterCompletion() {
                return shouldSendResetCommandAfterUpdate;
            }

            @Override
            public void setShouldSendResetCommandAfterCompletion(boolean shouldSendResetCommandAfterCompletion) {
                shouldSendResetCommandAfterUpdate = shouldSendResetCommandAfterCompletion;
            }

            @Override
            public void setFileType(int fileType) {
                this.fileType = fileType;
            }

            @Override
            public int getFileType() {
                return fileType;
            }

            @Override
            public void setFileMIMEType(String fileMIMEType) {
                this.fileMIMEType = fileMIMEType;
            }

            @Override
            public String getFileMIMEType() {
                return fileMIMEType;
            }

            @Override
            public void setSoftwareDownloadPath(String path) {
                softwareDownloadPath = path;
            }

            @Override
            public String getSoftwareDownloadPath() {
                return softwareDownloadPath;
            }

            @Override
            public boolean getIsUpdateCompleted() {
                return isUpdateCompleted;
            }

            @Override
            public void setIsUpdateCompleted(boolean isUpdateCompleted) {
                this.isUpdateCompleted = isUpdateCompleted;
            }

            @Override
            public boolean getIsUpdateProgressing() {
                return isUpdateProgressing;
            }

            @Override
            public void setIsUpdateProgressing(boolean isUpdateProgressing) {
                this.isUpdateProgressing = isUpdateProgressing;
            }

            /**
             * Ignores the argument and reports the cached flag from the last subclass check, false
             * until one has run.
             */
            @Override
            public boolean isValidVersionFormat(String versionFormatString) {
                return isValidVersionFormat;
            }

            /**
             * Default 0 for kinds without a version layout. Bootloader and application return 0 on
             * a parse failure too. Eeprom and flash font return -1 instead, so callers must know
             * which kind they hold before treating 0 as a real number.
             */
            @Override
            public int getMajorNumber(String format) {
                return 0;
            }

            @Override
            public Long getMajorNumberForSD(String format) {
                return 0l;
            }

            @Override
            public int getMinorNumber(String format) {
                return 0;
            }

            @Override
            public int getConfigurationNumber(String format) {
                return 0;
            }

            @Override
            public int getLanguageCode(String format) {
                return 0;
            }

            /**
             * No-op here. Each kind overrides it to restore the same state its constructor sets.
             */
            @Override
            public void resetSoftware() {
            }

            @Override
            public void setSoftAvailableInProduct(boolean isSoftAvailableInProduct) {
                this.isSoftAvailableInProduct = isSoftAvailableInProduct;
            }

            @Override
            public boolean isSoftAvailableInProduct() {
                return isSoftAvailableInProduct;
            }
        }

        /**
         * Softdevice record: priority 1, no reset command after the update, file type 1. Its
         * version is four characters read as one hexadecimal number.
         */
        class SoftDeviceUpdateInfo extends UpdateManager {

            static final String SOFTWARE_NAME = "softdevice";
            private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = false;
            private static final int SOFTWARE_UPDATE_PRIORITY = 1;
            private static final String SOFTDEVICE_FILE_NAME_PREFIX = "softdevice";
            private static final String SOFTDEVICE_FILE_NAME_SEPRATOR = "_";
            /**
             * The file types across kinds are 1, 2, 4, 16 and 32, each a distinct single-bit
             * value.
             */
            private static final int FILE_TYPE = 1;
            private static final String FILE_MIME_TYPE = "application/octet-stream";
            /**
             * Only the length of this pattern matters. Validation compares lengths and nothing
             * else.
             */
            private static final String SOFTDEVICE_VERSION_FORMAT = "AAAA";

            SoftDeviceUpdateInfo() {
                super();
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareUpdatePriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(FILE_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }

            /**
             * Plain concatenation, so version "00A8" gives "softdevice_00A8". A null version gives
             * "softdevice_null".
             */
            @Override
            public String getFileName() {
                return SOFTDEVICE_FILE_NAME_PREFIX + SOFTDEVICE_FILE_NAME_SEPRATOR + getVersion();
            }

            /**
             * Parses the whole string as base 16, for example "00A8" to 168. Four hex digits reach
             * at most 0xFFFF, which is 65535. Any parse failure, including a null argument, is
             * caught and returns 0.
             */
            @Override
            public Long getMajorNumberForSD(String format) {
                Long major = 0l;
                try {
                    major = Long.parseLong(format, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return major;
            }

            /**
             * Accepts any four-character string, hex or not. A null argument reaches length()
             * outside any catch, unlike the flash font check.
             */
            @Override
            public boolean isValidVersionFormat(String versionFormatString) {
                Log.d(TAG, "isValidVersionFormat()");
                if (SOFTDEVICE_VERSION_FORMAT.length() == versionFormatString.length()) {
                    Log.d(TAG, "versionFormatString length matches.");
                    isValidVersionFormat = true;
                    return true;
                }
                isValidVersionFormat = false;
                return false;
            }

            @Override
            public void resetSoftware() {
                Log.d(TAG, "Reset Softdevice software info");
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareUpdatePriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(FILE_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }
        }

        /**
         * Bootloader record: priority 2, reset command sent after the update, file type 2. The
         * version splits on "_" into three decimal fields.
         */
        class BootloaderUpdateInfo extends UpdateManager {

            static final String SOFTWARE_NAME = "bootloader";
            private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = true;
            private static final int SOFTWARE_UPDATE_PRIORITY = 2;
            private static final String BOOTLOADER_FILE_NAME_PREFIX = "bootloader";
            private static final String BOOTLOADER_FILE_NAME_SEPRATOR = "_";
            private static final int FILE_TYPE = 2;
            private static final String FILE_MIME_TYPE = "application/octet-stream";
            /**
             * Ten characters as three underscore-separated fields of 2, 2 and 4 characters.
             */
            private static final String BOOTLAODER_VERSION_FORMAT = "BB_CC_DDDD";

            BootloaderUpdateInfo() {
                super();
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareUpdatePriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(FILE_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }

            /**
             * Takes the first "_" field as a decimal int, for example "01_02_0003" to 1. Non-digit
             * text, a missing field or null is caught and yields 0.
             */
            @Override
            public int getMajorNumber(String format) {
                int major = 0;
                try {
                    major = Integer.parseInt(format.split(BOOTLOADER_FILE_NAME_SEPRATOR)[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return major;
            }

            @Override
            public int getMinorNumber(String format) {
                int minor = 0;
                try {
                    minor = Integer.parseInt(format.split(BOOTLOADER_FILE_NAME_SEPRATOR)[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return minor;
            }

            @Override
            public int getConfigurationNumber(String format) {
                int config = 0;
                try {
                    config = Integer.parseInt(format.split(BOOTLOADER_FILE_NAME_SEPRATOR)[2]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return config;
            }

            @Override
            public String getFileName() {
                return BOOTLOADER_FILE_NAME_PREFIX + BOOTLOADER_FILE_NAME_SEPRATOR + getVersion();
            }

            /**
             * Unlike every other kind, this reset keeps the current version and clears all the
             * other state.
             */
            @Override
            public void resetSoftware() {
                Log.d(TAG, "Reset Bootloader software info");
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                // Writes back the existing value, so the version survives the reset.
                setVersion(getVersion());
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareUpdatePriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(FILE_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }

            /**
             * Checks length 10, exactly three "_" parts, and part lengths 2, 2 and 4. Characters
             * are not checked, so "AB_CD_EFGH" passes here but parses to 0 in the number getters.
             */
            @Override
            public boolean isValidVersionFormat(String versionFormatString) {
                Log.d(TAG, "isValidVersionFormat()");
                if (BOOTLAODER_VERSION_FORMAT.length() == versionFormatString.length()) {
                    Log.d(TAG, "versionFormatString length matches.");
                    String[] splitedVersion = versionFormatString.split(BOOTLOADER_FILE_NAME_SEPRATOR);
                    if (splitedVersion != null && splitedVersion.length == 3) {
                        Log.d(TAG, "versionFormatString having proper underscores.");
                        if (splitedVersion[0].length() == 2
                                && splitedVersion[1].length() == 2
                                && splitedVersion[2].length() == 4) {
                            Log.d(TAG, "versionFormatString having proper version format.");
                            isValidVersionFormat = true;
                            return true;
                        }
                    }
                }
                isValidVersionFormat = false;
                return false;
            }
        }

        /**
         * Eeprom record: priority 4, no reset command, file type 16. The version is two
         * characters, "_", then three single-digit fields.
         */
        class EpromUpdateInfo extends UpdateManager {

            static final String SOFTWARE_NAME = "eeprom";
            private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = false;
            private static final int SOFTWARE_UPDATE_PRIORITY = 4;
            private static final String EPROM_FILE_NAME_PREFIX = "eeprom";
            private static final String EPROM_FILE_NAME_SEPRATOR = "_";
            private static final int FILE_TYPE = 16;
            private static final String FILE_MIME_TYPE = "application/octet-stream";
            /**
             * Six characters: two, an underscore, then three. The getters read only the three
             * after the underscore.
             */
            private static final String EPROM_VERSION_FORMAT = "XX_AAA";

            EpromUpdateInfo() {
                super();
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareUpdatePriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(FILE_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }

            /**
             * The first digit after "_" is the language code, for example "01_234" to 2. Null, a
             * length other than 6 or a non-digit returns -1.
             */
            @Override
            public int getLanguageCode(String format) {
                int languageCode = -1;
                if (format != null) {
                    if (format.length() == EPROM_VERSION_FORMAT.length()) {
                        try {
                            languageCode = Integer.parseInt(Character.toString(format.split(EPROM_FILE_NAME_SEPRATOR)[1].charAt(0)));
                            Log.d(TAG, "Eprom language code: " + languageCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return languageCode;
            }

            /**
             * The second digit after "_", for example "01_234" to 3, or -1 on failure.
             */
            @Override
            public int getMajorNumber(String format) {
                int major = -1;
                if (format != null) {
                    if (format.length() == EPROM_VERSION_FORMAT.length()) {
                        try {
                            major = Integer.parseInt(Character.toString(format.split(EPROM_FILE_NAME_SEPRATOR)[1].charAt(1)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return major;
            }

            /**
             * The third digit after "_", for example "01_234" to 4, or -1 on failure.
             */
            @Override
            public int getMinorNumber(String format) {
                int minor = -1;
                if (format != null) {
                    if (format.length() == EPROM_VERSION_FORMAT.length()) {
                        try {
                            minor = Integer.parseInt(Character.toString(format.split(EPROM_FILE_NAME_SEPRATOR)[1].charAt(2)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return minor;
            }

            /**
             * Requires length 6 and a split into exactly two parts of 2 and 3 characters. "12345_"
             * fails because split drops trailing empty strings and leaves one part.
             */
            @Override
            public boolean isValidVersionFormat(String versionFormatString) {
                Log.d(TAG, "isValidVersionFormat()");
                if (EPROM_VERSION_FORMAT.length() == versionFormatString.length()) {
                    Log.d(TAG, "versionFormatString length matches.");
                    if (versionFormatString.split("_").length == 2
                            && versionFormatString.split("_")[0].length() == 2
                            && versionFormatString.split("_")[1].length() == 3) {
                        isValidVersionFormat = true;
                        return true;
                    }
                }
                isValidVersionFormat = false;
                return false;
            }

            /**
             * For example version "01_234" gives "eeprom_01_234".
             */
            @Override
            public String getFileName() {
                return EPROM_FILE_NAME_PREFIX + EPROM_FILE_NAME_SEPRATOR + getVersion();
            }

            @Override
            public void resetSoftware() {
                Log.d(TAG, "Reset Eprom software info");
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareUpdatePriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(FILE_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }
        }

        /**
         * Application record: priority 5, reset command sent after the update, file type 4. The
         * layout is the same three-field decimal one as the bootloader.
         */
        class ApplicationUpdateInfo extends UpdateManager {

            private static final String SOFTWARE_NAME = "application";
            private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = true;
            private static final int SOFTWARE_UPDATE_PRIORITY = 5;
            private static final String APPLICATION_FILE_NAME_PREFIX = "application";
            private static final String APPLICATION_FILE_NAME_SEPRATOR = "_";
            private static final int FILE_TYPE = 4;
            private static final String FILE_MIME_TYPE = "application/octet-stream";
            /**
             * Same shape as the bootloader pattern: fields of 2, 2 and 4 characters.
             */
            private static final String APPLICATION_VERSION_FORMAT = "EE_XX_FFFF";

            ApplicationUpdateInfo() {
                super();
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareUpdatePriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(FILE_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }

            /**
             * First "_" field in decimal, for example "03_01_0012" to 3. Failure yields 0.
             */
            @Override
            public int getMajorNumber(String format) {
                int major = 0;
                try {
                    major = Integer.parseInt(format.split(APPLICATION_FILE_NAME_SEPRATOR)[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return major;
            }

            /**
             * Second field, for example "03_01_0012" to 1.
             */
            @Override
            public int getMinorNumber(String format) {
                int minor = 0;
                try {
                    minor = Integer.parseInt(format.split(APPLICATION_FILE_NAME_SEPRATOR)[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return minor;
            }

            /**
             * Third field, for example "03_01_0012" to 12, since leading zeros are dropped by the
             * decimal parse.
             */
            @Override
            public int getConfigurationNumber(String format) {
                int config = 0;
                try {
                    config = Integer.parseInt(format.split(APPLICATION_FILE_NAME_SEPRATOR)[2]);
                    Log.d(TAG, "Application configuration number : " + config);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return config;
            }

            @Override
            public String getFileName() {
                return APPLICATION_FILE_NAME_PREFIX + APPLICATION_FILE_NAME_SEPRATOR + getVersion();
            }

            /**
             * Same length and field checks as the bootloader. Digits are not verified.
             */
            @Override
            public boolean isValidVersionFormat(String versionFormatString) {
                Log.d(TAG, "isValidVersionFormat() - application: " + versionFormatString);
                if (APPLICATION_VERSION_FORMAT.length() == versionFormatString.length()) {
                    Log.d(TAG, "versionFormatString length matches.");
                    String[] splitedVersion = versionFormatString.split(APPLICATION_FILE_NAME_SEPRATOR);
                    if (splitedVersion != null && splitedVersion.length == 3) {
                        Log.d(TAG, "versionFormatString having proper underscores.");
                        if (splitedVersion[0].length() == 2
                                && splitedVersion[1].length() == 2
                                && splitedVersion[2].length() == 4) {
                            Log.d(TAG, "versionFormatString having proper version format.");
                            isValidVersionFormat = true;
                            return true;
                        }
                    }
                }
                isValidVersionFormat = false;
                return false;
            }

            @Override
            public void resetSoftware() {
                Log.d(TAG, "Reset Application software info");
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareUpdatePriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(FILE_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }
        }

        /**
         * Flash font record: priority 3, no reset command, file type 32. It uses the eeprom
         * version layout and digit positions.
         */
        class FlashFontUpdateInfo extends UpdateManager {

            /**
             * The software name "eepromflash" differs from the file name prefix "eeprom_flash".
             * Matching by name and matching by file use different strings.
             */
            static final String SOFTWARE_NAME = "eepromflash";
            private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = false;
            private static final int SOFTWARE_UPDATE_PRIORITY = 3;
            private static final String FLASHFONT_FILE_NAME_PREFIX = "eeprom_flash";
            private static final String FLASHFONT_FILE_NAME_SEPRATOR = "_";
            private static final int FILE_TYPE = 32;
            private static final String FILE_MIME_TYPE = "application/octet-stream";
            private static final String FLASHFONT_VERSION_FORMAT = "XX_AAA";

            FlashFontUpdateInfo() {
                super();
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareUpdatePriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(FILE_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }

            /**
             * For example version "01_234" gives "eeprom_flash_01_234", so the prefix itself
             * contains the separator.
             */
            @Override
            public String getFileName() {
                return FLASHFONT_FILE_NAME_PREFIX + FLASHFONT_FILE_NAME_SEPRATOR + getVersion();
            }

            /**
             * Same positions as the eeprom kind: "01_234" gives language code 2. Failure returns
             * -1.
             */
            @Override
            public int getLanguageCode(String format) {
                int languageCode = -1;
                if (format != null) {
                    if (format.length() == FLASHFONT_VERSION_FORMAT.length()) {
                        try {
                            languageCode = Integer.parseInt(Character.toString(format.split(FLASHFONT_FILE_NAME_SEPRATOR)[1].charAt(0)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return languageCode;
            }

            /**
             * Second digit after "_", for example "01_234" to 3.
             */
            @Override
            public int getMajorNumber(String format) {
                int major = -1;
                if (format != null) {
                    if (format.length() == FLASHFONT_VERSION_FORMAT.length()) {
                        try {
                            major = Integer.parseInt(Character.toString(format.split(FLASHFONT_FILE_NAME_SEPRATOR)[1].charAt(1)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return major;
            }

            /**
             * Third digit after "_", for example "01_234" to 4.
             */
            @Override
            public int getMinorNumber(String format) {
                int minor = -1;
                if (format != null) {
                    if (format.length() == FLASHFONT_VERSION_FORMAT.length()) {
                        try {
                            minor = Integer.parseInt(Character.toString(format.split(FLASHFONT_FILE_NAME_SEPRATOR)[1].charAt(2)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return minor;
            }

            @Override
            public boolean isValidVersionFormat(String versionFormatString) {
                Log.d(TAG, "isValidVersionFormat()");
                // Returns before any update, so a null argument leaves the cached flag as it was.
                if (versionFormatString == null) {
                    return false;
                }
                if (FLASHFONT_VERSION_FORMAT.length() == versionFormatString.length()) {
                    Log.d(TAG, "versionFormatString length matches.");
                    if (versionFormatString.split("_").length == 2
                            && versionFormatString.split("_")[0].length() == 2
                            && versionFormatString.split("_")[1].length() == 3) {
                        isValidVersionFormat = true;
                        return true;
                    }
                }
                isValidVersionFormat = false;
                return false;
            }

            /**
             * Restores the same state as the constructor, version included. It logs under the
             * softdevice wording.
             */
            @Override
            public void resetSoftware() {
                Log.d(TAG, "Reset Softdevice software info");
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareUpdatePriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(FILE_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }
        }

        /**
         * Contract every track record meets; UpdateManager implements it with plain fields, and
         * each kind overrides the version parsing and reset.
         */
        interface UpdateInformation {
            void resetSoftware();

            void setIsUpdateAvailable(boolean isUpdate);

            boolean isIsUpdateAvailable();

            String getVersion();

            void setVersion(String version);

            int getMajorNumber(String version);

            Long getMajorNumberForSD(String version);

            int getMinorNumber(String version);

            int getConfigurationNumber(String version);

            int getLanguageCode(String languageCode);

            boolean getDownloadStatus();

            boolean getIsUpdateHasMeetError();

            void setIsZipExtracted(boolean isExtracted);

            boolean isIsZipExtracted();

            String getFileName();

            void setBinFileName(String binFileName);

            String getBinFileName();

            void setDatFileName(String datFileName);

            String getDatFileName();

            void setIsUpdateHasMeetError(boolean isError);

            boolean getShouldSendResetCommandAfterCompletion();

            void setDownloadStatus(boolean downloadStatus);

            void setFileMIMEType(String mime);

            String getFileMIMEType();

            void setFileType(int type);

            int getFileType();

            void setShouldSendResetCommandAfterCompletion(boolean shouldReset);

            String getSoftwareName();

            void setSoftwareName(String sotwareName);

            int getSoftwareUpdatePriority();

            void setSoftwareUpdatePriority(int priority);

            void setSoftAvailableInProduct(boolean avilable);

            void setSoftwareDownloadPath(String filePath);

            String getSoftwareDownloadPath();

            boolean getIsUpdateCompleted();

            void setIsUpdateCompleted(boolean updateCompleted);

            void setIsUpdateProgressing(boolean updateProgress);

            boolean getIsUpdateProgressing();

            boolean isSoftAvailableInProduct();

            public boolean isValidVersionFormat(String version);
        }
    }

    public void startDFUIgnoringBattery (DfuUpdateDetails dfuUpdateDetails){
        Log.d(TAG, "startDFUIgnoringBattery()");
        // This overwrites the shared battery level so the 40 threshold in startDfu passes; the
        // stored level stays at 100 afterwards.
        DeviceInfo.getInstance().setBatteryLevel(100);
        startDfu(dfuUpdateDetails);
    }

    // DFU proceeds only if the battery is at least 40, unless the watch is already in OAD mode.
    public void startDfu (DfuUpdateDetails dfuUpdateDetails) {
        Log.d(TAG, "StartDFU(), called");
        // Each new start clears the error counter and the second-try flag before anything else.
        connectionStateChangeError=0;
        dfuSecondTry=false;
        // The threshold is 40 inclusive: a level of 40 proceeds, 39 stops with BATTERY_LOW.
        if(!mBluetoothService.isWatchInOADMode() && DeviceInfo.getInstance().getBatteryLevel() < MINUMIM_BATTERY_REQUIRED){
            Log.d(TAG, "Battry Low state.");
            updateState(CDEnums.CDOADState.BATTERY_LOW);
            return;
        }
            if (dfuUpdateDetails!= null) {
                // PnP id, address and name must all be set; any null ends the attempt with
                // OAD_ERROR.
                if(dfuUpdateDetails.getPnpId()!=null && dfuUpdateDetails.getDeviceAddress()!=null && dfuUpdateDetails.getDeviceName()!=null) {
                    Log.d(TAG, "PNP id : " + dfuUpdateDetails.getPnpId());
                    Log.d(TAG, "Address : " + dfuUpdateDetails.getDeviceAddress());
                    Log.d(TAG, "Name : " + dfuUpdateDetails.getDeviceName());
                }else {
                    Log.d(TAG, "Received update details are not valid or PnpId does not set");
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                    return;
                }
                String pnpId = dfuUpdateDetails.getPnpId();
                Log.d(TAG, "StartDFU with pnpId: " + dfuUpdateDetails.getPnpId());
                // A fresh track holds an empty id, so a start before the version check has aligned
                // it ends in the PnP mismatch error.
                if (mDfuTrack.getPnpId().equals(pnpId)) {
                    // The stored count only grows. With 3 images pending it becomes 3; after one
                    // finishes, 2 is less than 3, so it stays 3. That keeps the equality test in
                    // updateSoftwareWithDFULib true only for the first image of the batch.
                    if(noOfSoftwareForUpdate==0 || noOfSoftwareForUpdate< getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size()){
                        noOfSoftwareForUpdate = getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size();
                        // Computed only when the count is set or raised, from the same pending
                        // list.
                        NordicDeviceAddressWillChange = doesNordicDeviceAddressWillChange(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()));
                    }
                    Log.d(TAG, "PNPId matches");
                    // Only the part picked by priority is unpacked and started; the rest wait for
                    // later completion events.
                    if (getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                        // Picks the lowest priority number among pending parts. Its zip is
                        // unpacked from the file named by getFileName, the name
                        // DownloadZipTaskForNordic wrote.
                        DFUTrack.UpdateManager highestPrioritySoftware = getHighestPrioritySoftware(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()));
                        // The archive must yield a manifest, a bin and a dat file; if any of them
                        // is missing the attempt ends with OAD_ERROR.
                        ZipInformation zipInfo = extractor.unpackNordicZip(highestPrioritySoftware.getFileName(),highestPrioritySoftware.getSoftwareName());
                        Log.d(TAG, "ZipInfo : " + zipInfo);
                        if ((zipInfo != null) && (zipInfo.getManifestFileName() != null) && (zipInfo.getBinFileName() != null) && (zipInfo.getDatFileName() != null)) {
                            // The bin and dat names stored here are what updateSoftwareWithDFULib
                            // joins to the files directory to build the paths it passes on.
                            highestPrioritySoftware.setIsZipExtracted(true);
                            highestPrioritySoftware.setBinFileName(zipInfo.getBinFileName());
                            highestPrioritySoftware.setDatFileName(zipInfo.getDatFileName());
                            updateSoftwareWithDFULib(highestPrioritySoftware);
                            Log.d(TAG, "Highest priority software is: "+ highestPrioritySoftware.getSoftwareName());
                        }else{
                            updateState(CDEnums.CDOADState.OAD_ERROR);
                            return;
                        }

                    } else {
                        Log.d(TAG, "No software available to download.");
                        updateState(CDEnums.CDOADState.OAD_ERROR);
                        return;
                    }
                } else {
                    Log.d(TAG, "PnpId mismatch");
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                    return;
                }
            } else {
                Log.d(TAG, "Received update details are not valid or PnpId does not set");
                updateState(CDEnums.CDOADState.OAD_ERROR);
                return;
            }

    }

    /**
     * Starts the DFU service for one part on the active peripheral. Some part changes instead drop
     * the link and scan, and handlePoosibleAddDfu then continues from the address the scan
     * reports.
     */
    private void updateSoftwareWithDFULib(DFUTrack.UpdateManager software) {
        Log.d(TAG, "updateSoftwareWithDFULib()");
        connectionStateChangeError=0;
        // The transition check needs an earlier image, a nonzero batch count and a non-empty
        // software list.
        if(previousUpdatedSoftware!=null && noOfSoftwareForUpdate>0 && mDfuTrack.getSoftwareLists().size()>0){
            Log.d(TAG, "previous software updated was "+ (previousUpdatedSoftware.getSoftwareName()));
            // Bootloader followed by eeprom is not in the list below, so that change starts the
            // service directly without a scan.
            Log.d(TAG, "next software to be updated will be " + software.getSoftwareName());
            // After these transitions the device is looked up again by scanning before the next update.
            if( (previousUpdatedSoftware.getSoftwareName().equals("eeprom") && software.getSoftwareName().equals("application")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("eepromflash") && software.getSoftwareName().equals("eeprom")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("eepromflash") && software.getSoftwareName().equals("application")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("bootloader") && software.getSoftwareName().equals("eepromflash")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("bootloader") && software.getSoftwareName().equals("application")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("bootloader") && software.getSoftwareName().equals("application"))
                    ){
                if(!mBluetoothService.isDisconnected()){
                    mBluetoothService.disconnectForDFU();
                }
                // The error flag is set before scanning and cleared again just before the DFU
                // service is started.
                mBluetoothService.setErrorOnDfu();
                mBluetoothService.setmDfuOn(true);
                startBTScan();
                // No service is started here; the update continues from the scan.
                return;
            }
        }
        // The file paths are built under the app's private files directory.
        String filesDirPath = mContext.getFilesDir().getAbsolutePath();
        Log.d(TAG, "Append Path: " +filesDirPath);
        Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        if (p != null) {
            Log.d(TAG, "OAD state : "+mState);
            Log.d(TAG, "Size  : "+getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size());
            Log.d(TAG, "DfuSecondTry :"+dfuSecondTry);
            // Disconnect on the first image of a batch (pending count equals the stored maximum),
            // on a retry after OAD_ERROR, or whenever a connection is still open.
            if(noOfSoftwareForUpdate==getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() && !dfuSecondTry){
                mBluetoothService.disconnectForDFU();
                Log.d(TAG, "Disconnecting for dfu 1");
            } else if(mState==CDEnums.CDOADState.OAD_ERROR && !dfuSecondTry && getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size()>0){
                mBluetoothService.disconnectForDFU();
                Log.d(TAG, "Disconnecting for dfu 2");
            } else if(mBluetoothService.isConnected()){
                mBluetoothService.disconnectForDFU();
            } else{
                Log.d(TAG, "Not disconnecting for dfu");
            }

            mBluetoothService.unsetErrorOnDfu();
            final Intent service = new Intent(mContext, DfuBaseService.class);
            Log.d(TAG, "Device Address: "+p.getAddress());
            Log.d(TAG, "Device Name: "+p.getName());
            // Intent extras are matched by exact key string, so these keys must match the names
            // the DFU service reads.
            service.putExtra("com.carfit.dfu.extra.EXTRA_DEVICE_ADDRESS", p.getAddress());
            service.putExtra("com.carfit.dfu.extra.EXTRA_DEVICE_NAME", p.getName());
            service.putExtra("com.carfit.dfu.extra.EXTRA_MIME_TYPE",software.getFileMIMEType());
            service.putExtra("com.carfit.dfu.extra.EXTRA_FILE_TYPE",software.getFileType());
            // With files directory /data/x/files and bin name a.bin this yields
            // /data/x/files/a.bin.
            service.putExtra("com.carfit.dfu.extra.EXTRA_FILE_PATH", filesDirPath +"/" + software.getBinFileName());
            service.putExtra("com.carfit.dfu.extra.EXTRA_INIT_FILE_PATH", filesDirPath +"/" + software.getDatFileName());
            service.putExtra("com.carfit.dfu.extra.EXTRA_KEEP_BOND",true);
            service.putExtra("com.carfit.dfu.extra.EXTRA_IS_EEPROM_AVAILABLE",isEpromAvailableInProduct());
            DeviceInfo.getInstance();

            // The image is marked as in progress and registered as running before the service
            // starts.
            software.setIsUpdateCompleted(false);
            software.setIsUpdateProgressing(true);
            // The running slot tells the completion and error handlers which part the broadcasts
            // belong to.
            mDfuTrack.setRunningSoftwareUpdateInfo(software);
            Log.d(TAG, "StartService called...");
            mContext.startService(service);
            // The timer starts only after the service has been asked to start.
            startDFUTimer();
        }
        else {
            // Moving from OAD_ERROR to OAD_IDLE first means the updateState call below starts from
            // idle rather than repeating the error state.
            if (mState == CDEnums.CDOADState.OAD_ERROR) {
                mState=CDEnums.CDOADState.OAD_IDLE;
            }
            // No active peripheral: the service is stopped and the error reported.
            abortDFU();
            updateState(CDEnums.CDOADState.OAD_ERROR);
        }
    }

    /**
     * Same flow as updateSoftwareWithDFULib, except it targets the given address and name instead
     * of the active peripheral and has no transition check. A null software returns without
     * changing state.
     */
    private void updateSoftwareWithDFULibWithDiffAdd(DFUTrack.UpdateManager software, String address, String name) {
        Log.d(TAG, "updateSoftwareWithDFULibWithDiffAdd()");
        connectionStateChangeError=0;
        if(software == null){
            Log.d(TAG, "No software for update.");
            return;
        }

        String filesDirPath = mContext.getFilesDir().getAbsolutePath();
        Log.d(TAG, "Append Path: " +filesDirPath);
        // A null address ends in OAD_ERROR instead of starting the service.
        if (software!=null && address!=null) {
            Log.d(TAG, "OAD state : "+mState);
            Log.d(TAG, "Size  : "+getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size());
            Log.d(TAG, "DfuSecondTry :"+dfuSecondTry);
            if (noOfSoftwareForUpdate == getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() && !dfuSecondTry) {
                mBluetoothService.disconnectForDFU();
                Log.d(TAG, "Disconnecting for dfu 1");
            } else if (mState == CDEnums.CDOADState.OAD_ERROR && !dfuSecondTry && getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                mBluetoothService.disconnectForDFU();
                Log.d(TAG, "Disconnecting for dfu 2");
            } else if (mBluetoothService.isConnected()) {
                mBluetoothService.disconnectForDFU();
            } else {
                Log.d(TAG, "Not disconnecting for dfu");
            }
            mBluetoothService.unsetErrorOnDfu();
            final Intent service = new Intent(mContext, DfuBaseService.class);
            Log.d(TAG, "Device Address: "+address);
            Log.d(TAG, "Device Name: "+name);
            service.putExtra("com.carfit.dfu.extra.EXTRA_DEVICE_ADDRESS", address);
            service.putExtra("com.carfit.dfu.extra.EXTRA_DEVICE_NAME", name);
            service.putExtra("com.carfit.dfu.extra.EXTRA_MIME_TYPE", software.getFileMIMEType());
            service.putExtra("com.carfit.dfu.extra.EXTRA_FILE_TYPE", software.getFileType());
            service.putExtra("com.carfit.dfu.extra.EXTRA_FILE_PATH", filesDirPath + "/" + software.getBinFileName());
            service.putExtra("com.carfit.dfu.extra.EXTRA_INIT_FILE_PATH", filesDirPath + "/" + software.getDatFileName());
            service.putExtra("com.carfit.dfu.extra.EXTRA_KEEP_BOND", true);
            service.putExtra("com.carfit.dfu.extra.EXTRA_IS_EEPROM_AVAILABLE", isEpromAvailableInProduct());

            software.setIsUpdateCompleted(false);
            software.setIsUpdateProgressing(true);
            mDfuTrack.setRunningSoftwareUpdateInfo(software);
            mContext.startService(service);
            startDFUTimer();
        } else {
            if (mState == CDEnums.CDOADState.OAD_ERROR) {
                mState=CDEnums.CDOADState.OAD_IDLE;
            }
            updateState(CDEnums.CDOADState.OAD_ERROR);
        }
    }

    /**
     * Null and empty ids are both treated as invalid.
     */
    private boolean isPnpValid(String pnpId) {
        if (pnpId == null) {
            return false;
        }
        if (pnpId.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * An entry is kept only if it is available and downloaded, its name is one of the four known
     * kinds, and that kind's finished flag is still false. Other names are dropped and list order
     * is kept.
     */
    private List<DFUTrack.UpdateManager> getSoftwareWithZipAvailableList(List<DFUTrack.UpdateManager> softwareList) {
        Log.d(TAG, "getSoftwareWithZipAvailableList()");
        List<DFUTrack.UpdateManager> softwareWithUpdateAvailableList = new ArrayList<>();

        for (DFUTrack.UpdateManager software : softwareList) {
            if (software.isIsUpdateAvailable() && software.getDownloadStatus()) {
                Log.d(TAG, "Available software : " + software.getSoftwareName());
                if (software.getSoftwareName().equals("bootloader") && !mDfuTrack.isTempIsBootloaderUpdateFinished() ) {
                    softwareWithUpdateAvailableList.add(software);
                }
                if (software.getSoftwareName().equals("application") && !mDfuTrack.isTempIsApplicationUpdateFinishesd() ) {
                    softwareWithUpdateAvailableList.add(software);
                }
                if (software.getSoftwareName().equals("eeprom") && !mDfuTrack.isTempIsEpromUpdateFinished() ) {
                    softwareWithUpdateAvailableList.add(software);
                }
                if (software.getSoftwareName().equals("eepromflash") && !mDfuTrack.isTempIsFlashFontUpdateFinished() ) {
                    softwareWithUpdateAvailableList.add(software);
                }
            }
        }
        Log.d(TAG, "Available software list count: " + softwareWithUpdateAvailableList.size());
        return softwareWithUpdateAvailableList;
    }

    /**
     * A lower number means a higher priority, and the app's priority is the starting ceiling. With
     * the list [bootloader 1, application 3, eeprom 2] and a ceiling of 3, bootloader is picked.
     * Because the test is <=, on a tie the later entry wins. Returns null for an empty list.
     */
    private DFUTrack.UpdateManager getHighestPrioritySoftware(List<DFUTrack.UpdateManager> softwareList) {
        Log.d(TAG, "getHighestPrioritySoftware()");
        DFUTrack.UpdateManager highestPrioritySoftware = null;
        Log.d(TAG, "Software list size: "+softwareList.size());
        if (softwareList.size() > 0) {
            // The application's priority, 5, is the starting ceiling. With flash font (3),
            // application (5), bootloader (2) and eeprom (4) pending in getSoftwareLists order,
            // flash font lowers the ceiling to 3, application is skipped, bootloader lowers it to
            // 2 and eeprom is skipped, so bootloader wins.
            int maxPrio = mDfuTrack.getAppUpdateInfo().getSoftwareUpdatePriority();
            Log.d(TAG, "MaxPrio soft: "+maxPrio);
            for (DFUTrack.UpdateManager software : softwareList) {
                Log.d(TAG, "Software name :"+software.getSoftwareName());
                if (software.getSoftwareUpdatePriority() <= maxPrio) {
                    highestPrioritySoftware = software;
                    maxPrio = software.getSoftwareUpdatePriority();
                    Log.d(TAG, "Current highest priority software : " + software.getSoftwareName());
                }
                Log.d(TAG, "MaxPrio: " + maxPrio);
            }
            Log.d(TAG, "Finally, highest priority software name: "+highestPrioritySoftware.getSoftwareName());
        }
        return highestPrioritySoftware;
    }

    /**
     * The version has the form major_minor_config; "2_5_11" gives 2 here. A null, non-numeric or
     * missing part gives 0.
     */
    public int getAppMajorNumber(String format) {
        int major = 0;
        try {
            major = Integer.parseInt(format.split("_")[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return major;
    }

    /**
     * "2_5_11" gives 5; without a second part, 0.
     */
    public int getAppMinorNumber(String format) {
        int minor = 0;
        try {
            minor = Integer.parseInt(format.split("_")[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minor;
    }

    /**
     * "2_5_11" gives 11; without a third part, 0.
     */
    public int getAppConfigurationNumber(String format) {
        int config = 0;
        try {
            config = Integer.parseInt(format.split("_")[2]);
            Log.d(TAG, "Application configuration number : " + config);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Same layout and fallback as the application version: "2_5_11" gives 2.
     */
    public int getBLMajorNumber(String format) {
        int major = 0;
        try {
            major = Integer.parseInt(format.split("_")[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return major;
    }

    /**
     * Second field: "2_5_11" gives 5; 0 on failure.
     */
    public int getBLMinorNumber(String format) {
        int minor = 0;
        try {
            minor = Integer.parseInt(format.split("_")[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minor;
    }

    /**
     * Third field: "2_5_11" gives 11; 0 on failure.
     */
    public int getBLConfigurationNumber(String format) {
        int config = 0;
        try {
            config = Integer.parseInt(format.split("_")[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Process-wide record for the legacy OAD path: the PnP id and firmware number from the last
     * version check, and whether the matching image has been downloaded.
     */
    private static class OADTrack {
        private static volatile OADTrack oadTrack;

        /**
         * The first call creates the instance with an empty PnP id; later calls return that same
         * instance.
         */
        public static OADTrack getInstance() {
            if (oadTrack == null) {
                synchronized (OADTrack.class) {
                    if (oadTrack == null) {
                        Log.d(TAG, "returning new oad track instance");
                        oadTrack = new OADTrack("");
                    }
                }
            }
            Log.d(TAG, "returning existing oad track instance");
            return oadTrack;
        }
        /**
         * After reset, the next getInstance builds a fresh instance with an empty PnP id and zero
         * firmware.
         */
        public void reset(){
            oadTrack=null;
        }
        /**
         * True once an image for pnpID and firmware has been saved.
         */
        private boolean binDownloaded;
        private String pnpID;
        /**
         * Firmware number from the version list; 0 means none recorded.
         */
        private int firmware;

        public OADTrack(String pnp) {
            pnpID = pnp;
            firmware = 0;
            binDownloaded = false;
        }

        public boolean getDownloadStatus() {
            return binDownloaded;
        }

        public String getPnpId() {
            return pnpID;
        }

        public int getFirmware() {
            return firmware;
        }

        public void setDownloadStatus(boolean status) {
            binDownloaded = status;
        }

        public void setPnpId(String pnp) {
            pnpID = pnp;
        }

        public void setFirmware(int firmware) {
            this.firmware = firmware;
        }
    }

    /**
     * Maps the phone's default locale to a language code: "zh_TW" gives 3, and any unmapped locale
     * gives -1.
     */
    public int detectCurrentLanguageCode(){
        Log.d(TAG, "detectCurrentLanguage()");
        String languageCode= Locale.getDefault().toString();
        Log.d(TAG, "language code." + languageCode);
        // An unmapped locale returns -1 rather than a language code.
        if(languageMaping.get(languageCode)==null){
            return -1;
        }else
            return languageMaping.get(languageCode);
    }
}
