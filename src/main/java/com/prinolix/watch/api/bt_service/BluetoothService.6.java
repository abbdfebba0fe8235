package com.prinolix.watch.api.bt_service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheralSettings;
import com.prinolix.watch.api.btdevice.BTServiceAttributes;
import com.prinolix.watch.api.btdevice.BleAction;
import com.prinolix.watch.api.btdevice.BluetoothQueue;
import com.prinolix.watch.api.domain.AlertCategories;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.registration.RegManager;
import com.prinolix.watch.api.user_activity.UserActivityManager;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class BluetoothService {

    private String TAG = BluetoothService.class.getSimpleName();

    protected BluetoothGatt mBluetoothGatt;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Static and volatile so every instance and thread sees one flag. changeAddAfterDfu clears it.
     */
    protected static volatile boolean mInServiceMode = false;

    /**
     * GATT handles are static and shared by all instances. mCdpCharacteristic is also public.
     */
    protected static BluetoothGattService mDeviceInfoService = null;
    protected static BluetoothGattCharacteristic mCdpHeartbeatCharacteristic = null;
    protected static BluetoothGattDescriptor mCdpHeartbeatCharConfig = null;
    public static BluetoothGattCharacteristic mCdpCharacteristic = null;


    private UserActivityManager mUserActivityManager;
    private RegManager mRegManager;


    private EncryptionState mEncryptionState;

    private boolean mDfuOn = false;
    private static boolean mErrorOnDfu = false;

    private enum EncryptionState {
        ENCRYPTION_ON_ACTIVE,
        ENCRYPTION_OFF_ACTIVE,
        ENCRYPTION_ON_PENDING_CDP_NOT_SENT,
        ENCRYPTION_OFF_PENDING_CDP_NOT_SENT,
        ENCRYPTION_ON_PENDING_CDP_SENT,
        ENCRYPTION_OFF_PENDING_CDP_SENT
    }

    private BluetoothQueue mBluetoothQueue;

    private boolean mReconnectPending = false;

    private Context mContext;

    private void disconnectAndReconnect(){
        Log.d(TAG, "disconnect()");

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }

        // a reconnect is now pending
        mReconnectPending = true;
        // Setting state 0 also resets the event counters and broadcasts the disconnected state
        // before the poll timer starts.
        setCurrentConnectionState(0); // disconnected
        // The connect timeout becomes the idle scan timeout plus 10000. An idle scan timeout of
        // 30000 gives 40000, the field's starting value.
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

    public void setSelectedTimezoneTime(String timezoneId, String successBroadcast){
        Log.d(TAG, "time data in org.bluetooth.service.current_time format");
        // Returns silently with no broadcast while disconnected, so callers waiting on
        // successBroadcast get nothing.
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null) ||isDisconnected() ) {
            return;
        }
        if (mCdpCharacteristic == null) {
            Log.e(TAG, "CDP Characteristic is null!");
           return;
        }
        Calendar calendar = null ;

        // A null id means the phone's default zone. An id that TimeZone does not recognise yields
        // GMT.
        if (timezoneId != null){
            TimeZone timezone = TimeZone.getTimeZone(timezoneId);
            calendar = Calendar.getInstance(timezone);
        } else{
            TimeZone timezone = TimeZone.getDefault();
            calendar = Calendar.getInstance(timezone);
        }
        boolean activityMonitorSupported = Util.isWatchSupportingActivityMonitor(mContext);
        // With the activity monitor supported, the success broadcast moves to the Unix-time write,
        // so only the last queued write of the pair carries it.
        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, getTimeData(calendar), activityMonitorSupported ? null : successBroadcast));

        if (activityMonitorSupported) {
            mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, getUnixTime(), successBroadcast));
        }
    }


    /**
     * Queue a write of the host OS to the CDP characteristic
     */
    private void writeHostOSConfiguration() {
        // Uses the same 2-byte preamble and command byte layout as the other CDP writes. The
        // fourth byte is the host OS value.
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

        // Hardware major 2 running software subminor 56 to 59, on a non-Nordic device, takes alert
        // categories packed up to 8 per write. Every other watch gets one 5-byte write per
        // category.
        if( deviceInfo.getHardwareRevisionMajor() == 2 &&
                deviceInfo.getSoftwareRevisionSubminor() >= 56 && deviceInfo.getSoftwareRevisionSubminor() <= 59 && !isNordicDeviceConnected()) {

            int count = 0;
            byte[] data = null;
            int bytesRemainingInBlob = 0;
            int i = 0;

            for (Byte category : AlertCategories.CATEGORY_MASK_TO_PREFERENCE.keySet()) {
                if ((count % 8) == 0) { // first of 8
                    // Each blob is sized to the categories still left, capped at 8. With 11
                    // categories the first write is 3 + 8*2 = 19 bytes and the second is 3 + 3*2 =
                    // 9 bytes, so the last partial blob is still sent.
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
                // Category order follows the map's key-set iteration, which decides which
                // categories share a write.
                data[i++] = (byte) category.byteValue();
                data[i++] = notificationStatus;
                count++;
                bytesRemainingInBlob--;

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

                data[3] = (byte)category.byteValue();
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
        // The value is sent as its low byte, so 300 arrives as 44.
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

    private void sendCurrentTimeFormat() {
        Log.d(TAG, "sendCurrentTimeFormat");
        if (mCdpCharacteristic == null) {
            return;
        }
        // Settings are kept per device address, so with no connected device nothing is sent.
        String addr = getConnectedDeviceAddress();
        if (addr == null) {
            return;
        }
        CDPeripheralSettings settings = CDServicePreferences.getInstance(mContext).getPeripheralSettings(addr);

        // Starts at the standard code so an unmatched format is sent as 0x00.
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
     * System Bluetooth actions go through the Context. The com.connectedevice actions reach
     * localBroadcastReceiver only when sent through LocalBroadcastManager. An action added to the
     * wrong filter is never received.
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

        // Fires once the user unlocks the device, not merely when the screen turns on.
        systemFilter.addAction(Intent.ACTION_USER_PRESENT);

        mContext.registerReceiver(screenChangedReceiver, systemFilter);
    }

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
     * Runs after a firmware update ends. It always clears mDfuOn and mInServiceMode and always
     * starts the second connection timer, whether or not the address below is rewritten.
     */
    public void changeAddAfterDfu(boolean dfuSuccessful){

        mDfuOn = false;
        mInServiceMode = false;

        PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        Peripheral p = pAccess.getActivePeripheral();
        if (p != null) {
            // The address is rewritten only after a successful update, and only when the active
            // peripheral's name contains "dfu" and either "vroom" or "carfit", ignoring case.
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
                        // add colons
                        String newAdd = hexString.replaceAll("(..)(?!$)", "$1:");
                        Log.d(TAG, "newAdd : " + newAdd);

                        p.setAddress(newAdd);
                        p.setBluetoothDevice(mBluetoothAdapter
                                .getRemoteDevice(newAdd));

                        // The name is replaced by the bare upper-case family name, which drops the
                        // "dfu" part. A name containing both words becomes VROOM.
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
     * A missing descriptor triggers a reconnect instead of a write. writeDescriptor returns false
     * when the write could not be started, which ends in a disconnect broadcast. Success is only
     * known in onDescriptorWrite.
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
     * Static, so every instance shares these counters. They return to 0 on each disconnect.
     */
    private static int hardDrivingEventVal = 0;
    private static int roadShockEventVal = 0;



    /**
     * Synchronized so concurrent callers cannot interleave the field write and the reset. The
     * state update is broadcast on every call, even when the state is unchanged.
     */
    private synchronized void setCurrentConnectionState(int currentConnectionState) {
        this.currentConnectionState = currentConnectionState;

        // 0 means disconnected and 2 means connected, the same values broadcastStateUpdate tests.
        if (currentConnectionState == 0) { // disconnected
                hardDrivingEventVal = 0;
                roadShockEventVal = 0;
        }else if (currentConnectionState == 2) { // connected
            // Registration runs only while the bond state is not yet ASSOCIATED, so repeated
            // connects register the watch once.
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

    private volatile int currentConnectionState;
    private int CONNECT_TIMEOUT = 40000;

    private void writeDataHeartbeatTime() {
        byte[] heartbeatData = new byte[3];
        heartbeatData[0] = (byte) 0x05;
        heartbeatData[1] = (byte) 0x01;
        heartbeatData[2] = (byte) 0x90;
        // Goes to the heartbeat characteristic, not the CDP characteristic.
        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpHeartbeatCharacteristic, heartbeatData, null));
    }

    /**
     * These writes are queued in this order. DEVICE_CONFIGURED rides on the last time write, so
     * the sensitivity write is queued after the action that carries it. If there is no connected
     * address, or setSelectedTimezoneTime returns early, no DEVICE_CONFIGURED is queued at all.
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
     * The argument is the broadcast action attached to the time write, not a preference key.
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
     * Queues six reads. Only the sixth carries DEVICE_INFO_READ. Without the device information
     * service nothing is queued and that broadcast never comes.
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
     * Only states 2 and 0 change the activity manager. Any other state leaves its connected flag
     * as it was.
     */
    private void broadcastStateUpdate() {

        if (mUserActivityManager != null) {
            if (currentConnectionState == 2) { // connected
                mUserActivityManager.setConnected(true);
            } else if (currentConnectionState == 0) { // disconnected
                mUserActivityManager.setConnected(false);
            }
        }

        Intent stateIntent = new Intent("com.connectedevice.action.STATE_CHANGE");
        stateIntent.putExtra("com.connectedevice.extra.STATE", currentConnectionState);

        Peripheral peripheral = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        if(peripheral != null){
            // The address extra is present only while there is an active peripheral.
            stateIntent.putExtra("extra_device_address", peripheral.getAddress());
        }

        sendBroadcast(stateIntent);
    }

    protected void broadcastDisconnect() {
        Intent disconnectBroadcast = new Intent("com.connectedevice.action.DISCONNECT");
        sendBroadcast(disconnectBroadcast);
    }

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
     * Time months run 0 to 11 and weekDay runs 0 (Sunday) to 6, hence the +1 on both. The year
     * goes low byte first, so 2024 (0x07E8) is sent as E8 07.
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

    private byte[] getTimeData(Calendar localTime) {
        Log.d(TAG, "getting current time");


        // Same layout as getTimeData() but taken from the given calendar's zone. The year is split
        // the same way.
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
     * Whole seconds since the epoch, sent high byte first in four bytes. 1700000000 is 0x6553F100
     * and goes out as 65 53 F1 00. Bits above 32 are dropped.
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
}
