package com.prinolix.watch.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums.CDAlertType;
import com.prinolix.watch.api.CDEnums.CDAppState;
import com.prinolix.watch.api.CDEnums.CDConnectionState;
import com.prinolix.watch.api.CDEnums.CDConnectionTrouble;
import com.prinolix.watch.api.CDEnums.CDEncryptionLevel;
import com.prinolix.watch.api.CDEnums.CDError_v2;
import com.prinolix.watch.api.CDEnums.CDImmediateAlertLevel;
import com.prinolix.watch.api.CDEnums.CDTimeFormat;
import com.prinolix.watch.api.CDEnums.CDTimeSource;
import com.prinolix.watch.api.CDEnums.CFCalibration;
import com.prinolix.watch.api.CDEnums.CFDriveStatus;
import com.prinolix.watch.api.CDEnums.CFDriveType;
import com.prinolix.watch.api.CDEnums.CFGasOptions;
import com.prinolix.watch.api.CDEnums.CFResalePeriod;
import com.prinolix.watch.api.CDEnums.CFSdevValues;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OADCallbacks;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnAcknowledgeListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnActivityDataCallback;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnActivityDataChangedListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnBatteryLevelReceived;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnBluetoothResponseListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnButtonPressListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnConnectionStateChangeListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnErrorChangeListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnFindMeAcknowledged;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnGenerateFakeActivityDataResultCallback;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnLifeStyleReportReceived;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnOORAlertChangeListener;
import com.prinolix.watch.api.ICDServiceCallbacks_v2.OnUserRegisteredCallback;
import com.prinolix.watch.api.ICFCallbacks.OnCFCalibrationCallback;
import com.prinolix.watch.api.ICFCallbacks.OnCarDataReportReceived;
import com.prinolix.watch.api.ICFCallbacks.OnCarfitCarInfoRegisterCallback;
import com.prinolix.watch.api.ICFCallbacks.OnCarfitUserRegisterCallback;
import com.prinolix.watch.api.ICFCallbacks.OnDriveTypeChangeCallback;
import com.prinolix.watch.api.ICFCallbacks.OnGasStationCallback;
import com.prinolix.watch.api.ICFCallbacks.OnLocationChangeCallback;
import com.prinolix.watch.api.ICFCallbacks.OnOwnershipCostCallback;
import com.prinolix.watch.api.ICFCallbacks.OnRecordingRawDataDetailReceived;
import com.prinolix.watch.api.ICFCallbacks.OnResaleValueCallback;
import com.prinolix.watch.api.ICFCallbacks.OnVINInformationCallback;
import com.prinolix.watch.api.aws.OnboardingManager;
import com.prinolix.watch.api.aws.ReportUploader;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.btdevice.DFUManager;
import com.prinolix.watch.api.btdevice.OadManager;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.Car;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.DfuUpdateDetails;
import com.prinolix.watch.api.domain.Driver;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.receivers.ActivityUpdateReceiver;
import com.prinolix.watch.api.receivers.GattUpdateReceiver;
import com.prinolix.watch.api.receivers.RegManagerReceiver;
import com.prinolix.watch.api.registration.CarfitDBManager;
import com.prinolix.watch.api.registration.CarfitRegistration;
import com.prinolix.watch.api.registration.DriveLocationService;
import com.prinolix.watch.api.registration.LocationService;
import com.prinolix.watch.api.registration.RegHelper;
import com.prinolix.watch.api.registration.RegManager;
import com.prinolix.watch.api.registration.RegManagerMock;
import com.prinolix.watch.api.registration.RegManagerRelease;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.user.CarInfo;
import com.prinolix.watch.api.user.CarfitUser;
import com.prinolix.watch.api.user.DriveInfo;
import com.prinolix.watch.api.user.DriveTile;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.api.user_activity.LifeStyleReportDBHelper;
import com.prinolix.watch.api.user_activity.UserActivityDBHelper;
import com.prinolix.watch.api.user_activity.UserActivityManager;
import com.prinolix.watch.api.user_activity.UserActivityManagerMock;
import com.prinolix.watch.api.user_activity.UserActivityManagerRelease;
import com.prinolix.watch.api.utilities.CalibratedValues;
import com.prinolix.watch.api.utilities.CarfitEventDetail;
import com.prinolix.watch.api.utilities.LifestyleReport;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are filled in by startCDService, so until it has run, calls that reach a manager either
 * hit a null guard and return early or, where a method has no guard, dereference an unset field.
 */
public class ICDServiceImpl implements ICDService {
    private static final String TAG = ICDServiceImpl.class.getSimpleName();

    /**
     * Gates the start/stop pair: startCDService runs only when this is false and stopCDService
     * only when it is true, so a repeated start or a stop without a start is logged and ignored.
     */
    private boolean mStarted = false;
    /**
     * Set by startCDService and read by the preference, PeripheralAccess and broadcast calls
     * throughout, including inside the scan callback; it stays null until the first start.
     */
    private static Context context;
    /**
     * Used by most methods as the "service has been started" test; startCDService assigns it and
     * stopCDService calls stop() on it but does not clear the reference.
     */
    private static BluetoothService mBluetoothLeService;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile ICDService instance;
    /**
     * The two firmware-update managers; calls such as getOADState or ackErrorMode pick DFUManager
     * when BluetoothService reports isNordicDeviceConnected and OadManager otherwise.
     */
    private static OadManager mOadManager;
    private static DFUManager mDFUManager;
    /**
     * Set when reportAppStart is called before the service is ready, so startCDService can call
     * registerPhone once a RegManager exists; it is cleared as soon as that call is made.
     */
    private boolean mReportAppStart = false;
    /**
     * Chosen by REGISTRATION_MODE in startCDService and set to null again by stopCDService, so the
     * registerUser and updateUser calls need a started service.
     */
    private RegManager mRegManager;
    /**
     * Chosen by USER_ACTIVITY_MODE in startCDService; stopCDService stops it and sets it to null,
     * after which enableActivity and getActivityData return false.
     */
    private UserActivityManager mUserActivityManager;
    private UserActivityDBHelper mUserActivityDBHelper;
    /**
     * True while an AsyncActivityGet is between onPreExecute and onPostExecute; getActivityData
     * returns false instead of starting a second query while it is set.
     */
    private boolean mAsyncActivityGetActive = false;
    /**
     * The drive, database, uploader and location components are static and are not cleared by
     * stopCDService, so the drive and car-database calls that test them for null keep delegating
     * after a stop.
     */
    private static DriveLocationService mDriveLocationService;
    private static CarfitDBManager mCarfitDBManager;
    private static ReportUploader mReportUploader;
    private static LocationService mLocationService;
    private CarFitSDKManager sdkManager;
    /**
     * Hub that the components dispatch events through; it exists only between startCDService and
     * stopCDService, which is why each register/unregister method pushes its list to it only when
     * it is non-null.
     */
    private ServiceModel mServiceModel = null;
    /**
     * Set by registerCallback; startCDService calls onCDServiceConnected on it and passes it to
     * BluetoothService without a null check, so registerCallback has to be called before
     * startCDService.
     */
    private static ICDServiceCallbacks icdServiceCallbacks;
    /**
     * Listener lists are created in the constructor and owned by this object; startCDService hands
     * each one to the ServiceModel, and each register/unregister method edits the list and hands
     * it over again.
     */
    private ArrayList<ICDServiceCallbacks_v2.OnBluetoothResponseListener> mOnBluetoothResponseListener;
    private ArrayList<ICDServiceCallbacks_v2.OnAcknowledgeListener> mOnAcknowledgeListeners = null;
    private ArrayList<ICDServiceCallbacks_v2.OnConnectionStateChangeListener> mOnConnectionStateChangeListeners = null;
    private ArrayList<ICDServiceCallbacks_v2.OnActivityDataChangedListener> mOnActivityDataChangedListeners = null;
    private ArrayList<ICDServiceCallbacks_v2.OnErrorChangeListener> mOnErrorChangeListeners = null;
    private ArrayList<ICDServiceCallbacks_v2.OnButtonPressListener> mOnButtonPressListeners = null;
    private ArrayList<ICDServiceCallbacks_v2.OADCallbacks> mOADCallbacks = null;
    private ArrayList<ICDServiceCallbacks_v2.OnOORAlertChangeListener> mOnOORAlertChangeListeners = null;
    private ArrayList<ICDServiceCallbacks_v2.OnBatteryLevelReceived> mOnBatteryLevelChangeListeners = null;

    private ArrayList<ICDServiceCallbacks_v2.OnFindMeAcknowledged> mOnFindMeAcknowledgedListeners = null;
    private ArrayList<ICDServiceCallbacks_v2.OnLifeStyleReportReceived> mOnLifeStyleReportReceivedListeners = null;

    private ArrayList<ICFCallbacks.OnCarDataReportReceived> mOnCarDataReportReceivedListeners = null;
    private ArrayList<ICFCallbacks.OnOwnershipCostCallback> mOnOwnershipCostCallbacks = null;
    private ArrayList<ICFCallbacks.OnResaleValueCallback> mOnResaleValueCallbacks = null;
    private ArrayList<ICFCallbacks.OnGasStationCallback> mOnGasStationCallbacks = null;
    private ArrayList<ICFCallbacks.OnLocationChangeCallback> mOnLocationChangeCallbacks = null;
    private ArrayList<ICFCallbacks.OnRecordingRawDataDetailReceived> mOnRecordingRawDataDetailCallbacks = null;
    private ArrayList<ICFCallbacks.OnDriveTypeChangeCallback> mOnDriveTypeChangeCallbacks = null;
    private ArrayList<ICFCallbacks.OnCFCalibrationCallback> mOnCFCalibrationCallbacks = null;

    /**
     * Created in startCDService; the GATT receiver also holds the immediate-alert level and
     * out-of-range alert state that several public methods read.
     */
    private GattUpdateReceiver mGattUpdateReceiver;
    private ActivityUpdateReceiver mActivityUpdateReceiver;
    private RegManagerReceiver mRegManagerReceiver;
    public static boolean isPreferencesSet = false;
    /**
     * Created in startCDService; the car-registration and cost/resale/gas-station calls do
     * nothing, or return null, while it is still null.
     */
    private CarfitRegistration carfitRegistration;

    /**
     * Private so getInstance is the only way to get an instance; every listener list is created
     * here so listeners can be registered before the service is started.
     */
    private ICDServiceImpl() {
        mOnActivityDataChangedListeners = new ArrayList<>();
        mOnAcknowledgeListeners = new ArrayList<>();
        mOnConnectionStateChangeListeners = new ArrayList<>();
        mOnErrorChangeListeners = new ArrayList<>();
        mOnButtonPressListeners = new ArrayList<>();
        mOADCallbacks = new ArrayList<>();
        mOnOORAlertChangeListeners = new ArrayList<>();
        mOnBluetoothResponseListener = new ArrayList<>();
        mOnBatteryLevelChangeListeners = new ArrayList<>();
        mOnFindMeAcknowledgedListeners = new ArrayList<>();
        mOnLifeStyleReportReceivedListeners = new ArrayList<>();
        mOnCarDataReportReceivedListeners = new ArrayList<>();
        mOnOwnershipCostCallbacks = new ArrayList<>();
        mOnResaleValueCallbacks = new ArrayList<>();
        mOnGasStationCallbacks = new ArrayList<>();
        mOnLocationChangeCallbacks = new ArrayList<>();
        mOnRecordingRawDataDetailCallbacks = new ArrayList<>();
        mOnDriveTypeChangeCallbacks = new ArrayList<>();
        mOnCFCalibrationCallbacks =  new ArrayList<>();
    }

    /**
     * Lazily creates the single instance with double-checked locking: the unsynchronized test
     * skips the lock once the instance exists, and the second test inside the lock stops two
     * racing threads from each constructing one.
     */
    public static ICDService getInstance() {
        if (instance == null) {
            // The lock is the ICDService interface's Class object, so any other code synchronizing
            // on that object contends with this first creation.
            synchronized (ICDService.class) {
                if (instance == null) {
                    instance = new ICDServiceImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the app callback for later starts and, if the service is running, gives it to the
     * ServiceModel at once; BluetoothService receives the callback only inside startCDService, so
     * a later change does not reach it.
     */
    @Override
    public void registerCallback(ICDServiceCallbacks callbacks){
        icdServiceCallbacks = callbacks;
        if(mServiceModel!= null)
            mServiceModel.setCallBack(callbacks);
    }

    @Override
    public void startCDService(Context c) {
        // A second start while running is ignored; stopCDService must run first, and it clears
        // mStarted so the next start rebuilds everything.
        if (mStarted) {
            Log.w(TAG, "ICDServiceImpl already started");
            return;
        }
        mStarted = true;

        // Stored statically so the scan callback, the async tasks and later calls can reach
        // preferences, PeripheralAccess and LocalBroadcastManager.
        context = c;
        // The ServiceModel gets the app callback and every listener list before any component is
        // built, so each component constructed with it below can dispatch events from the start.
        mServiceModel = new ServiceModel(context);
        mServiceModel.setCallBack(icdServiceCallbacks);
        mServiceModel.setOnAcknowledgeListeners(mOnAcknowledgeListeners);
        mServiceModel.setOnConnectionStateChangeListeners(mOnConnectionStateChangeListeners);
        mServiceModel.setOnActivityDataChangedListeners(mOnActivityDataChangedListeners);
        mServiceModel.setOnErrorChangeListeners(mOnErrorChangeListeners);
        mServiceModel.setOnButtonPressListeners(mOnButtonPressListeners);
        mServiceModel.setOnFindMeAcknowledgedListener(mOnFindMeAcknowledgedListeners);
        mServiceModel.setOADCallbacks(mOADCallbacks);
        mServiceModel.setOnOORAlertChangeListener(mOnOORAlertChangeListeners);
        mServiceModel.setOnBluetoothResponseListener(mOnBluetoothResponseListener);
        mServiceModel.setOnBatteryLevelChangeListeners(mOnBatteryLevelChangeListeners);
        mServiceModel.setOnLifeStyleReportListener(mOnLifeStyleReportReceivedListeners);
        mServiceModel.setOnCarDataListener(mOnCarDataReportReceivedListeners);
        mServiceModel.setOnOwnershipCallbackListener(mOnOwnershipCostCallbacks);
        mServiceModel.setOnResaleValueCallbackListener(mOnResaleValueCallbacks);
        mServiceModel.setOnGasStationCallbackListener(mOnGasStationCallbacks);
        mServiceModel.setOnLocationCallbackListener(mOnLocationChangeCallbacks);
        mServiceModel.setOnRecordingRawDataDetailCallback(mOnRecordingRawDataDetailCallbacks);
        mServiceModel.setOnDriveTypeChangeCallback(mOnDriveTypeChangeCallbacks);
        mServiceModel.setOnCFCalibrationCallback(mOnCFCalibrationCallbacks);

        // BluetoothService and ServiceModel refer to each other: the service is built with the
        // model and then registered back into it.
        mBluetoothLeService = new BluetoothService(context, mServiceModel);
        mServiceModel.setBluetoothService(mBluetoothLeService);

        // Same two-way link as for BluetoothService: CarfitRegistration is built with the model
        // and then set on it.
        carfitRegistration = new CarfitRegistration(context, mServiceModel);
        mServiceModel.setCarfitRegistration(carfitRegistration);

        // Only RELEASE and MOCK create a RegManager; the setBluetoothService call further down
        // dereferences mRegManager, so startCDService relies on one of these two values being
        // configured.
        switch (com.prinolix.watch.api.utilities.BuildConfig.REGISTRATION_MODE) {
            case RELEASE:
                mRegManager = new RegManagerRelease(context);
                break;
            case MOCK:
                mRegManager = new RegManagerMock(context);
                break;
            default: break;
        }

        // Create managers and receivers
        mOadManager = new OadManager(context, mServiceModel);
        // Both firmware-update managers are created on each start; which one handles a request is
        // decided per call from the connected device type.
        mDFUManager = new DFUManager(context, mServiceModel);
        // One UserActivityDBHelper is shared by the activity manager and by the raw-read, clear
        // and fake-data tasks in this class.
        mUserActivityDBHelper = new UserActivityDBHelper(context);
        // As with the registration mode, only RELEASE or MOCK create the activity manager, and
        // later lines call it without a null check.
        switch (com.prinolix.watch.api.utilities.BuildConfig.USER_ACTIVITY_MODE) {
            case RELEASE:
                mUserActivityManager = new UserActivityManagerRelease(context, mServiceModel, mUserActivityDBHelper);
                break;
            case MOCK:
                mUserActivityManager = new UserActivityManagerMock(context, mServiceModel, mUserActivityDBHelper);
                break;
            default: break;
        }

        // The location service is later handed to the activity manager and stopped in
        // stopCDService.
        mLocationService = new LocationService(context);

        // DriveLocationService is obtained through its own getInstance rather than constructed,
        // and the ServiceModel is given the same reference.
        mDriveLocationService = DriveLocationService.getInstance(context, mServiceModel);
        mServiceModel.setDriveLocationService(mDriveLocationService);
        Log.d(TAG, "DriveLocationService instance created...");


        // Created before the ServiceModel setters that follow so the model holds every component
        // before the receivers start delivering broadcasts.
        mCarfitDBManager = new CarfitDBManager(context);
        mServiceModel.setCarfitDBManager(mCarfitDBManager);

        // The RegManager and activity manager are set on the model only after the mode switches
        // above have created them.
        mServiceModel.setRegManager(mRegManager);
        mServiceModel.setUserActivityManager(mUserActivityManager);
        // Create receivers
        mActivityUpdateReceiver = new ActivityUpdateReceiver(mServiceModel);
        // Each receiver forwards what it receives into the ServiceModel; they are registered just
        // below and unregistered in stopCDService.
        mRegManagerReceiver = new RegManagerReceiver(mServiceModel);
        mGattUpdateReceiver = new GattUpdateReceiver(mServiceModel);

        // Register receivers
        LocalBroadcastManager.getInstance(context).registerReceiver(mActivityUpdateReceiver,
                UserActivityManager.getIntentFilter());

        // The three receivers are registered with LocalBroadcastManager, so they see broadcasts
        // sent within this process; the adapter's on/off broadcast is a system one.
        LocalBroadcastManager.getInstance(context).registerReceiver(mRegManagerReceiver,
                RegManager.getIntentFilter());

        // The GATT receiver is registered twice, once on LocalBroadcastManager for
        // BluetoothService's GATT filter and once directly on the context, so stopCDService
        // removes it from both.
        LocalBroadcastManager.getInstance(context).registerReceiver(mGattUpdateReceiver,
                BluetoothService.getGattUpdateIntentFilter());
        // Adapter on/off changes are system broadcasts, so this registration goes through
        // Context.registerReceiver instead of LocalBroadcastManager.
        context.registerReceiver(mGattUpdateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));



        // Cross-linking happens after every component exists: each manager gets the
        // BluetoothService, and the BluetoothService gets the registration and activity managers
        // and the app callback.
        mRegManager.setBluetoothService(mBluetoothLeService);
        mOadManager.setBluetoothService(mBluetoothLeService);
        mDFUManager.setBluetoothService(mBluetoothLeService);
        mUserActivityManager.setBluetoothService(mBluetoothLeService);
        mUserActivityManager.setLocationService(mLocationService);

        mBluetoothLeService.setRegManager(mRegManager);
        mBluetoothLeService.setUserActivityManager(mUserActivityManager);
        // BluetoothService keeps the callback registered at this moment; a later registerCallback
        // only updates this class and the ServiceModel.
        mBluetoothLeService.setIcdServiceCallback(icdServiceCallbacks);

        // Create and start the report uploader
        mReportUploader = ReportUploader.getInstance(context, mServiceModel);
        // The ReportUploader is a shared instance, set on the model before startUploader so
        // uploads can report through it.
        mServiceModel.setReportUploader(mReportUploader);
        mReportUploader.startUploader();

        // Replays a reportAppStart that arrived before the service existed; clearing the flag
        // first means the phone is registered once per deferred request.
        if (mReportAppStart) {
            mReportAppStart = false;
            mRegManager.registerPhone();
        }
        // The app is told the service is connected before OmniscientSingleton.initialize runs with
        // the same context and model.
        icdServiceCallbacks.onCDServiceConnected();
        OmniscientSingleton.initialize(context, mServiceModel);

        Log.d(TAG, "service started ..");
    }

    /**
     * Tears down in order: receivers first so no new broadcasts arrive, then the scanning and
     * location services, a final DISCONNECTED event for the active peripheral, the update,
     * activity and upload managers, and last the ServiceModel.
     */
    @Override
    public void stopCDService() {
        // Calling stop without a running service only logs a warning.
        if (!mStarted) {
            Log.w(TAG, "ICDServiceImpl not started");
            return;
        }
        Log.d(TAG, "stopping service ..");
        // Cleared up front so a startCDService issued after this call is accepted and rebuilds
        // everything.
        mStarted = false;


        // Unregister receivers
        try {
            // Each receiver is unregistered in its own try block so an IllegalArgumentException
            // for one of them is logged and the others are still removed.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mRegManagerReceiver);
        } catch( IllegalArgumentException ex) {
            ex.printStackTrace();
            Log.w(TAG, "failed to unregister mRegManagerReceiver");
        }
        // Both registrations of the GATT receiver share one try block; if the context unregister
        // throws, the LocalBroadcastManager removal above it has already happened.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mGattUpdateReceiver);
            context.unregisterReceiver(mGattUpdateReceiver);
        } catch( IllegalArgumentException ex) {
            ex.printStackTrace();
            Log.w(TAG, "failed to unregister mGattUpdateReceiver");
        }
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mActivityUpdateReceiver);
        } catch( IllegalArgumentException ex) {
            ex.printStackTrace();
            Log.w(TAG, "failed to unregister mActivityUpdateReceiver");
        }

        // Stop managers
        if (mBluetoothLeService != null)
            mBluetoothLeService.stop();
        // The location services are stopped before the active-peripheral check below, and the
        // BluetoothService just above already had stop() called.
        if (mLocationService != null)
            mLocationService.stop();

        if(mDriveLocationService != null)
            mDriveLocationService.stop();

        // Check if there is connected peripheral and inform the app
        PeripheralAccess pAccess = PeripheralAccess.getInstance(context);
        // If PeripheralAccess still holds an active peripheral, listeners receive a DISCONNECTED
        // update for it; the connected flag inside that CDPeripheral is read from BluetoothService
        // after its stop().
        Peripheral p = pAccess.getActivePeripheral();
        if (p != null) {
            CDPeripheral activePeripheral = new CDPeripheral(p.getName(), p.getAddress(), p.getBondState() == Peripheral.BondState.BONDED, mBluetoothLeService.getConnectionState(p) == BluetoothProfile.STATE_CONNECTED, p.getBondState() == Peripheral.BondState.ASSOCIATED);
            mServiceModel.updateConnectionState(activePeripheral, CDEnums.CDConnectionState.DISCONNECTED);
        }

        // DFUManager is stopped through a method with the same name as OadManager's.
        if (mOadManager != null)
            mOadManager.stopOadManager();

        if (mDFUManager != null)
            mDFUManager.stopOadManager();

        // The activity manager is released here, so enableActivity and getActivityData return
        // false until the next start.
        if (mUserActivityManager != null) {
            mUserActivityManager.stop();
            mUserActivityManager = null;
        }

        if (mReportUploader != null)
            mReportUploader.stopUploader();
        // The model's disconnect notification runs while mServiceModel is still set; it is nulled
        // right after.
        mServiceModel.onCDServiceDisconnected();

        // Clear references
        mRegManager = null;
        // Only mRegManager and mServiceModel are cleared here; the static component references
        // keep their values.
        mServiceModel = null;
    }

    /**
     * Uses the callback given to registerCallback as the registration result callback; mRegManager
     * is only set between startCDService and stopCDService.
     */
    @Override
    public void registerUser(CDUser user) {
        mRegManager.registerUser(user, icdServiceCallbacks);
    }

    /**
     * Same as the overload above but with a caller-supplied result callback; still needs a started
     * service for mRegManager.
     */
    @Override
    public void registerUser(CDUser user, OnUserRegisteredCallback callback) {
        mRegManager.registerUser(user, callback);
    }

    /**
     * Needs a started service for mRegManager, like registerUser.
     */
    @Override
    public void updateUser(CDUser user, OnUserRegisteredCallback callback) {
        mRegManager.updateUser(user, callback);
    }

    /**
     * Reads the stored user from preferences rather than from RegManager, so it needs only the
     * context that the first startCDService stored.
     */
    @Override
    public CDUser getLoggedInUser(){
        return CDServicePreferences.getInstance(context).getUser();
    }

    /**
     * Keeps the stored ENCRYPTION_ENABLED flag and the level byte written to the peripheral in
     * step: NONE stores false and writes 0, PAIR_BOND stores true and writes 0x06.
     */
    @Override
    public void setEncryptionLevel(CDEncryptionLevel encryptionLevel) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        // Any other CDEncryptionLevel is logged as unsupported, and neither the preference nor the
        // peripheral is changed.
        switch (encryptionLevel) {
            case NONE:
                CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENCRYPTION_ENABLED, false);
                mBluetoothLeService.writeEncryptionLevel((byte) 0);
                break;
            case PAIR_BOND:
                CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENCRYPTION_ENABLED, true);
                mBluetoothLeService.writeEncryptionLevel((byte) 0x06);
                break;
            default:
                Log.e(TAG, String.format("Unsupported encryption level: %s", encryptionLevel));
                break;
        }
    }
    /**
     * Static and kept between calls: a valid timeout replaces it, an invalid one leaves the last
     * value. For example startScan(10000) followed by startScan(1000) scans for 10000 ms both
     * times.
     */
    private static int SCAN_PERIOD = 5000;
    /**
     * Starts each scan as true and is cleared by onLeScan when a matching peripheral is reported,
     * so the timer in startScan treats a period with no reported device as a failure.
     */
    private static boolean scanFail = true;
    /**
     * Set when startLeScan returns false; the startScan timer raises the unresponsive-scan error
     * if this is set.
     */
    private static boolean startFail = false;
    /**
     * Starts a timed scan: a stop timer is posted first, then the scan is started; when the timer
     * fires it stops the scan and reports BLUETOOTH_SCAN_NOT_RESPONDING unless a device was
     * reported and the start succeeded.
     */
    @Override
    public void startScan(int scanTimeout) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        // Both flags are reset before the timer and scan start so a previous scan's result cannot
        // affect this one.
        scanFail = true;
        startFail = false;
        // Accepted range is 5000 to 60000 ms inclusive; 4999 or 60001 fall back to the current
        // SCAN_PERIOD, which starts at 5000.
        if (scanTimeout > 60000 || scanTimeout < 5000) {
            // Use default value if set value is invalid
        } else {
            SCAN_PERIOD = scanTimeout;
        }

        // new Handler() binds to the calling thread's Looper, so startScan must be called on a
        // thread that has one, and the timer runnable runs on that thread.
        Handler mHandler = new Handler();
        // Stops scanning after a pre-defined scan period.
        mHandler.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    mBluetoothLeService.stopLeScan(mLeScanCallback);
                    // Either flag raises the error: startLeScan returned false, or no matching
                    // peripheral reached onLeScan during the period. The flags are static and
                    // shared with startBgScan, so a background scan started before this timer
                    // fires resets them.
                    if ((scanFail || startFail) && mServiceModel != null) {
                        // Scan found nothing or start failed, device bluetooth not responsive
                        mServiceModel.giveBleUnresponsiveError(CDConnectionTrouble.BLUETOOTH_SCAN_NOT_RESPONDING);
                    }
                }
            }, SCAN_PERIOD);

        // The timer was posted before this call, so even a failed start is stopped and reported
        // when the period ends.
        if (!mBluetoothLeService.startLeScan(mLeScanCallback)) {
            Log.e(TAG, "Starting scan failed, ignoring");
            startFail = true;
        }
    }

    /**
     * Starts a scan with no timer and no failure report; it runs until stopScan is called, though
     * it shares mLeScanCallback and the failure flags with startScan.
     */
    @Override
    public void startBgScan(){
        Log.d(TAG,"startBgScan()");
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        // Resetting the shared flags here also affects a startScan timer that is still pending.
        scanFail = true;
        startFail = false;
        if (!mBluetoothLeService.startLeScan(mLeScanCallback)) {
            Log.e(TAG, "Starting scan failed, ignoring");
            startFail = true;
        }
    }

    /**
     * Passes the same callback object that both scan starts used, which BluetoothAdapter needs in
     * order to stop that scan.
     */
    @Override
    public void stopScan() {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        Log.d(TAG,"stopLeScan");
        mBluetoothLeService.stopLeScan(mLeScanCallback);
    }

    /**
     * A single callback instance shared by startScan, startBgScan and stopScan, so stopping always
     * targets the scan that was started with it.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
        new BluetoothAdapter.LeScanCallback() {

        // Each advertisement is reported to onDiscoveredPeripheral; a device already stored in
        // PeripheralAccess is reported whatever its name, while an unknown one is stored and
        // reported only if its name matches one of the two name checks.
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(TAG, "onLeScan");

            PeripheralAccess pAccess = PeripheralAccess.getInstance(context);
            // checkPeripheral returns the stored Peripheral for this device or null when it is not
            // yet known.
            Peripheral p = pAccess.checkPeripheral(device);
            if (p == null) {
                // Discovered a peripheral, make sure you add a check for 'cookoo' or 'cogito' string in device name
                if (isConnecteDevice(device) || isNordicDevice(device)) {
                    // A new Peripheral starts as BONDED or NOT_BONDED from the system bond state;
                    // ASSOCIATED is never set on this path.
                    p = new Peripheral(context,
                            device.getAddress(),
                            device.getName(),
                            device.getBondState() == BluetoothDevice.BOND_BONDED ? Peripheral.BondState.BONDED : Peripheral.BondState.NOT_BONDED
                    );
                    // Devices that pass isNordicDevice are flagged so connectPeripheral, and the
                    // DFU-or-OAD routing, can tell them apart.
                    if (isNordicDevice(device)) {
                        p.setNordic(true);
                    }
                    Log.d(TAG, "DFU Added: " + p.isNordic());

                    // Storing the peripheral means later advertisements from it skip the name
                    // checks above.
                    pAccess.createPeripheral(p);
                } else {
                    return;
                }
            }

            // The connected flag comes from BluetoothService's current link state for this
            // peripheral, through isConnected.
            CDPeripheral cdp = new CDPeripheral(p.getName(), p.getAddress(), p.getBondState() == Peripheral.BondState.BONDED, isConnected(p), p.getBondState() == Peripheral.BondState.ASSOCIATED);



            // Any reported device clears the failure flag, so the startScan timer does not raise
            // an error for this period.
            scanFail = false;
            // Repeated advertisements from the same device are reported again, since nothing here
            // filters duplicates.
            icdServiceCallbacks.onDiscoveredPeripheral(cdp);
        }

        // Add any encryption or other checks in this method
        private boolean isConnecteDevice(BluetoothDevice device) {
            String name = device.getName();
            if (name != null && ((name.toLowerCase().contains("cookoo")) ||
                    (name.toLowerCase().contains("cogito")) ||
                    (name.toLowerCase().contains("cogıto")) )) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Same substring test as isConnecteDevice but against a separate pair of names; a null name
     * returns false. A match both admits an unknown device in onLeScan and marks it with
     * setNordic(true).
     */
    private boolean isNordicDevice(BluetoothDevice device) {
        String name = device.getName();
        if (name != null && (((name.toLowerCase().contains("vroom")) ||
                (name.toLowerCase().contains("carfit"))))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null before the service is started; otherwise a list, possibly empty, of bonded and
     * associated peripherals in which at most the one whose address equals BluetoothService's
     * connected address is marked connected.
     */
    @Override
    public List<CDPeripheral> getBondedPeripherals() {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return null;
        }
        ArrayList<Peripheral> peripherals = PeripheralAccess.getInstance(context).getAllBondedAndAssociatedPeripherals();
        List<CDPeripheral> pList = new ArrayList<CDPeripheral>();
        for (Peripheral peripheral : peripherals) {
            boolean connected = false;
            // The nested checks require BluetoothService to report a connection and a non-null
            // connected address before comparing addresses, so a missing address leaves connected
            // false.
            if(mBluetoothLeService.isConnected())
                if(mBluetoothLeService.getConnectedDeviceAddress()!= null)
                    if (mBluetoothLeService.getConnectedDeviceAddress().equals(peripheral.getAddress())){
                        connected = true;
                    }
            CDPeripheral p = new CDPeripheral(peripheral.getName(), peripheral.getAddress(), peripheral.getBondState() == Peripheral.BondState.BONDED, connected, peripheral.getBondState() == Peripheral.BondState.ASSOCIATED);
            pList.add(p);
        }
        return pList;
    }

    /**
     * Only STATE_CONNECTED counts; a peripheral that is still connecting is reported as not
     * connected.
     */
    private boolean isConnected(Peripheral peripheral) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return false;
        }
        int connectionState = mBluetoothLeService.getConnectionState(peripheral);
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * The ENCRYPTION_ENABLED preference is set from the stored peripheral's isNordic flag before
     * the connection starts.
     */
    @Override
    public void connectPeripheral(final CDPeripheral peripheral) {
      if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }

        PeripheralAccess pAccess = PeripheralAccess.getInstance(context);
        // The address has to be stored in PeripheralAccess already, for instance by onLeScan,
        // because the returned Peripheral is used without a null check.
        Peripheral p = pAccess.getPeripheral(peripheral.getAddress());
        if(p.isNordic()) {
            CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENCRYPTION_ENABLED, true);
        }else {
            CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENCRYPTION_ENABLED, false);
        }
        // Connects by address, so the CDPeripheral's other fields do not affect the connection.
        mBluetoothLeService.connect(peripheral.getAddress());
    }


    /**
     * The argument is not used; BluetoothService drops whatever link it currently holds.
     */
    @Override
    public void disconnectPeripheral(CDPeripheral peripheral) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        mBluetoothLeService.disconnect();
    }

    /**
     * Resets DFU tracking first, even when the address is unknown, then unpairs or unassociates
     * the stored peripheral and tells the ServiceModel only when the peripheral was found.
     */
    @Override
    public void forgetPeripheral(CDPeripheral peripheral) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        mDFUManager.resetDFUTrack();
        Peripheral p = PeripheralAccess.getInstance(context).getPeripheral(peripheral.getAddress());
        if (p == null) {
            Log.e(TAG, String.format("forgetPeripheral: Peripheral with address %s does not exist in DB", peripheral.getAddress()));
        } else {
            Log.d(TAG, "forgetting... state is: " + p.getBondState());
            // BONDED peripherals are unpaired; ASSOCIATED and every other state, NOT_BONDED
            // included, go through unassociateDevice.
            switch (p.getBondState()) {
                case BONDED:
                    mBluetoothLeService.unpairDevice(p);
                    break;

                case ASSOCIATED:
                    // Fall through
                default:
                    mBluetoothLeService.unassociateDevice(p);
                    break;
            }
            mServiceModel.onForgetPeripheral(peripheral);
        }
    }
    /**
     * Starts a firmware update: an empty pnp_id is rejected, a connected device flagged by
     * isNordicDeviceConnected gets a DFU built from the active peripheral, and any other device
     * goes through OadManager with the pnp_id.
     */
    @Override
    public void startOAD(String pnp_id) {
        Log.d(TAG, "startOAD(); ppnp_id : " + pnp_id);
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }

        // Only the empty string is rejected here; a null pnp_id passes this test.
        if ("".equals(pnp_id)) {
            Log.e(TAG,"Empty pnp_id string provided");
            return;
        }
        if(mBluetoothLeService.isNordicDeviceConnected()){
            Log.d(TAG,"startDFU for VROOM.");
            DfuUpdateDetails dfuUpdateDetails = new DfuUpdateDetails();
            PeripheralAccess pAccess = PeripheralAccess.getInstance(context);
            Peripheral p = pAccess.getActivePeripheral();
            // Without an active peripheral the DFU request is dropped after logging, and no
            // callback is made.
            if(p!=null) {
                dfuUpdateDetails.setDeviceAddress(p.getAddress());
                dfuUpdateDetails.setDeviceName(p.getName());
                dfuUpdateDetails.setPnpId(pnp_id);
                mDFUManager.startDfu(dfuUpdateDetails);
            }else
                Log.e(TAG,"Connected device not found.");
        }else
            mOadManager.startOad(pnp_id);
    }

    @Override
    public void writeNameOnPeripheral(String name) {
    }

    /**
     * Each listed CDAlertType maps to a fixed category byte for sendAlert, the same byte
     * setAlertConfig uses for that type (EMAIL_ALERT is 0x01 in both); a type with no case here,
     * such as BATTERY_ALERT, sends nothing.
     */
    @Override
    public void sendAlertToPeripheral(CDAlertType type, String text, int count, String title, String time, String subtitle) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }

        switch (type) {
            case EMAIL_ALERT:
                mBluetoothLeService.sendAlert((byte) 0x01, text, count, title, time, subtitle);
                break;
            case PRIVATE_ALERT:
                mBluetoothLeService.sendAlert((byte) 0x05, text, count, title, time, subtitle);
                break;
            case SOCIAL_ALERT:
                mBluetoothLeService.sendAlert((byte) 0x09, text, count, title, time, subtitle);
                break;

            case ALARM_ALERT:
                mBluetoothLeService.sendAlert((byte) 0xFC, text, count, title, time, subtitle);
                break;
            case SIMPLE_ALERT:
                mBluetoothLeService.sendAlert((byte) 0x00, text, count, title, time, subtitle);
                break;
            case NEWS_ALERT:
                mBluetoothLeService.sendAlert((byte) 0x02, text, count, title, time, subtitle);
                break;
            case INCOMING_CALL_ALERT:
                mBluetoothLeService.sendAlert((byte) 0x03, text, count, title, time, subtitle);
                break;
            case MISSED_CALL_ALERT:
                mBluetoothLeService.sendAlert((byte) 0x04, text, count, title, time, subtitle);
                break;
            case VOICEMAIL_ALERT:
                mBluetoothLeService.sendAlert((byte) 0x06, text, count, title, time, subtitle);
                break;
            case SCHEDULE_ALERT:
                mBluetoothLeService.sendAlert((byte) 0x07, text, count, title, time, subtitle);
                break;
            case HIGH_PRIORITY_ALERT:
                mBluetoothLeService.sendAlert((byte) 0x08, text, count, title, time, subtitle);
                break;
            case LOCATION_ALERT:
                mBluetoothLeService.sendAlert((byte) 0xC5, text, count, title, time, subtitle);
                break;
            case ENTERTAINMENT_ALERT:
                mBluetoothLeService.sendAlert((byte) 0x0B, text, count, title, time, subtitle);
                break;
            case CURRENT_TIME:
                mBluetoothLeService.sendAlert((byte) 0x10, text, count, title, time, subtitle);
                break;
            case OTHER_ALERT:
                mBluetoothLeService.sendAlert((byte) 0xF0, text, count, title, time, subtitle);
                break;
            case HEALTH_AND_FITNESS_ALERT:
                mBluetoothLeService.sendAlert((byte) 0xF8, text, count, title, time, subtitle);
                break;
            case BUSINESS_AND_FINANCE_ALERT:
                mBluetoothLeService.sendAlert((byte) 0xF9, text, count, title, time, subtitle);
                break;
        }
    }

    /**
     * The level is stored in GattUpdateReceiver before the command is sent, so
     * getImmediateAlertLevel reports the requested level even if the write does not reach the
     * peripheral.
     */
    @Override
    public void sendImmediateAlertToPeripheral(CDImmediateAlertLevel level) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        mGattUpdateReceiver.setImmediateAlertLevel(level);
        switch (level) {
            case IMMEDIATE_ALERT_NO_ALERT:
                mBluetoothLeService.cancelImmediateAlert();
                break;
            case IMMEDIATE_ALERT_MILD_ALERT:
                mBluetoothLeService.triggerImmediateAlertOther();
                break;
            case IMMEDIATE_ALERT_HIGH_ALERT:
                mBluetoothLeService.triggerImmediateAlertFindMe();
                break;
        }
    }

    /**
     * Reads the level last stored by sendImmediateAlertToPeripheral; mGattUpdateReceiver exists
     * only after startCDService.
     */
    @Override
    public CDEnums.CDImmediateAlertLevel getImmediateAlertLevel() {
        return mGattUpdateReceiver.getImmediateAlertLevel();
    }


    /**
     * Accepts -1 to 6553 inclusive; an accepted value is always saved and is written to the
     * peripheral only while connected. For example 7000 is logged and neither stored nor written.
     */
    @Override
    public void setLinkLossTimeoutForPeripheral(int timeout) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        if (timeout < -1 || timeout > 6553) {
            Log.e(TAG, String.format("Illegal Link Loss value: %d", timeout));
            return;
        }

        // Store value and write if connected
        CDServicePreferences.getInstance(context).putInt(CDServicePreferences.PrefKey.LINK_LOSS_TIMEOUT, timeout);
        if (mBluetoothLeService.isConnected()) {
            mBluetoothLeService.writeLinkLossConfigurationTime(timeout);
        }
    }

    @Override
    public void sendPowerCommandToPeripheral() {
    }

    /**
     * Saves the per-category enable flag and updates the peripheral's alert source mask with the
     * matching category byte or bytes; types not handled here, for example SOCIAL or NEWS variants
     * outside the cases, change neither.
     */
    @Override
    public void setAlertConfig(CDAlertType type, boolean state) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        switch (type) {
            case EMAIL_ALERT:
                // The if/else stores exactly the value of state under the category's key.
                if (state) CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENABLE_EMAIL, true);
                else  CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENABLE_EMAIL, false);
                mBluetoothLeService.updateAlertSourceMask(new Byte[]{(byte)0x01}, new boolean[]{state});
                break;

            case PRIVATE_ALERT:
                if (state) CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENABLE_PRIVATE, true);
                else  CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENABLE_PRIVATE, false);
                mBluetoothLeService.updateAlertSourceMask(new Byte[]{(byte)0x05}, new boolean[]{state});
                break;
            case SOCIAL_ALERT:
                if (state) CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENABLE_SOCIAL, true);
                else  CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENABLE_SOCIAL, false);
                mBluetoothLeService.updateAlertSourceMask(new Byte[]{(byte)0x09}, new boolean[]{state});
                break;

            case ALARM_ALERT:
                if (state) CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENABLE_ALARM, true);
                else  CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENABLE_ALARM, false);
                mBluetoothLeService.updateAlertSourceMask(new Byte[]{(byte)0xFC}, new boolean[]{state});
                break;

            // Incoming and missed calls share the ENABLE_CALL flag, and both category bytes, 0x03
            // and 0x04, are updated with the same state together.
            case INCOMING_CALL_ALERT:
                // Fall through
            case MISSED_CALL_ALERT:
                if (state) CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENABLE_CALL, true);
                else  CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENABLE_CALL, false);
                mBluetoothLeService.updateAlertSourceMask(new Byte[]{(byte)0x03, (byte)0x04}, new boolean[]{state, state});
                break;

            case SCHEDULE_ALERT:
                if (state) CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENABLE_CALENDAR, true);
                else  CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENABLE_CALENDAR, false);
                mBluetoothLeService.updateAlertSourceMask(new Byte[]{(byte)0x07}, new boolean[]{state});
                break;

            case BATTERY_ALERT:
                if (state) CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENABLE_BATTERY, true);
                else  CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ENABLE_BATTERY, false);
                mBluetoothLeService.updateAlertSourceMask(new Byte[]{(byte)0x20}, new boolean[]{state});
                break;
        }
    }

    /**
     * The percentage is cast to a byte, which keeps the low 8 bits: 0 to 100 pass through
     * unchanged, while 200 becomes -56.
     */
    @Override
    public void sendBatteryPercentageToPeripheral(int percentage) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        mBluetoothLeService.sendBatteryAlert((byte) percentage);
    }

    /**
     * Reports false before the service is started rather than querying the adapter directly.
     */
    @Override
    public boolean isBluetoothEnabled() {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return false;
        }
        return mBluetoothLeService.isBluetoothEnabled();
    }

    /**
     * Returns the active peripheral from PeripheralAccess even if it is not connected; the
     * connected flag in the result reflects BluetoothService's current state, and null means none
     * is active.
     */
    @Override
    public CDPeripheral getConnectedPeripheral() {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return null;
        }
        PeripheralAccess pAccess = PeripheralAccess.getInstance(context);
        Peripheral p = pAccess.getActivePeripheral();
        if (p == null) {
            return null;
        }
        return new CDPeripheral(p.getName(), p.getAddress(), p.getBondState() == Peripheral.BondState.BONDED, mBluetoothLeService.getConnectionState(p) == BluetoothProfile.STATE_CONNECTED, p.getBondState() == Peripheral.BondState.ASSOCIATED);
    }

    /**
     * Reads the DeviceInfo shared instance without checking for a connection, so the values are
     * whatever it holds from earlier reads.
     */
    @Override
    public CDPeripheralVersion getVersionForConnectedPeripheral() {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return null;
        }
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        return new CDPeripheralVersion(
                deviceInfo.getDeviceManufacturer(),
                deviceInfo.getSoftwareRevision(),
                deviceInfo.getFirmwareRevision(),
                deviceInfo.getHardwareRevision(),
                deviceInfo.getPnpId()
        );
    }

    /**
     * Returns null when not started or not connected; otherwise the stored settings for the
     * connected address.
     */
    @Override
    public CDPeripheralSettings getSettingsForConnectedPeripheral() {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return null;
        }
        if (!mBluetoothLeService.isConnected()) {
            Log.e(TAG, "getSettingsForConnectedPeripheral called when not connected");
            return null;
        }
        return CDServicePreferences.getInstance(context).getPeripheralSettings(mBluetoothLeService.getConnectedDeviceAddress());
    }

    /**
     * Read-modify-write of the connected peripheral's stored settings: the time format is saved
     * first and refreshTimeFormat is called after the save.
     */
    @Override
    public void setTimeFormat(CDTimeFormat timeFormat) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        if (!mBluetoothLeService.isConnected()) {
            Log.e(TAG, "Trying to set time format when not connected");
            return;
        }
        CDServicePreferences p = CDServicePreferences.getInstance(context);
        String address = mBluetoothLeService.getConnectedDeviceAddress();
        CDPeripheralSettings settings = p.getPeripheralSettings(address);
        settings.setTimeFormat(timeFormat);
        p.setPeripheralSettings(address, settings);
        mBluetoothLeService.refreshTimeFormat();
    }

    /**
     * Records an app version change even when the service is not running, then registers the phone
     * now or, if the service or RegManager is missing, defers it to startCDService via
     * mReportAppStart.
     */
    @Override
    public void reportAppStart() {
        String currentAppVersion = RegHelper.getAppVersion(context);
        CDServicePreferences p = CDServicePreferences.getInstance(context);
        // APP_VERSION_UPDATED is raised whenever the stored version string differs from the
        // current one, and the stored version is updated at the same time.
        if (!currentAppVersion.equals(p.getString(CDServicePreferences.PrefKey.APP_VERSION))) {
            p.putBoolean(CDServicePreferences.PrefKey.APP_VERSION_UPDATED, true);
            p.putString(CDServicePreferences.PrefKey.APP_VERSION, currentAppVersion);
        }
        if (mBluetoothLeService == null || mRegManager == null) {
            mReportAppStart = true;
            Log.d(TAG, "service has not been started, ignore");
            return;
        }
        mReportAppStart = false;
        mRegManager.registerPhone();
    }

    /**
     * Same read-modify-write as setTimeFormat, storing both the source and the timezone id before
     * applying the timezone to the peripheral.
     */
    @Override
    public void setTimeSource(CDTimeSource timeSource, String timezoneId) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        if (!mBluetoothLeService.isConnected()) {
            Log.e(TAG, "Trying to set time source when not connected");
            return;
        }
        CDServicePreferences p = CDServicePreferences.getInstance(context);
        String address = mBluetoothLeService.getConnectedDeviceAddress();
        CDPeripheralSettings settings = p.getPeripheralSettings(address);
        settings.setTimeSource(timeSource);
        settings.setTimezoneId(timezoneId);
        p.setPeripheralSettings(address, settings);
        mBluetoothLeService.setSelectedTimezoneTime(timezoneId, null);
    }

    /**
     * Returns false when the service or activity manager is missing; otherwise the manager's
     * result.
     */
    @Override
    public boolean enableActivity(boolean enable) {
        if (mBluetoothLeService == null || mUserActivityManager == null) {
            Log.w(TAG, "service has not been started, ignore");
            return false;
        }
        return mUserActivityManager.enableActivity(enable);
    }

    /**
     * Accepts 0 to 100 inclusive; a value equal to the stored one returns early, so only a change
     * is saved and written to the peripheral. This method has no started check and uses
     * BluetoothService directly.
     */
    @Override
    public void setActivityLevelSensitivity(int sensitivity) {
        if ((sensitivity < 0) || (sensitivity > 100)) {
            Log.e(TAG, String.format("Invalid activity level sensitivity value: %d", sensitivity));
            return;
        }
        CDServicePreferences prefs = CDServicePreferences.getInstance(context);
        if (prefs.getInt(CDServicePreferences.PrefKey.ACTIVITY_LEVEL_SENSITIVITY) == sensitivity) {
            // no update needed
            return;
        }
        prefs.putInt(CDServicePreferences.PrefKey.ACTIVITY_LEVEL_SENSITIVITY, sensitivity);
        mBluetoothLeService.setActivityLevelSensitivity(sensitivity);
    }

    /**
     * Negative goals are rejected; any other value goes straight to BluetoothService, which has to
     * have been created by startCDService.
     */
    @Override
    public void setActivityGoal(int activityGoal) {
        if (activityGoal < 0) {
            Log.e(TAG, String.format("Invalid activity goal : %d", activityGoal));
            return;
        }
        mBluetoothLeService.setActivityGoal(activityGoal);
    }

    /**
     * Negative times are rejected; otherwise written through BluetoothService, which needs a
     * started service.
     */
    @Override
    public void setInactiveReminder(int inactiveReminderTime) {
        if (inactiveReminderTime < 0) {
            Log.e(TAG, String.format("Invalid inactive reminder time : %d", inactiveReminderTime));
            return;
        }
        mBluetoothLeService.setInactiveReminderTime(inactiveReminderTime);
    }

    /**
     * Returns false when not started or when a query is already running; true means the query was
     * queued and the callback will be called later on the main thread, with null when the dates
     * are invalid.
     */
    @Override
    public boolean getActivityData(OnActivityDataCallback callback, int startDate, int endDate) {
        if (mBluetoothLeService == null || mUserActivityManager == null) {
            Log.w(TAG, "service has not been started, ignore");
            return false;
        }
        if (mAsyncActivityGetActive)
            return false;

        Log.d(TAG,"get activity data");
        // A new task per call, because an AsyncTask instance can be executed only once.
        AsyncActivityGet asyncActivityGet = new AsyncActivityGet(callback);
        asyncActivityGet.execute(startDate, endDate);
        return true;
    }

    /**
     * Reads every stored row, sorted, straight from the DB helper without going through the
     * activity manager and without the in-flight check that getActivityData uses.
     */
    @Override
    public void getRawWatchActivityData(OnActivityDataCallback callback) {
        new AsyncRawWatchActivityGet(callback).execute();
    }

    @Override
    public void registerOnActivityDataChangeListener(OnActivityDataChangedListener listener) {
        Log.d(TAG,"registerOnActivityDataChangeListener");
        // Register/unregister pairs edit the owned list and re-send it to the model if the service
        // is running. ArrayList.add allows duplicates and remove(Object) drops only the first
        // match, so a listener registered twice and unregistered once stays registered.
        mOnActivityDataChangedListeners.add(listener);

        if (mServiceModel != null)
            mServiceModel.setOnActivityDataChangedListeners(mOnActivityDataChangedListeners);
    }

    @Override
    public void unregisterOnActivityDataChangeListener(OnActivityDataChangedListener listener) {
        Log.d(TAG, "unregisterOnActivityDataChangeListener");
        mOnActivityDataChangedListeners.remove(listener);

        if (mServiceModel != null)
            mServiceModel.setOnActivityDataChangedListeners(mOnActivityDataChangedListeners);
    }

    /**
     * Clears stored activity data on a background thread; no callback reports completion.
     */
    @Override
    public void clearAllActivityData() {
        new AsyncActivityClear().execute();
    }

    /**
     * The DB helper reports progress through the callback while it generates data, and
     * onPostExecute then reports 100.
     */
    @Override
    public void generateFakeActivityData(OnGenerateFakeActivityDataResultCallback callback, int startDate, int endDate) {
        new AsyncAddFakeActivity(callback).execute(startDate, endDate);
    }

    @Override
    public void registerOnAcknowledgeListener(OnAcknowledgeListener listener){
        mOnAcknowledgeListeners.add(listener);
        if(mServiceModel != null)
            mServiceModel.setOnAcknowledgeListeners(mOnAcknowledgeListeners);
    }

    @Override
    public void unregisterOnAcknowledgeListener(OnAcknowledgeListener listener){
        mOnAcknowledgeListeners.remove(listener);
        if(mServiceModel !=null )
            mServiceModel.setOnAcknowledgeListeners(mOnAcknowledgeListeners);
    }

    @Override
    public void registerOnBleStateChangeListener(OnBluetoothResponseListener listener){
        mOnBluetoothResponseListener.add( listener);
        if(mServiceModel!= null)
            mServiceModel.setOnBluetoothResponseListener(mOnBluetoothResponseListener);
    }

    @Override
    public void unregisterOnOnBleStateChangeListener(OnBluetoothResponseListener listener){
        mOnBluetoothResponseListener.remove(listener);
        if(mServiceModel != null)
            mServiceModel.setOnBluetoothResponseListener(mOnBluetoothResponseListener);
    }

    /**
     * Maps the Bluetooth profile state of the active peripheral: STATE_CONNECTING to CONNECTING,
     * STATE_CONNECTED to CONNECTED, anything else to DISCONNECTED; without a started service or an
     * active peripheral the result is DISCONNECTED.
     */
    @Override
    public CDConnectionState getConnectionState() {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return CDConnectionState.DISCONNECTED;
        }
        PeripheralAccess pAccess = PeripheralAccess.getInstance(context);
        Peripheral p = pAccess.getActivePeripheral();
        if (p == null) {
            return CDConnectionState.DISCONNECTED;
        }
        int connectionState = mBluetoothLeService.getConnectionState(p);
        if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            return CDConnectionState.CONNECTING;
        } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            return CDConnectionState.CONNECTED;
        } else {
            return CDConnectionState.DISCONNECTED;
        }
    }

    @Override
    public void registerOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        mOnConnectionStateChangeListeners.add(listener);
        if (mServiceModel != null)
            mServiceModel.setOnConnectionStateChangeListeners(mOnConnectionStateChangeListeners);
    }

    @Override
    public void unregisterOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        mOnConnectionStateChangeListeners.remove(listener);
        if (mServiceModel != null)
            mServiceModel.setOnConnectionStateChangeListeners(mOnConnectionStateChangeListeners);
    }

    /**
     * Walks every CDError_v2 in declaration order and returns those whose preference flag is set,
     * so the list order follows the enum, not the order in which errors were raised.
     */
    @Override
    public List<CDErrorObject> getAllActiveErrors() {
        ArrayList<CDErrorObject> activeErrors = new ArrayList<>();
        CDServicePreferences p = CDServicePreferences.getInstance(context);
        for (CDError_v2 e : CDError_v2.values()) {
            if (p.getError(e)) {
                Object errorInfo = null;
                // check if we need to add error info for any specific error
                if (e == CDError_v2.OAD_REQUIRED_NO_NETWORK) {
                    // Only OAD_REQUIRED_NO_NETWORK carries extra info: the stored peripheral for
                    // the saved address as a CDPeripheral, or null when no address is saved or it
                    // is no longer in PeripheralAccess.
                    String address = p.getString(CDServicePreferences.PrefKey.OAD_REQUIRED_NO_NETWORK_ADDRESS);
                    if (address != null) {
                        Peripheral peripheral = PeripheralAccess.getInstance(context).getPeripheral(address);
                        if (peripheral != null) {
                            errorInfo = new CDPeripheral(peripheral.getName(), peripheral.getAddress(), peripheral.getBondState() == Peripheral.BondState.BONDED, isConnected(peripheral), peripheral.getBondState() == Peripheral.BondState.ASSOCIATED);
                        }
                    }

                }
                activeErrors.add(new CDErrorObject(e, errorInfo));
            }
        }
        return activeErrors;
    }

    @Override
    public void registerOnErrorChangeListener(OnErrorChangeListener listener) {
        mOnErrorChangeListeners.add(listener);
        if (mServiceModel != null)
            mServiceModel.setOnErrorChangeListeners(mOnErrorChangeListeners);
    }

    @Override
    public void unregisterOnErrorChangeListener(OnErrorChangeListener listener) {
        mOnErrorChangeListeners.remove(listener);
        if (mServiceModel != null)
            mServiceModel.setOnErrorChangeListeners(mOnErrorChangeListeners);
    }

    @Override
    public void registerOnButtonPressListener(OnButtonPressListener listener) {
        mOnButtonPressListeners.add(listener);
        if (mServiceModel != null)
            mServiceModel.setOnButtonPressListeners(mOnButtonPressListeners);
    }

    @Override
    public void unregisterOnButtonPressListener(OnButtonPressListener listener) {
        mOnButtonPressListeners.remove(listener);
        if (mServiceModel != null)
            mServiceModel.setOnButtonPressListeners(mOnButtonPressListeners);
    }

    /**
     * The settings object currently carries only the ENABLE_ACTIVITY preference.
     */
    @Override
    public CDSettings getSettings() {
        CDServicePreferences p = CDServicePreferences.getInstance(context);
        return new CDSettings(p.getBoolean(CDServicePreferences.PrefKey.ENABLE_ACTIVITY));
    }

    /**
     * Routed by the connected device type; with no device flagged by isNordicDeviceConnected,
     * OadManager answers. There is no started check, so BluetoothService must already exist.
     */
    @Override
    public CDEnums.CDOADState getOADState() {
        Log.d(TAG,"getOADState()");
        if(!mBluetoothLeService.isNordicDeviceConnected())
            return  mOadManager.getOADState();
        else
            return   mDFUManager.getOADState();
    }

    /**
     * Same routing as getOADState: the percentage comes from DFUManager for a device flagged by
     * isNordicDeviceConnected and from OadManager otherwise.
     */
    @Override
    public int getOADPercentage() {
        if(!mBluetoothLeService.isNordicDeviceConnected())
            return mOadManager.getOADPercentage();
        else
            return mDFUManager.getOADPercentage();
    }

    /**
     * Acknowledges the state on whichever manager the current device type selects, so a device
     * change between query and acknowledgement reaches the other manager.
     */
    @Override
    public void ackOADState() {
        Log.d(TAG,"ackOADState()");
        if(!mBluetoothLeService.isNordicDeviceConnected())
            mOadManager.ackOADState();
        else
            mDFUManager.ackOADState();
    }

    /**
     * OAD callbacks follow the same list-and-resend pattern as the other listeners.
     */
    @Override
    public void registerOADCallbacks(OADCallbacks callbacks) {
        mOADCallbacks.add(callbacks);
        if (mServiceModel != null)
            mServiceModel.setOADCallbacks(mOADCallbacks);
    }

    @Override
    public void unregisterOADCallbacks(OADCallbacks callbacks) {
        mOADCallbacks.remove(callbacks);
        if (mServiceModel != null)
            mServiceModel.setOADCallbacks(mOADCallbacks);
    }

    /**
     * Out-of-range alert state lives in GattUpdateReceiver, which exists only after
     * startCDService.
     */
    @Override
    public boolean isOORAlertActive() {
        return mGattUpdateReceiver.isOORAlertActive();
    }

    @Override
    public void cancelOORAlert() {
        mGattUpdateReceiver.cancelOORAlert();
    }

    @Override
    public void registerOnOORListener(OnOORAlertChangeListener listener) {
        mOnOORAlertChangeListeners.add(listener);
        if (mServiceModel != null)
            mServiceModel.setOnOORAlertChangeListener(mOnOORAlertChangeListeners);
    }

    @Override
    public void unregisterOnOORListener(OnOORAlertChangeListener listener) {
        mOnOORAlertChangeListeners.remove(listener);
        if (mServiceModel != null)
            mServiceModel.setOnOORAlertChangeListener(mOnOORAlertChangeListeners);
    }


    /**
     * Runs an activity query off the main thread; the rows travel through the activityData field
     * from doInBackground to onPostExecute, and the String result type carries nothing.
     */
    private class AsyncActivityGet extends AsyncTask<Integer, String, String> {
        /**
         * Stays null when the date arguments are invalid, and that null is passed to the callback.
         */
        private ArrayList<CDUserActivityData> activityData;
        private OnActivityDataCallback mCallback;

        public AsyncActivityGet(OnActivityDataCallback callback) {
            mCallback = callback;
        }

        /**
         * onPreExecute runs on the calling thread before the background work, so the busy flag is
         * set before getActivityData returns.
         */
        @Override
        protected void onPreExecute() {
            mAsyncActivityGetActive = true;
        }

        /**
         * Expects exactly two values, start and end date, as passed by getActivityData.
         */
        @Override
        protected String doInBackground(Integer... dates) {

            int startDate = dates[0];
            int  endDate = dates[1];
            // Both 0 reads all entries, end 0 reads from the start date on, start not after end
            // reads that period, and anything else is logged. For example (20, 10) leaves
            // activityData null.
            if(startDate==0&&endDate==0)
                activityData = mUserActivityManager.getAllEntries();
            else if(endDate==0)
                activityData = mUserActivityManager.getAllEntriesFromStartDate(startDate);
            else if(startDate<=endDate)
                activityData = mUserActivityManager.getAllEntriesForPeriod(startDate,endDate);
            else
                Log.e(TAG, String.format("Invalid parameters: startDate: %d, endDate: %d", startDate, endDate));
            return null;
        }

        /**
         * Runs on the main thread; the busy flag is cleared before the callback so the callback
         * can start another query.
         */
        @Override
        protected void onPostExecute(String param) {
            mAsyncActivityGetActive = false;
            mCallback.onActivityData(activityData);
        }
    }

    /**
     * Background read of every row, sorted, directly from the DB helper, delivered once on the
     * main thread.
     */
    private class AsyncRawWatchActivityGet extends AsyncTask<String, String, String> {
        private ArrayList<CDUserActivityData> activityData;
        private OnActivityDataCallback mCallback;

        public AsyncRawWatchActivityGet(OnActivityDataCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... value) {

            activityData = mUserActivityDBHelper.getAllEntriesSorted();
            return null;
        }

        @Override
        protected void onPostExecute(String param) {
            mCallback.onActivityData(activityData);
        }
    }

    /**
     * No parameters or result are used; the task only runs the DB clear off the main thread.
     */
    private class AsyncActivityClear extends AsyncTask<String, String, String> {

        public AsyncActivityClear() {}

        @Override
        protected String doInBackground(String... value) {
            mUserActivityDBHelper.clearAll();
            mUserActivityDBHelper.clearAll();
            return null;
        }

        @Override
        protected void onPostExecute(String param) {
        }
    }

    /**
     * The Boolean result is always true; progress and completion are reported through the
     * callback.
     */
    private class AsyncAddFakeActivity extends AsyncTask<Integer, String, Boolean> {
        private OnGenerateFakeActivityDataResultCallback mCallback;

        public AsyncAddFakeActivity(OnGenerateFakeActivityDataResultCallback callback) {
            mCallback = callback;

        }
        @Override
        protected Boolean doInBackground(Integer... dates ) {
            int startDate = dates[0];
            int  endDate = dates[1];
            // The helper receives the callback so it can report intermediate progress itself.
            mUserActivityDBHelper.generateFakeActivity(mCallback,startDate, endDate);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Sends 100 after the helper returns, marking completion.
            mCallback.onGenerateFakeActivityDataProgress(100);
        }
    }

    /**
     * Returns false before the service is started, otherwise the stored ACIVITY_NOTE_SHOWN flag.
     */
    @Override
    public boolean getActivityNoteDisplay() {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return false;
        }
        return CDServicePreferences.getInstance(context).getBoolean(CDServicePreferences.PrefKey.ACIVITY_NOTE_SHOWN);
    }

    @Override
    public void enableActivityNoteDisplay(boolean displayed) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        CDServicePreferences.getInstance(context).putBoolean(CDServicePreferences.PrefKey.ACIVITY_NOTE_SHOWN, displayed);
    }

    /**
     * On foreground, stops the find-my-phone sound, checks the active peripheral and reconnects it
     * only when not connected, no connection is under way, no DFU is running, OadManager is not in
     * OAD_ERROR, an active peripheral exists and isNordicDeviceConnected is true. On background it
     * stops the connection check timer.
     */
    @Override
    public void reportAppStateChange(CDAppState appState) {
        Log.d(TAG,"Received app state: " + appState);
        switch (appState) {
            case APP_FOREGROUNDED:
                mBluetoothLeService.stopFMPFromApp();
                mBluetoothLeService.checkActivePeripheral();
                if (!mBluetoothLeService.isConnected() && !mBluetoothLeService.mConnectionIsOnGo && !mBluetoothLeService.ismDfuOn() && mOadManager.getOADState() != CDEnums.CDOADState.OAD_ERROR) {
                    Peripheral peripheral = PeripheralAccess.getInstance(context).getActivePeripheral();
                    if (peripheral != null) {
                        if (mBluetoothLeService.isNordicDeviceConnected()) {
                            mBluetoothLeService.connect(peripheral.getAddress());
                        }
                    }
                }
                break;
            case APP_BACKGROUNDED:
                mBluetoothLeService.stopConnectionCheckTimer();
                break;
            default:
                break;
        }
    }

    /**
     * Error-mode acknowledgement follows the same DFU-or-OAD routing as the other update calls and
     * needs a started service.
     */
    @Override
    public void ackErrorMode() {
        if(!mBluetoothLeService.isNordicDeviceConnected())
            mOadManager.ackErrorMode();
        else
            mDFUManager.ackErrorMode();
    }

    /**
     * The failure count comes from whichever update manager the connected device type selects.
     */
    @Override
    public int getOadFailureCount() {
        if(!mBluetoothLeService.isNordicDeviceConnected())
            return mOadManager.getDeviceFailCount();
        else
            return mDFUManager.getDeviceFailCount();
    }

    /**
     * Goes straight to DFUManager without the device-type routing that startOAD applies.
     */
    @Override
    public void startDfu(DfuUpdateDetails dfuUpdateDetails) {
        Log.d(TAG,"StartDfu");
        mDFUManager.startDfu(dfuUpdateDetails);
    }

    /**
     * Builds DFU details from the active peripheral; with no active peripheral nothing happens and
     * nothing is reported.
     */
    @Override
    public void startDFUIgnoringBattery(String pnpId) {
        Log.d(TAG,"startDFUIgnoringBattery()");
        DfuUpdateDetails dfuUpdateDetails = new DfuUpdateDetails();
        PeripheralAccess pAccess = PeripheralAccess.getInstance(context);
        Peripheral p = pAccess.getActivePeripheral();
        if (p !=  null) {
            dfuUpdateDetails.setDeviceAddress(p.getAddress());
            dfuUpdateDetails.setDeviceName(p.getName());
            dfuUpdateDetails.setPnpId(pnpId);
            mDFUManager.startDFUIgnoringBattery(dfuUpdateDetails);
        }
    }

    @Override
    public void retryDFUIgnoringBattery() {
        mDFUManager.retryDFUIgnoringBattery();
    }

    /**
     * Posts an in-process broadcast with the action extra set to 2; it is sent whether or not an
     * update is running and returns at once.
     */
    @Override
    public void cancelDfu() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        final Intent abortAction = new Intent("com.carfit.dfu.broadcast.BROADCAST_ACTION");
        abortAction.putExtra("com.carfit.dfu.extra.EXTRA_ACTION", 2);
        broadcastManager.sendBroadcast(abortAction);
    }

    /**
     * Returns the active peripheral's BluetoothDevice even when it is not connected, or null when
     * none is active.
     */
    @Override
    public BluetoothDevice getConnectedBluetoothDevice(){
        PeripheralAccess pAccess = PeripheralAccess.getInstance(context);
        Peripheral p = pAccess.getActivePeripheral();
        if(p == null){
            return null;
        }

        return p.getBluetoothDevice();
    }

    @Override
    public void cancelOngoingConnection() {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        mBluetoothLeService.cancelOngoingConnection();
    }

    /**
     * DFUManager is null only before the first start, so before then this call does nothing.
     */
    @Override
    public void retryDfu() {
        if(mDFUManager != null)
            mDFUManager.retryDfu();
    }

    @Override
    public void registerOnBatteryLevelChangeListener(OnBatteryLevelReceived listener) {
        mOnBatteryLevelChangeListeners.add(listener);
        if (mServiceModel != null)
            mServiceModel.setOnBatteryLevelChangeListeners(mOnBatteryLevelChangeListeners);
    }

    @Override
    public void unregisterOnBatteryLevelChangeListener(OnBatteryLevelReceived listener) {
        mOnBatteryLevelChangeListeners.remove(listener);
        if (mServiceModel != null)
            mServiceModel.setOnBatteryLevelChangeListeners(mOnBatteryLevelChangeListeners);
    }

    /**
     * Returns -1 when not started or not connected; otherwise the level last stored in DeviceInfo.
     */
    @Override
    public int getConnectedDeviceBatteryLevel() {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return -1;
        }
        if (!mBluetoothLeService.isConnected()) {
            Log.e(TAG, "getConnectedDeviceBatteryLevel called when not connected");
            return -1;
        }
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        return deviceInfo.getBatteryLevel();
    }

    /**
     * Does nothing before the first start, when DFUManager is still null.
     */
    @Override
    public void checkForUpdate(){
        Log.d(TAG,"checkForUpdate()");
        if(mDFUManager != null ){
            mDFUManager.checkForUpdate();
        }
    }

    @Override
    public void ackBatteryLow(){
        Log.d(TAG, "ackBatteryLow()");
        if(mDFUManager != null ){
            mDFUManager.ackBatteryLow();
        }
    }

    /**
     * Only stops the sound through BluetoothService, and only once the service has been created.
     */
    @Override
    public void stopFindMyPhoneSound(){
        Log.d(TAG,"stopFindMyPhoneSound()");
        if(mBluetoothLeService!= null){
            mBluetoothLeService.stopFMPFromApp();
        }
    }

    @Override
    public void removeBondOfDevices() {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        mBluetoothLeService.removeBondOfDevices();
    }

    @Override
    public void retryUpdate(){
        if(mDFUManager != null ){
            mDFUManager.resetAndretryUpdate();
        }
    }

    /**
     * For a device flagged by isNordicDeviceConnected the DFU is retried and pnpId is not used;
     * otherwise a new OAD is started with pnpId.
     */
    @Override
    public void retryOAD(String pnpId){
        if(mBluetoothLeService == null){
            Log.e(TAG, "Bluetooth Service not found.");
            return;
        }
        if(mBluetoothLeService.isNordicDeviceConnected()){
         mDFUManager.retryDfu();
        }else{
            mOadManager.startOad(pnpId);
        }
    }

    /**
     * Sets BluetoothService's static broadcast flag before asking it to broadcast connected
     * devices; stopBroadcastingConnectedDevices clears the flag.
     */
    @Override
    public void checkAlreadyConnectedDevices() {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        BluetoothService.setmBroadcastConnectedDevice(true);
        mBluetoothLeService.broadcastConnectedDevices();
    }

    @Override
    public void stopBroadcastingConnectedDevices() {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        BluetoothService.setmBroadcastConnectedDevice(false);
    }

    /**
     * Find-me acknowledgement listeners follow the same list-and-resend pattern.
     */
    @Override
    public void registerOnFindMeAckListener(OnFindMeAcknowledged listener) {
        mOnFindMeAcknowledgedListeners.add(listener);
        if (mServiceModel != null)
            mServiceModel.setOnFindMeAcknowledgedListener(mOnFindMeAcknowledgedListeners);
    }

    @Override
    public void unregisterOnFindMeAckListener(OnFindMeAcknowledged listener) {
        mOnFindMeAcknowledgedListeners.remove(listener);
        if (mServiceModel != null)
            mServiceModel.setOnFindMeAcknowledgedListener(mOnFindMeAcknowledgedListeners);
    }

    /**
     * These listeners are handed to the ServiceModel; getLifeStyleReports instead delivers to the
     * receiver passed to it.
     */
    @Override
    public void registerLifeStyleReportListener(OnLifeStyleReportReceived listener) {
        Log.d(TAG,"registerLifeStyleReportListener()");
        mOnLifeStyleReportReceivedListeners.add(listener);
        if (mServiceModel != null) {
            Log.d(TAG,"registerLifeStyleReportListener() 2");
            mServiceModel.setOnLifeStyleReportListener(mOnLifeStyleReportReceivedListeners);
        }
    }

    /**
     * Static nested task so it holds no reference to the service instance; it keeps its own
     * context and receiver for its one run.
     */
    private static class LifeStyleReportGetter extends AsyncTask<Long, Void, ArrayList<LifestyleReport>> {
        ICDServiceCallbacks_v2.OnLifeStyleReportReceived lifeStyleReportReceiver;
        Context context;

        /**
         * This flag is shared by every instance. While one read runs, getLifeStyleReports drops
         * new requests instead of queueing them. It is set when a read is started and cleared in
         * onPostExecute.
         */
        static boolean isRunning = false;

        LifeStyleReportGetter(Context context, ICDServiceCallbacks_v2.OnLifeStyleReportReceived lifeStyleReportReceiver) {
            this.lifeStyleReportReceiver = lifeStyleReportReceiver;
            this.context = context;
        }
        @Override
        protected ArrayList<LifestyleReport> doInBackground(Long... params) {
            // Also set on the worker thread, although getLifeStyleReports has already set it
            // before execute.
            isRunning = true;
            Log.d(TAG,"LifeStyleReportGetter doing work...");
            LifeStyleReportDBHelper lifeStyleReportDBHelper = new LifeStyleReportDBHelper(context);
            // params[0] is the fromTime given to getLifeStyleReports; a new DB helper is created
            // for each read.
            ArrayList<LifestyleReport> lifestyleReportsList = lifeStyleReportDBHelper.getLifeStyleReports(params[0]);
            return lifestyleReportsList;
        }

        /**
         * Runs on the main thread and passes each report to the receiver one at a time; the flag
         * is cleared in both branches so the next request is accepted.
         */
        @Override
        protected void onPostExecute(ArrayList<LifestyleReport> lifestyleReports) {
            super.onPostExecute(lifestyleReports);
            if(lifestyleReports != null ){
                for(LifestyleReport  report:lifestyleReports)
                    lifeStyleReportReceiver.onLifeStyleDataReceived(report);
                isRunning = false;
            }
            else{
                isRunning = false;
                Log.d(TAG,"Life Style report not found.");
            }
        }
    }

    /**
     * A null receiver is ignored; otherwise one read starts unless another is already running, in
     * which case this request gets no results.
     */
    @Override
    public void getLifeStyleReports(long fromTime, OnLifeStyleReportReceived lifeStyleReportReceiver) {
        Log.d(TAG,"getLifeStyleReports()");
        if(lifeStyleReportReceiver == null){
            return;
        }
        // The flag is set before execute, on the calling thread, so a second call made right after
        // this one sees it.
        if(!LifeStyleReportGetter.isRunning){
            LifeStyleReportGetter lifeStyleReportGetter = new LifeStyleReportGetter(context,lifeStyleReportReceiver);
            LifeStyleReportGetter.isRunning = true;
            lifeStyleReportGetter.execute(fromTime);
        }
        else{
            Log.d(TAG,"Waiting fro lifestyle reports...");
        }

    }

    @Override
    public void unregisterLifeStyleReportListener(OnLifeStyleReportReceived listener) {
        Log.d(TAG,"unregisterLifeStyleReportListener()");
        mOnLifeStyleReportReceivedListeners.remove(listener);
        if (mServiceModel != null)
            mServiceModel.setOnLifeStyleReportListener(mOnLifeStyleReportReceivedListeners);
    }

    /**
     * A null user or callback is logged and ignored; before startCDService carfitRegistration is
     * null and nothing happens, with no callback.
     */
    @Override
    public void registerCarFitUser(CarfitUser user, OnCarfitUserRegisterCallback carfitUserRegistered) {
        Log.d(TAG,"registerCarFitUser()");
        if(user == null || carfitUserRegistered == null){
            Log.d(TAG,"User information is not valid.");
        }else{
            if(carfitRegistration != null)
                carfitRegistration.registerCarFitUser(user,carfitUserRegistered);
        }
    }

    @Override
    public void registerCarFitCarInfo(CarInfo carInfo, OnCarfitCarInfoRegisterCallback carfitCarInfoRegisterCallback) {
        Log.d(TAG,"registerCarFitCarInfo()");
        if(carInfo == null || carfitCarInfoRegisterCallback == null){
            Log.d(TAG,"Car information is not valid.");
        }else{
            if(carfitRegistration != null)
                carfitRegistration.registerCarFitCarInfo(carInfo, carfitCarInfoRegisterCallback);
        }
    }

    @Override
    public CarfitUser getCarfitUser() {
        Log.d(TAG,"getCarfitUser()");
        if(carfitRegistration != null){
            return carfitRegistration.getCarfitUser();
        }
        return null;
    }

    @Override
    public CarInfo getCarInfo(int userId) {
        Log.d(TAG,"getCarInfo()");
        if(carfitRegistration != null){
            return carfitRegistration.getCarfitCarInfo(userId);
        }
        return null;
    }

    @Override
    public void getVINInformation(String VIN, OnVINInformationCallback callback) {
        Log.d(TAG,"getVINInformation()");
        // Sends the VIN with the current user from getCarfitUser, which is null when the service
        // has not been started.
        if(VIN!= null && callback != null ){
           OnboardingManager.onboardVehicleVinToBackend(context,VIN,getCarfitUser(),callback);
        }
    }


    @Override
    public void registerCarDataReportListener(OnCarDataReportReceived listener) {
        Log.d(TAG,"registerCarDataReportListener()");
        mOnCarDataReportReceivedListeners.add(listener);
        if (mServiceModel != null)
            mServiceModel.setOnCarDataListener(mOnCarDataReportReceivedListeners);
    }

    @Override
    public void unregisterCarDataReportListener(OnCarDataReportReceived listener) {
        Log.d(TAG,"unregisterCarDataReportListener()");
        mOnCarDataReportReceivedListeners.remove(listener);
        if (mServiceModel != null)
            mServiceModel.setOnCarDataListener(mOnCarDataReportReceivedListeners);
    }

    /**
     * Without CarfitRegistration the request is dropped after logging.
     */
    @Override
    public void getOwnershipCost(String vin) {
        if(carfitRegistration == null){
            Log.d(TAG,"Car data info not registered");
            return;
        }
        carfitRegistration.getCostIformation(vin,true);
    }

    @Override
    public void registerOwnershipCallback(OnOwnershipCostCallback callback) {
        mOnOwnershipCostCallbacks.add(callback);
        if(mServiceModel != null)
            mServiceModel.setOnOwnershipCallbackListener(mOnOwnershipCostCallbacks);
    }

    @Override
    public void unregisterOwnershipCallback(OnOwnershipCostCallback callback) {
        mOnOwnershipCostCallbacks.remove(callback);
        if(mServiceModel != null)
            mServiceModel.setOnOwnershipCallbackListener(mOnOwnershipCostCallbacks);
    }

    /**
     * Same guard as getOwnershipCost; the period and VIN go to CarfitRegistration together with a
     * true flag.
     */
    @Override
    public void getCurrentResaleValue(CFResalePeriod period, String vin) {
        if(carfitRegistration == null){
            Log.d(TAG,"Car data info not registered");
            return;
        }
        carfitRegistration.getResaleValue(period, vin,true);
    }

    @Override
    public void registerResaleValCallback(OnResaleValueCallback callback) {
        mOnResaleValueCallbacks.add(callback);
        if(mServiceModel != null)
            mServiceModel.setOnResaleValueCallbackListener(mOnResaleValueCallbacks);
    }

    @Override
    public void unregisterResaleValCallback(OnResaleValueCallback callback) {
        mOnResaleValueCallbacks.remove(callback);
        if(mServiceModel != null)
            mServiceModel.setOnResaleValueCallbackListener(mOnResaleValueCallbacks);
    }

    /**
     * Same guard as the other cost lookups; the options pass through unchanged.
     */
    @Override
    public void getGasStations(CFGasOptions gasOptions) {
        if(carfitRegistration == null){
            Log.d(TAG,"Car data info not registered");
            return;
        }
        carfitRegistration.getGasStations(gasOptions);
    }

    @Override
    public void registerGasStationCallback(OnGasStationCallback callback) {
        mOnGasStationCallbacks.add(callback);
        if(mServiceModel != null)
            mServiceModel.setOnGasStationCallbackListener(mOnGasStationCallbacks);
    }

    @Override
    public void unregisterGasStationCallback(OnGasStationCallback callback) {
        mOnGasStationCallbacks.remove(callback);
        if(mServiceModel != null)
            mServiceModel.setOnGasStationCallbackListener(mOnGasStationCallbacks);
    }

    /**
     * The drive calls below depend only on the static DriveLocationService, which is set by the
     * first start and not cleared by stop.
     */
    @Override
    public void setDriveStatus(CFDriveStatus driveStatus) {
        if(mDriveLocationService == null){
            Log.d(TAG,"Drive Location Service not initialized");
            return;
        }
        mDriveLocationService.setDriveStatus(driveStatus);
    }

    /**
     * Returns null when DriveLocationService has not been created.
     */
    @Override
    public CFDriveStatus getDriveStatus() {
        if(mDriveLocationService == null){
            Log.d(TAG,"Drive Location Service not initialized");
            return null;
        }
        return mDriveLocationService.getDriveStatus();
    }

    /**
     * Returns null when DriveLocationService has not been created, otherwise its latest location.
     */
    @Override
    public Location getLatestLocation() {
        if(mDriveLocationService == null){
            Log.d(TAG,"Drive Location Service not initialized");
            return null;
        }
        return mDriveLocationService.getLocation();
    }

    /**
     * Returns null, not an empty list, when DriveLocationService has not been created.
     */
    @Override
    public ArrayList<DriveTile> getAllDrives() {
        if(mDriveLocationService == null){
            Log.d(TAG,"Drive Location Service not initialized");
            return null;
        }
        return mDriveLocationService.getAllDrives();
    }

    @Override
    public ArrayList<DriveInfo> getDriveInfo(int driveId) {
        if(mDriveLocationService == null){
            Log.d(TAG,"Drive Location Service not initialized");
            return null;
        }
        return mDriveLocationService.getDriveInfo(driveId);
    }

    /**
     * Does nothing without DriveLocationService; otherwise removes every drive through it.
     */
    @Override
    public void deleteAllDrives() {
        if(mDriveLocationService == null){
            Log.d(TAG,"Drive Location Service not initialized");
            return;
        }
        mDriveLocationService.deleteAllDrives();

    }

    /**
     * Returns 0 when DriveLocationService has not been created, so a real zero distance and no
     * service look the same.
     */
    @Override
    public float getLastDriveDistance() {
        if(mDriveLocationService == null){
            Log.d(TAG,"Drive Location Service not initialized");
            return 0;
        }

        return mDriveLocationService.getLastDriveDistance();
    }

    @Override
    public void registerLocationChangeCallback(OnLocationChangeCallback callback) {
        mOnLocationChangeCallbacks.add(callback);
        if(mServiceModel != null)
            mServiceModel.setOnLocationCallbackListener(mOnLocationChangeCallbacks);
    }

    @Override
    public void unregisterLocationChangeCallback(OnLocationChangeCallback callback) {
        mOnLocationChangeCallbacks.remove(callback);
        if(mServiceModel != null)
            mServiceModel.setOnLocationCallbackListener(mOnLocationChangeCallbacks);
    }

    /**
     * Writes through BluetoothService; getReportRate reads the CARFIT_REPORT_RATE preference
     * directly.
     */
    @Override
    public void setReportRate(int reportRate) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        mBluetoothLeService.setCarfitReportRate(reportRate);
    }

    /**
     * Reads the stored value for the chosen setting from preferences without checking the service;
     * enum values without a case return -1.
     */
    @Override
    public int getCarfitSampleRate(CFSdevValues sdevValue) {
        Log.d(TAG,"getCarfitSampleRate()");
        CDServicePreferences prefs = CDServicePreferences.getInstance(context);
        switch (sdevValue) {


            case SDEV_Y_SAMPLE:
                return prefs.getInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Y_SAMPLES);
            case SDEV_Z_SAMPLE:
                return prefs.getInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Z_SAMPLES);
            case SDEV_Y_THRESOLD:
                return prefs.getInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Y_THRESHOLD);
            case SDEV_Z_THRESOLD:
                return prefs.getInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Z_THRESHOLD);
            case FFT_SAMPLE:
                return prefs.getInt(CDServicePreferences.PrefKey.CARFIT_FFT_SAMPLE);
        }

        return -1;
    }

    /**
     * The value is written through BluetoothService, and getCarfitSampleRate later reads it back
     * from preferences.
     */
    @Override
    public void setCarfitSampleRate(CFSdevValues sdevValue, int value) {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        mBluetoothLeService.setCarfitSampleRate(sdevValue,value);

    }

    /**
     * The car and driver calls return 0, null or false, or do nothing, when CarfitDBManager has
     * not been created, and otherwise pass straight through.
     */
    @Override
    public long addCar(Car car) {
        if(mCarfitDBManager == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return 0;
        }
        return mCarfitDBManager.addCar(car);
    }

    @Override
    public long updateCar(Car car) {
        if(mCarfitDBManager == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return 0;
        }
        return mCarfitDBManager.updateCar(car);
    }

    /**
     * Returns null both when the database manager is missing and whatever the manager returns for
     * an unknown id.
     */
    @Override
    public Car getCarDetailsFor(int carId) {
        if(mCarfitDBManager == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return null;
        }
        return mCarfitDBManager.getCarDetailsFor(carId);
    }

    @Override
    public ArrayList<Car> getAllCars() {
        if(mCarfitDBManager == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return null;
        }
        return mCarfitDBManager.getAllCars();
    }

    @Override
    public long addDriver(Driver driver) {
        if(mCarfitDBManager == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return 0;
        }
        return mCarfitDBManager.addDriver(driver);
    }

    @Override
    public long updateDriver(Driver driver) {
        if(mCarfitDBManager == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return 0;
        }
        return mCarfitDBManager.updateDriver(driver);
    }

    @Override
    public void deleteDriver(Driver driver) {
        if(mCarfitDBManager == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return;
        }
        mCarfitDBManager.deleteDriver(driver);

    }

    @Override
    public void deleteAllDrivers() {
        if(mCarfitDBManager == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return;
        }
        mCarfitDBManager.deleteAllDrivers();
    }

    @Override
    public Driver getDriverFor(Driver driver) {
        if(mCarfitDBManager == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return null;
        }
        return mCarfitDBManager.getDriverFor(driver);
    }

    @Override
    public ArrayList<Driver> getAllDrivers() {
        if(mCarfitDBManager == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return null;
        }
        return mCarfitDBManager.getAllDrivers();
    }

    /**
     * Returns false when the database manager has not been created.
     */
    @Override
    public boolean setPrimaryDriver(Driver driver) {
        if(mCarfitDBManager == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return false;
        }
        return mCarfitDBManager.setPrimaryDriver(driver);
    }

    @Override
    public Driver getPrimaryDriver() {
        if(mCarfitDBManager == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return null;
        }
        return mCarfitDBManager.getPrimaryDriver();

    }

    /**
     * Needs a started service; otherwise logs and returns.
     */
    @Override
    public void disconnectCarfit() {
        if (mBluetoothLeService == null) {
            Log.w(TAG, "service has not been started, ignore");
            return;
        }
        mBluetoothLeService.disconnectCarfit();
    }

    /**
     * Logging can only be switched once BluetoothService exists.
     */
    @Override
    public void setCarfitLogging(boolean logging) {
        if(mBluetoothLeService == null) {
            Log.d(TAG,"BluetoothService not available yet...");
            return;
        }
        mBluetoothLeService.setCarfitLogging(logging);
    }

    @Override
    public boolean getCarfitLogging() {
        if(mBluetoothLeService == null) {
            Log.d(TAG,"BluetoothService not available yet...");
            return false;
        }
        return mBluetoothLeService.getCarfitLogging();
    }

    /**
     * Reads the stored rate rather than asking BluetoothService, so it works once the context is
     * set.
     */
    @Override
    public int getReportRate() {
        return CDServicePreferences.getInstance(context).getInt(CDServicePreferences.PrefKey.CARFIT_REPORT_RATE);
    }

    /**
     * Returns null when CarfitDBManager has not been created.
     */
    @Override
    public DriveTile getDriveTileInfo(int driveId) {
        if(mCarfitDBManager == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return null;
        }
        return mCarfitDBManager.getDriveTileInfo(driveId);
    }

    @Override
    public boolean getRecordingRawDataStatus() {
        if(mDriveLocationService == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return false;
        }
        // The status is a static value of DriveLocationService, but it is read only once an
        // instance exists.
        return DriveLocationService.isRawDataStatus();
    }

    /**
     * Returns the maximum count when no DriveLocationService exists, otherwise the remaining
     * countdown.
     */
    @Override
    public int getRecordingRawDataPoints() {
        if(mDriveLocationService == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return DriveLocationService.RAW_DATA_MAX_COUNT;
        }
        return mDriveLocationService.getRawDataPointCountdown();
    }

    /**
     * Returns 0 when DriveLocationService has not been created.
     */
    @Override
    public long getStraightDriveTime() {
        if(mDriveLocationService == null){
            Log.d(TAG,"Carfit db manager is not initialized.");
            return 0;
        }
        return mDriveLocationService.getUpdatedStrightDriveTime();
    }

    /**
     * Reads the stored file name from preferences; no service is needed.
     */
    @Override
    public String getLastSavedFileName() {
        return CDServicePreferences.getInstance(context).getString(CDServicePreferences.PrefKey.LAST_SPEED_FILE_NAME);


    }

    @Override
    public void registerRecRawDataDetailCallback(OnRecordingRawDataDetailReceived callback) {
        mOnRecordingRawDataDetailCallbacks.add(callback);
        if(mServiceModel != null)
            mServiceModel.setOnRecordingRawDataDetailCallback(mOnRecordingRawDataDetailCallbacks);
    }

    @Override
    public void unregisterRecRawDataDetailCallback(OnRecordingRawDataDetailReceived callback) {
        mOnRecordingRawDataDetailCallbacks.remove(callback);
        if(mServiceModel != null)
            mServiceModel.setOnRecordingRawDataDetailCallback(mOnRecordingRawDataDetailCallbacks);
    }

    @Override
    public void registerDriveTypeCallback(OnDriveTypeChangeCallback callback) {
        mOnDriveTypeChangeCallbacks.add(callback);
        if(mServiceModel != null)
            mServiceModel.setOnDriveTypeChangeCallback(mOnDriveTypeChangeCallbacks);
    }

    @Override
    public void unregisterDriveTypeCallback(OnDriveTypeChangeCallback callback) {
        mOnDriveTypeChangeCallbacks.remove(callback);
        if(mServiceModel != null)
            mServiceModel.setOnDriveTypeChangeCallback(mOnDriveTypeChangeCallbacks);
    }

    @Override
    public void registerCFCalibrationCallback(OnCFCalibrationCallback callback) {
        mOnCFCalibrationCallbacks.add(callback);
        if(mServiceModel != null)
            mServiceModel.setOnCFCalibrationCallback(mOnCFCalibrationCallbacks);
    }

    @Override
    public void unRegisterCFCalibrationCallback(OnCFCalibrationCallback callback) {
        mOnCFCalibrationCallbacks.remove(callback);
        if(mServiceModel != null)
            mServiceModel.setOnCFCalibrationCallback(mOnCFCalibrationCallbacks);
    }

    /**
     * Builds the values from four stored integers in the order x minimum, x maximum, z minimum, z
     * maximum, matching the CalibratedValues constructor's argument order.
     */
    @Override
    public CalibratedValues getCalibratedValues() {
        CDServicePreferences cdServicePreferences = CDServicePreferences.getInstance(context);
        CalibratedValues calibratedValues = new CalibratedValues(cdServicePreferences.getInt(CDServicePreferences.PrefKey.CALIBRATED_X_MIN),
                cdServicePreferences.getInt(CDServicePreferences.PrefKey.CALIBRATED_X_MAX),
                cdServicePreferences.getInt(CDServicePreferences.PrefKey.CALIBRATED_Z_MIN),
                cdServicePreferences.getInt(CDServicePreferences.PrefKey.CALIBRATED_Z_MAX));

        return calibratedValues;
    }

    /**
     * Returns null when BluetoothService has not been created.
     */
    @Override
    public CarfitEventDetail getRollAnglesOfCurrentDrive() {
        if(mBluetoothLeService == null) {
            Log.d(TAG,"BluetoothService not available yet...");
            return null;
        }
        return mBluetoothLeService.getRollAnglesOfCurrentDrive();
    }

    /**
     * Both shock counts return 0 when BluetoothService has not been created.
     */
    @Override
    public int getRoadShockCount() {

        if(mBluetoothLeService != null){
            return mBluetoothLeService.getRoadShockCount();
        }
        return 0;
    }

    /**
     * Returns BluetoothService's hard-driving count, or 0 before the service exists.
     */
    @Override
    public int getHardShockCount() {
        if(mBluetoothLeService != null){
            return mBluetoothLeService.getHardDrivingCount();
        }
        return 0;
    }

    /**
     * UNKNOWN stands in when DriveLocationService has not been created.
     */
    @Override
    public CFDriveType getCurrentDriveType() {
        if(mDriveLocationService == null) {
            return CFDriveType.UNKNOWN;
        }

        return mDriveLocationService.getCurrentDriveType();
    }

    /**
     * Reads the stored acceleration/deceleration file name from preferences; no service is needed.
     */
    @Override
    public String getLastSavedAccDecFileName() {
        return CDServicePreferences.getInstance(context).getString(CDServicePreferences.PrefKey.LAST_SPEED_ACC_DEC_FILE_NAME);
    }

    /**
     * Returns false when DriveLocationService has not been created.
     */
    @Override
    public boolean getSpeedAccelDeclLoggingStatus() {
        if(mDriveLocationService == null) {
            return false;
        }
        return mDriveLocationService.getSpeedAccelDeclLoggingStatus();
    }

    /**
     * Returns -1 when DriveLocationService has not been created, which a caller can tell apart
     * from a zero count.
     */
    @Override
    public int getSpeedAccelDeclCount() {
        if(mDriveLocationService == null) {
            return -1;
        }

        return mDriveLocationService.getSpeedAccelDeclCount();
    }

    /**
     * Calibration commands need BluetoothService; without it the request is logged and dropped.
     */
    @Override
    public void doCalibration(CFCalibration calibration) {
        if(null == mBluetoothLeService) {
            Log.d(TAG,"BluetoothService not available");
            return;
        }
        mBluetoothLeService.doCalibration(calibration);
    }

    /**
     * Returns silently when BluetoothService has not been created.
     */
    @Override
    public void cancelCalibration() {
        if (null == mBluetoothLeService)
            return;
         mBluetoothLeService.cancelCalibration();
    }
}
