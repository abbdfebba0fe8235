package com.prinolix.watch.api.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.registration.RegHelper;
import com.prinolix.watch.api.registration.RegManager;
import com.prinolix.watch.api.registration.WatchSamplesBuilder;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * BroadcastReceiver for the connected device GATT server notifications
 * and GATT client updates
 */
public class GattUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = GattUpdateReceiver.class.getSimpleName();

    // Service Model for exchanged data.
    private ServiceModel mServiceModel = null;

    public GattUpdateReceiver(ServiceModel model) {
        super();
        mServiceModel = model;
    }

    /**
     * Link Loss Timeout action
     * called when Link Loss timer is over
     */
    public static final String ACTION_LINK_LOSS_TIMEOUT =
            "com.prinolix.watch.GattUpdateReceiver.LINK_LOSS_TIMEOUT";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, String.format("mGattUpdateReceiver received action %s", action));
        if ("com.connectedevice.action.ALERT_ACKNOWLEDGED".equals(action)) {
            // User alert is cancel - update Immediate Alert Level value
            mImmediateAlertLevel = CDEnums.CDImmediateAlertLevel.IMMEDIATE_ALERT_NO_ALERT;
            // Clear the alert on UI.
            mServiceModel.updateAck();
        } else if ("com.connectedevice.action.STATE_CHANGE".equals(action)) {
            Log.d(TAG, "bluetooth service state changed");
            // A missing state extra reads as 0, which handleState treats as a disconnect.
            int state = intent.getIntExtra("com.connectedevice.extra.STATE", BluetoothService.STATE_DISCONNECTED);
            String deviceAddress = intent.getStringExtra("extra_device_address");
            handleState(context, state, deviceAddress);
        } else if ("com.connectedevice.action.DID_RECEIVE_COMMAND".equals(action)) {
            // A missing extra gives -1, which lands in the default branch, so no command is
            // forwarded or reported.
            int data = intent.getIntExtra("com.connectedevice.extra.DATA", -1);
            CDEnums.CDCommand command = null;
            switch (data) {
                case 1:
                    command = CDEnums.CDCommand.COMMAND_1;
                    break;
                case 2:
                    command = CDEnums.CDCommand.COMMAND_2;
                    break;
                case 3:
                    command = CDEnums.CDCommand.COMMAND_3;
                    break;
                case 4:
                    command = CDEnums.CDCommand.COMMAND_4;
                    break;
                case 5:
                    command = CDEnums.CDCommand.COMMAND_5;
                    break;
                default:
                    Log.e(TAG, String.format("Unsupported COMMAND received: %d", data));
                    break;
            }

            // onCommand runs even when the Bluetooth service or registration manager is absent;
            // only the watch-sample report needs both.
            if (command != null) {
                mServiceModel.onCommand(command);

                BluetoothService bluetoothService = mServiceModel.getBluetoothService();
                RegManager regManager = mServiceModel.getRegManager();
                if ((bluetoothService == null) || (regManager == null)) {
                    return;
                }

                // Report this command as watch samples
                String username = CDServicePreferences.getInstance(context).getString(
                        CDServicePreferences.PrefKey.USERNAME);
                // The watch id is the MD5 of "username-address", e.g. user "u1" on device "A1"
                // hashes "u1-A1". A null username is concatenated as the text "null".
                String watchId = RegHelper.md5(username + "-" + bluetoothService.getConnectedDeviceAddress());
                WatchSamplesBuilder samples = new WatchSamplesBuilder(context,
                        bluetoothService.getConnectedDeviceAddress());
                // Locale.ENGLISH keeps the digits ASCII whatever the device locale is; data 3
                // becomes "command3".
                samples.setCommand(String.format(Locale.ENGLISH, "command%d",
                        data));
                regManager.sendWatchSamples(samples, watchId);
            }
        } else if ("com.connectedevice.action.ENCRYPTION_LEVEL_CHANGED".equals(action)) {
            // Update the Encryption Level.
            byte encryptionLevel = intent.getByteExtra("com.connectedevice.extra.ENCRYPTION_LEVEL",
                    (byte) -1);
            // The default -1 and every value other than 0 and 6 leave the encryption level
            // unchanged.
            if (encryptionLevel == 0) {
                mServiceModel.onEncryptionLevelChanged(CDEnums.CDEncryptionLevel.NONE);
            } else if (encryptionLevel == 6) {
                mServiceModel.onEncryptionLevelChanged(CDEnums.CDEncryptionLevel.PAIR_BOND);
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            // Transitional adapter states, such as turning on or off, are ignored.
            if (bluetoothState == BluetoothAdapter.STATE_ON) {
                mServiceModel.onBluetoothStateChanged(CDEnums.CDBluetoothState.ENABLED);
            } else if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                mServiceModel.onBluetoothStateChanged(CDEnums.CDBluetoothState.DISABLED);
            }
        } else if (ACTION_LINK_LOSS_TIMEOUT.equals(action)) {
            // Link Loss Timer timeout reached - notify out of range alert
            mIsOORAlertActive = true;
            // The peripheral passed here is the one stored when the timer was started.
            mServiceModel.onOutOfRangeAlert(mLinkLossPeripheral);
        } else if ("com.connectedevice.action.BATTERY_LEVEL_RECEIVED".equals(action)) {
            // Update to the new battery level.
            int batteryLevel = intent.getIntExtra("com.connectedevice.extra.DATA", 100);
            // A missing level extra is reported as 100.
            mServiceModel.updateBatteryLevel(batteryLevel);
        } else if ("com.connectedevice.action.FIND_ME_ACKNOWLEDGED".equals(action)) {
            // User alert is cancel - update Immediate Alert Level value
            mImmediateAlertLevel = CDEnums.CDImmediateAlertLevel.IMMEDIATE_ALERT_NO_ALERT;

            mServiceModel.ackFindMe();
        }
    }

    /* Update the Immediate Alert level on connection state change
     * or the user alert cancel
    */
    private CDEnums.CDImmediateAlertLevel mImmediateAlertLevel =
            CDEnums.CDImmediateAlertLevel.IMMEDIATE_ALERT_NO_ALERT;
    private CDPeripheral mLinkLossPeripheral = null;

    /* Indicates if an Out Of Range alert is active or 
     * not
     */
    private boolean mIsOORAlertActive = false;

    /**
     * Return the Out Of Range alert active status
     */
    public boolean isOORAlertActive() {
        return mIsOORAlertActive;
    }

    /**
     * Cancel the Out Of Range alert status (UI clear)
     */
    public void cancelOORAlert() {
        // The cancel carries no peripheral, unlike the cancel sent when services are configured.
        mIsOORAlertActive = false;
        mServiceModel.onOutOfRangeAlertCancel(null);
    }

    /**
     * set the current immediate alert level
     */
    public void setImmediateAlertLevel(CDEnums.CDImmediateAlertLevel level) {
        mImmediateAlertLevel = level;
    }

    /**
     * get the current immediate alert level
     */
    public CDEnums.CDImmediateAlertLevel getImmediateAlertLevel() {
        return mImmediateAlertLevel;
    }

    /**
     * Handles a connection state change of a peripheral and updates
     * the current connection state
     *
     * @param deviceAddress is the address of the peripheral
     */
    private void handleState(Context context, int connState, String deviceAddress) {
        // An address unknown to PeripheralAccess is logged and dropped. States other than 0, 1 and
        // 2 fall through the switch and are ignored.
        PeripheralAccess peripheralAccess = PeripheralAccess.getInstance(context);
        // notify the connection state listener of the relevant state
        Peripheral p = peripheralAccess.getPeripheral(deviceAddress);
        if (p == null) {
            Log.e(TAG, String.format("Device %s not found while received state %d",
                    deviceAddress, connState));
            return;
        }

        switch (connState) {
            case BluetoothService.STATE_CONNECTED:
                Log.d(TAG, "Services are discovered...");
                CDPeripheral cdp = new CDPeripheral(p.getName(),
                        p.getAddress(),
                        (p.getBondState() == Peripheral.BondState.BONDED), false,
                        (p.getBondState() == Peripheral.BondState.ASSOCIATED));

                // A reconnect of the peripheral awaiting link-loss stops its timer, so no
                // out-of-range alert fires for it.
                if ((mLinkLossPeripheral != null) && (mLinkLossPeripheral.equals(cdp))) {
                    // The peripheral can be disconnected again
                    stopLinkLossTimer();
                }

                mServiceModel.updateConnectionState(cdp, CDEnums.CDConnectionState.CONNECTING);
                break;

            case BluetoothService.STATE_DISCONNECTED:
                // Reset the immediate alert level on disconnect
                mImmediateAlertLevel = CDEnums.CDImmediateAlertLevel.IMMEDIATE_ALERT_NO_ALERT;

                // trigger a disconnected connection state change
                cdp = new CDPeripheral(p.getName(),
                        p.getAddress(),
                        (p.getBondState() == Peripheral.BondState.BONDED), false,
                        (p.getBondState() == Peripheral.BondState.ASSOCIATED));
                // The disconnect is reported for every bond state; only the link-loss handling
                // below depends on bonding.
                mServiceModel.updateConnectionState(cdp, CDEnums.CDConnectionState.DISCONNECTED);

                // process the Link Loss alerts of a pairBonded device
                if (p.getBondState() == Peripheral.BondState.NOT_BONDED) {
                    break;
                }
                // get the link loss values from the preferences
                int linkLossTimeout = CDServicePreferences.getInstance(context)
                        .getInt(CDServicePreferences.PrefKey.LINK_LOSS_TIMEOUT);

                if (linkLossTimeout == -1) {
                    // If timer value is OFF, do nothing
                    break;
                }

                if (linkLossTimeout == 0) {
                    // If timer value is ZERO send the out of range alert message
                    mIsOORAlertActive = true;
                    // Zero raises the alert at once. No timer is started and mLinkLossPeripheral
                    // is left as it was.
                    mServiceModel.onOutOfRangeAlert(cdp);
                    break;
                }

                // If timer value is non-ZERO start the Link Loss timer
                mLinkLossPeripheral = cdp;
                // The preference is in seconds and is expected to be positive; 30 gives a 30000 ms
                // delay.
                startLinkLossTimer(context, linkLossTimeout);
                break;

            case BluetoothService.STATE_CONFIGURED:
                Log.d(TAG, "Services are configured...");
                // trigger a connected connection state change
                cdp = new CDPeripheral(p.getName(),
                        p.getAddress(),
                        (p.getBondState() == Peripheral.BondState.BONDED), true,
                        (p.getBondState() == Peripheral.BondState.ASSOCIATED));
                mServiceModel.updateConnectionState(cdp, CDEnums.CDConnectionState.CONNECTED);

                // process the Link Loss alerts of a pairBonded device
                if (p.getBondState() == Peripheral.BondState.NOT_BONDED) {
                    break;
                }

                // get the link loss values from the preferences
                linkLossTimeout = CDServicePreferences.getInstance(context)
                        .getInt(CDServicePreferences.PrefKey.LINK_LOSS_TIMEOUT);
                // With link loss OFF no alert was raised on disconnect, so there is nothing to
                // cancel.
                if (linkLossTimeout != -1) {
                    // Reset close alert if not OFF and services are configured
                    mIsOORAlertActive = false;
                    mServiceModel.onOutOfRangeAlertCancel(cdp);
                }
                break;
        }
    }

    /**
     * Starts a timer to notify a link loss alert depending on the user
     * setting configured for Link Loss
     *
     * @timeout is the time out value in seconds (timer is in ms)
     */
    private void startLinkLossTimer(Context context, int timeout) {
        // close the old timer
        stopLinkLossTimer();
        // start the new timer
        mLinkLossTimer = new LinkLossTimer(context, timeout * 1000);
    }

    /**
     * Stop any timer of the waiting for reconnection
     */
    private void stopLinkLossTimer() {
        // Safe to call when no timer is pending; stopping twice is a no-op.
        if (mLinkLossTimer != null) {
            mLinkLossTimer.stopTimer();
            mLinkLossTimer = null;
        }
    }

    // Members used to manage the LinkLossTimer
    private LinkLossTimer mLinkLossTimer;

    /**
     * Each instance owns its own Timer and schedules it as soon as it is constructed, so creating
     * one starts the countdown.
     */
    class LinkLossTimer {
        /**
         * Constructor: Start a new timer with the define time
         */
        public LinkLossTimer(Context context, int timeout) {
            mContext = context;
            startNewTimer(timeout);
        }

        /**
         * Timer Reason for timeout reached
         */
        class LinkLossTimeout extends TimerTask {
            @Override
            public void run() {
                Log.d(TAG, "Link Loss timeout");
                // Cancelling the Timer from its own task lets its background thread end once this
                // run returns. The alert itself is raised only in the ACTION_LINK_LOSS_TIMEOUT
                // branch of onReceive.
                synchronized (LinkLossTimer.this) {
                    if (mTimer == null) {
                        return;
                    }
                    mTimer.cancel();
                }
                // Send the Link Loss timeout Intent
                Intent intent = new Intent(ACTION_LINK_LOSS_TIMEOUT);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }

        /**
         * Access to the cancel timer API
         */
        public synchronized void stopTimer() {
            if (mTimer != null) {
                // Cancelling also discards the pending timeout task. purge removes the cancelled
                // task from the queue, and the null marks that no timer is pending.
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        }

        /**
         * Initialize a new timer for <timeout> time in milliseconds
         */
        private void startNewTimer(int timeout) {
            // A fresh Timer is needed each time because a cancelled Timer cannot schedule tasks
            // again.
            mTimer = new Timer();
            mTimer.schedule(new LinkLossTimeout(), timeout);
        }

        private Timer mTimer;
        private Context mContext;

    }
}
