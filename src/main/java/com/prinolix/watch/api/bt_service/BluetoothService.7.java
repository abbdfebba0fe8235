package com.prinolix.watch.api.bt_service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import com.prinolix.watch.api.btdevice.BleAction;
import com.prinolix.watch.api.btdevice.BluetoothQueue;
import com.prinolix.watch.api.domain.AlertCategories;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.DevInfo;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Calendar;

import org.apache.http.util.ByteArrayBuffer;

/**
 * This class drives GATT connection setup and CDP alert writes. Most writes are queued on
 * mBluetoothQueue as no-response writes to mCdpCharacteristic.
 */
public class BluetoothService {

    protected BluetoothGatt mBluetoothGatt;
    public boolean mConnectionIsOnGo = false;
    private String TAG = BluetoothService.class.getSimpleName();
    private BluetoothQueue mBluetoothQueue;
    private Context mContext;

    public boolean mGattErrorReceived = false;

    private EncryptionState mEncryptionState;

    /**
     * These are static, so all instances share the same CDP characteristic and descriptor.
     */
    protected static BluetoothGattCharacteristic mCdpHeartbeatCharacteristic = null;
    protected static BluetoothGattDescriptor mCdpCharConfig = null;
    public static BluetoothGattCharacteristic mCdpCharacteristic = null;

    private boolean mDfuOn = false;
    private boolean mIsSecondAddTry = false;
    private static boolean mIsEnableNotificationInProgress = false;
    private static boolean mIsReadDeviceInfoInProgress = false;

    private byte[] getLocaleTime() {
        Calendar calender = Calendar.getInstance();
        // ZONE_OFFSET and DST_OFFSET are in milliseconds, so this shifts UTC to local wall-clock
        // time before converting to seconds.
        long offset = calender.get(Calendar.ZONE_OFFSET) + calender.get(calender.DST_OFFSET);
        long localeTime = calender.getTimeInMillis() + offset;
        long unixTime = (localeTime / 1000);
        byte bytes[] = new byte[6];
        bytes[0] = 0x02;
        bytes[1] = 0x11;
        // The seconds go out big-endian in 4 bytes after the 2 header bytes. Only the low 32 bits
        // are kept, so 0x12345678 gives 12 34 56 78.
        bytes[2] = (byte) ((unixTime >> 24) & 0xFF);
        bytes[3] = (byte) ((unixTime >> 16) & 0xFF);
        bytes[4] = (byte) ((unixTime >> 8) & 0xFF);
        bytes[5] = (byte) (unixTime & 0xFF);
        return bytes;
    }

    private void enableNotifications() {
        if (mBluetoothGatt == null) {
            return;
        }

        Peripheral peripheral = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        boolean enableNotifications;
        // A bonded peripheral always gets notifications. Of the unbonded cases, only an
        // unsupported encryption level holds them back.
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
            startReadDeviceAddressTimer();
            // Before bonding, handleChangeToConnectedState sets the static flag so that a Nordic
            // device returns here without touching notifications. The read-address timer has
            // already started, and the flag stays set.
            if (isNordicDeviceConnected() && mIsEnableNotificationInProgress) {
              Log.d(TAG, "is nordic device and bonding in progress, return and wait for bonding");
                return;
            }
            // The order is CDP notification, then heartbeat notification, then the descriptor
            // write. Either notification failing ends the flow with a reconnect, before the
            // in-progress flag is set.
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
                // If the write is accepted, the flow continues in the next GATT callback. If it is
                // refused, a disconnect is broadcast, but the flag below is still set.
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

    private void readBdAddress() {

        Log.d(TAG, "time to read BD Address");
        mBluetoothQueue.addBleAction(new BleAction(
                BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
                mCdpCharacteristic,
                AlertCategories.BD_ADDRESS_READ,
                null));
    }

    private void sendUnreadAlert(byte alertCategory, int unreadCount) {
        Log.d(TAG, String.format("sending unread alert for category %s with count %s", alertCategory, unreadCount));
        // The count is cast to a byte, so only its low 8 bits are sent. A count of 300 arrives as
        // 44.
        byte bytes[] = new byte[]{11, alertCategory, (byte) unreadCount};
        mBluetoothQueue.addBleAction(new BleAction(
                BleAction.GattActionCode.WRITE_TYPE_NO_RESPONSE,
                mCdpCharacteristic,
                bytes,
                null));
    }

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
    private void sendNewAlertForNordic(byte alertCategory, String message, int unreadCount, String title, String time, String latLong) {
        ByteArrayBuffer buffer = new ByteArrayBuffer(0);

        if(title != null && !title.isEmpty()) {
            byte headerBytes[] = new byte[0];
            int titleLength = 0;
            try {
                headerBytes = title.getBytes("UTF-8");
                titleLength = headerBytes.length;
                if (buffer.length() + titleLength > 254) {
                    // Apache ByteArrayBuffer.append(int) appends one byte, so each entry is a
                    // length byte, a type byte, then the payload. The length byte counts the type
                    // byte too, so a 5-byte title gives 06 01 and then the 5 bytes. In this branch
                    // the payload is cut so the whole buffer ends at exactly 254 bytes.
                    buffer.append(254 - buffer.length() + 1);
                    buffer.append(1);
                    buffer.append(headerBytes, 0, 254 - buffer.length());
                } else {
                    buffer.append(titleLength + 1);
                    buffer.append(1);
                    buffer.append(headerBytes, 0, headerBytes.length);
                }
            } catch (UnsupportedEncodingException exception) {
                Log.e(TAG, "UTF-8 is unsupported!");
                return;
            }

        }

        if(time != null && !time.isEmpty()) {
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

        if(latLong != null && !latLong.isEmpty()) {
            byte latLongBytes[] = new byte[0];
            int latLongLength = 0;
            try {
                latLongBytes = latLong.getBytes("UTF-8");
                latLongLength = latLongBytes.length;
                if (buffer.length() + latLongLength > 254) {
                    buffer.append(254 - buffer.length() + 1);
                    buffer.append(4);
                    buffer.append(latLongBytes, 0, 254 - buffer.length());
                } else {
                    buffer.append(latLongLength + 1);
                    buffer.append(4);
                    buffer.append(latLongBytes, 0, latLongBytes.length);
                }
            } catch (UnsupportedEncodingException exception) {
                Log.e(TAG, "UTF-8 is unsupported!");
                return;
            }

        }
        byte messageBytes[] = new byte[0];
        int messageLength = 0;
        if(message != null && !message.isEmpty()) {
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

        // With nothing to send, or with a zero count, only the 4-byte unread header goes out. It
        // has the same layout as the first packet, with a zero length.
        if(totalMessageBytesToSend == 0 || unreadCount == 0) {
            sendUnreadNewAlertForNordic(alertCategory, unreadCount);
            return;
        }

        Log.d("NotifRecord", String.format("Sending new alert for category %s with count %d", alertCategory,unreadCount));
        Log.d("NotifRecord", String.format("Message %s, Title %s and Time %s", message, title, time));
        Log.d(TAG, String.format("Sending new alert for category %s with count %d and message %s", alertCategory, unreadCount, message));
        while (totalMessageBytesSent < totalMessageBytesToSend) {
            if (totalMessageBytesSent == 0) {
                // The first packet has a 4-byte header and at most 16 payload bytes. Every later
                // packet has a 2-byte prefix and at most 18 bytes, so no packet exceeds 20 bytes.
                // A 50-byte buffer goes out as 16, 18 and 16 payload bytes.
                int messageBytesToSend = totalMessageBytesToSend > 16 ? 16 : totalMessageBytesToSend;
                byte bytes[] = new byte[4 + messageBytesToSend];
                bytes[0] = 9;
                bytes[1] = alertCategory;
                bytes[2] = (byte) unreadCount;
                // This holds the total payload length of the whole alert, not of this packet, so
                // the receiver knows how many continuation bytes follow. Values up to 254 fit in
                // the byte's 8 bits.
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

    String bytesToString(byte[] bytes) {
        // Null or empty input gives a placeholder. Otherwise the result is uppercase hex pairs
        // separated by spaces, so {0x0A, -1} gives "0A FF".
        if (bytes == null || bytes.length < 1) {
            return "<none passed in>";
        }

        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            String hex = String.format("%02X ", b);
            builder.append(hex);
        }
        return builder.toString().trim();
    }

    private void sendNewAlert(byte alertCategory, String message, int unreadCount) {
        // A null message sends nothing at all. An empty message also sends nothing, because the
        // loop never runs.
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
        // Only hardware major 2 with software subminor 68 or later accepts up to 96 bytes. That is
        // 16 + 18*4 + 8, six packets. Everything else is cut to 16 bytes, one packet. The header
        // always carries the length after the cut.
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
        setCurrentConnectionState(1);
        Log.d(TAG, String.format("Connected to GATT server. Connected device was: %s", mBluetoothGatt.getDevice().getAddress()));

        // The queue gets the new GATT before any writes are queued on this connection.
        mBluetoothQueue.setBluetoothGatt(mBluetoothGatt);
        Peripheral peripheral;
        PeripheralAccess peripheralAccess = PeripheralAccess.getInstance(mContext);
        peripheral = peripheralAccess.getActivePeripheral();

        BluetoothDevice device;
        Log.d(TAG, "mIsSecondAddTry? " + mIsSecondAddTry);
        // On a second add attempt, the scan stops and the device the GATT actually connected to
        // replaces the stored one. The flag is cleared so this happens once.
        if(mIsSecondAddTry) {

            stopLeScan(mLeScanSearchCallback);

            device = mBluetoothGatt.getDevice();
            peripheral.setBluetoothDevice(device);
            peripheral.setAddress(device.getAddress());
            // With no advertised name, the stored name has its dfu suffix flipped. A vroom name
            // without "dfu" becomes VROOM_DFU, one with "dfu" becomes VROOM, and carfit works the
            // same way. Any other name becomes CARFIT_DFU.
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
        // The bonding timer runs only for unbonded non-Nordic peripherals when bonding is
        // expected.
        if (peripheral.getBondState() != Peripheral.BondState.BONDED && isBondingExpected() && !peripheral.isNordic()) {
            startBondingTimer();
        }

         Log.d(TAG, "DFU CHECK: " + peripheral.isNordic());

        if(isNordicDeviceName(peripheral.getBluetoothDevice()) && !peripheral.getName().toLowerCase().contains("dfu") && peripheral.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_NONE) {
            // This is set before createBond so that enableNotifications waits for pairing on
            // non-DFU Nordic devices.
            mIsEnableNotificationInProgress = true; //this is for pairing on nordic devices we should not do notification pipe settings till pairing is done
            createBond();

        }

        // Service discovery on a bonded Nordic device starts 1600 ms later. new Handler() throws
        // on a thread without a Looper, and in that case discovery runs at once instead.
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
                handler.postDelayed(run, 1600L);
            } catch (Exception e) {
                Log.d(TAG, "Exception in 1600 milisec delay service discovery", e);
                discoverServices();
            }

        } else {

            discoverServices();

        }
    }

    @SuppressLint("NewApi")
    private void setConnectionParam() {

        // requestConnectionPriority exists only from API 21.
        if (DevInfo.isLollipopOrAbove()) {
            mBluetoothGatt.requestConnectionPriority(2);
        }

    }

    @SuppressLint("NewApi")
    private boolean createBond() {
      Log.d(TAG, "createBond()");
        boolean result = false;

        PeripheralAccess peripheralAccess = PeripheralAccess.getInstance(mContext);
        Peripheral peripheral = peripheralAccess.getActivePeripheral();

        if (peripheral != null) {
            BluetoothDevice device = peripheral.getBluetoothDevice();
            // Bonding is started only from BOND_NONE. Otherwise, or with no active peripheral,
            // this returns false.
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                // BluetoothDevice.createBond is public only from API 19, so older releases use
                // reflection. Exceptions from setPairingConfirmation are swallowed so that bonding
                // still starts.
                if (android.os.Build.VERSION.SDK_INT >= 19) {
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

    private boolean createBondApi18(BluetoothDevice device) {
        try {
            // Any reflection or invocation failure ends in the catch and returns false.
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

    private void discoverServices() {
        // This does nothing when Bluetooth is off, when there is no GATT, or while DFU is on.
        if (isBluetoothEnabled()) {
            if (mBluetoothGatt != null) {
                if (!mDfuOn) {

                    if (!mBluetoothGatt.discoverServices()) {
                        Log.w(TAG, "Failed to start service discovery");
                        broadcastDisconnect();
                    } else {
                        // Only an accepted discovery request marks the device-info read as in
                        // progress and arms the setup timer. A refused request broadcasts a
                        // disconnect.
                        mIsReadDeviceInfoInProgress = true;
                        startConnSetupTimer();
                    }
                }
            }
        }
    }

    /**
     * enableNotifications looks at this state only when the peripheral is not bonded.
     */
    private enum EncryptionState {
        ENCRYPTION_ON_ACTIVE,
        ENCRYPTION_OFF_ACTIVE,
        ENCRYPTION_ON_PENDING_CDP_NOT_SENT,
        ENCRYPTION_OFF_PENDING_CDP_NOT_SENT,
        ENCRYPTION_ON_PENDING_CDP_SENT,
        ENCRYPTION_OFF_PENDING_CDP_SENT
    }

}
