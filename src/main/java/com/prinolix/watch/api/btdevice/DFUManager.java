package com.prinolix.watch.api.btdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.DfuUpdateDetails;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;
import com.prinolix.watch.api.utilities.ZipExtractor;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import no.nordicsemi.android.dfu.manifest.FileInfo;
import no.nordicsemi.android.dfu.manifest.Manifest;

public class DFUManager {

		private static String TAG = DFUManager.class.getSimpleName();	
		private static final int BIN_FILE_SIZE = 147456;
			
		private Context mContext;
		private ServiceModel mServiceModel = null;
		private BufferedInputStream mBuf = null;
		private int mLastSentBulkNum = -1;
		private static int mPercentage = 0;
		private static int noOfSoftwareForUpdate = 0;
		private boolean NordicDeviceAddressWillChange = false;
		private int mBytesSent = 0;
		private CDEnums.CDOADState mState;

		private boolean mDisableOAD = false;
		private enum WatchMode {
			OAD_MODE, NORMAL_MODE
		}
		
		public enum WatchHWVersion{
			HW_NONE,HW_V1,HW_V2,HW_V3
		}
		
		private WatchMode mWatchMode = WatchMode.NORMAL_MODE;
		private String mPnpId = null;
		private String mXMLFirmware = null;
		private String mApplicationVersion = null;
		private String mEPROMVersion = null;
		private String mBootloaderVersion = null;
		private String mSoftdeviceVersion = null;
		
		private static final String XML_TAG_APP 		= "application";
		private static final String XML_TAG_EPROM 		= "eeprom";
		private static final String XML_TAG_FONT_FLASH 	= "eepromflash";
		private static final String XML_TAG_BOOTLOADER 	= "bootloader";
		private static final String XML_TAG_SOFT_DEVICE = "softdevice";
		private static final String Nordic_PNP_ID = "01970010000001";
			
		private BluetoothService mBluetoothService;
		private Handler mHandler = null;
		private Handler mICHandler = null;
		
		private OADTrack mOadTrack;
		private boolean mOADServiceRequestInProgress = false;
		private boolean mDisconnectExpected = false;

		private static final String FIRMWARE_XML_URL = "http://firmware.example/firmware/firmware-android-release-v1.xml";
		private static final String FIRMWARE_BASE_URL = "http://firmware.example/firmware/";
		
		private static final String DFU_FIRMWARE_XML_URL = "http://firmware.example/dfu/firmware-release-v4.xml";
		private static final String DFU_ZIP_BASE_URL = "http://firmware.example/dfu/";
				
		private static final int MINUMIM_BATTERY_REQUIRED = 40;
		
		private static final String TEMP_BIN_FILENAME = "oad_temp_bin_file";
		public  static final String EXTRA_OAD_PERCENTAGE = "com.connectedevice.extra.OAD_PERCENTAGE";	
		public  static final String EXTRA_OAD_STATUS = "com.connectedevice.extra.OAD_STATUS";	
		public  static final String ASYNC_TASK_SUCCESS = "1";	
		public  static final String ASYNC_TASK_FAIL = "2";	
		private static final String DEFAULT_PNP_ID = "";
		
		private static final String OAD = "oad";
		private static final String DFU = "E-STRAP";
		
		private static final String OAD_PREFERENCES_NAME = "com.prinolix.watch.api.OadPreferences"; 
		
		private static final int START_OAD_TIMEOUT = 30*1000;
		private static final int START_INTERNET_CONN_TIMEOUT = 45*1000;
		private static final int SCAN_SEARCH_TIMEOUT = 25*1000;
		private static final int DFU_INTERNET_TIMEOUT = 20*1000;
		
		private static final int MAX_CONNECTION_STATE_CHANGE_ALLOWED = 2;
		private int connectionStateChangeError = 0;
		
		private InputStream inputStream = null;
		private FileOutputStream outputStream = null;
		private HashMap<String, Integer> deviceFailCount;
		private ZipExtractor extractor = null;
		private Manifest manifest = null;
		private String manifestData = null;
		private FileInfo applicationInfo;
		private FileInfo epromInfo;
		private boolean isEpromDFUInProgress = false;
		private boolean isApplicationDFUInProgress = false;
		private DFUTrack mDfuTrack;
		private static boolean dfuSecondTry = false;
		private boolean epromSecondTry = false;
		private boolean appSecondTry = false;
		private boolean isNordicConnectionHandlingInProgress = false;
		
		private DFUTrack.UpdateManager previousUpdatedSoftware = null;
		private DFUTrack.UpdateManager previousUpdatedBootloader = null;
		
		private int currentLanguageCode;
		DFUUpdateXML dfuInfo;
		
		static HashMap <String,Integer> languageMaping = new HashMap <String,Integer>();
		
		public DFUManager(Context context, ServiceModel serviceModel) {
			
			String tag = DFUManager.class.getSimpleName();
			TAG = Util.getRandomTag(tag);
			Log.d(TAG,"DFUManager()");
			
			mContext = context;
			
			languageMaping.put("zh_CN",1);
			languageMaping.put("ja_JP",2);
			languageMaping.put("zh_TW",3);
			languageMaping.put("ko_KR",4);
			
			mServiceModel = serviceModel;	
			extractor = ZipExtractor.getInstance(mContext);
			mState = CDEnums.CDOADState.OAD_IDLE;
			mHandler = new Handler();
			mICHandler = new Handler();
			mDfuTrack = DFUTrack.getInstance();
			mOadTrack = OADTrack.getInstance();
			
			deviceFailCount = new HashMap<String, Integer>();
			if((DevInfo.isSamsung() || DevInfo.isXiaomi()) && 
					(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
				mDisableOAD = true;
			} else {
				mDisableOAD = false;
			}
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
			broadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
			configureLanguageChangeReceiver();
		}
		
		private void configureLanguageChangeReceiver() {
			IntentFilter lanChangeFilter = new IntentFilter();
			lanChangeFilter.addAction("android.intent.action.LOCALE_CHANGED");
			mContext.registerReceiver(mLanguageChangedReceiver, lanChangeFilter);	
		}
		
		private final BroadcastReceiver mLanguageChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "Language change receiver :");
				String action = intent.getAction();
				if(action.equals("android.intent.action.LOCALE_CHANGED")) {
					
					String languageCode = java.util.Locale.getDefault().toString();
					Log.d(TAG, "Language code: " + languageCode);
					Log.d(TAG, "Language code value: " + languageMaping.get(languageCode));
					
					if (languageMaping.get(languageCode)!= null) {
						
					Log.d(TAG, "language changed, do language change action.");	
					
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
		
		private IntentFilter makeDfuUpdateIntentFilter() {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.carfit.dfu.broadcast.BROADCAST_PROGRESS");
			intentFilter.addAction("com.carfit.dfu.broadcast.BROADCAST_ERROR");
			return intentFilter;
		}
		
		private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction();
				
				Log.d("mDfuUpdateReceiver", "received : " + action); 
				
				if ("com.carfit.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
					int progress = intent.getIntExtra("com.carfit.dfu.extra.EXTRA_DATA", 0);
					Log.d("mDfuUpdateReceiver", "progress : " + progress);
					int currentPart = intent.getIntExtra("com.carfit.dfu.extra.EXTRA_PART_CURRENT", 1);
					int totalParts = intent.getIntExtra("com.carfit.dfu.extra.EXTRA_PARTS_TOTAL", 1);
					updateDfuProgress(progress, currentPart, totalParts, false);
				} else if ("com.carfit.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
					int errorCode = intent.getIntExtra("com.carfit.dfu.extra.EXTRA_DATA", 0);
					
					updateDfuProgress(errorCode, 0, 0, true);
				}
			}
		};

		private void updateDfuProgress(int progress, int part, int max,boolean isError) {
			int newPercentage = 0;
			
			Log.d(TAG, "progress: " + progress + " part : " + part);
			Log.d(TAG, "Dfu update is progressing for Eprom value: " + isEpromDFUInProgress);
			Log.d(TAG, "Dfu update is progressing for Application value: " + isApplicationDFUInProgress);
			switch (progress) {
			
			
			case -1: // connecting
				if (mState == CDEnums.CDOADState.OAD_FINISHED) {
					Log.d(TAG, "DFU connecting comes in OAD_FINISHED, return");
					return;
				}
				
				startDFUTimer();
				mState = CDEnums.CDOADState.OAD_DOWNLOAD_STARTING;
				Log.d(TAG, "DFU CONNECTING: ");
				updateState(CDEnums.CDOADState.OAD_DOWNLOAD_STARTING);

				break;
			case -4: // validating
				startDFUTimer();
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
			case -5: // disconnecting
				startDFUTimer();
				Log.d(TAG, "DFU Disconnection: "+ "Progresss is :" + mPercentage);
				break;
			case -6: // completed
				stopDFUTimer();
				boolean deviceAddressWillChange = false;
				Log.d(TAG, "DFU PROGRESS_COMPLETED: "+ "Progresss is :" + mPercentage);
				
				if(mDfuTrack.getRunningSoftwareUpdateInfo()!=null) {
					previousUpdatedSoftware = mDfuTrack.getRunningSoftwareUpdateInfo(); //Maintain the latest finished software
					Log.d(TAG, "Running software for update is : " + mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName());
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
					mDfuTrack.getRunningSoftwareUpdateInfo().resetSoftware();
					mDfuTrack.setRunningSoftwareUpdateInfo(null);
				} else {
					Log.d(TAG, "unable to get running software information");
				}
				
				if (getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
					
					mPercentage = 100 / noOfSoftwareForUpdate
							* (noOfSoftwareForUpdate - getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists())
									.size());

					Peripheral p = PeripheralAccess.getInstance(mContext)
							.getActivePeripheral();
					if (p != null) {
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
						startDfu(dfuUpdateDetails);
					}
				
					break;
				}

				noOfSoftwareForUpdate = 0;
				mServiceModel.onOADPercentageUpdate(100);
				mPercentage = 0;
				previousUpdatedSoftware = null;
				previousUpdatedBootloader = null;
				
				abortDFU();
				mBluetoothService.exitDfuMode();
				mBluetoothService.unsetErrorOnDfu();
				
				Log.d(TAG, "Nordic device address change flag value: " + NordicDeviceAddressWillChange);
				if(NordicDeviceAddressWillChange) {
					mBluetoothService.changeAddAfterDfu(true);
				} else {
					mBluetoothService.changeAddAfterDfu(false);
				}
				
				updateState(CDEnums.CDOADState.OAD_FINISHED);
				
				mState = CDEnums.CDOADState.OAD_IDLE;
				Log.d(TAG, "Progress completed");
				resetDFUTrack();
				break;
			case -7: // aborted
				try {
					if(mDfuTrack == null || getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() == 0) {
						Log.d(TAG, "Progress abort received after update finished.");
						stopDFUTimer();
						mBluetoothService.unsetErrorOnDfu();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(mState != CDEnums.CDOADState.OAD_IDLE && mState != CDEnums.CDOADState.OAD_FINISHED) {
					updateState(CDEnums.CDOADState.OAD_ERROR);
					mBluetoothService.unsetErrorOnDfu();
					mBluetoothService.connectAfterDfu();
					stopDFUTimer();
				}
				break;
			case -10: // connection state change error
				Log.d(TAG, "Connection state change error comes.");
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
			case 4106:
				break;
			default:
				if(isError) {
					if (mState == CDEnums.CDOADState.OAD_FINISHED || mState == CDEnums.CDOADState.OAD_IDLE) {
						Log.d(TAG, "DFU error come in state of OAD_IDLE or OAD_FINISHED");
						return;
					}
					
					Log.d(TAG, "DFU Error comes");
					if(!dfuSecondTry) {
						dfuSecondTry = true;
						stopDFUTimer();
						
						if(mDfuTrack.getRunningSoftwareUpdateInfo()!=null) {
							Log.d(TAG, "Retrying software : " + mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName());
							mDfuTrack.getRunningSoftwareUpdateInfo().setIsUpdateProgressing(false);
							
							if (!mBluetoothService.isDisconnected()) {
								Log.d(TAG, "Reproduced");
				
								mBluetoothService.disconnectForDFU();
								
							 }
							
							mBluetoothService.setErrorOnDfu();
							startBTScan();
						
							return;
						}
					}
					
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

					if((noOfAvailableSoftware == 0) || (noOfSoftwareForUpdate == 0)) {
						Log.d(TAG, "Progress received in wrong state. Discarding...");
						if(mState == CDEnums.CDOADState.OAD_FINISHED || mState == CDEnums.CDOADState.OAD_IDLE) { //Abort the NRF
							abortDFU();
							resetDFUTrack();
						}else {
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
					
					if (noOfAvailableSoftware == noOfSoftwareForUpdate) {
						mPercentage = (progress / noOfSoftwareForUpdate);
						newPercentage = mPercentage;

						Log.d(TAG, "NoOfSoftwareForUpdate : "+ noOfSoftwareForUpdate);
						Log.d(TAG, "mPercentage: " + mPercentage);
						Log.d(TAG, "Display Percentage 1: " + newPercentage);

					} else {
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
					
					updateState(CDEnums.CDOADState.OAD_DOWNLOADING);
					try {
						Log.d(TAG, "No of software for update: " + noOfSoftwareForUpdate);
						Log.d(TAG, "Downloading software : " + (noOfSoftwareForUpdate - noOfAvailableSoftware + 1));
						Log.d(TAG, "Downloading software name :" + mDfuTrack.getRunningSoftwareUpdateInfo().getSoftwareName());
					} catch (Exception e) {
						Log.d(TAG, "No information for running software", e);
					}
					
					dfuSecondTry = false;
					mServiceModel.onOADPercentageUpdate(newPercentage);
					break;
				}
			}
		}
			
			private void startBTScan() {
				startDFUTimer();
				mBluetoothService.printBondedDevices();
				mBluetoothService.scanForSearch(SCAN_SEARCH_TIMEOUT);				
			}

			private void handlePoosibleAddDfu(String address,String name) {
				Log.d(TAG, "handlePoosibleAddDfu()");

				if (mDfuTrack.getRunningSoftwareUpdateInfo() == null) {
					
						updateSoftwareWithDFULibWithDiffAdd(getHighestPrioritySoftware(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists())),address, name);
						
				} else {
					updateSoftwareWithDFULibWithDiffAdd(mDfuTrack.getRunningSoftwareUpdateInfo(), address, name);
				} 

			}
			
		}
