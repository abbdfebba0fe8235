package com.prinolix.watch.api.bt_service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.btdevice.BleAction;
import com.prinolix.watch.api.btdevice.BluetoothQueue;
import com.prinolix.watch.api.domain.AlertCategories;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.Util;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class BluetoothService  {
    private String TAG = BluetoothService.class.getSimpleName();
    private Context mContext;

    private BluetoothQueue mBluetoothQueue;
    private static int SCAN_PERIOD = 10000;


    private enum EncryptionState {
        ENCRYPTION_ON_ACTIVE,
        ENCRYPTION_OFF_ACTIVE,
        ENCRYPTION_ON_PENDING_CDP_NOT_SENT,
        ENCRYPTION_OFF_PENDING_CDP_NOT_SENT,
        ENCRYPTION_ON_PENDING_CDP_SENT,
        ENCRYPTION_OFF_PENDING_CDP_SENT,
    }

    /**
     * For each tracked device, ensures a stored Peripheral exists, then reports it through
     * onDiscoveredPeripheral. An unknown device gets a new record marked Nordic, and that record
     * is created even when broadcasting turns out to be disabled.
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

                    // Checked inside the loop, so clearing the broadcast flag or emptying the map
                    // stops the remaining devices from being reported.
                    if (!mBroadcastConnectedDevice || mConnectedDeviceTrack.size() == 0) {
                        return;
                    }
                    // Skips an address that left the map after the key set was taken.
                    if (!mConnectedDeviceTrack.containsKey(bAdd)) {
                        continue;
                    }
                    mIcdServiceCallbacks.onDiscoveredPeripheral(cdp);
                }
            }
        }
    }

    protected static volatile boolean mInServiceMode = false;

    protected static BluetoothGattCharacteristic mOadImgBlockCharacteristic = null;
    protected static BluetoothGattCharacteristic mOadImgIdentifyCharacteristic = null;

    protected static BluetoothGattCharacteristic mImmAlertCharacteristic = null;
    public static BluetoothGattCharacteristic mCdpCharacteristic = null;
    /**
     * Both this and isDisconnected are false while the connection is connecting or disconnecting.
     */
    public boolean isConnected() {
        return BluetoothGatt.STATE_CONNECTED == currentConnectionState;
    }

    public boolean isDisconnected() {
        return BluetoothGatt.STATE_DISCONNECTED == currentConnectionState;
    }

    private volatile int currentConnectionState;

    public void refreshTimeFormat() {
        sendCurrentTimeFormat();
        setTimeFromGMTPrefKey(null);
    }

    /**
     * Only levels 0 and 6 are accepted. While connected and supported, the level is sent and kept
     * pending, and nothing is broadcast here. Otherwise it is stored as active and broadcast.
     */
    public void writeEncryptionLevel(byte encryptionLevel) {

        //don't configure settings during an OAD service session
        if (mInServiceMode)  {
            // Broadcasts the unchanged state so listeners are told the request was not applied.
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
            // This runs before the connection check, so associated peripherals are removed even
            // when the watch is offline.
            PeripheralAccess.getInstance(mContext).removeAllAssociatedPeripherals();

        }

        if (isConnected() && isEncryptionLevelSupported()) {


            // The new level stays pending until the watch has applied it
            if (encryptionLevel == 0) {
                mEncryptionState = EncryptionState.ENCRYPTION_OFF_PENDING_CDP_SENT;
            } else {
                mEncryptionState = EncryptionState.ENCRYPTION_ON_PENDING_CDP_SENT;
            }
            // Returns before the broadcast below, so a pending level is not announced as active
            // from this method.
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

        // -1 becomes 0xFFFF. Any other timeout is scaled by 10, so 30 becomes 300.
        if (timeout == -1)  {
            linkLossTimeout = 0xFFFF;
        } else {
            linkLossTimeout = timeout * 10;
        }

        byte[] bytes = new byte[5];
        bytes[0] = 2;
        bytes[1] = (byte) 0xC3;
        bytes[2] = 7;
        // Little-endian, unlike the other 16-bit fields in this class. 300 = 0x012C is sent as
        // 0x2C, then 0x01. Only the low 16 bits are kept.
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

        // enable values above 2 are rejected.
        if (enable > 2 )  {
            Log.e(TAG, String.format("Invalid Lifestyle Enable: %d", enable));
            return;
        }

        byte[] bytes = new byte[6];
        bytes[0] = 2;
        bytes[1] = (byte) 0xC3;
        bytes[2] = 11;
        // Big-endian 16-bit rate. 600 = 0x0258 is sent as 0x02, then 0x58.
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

        // The 0..100 range fits in the single byte at index 3.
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
                // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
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

        // The 13-byte frame is 2 header bytes, 2 step bytes, and three 3-byte percentage fields at
        // offsets 4, 7 and 10.
        byte [] bytes = new byte[13];
        bytes[0] = 2;
        bytes[1] = 18;
        // Big-endian step count. 10000 = 0x2710 is sent as 0x27, then 0x10. Higher bits are
        // dropped.
        bytes[2] = (byte) ((steps >> 8) & 0xFF);
        bytes[3] = (byte) (steps & 0xFF);
        System.arraycopy(restPercentage, 0, bytes, 4, 3);
        System.arraycopy(lowActivityPercentage, 0, bytes, 7, 3);
        System.arraycopy(highActivityPercentage, 0, bytes, 10, 3);

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));
    }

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
        // Big-endian 16-bit goal. 5000 is sent as 0x13, then 0x88.
        bytes[3] = (byte) ((activityGoal >> 8) & 0xFF);
        bytes[4] = (byte) (activityGoal & 0xFF);

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));
    }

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
        // Big-endian 16-bit value. Only the low 16 bits reach the watch.
        bytes[3] = (byte) ((inactiveReminderTime >> 8) & 0xFF);
        bytes[4] = (byte) (inactiveReminderTime & 0xFF);

        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, bytes, null));
    }

    public void updateAlertSourceMask(Byte[] alertCategories, boolean[] isOn)
    {

        //don't configure settings during an OAD service session
        if (mInServiceMode )
            return;

        // Each category takes 2 bytes, so 8 categories give the largest frame: 3 + 8 * 2 = 19
        // bytes.
        if (alertCategories.length > 8) {

            Log.e(TAG, String.format("Too many alert categories in Alert Configuration: %d,  max: 8", alertCategories.length));
            return;


        }

        if (alertCategories.length != isOn.length) {
            Log.e(TAG, "Length of alertCatagories must equal length of isOn");
            return;
        }


        // Returns silently when the CDP characteristic is not yet known.
        if (mCdpCharacteristic == null) {
            return;
        }

        Log.d(TAG, "Updating alert source mask");

        // With 2 categories the frame is 3 + 2 * 2 = 7 bytes of (category, on/off) pairs after the
        // header.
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
     * Transports are tried in order: Nordic CDP frame, then the immediate alert characteristic,
     * then the 3-byte CDP frame. If none applies, nothing is sent.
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
     * Same path order as triggerImmediateAlertFindMe, with byte 1 set to 0x00 instead of 0x08.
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
     * Same frames as find-me, with byte 2 set to 0 to stop the alert.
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

    public void sendBatteryAlert(byte batteryPercentage) {

        //don't send battery alert if in OAD service session
        if (mInServiceMode || !isConnected())
            return;

        Log.d(TAG, String.format("sending battery alert with percentage %s", batteryPercentage));
        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
             mCdpCharacteristic, new byte[]{32, batteryPercentage}, null));
    }

    public void sendAlert(byte alertCategory, String message, int unreadForCategory, String title, String time, String subtitle)
    {
        //don't send alert if in OAD service session
        if (mInServiceMode || !isConnected())
            return;

        // On non-Nordic watches, an alert with no text or a zero unread count only updates the
        // unread count.
        if((unreadForCategory == 0 || message == null || message.isEmpty()) && !isNordicDeviceConnected()) {
            sendUnreadAlert(alertCategory, unreadForCategory);
            return;
        }

        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        switch (alertCategory) {
            case 1:
            case 4:
            case 9: {
                // No break here. A non-Nordic watch falls through to case 0, which ends in the
                // same break.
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
                // Hardware revision 2 gets the full alert for categories 3 and 7, whatever the
                // connected type.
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
                // Category 5 needs hardware revision 2 and software subminor 68 or later.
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
        // Reached by every category that did not send a full alert.
        Log.d(TAG, "Going for default");
        if(!isNordicDeviceConnected())
            sendUnreadAlert(alertCategory, unreadForCategory);
        else
            sendUnreadNewAlertForNordic(alertCategory, unreadForCategory);

    }

    public void clearAlertCategory(byte alertCategory)
    {
        //don't clear alert category if in OAD service session
        if (mInServiceMode )
            return;

        Log.d(TAG, String.format("clear alerts for category %s", alertCategory));
        // An unread count of 0 clears the category. This does not check the connection state.
        sendUnreadAlert(alertCategory, 0);
    }

    //entering OAD mode methods:

    private boolean mOadRemoveBondPending = false;


    private boolean mWatchInOADMode = false;
    private ICDServiceCallbacks mIcdServiceCallbacks;



    public void enterOadModeReq() {
        Log.d(TAG, "enterOadModeReq()");

        // This is the only write here that asks for a response. Service mode is set afterwards,
        // and from then on the configuration setters return early.
        mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_DEFAULT, mCdpCharacteristic,
                new byte[]{(byte) 0xF0}, null));



        mInServiceMode = true;

        mOadRemoveBondPending = true;
    }

    public void sendOadImgIdentifyReq(byte [] data)  {
        Log.d(TAG, "sendOadImgIdentifyReq()");
        // OAD requests are dropped unless enterOadModeReq or inDFUMode has set service mode first.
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
        // Does not clear mWatchInOADMode, so isWatchInOADMode keeps reporting true.
        mInServiceMode = false;
        Log.d(TAG, "exitOadMode(), making mInServiceMode false");

    }


    /////////////////////////DFU
    public void inDFUMode() {
        mInServiceMode = true;
        Log.d(TAG, "InDfu");
    }
    public void exitDfuMode() {
        mInServiceMode = false;
        // Also clears mDfuOn, which exitOadMode leaves untouched.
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



    private HeartbeatTimer mHeartbeatTimer = null;
    private boolean mDfuOn  = false;
    private EncryptionState mEncryptionState;
    private static HashMap<String, BluetoothDevice> mConnectedDeviceTrack;
    private static boolean mBroadcastConnectedDevice = false;


    /**
     * Creates the timer on first use and restarts it afterwards.
     */
    private void resetHearBeatTimer(){
        if (mHeartbeatTimer == null) {
            startHeartbeatTimer();
        }
        else {
            mHeartbeatTimer.restartTimer();
        }
    }


    private String getFileNameTimestampFormatted() {
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);

        return sdf.format(calendar.getTime());

    }


    private void connectTry() // restart the LE scan, stopped again after SCAN_PERIOD
    {
        // Stops any running scan before the stop is scheduled and the new scan starts.
        stopLeScan(mLeScanCallback); // Stop the scanning
        // The handler binds to the calling thread's Looper, so this must run on a thread that has
        // one.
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

}
