package com.prinolix.watch.api.bt_service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.btdevice.BluetoothQueue;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.registration.DriveLocationService;
import com.prinolix.watch.api.registration.RegManager;
import com.prinolix.watch.api.user_activity.UserActivityManager;
import com.prinolix.watch.api.utilities.CFCalibrationDataBuffer;
import com.prinolix.watch.api.utilities.CalibrationData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BluetoothService
{

    private String TAG = BluetoothService.class.getSimpleName();
    public static final String DIRECT_CONNECT = "direct_connect";
    /**
     * 1 m/s is about 2.23694 mph, so multiplying a speed in m/s by this gives mph; for example, 20
     * m/s gives about 44.7 mph.
     */
    public static final float MS_TO_MPH = 2.23694F;
    // matches runs of characters outside printable ASCII
    protected static final String NON_VALID_CHARS = "[^\\x20-\\x7E]+";
    private final String DFU = "dfu";
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Static, so one ServiceModel is shared by every BluetoothService instance and outlives any
     * single instance.
     */
    private static ServiceModel mServiceModel = null;
    private DriveLocationService mDriveLocationService = null;
    private Peripheral mNewPeripheral = null;
    private BluetoothQueue mBluetoothQueue;

    private boolean mReconnectPending = false;

    private boolean mUnpairPending = false;

    private boolean mGattConnected = false;

    private boolean mAclConnected = false;
    private boolean mOadRemoveBondPending = false;
    private EncryptionState mEncryptionState;
    private boolean mClearLastDeviceAfterForgetPending = false;
    private boolean mUserDisconnected = false;

    private RegManager mRegManager;

    private UserActivityManager mUserActivityManager;

    private boolean mWatchInOADMode = false;
    private int connectionAttempt = 0;

    private ICDServiceCallbacks mIcdServiceCallbacks;

    private boolean mNewConnectPending = false;

    private int mXiaomiConnectAttempt = 0;

    private boolean mDfuOn = false;

    private int mGattErrorCounter = 0;

    private boolean mIsForgetProcess = false;
    private boolean mIsSecondAddTry = false;
    private boolean mNewConnectProcess = false;

    private boolean deviceDiscovered = false;
    private int deviceConnCall = 0;
    private Peripheral mPendingConnect;
    private Peripheral mRemoveBondPending;

    /**
     * These flags are static, so every instance reads and writes the same values.
     */
    private static boolean mIsEnableNotificationInProgress = false;
    private static boolean mIsReadDeviceInfoInProgress = false;
    private static boolean mErrorOnDfu = false;
    /**
     * This has no initializer, so it is null until something assigns a map to it.
     */
    private static HashMap<String, BluetoothDevice> mConnectedDeviceTrack;
    private static boolean mBroadcastConnectedDevice = false;

    protected BluetoothGatt mBluetoothGatt;
    protected boolean mHasRefreshedDevice = false; // indicates that we have tried (at least once)
    // to do a proper gatt refresh
    protected static volatile boolean mInServiceMode = false;
    /**
     * A static final boolean is a compile-time constant, so other classes that read it get the
     * value built in when they are compiled. Changing it means recompiling those classes too.
     */
    private static final boolean USE_GATT_ACL_SYNC = false;

    /**
     * Volatile for cross-thread visibility only; a check followed by a set is still not atomic.
     */
    public static volatile boolean canToggleBTOn = false;

    public static boolean oadReconnectFail = false;

    public static byte currDataRateResolution;

    public boolean mConnectionIsOnGo = false;
    public boolean mGattErrorReceived = false;
    public static boolean mIsFMPRunning = false;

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
    public static BluetoothGattCharacteristic mCdpCharacteristic = null;

    private static int SCAN_PERIOD = 10000;
    private int CONNECT_TIMEOUT = 40000;
    private final int DISCONNECT_TIMEOUT = 10000;
    private final int SCAN_FOR_XIAOMI = 5000;
    private final int SCAN_FOR_CONNECT = 2000;
    private HeartbeatTimer mHeartbeatTimer = null;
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
     * The int default of 0 equals STATE_DISCONNECTED, so a new instance starts out in that state.
     */
    private volatile int currentConnectionState;

    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs this
     * object. That thread needs a Looper, or construction throws, and all work posted to these
     * handlers runs on that thread.
     */
    private Handler mRemoveBondHandler = new Handler();
    private Handler mSearchScanHandler = new Handler();
    private Handler mDisconnectScanHandler = new Handler();
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONFIGURED = 2; // We want to tell the app the device is ready
    // and that's the best way of helping it
    public static final String ACTION_ALERT_ACKNOWLEDGED =
        "com.connectedevice.action.ALERT_ACKNOWLEDGED";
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

    public static final String EXTRA_DATA = "com.connectedevice.extra.DATA";
    public static final String EXTRA_OAD_BULK_NUM = "com.connectedevice.extra.OAD_BULK_NUM";
    /**
     * Unlike the other extras, this key has no package prefix. A key is looked up by its exact
     * text, so it must stay as written for both the sender and the reader.
     */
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

    private static boolean isCarfitLoggingEnable = false;

    private static boolean isSpeedLoggingEnable = false;
    private static boolean isSpeedAccLoggingEnable = false;
    /**
     * 0xDE is 222, which is outside the byte range of -128..127, so the cast stores -34. Compare
     * it with (byte) 0xDE, not with 222.
     */
    private static byte loggingTargetDataRate = (byte) 0xDE;

    private static String LOG_DIRECTORY_LOC;

    private static String CARFIT_LOG_FILE_NAME;
    private static String CARFIT_FFT_X_LOG_FILE_NAME;
    private static String CARFIT_FFT_Y_LOG_FILE_NAME;
    private static String CARFIT_FFT_Z_LOG_FILE_NAME;
    private static String CARFIT_FFT_XZ_LOG_FILE_NAME;

    private static String SPEED_LOG_FILE_NAME;
    private static String ACC_DACC_SPEED_LOG_FILE_NAME;
    private static String GPS_LOG_FILE_NAME;
    private static String CALIBRATION_LOG_FILE_NAME;

    private static final int MAX_CALIBRATION_SAMPLE_CNT = 1200;
    private static final int CALIBRATION_ROLL_CHECK_RANGE = 3; // degrees

    public static boolean isCalibrationCalled = false;
    public static boolean isCalibrationRunning = false;
    private static CDEnums.CFCalibration cfCalibration = CDEnums.CFCalibration.CALIBRATION_NONE;

    private static double prevRoll = 0;
    private static CalibrationData mCalibrationData;
    /**
     * Static sums, shared across instances like the other calibration state here.
     */
    private static int XSum = 0;
    private static int ZSum = 0;

    private int calibrationSampleCnt = 0;

    private double uncalSumRoll = 0;
    private double uncalTotalRoll = 0;

    private double calSumRoll = 0;
    private double calTotalRoll = 0;

    private List<CFCalibrationDataBuffer> cfCalibrationDataBufferList =
        new ArrayList<CFCalibrationDataBuffer>();

    private boolean isWritingCalibrationFile = false;
    /**
     * This is static but not final, and the four FFT arrays are sized from it when each instance
     * is created. Changing it afterwards leaves existing arrays at their old length. Being static,
     * it is set before any instance field, so its position in the file does not matter. 4096 is
     * 2^12; at SAMPLE_RATE a full buffer spans 4096 / 400 = 10.24 s.
     */
    private static int NO_OF_SAMPLES = 4096;

    private boolean isClearingFFTValues = true;

    private int fftCountX = 0;
    private int fftCountY = 0;
    private int fftCountZ = 0;
    private int fftCountXZ = 0;

    private double[] fftValX = new double[NO_OF_SAMPLES];
    private double[] fftValY = new double[NO_OF_SAMPLES];
    private double[] fftValZ = new double[NO_OF_SAMPLES];
    private double[] fftValXZ = new double[NO_OF_SAMPLES];

    private long fftStartTimeX = 0;
    private long fftEndTimeX = 0;

    private long fftStartTimeY = 0;
    private long fftEndTimeY = 0;

    private long fftStartTimeZ = 0;
    private long fftEndTimeZ = 0;

    private long fftStartTimeXZ = 0;
    private long fftEndTimeXZ = 0;

    private static final int SAMPLE_RATE = 400; // Hz

    /**
     * These counts size the rawBuffer and sdevBuffer arrays through field initializers, which run
     * in the order they are written. They must stay declared above those arrays; placed below, the
     * arrays would be built while the counts are still 0 and get length 0. Assigning a new count
     * later does not resize an existing array. At SAMPLE_RATE, 8 samples cover 8 / 400 = 20 ms.
     */
    private int AVG_X_SAMPLE_CNT = 8;
    private int AVG_Y_SAMPLE_CNT = 8;
    private int AVG_Z_SAMPLE_CNT = 8;

    /**
     * At SAMPLE_RATE, 400 samples cover 400 / 400 = 1 s.
     */
    private int SDEV_X_SAMPLE_CNT = 400;
    private int SDEV_Y_SAMPLE_CNT = 400;
    private int SDEV_Z_SAMPLE_CNT = 400;

    private final int ATAN_MULTIPLIER = 180;

    public static boolean isClearingBuffers = false;

    private int reportCountX = 0;
    private int reportCountY = 0;
    private int reportCountZ = 0;

    private int sdevIdxX = 0;
    private int sdevIdxY = 0;
    private int sdevIdxZ = 0;

    private boolean rawBufferXValid = false;
    private boolean rawBufferYValid = false;
    private boolean rawBufferZValid = false;

    private boolean sdevBufferXValid = false;
    private boolean sdevBufferYValid = false;
    private boolean sdevBufferZValid = false;

    private int sumX = 0;
    private int sumY = 0;
    private int sumZ = 0;

    private double sumSdevX = 0;
    private double sumSdevY = 0;
    private double sumSdevZ = 0;

    private double squareSumSdevX = 0;
    private double squareSumSdevY = 0;
    private double squareSumSdevZ = 0;

    private double sdevMeanX = 0;
    private double sdevMeanY = 0;
    private double sdevMeanZ = 0;

    private int firstX = 0;
    private int firstY = 0;
    private int firstZ = 0;

    private double firstSdevX = 0;
    private double firstSdevY = 0;
    private double firstSdevZ = 0;

    private double movAvgX = 0;
    private double movAvgY = 0;
    private double movAvgZ = 0;

    private double stdDevX = 0;
    private double stdDevY = 0;
    private double stdDevZ = 0;

    private double rollX = 0;
    private double calibratedRollX = 0;

    private boolean isValidX = false;
    private boolean isValidY = false;
    private boolean isValidZ = false;

    /**
     * Each array length is taken from its count when the instance is created and stays fixed for
     * that instance.
     */
    private int[] rawBufferX = new int[AVG_X_SAMPLE_CNT];
    private int[] rawBufferY = new int[AVG_Y_SAMPLE_CNT];
    private int[] rawBufferZ = new int[AVG_Z_SAMPLE_CNT];

    private double[] sdevBufferX = new double[SDEV_X_SAMPLE_CNT];
    private double[] sdevBufferY = new double[SDEV_Y_SAMPLE_CNT];
    private double[] sdevBufferZ = new double[SDEV_Z_SAMPLE_CNT];

    /**
     * Static, so these driving-event values, counts and limits are shared by all instances and are
     * not reset when a new instance is created.
     */
    private static boolean isStraightRoad;
    private static int hardDrivingEventVal = 0;
    private static int roadShockEventVal = 0;

    private static int hardDrivingEventCount = 0;
    private static int roadShockEventCount = 0;

    private static int XMin;
    private static int XMax;

    private static int ZMin;
    private static int ZMax;

    private static int GForceX;
    private static int GForceZ;

    private int THRESHOLD_HARD_DRIVING_EVENT = 0;

    private int THRESHOLD_ROAD_SHOCK_EVENT = 0;

    private boolean canIncreaseHDCount = true;
    private boolean canIncreaseRSCount = true;

    /**
     * For each target level (on or off) there is an active state and two pending states. The two
     * pending states differ only in whether the CDP step has been sent.
     */
    private enum EncryptionState
    {
        ENCRYPTION_ON_ACTIVE,
        ENCRYPTION_OFF_ACTIVE,
        ENCRYPTION_ON_PENDING_CDP_NOT_SENT,
        ENCRYPTION_OFF_PENDING_CDP_NOT_SENT,
        ENCRYPTION_ON_PENDING_CDP_SENT,
        ENCRYPTION_OFF_PENDING_CDP_SENT;
    }

}
