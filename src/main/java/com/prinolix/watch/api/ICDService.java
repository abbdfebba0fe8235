package com.prinolix.watch.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;

import com.prinolix.watch.api.domain.Car;
import com.prinolix.watch.api.domain.DfuUpdateDetails;
import com.prinolix.watch.api.domain.Driver;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.user.CarInfo;
import com.prinolix.watch.api.user.CarfitUser;
import com.prinolix.watch.api.user.DriveInfo;
import com.prinolix.watch.api.user.DriveTile;
import com.prinolix.watch.api.utilities.CalibratedValues;
import com.prinolix.watch.api.utilities.CarfitEventDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The ConnectedDevice service API. Events triggered by the methods of this interface are delivered
 * through {@link ICDServiceCallbacks} and the listeners in {@link ICDServiceCallbacks_v2} and {@link ICFCallbacks}.</p>
 *
 * <p>API consumer is responsible for:
 * <ul>
 * <li>Implementing and instantiating a {@link ICDServiceCallbacks} object.</li>
 * <li>Retrieving a ICDService instance from {@link com.prinolix.watch.api.ICDServiceFactory} when needed.</li>
 * </ul>
 * </p>
 */
public interface ICDService {
  /**
   * Counterpart of stopCDService. Most calls below return nothing; their results come back through
   * the callbacks registered with this interface.
   */
  void startCDService(Context context);

  /**
   * Counterpart of startCDService.
   */
  void stopCDService();

  /**
   * Register the {@link ICDServiceCallbacks} callback instance to listen to all CDService events.
   *
   * @param cb {@link ICDServiceCallbacks}
   */
  void registerCallback(ICDServiceCallbacks cb);

  /**
   * Starts BLE scanning for ConnectTag devices
   *
   * @param scanPeriod the timeout of the scan.
   */
  void startScan(int scanPeriod);

  /**
   * Starts a background BLE low power scan.
   */
  void startBgScan();

  /**
   * Stops an ongoing BLE scan.
   */
  void stopScan();

  /**
   * Retrieves the current bonded peripherals
   *
   * @return a list of {@link CDPeripheral} objects
   */
  List<CDPeripheral> getBondedPeripherals();

  /**
   * Connects to a peripheral.
   *
   * @param peripheral {@link CDPeripheral}
   */
  void connectPeripheral(CDPeripheral peripheral);

  /**
   * Disconnects from a peripheral
   *
   * @param peripheral {@link CDPeripheral}
   */
  void disconnectPeripheral(CDPeripheral peripheral);

  /**
   * Forgets a peripheral
   *
   * @param peripheral {@link CDPeripheral}
   */
  void forgetPeripheral(CDPeripheral peripheral);

  /**
   * Starts OAD
   *
   * @param fileToLoad file name from assets to upload to the peripheral
   */
  void startOAD(String fileToLoad);

  /**
   * Sends a name to a peripheral
   *
   * @param name the name string
   */
  void writeNameOnPeripheral(String name);

  /**
   * Sends an alert
   *
   * @param type       the {@link com.prinolix.watch.api.CDEnums.CDAlertType}
   * @param icon       the icon of the alert
   * @param vibrations the number of vibrations the alert persists
   * @param text       the text of the alert
   * @param action     the action to be performed upon alert trigger
   * @param url        the url to be sent upon alert trigger
   */
  void sendAlertToPeripheral(CDEnums.CDAlertType type, String icon, int vibrations, String text, String action, String url);

  /**
   * Sends an immediate alert.
   *
   * @param level the level of the alert.
   */
  void sendImmediateAlertToPeripheral(CDEnums.CDImmediateAlertLevel level);

  /**
   * Retrieves the alert level of the immediate alert characteristic.
   *
   * @return CONNECTED_DEVICE_IMMEDIATE_ALERT_LEVEL_NONE
   * CONNECTED_DEVICE_IMMEDIATE_ALERT_LEVEL_MILD
   * CONNECTED_DEVICE_IMMEDIATE_ALERT_LEVEL_HIGH
   */
  CDEnums.CDImmediateAlertLevel getImmediateAlertLevel();

  /**
   * Sets the link loss timeout on the attached peripheral
   *
   * @param time timeout value
   */
  void setLinkLossTimeoutForPeripheral(int time);

  /**
   * Issues a power command to the attached peripheral
   */
  void sendPowerCommandToPeripheral();

  /**
   * Writes the configuration of the peripheral
   *
   * @param type    the {@link com.prinolix.watch.api.CDEnums.CDAlertType} to set the config for
   * @param enabled is the alert enabled
   */
  void setAlertConfig(CDEnums.CDAlertType type, boolean enabled);

  /**
   * Sends the battery percentage of the device to the attached peripheral (i.e. inputting 50 would represent 50%)
   *
   * @param batteryPercent the battery percent
   */
  void sendBatteryPercentageToPeripheral(int batteryPercent);

  /**
   * Checks is the bluetooth is enabled
   *
   * @return true if enabled, false if disabled
   */
  boolean isBluetoothEnabled();

  /**
   * Retrieves the current connected peripheral
   *
   * @return the connected {@link CDPeripheral}
   */
  CDPeripheral getConnectedPeripheral();

  /**
   * Retrieves the version of the attached peripheral
   *
   * @return the {@link CDPeripheralVersion} of the attached peripheral
   */
  CDPeripheralVersion getVersionForConnectedPeripheral();

  /**
   * Retrieves the preferences saved to the attached peripheral
   *
   * @return the {@link CDPeripheralSettings} of the attached peripheral
   */
  CDPeripheralSettings getSettingsForConnectedPeripheral();

  /**
   * Uploads a {@link CDUser} to the attached peripheral
   *
   * @param user the {@link CDUser} to upload to the peripheral
   */
  void registerUser(CDUser user);

  /**
   * Registers the {@link CDUser} to the backend.
   *
   * @param user the {@link CDUser} to to register to use with the backend. This will also set it as the currently logged
   *             in user and be returned with the next call to getLoggedInUser().
   */
  void registerUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback callback);

  /**
   * Updates the current logged in user registered on the backend.
   *
   * @param user the updated {@link CDUser}
   */
  void updateUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback callback);

  /**
   * Gets the logged in CDUser on the backend.
   *
   * @return the logged in {@link CDUser}
   */
  CDUser getLoggedInUser();

  /**
   * Set the encryption level for the attached peripheral
   *
   * @param level the {@link com.prinolix.watch.api.CDEnums.CDEncryptionLevel} of the encryption
   */
  void setEncryptionLevel(CDEnums.CDEncryptionLevel level);

  /**
   * Set time format on the connected peripheral
   *
   * @param format the format of the time
   */
  void setTimeFormat(CDEnums.CDTimeFormat format);

  /**
   * Call this method on the start of every app when it's launched.
   */
  void reportAppStart();

  /**
   * Sets time source on the connected peripheral
   *
   * @param source         the {@link com.prinolix.watch.api.CDEnums.CDTimeSource} of the source
   * @param timeZoneOffset the time zone offset
   */
  void setTimeSource(CDEnums.CDTimeSource source, String timeZoneOffset);

  /**
   * Enables/disables activity tracking on the connected peripheral service
   *
   * @param enable true or false: active or not, respectively
   */
  boolean enableActivity(boolean enable);

  /**
   * Sets the activity level on the connected peripheral.
   *
   * @param level CONNECTED_DEVICE_ACTIVITY_LEVEL_MOST_ACCURATE
   *              CONNECTED_DEVICE_ACTIVITY_LEVEL_ACCURATE
   *              CONNECTED_DEVICE_ACTIVITY_LEVEL_AVERAGE
   *              CONNECTED_DEVICE_ACTIVITY_LEVEL_LEAST_ACCURATE
   */
  void setActivityLevelSensitivity(int level);

  /**
   * Sets the activity goal on the connected peripheral.
   *
   * @param goal is in steps
   */
  void setActivityGoal(int goal);

  /**
   * Sets the inactivity reminder on the connected peripheral.
   *
   * @param inactivityReminderMins is in minutes
   */
  void setInactiveReminder(int inactivityReminderMins);

  /**
   * Requests the activity data.
   *
   * @param cb         the callback receiving the activity data
   * @param indexStart the index of the array to start retrieving to
   * @param count      number of elements to retrieve
   * @return true if success
   */
  boolean getActivityData(ICDServiceCallbacks_v2.OnActivityDataCallback cb, int indexStart, int count);

  /**
   * Requests the raw activity data of the watch.
   *
   * @param cb the callback receiving the activity data
   */
  void getRawWatchActivityData(ICDServiceCallbacks_v2.OnActivityDataCallback cb);

  /**
   * Register the OnActivityDataChangedListener callback instance to listen CDService activity data updates.
   *
   * @param cb {@link ICDServiceCallbacks_v2.OnActivityDataChangedListener}
   */
  void registerOnActivityDataChangeListener(ICDServiceCallbacks_v2.OnActivityDataChangedListener cb);

  /**
   * Unregister the OnActivityDataChangedListener callback instance from the list of CDService activity data listeners.
   *
   * @param cb {@link ICDServiceCallbacks_v2.OnActivityDataChangedListener}
   */
  void unregisterOnActivityDataChangeListener(ICDServiceCallbacks_v2.OnActivityDataChangedListener cb);

  /**
   * Clears all activity data store from the local phone db
   */
  void clearAllActivityData();

  /**
   * Generate fake activity data
   *
   * @param cb         the callback for the call
   * @param numDays    the number of days to generate
   * @param timeScaler the time scaler
   */
  void generateFakeActivityData(ICDServiceCallbacks_v2.OnGenerateFakeActivityDataResultCallback cb, int numDays, int timeScaler);

  /**
   * Register the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnAcknowledgeListener} instance on
   * the list of CDService listeners.
   *
   * @param cb OnAcknowledgeListener instance.
   */
  void registerOnAcknowledgeListener(ICDServiceCallbacks_v2.OnAcknowledgeListener cb);

  /**
   * Unregister {@link ICDServiceCallbacks_v2.OnAcknowledgeListener} instance from the list of CDService listeners.
   *
   * @param cb OnAcknowledgeListener instance.
   */
  void unregisterOnAcknowledgeListener(ICDServiceCallbacks_v2.OnAcknowledgeListener cb);

  /**
   * Gets the connection state of the CDService
   *
   * @return CONNECTED_DEVICE_DISCONNECTED,
   * CONNECTED_DEVICE_CONNECTED,
   * CONNECTED_DEVICE_ERROR
   */
  CDEnums.CDConnectionState getConnectionState();

  /**
   * Register the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnConnectionStateChangeListener} instance to the list
   * of CDService callbacks.
   *
   * @param cb OnConnectionStateChangeListener instance.
   */
  void registerOnConnectionStateChangeListener(ICDServiceCallbacks_v2.OnConnectionStateChangeListener cb);

  /**
   * Unregister the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnConnectionStateChangeListener} instance from the
   * list of CDService callbacks.
   *
   * @param cb OnConnectionStateChangeListener instance.
   */
  void unregisterOnConnectionStateChangeListener(ICDServiceCallbacks_v2.OnConnectionStateChangeListener cb);

  /**
   * Gets a list of all the current active {@link com.prinolix.watch.api.CDErrorObject}s
   *
   * @return the active errors
   */
  List<CDErrorObject> getAllActiveErrors();

  /**
   * Register the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnErrorChangeListener} instance to the list
   * of CDService callbacks.
   *
   * @param cb OnErrorChangeListener instance.
   */
  void registerOnErrorChangeListener(ICDServiceCallbacks_v2.OnErrorChangeListener cb);

  /**
   * Unregister the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnErrorChangeListener} instance from the
   * list of CDService callbacks.
   *
   * @param cb OnErrorChangeListener instance.
   */
  void unregisterOnErrorChangeListener(ICDServiceCallbacks_v2.OnErrorChangeListener cb);

  /**
   * Register the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnButtonPressListener} instance to the list
   * of CDService callbacks.
   *
   * @param cb OnButtonPressListener instance.
   */
  void registerOnButtonPressListener(ICDServiceCallbacks_v2.OnButtonPressListener cb);

  /**
   * Unregister the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnButtonPressListener} instance from the
   * list of CDService callbacks.
   *
   * @param cb OnButtonPressListener instance.
   */
  void unregisterOnButtonPressListener(ICDServiceCallbacks_v2.OnButtonPressListener cb);

  /**
   * Gets the current user settings for the myDots.
   *
   * @return CDSettings
   */
  CDSettings getSettings();

  /**
   * Tells what the state of an OAD operation is at this time.
   *
   * @return the {@link com.prinolix.watch.api.CDEnums.CDOADState} representing the current OAD work load.
   */
  CDEnums.CDOADState getOADState();

  /**
   * Gets the latests reported OAD percentage
   *
   * @return the latest OAD percentage.
   */
  int getOADPercentage();

  /**
   * Signals that the receiver app can now safely transition back to the home screen etc after an OAD session has completed.
   */
  void ackOADState();

  /**
   * Register the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OADCallbacks} instance to the list
   * of CDService callbacks.
   *
   * @param callback OADCallbacks instance.
   */
  void registerOADCallbacks(ICDServiceCallbacks_v2.OADCallbacks callback);

  /**
   * Unregister the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OADCallbacks} instance from the
   * list of CDService callbacks.
   *
   * @param callback OADCallbacks instance.
   */
  void unregisterOADCallbacks(ICDServiceCallbacks_v2.OADCallbacks callback);

  /**
   * Tells whether an Out Of Range alert is currently taking place.
   *
   * @return true if an alert is currently taking place, false otherwise
   */
  boolean isOORAlertActive();

  /**
   * Signals that the Out Of Range alert has concluded.
   */
  void cancelOORAlert();

  /**
   * Register the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnOORAlertChangeListener} instance to the list
   * of CDService OOR callbacks.
   *
   * @param callback OnOORAlertChangeListener instance.
   */
  void registerOnOORListener(ICDServiceCallbacks_v2.OnOORAlertChangeListener callback);

  /**
   * Unregister the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnOORAlertChangeListener} instance from the
   * list of CDService callbacks.
   *
   * @param callback OnOORAlertChangeListener instance.
   */
  void unregisterOnOORListener(ICDServiceCallbacks_v2.OnOORAlertChangeListener callback);

  /**
   * Gets the build in activity note display mode
   *
   * @return true if enabled, false otherwise.
   */
  boolean getActivityNoteDisplay();

  /**
   * Enables display mode for the built-in activity notes on this device.
   *
   * @param enable true if notes should be displayed, false otherwise.
   */
  void enableActivityNoteDisplay(boolean enable);

  /**
   * Reports an app state change down to the watches
   *
   * @param appState the {@link com.prinolix.watch.api.CDEnums.CDAppState} transition
   */
  void reportAppStateChange(CDEnums.CDAppState appState);

  /**
   * Signals that the receiver app can now safely transition back to the home screen etc after any critical error mode.
   */
  void ackErrorMode();

  /**
   * Register the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnBluetoothResponseListener} instance to the list
   * of CDService callbacks.
   *
   * @param callback OnBluetoothResponseListener instance.
   */
  void registerOnBleStateChangeListener(ICDServiceCallbacks_v2.OnBluetoothResponseListener callback);

  /**
   * Unregister the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnBluetoothResponseListener} instance from the
   * list of CDService callbacks.
   *
   * @param callback OnBluetoothResponseListener instance.
   */
  void unregisterOnOnBleStateChangeListener(ICDServiceCallbacks_v2.OnBluetoothResponseListener callback);

  /**
   * Gets the number of consecutive failures that an OAD dfu session has had during any moment
   */
  int getOadFailureCount();

  /**
   * Starts a DFU sequence
   *
   * @param dfuInfo The DFUUpdateDetails.
   */
  void startDfu(DfuUpdateDetails dfuInfo);

  /**
   * Starts a DFU sequence with the given file, ignoring the battery level.
   *
   * @param filename the name of the update file
   */
  void startDFUIgnoringBattery(String filename);

  /**
   * Gets the last {@link BluetoothDevice} that the {@link CDService} connected to
   *
   * @return the {@link BluetoothDevice}
   */
  BluetoothDevice getConnectedBluetoothDevice();

  /**
   * Retries the DFU process, ignoring the battery level.
   */
  void retryDFUIgnoringBattery();

  /**
   * Cancels DFU process that is currently running
   */
  void cancelDfu();

  /**
   * Cancels the connection attempt in progress.
   */
  void cancelOngoingConnection();

  /**
   * Retries the DFU process.
   */
  void retryDfu();

  /**
   * Register the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnBatteryLevelReceived} instance to the list
   * of CDService callbacks.
   *
   * @param callback a OnBatteryLevelReceived instance.
   */
  void registerOnBatteryLevelChangeListener(ICDServiceCallbacks_v2.OnBatteryLevelReceived callback);

  /**
   * Unregister the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnBatteryLevelReceived} instance from the
   * list of CDService callbacks.
   *
   * @param callback a OnBatteryLevelReceived instance.
   */
  void unregisterOnBatteryLevelChangeListener(ICDServiceCallbacks_v2.OnBatteryLevelReceived callback);

  /**
   * Register the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnFindMeAcknowledged} instance to the list
   * of CDService callbacks.
   *
   * @param callback a OnFindMeAcknowledged instance.
   */
  void registerOnFindMeAckListener(ICDServiceCallbacks_v2.OnFindMeAcknowledged callback);

  /**
   * Unregister the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnFindMeAcknowledged} instance from the
   * list of CDService callbacks.
   *
   * @param callback a OnFindMeAcknowledged device instance.
   */
  void unregisterOnFindMeAckListener(ICDServiceCallbacks_v2.OnFindMeAcknowledged callback);

  /**
   * Returns the current BatteryLevel data of the connected device.
   *
   * @return int
   */
  int getConnectedDeviceBatteryLevel();

  /**
   * Checks if an update exists for the watch.
   */
  void checkForUpdate();

  /**
   * Acknowledges the low battery broadcast.
   */
  void ackBatteryLow();

  /**
   * Stops the find my phone sound if it's running.
   */
  void stopFindMyPhoneSound();

  /**
   * Removes the bonds of the devices.
   */
  void removeBondOfDevices();

  /**
   * Retries the current updating process
   */
  void retryUpdate();

  /**
   * Broadcasts ALL THE CURRENTLY CONNECTED DEVICES at this moment in time.
   */
  void checkAlreadyConnectedDevices();

  /**
   * Stops the broadcast of all the currently connected devices.
   */
  void stopBroadcastingConnectedDevices();

  /**
   * Retries the OAD process with the currently connected device.
   */
  void retryOAD(String fileName);

  /**
   * Register the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnLifeStyleReportReceived} instance to the list
   * of CDService callbacks.
   *
   * @param callback the OnLifeStyleReportReceived instance.
   */
  void registerLifeStyleReportListener(ICDServiceCallbacks_v2.OnLifeStyleReportReceived callback);

  /**
   * Requests the lifestyle reports.
   *
   * @param reportType - the reports to request.
   * @param callback   - the OnLifeStyleReportReceived instance to be called back.
   */
  void getLifeStyleReports(long reportType, ICDServiceCallbacks_v2.OnLifeStyleReportReceived callback);

  /**
   * Unregister the {@link com.prinolix.watch.api.ICDServiceCallbacks_v2.OnLifeStyleReportReceived} instance from the list
   * of CDService callbacks.
   *
   * @param callback the OnLifeStyleReportReceived instance.
   */
  void unregisterLifeStyleReportListener(ICDServiceCallbacks_v2.OnLifeStyleReportReceived callback);

  /**
   * The outcome arrives on cb: onCarfitUserRegistered with the registered user, or onError with a
   * message. getCarfitUser returns the user set by this call.
   */
  void registerCarFitUser(CarfitUser mUser, ICFCallbacks.OnCarfitUserRegisterCallback cb);

  /**
   * Accept the CarfitCarInfo object and work with the {@link ICFCallbacks.OnCarfitCarInfoRegisterCallback}
   * to get CarfitCarInfo details which gets updated with additional response values from the cloud otherwise
   * the CarInfo received here is being returned to the caller in the
   * {@link com.prinolix.watch.api.ICFCallbacks.OnCarfitCarInfoRegisterCallback}
   *
   * @param mCarInfo CarInfo
   * @param cb       OnCarfitCarInfoRegisterCallback The call back after the registration
   */
  void registerCarFitCarInfo(CarInfo mCarInfo, ICFCallbacks.OnCarfitCarInfoRegisterCallback cb);

  /**
   * This is just a reference to the current Carfit user - set when :
   * {@link #registerCarFitUser(CarfitUser, ICFCallbacks.OnCarfitUserRegisterCallback)} is called
   *
   * @return CarfitUser  The current Carfit User as set by the local service
   */
  CarfitUser getCarfitUser();

  /**
   * Get a reference to the CarInfo which was registered with the cloud
   *
   * @param vinId The VinId for the CarInfo being requested
   * @return The Registered CarInfo, null if not available
   */
  CarInfo getCarInfo(int vinId);


  /**
   * Get the Car Information from the cloud
   *
   * @param sVin     the VIN
   * @param callback the OnVINInformationCallback instance
   */
  void getVINInformation(String sVin, ICFCallbacks.OnVINInformationCallback callback);

  /**
   * Register the {@link com.prinolix.watch.api.ICFCallbacks.OnCarDataReportReceived} instance to the list
   * of CarfitService callbacks.
   *
   * @param callback the OnCarDataReportReceived instance.
   */
  void registerCarDataReportListener(ICFCallbacks.OnCarDataReportReceived callback);

  /**
   * Unregister the {@link com.prinolix.watch.api.ICFCallbacks.OnCarDataReportReceived} instance from the list
   * of CarfitService callbacks.
   *
   * @param callback the OnCarDataReportReceived instance.
   */
  void unregisterCarDataReportListener(ICFCallbacks.OnCarDataReportReceived callback);

  /**
   * Get the Ownership cost from the Carfit Cloud
   */
  void getOwnershipCost(String vin);

  /**
   * Register the Ownership Callback {@link ICFCallbacks.OnOwnershipCostCallback} in the list
   * of OnOwnershipCostCallback objects
   *
   * @param callback OnOwnershipCostCallback object
   */
  void registerOwnershipCallback(ICFCallbacks.OnOwnershipCostCallback callback);

  /**
   * Unregister the OnOwnershipCostCallback from the CarfitService callback.
   *
   * @param callback the OnOwnershipCostCallback
   */
  void unregisterOwnershipCallback(ICFCallbacks.OnOwnershipCostCallback callback);

  /**
   * Get the Resalevalue for a certain period
   *
   * @param resalePeriod The period for the evaluation
   * @param vin          The VIN string is required here
   */
  void getCurrentResaleValue(CDEnums.CFResalePeriod resalePeriod, String vin);

  /**
   * Register the {@link ICFCallbacks.OnResaleValueCallback} to the CarfitService to be called
   * by the local CarfitService.
   *
   * @param callback a OnResaleValueCallback instance.
   */
  void registerResaleValCallback(ICFCallbacks.OnResaleValueCallback callback);

  /**
   * Unregister the {@link ICFCallbacks.OnResaleValueCallback} instance from the CarfitService.
   *
   * @param callback a OnResaleValueCallback instance.
   */
  void unregisterResaleValCallback(ICFCallbacks.OnResaleValueCallback callback);

  /**
   * Get the CarfitGasStation information from the Carfit cloud
   */
  void getGasStations(CDEnums.CFGasOptions option);

  /**
   * Register the {@link ICFCallbacks.OnGasStationCallback} instance to the Carfit Service.
   *
   * @param callback a OnGasStationCallback instance.
   */
  void registerGasStationCallback(ICFCallbacks.OnGasStationCallback callback);

  /**
   * Unregister the {@link ICFCallbacks.OnGasStationCallback} instance from the Carfit Service.
   *
   * @param callback a OnGasStationCallback instance.
   */
  void unregisterGasStationCallback(ICFCallbacks.OnGasStationCallback callback);

  /**
   * Start or stop driving.
   *
   * @param driveStart The Drive Status for starting or stopping the drive
   */
  void setDriveStatus(CDEnums.CFDriveStatus driveStart);

  /**
   * Returns drive status
   * @return CFDriveStatus
   */
  CDEnums.CFDriveStatus getDriveStatus();

  /**
   * @return the latest Location object provided by the location manager
   */
  Location getLatestLocation();


  // DRIVETILES

  /**
   * Get driveTile Information to use with nested Drive retrieval
   *
   * @return [DriveTile]
   */
  ArrayList<DriveTile> getAllDrives();

  /**
   * Call this function to retrieve drive detail information
   *
   * @param TripID the id of the drive
   * @return the array list of {@link DriveInfo} objects which is used to create drive map
   */
  ArrayList<DriveInfo> getDriveInfo(int TripID);

  /**
   * Delete all the drive detail information
   */
  void deleteAllDrives();

  /**
   * Extracts the last recorded drive's distance.
   *
   * @return the distance travelled.
   */
  float getLastDriveDistance();

  /**
   * Register the {@link ICFCallbacks.OnLocationChangeCallback} instance to the Carfit Service.
   *
   * @param callback a OnLocationChangeCallback instance.
   */
  void registerLocationChangeCallback(ICFCallbacks.OnLocationChangeCallback callback);

  /**
   * Unregister the {@link ICFCallbacks.OnLocationChangeCallback} instance from the Carfit Service.
   *
   * @param callback a OnLocationChangeCallback instance.
   */
  void unregisterLocationChangeCallback(ICFCallbacks.OnLocationChangeCallback callback);

  /**
   * @param resolutionFactor is the Rate you would like for the cloud to send down the data to the
   *                         device (CloudToDevice)
   */
  void setReportRate(int resolutionFactor);

  /**
   * Obtain the present Sampling rate status
   * @param sdevValue the CDEnums.CFSdevValues value to read.
   * @return a integer representing the current status
   */
  int getCarfitSampleRate(CDEnums.CFSdevValues sdevValue);

  /**
   * Set the Sampling rate for SDev and Average
   *
   * @param sdevValue   [CDEnums.CFSdevValues: SDEV_Y_SAMPLE, SDEV_Z_SAMPLE, SDEV_Y_THRESOLD,
   *                    SDEV_Z_THRESOLD, FFT_SAMPLE], the value to change
   * @param sampleRate the sample count or threshold to set
   */
  void setCarfitSampleRate(CDEnums.CFSdevValues sdevValue, int sampleRate);

  // CAR DRIVER CRUD
  long addCar(Car car);

  /**
   * Same shape as addCar: the whole Car goes in and a long comes back. updateDriver follows the
   * same pattern for drivers.
   */
  long updateCar(Car car);

  /**
   * Looks a car up by an int vehicle id. getCarInfo takes an int VIN id and getVINInformation
   * takes a VIN string, so these three keys are not interchangeable.
   */
  Car getCarDetailsFor(int vehicleId);

  /**
   * Returns every car; use getCarDetailsFor for a single one.
   */
  ArrayList<Car> getAllCars();

  /**
   * Driver counterpart of addCar; it also returns a long.
   */
  long addDriver(Driver driver);

  long updateDriver(Driver driver);

  /**
   * Deletes one driver, given as a Driver object rather than an id. deleteAllDrivers clears them
   * all.
   */
  void deleteDriver(Driver driver);

  void deleteAllDrivers();

  /**
   * Takes a Driver and returns a Driver, so the argument acts as the lookup key.
   */
  Driver getDriverFor(Driver driver);

  ArrayList<Driver> getAllDrivers();

  /**
   * Returns a boolean outcome. getPrimaryDriver reads back the driver set here.
   */
  boolean setPrimaryDriver(Driver driver);

  Driver getPrimaryDriver();

  /**
   * Disconnects the Carfit device.
   */
  void disconnectCarfit();

  /**
   * Sets the logging mode.
   *
   * @param bLogging true to enable logging
   */
  void setCarfitLogging(boolean bLogging);

  /**
   * Reads back the mode set by setCarfitLogging.
   */
  boolean getCarfitLogging();

  /**
   * Reads back the rate set by setReportRate.
   */
  int getReportRate();

  /**
   * Looks up a single tile by drive id. getAllDrives returns every tile, and getDriveInfo returns
   * the detail points of one drive.
   */
  DriveTile getDriveTileInfo(int driveId);

  /**
   * @return if the service is currently logging raw data
   */
  boolean getRecordingRawDataStatus();

  /**
   * @return the number of raw data points recorded
   */
  int getRecordingRawDataPoints();

  /**
   * @return straight driving time in seconds
   */

  long getStraightDriveTime();


  /**
   * This will return the last accelerometer_decelerometer log file name
   * @return the file name
   */
  String getLastSavedFileName();

  /**
   * Subscribers get OnRecordingRawDataStatus with the same recording flag and point count that
   * getRecordingRawDataStatus and getRecordingRawDataPoints return on demand.
   */
  void registerRecRawDataDetailCallback(ICFCallbacks.OnRecordingRawDataDetailReceived callback);

  /**
   * Counterpart of registerRecRawDataDetailCallback.
   */
  void unregisterRecRawDataDetailCallback(ICFCallbacks.OnRecordingRawDataDetailReceived callback);

  /**
   * Subscribers get drive type changes along with a drive count. They also get the name of each
   * accelerometer/decelerometer file as it is created.
   */
  void registerDriveTypeCallback(ICFCallbacks.OnDriveTypeChangeCallback callback);

  void unregisterDriveTypeCallback(ICFCallbacks.OnDriveTypeChangeCallback callback);

  /**
   * @return the current drive type
   */
  CDEnums.CFDriveType getCurrentDriveType();

  /**
   * Compare getLastSavedFileName, whose doc names the same kind of log file; keep the two apart
   * when changing either.
   */
  String getLastSavedAccDecFileName();

  /**
   * Polled pair, like the raw-data status and point count: the logging flag is here and the count
   * is in getSpeedAccelDeclCount.
   */
  boolean getSpeedAccelDeclLoggingStatus();

  int getSpeedAccelDeclCount();

  /**
   * The outcome arrives on OnCFCalibrationCallback as OnSuccess or OnError, each with a
   * CFCalibration value. getCalibratedValues reports progress in the meantime.
   */
  void doCalibration(CDEnums.CFCalibration calibration);

  /**
   * Stops a calibration started by doCalibration.
   */
  void cancelCalibration();

  void registerCFCalibrationCallback(ICFCallbacks.OnCFCalibrationCallback callback);

  /**
   * Spelled unRegister, unlike every other unregister method here, so implementers and callers
   * must use this exact name.
   */
  void unRegisterCFCalibrationCallback(ICFCallbacks.OnCFCalibrationCallback drivinCallBack);

  // Data To get the status of the calibration as it progresses.
  CalibratedValues getCalibratedValues();

  /**
   * Returns the same CarfitEventDetail type that onCarfitEventReceived delivers.
   */
  CarfitEventDetail getRollAnglesOfCurrentDrive();

  /**
   * Read together with getHardShockCount; both are plain int counts.
   */
  int getRoadShockCount();

  int getHardShockCount();
}
