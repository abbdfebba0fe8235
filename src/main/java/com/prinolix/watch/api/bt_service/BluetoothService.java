/*
 * Runs the phone side of a Bluetooth LE link to a watch or sensor peripheral. It opens GATT
 * connections to the active Peripheral and walks each connection through a setup chain driven by
 * local broadcasts: service discovery, device-information reads, notification and descriptor
 * writes, then either direct configuration or an address read, encryption exchange and a
 * configuration burst, ending in STATE_CONFIGURED. Adapter, bond and ACL broadcasts plus many
 * single-instance timers trigger reconnects, forgets, bond removals and DFU address handling.
 * Incoming lifestyle reports feed rolling averages, deviations, roll angles, calibration,
 * driving-event counts and FFT windows, and helper tasks write CSV logs. Calibration bounds, event
 * counters, GATT handles and several flags are static, so every instance shares them.
 */
package com.prinolix.watch.api.bt_service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.CDPeripheralSettings;
import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.OmniscientSingleton;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.btdevice.BTServiceAttributes;
import com.prinolix.watch.api.btdevice.BleAction;
import com.prinolix.watch.api.btdevice.BluetoothQueue;
import com.prinolix.watch.api.domain.AlertCategories;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.FFTData;
import com.prinolix.watch.api.domain.GPSLog;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.registration.DriveLocationService;
import com.prinolix.watch.api.registration.RegManager;
import com.prinolix.watch.api.user.SpeedDirectionCount;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.api.user_activity.LifeStyleReportDBHelper;
import com.prinolix.watch.api.user_activity.UserActivityManager;
import com.prinolix.watch.api.utilities.AsyncReports;
import com.prinolix.watch.api.utilities.AsyncReportsCalibrate;
import com.prinolix.watch.api.utilities.CFCalibrationDataBuffer;
import com.prinolix.watch.api.utilities.CalibrationData;
import com.prinolix.watch.api.utilities.CarDataReport;
import com.prinolix.watch.api.utilities.CarfitEventDetail;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.LifestyleReport;
import com.prinolix.watch.api.utilities.ReportCalculations;
import com.prinolix.watch.api.utilities.ReportXYZ;
import com.prinolix.watch.api.utilities.Util;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import org.apache.http.util.ByteArrayBuffer;
import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Service for managing connection and data communication with a GATT server hosted
 * on a given Bluetooth LE device.
 *
 * Tracks connection state for the active peripheral and reacts to adapter, bond and ACL broadcasts
 * with reconnection, forget and DFU handling.
 *
 * This class drives GATT connection setup and CDP alert writes. Most writes are queued on
 * mBluetoothQueue as no-response writes to mCdpCharacteristic.
 *
 * Turns accelerometer samples from lifestyle reports into rolling averages, deviations, roll
 * angles, calibration bounds, driving events and FFT windows. Calibration bounds, event counts and
 * the calibration flags are static, so every instance shares them.
 */
public class BluetoothService
{

    /**
     * Starts as the plain class name and is replaced by Util.getRandomTag in the constructor, so
     * only the constructor's first log line uses the plain name.
     */
    private String TAG = BluetoothService.class.getSimpleName();
    public static final String DIRECT_CONNECT = "direct_connect";
    /**
     * Factor from metres per second to miles per hour; writeReportInWhichFile logs both units, so
     * a location speed of 10 m/s appears as about 22.37 mi/h.
     */
    public static final float MS_TO_MPH = 2.23694F;
    // matches runs of characters outside printable ASCII
    protected static final String NON_VALID_CHARS = "[^\\x20-\\x7E]+";
    private final String DFU = "dfu";
    private Context mContext;
    /**
     * Taken from the system BluetoothManager in the constructor and left null if no manager is
     * available; startLeScan, stopLeScan and isBluetoothEnabled check for null before using it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Static so the static helpers reportNewDriveStart, reportEndDrive and setIsStraightRoad can
     * reach the model without an instance; each constructed service overwrites it with its own
     * model.
     */
    private static ServiceModel mServiceModel = null;
    /**
     * Fetched lazily from mServiceModel.getDriveLocationService() by setThresholds, doCalibration,
     * saveCarfitEventOnLoc and the report task, whichever needs it first.
     */
    private DriveLocationService mDriveLocationService = null;
    /**
     * Peripheral requested by connect(Peripheral) while another link was still up; the
     * pending-reconnect branch of handleChangeToDisconnectedState connects to it instead of the
     * active peripheral and then clears it.
     */
    private Peripheral mNewPeripheral = null;
    /**
     * Serialises GATT operations; every command write in this class is queued through
     * addBleAction, and setBluetoothGatt is called whenever mBluetoothGatt changes so queued
     * actions target the current connection.
     */
    private BluetoothQueue mBluetoothQueue;

    /**
     * Set by disconnectAndReconnect; the next handled disconnection closes the GATT and connects
     * again (to mNewPeripheral if set). connect, disconnect, gattBusyError and
     * gattTerminateFromLocalError clear it.
     */
    private boolean mReconnectPending = false;

    /**
     * Whether an unpair is pending
     */
    private boolean mUnpairPending = false;

    private boolean mGattConnected = false;

    private boolean mAclConnected = false;
    /**
     * Set by enterOadModeReq; when the following disconnection is handled, the OAD branch clears
     * it, resets connectionAttempt, drops the association or bond and reconnects.
     */
    private boolean mOadRemoveBondPending = false;
    /**
     * Status of encryption
     */
    private EncryptionState mEncryptionState;
    /**
     * Set when BOND_NONE arrives for a connected non-Nordic active peripheral, just before the
     * GATT is disconnected; the disconnection handler then closes the GATT and clears the active
     * peripheral instead of reconnecting.
     */
    private boolean mClearLastDeviceAfterForgetPending = false;
    /**
     * Set by disconnect(); the next handled disconnection resets it, closes the GATT, clears the
     * active peripheral and skips every reconnect path.
     */
    private boolean mUserDisconnected = false;

    /**
     * Only used when the state reaches STATE_CONFIGURED with encryption supported but off, to call
     * registerWatch after the peripheral is first marked ASSOCIATED; setRegManager must have run
     * before that.
     */
    private RegManager mRegManager;

    /**
     * The {@link UserActivityManager} object to use
     */
    private UserActivityManager mUserActivityManager;

    /**
     * Save status to check if watch is already in OAD mode
     */
    private boolean mWatchInOADMode = false;
    /**
     * Number of connection attempts
     */
    private int connectionAttempt = 0;

    /*
     * Interface to allow Activities to subscribe to disconnection and connection events.
     */
    private ICDServiceCallbacks mIcdServiceCallbacks;

    /**
     * Variable to denote a pending connection
     */
    private boolean mNewConnectPending = false;

    /**
     * Counter of connection attempts for Xiaomi phones
     */
    private int mXiaomiConnectAttempt = 0;

    /**
     * Whether DFU mode is on
     */
    private boolean mDfuOn = false;

    /**
     * Counter for GATT errors
     */
    private int mGattErrorCounter = 0;

    /**
     * Set while the connected device is being unpaired or unassociated. A BOND_NONE for the device
     * in mRemoveBondPending clears it, and mRemoveBondRunnable only connects the pending
     * peripheral while it is still set.
     */
    private boolean mIsForgetProcess = false;
    /**
     * Variable to denote that second connection attempt is done or not
     */
    private boolean mIsSecondAddTry = false;
    /*
     * Pending connection once the bond of the device has been removed.
     */
    private boolean mNewConnectProcess = false;

    /**
     * Boolean for denoting whether device discovered when scanning
     */
    private boolean deviceDiscovered = false;
    /**
     * Number of device connect calls
     */
    private int deviceConnCall = 0;
    /**
     * Peripheral to connect once a bond removal finishes; the bond receiver connects it on
     * BOND_NONE for the same address, and connect clears it.
     */
    private Peripheral mPendingConnect;
    /**
     * Set by removeBond to the peripheral whose bond removal was last requested; cleared when its
     * BOND_NONE arrives during a forget, and by connect. removeBondOfDevices skips this address.
     */
    private Peripheral mRemoveBondPending;

    /**
     * Static guard for the notification step. It is set once enableNotifications has started, or
     * before createBond on an unbonded Nordic device so notifications wait for BOND_BONDED; the
     * descriptor-write, address-timeout and bond handlers and connect clear it.
     */
    private static boolean mIsEnableNotificationInProgress = false;
    /**
     * Flag for check if read device info is currently in progress
     */
    private static boolean mIsReadDeviceInfoInProgress = false;
    /**
     * Set by setErrorOnDfu; during DFU with no second-address try running, ACL-connect broadcasts
     * are matched against getPossibleAddress and a match is reported through sendPossibleAddToOad.
     */
    private static boolean mErrorOnDfu = false;
    /**
     * Address-to-device map of Nordic-named devices with a live ACL link, filled and emptied by
     * ACL broadcasts and cleared when the adapter turns off; broadcastConnectedDevices reports its
     * entries. Being static, it is replaced by each new instance's constructor.
     */
    private static HashMap<String, BluetoothDevice> mConnectedDeviceTrack;
    /**
     * Gate for broadcastConnectedDevices; while false that method returns before reporting any
     * device.
     */
    private static boolean mBroadcastConnectedDevice = false;

    /**
     * Manages connections and data communication with the GATT server hosted.
     */
    protected BluetoothGatt mBluetoothGatt;
    /**
     * Set by every refreshDeviceCache call, whether or not the refresh succeeded.
     */
    protected boolean mHasRefreshedDevice = false; // indicates that we have tried (at least once)
    // to do a proper gatt refresh
    protected static volatile boolean mInServiceMode = false;
    private static final boolean USE_GATT_ACL_SYNC = false;

    public static volatile boolean canToggleBTOn = false;

    /**
     * Denotes whether OAD Reconnect Fails or not
     */
    public static boolean oadReconnectFail = false;

    /**
     * Raw data-rate code of the incoming data; not assigned in this class. isHighResolutionData
     * classifies it and isDataRateLoggingTargetDataRate compares it with loggingTargetDataRate to
     * decide whether logs are written.
     */
    public static byte currDataRateResolution;

    /**
     * Variable to denote that connection is on the go
     */
    public boolean mConnectionIsOnGo = false;
    /**
     * Set by the give-up path of gattBusyError and by gattTerminateFromLocalError while a bond
     * removal is pending; handleChangeToDisconnectedState then returns early without reconnecting,
     * clearing this flag and mGattErrorCounter.
     */
    public boolean mGattErrorReceived = false;
    /**
     * Denotes whether FMP is running or not
     */
    public static boolean mIsFMPRunning = false;

    /**
     * Services, characteristics and descriptors found on the device. They are static and not
     * assigned in this class, so every instance reads and writes through the same handles.
     */
    protected static BluetoothGattService mOadService = null;
    protected static BluetoothGattService mCdpService = null;
    protected static BluetoothGattService mImmAlertService = null;
    protected static BluetoothGattService mDeviceInfoService = null;

    protected static BluetoothGattCharacteristic mOadImgBlockCharacteristic = null;
    protected static BluetoothGattCharacteristic mOadImgIdentifyCharacteristic = null;
    protected static BluetoothGattCharacteristic mCdpHeartbeatCharacteristic = null;
    protected static BluetoothGattCharacteristic mImmAlertCharacteristic = null;
    protected static BluetoothGattDescriptor mOadImgBlockCharConfig = null;
    protected static BluetoothGattDescriptor mCdpHeartbeatCharConfig = null;
    protected static BluetoothGattDescriptor mCdpCharConfig = null;
    /**
     * The CDP {@link BluetoothGattCharacteristic}
     */
    public static BluetoothGattCharacteristic mCdpCharacteristic = null;

    /**
     * Length in ms of the LE scan started by connectTry before its delayed stop.
     */
    private static int SCAN_PERIOD = 10000;
    /**
     * Disconnect-poll timeout in ms; before each full poll it is recomputed as 10000 plus the
     * IDLE_SCAN_TIMEOUT preference, so a preference of 30000 gives the same 40000 it starts with.
     */
    private int CONNECT_TIMEOUT = 40000;
    private final int DISCONNECT_TIMEOUT = 10000;
    /**
     * Scan length in ms for the DevInfo.isXiaomi() path; scanForTime uses mXiaomiLeScanCallback
     * for any length other than SCAN_FOR_CONNECT.
     */
    private final int SCAN_FOR_XIAOMI = 5000;
    /**
     * The one scan length for which scanForTime uses mGetDeviceLeScanCallback, refreshing the
     * stored device instead of ignoring results.
     */
    private final int SCAN_FOR_CONNECT = 2000;
    /**
     * Timer restarted on each received heartbeat
     */
    private HeartbeatTimer mHeartbeatTimer = null;
    /**
     * Each timer reference is owned by its start/stop pair below: the start method stops any
     * previous instance before creating a new one, so at most one timer of each kind is live, and
     * stop() or disconnection handling cancels them.
     */
    private BondingTimer mBondingTimer = null;
    private GattAclSyncTimer mGattAclSyncTimer = null;
    private ConnectionSetupTimer mConnSetupTimer = null;
    private ReadDeviceAddressTimer mReadDeviceAddressTimer = null;
    private DisconnectPollTimer mDisconnectPollTimer = null;
    private DelayedConnection mDelayedConnectionTimer = null;
    private ConnectionCheckTimer mConnectionCheckTImer = null;
    private ReconnAttemptAfterOadFailTimer mReconnectCheckTImer = null;
    private SecondConnectionTimer mSecondConnectionTimer = null;
    /**
     * Holds 0 (disconnected), 1 (this class's STATE_CONNECTED) or 2 (STATE_CONFIGURED). Writes
     * normally go through the synchronized setCurrentConnectionState so STATE_CHANGE is broadcast;
     * volatile keeps reads from other threads current.
     */
    private volatile int currentConnectionState;

    /**
     * Handlers bound to the constructing thread's looper; stop() removes their pending runnables.
     */
    private Handler mRemoveBondHandler = new Handler();
    private Handler mSearchScanHandler = new Handler();
    private Handler mDisconnectScanHandler = new Handler();
    /**
     * Values for currentConnectionState. 0 and 2 equal BluetoothProfile.STATE_DISCONNECTED and
     * STATE_CONNECTED, so any comparison with the platform's STATE_CONNECTED is true only in
     * STATE_CONFIGURED, and this class's STATE_CONNECTED (1) is neither.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONFIGURED = 2; // We want to tell the app the device is ready
    // and that's the best way of helping it
    public static final String ACTION_ALERT_ACKNOWLEDGED =
        "com.connectedevice.action.ALERT_ACKNOWLEDGED";
    /**
     * Local broadcast action names. The receivers and filters below compare against the literal
     * strings rather than these constants, so changing a value means changing both places.
     */
    public static final String ACTION_DELAYED_CONNECTION =
        "com.connectedevice.action.DELAYED_CONNECTION";
    public static final String ACTION_HEARTBEAT_RECEIVED =
        "com.connectedevice.action.HEARTBEAT_RECEIVED";
    public static final String ACTION_HEARTBEAT_WRITTEN =
        "com.connectedevice.action.HEARTBEAT_WRITTEN";
    public static final String ACTION_BDADDR = "com.connectedevice.action.BD_ADDRESS";
    public static final String ACTION_CDP_DESCRIPTOR_WRITE =
        "com.connectedevice.action.CDP_DESCRIPTOR_WRITE";
    public static final String ACTION_CDP_HEARTBEAT_DESCRIPTOR_WRITE =
        "com.connectedevice.action.CDP_HEARTBEAT_DESCRIPTOR_WRITE";
    public static final String ACTION_CDP_OAD_DESCRIPTOR_WRITE =
        "com.connectedevice.action.CDP_OAD_DESCRIPTOR_WRITE";
    public static final String ACTION_CDP_OAD_DATA_REQ =
        "com.connectedevice.action.CDP_OAD_DATA_REQ";
    public static final String ACTION_DISCONNECT = "com.connectedevice.action.DISCONNECT";
    public static final String ACTION_HANDLE_CONNECTED_STATE =
        "com.connectedevice.action.HANDLE_CONNECTED";
    public static final String ACTION_HANDLE_DISCONNECTED_STATE =
        "com.connectedevice.action.HANDLE_DISCONNECTED";
    public static final String ACTION_SERVICES_DISCOVERED =
        "com.connectedevice.action.SERVICES_DISCOVERED";
    public static final String ACTION_GATT_CONFIGURED = "com.connectedevice.action.DEVICE_CONFIGURED";
    public static final String ACTION_DEVICE_INFO_READ =
        "com.connectedevice.action.DEVICE_INFO_READ";
    public static final String ACTION_STATE_CHANGE = "com.connectedevice.action.STATE_CHANGE";
    public static final String ACTION_DID_RECEIVE_COMMAND =
        "com.connectedevice.action.DID_RECEIVE_COMMAND";
    public static final String ACTION_GATT_CONNECTED = "com.connectedevice.action.GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED =
        "com.connectedevice.action.GATT_DISCONNECTED";
    public static final String ACTION_DEVICE_ADDRESS_TIMEOUT =
        "com.connectedevice.action.DEVICE_ADDRESS_TIMEOUT";
    public static final String ACTION_REFRESH_AND_DISCOVER_SERVICES =
        "com.connectedevice.action.REFRESH_AND_DISCOVER_SERVICES";
    public static final String ACTION_BONDING_TIMEOUT =
        "com.connectedevice.action.BONDING_TIMEOUT";
    public static final String ACTION_GATT_ACL_SYNC_TIMEOUT =
        "com.connectedevice.action.GATT_ACL_SYNC_TIMEOUT";
    public static final String ACTION_ENCRYPTION_LEVEL_CHANGED =
        "com.connectedevice.action.ENCRYPTION_LEVEL_CHANGED";
    public static final String ACTION_DISCONNECT_POLL_TIMEOUT ="com.connectedevice.action.DISCONNECT_POLL_TIMEOUT";
    public static final String ACTION_NOTIFY_QUEUE = "com.connectedevice.action.NOTIFY_QUEUE";
    public static final String ACTION_LINK_LOSS_TIMEOUT_SET =
        "com.connectedevice.action.LINK_LOSS_TIMEOUT_SET";
    public static final String ACTION_CHECK_CONNECTION =
        "com.connectedevice.action.CHECK_CONNECTION";
    public static final String ACTION_OAD_RECONNECTION_FAILED =
        "com.connectedevice.action.ACTION_OAD_RECONNECTION_FAILED";
    public static final String ACTION_BATTERY_LEVEL_RECEIVED =
        "com.connectedevice.action.BATTERY_LEVEL_RECEIVED";
    public static final String ACTION_FIND_ME_ACKNOWLEDGED =
        "com.connectedevice.action.FIND_ME_ACKNOWLEDGED";
    public static final String ACTION_POSSIBLE_ADDRESS_RECEIVED =
        "com.connectedevice.action.POSSIBLE_ADDRESS_RECEIVED";
    public static final String ACTION_SECOND_ADDRESS_TRY_TIMEOUT =
        "com.connectedevice.action.SECOND_ADDRESS_TRY_TIMEOUT";
    public static final String ACTION_BLUETOOTH_STATE_CHANGE =
        "com.connectedevice.action.ACTION_BLUETOOTH_STATE_CHANGE";
    public static final String ACTION_NOTIF_RINGER_CONTROL_RECEIVED =
        "com.connectedevice.action.ACTION_NOTIF_RINGER_CONTROL_RECEIVED";

    /**
     * Extra keys for the local broadcasts; the code below also uses their literal strings.
     */
    public static final String EXTRA_DATA = "com.connectedevice.extra.DATA";
    public static final String EXTRA_OAD_BULK_NUM = "com.connectedevice.extra.OAD_BULK_NUM";
    public static final String EXTRA_DEVICE_ADDRESS = "extra_device_address";

    public static final String EXTRA_ERROR = "com.connectedevice.extra.ERROR";
    public static final String EXTRA_STATE = "com.connectedevice.extra.STATE";
    public static final String EXTRA_BYTE_ARRAY = "com.connectedevice.extra.BYTE_ARRAY";
    public static final String EXTRA_ENCRYPTION_LEVEL = "com.connectedevice.extra.ENCRYPTION_LEVEL";
    public static final String EXTRA_BOOLEAN_STATUS = "com.connectedevice.extra.BOOLEAN_STATUS";
    public static final String EXTRA_QUEUE_FINISHED_TYPE =
        "com.connectedevice.extra.QUEUE_FINISHED_TYPE";
    public static final String EXTRA_USER_ACTIVITY_DATA =
        "com.connectedevice.extra.USER_ACTIVITY_DATA";
    public static final String EXTRA_POSSIBLE_ADDRESS =
        "com.connectedevice.extra.POSSIBLE_ADDRESS";
    public static final String EXTRA_POSSIBLE_NAME = "com.connectedevice.extra.POSSIBLE_NAME";
    public static final String EXTRA_BLUETOOTH_STATE = "com.connectedevice.extra.BLUETOOTH_STATE";

    /**
     * Static logging switches: setCarfitLogging and the static setters flip them, and the CSV
     * writers only log data whose rate code equals loggingTargetDataRate.
     */
    private static boolean isCarfitLoggingEnable = false;

    private static boolean isSpeedLoggingEnable = false;
    private static boolean isSpeedAccLoggingEnable = false;
    /**
     * Only data with this rate code is logged; as a signed byte 0xDE is -34, one of the codes
     * isHighResolutionData counts as high resolution.
     */
    private static byte loggingTargetDataRate = (byte) 0xDE;

    /**
     * Directory from OmniscientSingleton, read once in the constructor; the lifestyle, FFT, GPS
     * and calibration writers, getSpeedFilesCount and deleteFile all resolve names against it.
     */
    private static String LOG_DIRECTORY_LOC;

    /**
     * Current CSV names for carfit logging, set together by setCarfitLogging when logging starts;
     * the lifestyle writer skips writing while its name is still null.
     */
    private static String CARFIT_LOG_FILE_NAME;
    private static String CARFIT_FFT_X_LOG_FILE_NAME;
    private static String CARFIT_FFT_Y_LOG_FILE_NAME;
    private static String CARFIT_FFT_Z_LOG_FILE_NAME;
    private static String CARFIT_FFT_XZ_LOG_FILE_NAME;

    /**
     * Speed, acceleration, GPS and calibration CSV names, each set when its logging mode starts a
     * new file.
     */
    private static String SPEED_LOG_FILE_NAME;
    private static String ACC_DACC_SPEED_LOG_FILE_NAME;
    private static String GPS_LOG_FILE_NAME;
    private static String CALIBRATION_LOG_FILE_NAME;

    /**
     * Number of in-range samples a calibration step needs before its averages are taken.
     */
    private static final int MAX_CALIBRATION_SAMPLE_CNT = 1200;
    /**
     * Allowed roll drift from prevRoll during a calibration step; with prevRoll at 10, a rollX of
     * 13.5 fails the step while 12.9 is kept.
     */
    private static final int CALIBRATION_ROLL_CHECK_RANGE = 3; // degrees

    /**
     * isCalibrationCalled is set by doCalibration. isCalibrationRunning is not set true in this
     * class; the report task only samples calibration while it is true and clears it when a step
     * completes or fails.
     */
    public static boolean isCalibrationCalled = false;
    public static boolean isCalibrationRunning = false;
    /**
     * Step chosen by doCalibration; CALIBRATION_NONE means idle and is restored by
     * cancelCalibration.
     */
    private static CDEnums.CFCalibration cfCalibration = CDEnums.CFCalibration.CALIBRATION_NONE;

    /**
     * Uncalibrated roll when doCalibration was called, the reference for the roll stability check.
     */
    private static double prevRoll = 0;
    /**
     * Collects per-step averages; created by the first doCalibration and dropped by
     * cancelCalibration.
     */
    private static CalibrationData mCalibrationData;
    /**
     * Running sums of raw X and Z over a calibration step, turned in place into averages when the
     * step completes.
     */
    private static int XSum = 0;
    private static int ZSum = 0;

    /**
     * In-range samples counted so far in the current calibration step.
     */
    private int calibrationSampleCnt = 0;

    /**
     * Sum and count of raw roll angles on straight road; getUncalibratedAvgRoll divides them, so
     * rolls 2, 4 and 6 average to 12 / 3 = 4.
     */
    private double uncalSumRoll = 0;
    private double uncalTotalRoll = 0;

    /**
     * Same sum and count for the calibrated roll, read by getCalibratedAvgRoll.
     */
    private double calSumRoll = 0;
    private double calTotalRoll = 0;

    /**
     * Reports kept during calibration, each tagged with its step; a failing step removes its own
     * entries and step 5 writes all of them to one CSV file.
     */
    private List<CFCalibrationDataBuffer> cfCalibrationDataBufferList =
        new ArrayList<CFCalibrationDataBuffer>();

    /**
     * True while a calibration file write runs, so cancelCalibration leaves the buffer list
     * untouched.
     */
    private boolean isWritingCalibrationFile = false;
    /**
     * FFT window length; static, replaced by the CARFIT_FFT_SAMPLE preference in the constructor
     * and by setCarfitSampleRate. doFFT only produces spectra for even lengths.
     */
    private static int NO_OF_SAMPLES = 4096;

    /**
     * While true the report task stops filling FFT windows and doFFT returns at once;
     * clearFFTValues sets it and setCarfitSampleRate clears it after the resize.
     */
    private boolean isClearingFFTValues = false;

    /**
     * Samples in each axis's current FFT window; a window is transformed when the next sample
     * finds its count at NO_OF_SAMPLES.
     */
    private int fftCountX = 0;
    private int fftCountY = 0;
    private int fftCountZ = 0;
    private int fftCountXZ = 0;

    /**
     * Per-axis FFT windows, replaced with fresh arrays after each transform.
     */
    private double[] fftValX = new double[NO_OF_SAMPLES];
    private double[] fftValY = new double[NO_OF_SAMPLES];
    private double[] fftValZ = new double[NO_OF_SAMPLES];
    private double[] fftValXZ = new double[NO_OF_SAMPLES];

    /**
     * Report time of a window's first sample and of the report that triggered its transform; both
     * reset to 0 for the next window.
     */
    private long fftStartTimeX = 0;
    private long fftEndTimeX = 0;

    private long fftStartTimeY = 0;
    private long fftEndTimeY = 0;

    private long fftStartTimeZ = 0;
    private long fftEndTimeZ = 0;

    private long fftStartTimeXZ = 0;
    private long fftEndTimeXZ = 0;

    /**
     * Sampling rate assumed when mapping FFT bins to frequencies: bin k is k * 400 / n Hz, so with
     * n = 4096 neighbouring bins are about 0.098 Hz apart.
     */
    private static final int SAMPLE_RATE = 400; // Hz

    /**
     * Length of each axis's moving-average window in raw samples; the raw ring buffers are sized
     * from these.
     */
    private int AVG_X_SAMPLE_CNT = 8;
    private int AVG_Y_SAMPLE_CNT = 8;
    private int AVG_Z_SAMPLE_CNT = 8;

    /**
     * Number of moving averages over which each deviation is taken. Y and Z come from preferences
     * in the constructor and setCarfitSampleRate; X stays at 400.
     */
    private int SDEV_X_SAMPLE_CNT = 400;
    private int SDEV_Y_SAMPLE_CNT = 400;
    private int SDEV_Z_SAMPLE_CNT = 400;

    /**
     * Together with Math.PI converts atan2 radians to degrees (180 / pi).
     */
    private final int ATAN_MULTIPLIER = 180;

    /**
     * Set while setCarfitSampleRate rebuilds the buffers; the report task skips samples while it
     * is set, and clearSampleBufferValues clears it when done.
     */
    public static boolean isClearingBuffers = false;

    /**
     * Next write slot in each raw ring buffer; wraps to 0 at the window length.
     */
    private int reportCountX = 0;
    private int reportCountY = 0;
    private int reportCountZ = 0;

    /**
     * Next write slot in each deviation ring buffer; all three advance together once per processed
     * sample.
     */
    private int sdevIdxX = 0;
    private int sdevIdxY = 0;
    private int sdevIdxZ = 0;

    /**
     * True once a raw ring has wrapped and so holds a full window; moving averages are only
     * computed after that.
     */
    private boolean rawBufferXValid = false;
    private boolean rawBufferYValid = false;
    private boolean rawBufferZValid = false;

    /**
     * True once a deviation ring has wrapped; until then the deviation keeps its previous value.
     */
    private boolean sdevBufferXValid = false;
    private boolean sdevBufferYValid = false;
    private boolean sdevBufferZValid = false;

    /**
     * Running sum of each raw window, updated by adding the new sample and subtracting the one it
     * overwrites.
     */
    private int sumX = 0;
    private int sumY = 0;
    private int sumZ = 0;

    /**
     * Running sum of the moving averages in each deviation window, kept incrementally the same way
     * as sumX.
     */
    private double sumSdevX = 0;
    private double sumSdevY = 0;
    private double sumSdevZ = 0;

    /**
     * Running sum of squares of the same moving averages, for the deviation formula.
     */
    private double squareSumSdevX = 0;
    private double squareSumSdevY = 0;
    private double squareSumSdevZ = 0;

    /**
     * Mean of each deviation window: running sum divided by the full window length, even before
     * the window has filled.
     */
    private double sdevMeanX = 0;
    private double sdevMeanY = 0;
    private double sdevMeanZ = 0;

    /**
     * Raw values about to be overwritten in the ring buffers, kept so they can be subtracted from
     * the running sums.
     */
    private int firstX = 0;
    private int firstY = 0;
    private int firstZ = 0;

    /**
     * Moving averages about to be overwritten in the deviation rings, kept for the same reason.
     */
    private double firstSdevX = 0;
    private double firstSdevY = 0;
    private double firstSdevZ = 0;

    /**
     * Latest moving average per axis, the sum of the raw window divided by its length.
     */
    private double movAvgX = 0;
    private double movAvgY = 0;
    private double movAvgZ = 0;

    /**
     * Latest population deviation of the moving averages per axis, passed to drive detection and
     * reported in CarDataReport.
     */
    private double stdDevX = 0;
    private double stdDevY = 0;
    private double stdDevZ = 0;

    /**
     * Latest roll in degrees from the raw averages; calibratedRollX uses the clamped and scaled
     * values, and getCurrentRoll picks one depending on IS_CALIBRATION_DONE.
     */
    private double rollX = 0;
    private double calibratedRollX = 0;

    private boolean isValidX = false;
    private boolean isValidY = false;
    private boolean isValidZ = false;

    /**
     * Raw sample rings, one slot per sample in the averaging window; clearSampleBufferValues
     * rebuilds them.
     */
    private int[] rawBufferX = new int[AVG_X_SAMPLE_CNT];
    private int[] rawBufferY = new int[AVG_Y_SAMPLE_CNT];
    private int[] rawBufferZ = new int[AVG_Z_SAMPLE_CNT];

    /**
     * Rings of moving averages for the deviation; Y and Z are resized from preferences.
     */
    private double[] sdevBufferX = new double[SDEV_X_SAMPLE_CNT];
    private double[] sdevBufferY = new double[SDEV_Y_SAMPLE_CNT];
    private double[] sdevBufferZ = new double[SDEV_Z_SAMPLE_CNT];

    /**
     * Guards the averaging and deviation buffers between the report task and sample-rate changes.
     */
    private final Object mSampleBufferLock = new Object();

    /**
     * Whether the current drive is on a straight stretch, set through setIsStraightRoad; gates
     * roll averaging and event counting.
     */
    private static boolean isStraightRoad;
    /**
     * Latest deviation value while at or above its threshold, 0 once it falls back; disconnection
     * also zeroes them.
     */
    private static int hardDrivingEventVal = 0;
    private static int roadShockEventVal = 0;

    /**
     * Events counted on straight road since the last resetRollCalValues.
     */
    private static int hardDrivingEventCount = 0;
    private static int roadShockEventCount = 0;

    /**
     * Calibration bounds and full-scale values used to clamp and scale averaged X and Z. They are
     * loaded from preferences, divided for low-resolution data by setThresholds, and recomputed at
     * the end of calibration step 5.
     */
    private static int XMin;
    private static int XMax;

    private static int ZMin;
    private static int ZMax;

    private static int GForceX;
    private static int GForceZ;

    /**
     * Deviation thresholds for hard driving (Y) and road shock (Z), loaded and scaled by
     * setThresholds.
     */
    private int THRESHOLD_HARD_DRIVING_EVENT = 0;

    private int THRESHOLD_ROAD_SHOCK_EVENT = 0;

    /**
     * Re-arm flags giving one count per threshold crossing: cleared when a crossing is seen, set
     * again once the deviation drops below the threshold.
     */
    private boolean canIncreaseHDCount = true;
    private boolean canIncreaseRSCount = true;

    /**
     * Encryption setting as agreed with the watch. It starts from the ENCRYPTION_ENABLED
     * preference and connect(String) resets it to ON_ACTIVE for Nordic and OFF_ACTIVE for other
     * peripherals; NOT_SENT states wait for the address read to send level 0 or 6, SENT states
     * wait for the watch or a reconnect, and only the ACTIVE states are broadcast.
     */
    private enum EncryptionState {
        /*
            Encryption on, and ready to use, meaning that the encryption level has been
            acknowledged by the watch. Encrypted data can be sent such as heartbeat and notifications.
         */
        ENCRYPTION_ON_ACTIVE,
        /*
            Encryption off, and ready to use, meaning that the encryption level has been
            acknowledged by the watch.
         */
        ENCRYPTION_OFF_ACTIVE,
        /*
            Encryption is on, and send this command to watch
         */
        ENCRYPTION_ON_PENDING_CDP_NOT_SENT,
        /*
            Encryption is off, and send this command to watch
         */
        ENCRYPTION_OFF_PENDING_CDP_NOT_SENT,
        /*
            Encryption on has been sent the watch but not yet acknowledged
         */
        ENCRYPTION_ON_PENDING_CDP_SENT,
        /*
            Encryption off has been sent the watch but not yet acknowledged
         */
        ENCRYPTION_OFF_PENDING_CDP_SENT
    }

	/*
	 * Global BroadcastReceiver monitoring Bluetooth adapter, bond and ACL state changes
	 */
	private final BroadcastReceiver globalBroadcastReceiver = new BroadcastReceiver() {
		// Registered on the system context in configureBluetoothReceiver. Handles adapter on/off,
		// bond changes and ACL connect/disconnect; only one branch acts per intent.
		@Override
		public void onReceive(Context context, Intent intent) {

			PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
			final String action = intent.getAction();

            Log.d(TAG, String.format("action was %s", action));
            if (pAccess.getActivePeripheral() == null) {
                Log.d(TAG, "Last device connected address was null");
            } else {
                Log.d(TAG, String.format("Last device connected address was %s", pAccess.getActivePeripheral().getAddress()));
            }

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				Log.d(TAG, String.format("BluetoothAdapter state was changed"));

				// A missing extra reads as 0, which matches none of the adapter states handled
				// below.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
				Log.d(TAG, String.format("previous state was %d and new state is %d", previousState, state));

				// Bluetooth came back: for a known but disconnected active peripheral, Nordic
				// devices also start the second-address timer, DevInfo.isXiaomi() phones first
				// scan for 5 s, and other phones start the delayed connection and the connection
				// check directly.
				if (BluetoothAdapter.STATE_ON == state) {
					Log.d(TAG, "Bluetooth switched ON");
                    mIcdServiceCallbacks.onOverConnectionAttempts(CDEnums.CDConnectionTrouble.BLUETOOTH_ON);

					// Bluetooth has been turned on, reconnect to the active peripheral if disconnected.
					if (pAccess.getActivePeripheral() != null && currentConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
						if (isNordicDeviceConnected()) {
							startSecondConnectionTimer();
						}
						
						if (DevInfo.isXiaomi()) {
							// Normally moves the counter from 0 to 1, which makes connect() count
							// its following attempts; see the pause logic in connect(Peripheral).
							mXiaomiConnectAttempt++;
							scanForTime(SCAN_FOR_XIAOMI);
						} else {
							startDelayedConnectionTimer();
							startConnectionCheckTimer();
						}
					} else {
						Log.d(TAG, "no previous bluetooth address known to connect to");
					}
				} else if (BluetoothAdapter.STATE_OFF == state) {
					Log.d(TAG, "Bluetooth switched OFF");
					mIcdServiceCallbacks.onOverConnectionAttempts(CDEnums.CDConnectionTrouble.BLUETOOTH_OFF);
					mXiaomiConnectAttempt = 0;

					// Clear the connection tracking and set the state appropriately
					mGattErrorReceived = false;
					mConnectionIsOnGo = false;
					mConnectedDeviceTrack.clear();
					setCurrentConnectionState(BluetoothProfile.STATE_DISCONNECTED);
					checkActivePeripheral();
					stopSecondConnectionTimer();
					// During DFU the off state is also re-sent on the local bus as
					// ACTION_BLUETOOTH_STATE_CHANGE with EXTRA_BLUETOOTH_STATE, since adapter
					// broadcasts only reach this system receiver.
					if (ismDfuOn()) {
						Intent iBleState = new Intent("com.connectedevice.action.ACTION_BLUETOOTH_STATE_CHANGE");
						iBleState.putExtra("com.connectedevice.extra.BLUETOOTH_STATE", BluetoothAdapter.STATE_OFF);
						sendBroadcast(iBleState);
					}
				} else if (BluetoothAdapter.STATE_TURNING_OFF == state) {
					Log.d(TAG, "turning off");
				} else if (BluetoothAdapter.STATE_TURNING_ON == state) {
					Log.d(TAG, "turning on");
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// A missing extra reads as 0, which is none of the BOND_* values handled below.
				final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
				BluetoothDevice btDevice =
						intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only devices already stored, or whose names match the watch or Nordic markers,
				// are handled; both checks store a NOT_BONDED Peripheral for a matching name not
				// yet known, so the lookup below finds one.
				if( !(isConnecteDevice(btDevice) || isNordicDevice(btDevice)) )
					return;

				/*
				 * Set the Peripheral Bond State with the information provided.
				 */
				Peripheral peripheral = pAccess.getPeripheral(btDevice.getAddress());
				Log.d(TAG, String.format("bond state changed for device %s to %d", peripheral.getAddress(), bondState));
				if (isConnecteDevice(btDevice) && Peripheral.BondState.ASSOCIATED == peripheral.getBondState() &&
						bondState == BluetoothDevice.BOND_NONE) {
					// Don't perform any operations when a remove bond happens during Association
					Log.d(TAG, "Device is associated, ignore change BOND_NONE");
					return;
				}

                // During DFU bond changes belong to the DFU flow; no stored state is touched.
                if (mDfuOn) {
                    return;
                }

				Log.d(TAG, "mIsForgetProcess? " + mIsForgetProcess + " ,bondState? " + bondState);
				// A forget is running and the bond is gone: clear the pending removal if it is
				// this device, and if a new connection was waiting on this removal, cancel the
				// fallback runnable and connect now.
				if (mIsForgetProcess && bondState == BluetoothDevice.BOND_NONE) {
					Log.d(TAG, "mRemoveBondPending? " + mRemoveBondPending);
					if (mRemoveBondPending != null && mRemoveBondPending.getAddress().equals(btDevice.getAddress())) {
						mRemoveBondPending = null;
						mIsForgetProcess = false;
					}

					Log.d(TAG, "mPendingConnect? " + mPendingConnect + " ,mNewConnectProcess? " + mNewConnectProcess);
		            if (mPendingConnect != null && mNewConnectProcess
		                    && mPendingConnect.getAddress().equals(btDevice.getAddress())) {
		                /*
		                 * Remove bonding for pending connect successful. Cancel the forget process and connect.
		                 */
		                mRemoveBondHandler.removeCallbacks(mRemoveBondRunnable);
		                connect(mPendingConnect);
		                return;
		            }  
				}

				// Mirror the system bond state into the stored Peripheral; BOND_BONDING changes
				// nothing.
				switch (bondState) {
				case BluetoothDevice.BOND_NONE: {
					peripheral.setBondState(Peripheral.BondState.NOT_BONDED);
					pAccess.updatePeripheral(peripheral);
				}
				break;
				case BluetoothDevice.BOND_BONDED: {
					peripheral.setBondState(Peripheral.BondState.BONDED);
					pAccess.updatePeripheral(peripheral);
				}
				break;
				}

				if (pAccess.isActivePeripheral(peripheral)) {
					Log.d(TAG, "isActivePeripheral");
					// Bond lost on the active peripheral. In service mode or with encryption-off
					// pending the link is retried; otherwise a connected non-Nordic device is
					// disconnected and forgotten, a connected Nordic device reconnects so pairing
					// can run again, and with no connection a non-Nordic device's GATT and active
					// peripheral are cleared.
					if (bondState == BluetoothDevice.BOND_NONE) {
						Log.d(TAG, "BOND_NONE");

						if (mInServiceMode) {
							// In service mode, retry to connect again
							Log.d(TAG, "mInServiceMode");
							// On phones where isAutoConnectSupported() is false the existing GATT
							// reconnects itself; elsewhere a fresh connectGatt is made.
							if (mBluetoothGatt != null && !isAutoConnectSupported()) {
					        	Log.d(TAG, "gatt not null, autoconnect supported");
					            mBluetoothGatt.connect();
					        } else {
					        	Log.d(TAG, "else");
					            connect();
					        }
						} else if (EncryptionState.ENCRYPTION_OFF_PENDING_CDP_SENT == mEncryptionState) {
							// Encryption off is pending, retry the connection
							Log.d(TAG, "ENCRYPTION_OFF_PENDING_CDP_SENT");
							if (mBluetoothGatt != null && !isAutoConnectSupported()) {
					        	Log.d(TAG, "gatt not null, autoconnect supported");
					            mBluetoothGatt.connect();
					        } else {
					        	Log.d(TAG, "else");
					            connect();
					        }
                        } else {
                        	Log.d(TAG, "else");
                        	if (getConnectedDeviceAddress() != null) {
                        		Log.d(TAG, "connected add not null");
                        		if (!isNordicDeviceConnected()) {
                        			/*
                        			 * A bond none has been received for a device that is not a Nordic device.
                        			 * Disconnect and clear the last device once the disconnection is handled.
                        			 */
                        			Log.d(TAG, "not nordic");
                        			// The flag is set before disconnect so the disconnection
                        			// handler clears the active device instead of reconnecting.
                        			mClearLastDeviceAfterForgetPending = true;
                        			mBluetoothGatt.disconnect();
                        		} else {
    	            	        	Log.d(TAG, "nordic");
                        			if (mBluetoothGatt != null) {
                        				Log.d(TAG, "gatt not null");
                        				connect();
                        			}
                        		}
                        	} else {
                        		Log.d(TAG, "connected add null");
	            	        	Log.d(TAG, "mIsForgetProcess? " + mIsForgetProcess + " mBluetoothGatt? " + (mBluetoothGatt != null));
	            	            if (isNordicDeviceConnected() && !mIsForgetProcess && mBluetoothGatt != null) {
	            	            	Log.d(TAG, "nordic, not forget process, gatt not null");
	            	            	/*
	            	            	 * Reconnect unless a connection is already going on, which will trigger a pairing
	            	            	 */
	            	            	if (!mConnectionIsOnGo) {
	            	            		connect();
	            	            	}
	            	            } else if (!isNordicDeviceConnected()) {
	            	            	Log.d(TAG, "not nordic");
	            	            	// Clean up the existing connection and the last connected device
	            	        		closeGatt();
	            	        		clearLastConnectedDevice();
	            	            }
                        	}
                        }
					} else if (bondState == BluetoothDevice.BOND_BONDED) {
						Log.d(TAG, "BOND_BONDED");

						// Bonding finished: stop the bonding timer, move an OFF state back to
						// NOT_SENT so the next address read re-sends level 0, and resume the
						// notification step that was held back for bonding.
						stopBondingTimer();
						
						/*
						 * Move an encryption off state back to pending, not yet sent.
						 */
						if (EncryptionState.ENCRYPTION_OFF_ACTIVE == mEncryptionState || EncryptionState.ENCRYPTION_OFF_PENDING_CDP_SENT == mEncryptionState) {
							mEncryptionState = EncryptionState.ENCRYPTION_OFF_PENDING_CDP_NOT_SENT;
						}

						if (mIsEnableNotificationInProgress) {
							/*
							 * Notifications are enabled only on the bonded signal.
							 */
							mIsEnableNotificationInProgress = false;
							if (isNordicDeviceConnected() && !mIsReadDeviceInfoInProgress) {
								enableNotifications();
							}
						}

					}
				}
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // ACL connected. During DFU with an error and no second-address try, a device at
                // either possible address stops the search scan and is reported with a normalised
                // name; outside DFU, Nordic-named devices are added to mConnectedDeviceTrack.
                BluetoothDevice btDevice =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (mDfuOn) {
					if(mErrorOnDfu && !mIsSecondAddTry){
						String[] pAdd = getPossibleAddress();
						if(pAdd != null && btDevice != null) {
							// pAdd[0] is the normal address and pAdd[1] the one above it (see
							// getPossibleAddress); the reported name says which one matched, the
							// second getting a DFU suffix.
							if (pAdd[0].equals(btDevice.getAddress())) { //check for oad address
								stopLeScan(mLeScanSearchCallback);
								mSearchScanHandler.removeCallbacks(mSearchScanRunnable);
								if (btDevice.getName() != null && btDevice.getName().toLowerCase().contains("vroom")) {
									sendPossibleAddToOad(pAdd[0], "vroom".toUpperCase());
								} else if (btDevice.getName() != null && btDevice.getName().toLowerCase().contains("carfit")){
                                    sendPossibleAddToOad(pAdd[0], "carfit".toUpperCase());
                                } else {
									sendPossibleAddToOad(btDevice.getAddress(), btDevice.getName());
								}
							} else if (pAdd[1].equals(btDevice.getAddress())) { //check for alternate oad address
								stopLeScan(mLeScanSearchCallback);
								mSearchScanHandler.removeCallbacks(mSearchScanRunnable);
								if (btDevice.getName() != null && btDevice.getName().toLowerCase().contains("vroom")) {
									sendPossibleAddToOad(pAdd[1], "vroom_dfu".toUpperCase());
								} else if (btDevice.getName() != null && btDevice.getName().toLowerCase().contains("carfit")){
                                    sendPossibleAddToOad(pAdd[1], "carfit_dfu".toUpperCase());
                                } else {
									sendPossibleAddToOad(btDevice.getAddress(), btDevice.getName());
								}
							}
						}
					}
					return;
				}	
				
				Peripheral peripheral = pAccess.getActivePeripheral();
				if (btDevice != null && peripheral == null) {
					Log.d(TAG, "For device address " + btDevice.getAddress());
				}
                // Only Nordic-named devices are tracked, so broadcastConnectedDevices never
                // reports other devices.
                if (isNordicDeviceName(btDevice)) {
                    mConnectedDeviceTrack.put(btDevice.getAddress(), btDevice);
                }
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice btDevice =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Outside DFU, the device is dropped from the ACL tracking map.
				if (mDfuOn) {
					return;
				}

				Peripheral peripheral = pAccess.getActivePeripheral();
				if (btDevice != null && peripheral == null) {
					Log.d(TAG, "For device address " + btDevice.getAddress());
				}
				if (btDevice != null && isNordicDeviceName(btDevice) && mConnectedDeviceTrack.containsKey(btDevice.getAddress())) {
					mConnectedDeviceTrack.remove(btDevice.getAddress());
				}
			}
		}
	};

    /**
     * Receiver for the local intents
     */
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {

        // Registered on LocalBroadcastManager; its actions form the connection setup chain.
        // HANDLE_CONNECTED starts discovery, SERVICES_DISCOVERED reads device info,
        // DEVICE_INFO_READ enables notifications, the two descriptor writes lead to direct
        // configuration for Nordic devices or to the address read, BD_ADDRESS settles encryption
        // and writes the heartbeat interval, HEARTBEAT_WRITTEN sends the configuration burst, and
        // DEVICE_CONFIGURED marks the link ready. Other actions handle timeouts, retries and
        // device commands.
        @Override
        public void onReceive(Context context, Intent intent) {

            PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
            final String action = intent.getAction();
            Log.d(TAG, String.format("action was %s", action));
            if(pAccess.getActivePeripheral() == null){
                Log.d(TAG, "Last device connected address was null");
            }
            else{
                Log.d(TAG, String.format("Last device connected address was %s", pAccess.getActivePeripheral().getAddress()));
            }
            // Setup finished: the state becomes STATE_CONFIGURED and every counter, timer and flag
            // used while connecting is reset, so the next drop starts from scratch.
            if ("com.connectedevice.action.DEVICE_CONFIGURED".equals(action)) {
                setCurrentConnectionState(STATE_CONFIGURED);
                connectionAttempt = 0;
                oadReconnectFail = false;
                stopOADReconnectionAttempt();
                stopConnectionCheckTimer();
                mConnectionIsOnGo = false;
                stopConnSetupTimer();
                mGattErrorCounter = 0;
                mIsSecondAddTry =false;
                stopSecondConnectionTimer();
                deviceDiscovered = false;
                deviceConnCall = 0;
            } else if ("com.connectedevice.action.DELAYED_CONNECTION".equals(action)) {

                // Reconnects to the active peripheral; startDelayedConnectionTimer schedules this
                // action in several retry paths.
                connect();

            } else if ("com.connectedevice.action.CHECK_CONNECTION".equals(action)) {
                // Reports CONNECTION_TIMEOUT to the callbacks when an active peripheral never
                // reached a connection; see checkConnectionState.
                checkConnectionState();

            } else if ("com.connectedevice.action.ACTION_OAD_RECONNECTION_FAILED".equals(action)) {
                if (oadReconnectFail)
                    giveOadReconnectFail();
            } else if ("com.connectedevice.action.GATT_CONNECTED".equals(action)) {
                // GATT is up: re-broadcast as HANDLE_CONNECTED so the setup runs from this
                // receiver, and stop the OAD reconnection and connection-check timers.
                broadcastChangeToConnected();
                oadReconnectFail = false;
                stopOADReconnectionAttempt();
                stopConnectionCheckTimer();

            } else if ("com.connectedevice.action.GATT_DISCONNECTED".equals(action)) {
                broadcastChangeToDisconnected();

            } else if ("com.connectedevice.action.SERVICES_DISCOVERED".equals(action)) {
                // Queues the device-information reads; only the last read carries DEVICE_INFO_READ
                // as its broadcast action.
                Log.d(TAG, "Services discovered -> read device info");
                readDeviceInformation();

            } else if ("com.connectedevice.action.CDP_DESCRIPTOR_WRITE".equals(action)) {
                // CDP notifications on means the watch runs its normal image. The heartbeat
                // descriptor is written only now, because Android handles one GATT descriptor
                // write at a time.
                Log.d(TAG, "Notifications successfully enabled for CDP characteristic -> enable notifications for heartbeat characteristic");
                mWatchInOADMode = false;
                writeCdpHeartbeatDescriptor();

            } else if ("com.connectedevice.action.CDP_HEARTBEAT_DESCRIPTOR_WRITE".equals(action)) {
                // Nordic devices skip the address read and heartbeat write: alert settings, time
                // and an activity goal of 0 are queued and DEVICE_CONFIGURED follows at once.
                // Other devices read their address next.
                Log.d(TAG, "Notifications successfully enabled for heartbeat characteristic -> read device address");
                mIsEnableNotificationInProgress = false;			/* Notifications have been set, ok to go ahead */

                if(isNordicDeviceConnected())
                {
                    stopReadDeviceAddressTimer();
                    writeAlertConfiguration();
                    setSelectedTimezoneTime(null, null);
                    setActivityGoal(0);
                    broadcastGattConfigured();
                }
                else
                    readBdAddress();

            } else if ("com.connectedevice.action.CDP_OAD_DESCRIPTOR_WRITE".equals(action)) {
                // OAD notifications enabled means the device runs its OAD image; setup ends here
                // without the normal configuration burst.
                Log.d(TAG, "Notifications successfully enabled for OAD characteristic -> OAD connection setup finished");
                mIsEnableNotificationInProgress = false;		   /* Notifications have been set, ok to go ahead */

                mWatchInOADMode = true;

                stopConnSetupTimer();

                broadcastGattConfigured();

            } else if ("com.connectedevice.action.DEVICE_INFO_READ".equals(action)) {

                // Device information is in. A Nordic device in service mode is declared configured
                // straight away; everything else continues with enableNotifications.
                stopConnSetupTimer();
                mIsReadDeviceInfoInProgress = false;			    /* Read device information has been finished */

                if (isNordicDeviceConnected() && mInServiceMode)
                {
                    Log.d(TAG, "Device information successfully read -> device configure for nordic in dfu mode");

                    Intent i = new Intent("com.connectedevice.action.DEVICE_CONFIGURED");
                    sendBroadcast(i);
                }
                else
                {
                    Log.d(TAG, "Device information successfully read -> enable notifications");
                    enableNotifications();
                }

            } else if("com.connectedevice.action.BD_ADDRESS".equals(action)){
                // Address read done. With encryption support, a NOT_SENT state sends level 0 or 6,
                // becomes SENT and stops here; any other state turns SENT into ACTIVE, broadcasts
                // it and writes the heartbeat interval. Without support any pending state is taken
                // as ACTIVE and the heartbeat interval is written.
                stopReadDeviceAddressTimer();
                if (isEncryptionLevelSupported()) {
                    // Check if user has chosen to turn off link encryption
                    if (mEncryptionState == EncryptionState.ENCRYPTION_OFF_PENDING_CDP_NOT_SENT) {
                        // Set encryption mode off
                        Log.d(TAG, "Device address successfully read -> send encryption OFF to watch");
                        mEncryptionState = EncryptionState.ENCRYPTION_OFF_PENDING_CDP_SENT;
                        sendEncryptionLevel((byte) 0);

                        // Check if user has chosen to enable link encryption
                    } else if (mEncryptionState == EncryptionState.ENCRYPTION_ON_PENDING_CDP_NOT_SENT) {
                        // Set encryption mode on
                        Log.d(TAG, "Device address successfully read -> send encryption ON to watch");
                        mEncryptionState = EncryptionState.ENCRYPTION_ON_PENDING_CDP_SENT;
                        sendEncryptionLevel((byte) 6);

                        // Encryption is on/off, or encryption support is not known yet so finish connection sequence.
                    } else {
                        Log.d(TAG, "Device address successfully read -> write heartbeat time");

                        if (mEncryptionState == EncryptionState.ENCRYPTION_OFF_PENDING_CDP_SENT) {
                            mEncryptionState = EncryptionState.ENCRYPTION_OFF_ACTIVE;
                            broadcastEnryptionChange();
                        } else if (mEncryptionState == EncryptionState.ENCRYPTION_ON_PENDING_CDP_SENT) {
                            mEncryptionState = EncryptionState.ENCRYPTION_ON_ACTIVE;
                            broadcastEnryptionChange();
                        }
                        writeDataHeartbeatTime();				//	 Set heartbeatTime in CDP.
                    }
                } else {
                    Log.d(TAG, "Device address successfully read -> write heartbeat time");
                    if (mEncryptionState == EncryptionState.ENCRYPTION_OFF_PENDING_CDP_SENT || mEncryptionState == EncryptionState.ENCRYPTION_OFF_PENDING_CDP_NOT_SENT) {
                        mEncryptionState = EncryptionState.ENCRYPTION_OFF_ACTIVE;
                        broadcastEnryptionChange();
                    } else if (mEncryptionState == EncryptionState.ENCRYPTION_ON_PENDING_CDP_SENT || mEncryptionState == EncryptionState.ENCRYPTION_ON_PENDING_CDP_NOT_SENT) {
                        mEncryptionState = EncryptionState.ENCRYPTION_ON_ACTIVE;
                        broadcastEnryptionChange();
                    }
                    writeDataHeartbeatTime();
                }
            } else if ("com.connectedevice.action.DEVICE_ADDRESS_TIMEOUT".equals(action)) {
                // The address read timed out: clearing the in-progress flag lets
                // enableNotifications run the whole notification step again.
                Log.d(TAG, "Device address read fail -> try to enable notifications again");
                if (mIsEnableNotificationInProgress) {
                    mIsEnableNotificationInProgress = false; // Read device address timed out, allow to try to set notification again
                }

                enableNotifications();

            } else if ("com.connectedevice.action.HEARTBEAT_WRITTEN".equals(action)) {
                // Heartbeat interval accepted: start watching for heartbeats and queue the
                // configuration burst, whose time write carries DEVICE_CONFIGURED.
                Log.d(TAG, "heartbeat written");
                startHeartbeatTimer();
                configureDeviceForUse();

            } else if ("com.connectedevice.action.HEARTBEAT_RECEIVED".equals(action)) {
                // Each heartbeat restarts the heartbeat timer, starting it if none runs.
                Log.d(TAG, "heartbeat received");
                if (mHeartbeatTimer == null) {
                    startHeartbeatTimer();
                }
                else {
                    mHeartbeatTimer.restartTimer();
                }
                CDUserActivityData userActivityData = intent.getParcelableExtra("com.connectedevice.extra.USER_ACTIVITY_DATA");

                if (userActivityData != null) {
                    Log.d("LifestyleActivity", "userActivityData available");
                    Log.d("LifestyleActivity", "getId() : " + userActivityData.getId());
                    Log.d("LifestyleActivity", "getTimestamp() : " + userActivityData.getTimestamp());
                    Log.d("LifestyleActivity", "getSecHighActivity() : " + userActivityData.getSecHighActivity());
                    Log.d("LifestyleActivity", "getSecMediumActivity() : " + userActivityData.getSecMediumActivity());
                    Log.d("LifestyleActivity", "getSecRest() : " + userActivityData.getSecRest());
                    Log.d("LifestyleActivity", "getSteps() : " + userActivityData.getSteps());
                    Log.d("LifestyleActivity", "getWatchAddress() : " + userActivityData.getWatchAddress());
                    Log.d("LifestyleActivity", "getExtendedInfo() : " + userActivityData.getExtendedInfo());

                    // With activity data present, a one-byte command (-56) is queued to the CDP
                    // characteristic before the data goes to mUserActivityManager.
                    mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, new byte[]{-56}, null));

                    mUserActivityManager.watchActivityUpdate(userActivityData);
                }
            } else if ("com.connectedevice.action.DISCONNECT".equals(action)) {
                // Requested disconnect: the link is dropped and a reconnect marked pending, which
                // happens when the disconnection is handled.
                Log.d(TAG, "disconnect");
                mConnectionIsOnGo = false;
                disconnectAndReconnect();


            } else if ("com.connectedevice.action.HANDLE_CONNECTED".equals(action)) {
                Log.d(TAG, "handle connected state");
                handleChangeToConnectedState();
                // connectionAttempt counts connections that have not reached DEVICE_CONFIGURED,
                // which resets it; a peripheral switch and the forget and OAD paths reset it too.
                // Above 2 at disconnection, an unbonded peripheral gets CONNECTION_TROUBLE.
                connectionAttempt = connectionAttempt + 1;
                mXiaomiConnectAttempt = 0;

            } else if ("com.connectedevice.action.HANDLE_DISCONNECTED".equals(action)) {
                Log.d(TAG, "handle disconnected state");
                // Device is disconnected, remove it from the connected track list
                Peripheral peripheral = pAccess.getActivePeripheral();
                if((peripheral != null) && (mConnectedDeviceTrack.containsKey(peripheral.getAddress()))){
                    mConnectedDeviceTrack.remove(peripheral.getAddress());
                }
                handleChangeToDisconnectedState();

            } else if ("com.connectedevice.action.REFRESH_AND_DISCOVER_SERVICES".equals(action)) {
                // Clears the cached GATT database through refreshDeviceCache and hands the same
                // GATT back to the queue.
                Log.w(TAG, "Refresh stack and do service discovery again");
                refreshDeviceCache();
                mBluetoothQueue.setBluetoothGatt(mBluetoothGatt);

            } else if ("com.connectedevice.action.BONDING_TIMEOUT".equals(action)) {
                // No bond arrived in time while encryption is on: level 6 becomes NOT_SENT so the
                // next address read sends it, and a waiting notification step is restarted.
                if (mEncryptionState == EncryptionState.ENCRYPTION_ON_ACTIVE && isEncryptionLevelSupported()) {
                    Log.d(TAG, "Bonding timeout -> set encryption level in watch");
                    // Encryption level 6 is to be sent to the watch once the device address is read
                    mEncryptionState = EncryptionState.ENCRYPTION_ON_PENDING_CDP_NOT_SENT;
                    if (mIsEnableNotificationInProgress) {
                        enableNotifications();
                    }
                }

            } else if ("com.connectedevice.action.GATT_ACL_SYNC_TIMEOUT".equals(action)) {

                Log.w(TAG, "GATT or ACL timed out -> disconnect");

                disconnectAndReconnect();

            } else if ("com.connectedevice.action.DISCONNECT_POLL_TIMEOUT".equals(action)) {

                // Still disconnected when the poll expired: unless an unpair is pending, close the
                // GATT and either scan 10 s for the device (not found by a scan yet) or connect
                // straight away.
                Log.d(TAG, "We are disconnected, force reconnect");

                mConnectionIsOnGo = false;
                mIsSecondAddTry = false;

                if(mUnpairPending)
                    return;
                closeGatt();

                // deviceDiscovered is set by setAndConnectForDisconnect after a scan hit and
                // cleared by connect(String), the forget path and the fourth short poll.
                if(deviceDiscovered == false)
                    scanOnDisconnect(10000);
                else
                    connect();

            } else if ("com.connectedevice.action.NOTIFY_QUEUE".equals(action)) {

                // A missing status extra counts as success.
                boolean success = intent.getBooleanExtra("com.connectedevice.extra.BOOLEAN_STATUS", true);
                BluetoothQueue.BleFinishedType bleFinishedType = (BluetoothQueue.BleFinishedType) intent.getSerializableExtra("com.connectedevice.extra.QUEUE_FINISHED_TYPE");
                // bleActionFinished decides what to announce for the finished queue action; a
                // non-null action name is rebroadcast on the local bus so this receiver or others
                // can react.
                String result = mBluetoothQueue.bleActionFinished(bleFinishedType, success);
                if(result != null) {
                    Intent i = new Intent(result);
                    sendBroadcast(i);
                }

            } else if ("com.connectedevice.action.LINK_LOSS_TIMEOUT_SET".equals(action)) {
                // The link-loss write finished: an unpair now disconnects and finishes as a forget
                // in the disconnection handler, and a pending switch to another peripheral starts
                // with a DISCONNECT broadcast.
                if (mUnpairPending) {
                    mBluetoothGatt.disconnect();
                }
                if (mNewConnectPending) {
                    broadcastDisconnect();
                }
            }
            else if ("com.connectedevice.action.DID_RECEIVE_COMMAND".equals(action)) {
                // Command 2 marks find-my-phone as running, so a later phone unlock can stop it
                // through stopFMPFromApp.
                int command = intent.getIntExtra("com.connectedevice.extra.DATA", -1);
                if (command == 2) {
                    mIsFMPRunning = true;
                }
            }
            else if ("com.connectedevice.action.SECOND_ADDRESS_TRY_TIMEOUT".equals(action)) {
                Log.d(TAG, "We are disconnected, force reconnect with new address");
                if(isNordicDeviceConnected() && mUnpairPending)
                    return;

                mConnectionIsOnGo = false;

                Log.d(TAG, "currentConnectionState? " + currentConnectionState + " mDfuOn? " + mDfuOn);
                // For a disconnected Nordic device outside DFU, stop the normal reconnect timers
                // and search 10 s for either of its addresses with mIsSecondAddTry set, so a hit
                // is connected; in any other case the second-address timer is stopped.
                if ((isNordicDeviceConnected())
                        && currentConnectionState == STATE_DISCONNECTED
                        && !mDfuOn) {
                    stopDisconnectPollTimer();
                    stopDelayedConnectionTimer();

                    mIsSecondAddTry = true;
                    scanForSearch(10000);
                }
                else {
                    Log.d(TAG, "Stopping as not matching conditions");
                    stopSecondConnectionTimer();
                }

            }
            else if ("com.connectedevice.action.ACTION_NOTIF_RINGER_CONTROL_RECEIVED".equals(action)) {

                // Command 3 stores ringer on and notifies the service model, command 1 stores it
                // off, and other values are ignored.
                int ringerCommand = intent.getIntExtra("com.connectedevice.extra.DATA", -1);
                Log.d(TAG, "Notification ringer control command received with status : " + ringerCommand);

                if (ringerCommand == 3) {
                    CDServicePreferences.getInstance(mContext).putBoolean(CDServicePreferences.PrefKey.NOTIF_RINGER_STATUS, true);
                    mServiceModel.onNotificationRingerStatusChanged();
                } else if (ringerCommand == 1) {
                    CDServicePreferences.getInstance(mContext).putBoolean(CDServicePreferences.PrefKey.NOTIF_RINGER_STATUS, false);
                }
            }
        }
    };


    /**
     * Receiver responsible for updating date/time settings on device.
     */
    private final BroadcastReceiver timeChangedReceiver = new BroadcastReceiver() {
        // On manual time or date changes the watch time is resent only when its stored zone equals
        // the phone's; on a zone change it is resent, and the stored zone updated, only when the
        // time source is NETWORK. Settings are written back in every case.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, String.format("received action %s", action));

            if (mContext != null) {
                CDServicePreferences p = CDServicePreferences.getInstance(context);

                String address = getConnectedDeviceAddress();

                CDPeripheralSettings cdPeripheralSettings = p.getPeripheralSettings(address);
                if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_DATE_CHANGED)) {
                    // If date time updated by the user and user timezone selected is same as the system timezone
                    // then update the watch time based on updating the user timezone settings
                    if (cdPeripheralSettings.getTimezoneId().equals(TimeZone.getDefault().getID())) {
                        setSelectedTimezoneTime(null, null);
                    }
                } else {
                    // Time source follows the network -> update watch time when the timezone is changed
                    if (cdPeripheralSettings.getTimeSource().equals(CDEnums.CDTimeSource.NETWORK)) {
                        setSelectedTimezoneTime(null, null);
                        // Update stored active timezone
                        cdPeripheralSettings.setTimezoneId(TimeZone.getDefault().getID());
                    }
                }
                p.setPeripheralSettings(address, cdPeripheralSettings);
            }
        }
    };

    /**
     * Stops a running find-my-phone when the user unlocks the phone; isConnected() limits this to
     * a configured link.
     */
    private final BroadcastReceiver screenChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, String.format("received action %s", action));
            Log.d(TAG, "isConnected?=" + isConnected());
            if (mContext != null && isConnected())
            {
                if (action.equals(Intent.ACTION_USER_PRESENT))
                {
                    // User is present, stop FMP
                    stopFMPFromApp();
                }
            }
        }
    };

    /**
     * Loads deviation sizes, FFT length and calibration bounds from preferences, registers the
     * three receivers, creates the queue and adapter, stores the phone address once, restores the
     * encryption setting, and schedules a reconnect when a bonded or associated peripheral is
     * stored.
     */
    public BluetoothService(Context context, ServiceModel serviceModel) {
        Log.d(TAG, "constructor");
        TAG = Util.getRandomTag(BluetoothService.class.getSimpleName());
        mContext = context;
        mServiceModel = serviceModel;
        CDServicePreferences cdServicePreferences = CDServicePreferences.getInstance(mContext);
        SDEV_Y_SAMPLE_CNT = cdServicePreferences.getInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Y_SAMPLES);
        SDEV_Z_SAMPLE_CNT = cdServicePreferences.getInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Z_SAMPLES);
        // Only the Y and Z deviation buffers are resized; X keeps its declared 400 entries.
        sdevBufferY = new double[SDEV_Y_SAMPLE_CNT];
        sdevBufferZ = new double[SDEV_Z_SAMPLE_CNT];
        NO_OF_SAMPLES = cdServicePreferences.getInt(CDServicePreferences.PrefKey.CARFIT_FFT_SAMPLE);
        fftValX = new double[NO_OF_SAMPLES];
        fftValY = new double[NO_OF_SAMPLES];
        fftValZ = new double[NO_OF_SAMPLES];
        fftValXZ = new double[NO_OF_SAMPLES];
        XMin = cdServicePreferences.getInt(CDServicePreferences.PrefKey.CALIBRATED_X_MIN);
        XMax = cdServicePreferences.getInt(CDServicePreferences.PrefKey.CALIBRATED_X_MAX);
        ZMin = cdServicePreferences.getInt(CDServicePreferences.PrefKey.CALIBRATED_Z_MIN);
        ZMax = cdServicePreferences.getInt(CDServicePreferences.PrefKey.CALIBRATED_Z_MAX);
        GForceX = cdServicePreferences.getInt(CDServicePreferences.PrefKey.G_FORCE_X);
        GForceZ = cdServicePreferences.getInt(CDServicePreferences.PrefKey.G_FORCE_Z);
        // Registration must come before any broadcast this class depends on; stop() undoes it.
        configureBluetoothReceiver();
        configureTimeChangeReceiver();
        configureScreenReceiver();
        mBluetoothQueue = new BluetoothQueue();
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            mBluetoothAdapter = manager.getAdapter();
        }
        // Recreated per instance; being static, any earlier instance's tracking is discarded.
        mConnectedDeviceTrack = new HashMap<>();
        // remember the phone's own address in case the adapter stops reporting it
        if (cdServicePreferences.getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS) == null) {
            cdServicePreferences.putString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS,
                    mBluetoothAdapter.getAddress());
        }
        // The stored choice becomes ON_ACTIVE or OFF_ACTIVE; connect(String) later replaces it
        // based on the peripheral type.
        boolean isEncryptionEnabled = cdServicePreferences.getBoolean(CDServicePreferences.PrefKey.ENCRYPTION_ENABLED);
        if (isEncryptionEnabled) {
            mEncryptionState = EncryptionState.ENCRYPTION_ON_ACTIVE;
        } else {
            mEncryptionState = EncryptionState.ENCRYPTION_OFF_ACTIVE;
        }
        Peripheral peripheral = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        // Any stored bond state other than NOT_BONDED, bonded or associated, is enough to
        // reconnect at start-up.
        if (peripheral != null && peripheral.getBondState() != Peripheral.BondState.NOT_BONDED) {
            Log.d(TAG, String.format("Last connected device address from preferences is %s", peripheral.getAddress()));
            startDelayedConnectionTimer();
        } else {
            Log.d(TAG, "No last connected device in preferences");
        }
        LOG_DIRECTORY_LOC = OmniscientSingleton.getLogDirectoryLocation();
    }

    /**
     * Binder handing this service instance to in-process clients.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public static void setmBroadcastConnectedDevice(boolean mBroadcastConnectedDevice) {
        BluetoothService.mBroadcastConnectedDevice = mBroadcastConnectedDevice;
    }

    /**
     * Filter for app-side receivers of this class's broadcasts plus the system adapter-state
     * action.
     */
    public static IntentFilter getGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.connectedevice.action.ALERT_ACKNOWLEDGED");
        intentFilter.addAction("com.connectedevice.action.STATE_CHANGE");
        intentFilter.addAction("com.connectedevice.action.DID_RECEIVE_COMMAND");
        intentFilter.addAction("com.connectedevice.action.ENCRYPTION_LEVEL_CHANGED");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.prinolix.watch.GattUpdateReceiver.LINK_LOSS_TIMEOUT");
        intentFilter.addAction("com.connectedevice.action.BATTERY_LEVEL_RECEIVED");
        intentFilter.addAction("com.connectedevice.action.FIND_ME_ACKNOWLEDGED");
        return intentFilter;
    }

    /**
     * mDfuOn blocks connect(Peripheral) and discoverServices and makes the bond and ACL-disconnect
     * branches return early; disconnectForDFU sets it, exitDfuMode and changeAddAfterDfu clear it.
     */
    public boolean ismDfuOn() {
        return mDfuOn;
    }

    public void setmDfuOn(boolean mDfuOn) {
        this.mDfuOn = mDfuOn;
    }
    /**
     * Tears the service down: marks disconnected, closes the GATT, cancels every timer, handler
     * callback and scan, then unregisters all receivers. Call it once per instance, since
     * unregistering a receiver a second time throws IllegalArgumentException.
     */
    public void stop() {
        Log.d(TAG, "Stopping BluetoothService");
        // disconnect and destroy the Bluetooth GATT Connection
        setCurrentConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        closeGatt();
        stopHeartbeatTimer();
        stopConnSetupTimer();
        stopReadDeviceAddressTimer();
        stopBondingTimer();
        stopGattAclSyncTimer();
        stopDisconnectPollTimer();
        stopDelayedConnectionTimer();
        stopSecondConnectionTimer();
        stopConnectionCheckTimer();
        stopOADReconnectionAttempt();
        mSearchScanHandler.removeCallbacks(mSearchScanRunnable);
        mDisconnectScanHandler.removeCallbacks(mDisconnectScanRunnable);
        mRemoveBondHandler.removeCallbacks(mRemoveBondRunnable);
        stopLeScan(mLeScanSearchCallback);
        stopLeScan(mLeScanForDisconnectCallback);
        mContext.unregisterReceiver(globalBroadcastReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(localBroadcastReceiver);
        mContext.unregisterReceiver(timeChangedReceiver);
        mContext.unregisterReceiver(screenChangedReceiver);
    }

    /**
     * Every broadcast this class sends goes over the app-local bus, not the system.
     */
    public void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void setRegManager(RegManager regManager) {
        mRegManager = regManager;
    }

    public void setUserActivityManager(UserActivityManager userActivityManger) {
        mUserActivityManager = userActivityManger;
    }

    public void setIcdServiceCallback(ICDServiceCallbacks icdServiceCallbacks) {
        mIcdServiceCallbacks = icdServiceCallbacks;
    }

    /**
     * Returns null as shown, so every log file name gets an empty prefix.
     */
    private String vinPrefixString() { return null; }

    public Context getContext() {
        return mContext;
    }

    /**
     * Falls back to the address stored by the constructor when the adapter reports none.
     */
    public String getLocalDeviceAddress() {
        String deviceAddress = mBluetoothAdapter.getAddress();
        if (deviceAddress == null) {
            deviceAddress = CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS);
        }
        return deviceAddress;
    }

    /**
     * Uses the adapter-level LE scan; returns false when the adapter is missing or the call
     * throws, including DeadObjectException when the Bluetooth process has gone away.
     */
    public boolean startLeScan(BluetoothAdapter.LeScanCallback leScanCallback) {
        Log.d(TAG, "startLeScan");
        try {
            if (mBluetoothAdapter != null) {
                return mBluetoothAdapter.startLeScan(leScanCallback);
            } else {
                Log.w(TAG, "call to bluetooth adapter start LE Scan when adapter is null");
            }
        } catch(Exception e) {
            if (e instanceof DeadObjectException) {
                Log.d(TAG, "DeadObjectException", e);
            } else {
                Log.d(TAG, "Exception: ", e);
            }
        }
        return false;
    }

    /**
     * Only stops a scan while the adapter is on; otherwise nothing is called.
     */
    public void stopLeScan(BluetoothAdapter.LeScanCallback leScanCallback) {
        Log.d(TAG, "stopLeScan");
        if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)   {
            mBluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Connects to the Bluetooth GATT server on the device with the specified address. The
     * connect() result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     *
     * @param deviceAddress The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connect() result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(String deviceAddress) {
        Log.d(TAG, "received a connection request");

        if (deviceAddress == null) {
            return false;
        }

        //get the peripheral and make sure it isn't null
        PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        Peripheral peripheral = pAccess.getPeripheral(deviceAddress);
        if (peripheral == null) {
            return false;
        }
        // Resets encryption to the peripheral type's default, cancels a pending delayed connection
        // and clears scan-discovery state before connecting.
        if (peripheral.isNordic()) {
            mEncryptionState = EncryptionState.ENCRYPTION_ON_ACTIVE;
        } else {
            mEncryptionState = EncryptionState.ENCRYPTION_OFF_ACTIVE;
        }
        stopDelayedConnectionTimer();
        deviceDiscovered = false;
        deviceConnCall = 0;
        return connect(peripheral);
    }

    /**
     * Reconnects to whatever PeripheralAccess reports as active; false when there is none.
     */
    private boolean connect() {
        Log.d(TAG, "Attempting reconnection");
        return connect(PeripheralAccess.getInstance(mContext).getActivePeripheral());
    }

    /**
     * Returns true when a GATT connection started or a disconnect of the current link was
     * arranged, false otherwise. While a link exists it only records the new peripheral, first
     * writing a -1 link-loss timeout when switching from a configured peripheral; otherwise it
     * resets per-connection flags, calls connectGatt without auto-connect, and arms the disconnect
     * poll timer.
     */
    private boolean connect(Peripheral peripheral) {
        if (mDfuOn) {
            return false;
        }
        PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        if (peripheral == null || peripheral.getBluetoothDevice() == null) {
            Log.e(TAG, "Attempting to connect with no device address");
            return false;
        }
        mNewConnectPending = false;
        // Switching to another peripheral restarts the attempt count.
        if (pAccess.getActivePeripheral() != null && !peripheral.getAddress().equals(pAccess.getActivePeripheral().getAddress())) {
            connectionAttempt = 0;
        }
        // there must not be any existing connections before establishing a new one
        if (currentConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
            Peripheral p = pAccess.getActivePeripheral();
            if (p != null) {
                Log.d(TAG, String.format(
                        "Attempting to connect to new device (%s) when in a connection (%s) -> disconnect",
                        peripheral.getAddress(),
                        p.getAddress()));
            }
            // Recorded so the reconnect after the disconnection targets this peripheral.
            mNewPeripheral = peripheral;
            if (pAccess.getActivePeripheral() != null && !peripheral.getAddress().equals(pAccess.getActivePeripheral().getAddress()) &&
                    CDServicePreferences.getInstance(mContext).getInt(CDServicePreferences.PrefKey.LINK_LOSS_TIMEOUT) != -1 && isConnected()) {
                // Storing -1 first makes a repeated call for the same switch skip this branch and
                // return true.
                CDServicePreferences.getInstance(mContext).putInt(CDServicePreferences.PrefKey.LINK_LOSS_TIMEOUT,-1);
                // When LINK_LOSS_TIMEOUT_SET comes back for this write, the local receiver
                // broadcasts DISCONNECT, and the reconnect then goes to mNewPeripheral.
                mNewConnectPending = true;
                // Write for timeout as -1 and after notification received we will execute below step.
                writeLinkLossConfigurationTime(-1);
                return false;
            }
            return true;
        }
        Log.d(TAG, String.format("trying to connect with address: %s",peripheral.getAddress()));
        // During a second-address try the target is a Peripheral built for the alternate address,
        // so the stored active one is kept.
        if(!mIsSecondAddTry) {
            PeripheralAccess.getInstance(mContext).setActivePeripheral(peripheral);
        }
        // Per-connection flags start fresh for this attempt.
        mBluetoothGatt = null;
        mIsEnableNotificationInProgress = false;
        mIsReadDeviceInfoInProgress = false;
        mAclConnected = false;
        mGattConnected = false;
        mReconnectPending = false;
        mUserDisconnected = false;
        mPendingConnect = null;
        mNewConnectProcess = false;
        mRemoveBondPending = null;

        // Make sure stored encryption state is correct
        if (peripheral.getBondState() == Peripheral.BondState.BONDED &&
                mEncryptionState == EncryptionState.ENCRYPTION_OFF_ACTIVE) {
            // A bonded peripheral with encryption off must have level 0 sent again once its
            // address is read.
            mEncryptionState = EncryptionState.ENCRYPTION_OFF_PENDING_CDP_NOT_SENT;
        }

        if (!isBluetoothEnabled()) {
            Log.e(TAG, "request to connect when bluetooth is not enabled");
            return false;
        }
        int connectionState = getConnectionState(peripheral);
        Log.d(TAG, "ConnectionState reported as " + connectionState);
        Log.d(TAG, "Create a new GATT connection.");
        boolean autoConnect = isAutoConnectSupported();
        Log.d(TAG, String.format("autoconnect? %s", autoConnect));
        // When DevInfo.isXiaomi() holds and the counter has passed 3, connecting pauses for a 5 s
        // scan before the delayed connection. After adapter-on the counter is 1; connects raise it
        // to 2, 3 and 4, and the next call takes this branch. -1 stops counting until
        // HANDLE_CONNECTED or adapter-on resets it.
        if (DevInfo.isXiaomi() && (mXiaomiConnectAttempt > 3)) {
            Log.d(TAG, "connection attempts needs break for xiaomi.");
            mXiaomiConnectAttempt = -1;
            scanForTime(SCAN_FOR_XIAOMI);
            return false;
        } else {
            printBondedDevices();
            // When DevInfo.isSamsung() and DevInfo.isLollipopBelow() hold, connectGatt is posted
            // to the main looper, falling back to a direct call if posting throws.
            if(DevInfo.isSamsung() && DevInfo.isLollipopBelow()) {
                try {
                    Handler bluetoothConnectHandler = new Handler(mContext.getMainLooper());
                    bluetoothConnectHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "connecting Gatt from main thread.");
                            mBluetoothGatt = peripheral.getBluetoothDevice().connectGatt(mContext, false, new BTGattCallback(BluetoothService.this));
                        }
                    });
                }catch (Exception e) {
                    Log.d(TAG, "Exception while callong connectGatt from handler", e);
                    mBluetoothGatt = peripheral.getBluetoothDevice().connectGatt(mContext, false, new BTGattCallback(BluetoothService.this));
                }
            } else {
                // autoConnect is always false; reconnection comes from this class's timers and
                // explicit BluetoothGatt.connect() calls.
                mBluetoothGatt = peripheral.getBluetoothDevice().connectGatt(mContext, false, new BTGattCallback(BluetoothService.this));
            }
            // A null GATT means the stack did not start a connection; the delayed connection timer
            // retries.
            if (mBluetoothGatt == null) {
                Log.e(TAG, "gatt returned is null! Try again");
                mIsSecondAddTry = false;
                startDelayedConnectionTimer();
                return false;
            } else {
                Log.d(TAG, "Connection attempt started; results reported asynchronously");
                mConnectionIsOnGo = true;
                // Clearing the cached GATT database on each new connection keeps service discovery
                // from returning stale results.
                if(!refreshDeviceCache()) {
                    Log.d(TAG, "Refresh failed");
                }
                mBluetoothQueue.setBluetoothGatt(mBluetoothGatt);
                // Only counts while the adapter-on path has started counting (value above 0).
                if (DevInfo.isXiaomi() && (mXiaomiConnectAttempt > 0)) {
                    mXiaomiConnectAttempt++;
                }
                // After a scan hit the first three calls use short 10 s polls; the fourth clears
                // deviceDiscovered and uses the full timeout, e.g. deviceConnCall 1, 2, 3 give
                // 10000 ms and 4 gives CONNECT_TIMEOUT.
                if (!deviceDiscovered) {
                    //Here we add 10 sec to the idle scan timeout
                    CONNECT_TIMEOUT = 10000 + CDServicePreferences.getInstance(mContext).getInt(CDServicePreferences.PrefKey.IDLE_SCAN_TIMEOUT);
                    startDisconnectPollTimer(CONNECT_TIMEOUT);
                } else {
                    deviceConnCall++;
                    if (deviceConnCall >= 4) {
                        deviceDiscovered = false;
                        //Here we add 10 sec to the idle scan timeout
                        CONNECT_TIMEOUT = 10000 + CDServicePreferences.getInstance(mContext).getInt(CDServicePreferences.PrefKey.IDLE_SCAN_TIMEOUT);
                        startDisconnectPollTimer(CONNECT_TIMEOUT);
                    } else {
                        startDisconnectPollTimer(10000);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect()");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        mReconnectPending = false;
        // Marks the disconnection as user-requested, so the disconnection handler closes the GATT
        // and forgets the active peripheral instead of reconnecting.
        mUserDisconnected = true;

        // completely disconnect bluetooth GATT interface
        setCurrentConnectionState(BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Frees the link for a DFU session: closes the GATT, sets mDfuOn so no reconnect starts, and
     * stops the poll, setup and second-address timers. exitDfuMode or changeAddAfterDfu must clear
     * mDfuOn afterwards.
     */
    public void disconnectForDFU() {
        Log.d(TAG, "disconnectForDFU()");
        closeGatt();
        mDfuOn = true;
        mReconnectPending = false;/*Just to verify there is no pending connection*/
        mIsSecondAddTry = false;
        mConnectionIsOnGo = false;
        setCurrentConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        stopDisconnectPollTimer();
        stopConnSetupTimer();
        stopSecondConnectionTimer();
    }

    /**
     * Same teardown as disconnectForDFU but leaves mDfuOn alone, so a later connect() can still
     * reconnect.
     */
    public void disconnectCarfit() {
        Log.d(TAG, "disconnectCarfit()");
        closeGatt();
        mReconnectPending = false;/*Just to verify there is no pending connection*/
        mIsSecondAddTry = false;
        mConnectionIsOnGo = false;
        setCurrentConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        stopDisconnectPollTimer();
        stopConnSetupTimer();
        stopSecondConnectionTimer();
    }

    /**
     * For the connected device, Nordic peripherals are disconnected and others first get a -1
     * link-loss write whose completion disconnects; either way the forget finishes in the
     * disconnection handler. A not-connected active device with a GATT is disconnected and
     * forgotten now, any other device directly. The Nordic check looks at the active peripheral,
     * not the argument.
     */
    public void unpairDevice(Peripheral peripheral) {
        Log.d(TAG, "Unpair peripheral, first do disconnect if connected");
        mGattErrorReceived = false;
        mConnectionIsOnGo = false;
        // If peripheral is current device, then queue up a disconnect followed by unpair
        if (peripheral.getAddress().equals(getConnectedDeviceAddress())) {
            mUnpairPending = true;
            mIsForgetProcess = true;
            if (isNordicDeviceConnected()) {
                stopDisconnectPollTimer();
                stopSecondConnectionTimer();
                mBluetoothGatt.disconnect();
            } else {
                //Link loss configuration in progress.
                //Invoking process to revert back timeout as -1
                writeLinkLossConfigurationTime(-1);
            }
        }
        // If GATT exists and this is not current device, then queue up a disconnect, followed
        // by unpair
        else if (mBluetoothGatt != null && PeripheralAccess.getInstance(mContext).isActivePeripheral(peripheral)) {
            mBluetoothGatt.disconnect();
            if(isNordicDeviceConnected()) {
                forgetIfDisconnected(peripheral);
            } else {
                removeBond(peripheral);
            }
        }
        // just queue up an unpair
        else {
            if(isNordicDeviceConnected()) {
                forgetIfDisconnected(peripheral);
            } else {
                removeBond(peripheral);
            }
        }
    }

    /**
     * Same flow as unpairDevice, except that outside the connected case non-Nordic devices lose
     * only their ASSOCIATED state through removeAssociated.
     */
    public void unassociateDevice(Peripheral peripheral) {
        Log.d(TAG, "Unassociate peripheral");
        mGattErrorReceived = false;
        mConnectionIsOnGo = false;
        // If peripheral is current device, then queue up a disconnect followed by unpair
        if (peripheral.getAddress().equals(getConnectedDeviceAddress())) {
            mUnpairPending = true;
            mIsForgetProcess = true;
            if (isNordicDeviceConnected()) {
                mBluetoothGatt.disconnect();
            } else {
                //Link loss configuration in progress.
                //Invoking process to revert back timeout as -1
                writeLinkLossConfigurationTime(-1);
            }
        }
        // If GATT exists and this is not current device, then queue up a disconnect, followed
        // by unpair
        else if (mBluetoothGatt != null && PeripheralAccess.getInstance(mContext).isActivePeripheral(peripheral)) {
            mBluetoothGatt.disconnect();
            if(isNordicDeviceConnected()) {
                forgetIfDisconnected(peripheral);
            } else {
                removeAssociated(peripheral);
            }
        }
        // just queue up an unpair
        else {
            if(isNordicDeviceConnected()) {
                forgetIfDisconnected(peripheral);
            } else {
                removeAssociated(peripheral);
            }
        }
    }

    /*forget if connected to nordic device*/
    private void forgetIfDisconnected(Peripheral peripheral) {
        // Immediate forget: closes the GATT, downgrades an ASSOCIATED peripheral or else removes
        // its bond, clears the active peripheral and stops reconnect timers.
        Log.d(TAG, "forgetIfDisconnected");
        mUnpairPending = false;
        connectionAttempt = 0;
        mIsSecondAddTry = false;
        mConnectionIsOnGo = false;
        closeGatt();
        if (!removeAssociated(peripheral)) {
            removeBond(peripheral);
        }
        clearLastConnectedDevice();
        stopDisconnectPollTimer();
        stopSecondConnectionTimer();
    }

    /**
     * Non-null only with a GATT and a state of connected or configured; then it is the active
     * peripheral's address.
     */
    public String getConnectedDeviceAddress() {
        if (mBluetoothGatt == null || currentConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
            return null;
        } else {
            return PeripheralAccess.getInstance(mContext).getActivePeripheral().getAddress();
        }
    }

    public String getConnectedDeviceName() {
        if (mBluetoothGatt == null || currentConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
            return null;
        } else {
            return PeripheralAccess.getInstance(mContext).getActivePeripheral().getName();
        }
    }

    /**
     * Returns the connection state of the given peripheral; any peripheral other than the
     * active one is reported as disconnected.
     */
    public int getConnectionState(Peripheral peripheral) {
        if (PeripheralAccess.getInstance(mContext).isActivePeripheral(peripheral)) {
            return currentConnectionState;
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    public boolean isBluetoothEnabled() {
        Log.d(TAG, "isBluetoothEnabled");
        if (mBluetoothAdapter == null) return false;
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Removes the system bond of every bonded device whose name has a Nordic marker, except the
     * one already being removed. Each removeBond overwrites mRemoveBondPending, so later
     * comparisons use the device handled last.
     */
    public void removeBondOfDevices() {
        Log.d(TAG, "removeBondOfDevices()");
        Log.d(TAG, "mBluetoothAdapter? " + (mBluetoothAdapter != null));
        if (mBluetoothAdapter != null) {
            Set<BluetoothDevice> setBtD = mBluetoothAdapter.getBondedDevices();
            if (setBtD != null) {
                for ( BluetoothDevice device : setBtD) {
                    String name = device.getName();
                    if ( (name != null) && (name.toLowerCase().contains("vroom") || name.toLowerCase().contains("carfit")) ) {
                        Log.d(TAG, "Removed bond of device name: " + device.getName() + " add: " + device.getAddress());
                        Peripheral p = new Peripheral(mContext, device.getAddress(), device.getName(), BluetoothDevice.BOND_BONDED);
                        p.setBluetoothDevice(device);
                        if(mRemoveBondPending !=  null) {
                            if (!mRemoveBondPending.getAddress().equals(p.getAddress())) {
                                removeBond(p);
                            }
                        } else {
                            removeBond(p);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports each tracked ACL device to the callbacks as a CDPeripheral, storing a Nordic
     * Peripheral for any unknown one. The loop ends as soon as mBroadcastConnectedDevice is false.
     * Connected is reported only for the configured active peripheral, since
     * BluetoothProfile.STATE_CONNECTED equals STATE_CONFIGURED.
     */
    public void broadcastConnectedDevices() {
        Log.d(TAG, "broadcastConnectedDevices()");
        if (mConnectedDeviceTrack != null && mConnectedDeviceTrack.size() > 0) {
            Set<String> bdDeviceKeySet = mConnectedDeviceTrack.keySet();
            Log.d(TAG, "Already connected devices: " + bdDeviceKeySet.toString());
            for (String bAdd : bdDeviceKeySet) { // For each device broadcast specific
                BluetoothDevice device = mConnectedDeviceTrack.get(bAdd);
                if(device != null) {
                    PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
                    Peripheral p = pAccess.checkPeripheral(device);
                    if(p == null) {
                        p = new Peripheral(mContext, device.getAddress(), device.getName(),
                                device.getBondState() == BluetoothDevice.BOND_BONDED ? Peripheral.BondState.BONDED : Peripheral.BondState.NOT_BONDED);
                        p.setNordic(true);
                        pAccess.createPeripheral(p);
                    }
                    CDPeripheral cdp = new CDPeripheral(p.getName(), p.getAddress(), p.getBondState() == Peripheral.BondState.BONDED,
                            getConnectionState(p) == BluetoothProfile.STATE_CONNECTED,
                            p.getBondState() == Peripheral.BondState.ASSOCIATED);

                    if (!mBroadcastConnectedDevice || mConnectedDeviceTrack.size() == 0) {
                        return;
                    }
                    if (!mConnectedDeviceTrack.containsKey(bAdd)) {
                        continue;
                    }
                    mIcdServiceCallbacks.onDiscoveredPeripheral(cdp);
                }
            }
        }
    }
    /**
     * True only in STATE_CONFIGURED: BluetoothGatt.STATE_CONNECTED is 2, the value of
     * STATE_CONFIGURED, while this class's STATE_CONNECTED is 1. Alerts and commands gated on it
     * therefore wait for the end of setup.
     */
    public boolean isConnected() {
        return BluetoothGatt.STATE_CONNECTED == currentConnectionState;
    }

    /**
     * True only in state 0.
     */
    public boolean isDisconnected() {
        return BluetoothGatt.STATE_DISCONNECTED == currentConnectionState;
    }

    /**
     * Resends the time format, then the time in the peripheral's chosen zone.
     */
    public void refreshTimeFormat() {
        sendCurrentTimeFormat();
        setTimeFromGMTPrefKey(null);
    }

    /**
     * Accepts level 0 (off) or 6 (on). In service mode it only re-broadcasts the current state. On
     * a configured link with encryption support it sends the level and waits in a SENT state;
     * otherwise it records the level as ACTIVE and broadcasts it. Turning encryption on also
     * removes every ASSOCIATED peripheral.
     */
    public void writeEncryptionLevel(byte encryptionLevel) {

        //don't configure settings during an OAD service session
        if (mInServiceMode)  {
            broadcastEnryptionChange();
            return;
        }

        if (encryptionLevel != 0 && encryptionLevel != 6) {
            Log.e(TAG, String.format("Unsupported encryption level: %d", encryptionLevel));
            return;
        }

        Log.d(TAG, String.format("Set encryption level: %d", encryptionLevel));

        // Remove all associated devices if turning encryption on
        if (encryptionLevel == 6) {
            PeripheralAccess.getInstance(mContext).removeAllAssociatedPeripherals();

        }

        if (isConnected() && isEncryptionLevelSupported()) {


            // The new level stays pending until the watch has applied it
            if (encryptionLevel == 0) {
                mEncryptionState = EncryptionState.ENCRYPTION_OFF_PENDING_CDP_SENT;
            } else {
                mEncryptionState = EncryptionState.ENCRYPTION_ON_PENDING_CDP_SENT;
            }
            sendEncryptionLevel(encryptionLevel);
            return;
        } else {

            // Not connected or not supported: store the setting as active so that the
            // UI reflects the user settings.
            if (encryptionLevel == 0) {
                mEncryptionState = EncryptionState.ENCRYPTION_OFF_ACTIVE;
            } else {
                mEncryptionState = EncryptionState.ENCRYPTION_ON_ACTIVE;
            }
        }

        broadcastEnryptionChange();
    }    public void writeLinkLossConfigurationTime(int timeout) {

        // don't configure settings during an OAD service session
        if (mInServiceMode )
            return;

        if (isNordicDeviceConnected())
            return;

        Log.d(TAG, String.format("Set link loss configuration time: %d", timeout));
        int linkLossTimeout;

        // The value is multiplied by 10 and sent low byte first: 30 becomes 300 = 0x012C, sent as
        // 2C 01, and -1 is sent as 0xFFFF. Nordic devices and service mode get nothing, so no
        // LINK_LOSS_TIMEOUT_SET follows for them; otherwise that broadcast drives the unpair and
        // device-switch flows.
        if (timeout == -1)  {
            linkLossTimeout = 0xFFFF;
        } else {
            linkLossTimeout = timeout * 10;
        }

        byte[] bytes = new byte[5];
        bytes[0] = 2;
        bytes[1] = (byte) 0xC3;
        bytes[2] = 7;
        bytes[3] = (byte) (linkLossTimeout & 0xFF);
        bytes[4] = (byte) ((linkLossTimeout >> 8) & 0xFF);

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
                mCdpCharacteristic, bytes, "com.connectedevice.action.LINK_LOSS_TIMEOUT_SET"));


    }    public void setLifestyleConfiguration(int reportRate, byte enable) {

        //don't configure settings during an OAD service session
        if (mInServiceMode)
            return;


        if (!Util.isWatchSupportingActivityMonitor(mContext)) {
            return;
        }

        Log.d(TAG, String.format("Set lifestyle configuration, rate: %d, enable: %d", reportRate, enable));

        if (reportRate <= 0) {
            Log.d(TAG, String.format("Invalid report rate: %d", reportRate));
            return;
        }

        if (enable > 2 )  {
            Log.e(TAG, String.format("Invalid Lifestyle Enable: %d", enable));
            return;
        }

        // The rate goes high byte first, unlike the link-loss value, e.g. 500 = 0x01F4 is sent as
        // 01 F4, followed by the enable byte; only activity-monitor watches outside service mode
        // receive it.
        byte[] bytes = new byte[6];
        bytes[0] = 2;
        bytes[1] = (byte) 0xC3;
        bytes[2] = 11;
        bytes[3] = (byte) ((reportRate >> 8) & 0xFF);
        bytes[4] = (byte) (reportRate & 0xFF);
        bytes[5] = enable;

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));

    }    public void setActivityLevelSensitivity(int sensitivity) {

        //don't configure settings during an OAD service session
        if (mInServiceMode )
            return;

        if (!Util.isWatchSupportingActivityMonitor(mContext)) {
            return;
        }

        Log.d(TAG, String.format("Set activity level sensitivity: %d", sensitivity));

        // Sent as one byte under command 12, the same command sendActivityLevelSensitivity uses
        // during setup.
        if (sensitivity < 0 || sensitivity > 100) {
            Log.e(TAG, String.format("Invalid activity level sensitivity: %d", sensitivity));
            return;
        }

        byte[] bytes = new byte[4];
        bytes[0] = 2;
        bytes[1] = (byte) 0xC3;
        bytes[2] = 12;
        bytes[3] = (byte) (sensitivity & 0xFF);

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));
    }



    /**
     * Sends steps as two big-endian bytes, keeping only the low 16 bits, and each percentage as
     * exactly three ASCII characters, clamped to 99 and space-padded below 10: 5 becomes " 5%" and
     * 42 becomes "42%". Layout is header 0-1, steps 2-3, rest 4-6, low activity 7-9, high activity
     * 10-12.
     */
    public void setDailyActivityLevel(int steps, int percentageRest, int percentageLowActivity, int percentageHighActivity) {

        //don't configure settings during an OAD service session
        if (mInServiceMode )
            return;


        if (!Util.isWatchSupportingActivityMonitor(mContext)) {
            return;
        }

        // We only send two digits for percentage
        if (percentageRest >= 100) {
            percentageRest = 99;
        }
        if (percentageLowActivity >= 100) {
            percentageLowActivity =  99;
        }
        if (percentageHighActivity >= 100) {
            percentageHighActivity =  99;
        }

        byte[] restPercentage = new byte[3];
        byte[] lowActivityPercentage = new byte[3];
        byte[] highActivityPercentage = new byte[3];
        try {
            if(percentageRest < 10) {
                restPercentage = String.format(Locale.ENGLISH, " %d%%", percentageRest).getBytes("UTF-8");
            } else {
                restPercentage = String.format(Locale.ENGLISH, "%d%%", percentageRest).getBytes("UTF-8");
            }
            if(percentageLowActivity < 10) {
                lowActivityPercentage = String.format(Locale.ENGLISH, " %d%%", percentageLowActivity).getBytes("UTF-8");
            } else {
                lowActivityPercentage = String.format(Locale.ENGLISH, "%d%%", percentageLowActivity).getBytes("UTF-8");
            }
            if(percentageHighActivity < 10) {
                highActivityPercentage = String.format(Locale.ENGLISH, " %d%%", percentageHighActivity).getBytes("UTF-8");
            } else {
                highActivityPercentage = String.format(Locale.ENGLISH, "%d%%", percentageHighActivity).getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unsupported encoding exception");
            return;
        }

        byte [] bytes = new byte[13];
        bytes[0] = 2;
        bytes[1] = 18;
        bytes[2] = (byte) ((steps >> 8) & 0xFF);
        bytes[3] = (byte) (steps & 0xFF);
        System.arraycopy(restPercentage, 0, bytes, 4, 3);
        System.arraycopy(lowActivityPercentage, 0, bytes, 7, 3);
        System.arraycopy(highActivityPercentage, 0, bytes, 10, 3);

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));
    }

    /**
     * The goal goes high byte first, e.g. 1000 = 0x03E8 as 03 E8; the Nordic setup path sends 0.
     */
    public void setActivityGoal(int activityGoal) {
        //don't configure settings during an OAD service session
        if (mInServiceMode )
            return;


        if (!Util.isWatchSupportingActivityMonitor(mContext)) {
            return;
        }
        Log.d(TAG, String.format("Set activity Goal to : %d", activityGoal));

        byte[] bytes = new byte[5];
        bytes[0] = 2;
        bytes[1] = (byte) 0xC3;
        bytes[2] = 19;
        bytes[3] = (byte) ((activityGoal >> 8) & 0xFF);
        bytes[4] = (byte) (activityGoal & 0xFF);

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));
    }

    /**
     * Same two-byte big-endian layout as setActivityGoal under command byte 20.
     */
    public void setInactiveReminderTime(int inactiveReminderTime) {
        //don't configure settings during an OAD service session
        if (mInServiceMode )
            return;

        if (!Util.isWatchSupportingActivityMonitor(mContext)) {

            return;

        }

        Log.d(TAG, String.format("Set inactive reminder time to : %d", inactiveReminderTime));

        byte[] bytes = new byte[5];
        bytes[0] = 2;
        bytes[1] = (byte) 0xC3;
        bytes[2] = 20;
        bytes[3] = (byte) ((inactiveReminderTime >> 8) & 0xFF);
        bytes[4] = (byte) (inactiveReminderTime & 0xFF);

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));
    }

    /**
     * One write of up to eight (category, on/off) pairs: three header bytes then two bytes per
     * pair, so three categories make a 9-byte message.
     */
    public void updateAlertSourceMask(Byte[] alertCategories, boolean[] isOn)
    {

        //don't configure settings during an OAD service session
        if (mInServiceMode )
            return;

        if (alertCategories.length > 8) {

            Log.e(TAG, String.format("Too many alert categories in Alert Configuration: %d,  max: 8", alertCategories.length));
            return;


        }

        if (alertCategories.length != isOn.length) {
            Log.e(TAG, "Length of alertCatagories must equal length of isOn");
            return;
        }


        if (mCdpCharacteristic == null) {
            return;
        }

        Log.d(TAG, "Updating alert source mask");

        // Three header bytes plus two per category.
        int length = 3 + alertCategories.length * 2;

        byte[] bytes = new byte[length];

        bytes[0] = 2;
        bytes[1] = (byte) 0xC3;
        bytes[2] = 2;

        for (int i = 0; i < alertCategories.length; i++) {
            bytes[3 + i * 2] = alertCategories[i];
            bytes[4 + i * 2] = (byte) (isOn[i] ? 1 : 0);
        }

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));
    }

    /**
     * Picks one transport: the Nordic CDP command, else the Immediate Alert characteristic if it
     * was discovered, else the older CDP alert command when the firmware supports it; with none of
     * these nothing is sent.
     */
    public void triggerImmediateAlertFindMe()
    {
        //don't trigger immediate alert during an OAD service session
        if (mInServiceMode )
            return;

        Log.d(TAG, "Find Device");
        if (isNordicDeviceConnected()) {
            byte [] bytes = new byte[4];
            bytes[0] = 0x09;
            bytes[1] = 0x08;
            bytes[2] = 0x01;
            bytes[3] = 0;
            mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));
        } else if (mImmAlertCharacteristic != null) {
            mBluetoothQueue.addBleAction
                    (new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mImmAlertCharacteristic, AlertCategories.IMMEDIATE_ALERT_HIGH, null));
        } else if (isAlertOverCDPSupported()) {
            byte [] bytes = new byte[3];
            bytes[0] = 0x0B;
            bytes[1] = 0x08;
            bytes[2] = 0x01;
            mBluetoothQueue.addBleAction
                    (new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));

        }

    }

    /**
     * Same transport choice as triggerImmediateAlertFindMe with the lower alert level.
     */
    public void triggerImmediateAlertOther()
    {

        //don't trigger immediate alert during an OAD service session
        if (mInServiceMode )
            return;

        Log.d(TAG, "trigger immediate alert low");
        if (isNordicDeviceConnected()) {
            byte [] bytes = new byte[4];
            bytes[0] = 0x09;
            bytes[1] = 0x00;    // NORMAL ALERT
            bytes[2] = 0x01;
            bytes[3] = 0;
            mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));
        } else if (mImmAlertCharacteristic != null) {
            mBluetoothQueue.addBleAction
                    (new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mImmAlertCharacteristic, AlertCategories.IMMEDIATE_ALERT_LOW, null));
        } else if (isAlertOverCDPSupported()) {
            byte [] bytes = new byte[3];
            bytes[0] = 0x0B;
            bytes[1] = 0x00;
            bytes[2] = 0x01;
            mBluetoothQueue.addBleAction
                    (new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));
        }

    }

    /**
     * Same transport choice, sending the off value so the watch stops alerting.
     */
    public void cancelImmediateAlert()
    {
        //don't send immediate alert cancel request if in OAD service session
        if (mInServiceMode )
            return;

        Log.d(TAG, "Find device canceled");
        if (isNordicDeviceConnected()) {
            byte [] bytes = new byte[4];
            bytes[0] = 0x09;
            bytes[1] = 0x08;
            bytes[2] = 0x00;
            bytes[3] = 0;
            mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));
        } else if (mImmAlertCharacteristic != null) {
            mBluetoothQueue.addBleAction
                    (new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mImmAlertCharacteristic, AlertCategories.IMMEDIATE_ALERT_OFF, null));
        } else if (isAlertOverCDPSupported()) {
            byte [] bytes = new byte[3];
            bytes[0] = 0x0B;
            bytes[1] = 0x08;
            bytes[2] = 0x00;
            mBluetoothQueue.addBleAction
                    (new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));

        }
    }

    /**
     * Only while configured and outside service mode; two bytes, command 32 and the percentage.
     */
    public void sendBatteryAlert(byte batteryPercentage) {

        //don't send battery alert if in OAD service session
        if (mInServiceMode || !isConnected())
            return;

        Log.d(TAG, String.format("sending battery alert with percentage %s", batteryPercentage));
        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
             mCdpCharacteristic, new byte[]{32, batteryPercentage}, null));
    }

    /**
     * Chooses the alert format. Without an unread count or message a non-Nordic watch gets only
     * the count. Nordic devices get the multi-field format for categories 0, 1, 3, 4, 5, 7 and 9
     * unless a hardware check first picks the text format (3 and 7 on major 2, 5 on major 2 from
     * subminor 68). Other cases fall back to a count update in the device's format.
     */
    public void sendAlert(byte alertCategory, String message, int unreadForCategory, String title, String time, String subtitle)
    {
        //don't send alert if in OAD service session
        if (mInServiceMode || !isConnected())
            return;

        if((unreadForCategory == 0 || message == null || message.isEmpty()) && !isNordicDeviceConnected()) {
            sendUnreadAlert(alertCategory, unreadForCategory);
            return;
        }

        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        // Cases 1, 4 and 9 fall through into case 0, which repeats the same Nordic check.
        switch (alertCategory) {
            case 1:
            case 4:
            case 9: {
                if (isNordicDeviceConnected()) {
                    sendNewAlertForNordic(alertCategory, message, unreadForCategory, title, time, subtitle);
                    return;
                }
            }
            case 0: {
                if (isNordicDeviceConnected()) {
                    sendNewAlertForNordic(alertCategory, message, unreadForCategory, title, time, subtitle);
                    return;
                }
                break;
            }
            case 3:
            case 7: {
                if (deviceInfo.getHardwareRevisionMajor() == 2) {
                    sendNewAlert(alertCategory, message, unreadForCategory);
                    return;
                }
                if (isNordicDeviceConnected()) {
                    sendNewAlertForNordic(alertCategory, message, unreadForCategory, title, time, subtitle);
                    return;
                }
                break;
            }
            case 5: {
                if (deviceInfo.getHardwareRevisionMajor() == 2 && deviceInfo.getSoftwareRevisionSubminor() >= 68) {
                    sendNewAlert(alertCategory, message, unreadForCategory);
                    return;
                }
                if (isNordicDeviceConnected()) {
                    sendNewAlertForNordic(alertCategory, message, unreadForCategory, title, time, subtitle);
                    return;
                }
                break;
            }
            default:
                break;
        }
        Log.d(TAG, "Going for default");
        if(!isNordicDeviceConnected())
            sendUnreadAlert(alertCategory, unreadForCategory);
        else
            sendUnreadNewAlertForNordic(alertCategory, unreadForCategory);

    }

    /**
     * Clears by sending an unread count of 0 in the non-Nordic format.
     */
    public void clearAlertCategory(byte alertCategory)
    {
        //don't clear alert category if in OAD service session
        if (mInServiceMode )
            return;

        Log.d(TAG, String.format("clear alerts for category %s", alertCategory));
        sendUnreadAlert(alertCategory, 0);
    }



    /**
     * Asks the watch to switch to its OAD image with one acknowledged write (WRITE_TYPE_DEFAULT),
     * then sets mInServiceMode, which silences configuration writes and alerts, and arms the bond
     * removal that runs on the coming disconnection.
     */
    public void enterOadModeReq() {
        Log.d(TAG, "enterOadModeReq()");

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_DEFAULT, mCdpCharacteristic,
                new byte[]{(byte) 0xF0}, null));



        mInServiceMode = true;

        mOadRemoveBondPending = true;
    }

    /**
     * OAD image writes are queued only in service mode; outside it the data is dropped.
     */
    public void sendOadImgIdentifyReq(byte [] data)  {
        Log.d(TAG, "sendOadImgIdentifyReq()");
        Log.d(TAG, "data length: " + data.length + "mInServiceMode: " + mInServiceMode );
        if (mInServiceMode) {
            mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
                    mOadImgIdentifyCharacteristic, data, null));
        }
    }

    public void sendOadImgBlockReq(byte [] data) {
        Log.d(TAG, "sendOadImgBlockReq()");
        if (mInServiceMode)  {
            mBluetoothQueue.addBleAction
                        (new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mOadImgBlockCharacteristic, data, null));
        }
    }

    public void exitOadMode() {
        mInServiceMode = false;
        Log.d(TAG, "exitOadMode(), making mInServiceMode false");

    }


    /////////////////////////DFU
    public void inDFUMode() {
        // Service mode without touching mDfuOn; exitDfuMode clears both.
        mInServiceMode = true;
        Log.d(TAG, "InDfu");
    }
    public void exitDfuMode() {
        mInServiceMode = false;
        mDfuOn = false;
        Log.d(TAG, "ExitDfu");
    }


    public boolean isWatchInOADMode() {
        Log.d(TAG, "isWatchInOADMode()? " + mWatchInOADMode);
        return mWatchInOADMode;
    }

    public void setWatchInOadMode() {
        mWatchInOADMode = true;
    }


    /**
     * Lifestyle reports count as signs of life: restart the heartbeat timer, or start it if none
     * runs.
     */
    private void resetHearBeatTimer(){
        if (mHeartbeatTimer == null) {
            startHeartbeatTimer();
        }
        else {
            mHeartbeatTimer.restartTimer();
        }
    }


    /**
     * Pattern yyyy-MM-dd'T'HH:mm:ssZZZZZ in local time, so names include colons and the zone
     * offset.
     */
    private String getFileNameTimestampFormatted() {
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);

        return sdf.format(calendar.getTime());

    }


    /**
     * Scans for SCAN_PERIOD ms with mLeScanCallback, which connects to the first scanned device
     * that is stored and not NOT_BONDED.
     */
    private void connectTry() // restart the LE scan, stopped again after SCAN_PERIOD
    {
        stopLeScan(mLeScanCallback); // Stop the scanning
        Handler mHandler = new Handler(); // new handler to disable scan
        mHandler.postDelayed(new Runnable() // runnable
                {
                    @Override
                    public void run()
                    {
                        stopLeScan(mLeScanCallback); // stop the LE scan
                    }
                },
                SCAN_PERIOD); // time span for stopping
        startLeScan(mLeScanCallback); // new scan starts here
    }

    /**
     * Disconnects but keeps the peripheral: mReconnectPending makes the disconnection handler
     * reconnect, and the poll timer reconnects on its own when it expires.
     */
    private void disconnectAndReconnect(){
        Log.d(TAG, "disconnect()");

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }

        // a reconnect is now pending
        mReconnectPending = true;
        setCurrentConnectionState(STATE_DISCONNECTED);
        CONNECT_TIMEOUT = 10000 + CDServicePreferences.getInstance(mContext).getInt(CDServicePreferences.PrefKey.IDLE_SCAN_TIMEOUT);
        startDisconnectPollTimer(CONNECT_TIMEOUT);
    }

    /**
     * Clears last connected device if it exists
     */
    private void clearLastConnectedDevice() {
        Log.d(TAG, "Clear last connected device");
        PeripheralAccess.getInstance(mContext).setActivePeripheral(null);
    }

    /**
     * Queues the 11-byte time for the given zone, or the phone's zone when null; activity-monitor
     * watches also get the 6-byte Unix time, and only the last queued write carries
     * successBroadcast. Nothing is sent without an adapter, GATT, CDP characteristic or link.
     */
    public void setSelectedTimezoneTime(String timezoneId, String successBroadcast){
        Log.d(TAG, "time data in org.bluetooth.service.current_time format");
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null) ||isDisconnected() ) {
            return;
        }
        if (mCdpCharacteristic == null) {
            Log.e(TAG, "CDP Characteristic is null!");
           return;
        }
        Calendar calendar = null ;

        if (timezoneId != null){
            TimeZone timezone = TimeZone.getTimeZone(timezoneId);
            calendar = Calendar.getInstance(timezone);
        } else{
            TimeZone timezone = TimeZone.getDefault();
            calendar = Calendar.getInstance(timezone);
        }
        boolean activityMonitorSupported = Util.isWatchSupportingActivityMonitor(mContext);
        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, getTimeData(calendar), activityMonitorSupported ? null : successBroadcast));

        if (activityMonitorSupported) {
            mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, getUnixTime(), successBroadcast));
        }
    }


    /**
     * Queue a write of the host OS to the CDP characteristic
     */
    private void writeHostOSConfiguration() {
        byte[] data = new byte[4];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0xc3;
        data[2] = (byte) 0x0f;
        data[3] = (byte)DevInfo.getHostOS();

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, data, null));
    }

    /**
     * Determine which alerts we need to notify for and write the config to the device characteristic
     */
    private void writeAlertConfiguration() {
        Log.d(TAG, "writeAlertConfiguration");
        if (mCdpCharacteristic == null) {
            return;
        }

        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        // Hardware major 2 with software subminor 56 to 59 on non-Nordic devices takes categories
        // in packets of up to eight pairs; every other device gets one 5-byte write per category.
        // Ten categories become a 19-byte and a 7-byte write, or ten 5-byte writes. Order follows
        // the map's key iteration.
        if( deviceInfo.getHardwareRevisionMajor() == 2 &&
                deviceInfo.getSoftwareRevisionSubminor() >= 56 && deviceInfo.getSoftwareRevisionSubminor() <= 59 && !isNordicDeviceConnected()) {

            int count = 0;
            byte[] data = null;
            int bytesRemainingInBlob = 0;
            int i = 0;

            for (Byte category : AlertCategories.CATEGORY_MASK_TO_PREFERENCE.keySet()) {
                // Every eighth category starts a packet sized for the categories still left, at
                // most eight.
                if ((count % 8) == 0) { // first of 8
                    bytesRemainingInBlob = AlertCategories.CATEGORY_MASK_TO_PREFERENCE.size() - count; // number of categories left
                    if (bytesRemainingInBlob > 8) {
                        bytesRemainingInBlob = 8;
                    }

                    // 2 preamble and 1 command, then 2 bytes (code and status) per category
                    data = new byte[3 + bytesRemainingInBlob * 2];
                    data[0] = (byte) 0x02;
                    data[1] = (byte) 0xc3;
                    data[2] = (byte) 0x02;

                    i = 3;
                }

                CDServicePreferences.PrefKey prefKey = AlertCategories.CATEGORY_MASK_TO_PREFERENCE.get( category );
                boolean alert = CDServicePreferences.getInstance(mContext).getBoolean(prefKey);
                byte notificationStatus = (byte) (alert ? 1 : 0);
                data[i++] = category.byteValue();
                data[i++] = notificationStatus;
                count++;
                bytesRemainingInBlob--;

                // Packet full: queue it and start over.
                if (bytesRemainingInBlob == 0) {
                    mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, data, null));
                    data = null;
                }
            }
        } else {

            byte data[] = null;
            for( Byte category : AlertCategories.CATEGORY_MASK_TO_PREFERENCE.keySet() ){
                CDServicePreferences.PrefKey prefKey = AlertCategories.CATEGORY_MASK_TO_PREFERENCE.get( category );
                boolean alert = CDServicePreferences.getInstance(mContext).getBoolean(prefKey);
                byte notificationStatus = (byte) (alert ? 1 : 0);

                data = new byte[5];
                data[0] = (byte) 0x02;
                data[1] = (byte) 0xc3;
                data[2] = (byte) 0x02;

                data[3] = category.byteValue();
                data[4] = notificationStatus;
                mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, data, null));
                data = null;
            }
        }
    }

    /**
     * Write the activity level sensitivity to the watch unless it is the default of 50
     */
    private void sendActivityLevelSensitivity() {
        // Sent as one byte under command 0x0C; nothing is sent for the value 50.
        int levelSensitivity = CDServicePreferences.getInstance(mContext).getInt(CDServicePreferences.PrefKey.ACTIVITY_LEVEL_SENSITIVITY);
        if(levelSensitivity == 50){
            return ;
        }

        byte data[] = new byte[4];

        data[0] = (byte) 0x02;
        data[1] = (byte) 0xc3;
        data[2] = (byte) 0x0C;
        data[3] = (byte) (levelSensitivity & 0xFF);

        BleAction bleAction = new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, data, null);
        mBluetoothQueue.addBleAction(bleAction);
    }

    /**
     * Maps the stored format to 0 (standard), 1 (military), 2 (international) or 3 (military
     * international) and sends it; needs a connected address because settings are stored per
     * address.
     */
    private void sendCurrentTimeFormat() {
        Log.d(TAG, "sendCurrentTimeFormat");
        if (mCdpCharacteristic == null) {
            return;
        }
        String addr = getConnectedDeviceAddress();
        if (addr == null) {
            return;
        }
        CDPeripheralSettings settings = CDServicePreferences.getInstance(mContext).getPeripheralSettings(addr);

        byte timeFormat = 0x00;
        switch (settings.getTimeFormat()) {
            case STANDARD:
                timeFormat = 0x00;
                break;
            case MILITARY:
                timeFormat = 0x01;
                break;
            case INTERNATIONAL:
                timeFormat = 0x02;
                break;
            case MILITARY_INTERNATIONAL:
                timeFormat = 0x03;
                break;
            default:
                break;
        }

        byte data[] = new byte[4];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0xc3;
        data[2] = (byte) 0x09;
        data[3] = timeFormat;

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, data, null));
    }

    /**
     * Adapter, bond and ACL actions come from the system, so they need a context receiver;
     * setup-chain actions are app-private and go through LocalBroadcastManager. Any new action
     * handled in localBroadcastReceiver must also be added to localFilter.
     */
    private void configureBluetoothReceiver() {
        IntentFilter systemFilter = new IntentFilter();
        IntentFilter localFilter = new IntentFilter();

        systemFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        systemFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        systemFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        systemFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);



        localFilter.addAction("com.connectedevice.action.DELAYED_CONNECTION");
        localFilter.addAction("com.connectedevice.action.DEVICE_CONFIGURED");
        localFilter.addAction("com.connectedevice.action.DEVICE_INFO_READ");
        localFilter.addAction("com.connectedevice.action.HEARTBEAT_RECEIVED");
        localFilter.addAction("com.connectedevice.action.HEARTBEAT_WRITTEN");

        localFilter.addAction("com.connectedevice.action.BD_ADDRESS");
        localFilter.addAction("com.connectedevice.action.CDP_DESCRIPTOR_WRITE");
        localFilter.addAction("com.connectedevice.action.CDP_HEARTBEAT_DESCRIPTOR_WRITE");
        localFilter.addAction("com.connectedevice.action.CDP_OAD_DESCRIPTOR_WRITE");
        localFilter.addAction("com.connectedevice.action.DISCONNECT");
        localFilter.addAction("com.connectedevice.action.HANDLE_CONNECTED");
        localFilter.addAction("com.connectedevice.action.HANDLE_DISCONNECTED");
        localFilter.addAction("com.connectedevice.action.SERVICES_DISCOVERED");
        localFilter.addAction("com.connectedevice.action.GATT_CONNECTED");
        localFilter.addAction("com.connectedevice.action.GATT_DISCONNECTED");
        localFilter.addAction("com.connectedevice.action.DEVICE_ADDRESS_TIMEOUT");
        localFilter.addAction("com.connectedevice.action.REFRESH_AND_DISCOVER_SERVICES");
        localFilter.addAction("com.connectedevice.action.BONDING_TIMEOUT");
        localFilter.addAction("com.connectedevice.action.GATT_ACL_SYNC_TIMEOUT");
        localFilter.addAction("com.connectedevice.action.DISCONNECT_POLL_TIMEOUT");
        localFilter.addAction("com.connectedevice.action.NOTIFY_QUEUE");

        localFilter.addAction("com.connectedevice.action.LINK_LOSS_TIMEOUT_SET");
        localFilter.addAction("com.connectedevice.action.CHECK_CONNECTION");
        localFilter.addAction("com.connectedevice.action.ACTION_OAD_RECONNECTION_FAILED");

        localFilter.addAction("com.connectedevice.action.DID_RECEIVE_COMMAND");

        localFilter.addAction("com.connectedevice.action.SECOND_ADDRESS_TRY_TIMEOUT");

        // By module filter
        localFilter.addAction("com.connectedevice.action.ACTION_NOTIF_RINGER_CONTROL_RECEIVED");

        mContext.registerReceiver(globalBroadcastReceiver, systemFilter);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(localBroadcastReceiver, localFilter);
    }

    private void configureTimeChangeReceiver() {
        IntentFilter systemFilter = new IntentFilter();

        systemFilter.addAction(Intent.ACTION_TIME_CHANGED);
        systemFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        systemFilter.addAction(Intent.ACTION_DATE_CHANGED);

        mContext.registerReceiver(timeChangedReceiver, systemFilter);
    }

    /**
     * Registers a receiver to listen for user presence (screen on and unlock)
     */
    private void configureScreenReceiver() {
        IntentFilter systemFilter = new IntentFilter();

        systemFilter.addAction(Intent.ACTION_USER_PRESENT);

        mContext.registerReceiver(screenChangedReceiver, systemFilter);
    }

    /**
     * Only reconnects once mDfuOn has been cleared, since connect refuses during DFU.
     */
    public void connectAfterDfu(){
        connect();
    }

    public void setErrorOnDfu(){
        Log.d(TAG, "setErrorOnDfu()");
        mErrorOnDfu = true;
    }

    public void unsetErrorOnDfu(){
        Log.d(TAG, "unsetErrorOnDfu()");
        mErrorOnDfu = false;
    }

    /**
     * After a successful DFU of a device whose stored name has the DFU marker, the stored
     * peripheral returns to the normal address, one lower, and its plain uppercase name; hex
     * digits ending in 10 become digits ending in 0F. The second-address timer starts in every
     * case so the device is searched at both addresses.
     */
    public void changeAddAfterDfu(boolean dfuSuccessful){

        mDfuOn = false;
        mInServiceMode = false;

        PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        Peripheral p = pAccess.getActivePeripheral();
        if (p != null) {
            if (dfuSuccessful
                    && ((p.getName().toLowerCase().contains("vroom")) || (p
                    .getName().toLowerCase().contains("carfit")))
                    && (p.getName().toLowerCase().contains("dfu"))) {

                String add = p.getAddress();
                if (add != null) {
                    try {
                        // remove colons
                        add = add.replaceAll(":", "");
                        // hex string to long
                        Long val = Long.parseLong(add, 16);

                        // subtract 1
                        val = val - 1;
                        // long to hex string
                        String hexString = Long.toHexString(val);
                        Log.d(TAG, "hexString : " + hexString);

                        hexString = hexString.toUpperCase();
                        // keep leading zeros of the 6-byte address
                        hexString = String.format("%12s", hexString).replace(' ', '0');
                        // add colons
                        String newAdd = hexString.replaceAll("(..)(?!$)", "$1:");
                        Log.d(TAG, "newAdd : " + newAdd);

                        // A fresh BluetoothDevice for the new address replaces the old one, so the
                        // next connect targets it.
                        p.setAddress(newAdd);
                        p.setBluetoothDevice(mBluetoothAdapter
                                .getRemoteDevice(newAdd));

                        if (p.getName().toLowerCase().contains("vroom")) {
                            p.setName("vroom".toUpperCase());
                        } else {
                            if (p.getName().toLowerCase().contains("carfit")) {
                                p.setName("carfit".toUpperCase());
                            }
                        }

                        pAccess.updatePeripheral(p);

                    } catch (Exception e) {
                        Log.e(TAG, "Error in converting add",
                                e);
                    }
                }
            }
        }
        startSecondConnectionTimer();


    }
    /**
     * Enables heartbeat notifications; setup continues when CDP_HEARTBEAT_DESCRIPTOR_WRITE
     * arrives. Without the descriptor the link is dropped and retried, and a refused write asks
     * for a disconnect.
     */
    private void writeCdpHeartbeatDescriptor() {
        if (mCdpHeartbeatCharConfig == null) {
            Log.e(TAG, "Attempt to write to null heartbeat descriptor!");
            disconnectAndReconnect();
        } else {
            Log.d(TAG, "Enabling CDP Heartbeat Client Characteristic Configuration; check onDescriptorWrite for completion");


            mCdpHeartbeatCharConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!mBluetoothGatt.writeDescriptor(mCdpHeartbeatCharConfig)) {
                Log.e(TAG, "writeDescriptor failed -> disconnect");
                // couldn't write to descriptor, disconnect bluetooth
                broadcastDisconnect();
            }
        }
    }



    /**
     * Changes the state and broadcasts STATE_CHANGE. Disconnecting zeroes the current event
     * values; reaching STATE_CONFIGURED with encryption supported but off marks the active
     * peripheral ASSOCIATED once and registers the watch. gattTerminateFromLocalError writes the
     * field directly and broadcasts nothing.
     */
    private synchronized void setCurrentConnectionState(int currentConnectionState) {
        this.currentConnectionState = currentConnectionState;

        if (currentConnectionState == STATE_DISCONNECTED) {
                hardDrivingEventVal = 0;
                roadShockEventVal = 0;
        }else if (currentConnectionState == STATE_CONFIGURED) { // connected
            if(isEncryptionLevelSupported() && mEncryptionState == EncryptionState.ENCRYPTION_OFF_ACTIVE){
                PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
                Peripheral p = pAccess.getActivePeripheral();
                if (p.getBondState() != Peripheral.BondState.ASSOCIATED){
                    p.setBondState(Peripheral.BondState.ASSOCIATED);
                    pAccess.updatePeripheral(p);

                    mRegManager.registerWatch();
                }
            }
        }
        broadcastStateUpdate();
    }

    /**
     * Three fixed bytes to the heartbeat characteristic; setup continues when HEARTBEAT_WRITTEN
     * arrives.
     */
    private void writeDataHeartbeatTime() {
        byte[] heartbeatData = new byte[3];
        heartbeatData[0] = (byte) 0x05;
        heartbeatData[1] = (byte) 0x01;
        heartbeatData[2] = (byte) 0x90;
        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpHeartbeatCharacteristic, heartbeatData, null));
    }

    /**
     * Configuration burst after the heartbeat write: host OS, alerts, link loss and time format
     * first, then the time write carrying DEVICE_CONFIGURED; the sensitivity write may follow it.
     */
    private void configureDeviceForUse() {
                writeHostOSConfiguration();
                writeAlertConfiguration();
                writeLinkLossConfigurationTime(CDServicePreferences.getInstance(mContext).getInt(CDServicePreferences.PrefKey.LINK_LOSS_TIMEOUT));

                sendCurrentTimeFormat();
                setTimeFromGMTPrefKey("com.connectedevice.action.DEVICE_CONFIGURED");
                sendActivityLevelSensitivity();
    }

    /**
     * Uses the stored zone when the time source is GMT, else the phone's zone; does nothing
     * without a connected address.
     */
    private void setTimeFromGMTPrefKey(String actionDeviceConfigured) {
        String addr = getConnectedDeviceAddress();
        if (addr == null) {
            return;
        }

        CDPeripheralSettings settings =  CDServicePreferences.getInstance(mContext).getPeripheralSettings(addr);

        if (settings.getTimeSource() == CDEnums.CDTimeSource.GMT) {
            Log.d(TAG, "Selected time zone Id: " + settings.getTimezoneId());
            setSelectedTimezoneTime(settings.getTimezoneId(), actionDeviceConfigured);
        }else{
            setSelectedTimezoneTime(null, actionDeviceConfigured);
        }
    }

    /**
     * Six reads from the Device Information service; only the last carries DEVICE_INFO_READ, so
     * the next step starts after all of them. Without that service nothing is queued.
     */
    private void readDeviceInformation() {
        Log.d(TAG, "readDeviceInformation");
        List<UUID> readCharacteristics = new ArrayList<>(Arrays.asList(BTServiceAttributes.DEVICE_MODEL_NUMBER,
                BTServiceAttributes.DEVICE_SOFTWARE_REVISION, BTServiceAttributes.DEVICE_HARDWARE_REVISION,
                BTServiceAttributes.DEVICE_FIRMWARE_REVISION, BTServiceAttributes.DEVICE_MANUFACTURER_NAME, BTServiceAttributes.DEVICE_INFO_PNP_ID));

        if (mDeviceInfoService != null) {
            int i = 0;
            for (UUID uuid : readCharacteristics) {
                i++;
                // only the last read announces that the device information is complete
                String broadcastAction = (i == readCharacteristics.size()) ? "com.connectedevice.action.DEVICE_INFO_READ" : null;
                mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.GATT_READ, mDeviceInfoService.getCharacteristic(uuid), null, broadcastAction));
            }
        }
    }

    /**
     * Tells the activity manager about configured or disconnected (STATE_CONNECTED changes nothing
     * there) and broadcasts STATE_CHANGE with the state and active address.
     */
    private void broadcastStateUpdate() {

        if (mUserActivityManager != null) {
            if (currentConnectionState == STATE_CONFIGURED) { // connected
                mUserActivityManager.setConnected(true);
            } else if (currentConnectionState == STATE_DISCONNECTED) {
                mUserActivityManager.setConnected(false);
            }
        }

        Intent stateIntent = new Intent("com.connectedevice.action.STATE_CHANGE");
        stateIntent.putExtra("com.connectedevice.extra.STATE", currentConnectionState);

        Peripheral peripheral = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        if(peripheral != null){
            stateIntent.putExtra("extra_device_address", peripheral.getAddress());
        }

        sendBroadcast(stateIntent);
    }

    /**
     * Asks this service, through its own receiver, to disconnect and reconnect; used where a GATT
     * call fails synchronously.
     */
    protected void broadcastDisconnect() {
        Intent disconnectBroadcast = new Intent("com.connectedevice.action.DISCONNECT");
        sendBroadcast(disconnectBroadcast);
    }

    /**
     * GATT_CONNECTED and GATT_DISCONNECTED are re-sent as HANDLE_* actions so the handlers run
     * from the local receiver.
     */
    private void broadcastChangeToConnected() {
        Intent intent = new Intent("com.connectedevice.action.HANDLE_CONNECTED");
        sendBroadcast(intent);
    }

    private void broadcastChangeToDisconnected() {
        Intent intent = new Intent("com.connectedevice.action.HANDLE_DISCONNECTED");
        sendBroadcast(intent);
    }

    private void broadcastGattConfigured() {
        Intent gattConfigurationIntent = new Intent("com.connectedevice.action.DEVICE_CONFIGURED");
        sendBroadcast(gattConfigurationIntent);
    }



    /**
     * 11-byte time from the phone's current time: 0x10, year low byte first, month 1-12, day,
     * hour, minute, second, weekday 1-7 starting Sunday, then 0 and 1.
     */
    private byte[] getTimeData() {
        Log.d(TAG, "getting current time");

        Time now = new Time();
        now.setToNow();

        Log.d(TAG, String.format("current time is %s", now.toString()));

        int year = now.year;

        byte[] data = new byte[11];
        data[0] = 0x10;
        data[1] = (byte) (year & 0xFF);
        data[2] = (byte) (year >> 8 & 0xFF);
        data[3] = (byte) (now.month + 1);
        data[4] = (byte) now.monthDay;
        data[5] = (byte) now.hour;
        data[6] = (byte) now.minute;
        data[7] = (byte) now.second;
        data[8] = (byte) (now.weekDay + 1);
        data[9] = (byte) 0x00; // Should be set to zero
        data[10] = (byte) 0x01; // Should always be set to 1

        return data;
    }

    /**
     * Same layout from a Calendar in a chosen zone; Calendar months are 0-based, hence + 1.
     */
    private byte[] getTimeData(Calendar localTime) {
        Log.d(TAG, "getting current time");


        int year = localTime.get(Calendar.YEAR);

        byte[] data = new byte[11];
        data[0] = 0x10;
        data[1] = (byte) (year & 0xFF);
        data[2] = (byte) (year >> 8 & 0xFF);
        data[3] = (byte) (localTime.get(Calendar.MONTH) + 1);
        data[4] = (byte) localTime.get(Calendar.DAY_OF_MONTH);
        data[5] = (byte) localTime.get(Calendar.HOUR_OF_DAY);
        data[6] = (byte) localTime.get(Calendar.MINUTE);
        data[7] = (byte) localTime.get(Calendar.SECOND);
        data[8] = (byte) (localTime.get(Calendar.DAY_OF_WEEK)); // Calendar already runs 1 (Sunday) to 7, as getTimeData() sends
        data[9] = (byte) 0x00; // Should be set to zero
        data[10] = (byte) 0x01; // Should always be set to 1

        return data;
    }


    /**
     * Current Unix seconds as four big-endian bytes after a two-byte header; only the low 32 bits
     * are sent.
     */
    private byte[]  getUnixTime( ){
      long timestamp = System.currentTimeMillis() / 1000;

      byte[] data = new byte[6];
      data[0] = (byte)0x02;
      data[1] = (byte)0x11;
      data[2] = (byte) ((timestamp >> 24) & (long) 0xff);
      data[3] = (byte) ((timestamp >> 16) & (long) 0xff);
      data[4] = (byte) ((timestamp >> 8) & (long) 0xff);
      data[5] = (byte) (timestamp & (long) 0xff);

      return data;
    }

    /**
     * Like getUnixTime but shifted by the zone and DST offsets so the seconds count local
     * wall-clock time; a zone one hour ahead with no DST adds 3600.
     */
    private byte[] getLocaleTime() {
        Calendar calender = Calendar.getInstance();
        long offset = calender.get(Calendar.ZONE_OFFSET) + calender.get(calender.DST_OFFSET);
        long localeTime = calender.getTimeInMillis() + offset;
        long unixTime = (localeTime / 1000);
        byte bytes[] = new byte[6];
        bytes[0] = 0x02;
        bytes[1] = 0x11;
        bytes[2] = (byte) ((unixTime >> 24) & 0xFF);
        bytes[3] = (byte) ((unixTime >> 16) & 0xFF);
        bytes[4] = (byte) ((unixTime >> 8) & 0xFF);
        bytes[5] = (byte) (unixTime & 0xFF);
        return bytes;
    }

    /**
     * Turns on CDP and heartbeat notifications and writes the CDP descriptor; setup continues on
     * CDP_DESCRIPTOR_WRITE. It proceeds for a bonded peripheral or when encryption is supported,
     * else waits for bonding. A Nordic device with the flag already set only restarts the address
     * timer and waits for BOND_BONDED. Failures disconnect and retry.
     */
    private void enableNotifications() {
        if (mBluetoothGatt == null) {
            return;
        }

        Peripheral peripheral = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        boolean enableNotifications;
        if (peripheral.getBondState() == Peripheral.BondState.BONDED) {
            enableNotifications = true;
        } else if (!isEncryptionLevelSupported()) {
            enableNotifications = false;
        } else if (peripheral.getBondState() != Peripheral.BondState.BONDED && mEncryptionState == EncryptionState.ENCRYPTION_OFF_ACTIVE) {
            // Encryption level is 0, allow notifications
            enableNotifications = true;
        } else if (peripheral.getBondState() != Peripheral.BondState.BONDED && mEncryptionState == EncryptionState.ENCRYPTION_OFF_PENDING_CDP_SENT) {
            // Encryption level is 0, allow notifications
            enableNotifications = true;
        } else if (peripheral.getBondState() != Peripheral.BondState.BONDED && mEncryptionState == EncryptionState.ENCRYPTION_ON_PENDING_CDP_NOT_SENT) {
            enableNotifications = true;
        } else {
            enableNotifications = true;
        }

        if (enableNotifications) {
            Log.d(TAG, "Enable notifications");
            // The address timer runs from here, so a stalled notification or address step ends in
            // DEVICE_ADDRESS_TIMEOUT.
            startReadDeviceAddressTimer();
            if (isNordicDeviceConnected() && mIsEnableNotificationInProgress) {
              Log.d(TAG, "is nordic device and bonding in progress, return and wait for bonding");
                return;
            }
            boolean result = mBluetoothGatt.setCharacteristicNotification(mCdpCharacteristic, true);
            if (!result) {
              Log.e(TAG, "failed to enable CDP Characteristic notifications! disconnecting");
                disconnectAndReconnect();
                return;
            }
            result = mBluetoothGatt.setCharacteristicNotification(mCdpHeartbeatCharacteristic, true);
            if (!result) {
                Log.e(TAG, "failed to enable CDP Heartbeat notifications! disconnecting");
                disconnectAndReconnect();
                return;
            }


            if (mCdpCharConfig == null) {
                Log.e(TAG, "Attempt to write to null descriptor!");
                disconnectAndReconnect();
            } else {
                mCdpCharConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!mBluetoothGatt.writeDescriptor(mCdpCharConfig)) {
                    Log.e(TAG, "writeDescriptor failed -> disconnect");
                    broadcastDisconnect();
                }
                // Expect to receive new gatt callback
            }
        } else {
            Log.d(TAG, "Waiting for bonding before enabling notifications");
        }

        //now that we've initiated enableNotifications, this enableNotifications flow is in progress
        mIsEnableNotificationInProgress = true;
    }

    /**
     * Sends the fixed address-read request; setup continues on BD_ADDRESS, and
     * DEVICE_ADDRESS_TIMEOUT retries the notification step.
     */
    private void readBdAddress() {

        Log.d(TAG, "time to read BD Address");
        mBluetoothQueue.addBleAction(new BleAction(
                BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
                mCdpCharacteristic,
                AlertCategories.BD_ADDRESS_READ,
                null));
    }

    /**
     * Unread-count update for non-Nordic watches: [11, category, count], where only the count's
     * low byte is kept.
     */
    private void sendUnreadAlert(byte alertCategory, int unreadCount) {
        Log.d(TAG, String.format("sending unread alert for category %s with count %s", alertCategory, unreadCount));
        byte bytes[] = new byte[]{11, alertCategory, (byte) unreadCount};
        mBluetoothQueue.addBleAction(new BleAction(
                BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
                mCdpCharacteristic,
                bytes,
                null));
    }

    /**
     * Nordic form [9, category, count, 0], the new-alert header with no text.
     */
    private void sendUnreadNewAlertForNordic(byte alertCategory, int unreadCount) {
        Log.d(TAG, String.format("sending unread alert for category %s with count %s", alertCategory, unreadCount));
        byte bytes[] = new byte[]{9, alertCategory, (byte) unreadCount, (byte) 0};
        mBluetoothQueue.addBleAction(new BleAction(
                BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
                mCdpCharacteristic,
                bytes,
                null));
    }

    /*
     * Builds a payload of length/type/value entries (1 = title, 3 = time, 4 = subtitle, 2 = message),
     * capped at 254 bytes, and sends it as a new alert followed by continuation packets.
     */
    private void sendNewAlertForNordic(byte alertCategory, String message, int unreadCount, String title, String time, String subtitle) {
        // Each field is appended as [length, type, bytes] where length counts the type byte plus
        // the text, so the title "Hi" becomes 03 01 48 69.
        ByteArrayBuffer buffer = new ByteArrayBuffer(0);

        if(title != null && !title.isEmpty()) {
            byte titleBytes[] = new byte[0];
            int titleLength = 0;
            try {
                titleBytes = title.getBytes("UTF-8");
                titleLength = titleBytes.length;
                // A field that would pass 254 bytes is cut so the buffer ends at exactly 254.
                if (buffer.length() + titleLength > 254) {
                    buffer.append(254 - buffer.length() + 1);
                    buffer.append(1);
                    buffer.append(titleBytes, 0, 254 - buffer.length());
                } else {
                    buffer.append(titleLength + 1);
                    buffer.append(1);
                    buffer.append(titleBytes, 0, titleBytes.length);
                }
            } catch (UnsupportedEncodingException exception) {
                Log.e(TAG, "UTF-8 is unsupported!");
                return;
            }

        }

        // Later fields are added only while a length and type byte still fit at or below 252
        // bytes.
        if(time != null && !time.isEmpty() && buffer.length() <= 252) {
            byte timeBytes[] = new byte[0];
            int timeLength = 0;
            try {
                timeBytes = time.getBytes("UTF-8");
                timeLength = timeBytes.length;
                if (buffer.length() + timeLength > 254) {
                    buffer.append(254 - buffer.length() + 1);
                    buffer.append(3);
                    buffer.append(timeBytes, 0, 254 - buffer.length());
                } else {
                    buffer.append(timeLength + 1);
                    buffer.append(3);
                    buffer.append(timeBytes, 0, timeBytes.length);
                }
            } catch (UnsupportedEncodingException exception) {
                Log.e(TAG, "UTF-8 is unsupported!");
                return;
            }
        }

        if(subtitle != null && !subtitle.isEmpty() && buffer.length() <= 252) {
            byte subtitleBytes[] = new byte[0];
            int subtitleLength = 0;
            try {
                subtitleBytes = subtitle.getBytes("UTF-8");
                subtitleLength = subtitleBytes.length;
                if (buffer.length() + subtitleLength > 254) {
                    buffer.append(254 - buffer.length() + 1);
                    buffer.append(4);
                    buffer.append(subtitleBytes, 0, 254 - buffer.length());
                } else {
                    buffer.append(subtitleLength + 1);
                    buffer.append(4);
                    buffer.append(subtitleBytes, 0, subtitleBytes.length);
                }
            } catch (UnsupportedEncodingException exception) {
                Log.e(TAG, "UTF-8 is unsupported!");
                return;
            }

        }
        byte messageBytes[] = new byte[0];
        int messageLength = 0;
        if(message != null && !message.isEmpty() && buffer.length() <= 252) {
            try {
                messageBytes = message.getBytes("UTF-8");
                messageLength = messageBytes.length;
                if (buffer.length() + messageLength > 254) {
                    buffer.append(254 - buffer.length() + 1);
                    buffer.append(2);
                    buffer.append(messageBytes, 0, 254 - buffer.length());
                } else {
                    buffer.append(messageLength + 1);
                    buffer.append(2);
                    buffer.append(messageBytes, 0, messageBytes.length);
                }
            } catch (UnsupportedEncodingException exception) {
                Log.e(TAG, "UTF-8 is unsupported!");
                return;
            }
        }



        byte result[] = buffer.toByteArray();

        int totalMessageBytesToSend = result.length;
        int totalMessageBytesSent = 0;

        // No text or an unread count of 0 falls back to the count-only message.
        if(totalMessageBytesToSend == 0 || unreadCount == 0) {
            sendUnreadNewAlertForNordic(alertCategory, unreadCount);
            return;
        }

        Log.d("NotifRecord", String.format("Sending new alert for category %s with count %d", alertCategory,unreadCount));
        Log.d("NotifRecord", String.format("Message %s, Title %s and Time %s", message, title, time));
        Log.d(TAG, String.format("Sending new alert for category %s with count %d and message %s", alertCategory, unreadCount, message));
        // The first packet is [9, category, count, total length] plus up to 16 bytes and each
        // later one [-49, 9] plus up to 18, so no packet exceeds 20 bytes; 50 bytes go out as 16,
        // 18 and 16.
        while (totalMessageBytesSent < totalMessageBytesToSend) {
            if (totalMessageBytesSent == 0) {
                int messageBytesToSend = totalMessageBytesToSend > 16 ? 16 : totalMessageBytesToSend;
                byte bytes[] = new byte[4 + messageBytesToSend];
                bytes[0] = 9;
                bytes[1] = alertCategory;
                bytes[2] = (byte) unreadCount;
                bytes[3] = (byte) totalMessageBytesToSend;
                for (int i = 0; i < messageBytesToSend; i++) {
                    bytes[4 + i] = result[i];
                }
                mBluetoothQueue.addBleAction(new BleAction(
                        BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
                        mCdpCharacteristic,
                        bytes,
                        null));
                totalMessageBytesSent += messageBytesToSend;
            } else {
                int messageBytesToSend = totalMessageBytesToSend - totalMessageBytesSent;
                if (messageBytesToSend > 18) {
                    messageBytesToSend = 18;
                }
                byte bytes[] = new byte[2 + messageBytesToSend];
                bytes[0] = -49;
                bytes[1] = 9;
                for (int i = 0; i < messageBytesToSend; i++) {
                    bytes[2 + i] = result[totalMessageBytesSent + i];
                }
                mBluetoothQueue.addBleAction(new BleAction(
                        BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
                        mCdpCharacteristic,
                        bytes,
                        null));
                totalMessageBytesSent += messageBytesToSend;
            }
        }

    }

    /**
     * Hex dump for logs, e.g. {1, -1} gives "01 FF"; null or empty input gives a placeholder.
     */
    String bytesToString(byte[] bytes) {
        if (bytes == null || bytes.length < 1) {
            return "<none passed in>";
        }

        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X ", b));
        }
        return builder.toString().trim();
    }

    /**
     * Text alert for non-Nordic watches: message bytes are capped at 96 on hardware major 2 from
     * subminor 68 and at 16 otherwise, then packetised like the Nordic form, so 40 bytes go out as
     * 16, 18 and 6 on newer firmware or as one 16-byte packet on older.
     */
    private void sendNewAlert(byte alertCategory, String message, int unreadCount) {
        if (message == null) {
            return;
        }

        byte result[] = new byte[0];
        try {
            result = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            Log.e(TAG, "UTF-8 is unsupported!");
            return;
        }

        int totalMessageBytesToSend = result.length;
        int totalMessageBytesSent = 0;

        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        if (deviceInfo.getHardwareRevisionMajor() == 2 && deviceInfo.getSoftwareRevisionSubminor() >= 68) {
            if (totalMessageBytesToSend > 96) {
                totalMessageBytesToSend = 96;
            }
        } else {
            if (totalMessageBytesToSend > 16) {
                totalMessageBytesToSend = 16;
            }
        }


        Log.d(TAG, String.format("Sending new alert for category %s with count %d and message %s", alertCategory, unreadCount, message));
        while (totalMessageBytesSent < totalMessageBytesToSend) {
            if (totalMessageBytesSent == 0) {
                int messageBytesToSend = totalMessageBytesToSend > 16 ? 16 : totalMessageBytesToSend;
                byte bytes[] = new byte[4 + messageBytesToSend];
                bytes[0] = 9;
                bytes[1] = alertCategory;
                bytes[2] = (byte) unreadCount;
                bytes[3] = (byte) totalMessageBytesToSend;
                for (int i = 0; i < messageBytesToSend; i++) {
                    bytes[4 + i] = result[i];
                }
                mBluetoothQueue.addBleAction(new BleAction(
                        BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
                        mCdpCharacteristic,
                        bytes,
                        null));
                totalMessageBytesSent += messageBytesToSend;
            } else {
                int messageBytesToSend = totalMessageBytesToSend - totalMessageBytesSent;
                if (messageBytesToSend > 18) {
                    messageBytesToSend = 18;
                }
                byte bytes[] = new byte[2 + messageBytesToSend];
                bytes[0] = -49;
                bytes[1] = 9;
                for (int i = 0; i < messageBytesToSend; i++) {
                    bytes[2 + i] = result[totalMessageBytesSent + i];
                }
                mBluetoothQueue.addBleAction(new BleAction(
                        BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
                        mCdpCharacteristic,
                        bytes,
                        null));
                totalMessageBytesSent += messageBytesToSend;
            }
        }
    }


    /**
     * Runs on HANDLE_CONNECTED: marks STATE_CONNECTED, stops connect-phase timers, and after a
     * second-address try moves the active peripheral to the connected device. Then it requests
     * low-power priority, starts the bonding timer for non-Nordic devices expected to bond, starts
     * bonding on unbonded Nordic devices, and starts discovery, 1.6 s late for bonded Nordic
     * devices.
     */
    private void handleChangeToConnectedState() {

        if(mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothGatt is null, ignore connection");
            return ;
        }

        mGattErrorReceived = false;
        mConnectionIsOnGo = true;
        stopDisconnectPollTimer();
        stopGattAclSyncTimer();
        stopSecondConnectionTimer();
        setCurrentConnectionState(STATE_CONNECTED);
        Log.d(TAG, String.format("Connected to GATT server. Connected device was: %s", mBluetoothGatt.getDevice().getAddress()));

        mBluetoothQueue.setBluetoothGatt(mBluetoothGatt);
        Peripheral peripheral;
        PeripheralAccess peripheralAccess = PeripheralAccess.getInstance(mContext);
        peripheral = peripheralAccess.getActivePeripheral();

        BluetoothDevice device;
        Log.d(TAG, "mIsSecondAddTry? " + mIsSecondAddTry);
        // The connection came from a scan of the alternate address, so the stored peripheral takes
        // on the connected device's address and the scan stops.
        if(mIsSecondAddTry) {

            stopLeScan(mLeScanSearchCallback);

            device = mBluetoothGatt.getDevice();
            peripheral.setBluetoothDevice(device);
            peripheral.setAddress(device.getAddress());
            // A nameless device takes the stored name with the DFU marker toggled: a name with the
            // marker loses it, one without gains a DFU suffix.
            if(device.getName() == null || device.getName().isEmpty()) {
                String deviceName = "carfit_dfu";
                if (peripheral != null) {
                        if (peripheral.getName().toLowerCase().contains("vroom")) {
                            deviceName = "vroom_dfu";
                            if (peripheral.getName().toLowerCase().contains("dfu")) {
                                deviceName = "vroom";
                            }
                        } else if (peripheral.getName().toLowerCase().contains("carfit")) {
                            deviceName = "carfit_dfu";
                            if (peripheral.getName().toLowerCase().contains("dfu")) {
                                deviceName = "carfit";
                            }
                        }
                }
                peripheral.setName(deviceName.toUpperCase());
            } else {
                peripheral.setName(device.getName());
            }

            PeripheralAccess.getInstance(mContext).updatePeripheral(peripheral);

            mIsSecondAddTry = false;

        }

        setConnectionParam();
        // Non-Nordic devices that should bond get a timer ending in BONDING_TIMEOUT if no bond
        // arrives.
        if (peripheral.getBondState() != Peripheral.BondState.BONDED && isBondingExpected() && !peripheral.isNordic()) {
            startBondingTimer();
        }

         Log.d(TAG, "DFU CHECK: " + peripheral.isNordic());

        if(isNordicDeviceName(peripheral.getBluetoothDevice()) && !peripheral.getName().toLowerCase().contains("dfu") && peripheral.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_NONE) {
            mIsEnableNotificationInProgress = true; //this is for pairing on nordic devices we should not do notification pipe settings till pairing is done
            createBond();

        }

        if(isNordicDeviceName(peripheral.getBluetoothDevice()) && peripheral.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            // Bonded Nordic device: delay service discovery
            try {
                Handler handler = new Handler();
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        discoverServices();
                    }
                };
                // Discovery on a bonded Nordic device starts 1.6 s after connecting; if posting
                // fails it starts at once.
                handler.postDelayed(run, 1600L);
            } catch (Exception e) {
                Log.d(TAG, "Exception in 1600 milisec delay service discovery", e);
                discoverServices();
            }

        } else {

            discoverServices();

        }
    }

    /**
     * Asks for CONNECTION_PRIORITY_LOW_POWER on Lollipop and later, where
     * requestConnectionPriority exists.
     */
    @SuppressLint("NewApi")
    private void setConnectionParam() {

        if (DevInfo.isLollipopOrAbove()) {
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
        }

    }

    /**
     * Starts bonding the active peripheral if unbonded: the public createBond from KitKat on,
     * after setPairingConfirmation(false) whose exceptions are swallowed, or the hidden method by
     * reflection before that. Returns whether bonding started.
     */
    @SuppressLint("NewApi")
    private boolean createBond() {
      Log.d(TAG, "createBond()");
        boolean result = false;

        PeripheralAccess peripheralAccess = PeripheralAccess.getInstance(mContext);
        Peripheral peripheral = peripheralAccess.getActivePeripheral();

        if (peripheral != null) {
            BluetoothDevice device = peripheral.getBluetoothDevice();
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    try {
                        device.setPairingConfirmation(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    result = device.createBond();
                } else {
                    result = createBondApi18(device);
                }
            }
        }
        return result;
    }

    /**
     * Reflection on the hidden createBond; any failure gives false.
     */
    private boolean createBondApi18(BluetoothDevice device) {
        try {
            Method createBondMethod = device.getClass().getMethod("createBond");
            if (createBondMethod == null) {
                return false;
            }

            return (Boolean) createBondMethod.invoke(device);
        } catch (final Exception e) {
            Log.w(TAG, "An exception occurred while creating bond", e);
        }

        return false;
    }

    /**
     * Starts discovery only with the adapter on, a GATT present and no DFU; success sets
     * mIsReadDeviceInfoInProgress and starts the setup timer, failure asks for a disconnect.
     */
    private void discoverServices() {
        if (isBluetoothEnabled()) {
            if (mBluetoothGatt != null) {
                if (!mDfuOn) {

                    if (!mBluetoothGatt.discoverServices()) {
                        Log.w(TAG, "Failed to start service discovery");
                        broadcastDisconnect();
                    } else {
                        mIsReadDeviceInfoInProgress = true;
                        startConnSetupTimer();
                    }
                }
            }
        }
    }

    /**
     * Runs on HANDLE_DISCONNECTED. After marking the state and stopping link timers, the first
     * matching case wins: user disconnect, encryption turning off, encryption turning on, unpair,
     * OAD bond removal, forget from system settings, pending reconnect, adapter off, GATT error.
     * Otherwise it retries where auto-connect is unsupported, reports trouble after three failed
     * connections, and restarts the disconnect poll.
     */
    private void handleChangeToDisconnectedState() {
        Peripheral peripheral = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        Log.d(TAG, "handleChangeToDisconnectedState");
        // Set the connection state to disconnected
        setCurrentConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        // Set new Bluetooth Gatt connection for the queue
        mBluetoothQueue.setBluetoothGatt(mBluetoothGatt);

        stopHeartbeatTimer();
        stopConnSetupTimer();
        stopBondingTimer();
        stopGattAclSyncTimer();
        stopReadDeviceAddressTimer();
        stopSecondConnectionTimer();
        mIsFMPRunning = false;

        mWatchInOADMode = false;
        mIsSecondAddTry = false;
        mConnectionIsOnGo = false;
        Log.d(TAG, "mUserDisconnected? "+mUserDisconnected);
        // Don't try to reconnect when user wants to disconnect
		if(mUserDisconnected){
			// Reset
			mUserDisconnected = false;
            closeGatt();
            clearLastConnectedDevice();
            return;
        } else if (mEncryptionState == EncryptionState.ENCRYPTION_OFF_PENDING_CDP_SENT) {
            Log.d(TAG, "Encryption ON -> OFF process");

            if (null != mBluetoothGatt && !isAutoConnectSupported()) {
                // If a bond removal starts, the reconnect waits for its BOND_NONE, which the bond
                // receiver handles by reconnecting while OFF_PENDING_CDP_SENT.
                if(!removeBond(peripheral)){
                    mBluetoothGatt.connect();
                }
            }

            else {
                closeGatt();
                if(!removeBond(peripheral)){
                    connect();
                }
            }
            return;
        } else if (mEncryptionState == EncryptionState.ENCRYPTION_ON_PENDING_CDP_SENT) {
                Log.d(TAG, "Encryption OFF -> ON process");
                // Encryption turning on needs no reconnect here; the state simply becomes
                // ON_ACTIVE.
                mEncryptionState = EncryptionState.ENCRYPTION_ON_ACTIVE;
                broadcastEnryptionChange();
                return;
            } else  if (mUnpairPending) {
            // Unpair process
            Log.d(TAG, "Forget process ");
            mUnpairPending = false;
            connectionAttempt = 0;
            mIsForgetProcess = false;
                closeGatt();
                if (!removeAssociated(peripheral)) {
                    removeBond(peripheral);
                }
                // Read before clearLastConnectedDevice, because isNordicDeviceConnected looks at
                // the active peripheral that is about to be cleared.
                boolean wasNordicDeviceConnected = isNordicDeviceConnected();
                clearLastConnectedDevice();
                deviceDiscovered=false;
                deviceConnCall = 0;
                // Non-Nordic devices then scan for a stored, bonded device to reconnect to.
                if(isDisconnected()&& !wasNordicDeviceConnected){
                    connectTry();
                }

                stopDisconnectPollTimer();
                stopSecondConnectionTimer();
            return;

        } else if (mOadRemoveBondPending) {
            // OAD process
            Log.d(TAG, "In OAD mode -> remove bond");
            mOadRemoveBondPending = false;
            connectionAttempt = 0;

            // An ASSOCIATED peripheral is downgraded and reconnected at once; otherwise its bond
            // is removed and the reconnect waits for BOND_NONE, which reconnects in service mode.
            if (null != mBluetoothGatt && !isAutoConnectSupported()) {
                if(!removeAssociated(peripheral)){
                    removeBond(peripheral);
                }else {
                    mBluetoothGatt.connect();
                }
            }

            else {
                closeGatt();
                if(!removeAssociated(peripheral)){
                    removeBond(peripheral);
                }else {
                    connect();
                }
            }
            return;
        } else if (mClearLastDeviceAfterForgetPending) {
            // This is triggered from the Android settings application
            Log.d(TAG, "Remove bond from setting app process");
            mClearLastDeviceAfterForgetPending = false;
                closeGatt();
                clearLastConnectedDevice();
            return;
        } else if (null != mBluetoothAdapter && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON
                && null != peripheral && mReconnectPending) {
            // Reconnect after disconnect request
            Log.d(TAG, "Reconnect after disconnect process");
                // Reconnect after a requested disconnect, preferring a peripheral queued by
                // connect(Peripheral).
                closeGatt();
            mReconnectPending = false;
            
            if (mNewPeripheral != null) {
                connect(mNewPeripheral);
                mNewPeripheral = null;
            } else {
                connect();
            }
            return;
        }
        // Close gatt when Bluetooth has been turned off
        else if (null != mBluetoothAdapter && mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            Log.d(TAG, "Bluetooth has been turned off -> close gatt");
            closeGatt();
            return;
        }

        else if (mGattErrorReceived) {
            // A GATT error already decided not to reconnect; the counters reset for the next
            // connection.
            Log.d(TAG, "Gatt error has been received, return");
            mGattErrorReceived = false;
            mGattErrorCounter = 0;
            return;
        }
        // If this device does not support auto reconnect, force a reconnect.
        else if (null != mBluetoothGatt && !isAutoConnectSupported()) {
            Log.d(TAG, "Automatic reconnect not supported -> force reconnect");
                mBluetoothGatt.connect();
        }
        if (null != mBluetoothGatt) {
            // This is a system resolved reconnect.
            Log.d(TAG, "Trying to connect with other associated/paired device");
        }

        // Three or more failed connections outside OAD report CONNECTION_TROUBLE and disconnect an
        // unbonded peripheral; the count restarts either way.
        if (connectionAttempt > 2 && !mInServiceMode && !mWatchInOADMode) {
            Log.d(TAG, "Attempts crossed limit.");
            connectionAttempt = 0;
            stopConnectionCheckTimer();
            if (PeripheralAccess.getInstance(mContext).getActivePeripheral() != null) {
                if (PeripheralAccess.getInstance(mContext).getActivePeripheral().getBondState() == Peripheral.BondState.NOT_BONDED) {
                    mIcdServiceCallbacks.onOverConnectionAttempts(CDEnums.CDConnectionTrouble.CONNECTION_TROUBLE);
                    if (mBluetoothGatt != null)
                        mBluetoothGatt.disconnect();

                    mReconnectPending = false;
                    setCurrentConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        }

        Log.d(TAG, "mDfuOn? " + mDfuOn);
        if (mDfuOn) {
            stopDisconnectPollTimer();
            stopSecondConnectionTimer();
            return;
        }

        // With an active peripheral, the poll timer forces a reconnect if nothing else connects
        // first.
        if (PeripheralAccess.getInstance(mContext).getActivePeripheral() != null) {
            CONNECT_TIMEOUT = 10000 + CDServicePreferences.getInstance(mContext).getInt(CDServicePreferences.PrefKey.IDLE_SCAN_TIMEOUT);
            startDisconnectPollTimer(CONNECT_TIMEOUT);
        }
    }

    /**
     * Disconnects, then closes to release the GATT client; exceptions are logged and the reference
     * is always nulled, so callers must set a new GATT on the queue.
     */
    private void closeGatt() {
        Log.d(TAG, "Closing gatt");
        try {
            if (null != mBluetoothGatt) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Closing gatt error", e);
        }
        mBluetoothGatt = null;
    }


    public void giveOadReconnectFail() {
        oadReconnectFail = false;
        stopOADReconnectionAttempt();
        mIcdServiceCallbacks.onOverConnectionAttempts(CDEnums.CDConnectionTrouble.OAD_RECONNECTION_FAILED);
    }


    /**
     * The first error disconnects and reconnects. The second in a row removes a Nordic device's
     * bond, disconnects, sets mGattErrorReceived so the disconnection is not retried, and reports
     * GATT_BUSY_ERROR; the counter goes 0 to 1, then 1 to 2 and back to 0.
     */
    public void gattBusyError() {
        Log.d(TAG, "gattBusyError()");
        mGattErrorCounter++;
        mConnectionIsOnGo = false;
        stopConnSetupTimer();
        stopDisconnectPollTimer();
        stopSecondConnectionTimer();
        stopReadDeviceAddressTimer();
        if(mGattErrorCounter > 1) {
            if (mBluetoothGatt != null) {
                Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
                if (p != null && isNordicDeviceConnected()) {
                    removeBond(p);
                }
                mBluetoothGatt.disconnect();
            }
            mReconnectPending =false;
            mGattErrorReceived = true;
            mGattErrorCounter = 0;
            setCurrentConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            mIcdServiceCallbacks.onOverConnectionAttempts(CDEnums.CDConnectionTrouble.GATT_BUSY_ERROR);
        }else {
            disconnectAndReconnect();
        }
    }


    /**
     * Sets the state field without broadcasting. An unbonded or unknown device is disconnected and
     * connected again right away; a bonded one has its bond removed and is disconnected with
     * mGattErrorReceived left set, so the disconnection handler does not reconnect. With no GATT
     * it just connects.
     */
    public void gattTerminateFromLocalError(){
        Log.d(TAG, "gattTerminateFromLocalError()");
        currentConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        mGattErrorCounter ++;
        mConnectionIsOnGo = false;
        stopConnSetupTimer();
        stopDisconnectPollTimer();
        stopSecondConnectionTimer();
        stopReadDeviceAddressTimer();
        Log.d(TAG, "mBluetoothGatt? "+(mBluetoothGatt != null));
        mGattErrorReceived=true;
        if(mBluetoothGatt != null){
            Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();

            if ( p == null || p.getBluetoothDevice().getBondState() ==BluetoothDevice.BOND_NONE ) {
                mGattErrorReceived =false;
            }else{
                removeBond(p);
            }
            mBluetoothGatt.disconnect();
            if(!mGattErrorReceived){
                connect();
            }

        }else{
            connect();
        }
        mReconnectPending = false;
    }



    /**
     * Abandons an attempt in progress: forgets the active peripheral when there is one, else
     * closes the GATT and stops the timers.
     */
    public void cancelOngoingConnection(){
        Log.d(TAG, "cancelOngoingConnection()");
        mConnectionIsOnGo = false;
        setCurrentConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        stopReadDeviceAddressTimer();
        Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        if(p!=null){
            forgetIfDisconnected(p);
        }else {
            closeGatt();
            clearLastConnectedDevice();
            stopDisconnectPollTimer();
            stopSecondConnectionTimer();
            stopConnSetupTimer();
            stopReadDeviceAddressTimer();
        }
    }


    public void stopFindMyPhone() {
        mIcdServiceCallbacks.onStopFindMyPhone();
    }

    /**
     * One-byte stop command, only while configured and outside service mode.
     */
    private void sendStopFindMyPhone() {
        if (!mInServiceMode && isConnected()) {
            Log.d(TAG,"Stop Find My Phone");
            byte value[] = new byte[1];
            value[0] = (byte) 0XC4;
            mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
                    mCdpCharacteristic, value, null));
        }
    }

    /**
     * Stops find-my-phone on both sides, watch command and app callback, and only when it is
     * running.
     */
    public void stopFMPFromApp() {
        Log.d(TAG,"FMPRunning?="+mIsFMPRunning);
        if(mIsFMPRunning) {
            mIsFMPRunning = false;
            sendStopFindMyPhone();
            stopFindMyPhone();
        }
    }

    /**
     * Removes the system bond through the hidden BluetoothDevice.removeBond. Returns false without
     * a device or bond; otherwise it records mRemoveBondPending and returns true after the
     * attempt, whether or not invoke threw. The result arrives as a bond-state broadcast.
     */
    private boolean removeBond(Peripheral peripheral) {
        Log.d(TAG, "removeBond()");
        BluetoothDevice device = peripheral.getBluetoothDevice();
        if (null == device) {
            return false;
        }

        int bondState = device.getBondState();
        // Skip if the device is already unbonded
        if (bondState == BluetoothDevice.BOND_NONE) {
            return false;
        }

        mRemoveBondPending = peripheral;
        Log.d(TAG, String.format("Remove bond for device: %s", device.getAddress()));
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return true;
    }


    /**
     * Association lives only in app storage: an ASSOCIATED peripheral just returns to NOT_BONDED.
     * False for any other state, so callers fall back to removeBond.
     */
    private boolean removeAssociated(Peripheral peripheral) {
        Log.d(TAG, String.format("Remove associated device: %s", peripheral.getAddress()));
        PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        if (peripheral.getBondState() == Peripheral.BondState.ASSOCIATED) {
            peripheral.setBondState(Peripheral.BondState.NOT_BONDED);
            pAccess.updatePeripheral(peripheral);
            return true;
        }
        return false;
    }

    /**
     * Calls the hidden BluetoothGatt.refresh by reflection to drop the cached service table; false
     * if it is missing or throws.
     */
    private boolean refreshDeviceCache(){
        Log.d(TAG,"Refresh device so we can do a new service discovery");
        mHasRefreshedDevice = true;
        try {
            Method refreshMethod = mBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (refreshMethod != null) {
                return (Boolean) refreshMethod.invoke(mBluetoothGatt);
            }
        }
        catch (Exception e) {
            Log.e(TAG,"An exception occured while refreshing device");
        }
        return false;
    }


    /**
     * Starts the connection check only when there is an active peripheral.
     */
    public void checkActivePeripheral(){
        if(PeripheralAccess.getInstance(mContext).getActivePeripheral() != null) {
            startConnectionCheckTimer();
        }
    }

    /**
     * Reports CONNECTION_TIMEOUT when an active peripheral exists, the link is not configured, no
     * connection happened since the last reset (connectionAttempt 0) and no OAD runs.
     */
    private void checkConnectionState(){

        if(PeripheralAccess.getInstance(mContext).getActivePeripheral() != null) {
            if ((!isConnected()) && connectionAttempt == 0 && (!mInServiceMode && !mWatchInOADMode)) {
                mIcdServiceCallbacks.onOverConnectionAttempts(CDEnums.CDConnectionTrouble.CONNECTION_TIMEOUT);
            }
        }
    }

    public void printBondedDevices(){
        Log.d(TAG, "bonded devices: " + mBluetoothAdapter.getBondedDevices().toString());
    }

    /**
     * Scan results are ignored; scanForTime's delayed runnable does the reconnecting.
     */
    private BluetoothAdapter.LeScanCallback mXiaomiLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        }
    };

    /**
     * Fallback for a connect waiting on a bond removal: while the forget is still marked running
     * it is abandoned and the pending peripheral connected. The bond receiver removes this
     * runnable when the removal completes first.
     */
    final Runnable mRemoveBondRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsForgetProcess && mPendingConnect != null && mNewConnectProcess ) {
                mIsForgetProcess =false;
                connect(mPendingConnect);
            }
        }
    };

    /**
     * Returns [normal address, DFU address] for an active peripheral whose name has a Nordic
     * marker, the DFU address being one above. A name without the DFU marker means the stored
     * address is the normal one; with it, the stored one is the DFU address. Null with no
     * peripheral, no marker or a parse failure.
     */
    private String[] getPossibleAddress() {
        PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        Peripheral p = pAccess.getActivePeripheral();
        if (p != null) {
            if ((p.getName().toLowerCase().contains("vroom") || p.getName().toLowerCase().contains("carfit")) && !p.getName().toLowerCase().contains("dfu"))  {
                String oldAdd = p.getAddress();

                if(oldAdd != null) {
                    try {
                        String add = oldAdd.replaceAll(":", "");
                        Long val = Long.parseLong(add, 16);
                        val = val + 1;
                        String hexString = Long.toHexString(val);
                        Log.d(TAG,"hexString : "+hexString);
                        hexString = hexString.toUpperCase();
                        // keep leading zeros of the 6-byte address
                        hexString = String.format("%12s", hexString).replace(' ', '0');
                        // A colon goes after each pair except the last, so 0A0B0C gives 0A:0B:0C.
                        String newAdd = hexString.replaceAll("(..)(?!$)", "$1:");
                        return new String[]{oldAdd, newAdd};
                    }catch (Exception e){
                        Log.e(TAG,"Error in converting add",e);
                        return null;
                    }
                }

            }else if ((p.getName().toLowerCase().contains("vroom") || p.getName().toLowerCase().contains("carfit")) && p.getName().toLowerCase().contains("dfu")) {

                String oldAdd = p.getAddress();
                if (oldAdd!= null) {
                    try {
                        String add = oldAdd.replaceAll(":", "");
                        Long val = Long.parseLong(add, 16);
                        val = val - 1;
                        String hexString = Long.toHexString(val);
                        Log.d(TAG,"hexString : "+hexString);
                        hexString = hexString.toUpperCase();
                        // keep leading zeros of the 6-byte address
                        hexString = String.format("%12s", hexString).replace(' ', '0');
                        String newAdd = hexString.replaceAll("(..)(?!$)", "$1:");
                        return new String[]{newAdd, oldAdd};
                    }catch (Exception e){
                        Log.e(TAG,"Error in converting add",e);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans for scanPeriod ms with the callback picked by length, then starts the delayed
     * connection and connection check; they are scheduled even if the scan fails to start.
     */
    private void scanForTime(int scanPeriod) {
        BluetoothAdapter.LeScanCallback scanCallback;
        if (scanPeriod == SCAN_FOR_CONNECT){
            scanCallback = mGetDeviceLeScanCallback;
        }else {
            scanCallback = mXiaomiLeScanCallback;
        }
        stopLeScan(scanCallback);

        Handler mHandler = new Handler();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopLeScan(scanCallback);
                startDelayedConnectionTimer();
                startConnectionCheckTimer();
            }
        }, scanPeriod);
        startLeScan(scanCallback);
    }

    /**
     * Ends a disconnect scan at its time limit without connecting.
     */
    final Runnable mDisconnectScanRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "currentConnectionState? " + currentConnectionState + " ,mConnectionIsOnGo? " + mConnectionIsOnGo);
            stopLeScan(mLeScanForDisconnectCallback);
        }
    };

    /**
     * Scans up to scanPeriod ms with mLeScanForDisconnectCallback, which connects as soon as the
     * device shows up.
     */
    public void scanOnDisconnect(int scanPeriod){
        Log.d(TAG,"scanOnDisconnect()");
        stopLeScan(mLeScanForDisconnectCallback);
        mDisconnectScanHandler.postDelayed(mDisconnectScanRunnable,scanPeriod);
        startLeScan(mLeScanForDisconnectCallback);
    }

    /**
     * Searches both possible addresses; nothing happens when getPossibleAddress returns null.
     */
    public void scanForSearch(int scanPeriod){
        Log.d(TAG,"scanForSearch()");
        Log.d(TAG,"getPossibleAddress? " + getPossibleAddress());
        if(getPossibleAddress() != null) {
            stopLeScan(mLeScanSearchCallback);
            mSearchScanHandler.postDelayed(mSearchScanRunnable,scanPeriod);
            startLeScan(mLeScanSearchCallback);
        }
    }

    /**
     * At the time limit a still-disconnected Nordic device with no attempt running falls back to
     * the delayed connection.
     */
    final Runnable mSearchScanRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "currentConnectionState? " + currentConnectionState + " mDfuOn? " + mDfuOn + " mConnectionIsOnGo? " + mConnectionIsOnGo);
            stopLeScan(mLeScanSearchCallback);
            if (isBluetoothEnabled() && isNordicDeviceConnected()
                    && currentConnectionState == BluetoothProfile.STATE_DISCONNECTED && !mDfuOn && !mConnectionIsOnGo) {
                closeGatt();
                startDelayedConnectionTimer();
            }
        }
    };

    /**
     * Connects to a scanned device only while fully idle (adapter on, disconnected, no attempt, no
     * DFU), through a Peripheral built from it; deviceDiscovered switches connect to short polls.
     */
    private void setAndConnectForDisconnect(BluetoothDevice device){
        if(isBluetoothEnabled() && currentConnectionState == BluetoothProfile.STATE_DISCONNECTED   && !mConnectionIsOnGo && !mDfuOn) {
            mDisconnectScanHandler.removeCallbacks(mDisconnectScanRunnable);

            Peripheral p = new Peripheral(
                    mContext, device.getAddress(), device.getName(), (device.getBondState() == BluetoothDevice.BOND_BONDED) ? Peripheral.BondState.BONDED : Peripheral.BondState.NOT_BONDED);
            p.setBluetoothDevice(device);
            deviceDiscovered = true;
            deviceConnCall = 0;
            connect(p);
        }
    }

    /**
     * Second-address variant: closes any GATT and connects to the scanned device; unlike the
     * disconnect variant it does not require the attempt flag to be clear.
     */
    private void setAndConnect(BluetoothDevice device){
        Log.d(TAG,"setAndConnect()");
        Log.d(TAG,"currentConnectionState? " + currentConnectionState + " mDfuOn? " + mDfuOn + " mConnectionIsOnGo? " + mConnectionIsOnGo);
        if(isBluetoothEnabled() && isNordicDeviceConnected()
                && currentConnectionState == BluetoothProfile.STATE_DISCONNECTED   && !mDfuOn) {
            mSearchScanHandler.removeCallbacks(mSearchScanRunnable);

            closeGatt();
            Peripheral p = new Peripheral(
                    mContext, device.getAddress(), device.getName(), (device.getBondState() == BluetoothDevice.BOND_BONDED) ? Peripheral.BondState.BONDED : Peripheral.BondState.NOT_BONDED);
            p.setBluetoothDevice(device);
            connect(p);
        }
    }

    /**
     * Reports the address and name found by a DFU search, only while the adapter is on.
     */
    private void sendPossibleAddToOad(String address, String name) {
        Log.d(TAG, "sendPossibleAddToOad()");
        if (isBluetoothEnabled()) {
            final Intent intent = new Intent("com.connectedevice.action.POSSIBLE_ADDRESS_RECEIVED");
            intent.putExtra("com.connectedevice.extra.POSSIBLE_ADDRESS", address);
            intent.putExtra("com.connectedevice.extra.POSSIBLE_NAME", name);
            sendBroadcast(intent);
        }
    }

    /**
     * For Nordic devices a hit on either possible address stops the scan and connects; if no
     * addresses can be computed the first result stops the scan and connects the stored device.
     * Other devices count only at the stored address.
     */
    private BluetoothAdapter.LeScanCallback mLeScanForDisconnectCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(TAG, "onLeScan");
            if (isNordicDeviceConnected()) {
                String[] getAdd = getPossibleAddress();
                boolean takeAction = false;
                if (getAdd != null) {
                    if (getAdd[0].equals(device.getAddress())) {
                        stopLeScan(mLeScanForDisconnectCallback);
                        takeAction = true;
                    } else if (getAdd[1].equals(device.getAddress())) {
                        stopLeScan(mLeScanForDisconnectCallback);
                        takeAction = true;
                    }
                } else {
                    final PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
                    final Peripheral p = pAccess.getActivePeripheral();
                    stopLeScan(mLeScanForDisconnectCallback);
                    if (p != null) {
                        setAndConnectForDisconnect(p.getBluetoothDevice());
                    }
                }

                if (takeAction) {
                    setAndConnectForDisconnect(device);
                }
            } else {
                final PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
                final Peripheral p = pAccess.getActivePeripheral();
                if (p != null && p.getAddress().equals(device.getAddress())) {
                    stopLeScan(mLeScanForDisconnectCallback);
                    setAndConnectForDisconnect(device);
                }
            }
        }
    };

    /**
     * Matches results against both possible addresses: outside a second-address try a match is
     * reported for DFU, during one it is connected. Without possible addresses the first result
     * ends the search using the stored peripheral.
     */
    private BluetoothAdapter.LeScanCallback mLeScanSearchCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(TAG, "onLeScan");
            String[] getAdd = getPossibleAddress();
            boolean takeAction = false;
            if (getAdd != null) {
                if (getAdd[0].equals(device.getAddress())) {
                    stopLeScan(mLeScanSearchCallback);
                    takeAction = true;
                } else if (getAdd[1].equals(device.getAddress())) {
                    stopLeScan(mLeScanSearchCallback);
                    takeAction = true;
                }
            } else {
                final PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
                final Peripheral p = pAccess.getActivePeripheral();
                stopLeScan(mLeScanSearchCallback);
                if (p != null) {
                    if (!mIsSecondAddTry) {
                        mSearchScanHandler.removeCallbacks(mSearchScanRunnable);
                        sendPossibleAddToOad(p.getAddress(), p.getName());
                    } else {
                        setAndConnect(p.getBluetoothDevice());
                    }

                }
            }

            if (takeAction) {
                if (!mIsSecondAddTry) {
                    mSearchScanHandler.removeCallbacks(mSearchScanRunnable);
                    sendPossibleAddToOad(device.getAddress(), device.getName());
                } else {
                    setAndConnect(device);
                }
            }
        }
    };

    /**
     * Refreshes the stored active peripheral's BluetoothDevice and name whenever it is seen.
     */
    private BluetoothAdapter.LeScanCallback mGetDeviceLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            final PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
            final Peripheral p = pAccess.getActivePeripheral();
            if (p != null && p.getAddress().equals(device.getAddress())) {
                p.setBluetoothDevice(device);
                p.setName(device.getName());
                pAccess.updatePeripheral(p);
            }
        }
    };


    /**
     * Connects to a scanned device that is known and bonded, then stops the scan
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(TAG, "onLeScan");
            final PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
            final Peripheral p = pAccess.checkPeripheral(device);
            if (p != null && !p.getBondState().equals(Peripheral.BondState.NOT_BONDED)) {
                connect(p.getAddress());
                stopLeScan(mLeScanCallback);
            }
        }
    };

    /**
     * Discovery started; this timer bounds the whole setup and is stopped on DEVICE_INFO_READ, the
     * OAD descriptor write and DEVICE_CONFIGURED.
     */
    private void startConnSetupTimer() {
        stopConnSetupTimer();
        mConnSetupTimer = new ConnectionSetupTimer(this);
    }

    private void stopConnSetupTimer() {
        if (mConnSetupTimer != null) {
            mConnSetupTimer.stopTimer();
            mConnSetupTimer = null;
        }
    }

    private void startReadDeviceAddressTimer() {
        stopReadDeviceAddressTimer();
        mReadDeviceAddressTimer = new ReadDeviceAddressTimer(this);
    }

    private void stopReadDeviceAddressTimer() {
        if (mReadDeviceAddressTimer != null) {
            mReadDeviceAddressTimer.stopTimer();
            mReadDeviceAddressTimer = null;
        }
    }

    private void startHeartbeatTimer() {
        stopHeartbeatTimer();
        mHeartbeatTimer = new HeartbeatTimer(this);
    }

    private void stopHeartbeatTimer() {
        if (mHeartbeatTimer != null) {
            mHeartbeatTimer.stopTimer();
            mHeartbeatTimer = null;
        }
    }

    private void startBondingTimer() {
        stopBondingTimer();
        mBondingTimer = new BondingTimer(this);
    }

    private void stopBondingTimer() {
        if (mBondingTimer != null) {
            mBondingTimer.stopTimer();
            mBondingTimer = null;
        }
    }

    private void startGattAclSyncTimer() {
        stopGattAclSyncTimer();
        mGattAclSyncTimer = new GattAclSyncTimer(this);
    }

    private void stopGattAclSyncTimer() {
        if (mGattAclSyncTimer != null) {
            mGattAclSyncTimer.stopTimer();
            mGattAclSyncTimer = null;
        }
    }

    /**
     * timeoutMs is 10000 after a scan hit, else CONNECT_TIMEOUT.
     */
    private void startDisconnectPollTimer(int timeoutMs) {
        stopDisconnectPollTimer();
        Log.d(TAG, "startDisconnectPollTimer()");
        mDisconnectPollTimer = new DisconnectPollTimer(this, timeoutMs);
    }

    private void stopDisconnectPollTimer() {
        if (mDisconnectPollTimer != null) {
            mDisconnectPollTimer.stopTimer();
            mDisconnectPollTimer = null;
        }
    }

    private void startDelayedConnectionTimer() {
        stopDelayedConnectionTimer();
        mDelayedConnectionTimer = new DelayedConnection(this);
    }

    private void stopDelayedConnectionTimer() {
        if (mDelayedConnectionTimer != null) {
            mDelayedConnectionTimer.stopTimer();
            mDelayedConnectionTimer = null;
        }
    }

    private void startConnectionCheckTimer() {
        Log.d(TAG, "Start looking for connection status");
        stopConnectionCheckTimer();
        mConnectionCheckTImer = new ConnectionCheckTimer(this);
    }

    public void stopConnectionCheckTimer() {
        Log.d(TAG, "Stop looking for connection status");
        if (mConnectionCheckTImer != null) {
            mConnectionCheckTImer.stopTimer();
            mConnectionCheckTImer = null;
        }
    }

    public void startOADReconnectionAttempt() {
        stopOADReconnectionAttempt();
        mReconnectCheckTImer = new ReconnAttemptAfterOadFailTimer(this);
    }

    private void stopOADReconnectionAttempt() {
        if (mReconnectCheckTImer != null) {
            mReconnectCheckTImer.stopTimer();
            mReconnectCheckTImer = null;
        }
    }

    public void startSecondConnectionTimer() {
        stopSecondConnectionTimer();
        Log.d(TAG, "startSecondConnectionTimer()");
        mSecondConnectionTimer = new SecondConnectionTimer(this);
    }

    private void stopSecondConnectionTimer() {
        Log.d(TAG, "stopSecondConnectionTimer()");
        if (mSecondConnectionTimer != null) {
            mSecondConnectionTimer.stopTimer();
            mSecondConnectionTimer = null;
        }
    }

    /**
     * Four bytes, where -61 is 0xC3 as a signed byte and the level comes last; this class only
     * sends 0 and 6.
     */
    private void sendEncryptionLevel(byte encryptionLevel) {
        byte[] message = new byte[4];
        message[0] = 2;
        message[1] = -61;
        message[2] = 14;
        message[3] = encryptionLevel;

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, message, null));
    }

    /**
     * Checks the active peripheral's type, not the link: true when it is flagged Nordic or its
     * name has a Nordic marker.
     */
    public boolean isNordicDeviceConnected() {
        final PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        final Peripheral peripheral = pAccess.getActivePeripheral();
        if (peripheral != null) {
            final String name = peripheral.getName();
            if (peripheral.isNordic()) {
                return true;
            }

            if (name != null && (name.toLowerCase().contains("vroom") || name.toLowerCase().contains("carfit"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Never in service mode, always for Nordic devices; otherwise hardware major 2 needs software
     * subminor 51 or above and major 3 needs 40 or above, so major 2 at 50 is unsupported.
     */
    private boolean isEncryptionLevelSupported() {
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        if (deviceInfo == null)
            return false;

        // No encryption during Service Mode
        if (mInServiceMode)
            return false;

        if (isNordicDeviceConnected()) {
            Log.d(TAG, "ND isEncryptionLevelSupported: yes");
            return true;
        }

        // HW_REV_2 needs software subminor revision 51 or later; HW_REV_3 needs 40 or later.
        if (deviceInfo.getHardwareRevision() != null) {
            // HW_REV_2?
            if (deviceInfo.getHardwareRevisionMajor() == 2) {
                if (deviceInfo.getSoftwareRevisionSubminor() >= 51) {
                    Log.d(TAG, "isEncryptionLevelSupported: yes");
                    return true;
                }
            } else if (deviceInfo.getHardwareRevisionMajor() == 3) {
                // HW_REV_3
                if (deviceInfo.getSoftwareRevisionSubminor() >= 40) {
                    Log.d(TAG, "isEncryptionLevelSupported: yes");
                    return true;
                }
            }
        }
        Log.d(TAG, "isEncryptionLevelSupported: no");
        return false;
    }
    /**
     * True for ON_ACTIVE, OFF_PENDING_CDP_NOT_SENT and ON_PENDING_CDP_SENT;
     * handleChangeToConnectedState only starts the bonding timer then.
     */
    private boolean isBondingExpected() {
        switch (mEncryptionState) {
            case ENCRYPTION_OFF_ACTIVE:
            case ENCRYPTION_ON_PENDING_CDP_NOT_SENT:
            case ENCRYPTION_OFF_PENDING_CDP_SENT:
                return false;
            case ENCRYPTION_ON_ACTIVE:
            case ENCRYPTION_OFF_PENDING_CDP_NOT_SENT:
            case ENCRYPTION_ON_PENDING_CDP_SENT:
                return true;
        }
        return false;
    }

    /**
     * Only ACTIVE states are broadcast, as level 0 or 6; pending states log and send nothing.
     */
    private void broadcastEnryptionChange() {
        Intent intent = new Intent("com.connectedevice.action.ENCRYPTION_LEVEL_CHANGED");
        byte level;

        switch (mEncryptionState) {
            case ENCRYPTION_OFF_ACTIVE:
                level = 0;
                break;
            case ENCRYPTION_ON_ACTIVE:
                level = 6;
                break;
            default:
                Log.e(TAG, String.format("broadcastEncryptionChange in wrong state: %s", mEncryptionState));
                return;
        }

        intent.putExtra("com.connectedevice.extra.ENCRYPTION_LEVEL", level);
        sendBroadcast(intent);
    }
    /**
     * False makes the disconnection and bond handlers call BluetoothGatt.connect() on the existing
     * GATT themselves.
     */
    private boolean isAutoConnectSupported() {
        // Nexus 5, Sony, Xiaomi and LG devices do not support auto-connect.
        if (DevInfo.isNexus5() || DevInfo.isSony() || DevInfo.isXiaomi() || DevInfo.isLG())
            return false;
        else
            return true;
    }

    private boolean isAlertOverCDPSupported() {
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        if (deviceInfo == null)
            return false;

        // HW_REV_2 needs software subminor revision 160 or later
        // HW_REV_3 needs software subminor revision 76 or later
        if (deviceInfo.getHardwareRevision() != null) {
            // HW_REV_2?
            if (deviceInfo.getHardwareRevisionMajor() == 2) {
                if (deviceInfo.getSoftwareRevisionSubminor() >= 160)
                    return true;
            } else if (deviceInfo.getHardwareRevisionMajor() == 3) {
                // HW_REV_3
                if (deviceInfo.getSoftwareRevisionSubminor() >= 76)
                    return true;
            }
        }
        return false;
    }

    /**
     * True for a stored address or a name with one of the watch markers, one of them spelled with
     * U+0131; a matching unknown device is stored as NOT_BONDED along the way.
     */
    private boolean isConnecteDevice(BluetoothDevice device) {
        final PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);

        if (pAccess.getPeripheral(device.getAddress()) != null)
            return true;

        final String name = device.getName();
        if (name != null && (name.toLowerCase().contains("cookoo") || name.toLowerCase().contains("cogito") || name.toLowerCase().contains("cog\u0131to"))) {
            pAccess.createPeripheral(new Peripheral(mContext, device.getAddress(), device.getName(), Peripheral.BondState.NOT_BONDED));
            return true;
        }

        return false;
    }

    /**
     * Name check only; a null device or name gives false.
     */
    private boolean isNordicDeviceName(BluetoothDevice device) {
        if (device == null) {
            return false;
        } else {
            final String name = device.getName();
            if (name != null && (name.toLowerCase().contains("vroom") || name.toLowerCase().contains("carfit"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Like isConnecteDevice with the Nordic markers; any stored address counts, and a new match is
     * stored flagged Nordic.
     */
    private boolean isNordicDevice(BluetoothDevice device) {
        final PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);

        if (pAccess.getPeripheral(device.getAddress()) != null) {
            return true;
        }

        final String name = device.getName();
        if (name != null && (name.toLowerCase().contains("vroom") || name.toLowerCase().contains("carfit"))) {
            Peripheral p = new Peripheral(mContext, device.getAddress(), device.getName(), Peripheral.BondState.NOT_BONDED);
            p.setNordic(true);
            pAccess.createPeripheral(p);

            return true;
        }

        return false;
    }

    /**
     * Stores the report rate and sends it to the connected Nordic device.
     */
    public void setCarfitReportRate(int reportRate) {
        Log.d(TAG, "[TEST_REPORT_RATE] Report Rate=> "+reportRate+" Command=> "+AlertCategories.REPORT_FREQ_TO_COMMAND.get(reportRate));
        if (!mInServiceMode && Util.isWatchSupportingActivityMonitor(mContext) && isConnected()) {
            Log.d(TAG, String.format("Set lifestyle configuration, rate: %d", reportRate));

            // The argument is a key of REPORT_FREQ_TO_COMMAND; callers pass CFDataRateResolution
            // ordinals. Unknown keys are rejected before the preference is stored, and the command
            // only goes out while configured, outside service mode, on activity-monitor watches.
            if (!AlertCategories.REPORT_FREQ_TO_COMMAND.containsKey(reportRate)) {
                Log.d(TAG, String.format("Invalid report rate: %d", reportRate));
                return;
            }
            final CDServicePreferences prefs = CDServicePreferences.getInstance(getContext());
            prefs.putInt(CDServicePreferences.PrefKey.CARFIT_REPORT_RATE, reportRate);

            byte[] message = new byte[6];

            message[0] = 2;
            message[1] = -61;
            message[2] = 11;
            message[3] = AlertCategories.REPORT_FREQ_TO_COMMAND.get(reportRate).byteValue();
            message[4] = (byte) 0;
            message[5] = (byte) 0;

            mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, message, null));
        }
    }

    /**
     * Refused while carfit logging runs. On a straight road HIGH picks 200 HP only with a speed
     * log on and LOW picks 50 HP only with both off, any other value picks 50 HP; off a straight
     * road it is always 50 HP.
     */
    public void setCarfitDataResolution(CDEnums.CFDataRecordingResolution dataResolution) {
        Log.d(TAG, "setCarfitDataResolution " + dataResolution);
        if (getCarfitLogging()) {
            Log.d(TAG, "Logging is enabled, do not change data resolution now");
            return;
        }
        if (isStraightRoad) {
            switch (dataResolution) {
                case HIGH_RESOLUTION:
                    if (isSpeedLoggingEnable || isSpeedAccLoggingEnable) {
                        setCarfitReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_200_HP.ordinal());
                        mServiceModel.reportCFDataResolutionChange(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_200_HP);
                    }
                    break;
                case LOW_RESOLUTION:
                    if (!isSpeedAccLoggingEnable && !isSpeedLoggingEnable) {
                        setCarfitReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_50_HP.ordinal());
                        mServiceModel.reportCFDataResolutionChange(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_50_HP);
                    }
                    break;
                default:
                    setCarfitReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_50_HP.ordinal());
                    mServiceModel.reportCFDataResolutionChange(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_50_HP);
                    break;
            }
        } else {
            setCarfitReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_50_HP.ordinal());
            mServiceModel.reportCFDataResolutionChange(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_50_HP);
        }
    }

    /**
     * Restarts the heartbeat timer, stores the report on one AsyncTask and processes it on
     * another; execute uses AsyncTask's shared serial executor, so the tasks run one after
     * another.
     */
    public void writeLifestyleReport(LifestyleReport lifestyleReport) {
        resetHearBeatTimer();
        writeLifestyleReportInDB(lifestyleReport);
        new LifestyleReportTask().execute(lifestyleReport);
    }

    /**
     * Deviation sizes change under mSampleBufferLock and every average starts over; threshold
     * changes reload thresholds for the current resolution; a new FFT length discards partial
     * windows.
     */
    public void setCarfitSampleRate(CDEnums.CFSdevValues value, int number) {
        Log.d(TAG, "setCarfitSampleRate()");
        final CDServicePreferences prefs = CDServicePreferences.getInstance(getContext());
        switch (value) {
            case SDEV_Y_SAMPLE:
                prefs.putInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Y_SAMPLES, number);
                synchronized (mSampleBufferLock) {
                    SDEV_Y_SAMPLE_CNT = number;
                    isClearingBuffers = true;
                    clearSampleBufferValues();
                }
                break;
            case SDEV_Z_SAMPLE:
                prefs.putInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Z_SAMPLES, number);
                synchronized (mSampleBufferLock) {
                    SDEV_Z_SAMPLE_CNT = number;
                    isClearingBuffers = true;
                    clearSampleBufferValues();
                }
                break;
            case SDEV_Y_THRESOLD:
                prefs.putInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Y_THRESHOLD, number);
                setThresholds(isHighResolutionData(currDataRateResolution));
                break;
            case SDEV_Z_THRESOLD:
                prefs.putInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Z_THRESHOLD, number);
                setThresholds(isHighResolutionData(currDataRateResolution));
                break;
            case FFT_SAMPLE:
                NO_OF_SAMPLES = number;
                clearFFTValues();
                prefs.putInt(CDServicePreferences.PrefKey.CARFIT_FFT_SAMPLE, number);
                isClearingFFTValues = false;
                break;
            default:
                Log.d(TAG, "Invalid...");
                break;
        }
    }
	/**
	 * Rebuilds every ring buffer at the current sizes and zeroes the running sums, so averages and
	 * deviations need full windows again; setCarfitSampleRate calls it under mSampleBufferLock.
	 */
	public void clearSampleBufferValues() {
		reportCountX = 0;
		reportCountY = 0;
		reportCountZ = 0;

		sdevIdxX = 0;
		sdevIdxY = 0;
		sdevIdxZ = 0;

		isValidX = false;
		isValidY = false;
		isValidZ = false;

		rawBufferXValid = false;
		rawBufferYValid = false;
		rawBufferZValid = false;

		sdevBufferXValid = false;
		sdevBufferYValid = false;
		sdevBufferZValid = false;

		rawBufferX = new int[AVG_X_SAMPLE_CNT];
		rawBufferY = new int[AVG_Y_SAMPLE_CNT];
		rawBufferZ = new int[AVG_Z_SAMPLE_CNT];

		sdevBufferX = new double[SDEV_X_SAMPLE_CNT];
		sdevBufferY = new double[SDEV_Y_SAMPLE_CNT];
		sdevBufferZ = new double[SDEV_Z_SAMPLE_CNT];

		squareSumSdevX = 0;
		squareSumSdevY = 0;
		squareSumSdevZ = 0;

		sumSdevX = 0;
		sumSdevY = 0;
		sumSdevZ = 0;

		sumX = 0;
		sumY = 0;
		sumZ = 0;

		rollX = 0;
		calibratedRollX = 0;

		movAvgX = 0;
		movAvgY = 0;
		movAvgZ = 0;

		isClearingBuffers = false;
	}

	/**
	 * Loads event thresholds, multiplied by STD_MULTIPLIER_FOR_HP for high-resolution data, and
	 * calibration bounds, divided by it for low-resolution data. With multiplier 4, a stored XMin
	 * of 400 gives 100 at low resolution, and a Y threshold of 20 becomes 80 at high resolution.
	 */
	public void setThresholds(boolean isHighResolution) {
		CDServicePreferences cdPref = CDServicePreferences.getInstance(mContext);
		THRESHOLD_HARD_DRIVING_EVENT = cdPref.getInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Y_THRESHOLD);
		THRESHOLD_ROAD_SHOCK_EVENT = cdPref.getInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Z_THRESHOLD);

		if (isHighResolution) {
			THRESHOLD_HARD_DRIVING_EVENT *= cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
			THRESHOLD_ROAD_SHOCK_EVENT *= cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
		}

		if(mDriveLocationService == null) {
			mDriveLocationService = mServiceModel.getDriveLocationService();
		}
		mDriveLocationService.setThresholdForDrive(isHighResolution);

		XMin = cdPref.getInt(CDServicePreferences.PrefKey.CALIBRATED_X_MIN);
		XMax = cdPref.getInt(CDServicePreferences.PrefKey.CALIBRATED_X_MAX);
		ZMin = cdPref.getInt(CDServicePreferences.PrefKey.CALIBRATED_Z_MIN);
		ZMax = cdPref.getInt(CDServicePreferences.PrefKey.CALIBRATED_Z_MAX);

		GForceX = cdPref.getInt(CDServicePreferences.PrefKey.G_FORCE_X);
		GForceZ = cdPref.getInt(CDServicePreferences.PrefKey.G_FORCE_Z);

		if (!isHighResolution) {
			// Calibration keys are good for high resolution. Below logic calculate equivalent value for low resolution
			XMin = XMin / cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
			XMax = XMax / cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
			ZMin = ZMin / cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
			ZMax = ZMax / cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
			GForceX = GForceX / cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
			GForceZ = GForceZ / cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
		}
	}

	/**
	 * The seven codes -39 to -33 (0xD9 to 0xDF unsigned) count as high resolution.
	 */
	public boolean isHighResolutionData(byte dataResolution) {
		// Raw resolution codes reported for high resolution data
		switch (dataResolution) {
		case -39:
		case -38:
		case -37:
		case -36:
		case -35:
		case -34:
		case -33:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Static so code without a service instance can report a drive start; skipped before any
	 * service is constructed.
	 */
	public static void reportNewDriveStart() {
		if (mServiceModel == null) {
			return;
		}
		mServiceModel.reportCarfitEventReceived(new CarfitEventDetail(CDEnums.CarfitEvent.START_NEW_DRIVE, 0.0));
	}

	public static void reportEndDrive() {
		if (mServiceModel == null) {
			return;
		}
		mServiceModel.reportCarfitEventReceived(new CarfitEventDetail(CDEnums.CarfitEvent.END_CURRENT_DRIVE, 0.0));
	}

	/**
	 * Logging forces 200 HP data, and starting it names a fresh set of timestamped CSV files;
	 * stopping returns to 50 HP and keeps the old names.
	 */
	public void setCarfitLogging(boolean isCarfitLog) {
		Log.d(TAG, "setCarfitLogging()");

		if (isCarfitLog) {
			// Request High resolution data from CF
			setCarfitReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_200_HP.ordinal());
			mServiceModel.reportCFDataResolutionChange(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_200_HP);
		} else {
			// Restore data resolution to normal
			setCarfitReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_50_HP.ordinal());
			mServiceModel.reportCFDataResolutionChange(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_50_HP);
		}

		isCarfitLoggingEnable = isCarfitLog;

		final String vin = vinPrefixString();
		final String filenamePrefix =  (vin == null) ? "" : (vin + "_");

		if (isCarfitLoggingEnable) {
			CARFIT_LOG_FILE_NAME = filenamePrefix + getFileNameTimestampFormatted() + "_CARFIT_DATA_REPORT.csv";
			CARFIT_FFT_X_LOG_FILE_NAME = filenamePrefix + getFileNameTimestampFormatted() + "_CARFIT_FFT_X_REPORT.csv";
			CARFIT_FFT_Y_LOG_FILE_NAME = filenamePrefix + getFileNameTimestampFormatted() + "_CARFIT_FFT_Y_REPORT.csv";
			CARFIT_FFT_Z_LOG_FILE_NAME = filenamePrefix + getFileNameTimestampFormatted() + "_CARFIT_FFT_Z_REPORT.csv";
			CARFIT_FFT_XZ_LOG_FILE_NAME = filenamePrefix + getFileNameTimestampFormatted() + "_CARFIT_FFT_XZ_REPORT.csv";
		}
	}

	/**
	 * Names a new acceleration or deceleration file such as ACC_12MPS_<timestamp>.csv when that
	 * logging is on, and stores the name in preferences.
	 */
	public void updateNameOfCurrentAccelerationFile(CDEnums.CFDriveType driveType, int driveSpeed, boolean isNewFile) {
		Log.d(TAG, "updateNameOfCurrentAccelerationFile, newFile: " + isNewFile);

		if (!isSpeedAccLoggingEnable) {
			return;
		}

		if (isNewFile) {
			final String vin = vinPrefixString();
			final String filenamePrefix =  (vin == null) ? "" : (vin + "_");

			switch (driveType) {
			case ACCELARATION:
				ACC_DACC_SPEED_LOG_FILE_NAME = filenamePrefix + "ACC_" + driveSpeed + "MPS_" + getFileNameTimestampFormatted() + ".csv";
				CDServicePreferences.getInstance(mContext).putString(CDServicePreferences.PrefKey.LAST_SPEED_ACC_DEC_FILE_NAME, ACC_DACC_SPEED_LOG_FILE_NAME);
				break;
			case DEACCELARATION:
				ACC_DACC_SPEED_LOG_FILE_NAME = filenamePrefix + "DEC_" + driveSpeed + "MPS_" + getFileNameTimestampFormatted() + ".csv";
				CDServicePreferences.getInstance(mContext).putString(CDServicePreferences.PrefKey.LAST_SPEED_ACC_DEC_FILE_NAME, ACC_DACC_SPEED_LOG_FILE_NAME);
				break;
			default:
				Log.d(TAG, "invalid drive type: " + driveType);
				break;
			}
			Log.d(TAG, "speed file name set to ACC_DACC_SPEED_LOG_FILE_NAME: " + ACC_DACC_SPEED_LOG_FILE_NAME);
		}
	}

	/**
	 * Leaving a straight road is reported as NOT_A_STRAIGHT_DRIVE.
	 */
	public static void setIsStraightRoad(boolean isStraight) {
		isStraightRoad = isStraight;
		if (isStraightRoad == false) {
			mServiceModel.reportCarfitEventReceived(new CarfitEventDetail(CDEnums.CarfitEvent.NOT_A_STRAIGHT_DRIVE, 0.0));
		}
	}

	public static void setIsSpeedLoggingEnable(boolean isSpeedLog) {
		isSpeedLoggingEnable = isSpeedLog;
	}

	public static void setIsSpeedAccLoggingEnable(boolean isSpeedAccLog) {
		isSpeedAccLoggingEnable = isSpeedAccLog;
	}

	public boolean getCarfitLogging() {
		return isCarfitLoggingEnable;
	}

	public static boolean isStraightRoad() {
		return isStraightRoad;
	}

	public static boolean isSpeedLoggingEnable() {
		return isSpeedLoggingEnable;
	}

	public static boolean isIsSpeedAccLoggingEnable() {
		return isSpeedAccLoggingEnable;
	}

	public int getRoadShockEventVal() {
		return roadShockEventVal;
	}

	public int getHardDrivingEventVal() {
		return hardDrivingEventVal;
	}

	public int getRoadShockCount() {
		return roadShockEventCount;
	}

	public int getHardDrivingCount() {
		return hardDrivingEventCount;
	}

	/**
	 * Calibrated roll once calibration has been saved, raw roll before.
	 */
	public double getCurrentRoll() {
		CDServicePreferences cdPref = CDServicePreferences.getInstance(mContext);
		if (cdPref.getBoolean(CDServicePreferences.PrefKey.IS_CALIBRATION_DONE)) {
			return calibratedRollX;
		} else {
			return rollX;
		}
	}

	/**
	 * Snapshot of current and average rolls, labelled by whether the road is straight.
	 */
	public CarfitEventDetail getRollAnglesOfCurrentDrive() {
		CDEnums.CarfitEvent driveEvent = CDEnums.CarfitEvent.NOT_A_STRAIGHT_DRIVE;
		if (isStraightRoad)
			driveEvent = CDEnums.CarfitEvent.STRAIGHT_DRIVE;
		return new CarfitEventDetail(driveEvent, rollX, calibratedRollX, getUncalibratedAvgRoll(), getCalibratedAvgRoll());
	}

	/**
	 * Average over straight-road samples; 0 before any.
	 */
	public double getUncalibratedAvgRoll() {
		return (uncalTotalRoll != 0) ? (uncalSumRoll / uncalTotalRoll) : 0;
	}

	public double getCalibratedAvgRoll() {
		return (calTotalRoll != 0) ? (calSumRoll / calTotalRoll) : 0;
	}

	/**
	 * Starts new drive statistics: roll averages and both event counts go back to zero.
	 */
	public void resetRollCalValues() {
		uncalSumRoll = 0;
		uncalTotalRoll = 0;
		calSumRoll = 0;
		calTotalRoll = 0;
		hardDrivingEventCount = 0;
		roadShockEventCount = 0;
	}

	/**
	 * Reflects the step chosen by doCalibration, not the static isCalibrationRunning flag the
	 * report task checks.
	 */
	public boolean isCalibrationRunning() {
		return cfCalibration != CDEnums.CFCalibration.CALIBRATION_NONE;
	}

	/**
	 * Prepares one calibration step: ends any drive in progress, requests 200 HP data, records the
	 * current roll as reference and zeroes the sums. Sampling starts once isCalibrationRunning is
	 * true.
	 */
	public void doCalibration(CDEnums.CFCalibration calibration) {
		isCalibrationCalled = true;

		if(mDriveLocationService == null) {
			mDriveLocationService = mServiceModel.getDriveLocationService();
		}
		mDriveLocationService.endIfDriveStart();
		if (mCalibrationData == null) {
			mCalibrationData = new CalibrationData();
		}

		setCarfitReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_200_HP.ordinal());
		cfCalibration = calibration;
		prevRoll = rollX;
		XSum = 0;
		ZSum = 0;
	}

	/**
	 * Returns to 50 HP only if a step was selected, drops partial data, and keeps the buffered
	 * samples while a calibration file is being written.
	 */
	public void cancelCalibration() {
		if (cfCalibration != CDEnums.CFCalibration.CALIBRATION_NONE) {
			setCarfitReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_50_HP.ordinal());
		}
		cfCalibration = CDEnums.CFCalibration.CALIBRATION_NONE;
		mCalibrationData = null;

		if (isCalibrationRunning) {
			isCalibrationRunning = false;
			isCalibrationCalled = false;
			calibrationSampleCnt = 0;
			prevRoll = 0;
		}
		if (!isWritingCalibrationFile) {
			cfCalibrationDataBufferList.clear();
		}
	}

	/**
	 * Passes the report to the model and appends it to the external-storage CSV.
	 */
	public void writeCarDataReport(CarDataReport carDataReport) {
		if (carDataReport != null) {
			Log.d(TAG, "Cardata Report: " + carDataReport.toString());
			mServiceModel.reportCarDataReportReceived(carDataReport);

			writeCarDataReportInFile(carDataReport);
		}
	}

	/**
	 * On a new file the previous name is saved to preferences before
	 * SPEED_<speed>MPS_<timestamp>.csv replaces it; the speed is truncated, so 12.9 gives 12.
	 */
	public void updateNameOfCurrentSpeedFile(SpeedDirectionCount speedDirectionCount, boolean isNewFile) {
		Log.d(TAG, "updateNameOfCurrentSpeedFile, newFile: " + isNewFile);

		if (!isSpeedLoggingEnable) {
			return;
		}

		if (isNewFile) {
			CDServicePreferences.getInstance(mContext).putString(CDServicePreferences.PrefKey.LAST_SPEED_FILE_NAME, SPEED_LOG_FILE_NAME);
			final String vin = vinPrefixString();
			final String filenamePrefix =  (vin == null) ? "" : (vin + "_");
			SPEED_LOG_FILE_NAME = filenamePrefix + "SPEED_" + (int)speedDirectionCount.getSpeed() + "MPS_" + getFileNameTimestampFormatted() + ".csv";
			Log.d(TAG, "speed file name set to SPEED_LOG_FILE_NAME: " + SPEED_LOG_FILE_NAME);
		}
	}

	public String getNameOfCurrentSpeedFile() {
		return SPEED_LOG_FILE_NAME;
	}

	public void writeGPSLogGFile(boolean isNewFile, GPSLog gpsLog) {
		return;
	}

	/**
	 * Counts log files whose name parses to the given speed; names that do not parse give -1 and
	 * never count.
	 */
	public int getSpeedFilesCount(int speed) {
		int speedFileCount = 0;
		File rootFolder = new File(LOG_DIRECTORY_LOC);
		if (rootFolder.exists()) {
			File[] files = rootFolder.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {

					int fileSpeed = getSpeedFromSpeedFileName(files[i].getName());
					try {
						if (fileSpeed != -1 && speed == fileSpeed)
							speedFileCount++;
					} catch (NumberFormatException numberFormatException) {
						numberFormatException.printStackTrace();
					}
				}
			}
		}
		return speedFileCount;
	}

	/**
	 * Deletes the current speed file on a worker thread.
	 */
	public void deletePrevSpeedFile() {
		Log.d(TAG, "deletePrevSpeedFile()");
		new DeleteFileTask().execute(SPEED_LOG_FILE_NAME);
	}

	public void deleteSpeedAccFile() {
		new DeleteFileTask().execute(ACC_DACC_SPEED_LOG_FILE_NAME);
	}

	/**
	 * Saves the current location with the event value; the other event field is 0.
	 */
	private void saveCarfitEventOnLoc(int hardDriveCount, int roadShockCount) {
		if(mDriveLocationService == null) {
			mDriveLocationService = mServiceModel.getDriveLocationService();
		}
		mDriveLocationService.saveLocationInDb(hardDriveCount, roadShockCount);
	}
	
	/**
	 * Writes the report to each active log only for data at loggingTargetDataRate. A missing file
	 * name returns at once, so later logs are skipped too.
	 */
	private void writeLifestyleReportInFile(LifestyleReport lifestyleReport, ArrayList<ReportCalculations> reportCalculations) {
		if (isCarfitLoggingEnable || isSpeedLoggingEnable || isSpeedAccLoggingEnable) {
			Log.d(TAG, "isCarfitLoggingEnable? " + isCarfitLoggingEnable + ", isSpeedLoggingEnable? " + isSpeedLoggingEnable
					+ ", isSpeedAccLoggingEnable? " + isSpeedAccLoggingEnable 
					+ ", isDataRateLoggingTargetDataRate()? " + isDataRateLoggingTargetDataRate());
			
			File logDirectory = new File(LOG_DIRECTORY_LOC);
			if (!logDirectory.exists()) {
				logDirectory.mkdirs();
			}

			if (isCarfitLoggingEnable && isDataRateLoggingTargetDataRate()) {
				if (CARFIT_LOG_FILE_NAME == null) {
					Log.d(TAG, "CARFIT_LOG_FILE_NAME should not be null.");
					return;
				}
				File file = new File(logDirectory, CARFIT_LOG_FILE_NAME);
				new WriteFileTask().execute(new AsyncReports(file, lifestyleReport, reportCalculations));
			}

			if (isSpeedLoggingEnable && isDataRateLoggingTargetDataRate()) {
				if (SPEED_LOG_FILE_NAME == null) {
					Log.d(TAG, "SPEED_LOG_FILE_NAME should not be null.");
					return;
				}
				File file = new File(logDirectory, SPEED_LOG_FILE_NAME);
				new WriteFileTask().execute(new AsyncReports(file, lifestyleReport, reportCalculations));
			}

			if (isSpeedAccLoggingEnable && isDataRateLoggingTargetDataRate()) {

				if (ACC_DACC_SPEED_LOG_FILE_NAME == null) {
					Log.d(TAG, "ACC_DACC_SPEED_LOG_FILE_NAME should not be null.");
					return;
				}
				File file = new File(logDirectory, ACC_DACC_SPEED_LOG_FILE_NAME);
				new WriteFileTask().execute(new AsyncReports(file, lifestyleReport, reportCalculations));
			}
		}
	}

	/**
	 * Stores the raw report on a worker thread; onPostExecute then forwards it to the model.
	 */
	private void writeLifestyleReportInDB(LifestyleReport lifestyleReport) {

		Log.d(TAG, "writeLifestyleReportInDB()");
		new DumpLIfeStyleReportInDB(mContext).execute(lifestyleReport);
	}

	/**
	 * Appends one magnitude/frequency row to the axis's FFT file, only with carfit logging on and
	 * data at the logging rate.
	 */
	private void writeCarfitFFTReport(CDEnums.CarfitFFT carfitFFT, long timeInMillis, double amplitude, double frequency) {

		if (!isCarfitLoggingEnable && !isSpeedLoggingEnable) return;

		File logDirectory = new File(LOG_DIRECTORY_LOC);

		if (!logDirectory.exists()) {
			logDirectory.mkdirs();
		}

		if (!isCarfitLoggingEnable || !isDataRateLoggingTargetDataRate()) return;

		File file = null;
		String fileHeader = getActivityFileHeaderFFT(carfitFFT);

		switch (carfitFFT) {

			case X:
				file = new File(logDirectory, CARFIT_FFT_X_LOG_FILE_NAME);
				break;

			case Y:
				file = new File(logDirectory, CARFIT_FFT_Y_LOG_FILE_NAME);
				break;

			case Z:
				file = new File(logDirectory, CARFIT_FFT_Z_LOG_FILE_NAME);
				break;

			case XZ:
				file = new File(logDirectory, CARFIT_FFT_XZ_LOG_FILE_NAME);
				break;
		}

		if (file != null && fileHeader != null){
			new WriteFFTReportTask(file, fileHeader, timeInMillis, amplitude, frequency).execute();
		}else {
			Log.d(TAG, "invalid FFT file type.");
		}
	}

	/**
	 * Transforms one window with JTransforms realForward, then for bins 1 to n/2 - 2 takes the
	 * magnitude of the real and imaginary parts at 2k and 2k + 1 and the frequency k * SAMPLE_RATE
	 * / n. With n = 4096 bin 1 is about 0.098 Hz and bin 2046 about 199.8 Hz. Results go to the
	 * model and, when logging, to CSV.
	 */
	private void doFFT(double[] input, long startTime, long endTime, CDEnums.CarfitFFT carfitFFT) {

		if (isClearingFFTValues) return;

		DoubleFFT_1D fftDo = new DoubleFFT_1D(input.length);
		double[] fft = new double[input.length * 2];
		System.arraycopy(input, 0, fft, 0, input.length);
		fftDo.realForward(fft);

		if (input.length % 2 == 0) {
			double[] magnitudeData = new double[input.length / 2 - 1];
			double[] frequencyData = new double[input.length / 2 - 1];

			// Bin 0 (DC component) is left at zero
			for (int k = 0; k < input.length / 2 - 1; k++) {
				if (k != 0) {
					double magnitude = Math.sqrt(fft[2 * k] * fft[2 * k] + fft[2 * k + 1] * fft[2 * k + 1]);
					magnitudeData[k] = magnitude;
					double frequency = k * ((double) SAMPLE_RATE / input.length);
					frequencyData[k] = frequency;
				}
			}

			FFTData fftData = new FFTData(carfitFFT, startTime, endTime, magnitudeData, frequencyData);
			mServiceModel.reportCarfitFFTDataReceived(fftData);

			if (isCarfitLoggingEnable) {
				new FFTTask(carfitFFT).execute(fftData);
			}
		} else {
			Log.d(TAG, "need to implement for odd no. of samples fft");
		}
	}

	/**
	 * Drops partial windows, rebuilds them at the current NO_OF_SAMPLES and leaves
	 * isClearingFFTValues set, so FFT work stays off until the caller clears it.
	 */
	private void clearFFTValues() {

		Log.d(TAG, "Clear FFT Values");

		fftCountX = 0;
		fftCountY = 0;
		fftCountZ = 0;
		fftCountXZ = 0;

		fftValX = new double[NO_OF_SAMPLES];
		fftValY = new double[NO_OF_SAMPLES];
		fftValZ = new double[NO_OF_SAMPLES];
		fftValXZ= new double[NO_OF_SAMPLES];

		fftStartTimeX = 0;
		fftStartTimeY = 0;
		fftStartTimeZ = 0;
		fftStartTimeXZ = 0;

		fftEndTimeX = 0;
		fftEndTimeY = 0;
		fftEndTimeZ = 0;
		fftEndTimeXZ = 0;


		isClearingFFTValues = true;
	}

	private boolean isDataRateLoggingTargetDataRate() {
		return (currDataRateResolution == loggingTargetDataRate);
	}

	/**
	 * Quadrant of a bearing: (0, 90] NE, (90, 180] SE, (180, 270] SW, (270, 360] NW, so 135 gives
	 * SE; exactly 0 means no bearing and gives an empty string.
	 */
	private String decideDirection(float bearing) {
		Log.d(TAG, "decideDirection()");
		String direction = "";
		Log.d(TAG, "bearing=>" + bearing);

		if (bearing == 0) {
			Log.d(TAG, "This location does not have bearing.");
		} else if (bearing > 0 && bearing <= 90) {
			direction = "NE";
		} else if (bearing > 90 && bearing <= 180) {
			direction = "SE";
		} else if (bearing > 180 && bearing <= 270) {
			direction = "SW";
		} else if (bearing > 270 && bearing <= 360) {
			direction = "NW";
		}

		return direction;
	}

	/**
	 * Samples per average for a rate in Hz: 100 gives 2, 200 gives 5, 400 gives 10, anything else
	 * 1.
	 */
	private int getAvgSamplesCount(int dataRate) {
		Log.d(TAG, "getAvgSamplesCount()");
		int avgSamplesCount = 1;

		switch (dataRate) {
			case 0:
				avgSamplesCount = 1;
				break;

			case 1:
				avgSamplesCount = 1;
				break;

			case 10:
				avgSamplesCount = 1;
				break;

			case 25:
				avgSamplesCount = 1;
				break;

			case 50:
				avgSamplesCount = 1;
				break;

			case 100:
				avgSamplesCount = 2;
				break;

			case 200:
				avgSamplesCount = 5;
				break;

			case 400:
				avgSamplesCount = 10;
				break;

			default:
				avgSamplesCount = 1;
				Log.d(TAG, "Invalid frequency=>" + dataRate);
				break;
		}

		return avgSamplesCount;
	}

	/**
	 * Drops the buffered reports of the step that just failed, keeping earlier steps.
	 */
	private void clearCalibrationDataBuffers() {

		Log.d(TAG, "[CALIBRATION]=>clearCalibrartionDataBuffers()");

		if (cfCalibrationDataBufferList != null && cfCalibrationDataBufferList.size() > 0) {

			Iterator<CFCalibrationDataBuffer> iterator = cfCalibrationDataBufferList.iterator();

			while (iterator.hasNext()) {
				CFCalibrationDataBuffer calibrationBuffer = iterator.next();
				if (calibrationBuffer.getCfCalibration() == cfCalibration) {
					Log.d(TAG, "[CALIBRATION]=>" + cfCalibration + " data removed.'");
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Writes all buffered calibration reports into one new timestamped CSV, one write task per
	 * report, then empties the buffer.
	 */
	private void storeCalibrationData() {
		Log.d(TAG, "[CALIBRATION]storeCalibrationData()");

		if (cfCalibrationDataBufferList == null || cfCalibrationDataBufferList.size() <= 0) return;

		File logDirectory = new File(LOG_DIRECTORY_LOC);
		if (!logDirectory.exists()) {
			logDirectory.mkdirs();
		}

		String vinPrefix = ((vinPrefixString() == null) ? "" : vinPrefixString() + "_");
		CALIBRATION_LOG_FILE_NAME =  vinPrefix + "Calibration_" + getFileNameTimestampFormatted() + ".csv";
		File file = new File(logDirectory, CALIBRATION_LOG_FILE_NAME);

		for(CFCalibrationDataBuffer calibrationBuffer: cfCalibrationDataBufferList) {

			AsyncReportsCalibrate asyncReportsCalibrate = new AsyncReportsCalibrate(
					file,
					calibrationBuffer.getLifestyleReport(),
					calibrationBuffer.getReportCal(),
					calibrationBuffer.getCfCalibration());

			new WriteCalibrateFileTask().execute(asyncReportsCalibrate);

		}

		cfCalibrationDataBufferList.clear();

	}

	private int getSpeedFromSpeedFileName(String filename) {

		int speed = -1; // Invalid Speed

		// Check file name structure
		if (filename != null &&
				filename.contains("MPS_")
				&& filename.contains("SPEED")
				&& filename.contains(".csv")) {

			try {
				// Speed is the second "_"-separated part, before its "M" suffix
				String[] data = filename.split("_");

				// SPEED_12MPS_<timestamp>.csv splits into SPEED, 12MPS and the rest, and the part
				// before M gives 12; the empty prefix keeps the speed in the second part.
				String strSpeed = data[1];
				int indexOfSuffix = strSpeed.indexOf("M");
				speed = Integer.parseInt(strSpeed.substring(0, indexOfSuffix));

			} catch (Exception ex) {
				speed = -1;
				Log.d(TAG, "Not valid file...");
			}

			return speed;

		}

		return speed;
	}

	private String getActivityFileHeaderForCarDataReport() {
		return "DATE/TIME,REPORT ID,X1,Y1,Z1,MV-X,MV-Y,MV-Z,SD-X,SD-Y,SD-Z,Roll,Pitch,Yaw\n";
	}

	private String getActivityFileHeaderCombined() {
		return "DATE/TIME,REPORT ID,X,Y,Z,ROLL,LAT,LONG,SPEED(m/s),SPEED(mi/h),COURSE,DIRECTION,HARD DRIVING,ROAD SHOCK\n";
	}

	private String getGPSLogHeader() {
		return "DATE/TIME,DRIVE STATUS,LAT,LONG,ACCURACY,SPEED(mph),BEARING,IS STRAIGHT\n";
	}

	private String getCalibrationFileHeaderCombined() {
		return "DATE/TIME,REPORT ID,X,Y,Z,ROLL,CALIBRATION STEP\n";
	}

	private String getActivityFileHeaderFFT(CDEnums.CarfitFFT carfitFFT) {

		String activityFileHeaderFFT = null;

		switch (carfitFFT) {

			case X:
				activityFileHeaderFFT = "DATE/TIME,AMPLITUDE(X),FREQUENCY(X)\n";
				break;

			case Y:
				activityFileHeaderFFT = "DATE/TIME,AMPLITUDE(Y),FREQUENCY(Y)\n";
				break;

			case Z:
				activityFileHeaderFFT = "DATE/TIME,AMPLITUDE(Z),FREQUENCY(Z)\n";
				break;

			case XZ:
				activityFileHeaderFFT = "DATE/TIME,AMPLITUDE(XZ),FREQUENCY(XZ)\n";
				break;

		}

		return activityFileHeaderFFT;
	}

	/**
	 * Local time as yyyy-MM-dd HH:mm:ss.SSS, the first column of every CSV.
	 */
	private String getFormattedTimestamp(long millisSinceEpoch) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millisSinceEpoch);

		return String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),

				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND),
				calendar.get(Calendar.MILLISECOND));
	}

	/**
	 * Appends one row per XYZ sample, all sharing the report time and the latest known location,
	 * after a header for an empty file. Deviation columns are filled only where an event was
	 * counted.
	 */
	private void writeReportInWhichFile(File file, LifestyleReport lifestyleReport, ArrayList<ReportCalculations> reportCalculations) {

		Log.d(TAG, "writeReportInWhichFile, file: " + file.getPath());
		FileWriter fWriter = null;

		Location location = DriveLocationService.getLastLocation();
		if (location == null) {
			location = DriveLocationService.getInstance(mContext, mServiceModel).getLocation();
		}

		String lat = "", lng = "", strBearing = "", direction = "",
				strSdY = "", strSdZ = "";
		float speedMS = 0, speedMiPH = 0;

		// Without a location the position and bearing columns stay empty and speeds are 0.
		if (location != null) {
			lat = Double.toString(location.getLatitude());
			lng = Double.toString(location.getLongitude());
			speedMS = location.getSpeed();
			// m/s to mi/h
			speedMiPH = location.getSpeed() * MS_TO_MPH;
			strBearing = Float.toString(location.getBearing());
			direction = decideDirection(location.getBearing());
		}

		try {
			fWriter = new FileWriter(file, true);

			// The file is opened in append mode first; a new file still reads length 0, so the
			// header is written once.
			if (file.length() == 0) {
				fWriter.append(getActivityFileHeaderCombined());
			}

			List<ReportXYZ> reportXYZList = lifestyleReport.getReportXYZ();

			for (int i = 0, length = reportXYZList.size(); i < length; i++) {
				ReportXYZ reportXYZ = reportXYZList.get(i);
				ReportCalculations reportCal = reportCalculations.get(i);

				if (reportCal.getSdY() != 0) {
					strSdY = String.format("%.2f", reportCal.getSdY());
				} else {
					strSdY = "";
				}

				if (reportCal.getSdZ() != 0) {
					strSdZ = String.format("%.2f", reportCal.getSdZ());
				} else {
					strSdZ = "";
				}

				fWriter.append(String.format("%s,%d,%d,%d,%d,%.2f,%s,%s,%.2f,%.2f,%s,%s,%s,%s\n",
						getFormattedTimestamp(lifestyleReport.getTime()),
						lifestyleReport.getReportId(),
						reportXYZ.getX(),
						reportXYZ.getY(),
						reportXYZ.getZ(),
						reportCal.getRollX(),
						lat, lng,
						speedMS,
						speedMiPH,
						strBearing, direction,
						strSdY, strSdZ));
			}

			fWriter.flush();

			// To finish up we should close the file.
			fWriter.close();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			Util.closeQuietly(fWriter);
		}
	}

	/**
	 * Appends to a fixed CSV at the root of external storage, not in LOG_DIRECTORY_LOC.
	 */
	private void writeCarDataReportInFile(CarDataReport carDataReport) {

		FileWriter fWriter = null;
		String vinPrefix = ((vinPrefixString() == null) ? "" : vinPrefixString() + "_");
		String LOG_FILE_NAME = vinPrefix + "CARFIT_DATA_REPORT.csv";
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), LOG_FILE_NAME);

		Log.d(TAG, "writeCarDataReportInFile, file: " + file.getPath());

		try {
			fWriter = new FileWriter(file, true);

			if (file.length() == 0) {
				fWriter.append(getActivityFileHeaderForCarDataReport());
			}

			// "DATE/TIME,REPORT ID,X1,Y1,Z1,MV-X,MV-Y,MV-Z,SD-X,SD-Y,SD-Z,Roll,Pitch,Yaw\n"
			fWriter.append(String.format("%s,%d,%d,%d,%d,%d,%d,%d,%.2f,%.2f,%.2f,%.2f,%d,%d\n",
					getFormattedTimestamp(carDataReport.getTime()),
					carDataReport.getReportId(),
					carDataReport.getX(),
					carDataReport.getY(),
					carDataReport.getZ(),
					carDataReport.getMvX(),
					carDataReport.getMvY(),
					carDataReport.getMvZ(),
					carDataReport.getSdX(),
					carDataReport.getSdY(),
					carDataReport.getSdZ(),
					carDataReport.getRoll(),
					carDataReport.getPitch(),
					carDataReport.getYaw()));

			fWriter.flush();

			// To finish up we should close the file.
			fWriter.close();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			Util.closeQuietly(fWriter);
		}
	}

	/**
	 * The time column is empty for rows with time 0; FFTTask passes times only for the first and
	 * last bins.
	 */
	private void writeFFTReportInFile(File file, String fileHeader, long timeInMillis, double amplitude, double frequency) {

		Log.d(TAG, "writeFFTReportInFile(), file: " + file.getPath());
		FileWriter fWriter = null;

		try {
			fWriter = new FileWriter(file, true);

			if (file.length() == 0) {
				fWriter.append(fileHeader);
			}

			// DATE/TIME,AMPLITUDE,FREQUENCY
			fWriter.append(String.format("%s,%.3f,%.3f\n",
					((timeInMillis != 0) ? getFormattedTimestamp(timeInMillis) : ""),
					amplitude,
					frequency));

			fWriter.flush();

			// To finish up we should close the file.
			fWriter.close();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			Util.closeQuietly(fWriter);
		}
	}

	/**
	 * Appends one GPS row to the named file in the log directory, creating the directory if
	 * needed.
	 */
	private void writeGPSLogs(String fileName, GPSLog gpsLogs) {

		File logDirectory = new File(LOG_DIRECTORY_LOC);

		if (!logDirectory.exists()) {
			logDirectory.mkdirs();
		}

		File file = new File(logDirectory, fileName);

		Log.d(TAG, "writeGPSLogs, file: " + file.getPath());
		FileWriter fWriter = null;

		try {
			fWriter = new FileWriter(file, true);

			if (file.length() == 0) {
				fWriter.append(getGPSLogHeader());
			}

			fWriter.append(String.format("%s,%s,%s,%s,%s,%s,%s,%s\n",
					getFormattedTimestamp(gpsLogs.getTime()),
					gpsLogs.getDriveStatus(),
					gpsLogs.getLat(),
					gpsLogs.getLng(),
					gpsLogs.getAccuracy(),
					gpsLogs.getSpeed(),
					gpsLogs.getBearing(),
					gpsLogs.getIsStraight()));

			fWriter.flush();

			// To finish up we should close the file.
			fWriter.close();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			Util.closeQuietly(fWriter);
		}
	}

	/**
	 * One row per XYZ sample with its roll and step; the roll comes from the ReportCalculations at
	 * the same index.
	 */
	private void writeCalibrationFile(
			File file,
			LifestyleReport lifestyleReport,
			ArrayList<ReportCalculations> reportCalculations, CDEnums.CFCalibration cfCalibrationVal) {

		FileWriter fWriter = null;

		try {

			Log.d(TAG, "writeCalibrationFile, file: " + file.getPath());

			fWriter = new FileWriter(file, true);

			if (file.length() == 0) {
				fWriter.append(getCalibrationFileHeaderCombined());
			}

			List<ReportXYZ> reportXYZList = lifestyleReport.getReportXYZ();

			for (int i = 0, length = reportXYZList.size(); i < length; i++) {
				ReportXYZ reportXYZ = reportXYZList.get(i);
				ReportCalculations reportCal = reportCalculations.get(i);

				// DATE/TIME,REPORT ID,X,Y,Z,ROLL,CALIBRATION STEP
				fWriter.append(
						String.format("%s,%d,%d,%d,%d,%.2f,%s\n",
								getFormattedTimestamp(lifestyleReport.getTime()),
								lifestyleReport.getReportId(),
								reportXYZ.getX(),
								reportXYZ.getY(),
								reportXYZ.getZ(),
								reportCal.getRollX(),
								cfCalibrationVal
						)
				);
			}

			fWriter.flush();

			// To finish up we should close the file.
			fWriter.close();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			Util.closeQuietly(fWriter);
		}

	}

	/**
	 * Tries a plain delete, then the canonical and absolute paths while the file still exists; a
	 * missing directory, null name or missing file does nothing.
	 */
	public void deleteFile(String fileName) {

		File logDirectory = new File(LOG_DIRECTORY_LOC);

		Log.d(TAG, "logDirectory? " + (logDirectory != null) + ", exist? " + logDirectory.exists() + ", FILE_NAME: " + fileName);

		if (logDirectory.exists() && fileName != null) {
			File file = new File(logDirectory, fileName);

			if (file.exists()) {

				boolean deleted = file.delete();

				if (deleted) {
					Log.d(TAG, "file deleted :" + file.getPath());
				} else {
					Log.d(TAG, "file not deleted :" + file.getPath());
				}

				try {

					if (file.exists()) {
						file.getCanonicalFile().delete();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

				if (file.exists()) {
					file.getAbsoluteFile().delete();
				}
			}
		}

	}




    // Processes the XYZ samples of a lifestyle report: moving averages, deviations, roll,
    // calibration steps, event detection and FFT buffering.
    private class LifestyleReportTask extends AsyncTask<LifestyleReport, Void, Void>{


        /**
         * Per sample, under mSampleBufferLock: update raw sums and moving averages, push averages
         * into the deviation rings, compute raw and calibrated roll, update deviations once the
         * rings are full, then feed drive detection, straight-road roll averages, calibration,
         * event counting and FFT windows. The report is logged to file afterwards.
         */
        @Override
        protected Void doInBackground(LifestyleReport... params) {

            LifestyleReport lifestyleReport = params[0];

            if (lifestyleReport != null){


                ArrayList<ReportCalculations> reportCal = new ArrayList<>();

                for (ReportXYZ report:lifestyleReport.getReportXYZ()){

                    synchronized (mSampleBufferLock) {
                    if (!isClearingBuffers){
                        // Overwrite the oldest raw sample and adjust the running sum: a window of
                        // eight 100s sums to 800, a new 180 replacing one gives 880 and an average
                        // of 110.
                        firstX = rawBufferX[reportCountX];
                        firstY = rawBufferY[reportCountY];
                        firstZ = rawBufferZ[reportCountZ];

                        rawBufferX[reportCountX] = report.getX();
                        rawBufferY[reportCountY] = report.getY();
                        rawBufferZ[reportCountZ] = report.getZ();

                        sumX = sumX + rawBufferX[reportCountX] - firstX;
                        sumY = sumY + rawBufferY[reportCountY] - firstY;
                        sumZ = sumZ + rawBufferZ[reportCountZ] - firstZ;

                        reportCountX++;
                        reportCountY++;
                        reportCountZ++;

                        // The first wrap marks the window as full.
                        if (reportCountX >= AVG_X_SAMPLE_CNT){
                            reportCountX = 0;
                            if (!rawBufferXValid){
                                rawBufferXValid = true;
                            }
                        }
                        if (reportCountY >= AVG_Y_SAMPLE_CNT){
                            reportCountY = 0;
                            if (!rawBufferYValid){
                                rawBufferYValid = true;
                            }
                        }
                        if (reportCountZ >= AVG_Z_SAMPLE_CNT){
                            reportCountZ = 0;
                            if (!rawBufferZValid){
                                rawBufferZValid = true;
                            }
                        }

                        if (rawBufferXValid || rawBufferYValid || rawBufferZValid){

                            ReportCalculations rCal = new ReportCalculations();

                            if (rawBufferXValid){
                                // Calculate moving average
                                movAvgX = (double)sumX/AVG_X_SAMPLE_CNT;
                                // The new moving average becomes one entry of the deviation ring,
                                // whose sum and sum of squares are adjusted the same way.
                                firstSdevX = sdevBufferX[sdevIdxX];
                                sdevBufferX[sdevIdxX] = movAvgX;
                                sumSdevX = sumSdevX + sdevBufferX[sdevIdxX] - firstSdevX;
                                squareSumSdevX = squareSumSdevX + (sdevBufferX[sdevIdxX]*sdevBufferX[sdevIdxX]) - (firstSdevX*firstSdevX);
                                sdevMeanX = sumSdevX/SDEV_X_SAMPLE_CNT;
                            }

                            if (rawBufferYValid){
                                // Calculate moving average
                                movAvgY = (double)sumY/AVG_Y_SAMPLE_CNT;
                                firstSdevY = sdevBufferY[sdevIdxY];
                                sdevBufferY[sdevIdxY] = movAvgY;
                                sumSdevY = sumSdevY + sdevBufferY[sdevIdxY] - firstSdevY;
                                squareSumSdevY = squareSumSdevY + (sdevBufferY[sdevIdxY]*sdevBufferY[sdevIdxY]) - (firstSdevY*firstSdevY);
                                sdevMeanY = sumSdevY/SDEV_Y_SAMPLE_CNT;
                            }

                            if (rawBufferZValid){
                                // Calculate moving average
                                movAvgZ = (double)sumZ/AVG_Z_SAMPLE_CNT;
                                firstSdevZ = sdevBufferZ[sdevIdxZ];
                                sdevBufferZ[sdevIdxZ] = movAvgZ;
                                sumSdevZ = sumSdevZ + sdevBufferZ[sdevIdxZ] - firstSdevZ;
                                squareSumSdevZ = squareSumSdevZ + (sdevBufferZ[sdevIdxZ]*sdevBufferZ[sdevIdxZ]) - (firstSdevZ*firstSdevZ);
                                sdevMeanZ = sumSdevZ/SDEV_Z_SAMPLE_CNT;
                            }

                            double YZ = Math.sqrt(Math.pow(movAvgY,2)+Math.pow(movAvgZ,2));
                            if (movAvgZ < 0){
                                YZ *= -1;
                            }

                            // Roll in degrees from averaged X against Z: equal X and Z give 45, X
                            // of 0 with positive Z gives 0.
                            rollX = Math.atan2(movAvgX,movAvgZ)*ATAN_MULTIPLIER/Math.PI;

                            // Calibration
                            double XNew;
                            // X is clamped to the calibrated band and scaled: a positive average
                            // below XMin becomes XMin, above XMax becomes XMax, otherwise (movAvgX
                            // - XMin) times GForceX / (XMax - XMin), that ratio being integer
                            // division. With XMin 100, XMax 1100 and GForceX 1000 the ratio is 1
                            // and 600 maps to 500. Negative averages clamp to -XMin and -XMax.
                            if (movAvgX < 0){
                                if (movAvgX > -XMin){
                                    XNew = -XMin;
                                } else {
                                    if (movAvgX < -XMax){
                                        XNew = -XMax;
                                    } else {
                                        XNew = (movAvgX - XMin)*(GForceX/(XMax-XMin));
                                    }
                                }
                            } else {
                                if (movAvgX < XMin){
                                    XNew = XMin;
                                } else {
                                    if (movAvgX > XMax){
                                        XNew = XMax;
                                    } else {
                                        XNew = (movAvgX - XMin)*(GForceX/(XMax-XMin));
                                    }
                                }
                            }

                            // Z gets the same clamping against ZMin, ZMax and GForceZ.
                            double ZNew;
                            if (movAvgZ < 0){
                                if (movAvgZ > -ZMin){
                                    ZNew = -ZMin;
                                } else {
                                    if (movAvgZ < -ZMax){
                                        ZNew = -ZMax;
                                    } else {
                                        ZNew = (movAvgZ - ZMin)*(GForceZ/(ZMax-ZMin));
                                    }
                                }
                            } else {
                                if (movAvgZ < ZMin){
                                    ZNew = ZMin;
                                } else {
                                    if (movAvgZ > ZMax){
                                        ZNew = ZMax;
                                    } else {
                                        ZNew = (movAvgZ - ZMin)*(GForceZ/(ZMax-ZMin));
                                    }
                                }
                            }

                            // Calibrated roll from the clamped values; XNew and ZNew of 500 each
                            // give 45 degrees.
                            calibratedRollX = Math.atan2(XNew,ZNew)*ATAN_MULTIPLIER/Math.PI;


                            rCal.setRollX(rollX);

                            // The deviation rings advance together once per processed sample.
                            sdevIdxX++;
                            sdevIdxY++;
                            sdevIdxZ++;
                            if (sdevIdxX >= SDEV_X_SAMPLE_CNT){

                                sdevIdxX = 0;

                                if (!sdevBufferXValid){
                                    sdevBufferXValid = true;
                                }
                            }
                            if (sdevIdxY >= SDEV_Y_SAMPLE_CNT){

                                sdevIdxY = 0;

                                if (!sdevBufferYValid){
                                    sdevBufferYValid = true;
                                }
                            }
                            if (sdevIdxZ >= SDEV_Z_SAMPLE_CNT){

                                sdevIdxZ = 0;

                                if (!sdevBufferZValid){
                                    sdevBufferZValid = true;
                                }
                            }

                            if (sdevBufferXValid){
                                // Population deviation from running sums: sqrt((Σx² - 2μΣx + Nμ²)
                                // / N), equal to sqrt(Σ(x - μ)² / N). For 1, 2, 3, 4: Σx 10, Σx²
                                // 30, μ 2.5, so (30 - 50 + 25) / 4 = 1.25 and the deviation is
                                // about 1.118.
                                stdDevX = Math.sqrt((squareSumSdevX - 2*sdevMeanX*sumSdevX + SDEV_X_SAMPLE_CNT*sdevMeanX*sdevMeanX)/SDEV_X_SAMPLE_CNT);
                            }

                            if (sdevBufferYValid){
                                stdDevY = Math.sqrt((squareSumSdevY - 2*sdevMeanY*sumSdevY + SDEV_Y_SAMPLE_CNT*sdevMeanY*sdevMeanY)/SDEV_Y_SAMPLE_CNT);
                            }

                            if (sdevBufferZValid){
                                stdDevZ = Math.sqrt((squareSumSdevZ - 2*sdevMeanZ*sumSdevZ + SDEV_Z_SAMPLE_CNT*sdevMeanZ*sdevMeanZ)/SDEV_Z_SAMPLE_CNT);
                            }

                            if (mDriveLocationService == null){
                                mDriveLocationService = mServiceModel.getDriveLocationService();
                            }

                            // Drive detection sees every new set of deviations, straight road or
                            // not.
                            mDriveLocationService.onRawDataDeviationChange(stdDevX,stdDevY,stdDevZ);

                            // Pitch and yaw are passed as 0.
                            final CarDataReport carDataReport = new CarDataReport(lifestyleReport.getReportId(), report.getX(), report.getY(), report.getZ(), movAvgX, movAvgY, movAvgZ, stdDevX, stdDevY, stdDevZ, rollX,0,0);
                            mServiceModel.reportCarDataReportReceived(carDataReport);


                            // if straight road
                            if (isStraightRoad){
                                // Straight-road samples feed both roll averages and a
                                // STRAIGHT_DRIVE event per sample.
                                uncalTotalRoll++;
                                uncalSumRoll = uncalSumRoll + rollX;

                                calTotalRoll++;
                                calSumRoll = calSumRoll + calibratedRollX;

                                mServiceModel.reportCarfitEventReceived(new CarfitEventDetail(CDEnums.CarfitEvent.STRAIGHT_DRIVE, rollX, calibratedRollX, uncalSumRoll/uncalTotalRoll, calSumRoll/calTotalRoll));

                            }

                            // Calibration
                            if (isCalibrationRunning && (cfCalibration == CDEnums.CFCalibration.CALIBRATION_STEP_1
                                    || cfCalibration == CDEnums.CFCalibration.CALIBRATION_STEP_3
                                    || cfCalibration == CDEnums.CFCalibration.CALIBRATION_STEP_5
                                    || cfCalibration == CDEnums.CFCalibration.CALIBRATION_STEP_2
                                    || cfCalibration == CDEnums.CFCalibration.CALIBRATION_STEP_4)){

                                // Roll has to stay within 3 degrees of prevRoll
                                if (rollX < (prevRoll - CALIBRATION_ROLL_CHECK_RANGE) || rollX > (prevRoll + CALIBRATION_ROLL_CHECK_RANGE)) {

                                    // Roll left the ±3 degree band around prevRoll: the step
                                    // fails, its buffered reports are dropped and the model is
                                    // told.
                                    isCalibrationRunning = false;
                                    mServiceModel.reportCFCalibrationError(cfCalibration);
                                    calibrationSampleCnt = 0;
                                    clearCalibrationDataBuffers();

                                } else {

                                    // Keeps the report with this report's ReportCalculations list,
                                    // which is still being filled.
                                    cfCalibrationDataBufferList.add(new CFCalibrationDataBuffer(lifestyleReport, reportCal, cfCalibration));

                                    XSum += report.getX();
                                    ZSum += report.getZ();

                                    // Step complete: sums become averages stored under the step's
                                    // orientation. Steps 1, 3 and 5 give X minima and Z maxima,
                                    // steps 2 and 4 X maxima and Z minima.
                                    if (calibrationSampleCnt >= MAX_CALIBRATION_SAMPLE_CNT){

                                        isCalibrationRunning = false;

                                        XSum = XSum/calibrationSampleCnt;
                                        ZSum = ZSum/calibrationSampleCnt;

                                        calibrationSampleCnt = 0;

                                        switch (cfCalibration){
                                            case CALIBRATION_STEP_1:
                                                mCalibrationData.setXMin0(XSum);
                                                mCalibrationData.setZMax0(ZSum);
                                                mServiceModel.reportCFCalibrationSuccess(cfCalibration);
                                                break;
                                            case CALIBRATION_STEP_2:
                                                mCalibrationData.setXMax90(XSum);
                                                mCalibrationData.setZMin90(ZSum);
                                                mServiceModel.reportCFCalibrationSuccess(cfCalibration);
                                                break;
                                            case CALIBRATION_STEP_3:
                                                mCalibrationData.setXMin180(XSum);
                                                mCalibrationData.setZMax180(ZSum);
                                                mServiceModel.reportCFCalibrationSuccess(cfCalibration);
                                                break;
                                            case CALIBRATION_STEP_4:
                                                mCalibrationData.setXMax270(XSum);
                                                mCalibrationData.setZMin270(ZSum);
                                                mServiceModel.reportCFCalibrationSuccess(cfCalibration);
                                                break;
                                            case CALIBRATION_STEP_5:
                                                mCalibrationData.setXMin360(XSum);
                                                mCalibrationData.setZMax360(ZSum);

                                                // Final bounds average the absolute step values with
                                                // integer division, so X minima 10, 20 and 30 give
                                                // XMin 20; saving them and IS_CALIBRATION_DONE
                                                // switches getCurrentRoll to the calibrated roll.
                                                XMin = (Math.abs(mCalibrationData.getXMin0())+Math.abs(mCalibrationData.getXMin180())+Math.abs(mCalibrationData.getXMin360()))/3;
                                                XMax = (Math.abs(mCalibrationData.getXMax90())+Math.abs(mCalibrationData.getXMax270()))/2;
                                                ZMax = (Math.abs(mCalibrationData.getZMax0())+Math.abs(mCalibrationData.getZMax180())+Math.abs(mCalibrationData.getZMax360()))/3;
                                                ZMin = (Math.abs(mCalibrationData.getZMin90())+Math.abs(mCalibrationData.getZMin270()))/2;

                                                mCalibrationData.setXMin(XMin);
                                                mCalibrationData.setXMax(XMax);
                                                mCalibrationData.setZMin(ZMin);
                                                mCalibrationData.setZMax(ZMax);

                                                CDServicePreferences cdServicePreferences = CDServicePreferences.getInstance(mContext);
                                                cdServicePreferences.putInt(CDServicePreferences.PrefKey.CALIBRATED_X_MIN, XMin);
                                                cdServicePreferences.putInt(CDServicePreferences.PrefKey.CALIBRATED_X_MAX, XMax);
                                                cdServicePreferences.putInt(CDServicePreferences.PrefKey.CALIBRATED_Z_MIN, ZMin);
                                                cdServicePreferences.putInt(CDServicePreferences.PrefKey.CALIBRATED_Z_MAX, ZMax);
                                                cdServicePreferences.putBoolean(CDServicePreferences.PrefKey.IS_CALIBRATION_DONE, true);

                                                mServiceModel.reportCFCalibrationSuccess(cfCalibration);

                                                storeCalibrationData();

                                                break;
                                            default:
                                                break;
                                        }

                                    }
                                    calibrationSampleCnt++;

                                }

                            }



                            // One count per crossing: with threshold 50, Y deviations 40, 60, 70,
                            // 45, 55 count at 60 and 55. A crossing off a straight road clears the
                            // re-arm flag without counting.
                            if (carDataReport.getSdY() >= THRESHOLD_HARD_DRIVING_EVENT){

                                hardDrivingEventVal = (int) carDataReport.getSdY();

                                if (canIncreaseHDCount){
                                    canIncreaseHDCount = false;
                                    if (isStraightRoad){
                                        hardDrivingEventCount++;

                                        mServiceModel.reportCarfitEventReceived(new CarfitEventDetail(CDEnums.CarfitEvent.HARD_DRIVING, hardDrivingEventVal, hardDrivingEventCount));

                                        saveCarfitEventOnLoc(hardDrivingEventVal, 0);

                                        rCal.setSdY(hardDrivingEventVal);
                                    }
                                }
                            }
                            if (carDataReport.getSdY() < THRESHOLD_HARD_DRIVING_EVENT){
                                hardDrivingEventVal = 0;
                                canIncreaseHDCount = true;
                            }


                            // Same one-count-per-crossing rule for road shock on the Z deviation.
                            if (carDataReport.getSdZ() >= THRESHOLD_ROAD_SHOCK_EVENT){

                                roadShockEventVal = (int) carDataReport.getSdZ();

                                if (canIncreaseRSCount){
                                    canIncreaseRSCount = false;
                                    if (isStraightRoad) {
                                        roadShockEventCount++;

                                        mServiceModel.reportCarfitEventReceived(new CarfitEventDetail(CDEnums.CarfitEvent.ROAD_SHOCK, roadShockEventVal, roadShockEventCount));

                                        saveCarfitEventOnLoc(0, roadShockEventVal);

                                        rCal.setSdZ(roadShockEventVal);
                                    }
                                }

                            }
                            if (carDataReport.getSdZ() < THRESHOLD_ROAD_SHOCK_EVENT){
                                roadShockEventVal = 0;
                                canIncreaseRSCount = true;
                            }


                            reportCal.add(rCal);


                            // When the next sample finds a window full, it is transformed with
                            // this report's time as end time and a new window started, so this
                            // sample opens the next one. X, Y and Z use moving averages; XZ uses
                            // raw sqrt(x² + z²), so x 3 and z 4 give 5.
                            if (!isClearingFFTValues){
                                if (fftCountX == NO_OF_SAMPLES){
                                    fftEndTimeX = lifestyleReport.getTime();
                                    doFFT(fftValX,fftStartTimeX,fftEndTimeX, CDEnums.CarfitFFT.X);
                                    fftValX = new double[NO_OF_SAMPLES];
                                    fftStartTimeX = 0;
                                    fftEndTimeX = 0;
                                    fftCountX = 0;
                                }

                                fftValX[fftCountX] = movAvgX;
                                if (fftCountX == 0) fftStartTimeX = lifestyleReport.getTime();


                                if (fftCountY == NO_OF_SAMPLES){
                                    fftEndTimeY = lifestyleReport.getTime();
                                    doFFT(fftValY,fftStartTimeY,fftEndTimeY, CDEnums.CarfitFFT.Y);
                                    fftValY = new double[NO_OF_SAMPLES];
                                    fftStartTimeY = 0;
                                    fftEndTimeY = 0;
                                    fftCountY = 0;
                                }

                                fftValY[fftCountY] = movAvgY;
                                if (fftCountY == 0) fftStartTimeY = lifestyleReport.getTime();


                                if (fftCountZ == NO_OF_SAMPLES){
                                    fftEndTimeZ = lifestyleReport.getTime();
                                    doFFT(fftValZ,fftStartTimeZ,fftEndTimeZ, CDEnums.CarfitFFT.Z);
                                    fftValZ = new double[NO_OF_SAMPLES];
                                    fftStartTimeZ = 0;
                                    fftEndTimeZ = 0;
                                    fftCountZ = 0;
                                }

                                fftValZ[fftCountZ] = movAvgZ;
                                if (fftCountZ == 0) fftStartTimeZ = lifestyleReport.getTime();


                                if (fftCountXZ == NO_OF_SAMPLES){
                                    fftEndTimeXZ = lifestyleReport.getTime();
                                    doFFT(fftValXZ,fftStartTimeXZ,fftEndTimeXZ, CDEnums.CarfitFFT.XZ);
                                    fftValXZ = new double[NO_OF_SAMPLES];
                                    fftStartTimeXZ = 0;
                                    fftEndTimeXZ = 0;
                                    fftCountXZ = 0;
                                }

                                fftValXZ[fftCountXZ] = Math.sqrt((report.getX()*report.getX()) + (report.getZ()*report.getZ()));
                                if (fftCountXZ == 0) fftStartTimeXZ = lifestyleReport.getTime();


                                fftCountX++;
                                fftCountY++;
                                fftCountZ++;
                                fftCountXZ++;

                            }

                        } else {
                            // Until a raw window is full the task stops at the first sample and
                            // writes nothing for this report.
                            Log.d(TAG,"Exiting...");
                            return null;
                        }
                    } else {
                        // Samples arriving while buffers are rebuilt are dropped and get no
                        // ReportCalculations entry.
                        Log.d(TAG,"ClearingBuffers...");
                    }
                    }



                }

                // Write lifestyle report in file
                writeLifestyleReportInFile(lifestyleReport,reportCal);

            }



            return null;
        }
    }

    /*
     * This is the async task to write file for daily lifestyle report
     */
    private class WriteFileTask extends AsyncTask<AsyncReports, Void, Void> {
        /**
         * Skips a null argument; otherwise appends the report to the file it names.
         */
        @Override
        protected Void doInBackground(AsyncReports... fileAndReports) {
            AsyncReports asyncData = fileAndReports[0];
            if (asyncData == null) {
                return null;
            }

            writeReportInWhichFile(asyncData.getFile(), asyncData.getLifestyleReport(), asyncData.getReportCalculations());
            return null;
        }
    }

    /**
     * Inserts the raw report through LifeStyleReportDBHelper on a worker thread, then reports it
     * to the model on the UI thread.
     */
    private class DumpLIfeStyleReportInDB extends AsyncTask<LifestyleReport, Void, LifestyleReport> {
        private LifeStyleReportDBHelper lifeStyleReportDBHelper;

        DumpLIfeStyleReportInDB(Context context) {
            this.lifeStyleReportDBHelper = new LifeStyleReportDBHelper(context);
        }

        @Override
        protected LifestyleReport doInBackground(LifestyleReport... lifestyleReports) {
            // Stores the first argument and passes it on to onPostExecute. execute needs at least
            // one.
            lifeStyleReportDBHelper.createEntry(lifestyleReports[0]);
            return lifestyleReports[0];
        }

        @Override
        protected void onPostExecute(LifestyleReport lifestyleReport) {
            super.onPostExecute(lifestyleReport);
            Log.d(TAG, "onPostExecute()");
            mServiceModel.reportLifeStyleDataReceived(lifestyleReport);
        }
    }

    /**
     * Appends one FFT row on a worker thread; FFTTask starts one of these per bin through
     * writeCarfitFFTReport.
     */
    private class WriteFFTReportTask extends AsyncTask<Void, Void, Void> {
        File file;
        String fileHeader;
        long timeInMillis;
        double amplitude;
        double frequency;

        public WriteFFTReportTask(File file, String fileheader, long timeInMillis, double amplitude, double frequency) {
            this.file = file;
            this.fileHeader = fileheader;
            this.timeInMillis = timeInMillis;
            this.amplitude = amplitude;
            this.frequency = frequency;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            writeFFTReportInFile(file, fileHeader, timeInMillis, amplitude, frequency);
            return null;
        }
    }

    /**
     * Writes every bin of one spectrum to the axis's CSV; bin 0 stays at zero from doFFT and is
     * written too.
     */
    private class FFTTask extends AsyncTask<FFTData, Void, Void> {
        CDEnums.CarfitFFT carfitFFT;

        FFTTask(CDEnums.CarfitFFT carfitFFT) {
            this.carfitFFT = carfitFFT;
        }

        @Override
        protected Void doInBackground(FFTData... fftData) {

            if (fftData[0] != null) {

                double[] allMagnitude = fftData[0].getMagnitude();
                double[] allFrquency = fftData[0].getFrequency();
                long startTime = fftData[0].getStartTime();
                long endTime = fftData[0].getEndTime();

                for (int i = 0; i < allMagnitude.length; i++) {
                    // Only the first and last samples carry a timestamp
                    long timeInMillis = 0;

                    if (i == 0) {
                        timeInMillis = startTime;
                    }

                    if (i == (allMagnitude.length - 1)) {
                        timeInMillis = endTime;
                    }
                    writeCarfitFFTReport(carfitFFT, timeInMillis, allMagnitude[i], allFrquency[i]);
                }
            } else
                Log.d(TAG, "Invalid data for fft...");
            return null;
        }
    }

    /*
     * This is the async task to write GPS logs to a file
     */
    private class WriteGPSLOGSTask extends AsyncTask<GPSLog, Void, Void> {
        String filename;

        public WriteGPSLOGSTask(String filename) {
            this.filename = filename;
        }

        /**
         * Skips when the file name or the log is missing.
         */
        @Override
        protected Void doInBackground(GPSLog... gpslog) {
            GPSLog logs = gpslog[0];
            if (filename == null || logs == null) {
                return null;
            }

            writeGPSLogs(filename, logs);
            return null;
        }
    }

    /*
     * This is the async task to write the calibration file
     */
    private class WriteCalibrateFileTask extends AsyncTask<AsyncReportsCalibrate, Void, Void> {
        @Override
        protected Void doInBackground(AsyncReportsCalibrate... fileAndReports) {
            AsyncReportsCalibrate asyncData = fileAndReports[0];
            if (asyncData == null) {
                return null;
            }
            isWritingCalibrationFile = true;
            writeCalibrationFile(asyncData.getFile(), asyncData.getLifestyleReport(), asyncData.getReportCalculations(), asyncData.getCfCalibration());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isWritingCalibrationFile = false;
        }
    }

    /*
     * This is the async task to delete a file
     */
    private class DeleteFileTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... fileName) {
            // Only the first name is used, and it goes to deleteFile without a null check.
            deleteFile(fileName[0]);
            return null;
        }
    }

}
