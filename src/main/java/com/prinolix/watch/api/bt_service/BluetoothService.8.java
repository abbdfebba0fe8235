package com.prinolix.watch.api.bt_service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.btdevice.BleAction;
import com.prinolix.watch.api.btdevice.BluetoothQueue;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import java.lang.reflect.Method;

/**
 * Service for managing connection and data communication with a GATT server hosted
 * on a given Bluetooth LE device.
 */
public class BluetoothService {

    private String TAG = BluetoothService.class.getSimpleName();
    private Context mContext;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothQueue mBluetoothQueue;
    private Peripheral mRemoveBondPending;
    private EncryptionState mEncryptionState;
    private Peripheral mNewPeripheral = null;
    private boolean mReconnectPending = false;
    private boolean mUnpairPending = false;
    private boolean mOadRemoveBondPending = false;
    private boolean mClearLastDeviceAfterForgetPending = false;
    private boolean mUserDisconnected = false;
    private int mGattErrorCounter = 0;
    private boolean mWatchInOADMode = false;
    private boolean mDfuOn = false;
    private boolean mIsForgetProcess = false;
    private boolean mIsSecondAddTry = false;
    private boolean mNewConnectProcess = false;
    private boolean deviceDiscovered = false;
    private int deviceConnCall = 0;
    private Peripheral mPendingConnect;

    private ICDServiceCallbacks mIcdServiceCallbacks;

    // current connection state
    private volatile int currentConnectionState;

    private int connectionAttempt = 0;

    // current connection and gatt
    protected BluetoothGatt mBluetoothGatt;

    protected boolean mHasRefreshedDevice = false;

    protected static volatile boolean mInServiceMode = false;
    public static boolean oadReconnectFail = false;
    public boolean mConnectionIsOnGo = false;
    public boolean mGattErrorReceived = false;

    public static boolean mIsFMPRunning = false;
    public static BluetoothGattCharacteristic mCdpCharacteristic = null;

    private int CONNECT_TIMEOUT = 40000;

    private Handler mSearchScanHandler = new Handler();
    private Handler mDisconnectScanHandler = new Handler();

    /**
     *  The states of device encryption
     */
    private static enum EncryptionState {
        ENCRYPTION_ON_ACTIVE,       // CDP encrypted & active/paired to Android device
        ENCRYPTION_OFF_ACTIVE,      // CDP not encrypted & active/paired to Android device

        // Intermediate states while a change of the device's encryption state is pending
        ENCRYPTION_ON_PENDING_CDP_NOT_SENT,
        ENCRYPTION_OFF_PENDING_CDP_NOT_SENT,
        ENCRYPTION_ON_PENDING_CDP_SENT,
        ENCRYPTION_OFF_PENDING_CDP_SENT
    }

    /**
     * Runs on every drop to disconnected. The branches are checked in order and only the first
     * match acts, so a pending user disconnect outranks encryption, unpair, OAD and reconnect
     * requests. Every branch that returns skips the attempt-limit check and the disconnect poll
     * timer at the end.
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

            // Without auto-connect, the existing gatt object is reused through connect().
            // Otherwise the gatt is closed and a fresh connection is made. A true from removeBond
            // means bond removal has started, so no reconnect is made here.
            if (null != mBluetoothGatt && !isAutoConnectSupported()) {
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
                // Read before clearing the last connected device, so the check sees the state from
                // before the clear.
                boolean isND = isNordicDeviceConnected();
                clearLastConnectedDevice();
                deviceDiscovered=false;
                deviceConnCall = 0;
                // Scans again for a device only when nothing is connected and the check above was
                // false.
                if(isDisconnected()&& !isND){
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

            // Reconnects only when the peripheral was only ASSOCIATED. For a real bond, removal is
            // started and nothing reconnects here.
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
                closeGatt();
            mReconnectPending = false;
            
            // mNewPeripheral is used once and then cleared, so a later reconnect goes back to the
            // active peripheral.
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

        // Gives up after more than two counted attempts, outside service and OAD mode. Only a
        // NOT_BONDED peripheral is reported as connection trouble. A bonded one is left to keep
        // reconnecting.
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
        // During DFU no poll timer is started, so this service does not compete for the device.
        if (mDfuOn) {
            stopDisconnectPollTimer();
            stopSecondConnectionTimer();
            return;
        }

        if (PeripheralAccess.getInstance(mContext).getActivePeripheral() != null) {
            // The timeout is the idle scan preference plus 10 s. A preference of 30000 gives 40000
            // ms. This overwrites the field's default.
            CONNECT_TIMEOUT = 10000 + CDServicePreferences.getInstance(mContext).getInt(CDServicePreferences.PrefKey.IDLE_SCAN_TIMEOUT);
            startDisconnectPollTimer(CONNECT_TIMEOUT);
        }
    }

    /**
     * Disconnects before closing. Any exception is logged, and the field is set to null even if
     * the calls fail.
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
     * The first busy error disconnects and reconnects. A second one before the counter is reset
     * gives up and reports GATT_BUSY_ERROR. The flag it sets makes the next disconnect callback
     * return without reconnecting.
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
     * Sets the state field directly instead of through setCurrentConnectionState.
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
        // mGattErrorReceived doubles as a decision. With no active peripheral or no bond, it is
        // cleared and a reconnect follows at once. Otherwise bond removal starts, no reconnect is
        // made, and the flag stays set for the disconnect callback.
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
     * With an active peripheral, cleanup is left to forgetIfDisconnected. Without one, the gatt is
     * closed and every connection timer is stopped here.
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

    private void sendStopFindMyPhone() {
        // Sent only on a live connection outside service mode. It is a single byte, 0xC4, written
        // without response on the CDP characteristic.
        if (!mInServiceMode && isConnected()) {
            Log.d(TAG,"Stop Find My Phone");
            byte value[] = new byte[1];
            value[0] = (byte) 0XC4;
            mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
                    mCdpCharacteristic, value, null));
        }
    }

    public void stopFMPFromApp() {
        Log.d(TAG,"FMPRunning?="+mIsFMPRunning);
        // The flag is cleared first, so repeated calls send the stop command only once.
        if(mIsFMPRunning) {
            mIsFMPRunning = false;
            sendStopFindMyPhone();
            stopFindMyPhone();
        }
    }

    /**
     * Returns false when there is no device or it is already BOND_NONE. Returns true once removal
     * was attempted, even if the reflective call threw. The hidden BluetoothDevice.removeBond is
     * reached by reflection.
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

        // Records which peripheral's bond removal is in flight.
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
     * Changes only the stored state, ASSOCIATED to NOT_BONDED. The system bond is untouched.
     * Returns false for any other state.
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
     * The flag is set before the attempt, so it stays true even when the refresh fails. A null
     * gatt or a missing method is caught and gives false.
     */
    private boolean refreshDeviceCache(){
        Log.d(TAG,"Refresh device so we can do a new service discovery");
        mHasRefreshedDevice = true;
        try {
            Method localMethod = mBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                return (Boolean) localMethod.invoke(mBluetoothGatt);
            }
        }
        catch (Exception localException) {
            Log.e(TAG,"An exception occured while refreshing device");
        }
        return false;
    }


    public void checkActivePeripheral(){
        if(PeripheralAccess.getInstance(mContext).getActivePeripheral() != null) {
            startConnectionCheckTimer();
        }
    }

    private void checkConnectionState(){

        if(PeripheralAccess.getInstance(mContext).getActivePeripheral() != null) {
            // Reports a timeout only when no attempt has been counted and neither service nor OAD
            // mode is on.
            if ((!isConnected()) && connectionAttempt == 0 && (!mInServiceMode && !mWatchInOADMode)) {
                mIcdServiceCallbacks.onOverConnectionAttempts(CDEnums.CDConnectionTrouble.CONNECTION_TIMEOUT);
            }
        }
    }

    public void printBondedDevices(){
        Log.d(TAG, "bonded devices: " + mBluetoothAdapter.getBondedDevices().toString());
    }

    /**
     * Scans with this callback only keep the radio scanning. Results are dropped.
     */
    private BluetoothAdapter.LeScanCallback mXiaomiLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        }
    };

    /**
     * Connects the deferred peripheral only when a forget and a new connect are both pending.
     * Clearing mIsForgetProcess makes it run once.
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
     * Returns the stored address and its neighbour, or null for no active peripheral, other names,
     * a null address or an unparsable address. For a non-DFU name the neighbour is address + 1:
     * AA:BB:CC:DD:EE:FF gives AA:BB:CC:DD:EF:00.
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
                        String newAdd = hexString.replaceAll("(..)(?!$)", "$1:");
                        String[] possibleAdd = new String[]{oldAdd, newAdd};
                        return possibleAdd;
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
                        // A DFU name looks one below, AA:BB:CC:DD:EF:00 gives AA:BB:CC:DD:EE:FF,
                        // and the computed address comes first in the result.
                        val = val - 1;
                        String hexString = Long.toHexString(val);
                        Log.d(TAG,"hexString : "+hexString);
                        hexString = hexString.toUpperCase();
                        // keep leading zeros of the 6-byte address
                        hexString = String.format("%12s", hexString).replace(' ', '0');
                        String newAdd = hexString.replaceAll("(..)(?!$)", "$1:");
                        String[] possibleAdd = new String[]{newAdd, oldAdd};
                        return possibleAdd;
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
     * Only a 2000 ms period uses the device lookup callback. Any other period uses the empty one.
     * The scan is stopped before it starts so that callback never runs twice. Each call uses a new
     * Handler, so earlier delayed stops are not cancelled.
     */
    private void scanForTime(int scanPeriod) {
        BluetoothAdapter.LeScanCallback scanCallback;
        if (scanPeriod == 2000){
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

    final Runnable mDisconnectScanRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "currentConnectionState? " + currentConnectionState + " ,mConnectionIsOnGo? " + mConnectionIsOnGo);
            stopLeScan(mLeScanForDisconnectCallback);
        }
    };

    /**
     * The runnable stops the scan after scanPeriod unless a match cancels it first. A runnable
     * posted by an earlier call is not removed here.
     */
    public void scanOnDisconnect(int scanPeriod){
        Log.d(TAG,"scanOnDisconnect()");
        stopLeScan(mLeScanForDisconnectCallback);
        mDisconnectScanHandler.postDelayed(mDisconnectScanRunnable,scanPeriod);
        startLeScan(mLeScanForDisconnectCallback);
    }

    public void scanForSearch(int scanPeriod){
        Log.d(TAG,"scanForSearch()");
        Log.d(TAG,"getPossibleAddress? " + getPossibleAddress());
        // Scans only when a pair of addresses can be derived from the active peripheral.
        if(getPossibleAddress() != null) {
            stopLeScan(mLeScanSearchCallback);
            mSearchScanHandler.postDelayed(mSearchScanRunnable,scanPeriod);
            startLeScan(mLeScanSearchCallback);
        }
    }

    final Runnable mSearchScanRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "currentConnectionState? " + currentConnectionState + " mDfuOn? " + mDfuOn + " mConnectionIsOnGo? " + mConnectionIsOnGo);
            stopLeScan(mLeScanSearchCallback);
            // With no match in time, reconnects through the delayed timer, but only if still
            // disconnected, outside DFU and with no connect in progress.
            if (isBluetoothEnabled() && isNordicDeviceConnected()
                    && currentConnectionState == BluetoothProfile.STATE_DISCONNECTED && !mDfuOn && !mConnectionIsOnGo) {
                closeGatt();
                startDelayedConnectionTimer();
            }
        }
    };

    private void setAndConnectForDisconnect(BluetoothDevice device){
        // Cancelling the pending stop keeps the scan running. The Peripheral is built as BONDED or
        // NOT_BONDED from the system bond state.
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

    private void setAndConnect(BluetoothDevice device){
        Log.d(TAG,"setAndConnect()");
        Log.d(TAG,"currentConnectionState? " + currentConnectionState + " mDfuOn? " + mDfuOn + " mConnectionIsOnGo? " + mConnectionIsOnGo);
        // Unlike setAndConnectForDisconnect, this also requires the Nordic check and closes the
        // old gatt first. It does not check mConnectionIsOnGo.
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

    private void sendPossibleAddToOad(String address, String name) {
        Log.d(TAG, "sendPossibleAddToOad()");
        if (isBluetoothEnabled()) {
            final Intent intent = new Intent("com.connectedevice.action.POSSIBLE_ADDRESS_RECEIVED");
            intent.putExtra("com.connectedevice.extra.POSSIBLE_ADDRESS", address);
            intent.putExtra("com.connectedevice.extra.POSSIBLE_NAME", name);
            sendBroadcast(intent);
        }
    }


}
