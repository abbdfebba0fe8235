package com.prinolix.watch.api.bt_service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheralSettings;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.btdevice.BleAction;
import com.prinolix.watch.api.btdevice.BluetoothQueue;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.api.user_activity.UserActivityManager;
import java.util.HashMap;
import java.util.TimeZone;

public class BluetoothService {

    private String TAG = BluetoothService.class.getSimpleName();
    private Context mContext;
    /**
     * Static, so every instance shares the same model.
     */
    private static ServiceModel mServiceModel = null;

    private BluetoothQueue mBluetoothQueue;

    /**
     * Whether an unpair is pending
     */
    private boolean mUnpairPending = false;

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
     * Variable to denote that second connection attempt is done or not
     */
    private boolean mIsSecondAddTry = false;

    /**
     * Boolean for denoting whether device discovered when scanning
     */
    private boolean deviceDiscovered = false;

    /**
     * Number of device connect calls
     */
    private int deviceConnCall = 0;

    /**
     * Flag for check if enabling notifications is currently in progress
     */
    private static boolean mIsEnableNotificationInProgress = false;

    /**
     * Flag for check if read device info is currently in progress
     */
    private static boolean mIsReadDeviceInfoInProgress = false;

    /**
     * Enum for the encryption state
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

    /**
     * Status of encryption
     */
    private EncryptionState mEncryptionState;

    /**
     * HashMap for holding the connected devices
     */
    private static HashMap<String, BluetoothDevice> mConnectedDeviceTrack = null;

    /**
     * Manages connections and data communication with the GATT server hosted.
     */
    protected BluetoothGatt mBluetoothGatt;

    /**
     * Whether the watch is in service (DFU) mode
     */
    protected static volatile boolean mInServiceMode = false;

    /**
     * Denotes whether OAD Reconnect Fails or not
     */
    public static boolean oadReconnectFail = false;

    /**
     * Variable to denote that connection is on the go
     */
    public boolean mConnectionIsOnGo = false;

    /**
     * Denotes whether FMP is running or not
     */
    public static boolean mIsFMPRunning = false;

    /**
     * The CDP {@link BluetoothGattCharacteristic}
     */
    public static BluetoothGattCharacteristic mCdpCharacteristic = null;

    /**
     * Timer restarted on each received heartbeat
     */
    private HeartbeatTimer mHeartbeatTimer = null;

    /**
     * Represents the current connection state.
     */
    private volatile int currentConnectionState;

    /**
     * Receiver for the local intents
     */
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {

        // Drives the connection sequence one step at a time: each step's completion arrives here
        // as a local action that starts the next step. The usual order is services discovered,
        // device info read, CDP notifications, heartbeat notifications, then either the device
        // address read or the Nordic shortcut, then encryption level, then heartbeat time, then
        // configuration. Reordering branches does not change this order, but changing which step a
        // branch starts does.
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
            // Connection is complete: every retry counter, timer and reconnect flag is reset so
            // that the next disconnect starts its recovery from scratch.
            if ("com.connectedevice.action.DEVICE_CONFIGURED".equals(action)) {
                setCurrentConnectionState(2);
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

                connect();

            } else if ("com.connectedevice.action.CHECK_CONNECTION".equals(action)) {
                checkConnectionState();

            } else if ("com.connectedevice.action.ACTION_OAD_RECONNECTION_FAILED".equals(action)) {
                // GATT_CONNECTED clears this flag, so a failure notice that arrives after a
                // successful reconnect is ignored.
                if (oadReconnectFail)
                    giveOadReconnectFail();
            } else if ("com.connectedevice.action.GATT_CONNECTED".equals(action)) {
                broadcastChangeToConnected();
                oadReconnectFail = false;
                stopOADReconnectionAttempt();
                stopConnectionCheckTimer();

            } else if ("com.connectedevice.action.GATT_DISCONNECTED".equals(action)) {
                broadcastChangeToDisconnected();

            } else if ("com.connectedevice.action.SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "Services discovered -> read device info");
                readDeviceInformation();

            } else if ("com.connectedevice.action.CDP_DESCRIPTOR_WRITE".equals(action)) {
                Log.d(TAG, "Notifications successfully enabled for CDP characteristic -> enable notifications for heartbeat characteristic");
                mWatchInOADMode = false;
                writeCdpHeartbeatDescriptor();

            } else if ("com.connectedevice.action.CDP_HEARTBEAT_DESCRIPTOR_WRITE".equals(action)) {
                Log.d(TAG, "Notifications successfully enabled for heartbeat characteristic -> read device address");
                mIsEnableNotificationInProgress = false;			/* Notifications have been set, ok to go ahead */

                // Nordic watches skip the device address read. The address timer is stopped and
                // the alert, time and goal writes that would otherwise follow the heartbeat time
                // are sent directly, then configuration is broadcast.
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
                Log.d(TAG, "Notifications successfully enabled for OAD characteristic -> OAD connection setup finished");
                mIsEnableNotificationInProgress = false;		   /* Notifications have been set, ok to go ahead */

                mWatchInOADMode = true;

                stopConnSetupTimer();

                broadcastGattConfigured();

            } else if ("com.connectedevice.action.DEVICE_INFO_READ".equals(action)) {

                stopConnSetupTimer();
                mIsReadDeviceInfoInProgress = false;			    /* Read device information has been finished */

                // A Nordic watch in service mode skips notifications entirely. It jumps straight
                // to DEVICE_CONFIGURED, the action handled at the top of this receiver.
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
                stopReadDeviceAddressTimer();
                // The encryption state moves in two passes through this branch. A NOT_SENT state
                // sends the level (0 for off, 6 for on) and becomes SENT without writing the
                // heartbeat time. The next BD_ADDRESS finds SENT, promotes it to ACTIVE and only
                // then continues to the heartbeat time write.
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
                Log.d(TAG, "Device address read fail -> try to enable notifications again");
                // Clearing the flag lets the retry below go through the notification step again
                // instead of waiting on the timed-out run.
                if (mIsEnableNotificationInProgress) {
                    mIsEnableNotificationInProgress = false; // Read device address timed out, allow to try to set notification again
                }

                enableNotifications();

            } else if ("com.connectedevice.action.HEARTBEAT_WRITTEN".equals(action)) {
                Log.d(TAG, "heartbeat written");
                startHeartbeatTimer();
                configureDeviceForUse();

            } else if ("com.connectedevice.action.HEARTBEAT_RECEIVED".equals(action)) {
                Log.d(TAG, "heartbeat received");
                // The timer is normally started on HEARTBEAT_WRITTEN, but a heartbeat can arrive
                // first, so it is created here if missing.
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

                    // A single byte is written back on the CDP characteristic through the queue
                    // before the data is passed on. This happens only when the heartbeat carries
                    // activity data.
                    mBluetoothQueue.addBleAction(new BleAction(BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE, mCdpCharacteristic, new byte[]{-56}, null));

                    mUserActivityManager.watchActivityUpdate(userActivityData);
                }
            } else if ("com.connectedevice.action.DISCONNECT".equals(action)) {
                Log.d(TAG, "disconnect");
                mConnectionIsOnGo = false;
                disconnectAndReconnect();


            } else if ("com.connectedevice.action.HANDLE_CONNECTED".equals(action)) {
                Log.d(TAG, "handle connected state");
                handleChangeToConnectedState();
                // This counter is reset only on DEVICE_CONFIGURED, so it counts connections that
                // did not reach configuration.
                connectionAttempt = connectionAttempt + 1;
                mXiaomiConnectAttempt = 0;

            } else if ("com.connectedevice.action.HANDLE_DISCONNECTED".equals(action)) {
                Log.d(TAG, "handle disconnected state");
                // Device is disconnected, remove it from the connected track list
                Peripheral peripheral = pAccess.getActivePeripheral();
                // Removal needs a known active peripheral; with none, the tracked entry is left in
                // place.
                if((peripheral != null) && (mConnectedDeviceTrack.containsKey(peripheral.getAddress()))){
                    mConnectedDeviceTrack.remove(peripheral.getAddress());
                }
                handleChangeToDisconnectedState();

            } else if ("com.connectedevice.action.REFRESH_AND_DISCOVER_SERVICES".equals(action)) {
                Log.w(TAG, "Refresh stack and do service discovery again");
                refreshDeviceCache();
                // After the cache refresh the queue is pointed at the current GATT so that queued
                // actions go to it.
                mBluetoothQueue.setBluetoothGatt(mBluetoothGatt);

            } else if ("com.connectedevice.action.BONDING_TIMEOUT".equals(action)) {
                // Only an active, supported encryption is moved back to NOT_SENT, so that the next
                // BD_ADDRESS resends level 6. Notification setup is restarted only if it was still
                // running when bonding timed out.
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

                Log.d(TAG, "We are disconnected, force reconnect");

                mConnectionIsOnGo = false;
                mIsSecondAddTry = false;

                // With an unpair pending, nothing is closed or reconnected. The
                // connection-in-progress and second-try flags are still cleared above.
                if(mUnpairPending)
                    return;
                closeGatt();

                // A device not yet seen in a scan is scanned for first; otherwise a direct connect
                // is tried.
                if(deviceDiscovered == false)
                    scanOnDisconnect(10000);
                else
                    connect();

            } else if ("com.connectedevice.action.NOTIFY_QUEUE".equals(action)) {

                // A missing status extra counts as success. The queue returns the next action to
                // broadcast, or null when there is none.
                boolean success = intent.getBooleanExtra("com.connectedevice.extra.BOOLEAN_STATUS", true);
                BluetoothQueue.BleFinishedType bleFinishedType = (BluetoothQueue.BleFinishedType) intent.getSerializableExtra("com.connectedevice.extra.QUEUE_FINISHED_TYPE");
                String result = mBluetoothQueue.bleActionFinished(bleFinishedType, success);
                if(result != null) {
                    Intent i = new Intent(result);
                    sendBroadcast(i);
                }

            } else if ("com.connectedevice.action.LINK_LOSS_TIMEOUT_SET".equals(action)) {
                // The unpair disconnect and a pending new connection both wait for this link loss
                // timeout to be set.
                if (mUnpairPending) {
                    mBluetoothGatt.disconnect();
                }
                if (mNewConnectPending) {
                    broadcastDisconnect();
                }
            }
            else if ("com.connectedevice.action.DID_RECEIVE_COMMAND".equals(action)) {
                // A missing extra reads as -1. Only command 2 sets the flag, and nothing in this
                // receiver clears it.
                int command = intent.getIntExtra("com.connectedevice.extra.DATA", -1);
                if (command == 2) {
                    mIsFMPRunning = true;
                }
            }
            else if ("com.connectedevice.action.SECOND_ADDRESS_TRY_TIMEOUT".equals(action)) {
                Log.d(TAG, "We are disconnected, force reconnect with new address");
                // With an unpair pending on a Nordic watch, this returns before the second-address
                // timer is stopped.
                if(isNordicDeviceConnected() && mUnpairPending)
                    return;

                mConnectionIsOnGo = false;

                Log.d(TAG, "currentConnectionState? " + currentConnectionState + " mDfuOn? " + mDfuOn);
                // The new-address scan runs only for a disconnected Nordic watch outside DFU. The
                // poll and delayed-connection timers are stopped so they do not start a connect
                // during the scan. In every other case the second-address timer is stopped.
                if ((isNordicDeviceConnected())
                        && currentConnectionState == 0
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

                int ringerCommand = intent.getIntExtra("com.connectedevice.extra.DATA", -1);
                Log.d(TAG, "Notification ringer control command received with status : " + ringerCommand);

                // Command 3 stores true and notifies the model. Command 1 stores false without
                // notifying it. Any other value is ignored.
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
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, String.format("received action %s", action));

            // Settings are read for the connected address and written back even when unchanged.
            if (mContext != null) {
                CDServicePreferences p = CDServicePreferences.getInstance(context);

                String address = getConnectedDeviceAddress();

                CDPeripheralSettings cdPeripheralSettings = p.getPeripheralSettings(address);
                // A manual time or date change updates the watch only while the chosen timezone
                // equals the system one. Any other action received here is treated as a timezone
                // change.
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

    private final BroadcastReceiver screenChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, String.format("received action %s", action));
            Log.d(TAG, "isConnected?=" + isConnected());
            // The user unlocking the phone while connected stops FMP. This is ignored when there
            // is no context or no connection.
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

}
