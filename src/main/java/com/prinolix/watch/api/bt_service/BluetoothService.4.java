package com.prinolix.watch.api.bt_service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.OmniscientSingleton;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.btdevice.BluetoothQueue;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.registration.RegManager;
import com.prinolix.watch.api.user_activity.UserActivityManager;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;
import java.util.HashMap;
import java.util.Set;

public class BluetoothService {
    private String TAG = BluetoothService.class.getSimpleName();

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private static ServiceModel mServiceModel = null;

    private Peripheral mNewPeripheral = null;
    private BluetoothQueue mBluetoothQueue;

    private boolean mReconnectPending = false;
    private boolean mUnpairPending = false;

    private boolean mGattConnected = false;
    private boolean mAclConnected = false;
    private EncryptionState mEncryptionState;
    private boolean mUserDisconnected = false;

    private RegManager mRegManager;
    private UserActivityManager mUserActivityManager;
    private int connectionAttempt = 0;
    private ICDServiceCallbacks mIcdServiceCallbacks;

    private boolean mNewConnectPending = false;

    private int mXiaomiConnectAttempt = 0;
    private boolean mDfuOn = false;

    private boolean mIsForgetProcess = false;

    private boolean mIsSecondAddTry = false;

    private boolean mNewConnectProcess = false;

    private boolean deviceDiscovered = false;

    private int deviceConnCall = 0;

    private Peripheral mPendingConnect;
    private Peripheral mRemoveBondPending;

    private static boolean mIsEnableNotificationInProgress = false;
    private static boolean mIsReadDeviceInfoInProgress = false;

    private static HashMap<String,BluetoothDevice> mConnectedDeviceTrack ;
    private static boolean mBroadcastConnectedDevice = false;

    protected BluetoothGatt mBluetoothGatt;
    public boolean mConnectionIsOnGo = false;
    public boolean mGattErrorReceived = false;

    private int CONNECT_TIMEOUT = 40000;
    private volatile int currentConnectionState;

    private static String LOG_DIRECTORY_LOC;

    private static int NO_OF_SAMPLES = 4096;
    private double[] fftValX = new double[BluetoothService.NO_OF_SAMPLES];
    private double[] fftValY = new double[BluetoothService.NO_OF_SAMPLES];
    private double[] fftValZ = new double[BluetoothService.NO_OF_SAMPLES];
    private double[] fftValXZ = new double[BluetoothService.NO_OF_SAMPLES];
    private int SDEV_Y_SAMPLE_CNT = 400;
    private int SDEV_Z_SAMPLE_CNT = 400;

    private static int XMin;
    private static int XMax;
    private static int ZMin;
    private static int ZMax;
    private static int GForceX;
    private static int GForceZ;

    public BluetoothService(Context context, ServiceModel serviceModel) {
        Log.d(TAG, "constructor");
        // Later log lines use this randomized tag; the first constructor log still used the plain
        // class name.
        TAG = Util.getRandomTag(BluetoothService.class.getSimpleName());
        mContext = context;
        mServiceModel = serviceModel;
        CDServicePreferences cdServicePreferences = CDServicePreferences.getInstance(mContext);
        SDEV_Y_SAMPLE_CNT = cdServicePreferences.getInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Y_SAMPLES);
        SDEV_Z_SAMPLE_CNT = cdServicePreferences.getInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Z_SAMPLES);
        // The arrays were already sized by field initializers from the static default of 4096.
        // They must be reallocated now that the real sample count is known. Because the count is
        // static, each new instance also changes the size seen by every other instance.
        NO_OF_SAMPLES = cdServicePreferences.getInt(CDServicePreferences.PrefKey.CARFIT_FFT_SAMPLE);
        fftValX = new double[NO_OF_SAMPLES];
        fftValY = new double[NO_OF_SAMPLES];
        fftValZ = new double[NO_OF_SAMPLES];
        fftValXZ = new double[NO_OF_SAMPLES];
        // Calibration bounds and g-force values are static, so the preferences read by the most
        // recently built instance apply to all instances.
        XMin = cdServicePreferences.getInt(CDServicePreferences.PrefKey.CALIBRATED_X_MIN);
        XMax = cdServicePreferences.getInt(CDServicePreferences.PrefKey.CALIBRATED_X_MAX);
        ZMin = cdServicePreferences.getInt(CDServicePreferences.PrefKey.CALIBRATED_Z_MIN);
        ZMax = cdServicePreferences.getInt(CDServicePreferences.PrefKey.CALIBRATED_Z_MAX);
        GForceX = cdServicePreferences.getInt(CDServicePreferences.PrefKey.G_FORCE_X);
        GForceZ = cdServicePreferences.getInt(CDServicePreferences.PrefKey.G_FORCE_Z);
        configureBluetoothReceiver();
        configureTimeChangeReceiver();
        configureScreenReceiver();
        mBluetoothQueue = new BluetoothQueue();
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            mBluetoothAdapter = manager.getAdapter();
        }
        // The connected-device map is static and replaced on each construction, so entries tracked
        // by an earlier instance are dropped.
        mConnectedDeviceTrack = new HashMap<>();
        // remember the phone's own address in case the adapter stops reporting it
        if (cdServicePreferences.getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS) == null) {
            // Saved only when nothing is stored yet; getLocalDeviceAddress falls back to this
            // value when the adapter returns null.
            cdServicePreferences.putString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS,
                    mBluetoothAdapter.getAddress());
        }
        boolean isEncryptionEnabled = cdServicePreferences.getBoolean(CDServicePreferences.PrefKey.ENCRYPTION_ENABLED);
        if (isEncryptionEnabled) {
            mEncryptionState = EncryptionState.ENCRYPTION_ON_ACTIVE;
        } else {
            mEncryptionState = EncryptionState.ENCRYPTION_OFF_ACTIVE;
        }
        Peripheral peripheral = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        // Reconnects on startup only for a stored active peripheral whose bond state is anything
        // other than NOT_BONDED.
        if (peripheral != null && peripheral.getBondState() != Peripheral.BondState.NOT_BONDED) {
            Log.d(TAG, String.format("Last connected device address from preferences is %s", peripheral.getAddress()));
            startDelayedConnectionTimer();
        } else {
            Log.d(TAG, "No last connected device in preferences");
        }
        LOG_DIRECTORY_LOC = OmniscientSingleton.getLogDirectoryLocation();
    }

    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    private enum EncryptionState {
        ENCRYPTION_ON_ACTIVE,                 // encryption on and active
        ENCRYPTION_OFF_ACTIVE,                // encryption off and active
        ENCRYPTION_ON_PENDING_CDP_NOT_SENT,   // encryption on, and connection can not be established until we turn encryption off
        ENCRYPTION_OFF_PENDING_CDP_NOT_SENT,  // encryption off, and connection can not be established until we turn encryption on
        ENCRYPTION_ON_PENDING_CDP_SENT,       // encryption on, and waiting for response to turn off encryption
        ENCRYPTION_OFF_PENDING_CDP_SENT,      // encryption off, and waiting for response to turn on encryption
    }

    /**
     * The flag is static, so it applies to every instance.
     */
    public static void setmBroadcastConnectedDevice(boolean mBroadcastConnectedDevice) {
        BluetoothService.mBroadcastConnectedDevice = mBroadcastConnectedDevice;
    }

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

    public boolean ismDfuOn() {
        return mDfuOn;
    }

    public void setmDfuOn(boolean mDfuOn) {
        this.mDfuOn = mDfuOn;
    }
    /**
     * Marks the link disconnected before closing GATT, so getConnectedDeviceAddress returns null
     * from here on. Call this at most once per instance. Android rejects unregistering a receiver
     * that is no longer registered with an IllegalArgumentException.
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
        mContext.unregisterReceiver(globalBroadcastReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(localBroadcastReceiver);
        mContext.unregisterReceiver(timeChangedReceiver);
        mContext.unregisterReceiver(screenChangedReceiver);
    }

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

    private String vinPrefixString() { return null; }

    public Context getContext() {
        return mContext;
    }

    public String getLocalDeviceAddress() {
        String deviceAddress = mBluetoothAdapter.getAddress();
        if (deviceAddress == null) {
            deviceAddress = CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS);
        }
        return deviceAddress;
    }

    /**
     * Returns false when the adapter is null or starting the scan throws. Exceptions, including
     * DeadObjectException, are logged and not rethrown.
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
     * Does nothing unless the adapter exists and is on.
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
        // Encryption state follows the peripheral type and overrides the preference read in the
        // constructor.
        if (peripheral.isNordic()) {
            mEncryptionState = EncryptionState.ENCRYPTION_ON_ACTIVE;
        } else {
            mEncryptionState = EncryptionState.ENCRYPTION_OFF_ACTIVE;
        }
        // Cancels any scheduled reconnect so it cannot race this explicit request. Clearing the
        // discovery counters also makes the long connect timeout apply.
        stopDelayedConnectionTimer();
        deviceDiscovered = false;
        deviceConnCall = 0;
        return connect(peripheral);
    }

    private boolean connect() {
        Log.d(TAG, "Attempting reconnection");
        return connect(PeripheralAccess.getInstance(mContext).getActivePeripheral());
    }

    private boolean connect(Peripheral peripheral) {
        // No connection is started while a firmware update is on; setmDfuOn(false) lifts this.
        if (mDfuOn) {
            return false;
        }
        PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        if (peripheral == null || peripheral.getBluetoothDevice() == null) {
            Log.e(TAG, "Attempting to connect with no device address");
            return false;
        }
        mNewConnectPending = false;
        // The attempt counter restarts only when the target differs from the stored active
        // peripheral.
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
            mNewPeripheral = peripheral;
            // Switching away from a connected peripheral whose link-loss timeout is set (anything
            // but -1) takes two steps. First -1 is stored and written to the device, and this
            // returns false. The switch to mNewPeripheral resumes only after the write is
            // acknowledged.
            if (pAccess.getActivePeripheral() != null && !peripheral.getAddress().equals(pAccess.getActivePeripheral().getAddress()) &&
                    CDServicePreferences.getInstance(mContext).getInt(CDServicePreferences.PrefKey.LINK_LOSS_TIMEOUT) != -1 && isConnected()) {
                CDServicePreferences.getInstance(mContext).putInt(CDServicePreferences.PrefKey.LINK_LOSS_TIMEOUT,-1);
                mNewConnectPending = true;
                // Write for timeout as -1 and after notification received we will execute below step.
                writeLinkLossConfigurationTime(-1);
                return false;
            }
            // With a connection still up, true means the request was accepted, not that a
            // connection was started. The target waits in mNewPeripheral until the old link goes
            // down.
            return true;
        }
        Log.d(TAG, String.format("trying to connect with address: %s",peripheral.getAddress()));
        // On a second add try, the active peripheral set by the first try is kept.
        if(!mIsSecondAddTry) {
            PeripheralAccess.getInstance(mContext).setActivePeripheral(peripheral);
        }
        // Clears all per-link flags before the new attempt, so state left from the previous
        // connection cannot steer callbacks for this one. This reset runs even if Bluetooth turns
        // out to be off and false is returned.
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
        // After more than three attempts on the device model checked here, the counter becomes -1
        // and a 5 s scan runs instead of a connect. The increment below only advances positive
        // values, so neither -1 nor 0 moves in this method.
        if (DevInfo.isXiaomi() && (mXiaomiConnectAttempt > 3)) {
            Log.d(TAG, "connection attempts needs break for xiaomi.");
            mXiaomiConnectAttempt = -1;
            scanForTime(5000);
            return false;
        } else {
            printBondedDevices();
            // On the vendor and OS-version combination checked here, connectGatt is posted to the
            // main looper. If posting throws, it runs on the calling thread instead.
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
                mBluetoothGatt = peripheral.getBluetoothDevice().connectGatt(mContext, false, new BTGattCallback(BluetoothService.this));
            }
            // No GATT object came back, so a delayed retry is scheduled and the second-try flag
            // cleared.
            if (mBluetoothGatt == null) {
                Log.e(TAG, "gatt returned is null! Try again");
                mIsSecondAddTry = false;
                startDelayedConnectionTimer();
                return false;
            } else {
                Log.d(TAG, "Connection attempt started; results reported asynchronously");
                mConnectionIsOnGo = true;
                // A failed cache refresh is only logged; the connection attempt continues.
                if(!refreshDeviceCache()) {
                    Log.d(TAG, "Refresh failed");
                }
                // Later queued reads and writes go through this GATT object.
                mBluetoothQueue.setBluetoothGatt(mBluetoothGatt);
                if (DevInfo.isXiaomi() && (mXiaomiConnectAttempt > 0)) {
                    mXiaomiConnectAttempt++;
                }
                // Picks the disconnect-poll timeout. Until a device has been marked discovered,
                // the wait is the idle scan timeout plus 10 s, so a stored 30000 ms becomes 40000
                // ms. Once discovered, the first three calls each wait 10 s. The fourth call
                // clears the discovered flag and falls back to the long timeout.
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
        mUserDisconnected = true;

        // completely disconnect bluetooth GATT interface
        setCurrentConnectionState(BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Closes GATT outright instead of disconnecting it. Setting mDfuOn keeps connect(Peripheral)
     * returning false until it is cleared.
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
     * Same teardown as disconnectForDFU but leaves mDfuOn unchanged, so later connects are still
     * allowed.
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
     * The peripheral must not be null. For the current device, mUnpairPending defers the unpair
     * until the disconnect completes. For the peripheral type checked here, GATT is disconnected
     * at once; otherwise the link-loss timeout is first written back to -1.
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
     * Follows the same three cases as unpairDevice. The fallback removes only the association, and
     * the current-device path stops no timers.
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
     * Returns null when there is no GATT object or the link is down. Otherwise it expects an
     * active peripheral to be set.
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
     * Matches bonded devices whose name contains either fragment, ignoring case. Devices without a
     * name are skipped, and so is the device whose bond removal is already pending.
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
                        // The device is wrapped as a bonded Peripheral so removeBond can act on
                        // it.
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

}
