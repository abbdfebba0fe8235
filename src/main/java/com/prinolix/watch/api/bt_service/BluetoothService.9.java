package com.prinolix.watch.api.bt_service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.btdevice.BleAction;
import com.prinolix.watch.api.btdevice.BluetoothQueue;
import com.prinolix.watch.api.domain.AlertCategories;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.LifestyleReport;
import com.prinolix.watch.api.utilities.Util;

public class BluetoothService {

    private String TAG = BluetoothService.class.getSimpleName();

    private static ServiceModel mServiceModel = null;
    private Context mContext;
    private BluetoothQueue mBluetoothQueue;
    private EncryptionState mEncryptionState;
    private boolean mIsSecondAddTry = false;
    /**
     * Static and volatile, so the service-mode flag is shared by every instance and a write from
     * one thread is seen by the others.
     */
    protected static volatile boolean mInServiceMode = false;

    public static byte currDataRateResolution;

    public static BluetoothGattCharacteristic mCdpCharacteristic = null;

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

    private Handler mSearchScanHandler = new Handler();

    private static boolean isSpeedLoggingEnable = false;
    private static boolean isSpeedAccLoggingEnable = false;

    /**
     * Static, so a new FFT sample count set through one instance applies to all.
     */
    private static int NO_OF_SAMPLES = 4096;
    private boolean isClearingFFTValues = true;
    private int SDEV_Y_SAMPLE_CNT = 400;
    private int SDEV_Z_SAMPLE_CNT = 400;

    public static boolean isClearingBuffers = false;
    private static boolean isStraightRoad;

    private BluetoothAdapter.LeScanCallback mLeScanForDisconnectCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(TAG, "onLeScan");
            if (isNordicDeviceConnected()) {
                String[] getAdd = getPossibleAddress();
                boolean takeAction = false;
                if (getAdd != null) {
                    // A non-null result from getPossibleAddress() must hold at least two non-null
                    // entries. Either address stops the scan and reconnects to the advertising
                    // device.
                    if (getAdd[0].equals(device.getAddress())) {
                        stopLeScan(mLeScanForDisconnectCallback);
                        takeAction = true;
                    } else if (getAdd[1].equals(device.getAddress())) {
                        stopLeScan(mLeScanForDisconnectCallback);
                        takeAction = true;
                    }
                } else {
                    // With no candidate addresses, the first advertisement of any device stops the
                    // scan, and the stored device of the active peripheral is reconnected instead.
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
                // Without a Nordic connection, only the active peripheral's own address ends the
                // scan.
                if (p != null && p.getAddress().equals(device.getAddress())) {
                    stopLeScan(mLeScanForDisconnectCallback);
                    setAndConnectForDisconnect(device);
                }
            }
        }
    };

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
                    // On the first try, the pending search timeout is cancelled before the address
                    // goes to the OAD step, so it cannot fire afterwards. On the second try, the
                    // device is connected directly.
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

    private BluetoothAdapter.LeScanCallback mGetDeviceLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            final PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
            final Peripheral p = pAccess.getActivePeripheral();
            // This callback never stops the scan. Every matching advertisement refreshes the
            // stored device and name, so the caller must stop the scan.
            if (p != null && p.getAddress().equals(device.getAddress())) {
                p.setBluetoothDevice(device);
                p.setName(device.getName());
                pAccess.updatePeripheral(p);
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mXiaomiLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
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
            // Only known peripherals that are not NOT_BONDED are connected. Unknown or unbonded
            // devices leave the scan running.
            if (p != null && !p.getBondState().equals(Peripheral.BondState.NOT_BONDED)) {
                connect(p.getAddress());
                stopLeScan(mLeScanCallback);
            }
        }
    };

    /**
     * Every start method stops any running timer of its kind first, so at most one instance of
     * each exists. Every stop method does nothing if the timer is already null.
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
     * Shares its three-byte prefix with the report-rate frame. Only the last byte carries the
     * level, and it is queued without a response, so no acknowledgement is awaited.
     */
    private void sendEncryptionLevel(byte encryptionLevel) {
        byte[] message = new byte[4];
        message[0] = 2;
        message[1] = -61;
        message[2] = 14;
        message[3] = encryptionLevel;

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, message, null));
    }

    public boolean isNordicDeviceConnected() {
        final PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        final Peripheral peripheral = pAccess.getActivePeripheral();
        if (peripheral != null) {
            final String name = peripheral.getName();
            if (peripheral.isNordic()) {
                return true;
            }

            // The name check is a case-insensitive substring match. A null name leaves only the
            // Nordic flag to decide.
            if (name != null && (name.toLowerCase().contains("vroom") || name.toLowerCase().contains("carfit"))) {
                return true;
            }
        }

        return false;
    }

    private boolean isEncryptionLevelSupported() {
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        if (deviceInfo == null)
            return false;

        // No encryption during Service Mode
        if (mInServiceMode)
            return false;

        // Nordic devices skip the revision check. Any other hardware major, or a null revision,
        // means no support.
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
    private boolean isBondingExpected() {
        // Bonding is expected from the moment the encryption-on request is sent until the
        // encryption-off request is sent. mEncryptionState must be set first, because a switch on
        // a null enum throws.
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

    private void broadcastEnryptionChange() {
        Intent intent = new Intent("com.connectedevice.action.ENCRYPTION_LEVEL_CHANGED");
        byte level;

        // Only the two settled states are broadcast, as level 0 or 6. A pending state logs an
        // error and sends nothing.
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

        intent.putExtra("com.connectedevice.extra.ENCRYPTION_LEVEL", (byte) level);
        sendBroadcast(intent);
    }
    private boolean isAutoConnectSupported() {
        // Nexus 5, Sony, Xiaomi and LG devices do not support auto-connect.
        if (DevInfo.isNexus5() || DevInfo.isSony() || DevInfo.isXiaomi() || DevInfo.isLG())
            return false;
        else
            return true;
    }

    /**
     * Unlike the encryption check, this has no service-mode or Nordic shortcut. Only hardware
     * majors 2 and 3 with a high enough subminor qualify.
     */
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

    private boolean isConnecteDevice(BluetoothDevice device) {
        final PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);

        if (pAccess.getPeripheral(device.getAddress()) != null)
            return true;

        final String name = device.getName();
        // Under a Turkish default locale, toLowerCase() turns 'I' into dotless 'ı', so the third
        // variant still matches such names. A name match also records the device as a NOT_BONDED
        // peripheral, so later calls succeed through the address lookup.
        if (name != null && (name.toLowerCase().contains("cookoo") || name.toLowerCase().contains("cogito") || name.toLowerCase().contains("cog\u0131to"))) {
            pAccess.createPeripheral(new Peripheral(mContext, device.getAddress(), device.getName(), Peripheral.BondState.NOT_BONDED));
            return true;
        }

        return false;
    }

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

    private boolean isNordicDevice(BluetoothDevice device) {
        final PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);

        // Any stored peripheral counts here, whether or not it is flagged Nordic. A name match
        // creates a NOT_BONDED record marked Nordic.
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

            // The rate is checked only after the service-mode, feature and connection gate. An
            // unknown rate is neither stored nor sent.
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
            // The mapped command value is narrowed to one byte. The two trailing zero bytes fill
            // out the fixed six-byte frame.
            message[3] = AlertCategories.REPORT_FREQ_TO_COMMAND.get(reportRate).byteValue();
            message[4] = (byte) 0;
            message[5] = (byte) 0;

            mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, message, null));
        }
    }

    public void setCarfitDataResolution(CDEnums.CFDataRecordingResolution dataResolution) {
        Log.d(TAG, "setCarfitDataResolution " + dataResolution);
        if (getCarfitLogging()) {
            Log.d(TAG, "Logging is enabled, do not change data resolution now");
            return;
        }
        if (isStraightRoad) {
            // On straight roads, high resolution is used only while speed or speed-acceleration
            // logging is on, and low resolution only while both are off. In any other case the
            // current rate is left as it is.
            switch (dataResolution) {
                case HIGH_RESOLUTION:
                    if (isSpeedLoggingEnable || isSpeedAccLoggingEnable) {
                        // ordinal() is used as the report-rate key, so reordering
                        // CFDataRateResolution changes which command is sent. The rate is also
                        // applied and reported only when logging is off.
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

    public void writeLifestyleReport(LifestyleReport lifestyleReport) {
        resetHearBeatTimer();
        new LifestyleReportTask().execute(lifestyleReport);
    }

    public void setCarfitSampleRate(CDEnums.CFSdevValues value, int number) {
        Log.d(TAG, "setCarfitSampleRate()");
        final CDServicePreferences prefs = CDServicePreferences.getInstance(getContext());
        switch (value) {
            case SDEV_Y_SAMPLE:
                prefs.putInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Y_SAMPLES, number);
                SDEV_Y_SAMPLE_CNT = number;
                // isClearingBuffers is raised before the buffers are cleared. It is a public
                // static, so other readers can see it while clearing is in progress.
                isClearingBuffers = true;
                clearSampleBufferValues();
                break;
            case SDEV_Z_SAMPLE:
                prefs.putInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Z_SAMPLES, number);
                SDEV_Z_SAMPLE_CNT = number;
                isClearingBuffers = true;
                clearSampleBufferValues();
                break;
            // Thresholds are only persisted here. setThresholds() then reapplies them for the
            // current data rate.
            case SDEV_Y_THRESOLD:
                prefs.putInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Y_THRESHOLD, number);
                setThresholds(isHighResolutionData(currDataRateResolution));
                break;
            case SDEV_Z_THRESOLD:
                prefs.putInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Z_THRESHOLD, number);
                setThresholds(isHighResolutionData(currDataRateResolution));
                break;
            case FFT_SAMPLE:
                // The new count is set before clearFFTValues() runs, so clearing sees the new
                // size. The flag is lowered only after clearing.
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
}
