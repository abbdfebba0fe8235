/*
 * Receives Android GATT callbacks for one watch connection and turns them into broadcasts sent
 * through the owning BluetoothService, whose instance and static fields it reads and writes as
 * shared state. Every overridden callback first checks that the reporting BluetoothGatt is the
 * service's current one and closes any other. Service discovery caches services, characteristics
 * and notification descriptors on static BluetoothService fields, then chooses between normal
 * mode, service (OAD) mode, a refresh request or a disconnect. Notifications are dispatched by
 * characteristic UUID: heartbeat packets become activity data or accelerometer reports,
 * data-channel packets become commands, acknowledgements and battery updates, and OAD packets
 * become block requests. Completed reads, writes and CDP confirm or error messages are reported to
 * the BluetoothQueue with a NOTIFY_QUEUE broadcast.
 */
package com.prinolix.watch.api.bt_service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.util.Log;

import com.prinolix.watch.api.btdevice.BTServiceAttributes;
import com.prinolix.watch.api.btdevice.BluetoothQueue;
import com.prinolix.watch.api.btdevice.GattErrorCodes;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.api.utilities.LifestyleReport;
import com.prinolix.watch.api.utilities.ReportXYZ;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class BTGattCallback extends BluetoothGattCallback {
    private static final String TAG = BTGattCallback.class.getSimpleName();

    /**
     * Owning service; it sends every broadcast, holds the current BluetoothGatt used for the
     * identity checks and answers questions such as isNordicDeviceConnected and isConnected.
     */
    final BluetoothService mBTService;

    /**
     * Keeps a reference to the parent service only; all connection state stays on the service, so
     * one callback object can follow whatever gatt the service currently holds.
     */
    BTGattCallback(BluetoothService parent) {
        mBTService = parent;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, String.format("onConnectionStateChange, newState: %d", newState));

        // Callbacks from a BluetoothGatt that is no longer the service's current one are closed
        // and dropped, so a stale connection cannot change shared state or send broadcasts.
        if (gatt != mBTService.mBluetoothGatt) {
            Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
            gatt.close();
            return;
        }
        // A failed status does not end the method unless it is 22; any other failure status still
        // falls through to the switch below, so a failure that reports STATE_DISCONNECTED still
        // broadcasts GATT_DISCONNECTED.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logStatusError("onConnectionStateChange", status);
            // The static oadReconnectFail flag on the service decides whether a failed connection
            // change is also reported as a failed reconnection after a firmware update; the flag
            // is only read here, not cleared.
            if(BluetoothService.oadReconnectFail){
                sendOADFailedReconnection();
            }
            // 22 (0x16): connection terminated by the local host
            if (status == 22){
                Log.e(TAG, "Failed to connect, disconnect and give recovery");
                mBTService.gattTerminateFromLocalError();
                return;
            }
        }

        switch (newState) {

            case BluetoothProfile.STATE_CONNECTED:
                sendAction("com.connectedevice.action.GATT_CONNECTED");
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                sendAction("com.connectedevice.action.GATT_DISCONNECTED");
                break;

            // States other than connected and disconnected, such as connecting or disconnecting,
            // are treated as a broken link and trigger a disconnect broadcast.
            default:
                Log.e(TAG, String.format("Unknown state found was: %d", newState));
                mBTService.broadcastDisconnect();
                break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        if (gatt != mBTService.mBluetoothGatt) {
            Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
            gatt.close();
            return;
        }
        // On a failed discovery nothing is cached and no broadcast is sent, so the cached services
        // and characteristics keep the values from the previous discovery.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logStatusError("onServicesDiscovered", status);
            return;
        }
        Log.d(TAG, "onServicesDiscovered");
        // Services are looked up on the freshly discovered gatt and stored in static fields shared
        // with BluetoothService; a service the device lacks is stored as null.
        BluetoothService.mDeviceInfoService = gatt.getService(BTServiceAttributes.GATT_SERVICE_DEVICE_INFO);
        BluetoothService.mCdpService = gatt.getService(BTServiceAttributes.GATT_SERVICE_CFP);
        // For a Nordic device the immediate-alert and OAD service fields are not assigned here, so
        // they keep whatever values they already held.
        if(!mBTService.isNordicDeviceConnected()) {
        	BluetoothService.mImmAlertService = gatt.getService(BTServiceAttributes.GATT_SERVICE_IMMEDIATE_ALERT);
        	BluetoothService.mOadService = gatt.getService(BTServiceAttributes.CDP_OAD_SERVICE_UUID);
        }

        // Characteristics are cleared before lookup so that a device missing a service leaves null
        // instead of a handle from an earlier connection; the later mode checks rely on these
        // nulls.
        BluetoothService.mCdpCharacteristic = null;
        BluetoothService.mOadImgBlockCharacteristic = null;
        BluetoothService.mOadImgIdentifyCharacteristic = null;
        BluetoothService.mCdpHeartbeatCharacteristic = null;
        BluetoothService.mImmAlertCharacteristic = null;

        if (BluetoothService.mOadService != null) {
            BluetoothService.mOadImgBlockCharacteristic = BluetoothService.mOadService.getCharacteristic(BTServiceAttributes.CDP_OAD_CHAR_UUID2);
            BluetoothService.mOadImgIdentifyCharacteristic = BluetoothService.mOadService.getCharacteristic(BTServiceAttributes.CDP_OAD_CHAR_UUID);
        }
        if (BluetoothService.mCdpService != null) {
            BluetoothService.mCdpCharacteristic = BluetoothService.mCdpService.getCharacteristic(BTServiceAttributes.CFP_DATA_CHANNEL_CHARACTERISTIC_UUID);
            BluetoothService.mCdpHeartbeatCharacteristic = BluetoothService.mCdpService.getCharacteristic(BTServiceAttributes.CFP_DATA_HEARTBEAT_CHARACTERISTIC_UUID);
        }
        if (BluetoothService.mImmAlertService!=null){
        	BluetoothService.mImmAlertCharacteristic=BluetoothService.mImmAlertService.getCharacteristic(BTServiceAttributes.ALERT_LEVEL_CHARACTERISTIC_UUID);
        }

        // The three client configuration descriptors are cleared and re-resolved the same way;
        // onDescriptorWrite compares written descriptors against these fields to tell which
        // notification was enabled.
        BluetoothService.mOadImgBlockCharConfig = null;
        BluetoothService.mCdpHeartbeatCharConfig = null;
        BluetoothService.mCdpCharConfig = null;

        if (BluetoothService.mOadImgBlockCharacteristic != null) {
            BluetoothService.mOadImgBlockCharConfig = BluetoothService.mOadImgBlockCharacteristic.getDescriptor(BTServiceAttributes.CDP_CLIENT_CHARACTERISTIC_CONFIG);
        }
        if (BluetoothService.mCdpHeartbeatCharacteristic != null) {
            BluetoothService.mCdpHeartbeatCharConfig = BluetoothService.mCdpHeartbeatCharacteristic.getDescriptor(BTServiceAttributes.CDP_CLIENT_CHARACTERISTIC_CONFIG);
        }
        if (BluetoothService.mCdpCharacteristic != null) {
            BluetoothService.mCdpCharConfig = BluetoothService.mCdpCharacteristic.getDescriptor(BTServiceAttributes.CDP_CLIENT_CHARACTERISTIC_CONFIG);
        }

        // Device information is reset before any characteristic reads so values from a previously
        // connected watch do not survive into this connection.
        DeviceInfo.reset();

        Log.d(TAG, "isND? "+mBTService.isNordicDeviceConnected() + " cdp? "+ (BluetoothService.mCdpService != null));

        // A missing CDP service means the watch is not running its normal firmware, so the service
        // enters service mode; the CDP path below requires the service and its characteristics.
        if(BluetoothService.mCdpService == null) {
            if (mBTService.isNordicDeviceConnected()) {
                BluetoothService.mInServiceMode = true;
                // A Nordic device in service mode is handed to setWatchInOadMode, then reported as
                // SERVICES_DISCOVERED when it offers device information, otherwise directly as
                // DEVICE_CONFIGURED.
                mBTService.setWatchInOadMode();

                if(BluetoothService.mDeviceInfoService!=null){
                	sendAction("com.connectedevice.action.SERVICES_DISCOVERED");
                }else{
                	sendAction("com.connectedevice.action.DEVICE_CONFIGURED");
                }
            } else {
                Log.d(TAG, "Connected device seems to be in OAD mode");
                BluetoothService.mInServiceMode = true;

                // The first discovery in OAD mode asks the service to refresh its cache and
                // discover again; the service sets mHasRefreshedDevice for that pass, and the
                // second arrival clears it and proceeds with OAD setup.
                if (!mBTService.mHasRefreshedDevice) {
                    sendAction("com.connectedevice.action.REFRESH_AND_DISCOVER_SERVICES");
                } else {
                    mBTService.mHasRefreshedDevice = false;

                    // setting up OAD
                    if(BluetoothService.mOadImgIdentifyCharacteristic != null && BluetoothService.mOadImgBlockCharacteristic != null && BluetoothService.mOadImgBlockCharConfig != null) {
                        // enable local notifications for the OAD image block characteristic
                        gatt.setCharacteristicNotification(BluetoothService.mOadImgBlockCharacteristic, true);
                        // send enable descriptor for OAD device
                        BluetoothService.mOadImgBlockCharConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // writeDescriptor returning false means the request was not queued by the
                        // stack, so no onDescriptorWrite will follow and the connection is dropped
                        // instead of waiting.
                        if (!mBTService.mBluetoothGatt.writeDescriptor(BluetoothService.mOadImgBlockCharConfig)) {
                            Log.e(TAG, "writeDescriptor failed -> disconnect");
                            mBTService.broadcastDisconnect();
                        }
                    } else {
                        Log.w(TAG, "Remote device does not support OAD, leave OAD mode");
                        BluetoothService.mInServiceMode = false;
                        mBTService.broadcastDisconnect();
                    }
                }
            }
        } else {
            Log.d(TAG, "Watch is not in service mode");
            // A normal connection leaves service mode and clears the refresh flag so a later OAD
            // session starts with a fresh refresh cycle.
            BluetoothService.mInServiceMode = false;
            mBTService.mHasRefreshedDevice = false;
            // Normal mode needs the data channel, the heartbeat characteristic and the data
            // channel descriptor; the heartbeat descriptor is not part of this check.
            if (BluetoothService.mCdpCharacteristic != null && BluetoothService.mCdpHeartbeatCharacteristic != null && BluetoothService.mCdpCharConfig != null) {
                sendAction("com.connectedevice.action.SERVICES_DISCOVERED");
            } else {
                Log.w(TAG, "Remote device does not support all required services, disconnect");

                mBTService.broadcastDisconnect();
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (gatt != mBTService.mBluetoothGatt) {
            Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
            gatt.close();
            return;
        }
        // 1: invalid handle, 2: read not permitted
        if (status == 1 || status == BluetoothGatt.GATT_READ_NOT_PERMITTED)
        {
            Log.w(TAG, "Invalid handle -> refresh and discover services");
            sendAction("com.connectedevice.action.REFRESH_AND_DISCOVER_SERVICES");
            return;
        }
        else if (status != BluetoothGatt.GATT_SUCCESS) {
            logStatusError("onCharacteristicRead", status);
            return;
        }

        Log.d(TAG, "onCharacteristicRead");

        // Only device information characteristics are handled; a read response for anything else
        // returns early without notifying the queue.
        if (!BTServiceAttributes.DEVICE_INFO_CHARACTERISTICS.contains(characteristic.getUuid())) {
            Log.e(TAG, String.format("Received read response on a characteristic that is not handled: %s", characteristic.getUuid().toString()));
            return;
        }


        // Each recognised UUID stores its cleaned string on the DeviceInfo singleton; an exception
        // in any branch, such as a short PnP value, is logged and the queue is still notified
        // below.
        try {
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            UUID uuid = characteristic.getUuid();
            if (BTServiceAttributes.DEVICE_MODEL_NUMBER.equals(uuid)) {
                deviceInfo.setModelNumber(getCleanedString(characteristic));
            } else if (BTServiceAttributes.DEVICE_SERIAL_NUMBER.equals(uuid)) {
                deviceInfo.setSerialNumber(getCleanedString(characteristic));
            } else if (BTServiceAttributes.DEVICE_SOFTWARE_REVISION.equals(uuid)) {
               deviceInfo.setSoftwareRevision(getCleanedString(characteristic));
            } else if (BTServiceAttributes.DEVICE_HARDWARE_REVISION.equals(uuid)) {
                deviceInfo.setHardwareRevision(getCleanedString(characteristic));
            } else if (BTServiceAttributes.DEVICE_FIRMWARE_REVISION.equals(uuid)) {
               deviceInfo.setFirmwareRevision(getCleanedString(characteristic));
            } else if (BTServiceAttributes.DEVICE_MANUFACTURER_NAME.equals(uuid)) {
                deviceInfo.setDeviceManufacturer(getCleanedString(characteristic));
            } else if (BTServiceAttributes.DEVICE_INFO_PNP_ID.equals(uuid)) {
                // The PnP ID needs at least seven bytes; each is printed as two upper-case hex
                // digits, giving a 14-character string, and fewer bytes throw and land in the
                // catch block.
                byte[] pnpID = characteristic.getValue();
                deviceInfo.setPnpId(String.format("%02X%02X%02X%02X%02X%02X%02X",pnpID[0],
                        pnpID[1], pnpID[2], pnpID[3], pnpID[4], pnpID[5], pnpID[6]));
                // One specific PnP ID string is rewritten to another before it is used elsewhere;
                // any other value is stored as formatted.
                if(deviceInfo.getPnpId().equals("01970010000100"))
                {
                	deviceInfo.setPnpId("01970010000001");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception reading device info", e);
        }
        // Every failing status has returned earlier, so the success flag sent here is always true.
        notifyQueue(BluetoothQueue.BleFinishedType.GATT_READ_FINISHED, status == BluetoothGatt.GATT_SUCCESS);
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (gatt != mBTService.mBluetoothGatt) {
            Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
            gatt.close();
            return;
        }
        // A failed write is logged and returns before the queue notification, like the read path.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logStatusError("onCharacteristicWrite", status);
            return;
        }

        Log.d(TAG, String.format("onCharacteristicWrite, characteristic: %s", characteristic.getUuid().toString()));


        // A successful heartbeat write is announced separately before the generic write-finished
        // notification for the queue.
        if (characteristic.getUuid().equals(BTServiceAttributes.CFP_DATA_HEARTBEAT_CHARACTERISTIC_UUID)) {
            sendAction("com.connectedevice.action.HEARTBEAT_WRITTEN");

        }

        notifyQueue(BluetoothQueue.BleFinishedType.GATT_WRITE_FINISHED, status == BluetoothGatt.GATT_SUCCESS);
    }

    @Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt != mBTService.mBluetoothGatt) {
            Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
            gatt.close();
            return;
        }
        // Notifications are routed by characteristic UUID; a notification on any other
        // characteristic is ignored without logging.
        if (BTServiceAttributes.CFP_DATA_HEARTBEAT_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            handleCDPDataHeartbeatNotification(characteristic);
        } else if (BTServiceAttributes.CDP_OAD_CHAR_UUID2.equals(characteristic.getUuid())) {
            broadcastOAD(characteristic);
        } else if (BTServiceAttributes.CFP_DATA_CHANNEL_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            handleCDPDataChannelNotification(characteristic);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (gatt != mBTService.mBluetoothGatt) {
            Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
            gatt.close();
            return;
        }
        // Descriptor reads are only logged; no state changes and no queue notification follow.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logStatusError("onDescriptorRead", status);
            return;
        }

        Log.d(TAG, String.format("onDescriptorRead, descriptor: %s", descriptor.getUuid().toString()));
    }


    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (gatt != mBTService.mBluetoothGatt) {
            Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
            gatt.close();
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logStatusError("onDescriptorWrite", status);

            // Authentication or encryption failures are tolerated because the descriptor write is
            // expected to succeed after bonding, so the link is kept without any action here.
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ||
                    status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
                // The operation can fail if the device is not bonded
                Log.w(TAG, "Failed to enable notifications, wait for bonding");
            } else if (status == 132){
                // 132 (0x84): GATT busy
                Log.e(TAG, "Failed to enable notifications, disconnect and give recovery");
                mBTService.gattBusyError();
            } else {
                Log.e(TAG, "Failed to enable notifications, disconnect");
                mBTService.broadcastDisconnect();
            }

            return;
        }

        Log.d(TAG, String.format("onDescriptorWrite, descriptor: %s", descriptor.getUuid().toString()));
        // The written descriptor is matched against the three cached descriptors from
        // onServicesDiscovered; each match sends its own action so the service can continue the
        // setup step that follows.
        if (descriptor.equals(BluetoothService.mCdpCharConfig)) {
            sendAction("com.connectedevice.action.CDP_DESCRIPTOR_WRITE");
        } else if (descriptor.equals(BluetoothService.mCdpHeartbeatCharConfig)) {
            sendAction("com.connectedevice.action.CDP_HEARTBEAT_DESCRIPTOR_WRITE");
        } else if (descriptor.equals(BluetoothService.mOadImgBlockCharConfig)) {
            sendAction("com.connectedevice.action.CDP_OAD_DESCRIPTOR_WRITE");
        } else {
            Log.e(TAG, "Unknown descriptor written!");
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        // Reliable writes are only logged after the same gatt and status checks.
        if (gatt != mBTService.mBluetoothGatt) {
            Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
            gatt.close();
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logStatusError("onReliableWriteCompleted", status);
            return;
        }

        Log.d(TAG, "onReliableWriteCompleted");
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // RSSI results are only logged; the value is not stored or broadcast.
        if (gatt != mBTService.mBluetoothGatt) {
            Log.e(TAG, "Received update from unknown BluetoothGatt, closing gatt");
            gatt.close();
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logStatusError("onReadRemoteRssi", status);
            return;
        }

        Log.d(TAG, String.format("onReadRemoteRssi, rssi: %d", rssi));
    }

    /**
     * Reads the value as a string from offset 0 and strips every match of the
     * BluetoothService.NON_VALID_CHARS regular expression; a null value is passed through as null.
     */
    private String getCleanedString(BluetoothGattCharacteristic characteristic){
        String value = characteristic.getStringValue(0);
        if (value != null) {
            value = value.replaceAll(BluetoothService.NON_VALID_CHARS, "");
        }
        Log.d(TAG, String.format("value for characteristic %s is %s", characteristic.getUuid().toString(), value));
        return value;
    }

    /**
     * Logs a failing GATT status as four hex digits, for example 22 as 0016, and adds the
     * description from GattErrorCodes when that table has an entry for the code.
     */
    private void logStatusError(String methodName, int errorCode) {
        String codeDescription = GattErrorCodes.GATT_CODE_MESSAGES.get(errorCode);

        if (codeDescription != null) {
            Log.e(TAG, String.format("%s status %04X desc %s", methodName, errorCode, codeDescription));
        } else {
            Log.e(TAG, String.format("%s status %04X", methodName, errorCode));
        }
    }

    /**
     * Reports a finished operation to the queue by broadcast; the type enum is attached as a
     * Serializable extra and the flag tells the queue whether the operation succeeded.
     */
    private void notifyQueue(BluetoothQueue.BleFinishedType type, boolean success) {
        Intent notification = new Intent("com.connectedevice.action.NOTIFY_QUEUE");
        notification.putExtra("com.connectedevice.extra.BOOLEAN_STATUS", success);
        notification.putExtra("com.connectedevice.extra.QUEUE_FINISHED_TYPE", type);
        mBTService.sendBroadcast(notification);
    }

    /**
     * Decodes a heartbeat characteristic packet whose first byte is the message type; case labels
     * are signed byte values, so a first byte of 0xC7 matches -57.
     */
    private void handleCDPDataHeartbeatNotification(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();


        StringBuilder stringBuilder = new StringBuilder(data.length);
        for(byte byteChar : data)
            stringBuilder.append(String.format("%02X ", byteChar));

        // An empty value sends nothing; a non-empty packet with an unlisted type is logged as
        // unsupported.
        if (data != null && data.length > 0) {
            byte messageType = (byte) (data[0] & 0xFF);

            switch (messageType) {
                // A lifestyle report carries the activity since the previous one: timestamp (s),
                // steps, rest, medium and high seconds, big-endian. It counts as a heartbeat.
                case -57: { // LIFESTYLE_REPORT
                    Log.d(TAG, "LIFESTYLE_REPORT");
                    // The report needs 13 bytes: type, a 4-byte timestamp at 1 and four 2-byte
                    // counts at 5, 7, 9 and 11; shorter packets are dropped silently.
                    if (data.length >= 13) {
                        // ByteBuffer reads big-endian by default, and masking with 0xFFFF keeps
                        // each count unsigned, for example bytes 0x01 0x2C at offset 5 give 300
                        // steps rather than a signed value; steps are passed before the timestamp.
                        ByteBuffer b = ByteBuffer.wrap(data);
                        Intent intent = new Intent("com.connectedevice.action.HEARTBEAT_RECEIVED");
                        intent.putExtra("com.connectedevice.extra.USER_ACTIVITY_DATA", new CDUserActivityData(
                                b.getShort(5) & 0xFFFF, b.getInt(1), b.getShort(7) & 0xFFFF, b.getShort(9) & 0xFFFF,
                                b.getShort(11) & 0xFFFF, CDUserActivityData.MEASUREMENT_SOURCE_WATCH,
                                mBTService.getConnectedDeviceAddress(), CDUserActivityData.EXTENDED_INFO_NA));
                        mBTService.sendBroadcast(intent);
                    }
                    break;
                }
                case -47:
                case -46:
                case -45:
                case -44:
                case -43:
                case -42:
                case -41:{
                	// samples packed as one byte per axis
                	setDataResolutionAndProcess(messageType);
                	// Byte 1 is the report id, read unsigned as 0 to 255.
                	int id   = (data[1] & 0xff);
                	int size = data.length;
        			List<ReportXYZ> xyzList = new ArrayList<ReportXYZ>(6);
        			// Samples start at byte 2 in groups of three; a 20-byte packet yields groups
        			// at 2, 5, 8, 11, 14 and 17, six samples, and trailing bytes that cannot fill
        			// a group are ignored.
        			for (int i = 2; i + 2 < size; i += 3) {
        				ReportXYZ xyz = new ReportXYZ(data[i], data[i + 1], data[i + 2]);
        				xyzList.add(xyz);
        			}
        			LifestyleReport report = new LifestyleReport(id, xyzList);
                    mBTService.writeLifestyleReport(report);
                   break; 
                }
                case -39:
                case -38:
                case -37:
                case -36:
                case -35:
                case -34:
                case -33:{
                	// samples packed as signed 12-bit values per axis
                	if(messageType == -34){
        				if(BluetoothService.isCalibrationCalled && null != mBTService){
        					BluetoothService.isCalibrationRunning = true;
                			BluetoothService.isCalibrationCalled = false;
        				}
        			}
                	setDataResolutionAndProcess(messageType);
                	// Byte 1 is the report id; the 18 bytes from 2 to 19 hold four samples of
                	// three 12-bit values each, 144 bits in all.
                	int id   = (data[1] & 0xff);
        			List<ReportXYZ> xyzList = new ArrayList<ReportXYZ>(4);
        			
        			// Copying into a fixed 20-entry array means a shorter packet decodes its
        			// missing bytes as zero and any bytes past index 19 are ignored; entries 0 and
        			// 1 stay unused.
        			int[] receivedData = new int[20];
        			for (int i = 2; i < data.length && i < receivedData.length; i++)
        				receivedData[i] = (data[i] & 0xFF);
        			
        			// Values alternate between low byte plus low nibble of the next byte, and high
        			// byte plus high nibble of the previous byte; for example bytes 0x34 and 0xF2
        			// at 2 and 3 give x1 = 0x234 = 564.
        			short x1 = (short)(((receivedData[3] & 0xF) << 8) | (receivedData[2] & 0xFF));
        			short y1 = (short)(((receivedData[4] & 0xFF) << 4) | ((receivedData[3] >> 4) & 0xF));
        			short z1 = (short)(((receivedData[6] & 0xF) << 8)   | (receivedData[5] & 0xFF));
        			
        			short x2 = (short)(((receivedData[7] & 0xFF) << 4) | ((receivedData[6] >> 4) & 0xF));
        			short y2 = (short)(((receivedData[9] & 0xF) << 8) | (receivedData[8]  & 0xFF));
        			short z2 = (short)(((receivedData[10] & 0xFF) << 4)   | ((receivedData[9] >> 4) & 0xF));
        			
        			
        			short x3 = (short)(((receivedData[12] & 0xF) << 8) | (receivedData[11] & 0xFF));
        			short y3 = (short)(((receivedData[13] & 0xFF) << 4) | ((receivedData[12] >> 4) & 0xF));
        			short z3 = (short)(((receivedData[15] & 0xF) << 8)   | (receivedData[14] & 0xFF));
        			
        			short x4 = (short)(((receivedData[16] & 0xFF) << 4) | ((receivedData[15] >> 4) & 0xF));
        			short y4 = (short)(((receivedData[18] & 0xF) << 8) | (receivedData[17]  & 0xFF));
        			short z4 = (short)(((receivedData[19] & 0xFF) << 4)   | ((receivedData[18] >> 4) & 0xF));
        			
        			
        			// Bit 11 is the sign of a 12-bit two's complement value, so subtracting 4096
        			// sign-extends it; for example y1 = 0xFFF = 4095 becomes -1, while 0x7FF stays
        			// 2047.
        			if((x1 & 0x800) != 0)
                    	x1 -= 4096;
                    if((x2 & 0x800) != 0)
                    	x2 -= 4096;
                    if((x3 & 0x800) != 0)
                    	x3 -= 4096;
                    if((x4 & 0x800) != 0)
                    	x4 -= 4096;
                    
                    if((y1 & 0x800) != 0)
                    	y1 -= 4096;
                    if((y2 & 0x800) != 0)
                    	y2 -= 4096;
                    if((y3 & 0x800) != 0)
                    	y3 -= 4096;
                    if((y4 & 0x800) != 0)
                    	y4 -= 4096;
                    
                    if((z1 & 0x800) != 0)
                    	z1 -= 4096;
                    if((z2 & 0x800) != 0)
                    	z2 -= 4096;
                    if((z3 & 0x800) != 0)
                    	z3 -= 4096;
                    if((z4 & 0x800) != 0)
                    	z4 -= 4096;
        			
                    
                    // Samples are added in packet order, so each report always holds exactly four
                    // samples regardless of packet length.
                    xyzList.add(new ReportXYZ(x1, y1, z1));
                    
        			xyzList.add(new ReportXYZ(x2, y2, z2));
        			
        			xyzList.add(new ReportXYZ(x3, y3, z3));
        			
        			xyzList.add(new ReportXYZ(x4, y4, z4));
        		
        			LifestyleReport report = new LifestyleReport(id, xyzList);
                    mBTService.writeLifestyleReport(report);
                    break;
                }
                
                
                case -53: // NOTIFICATION_STATISTICS
                // These types carry no decoded payload and are announced as a plain heartbeat
                // without extras, unlike the lifestyle report that attaches activity data.
                case 0: {
                    sendAction("com.connectedevice.action.HEARTBEAT_RECEIVED");
                    break;
                }

                default:
                    unhandledNotification(data);
                    break;
            }
        }

    }

    /**
     * Reads the requested block number as a little-endian 16-bit value from the first two bytes,
     * for example 0x10 then 0x02 gives 0x0210 = 528; the value must have at least two bytes.
     */
    private void broadcastOAD(BluetoothGattCharacteristic characteristic) {
        int requestBulkNumber = (((characteristic.getValue()[1] << 8) & 0xff00) + (characteristic.getValue()[0] & 0xff));

        Intent requestIntent = new Intent("com.connectedevice.action.CDP_OAD_DATA_REQ");
        requestIntent.putExtra("com.connectedevice.extra.OAD_BULK_NUM", requestBulkNumber);
        mBTService.sendBroadcast(requestIntent);
    }

    /**
     * Decodes data-channel packets by their signed first byte; every handled type except -15 and
     * -60 reads byte 1, so those packets must carry at least two bytes.
     */
    private void handleCDPDataChannelNotification(BluetoothGattCharacteristic characteristic) {
        Intent commandIntent;
        byte[] data = characteristic.getValue();

        if (data != null && data.length > 0) {
            byte messageType = (byte) (data[0] & 0xFF);

            // Each byte is logged as a signed decimal before decoding, so a byte 0xC0 appears as
            // -64.
            for(int i=0;i<data.length;i++)
            	Log.d(TAG,"characteristic value, data[" +i+ "]: " + data[i]);
            
            
            switch (messageType) {
                case -64: // TRIGGER_UPDATED
                    // Trigger commands are forwarded only while the service reports a connection;
                    // the new trigger is byte 1 read unsigned.
                    if(mBTService.isConnected()) {
                        int newTrigger = data[1] & 0xFF;

                        Intent intent = new Intent("com.connectedevice.action.DID_RECEIVE_COMMAND");
                        intent.putExtra("com.connectedevice.extra.DATA", newTrigger);
                        mBTService.sendBroadcast(intent);
                    } else {
                        Log.d(TAG, "Not configured, not handling commands.");
                    }
                    break;
                case -63: // ALERT_ACKNOWLEDGED
                    // An alert acknowledgement must be exactly three bytes; the two payload bytes
                    // are copied into a new array for the broadcast.
                    if (data.length == 3) {
                        Intent ackIntent = new Intent("com.connectedevice.action.ALERT_ACKNOWLEDGED");
                        ackIntent.putExtra("com.connectedevice.extra.DATA", new byte[]{data[1], data[2]});
                        mBTService.sendBroadcast(ackIntent);
                    } else {
                        Log.e(TAG, "Wrong length of data");
                        unhandledNotification(data);
                    }
                    break;
                case -60: // TRIGGER_ACKNOWLEDGED
                    // On a Nordic device the acknowledgement ends the find-my-phone run, clearing
                    // the static running flag before stopping it; other devices instead cancel the
                    // immediate alert.
                    if (mBTService.isNordicDeviceConnected()){
                        //cancel the FindMyPhone operation
                        BluetoothService.mIsFMPRunning = false;
                        mBTService.stopFindMyPhone();
                        Intent intent = new Intent("com.connectedevice.action.FIND_ME_ACKNOWLEDGED");
                        mBTService.sendBroadcast(intent);
                    } else {
                        // Turn off the immediate alert
                        mBTService.cancelImmediateAlert();
                    }
                    break;
                case -15: // OAD_INIT_ACKNOWLEDGE
                    Log.d(TAG, "OAD Init acknowledged; device entered service mode");
                    BluetoothService.mInServiceMode = true;
                    break;
                case -61:{ // CONFIGURABLE_ITEM
                    byte item = (byte) (data[1] & 0xFF);
                    // Item 4 is answered by broadcasting BD_ADDRESS without extras; items 1 to 13
                    // other than 4 are logged, and any other item value is ignored without
                    // logging.
                    switch (item){
                        case 4: {
                            // send response to service
                            commandIntent = new Intent("com.connectedevice.action.BD_ADDRESS");
                            mBTService.sendBroadcast(commandIntent);
                        }break;

                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            unhandledConfigurableItemNotification(item);
                            break;
                    }
                }break;

                case 3: // CONFIRM_MESSAGE
                {
                    // Byte 1 names the confirmed message type, which is only logged by name; the
                    // queue is told the pending operation was confirmed.
                    byte confirmedType = (byte) (data[1] & 0xFF);
                    Log.d(TAG, String.format("Confirm received on %s", getMessageNameFromType(confirmedType)));
                    notifyQueue(BluetoothQueue.BleFinishedType.CDP_CONFIRM, true);
                }
                    break;

                case 4: // ERROR_MESSAGE
                {
                    byte errorType = (byte)(data[1] & 0xFF);
                    Log.e(TAG, "Error received for message type: " +errorType);
                    // The error is reported with the CDP_ERROR type and a success flag of true, so
                    // the queue tells errors from confirms by the type, not the flag.
                    notifyQueue(BluetoothQueue.BleFinishedType.CDP_ERROR, true);
                }
                break;
                case 32: { // SET_BATTERY_LEVEL
                    Log.d(TAG, "Battery data[0] : " +Byte.toString(data[0]));
                    Log.d(TAG, "Battery data[1] : " +Byte.toString(data[1]));
                    // Byte 1 read unsigned gives 0 to 255 and is capped at 100, so 0xC8 (200) is
                    // stored and broadcast as 100.
                    int batteryLevel = (data[1] & 0xFF);
                    DeviceInfo deviceInfo = DeviceInfo.getInstance();
                    if (batteryLevel > 100) batteryLevel = 100;
                    if (batteryLevel < 0) batteryLevel = 0;
                    deviceInfo.setBatteryLevel(batteryLevel);
                    Intent intentB = new Intent("com.connectedevice.action.BATTERY_LEVEL_RECEIVED");
                    intentB.putExtra("com.connectedevice.extra.DATA", batteryLevel);
                    mBTService.sendBroadcast(intentB);
                }
                break;

                case 48: { // RINGER_CONTROL_POINT
                	Log.d(TAG,"Ringer point controll command received");
                	// Byte 1 read unsigned is forwarded as the ringer action id without checking
                	// its value.
                	int actionId = (data[1] & 0xFF);
                	Intent  ringerControllIntent= new Intent("com.connectedevice.action.ACTION_NOTIF_RINGER_CONTROL_RECEIVED");
                	ringerControllIntent.putExtra("com.connectedevice.extra.DATA", actionId);
                	mBTService.sendBroadcast(ringerControllIntent);
                 }
                break;

                default:
                    unhandledNotification(data);
                    break;
            }
        }

    }

    /**
     * Logs the whole packet as space-separated two-digit hex bytes; Formatter prints a negative
     * byte unsigned, so -57 appears as C7.
     */
    private void unhandledNotification(byte[] data) {
        final StringBuilder stringBuilder = new StringBuilder(data.length);
        for(byte byteChar : data) { stringBuilder.append(String.format("%02X ", byteChar)); }

        Log.w(TAG, String.format("Unsupported notification received: %s", stringBuilder.toString()));
    }

    private void unhandledConfigurableItemNotification(byte item) {
        // The item is printed as two hex digits, so item 14 is logged as 0E.
        Log.w(TAG, String.format("Unhandled configurable item notification: %02X", item));
    }

    /**
     * Maps a signed message type byte to a name used only for the confirm log line; any value not
     * listed returns UNKNOWN PACKET.
     */
    private String getMessageNameFromType(byte type) {
        String foundType;

        switch (type) {
            case 1:
                foundType = "READ_MESSAGE";
                break;
            case 2:
                foundType = "WRITE_MESSAGE";
                break;
            case 3:
                foundType = "CONFIRM_MESSAGE";
                break;
            case -1:
                foundType = "DATA_PACKET";
                break;
            case -16:
                foundType = "OAD_INIT";
                break;
            case -15:
                foundType = "OAD_INIT_ACKNOWLEDGE";
                break;
            case -61:
                foundType = "CONFIGURABLE_ITEM";
                break;
            case 4:
                foundType = "ERROR_MESSAGE";
                break;
            case 11:
                foundType = "UNREAD_ALERT_STATUS";
                break;
            case 10:
                foundType = "UNREAD_ALERT_CATEGORY";
                break;
            case 9:
                foundType = "NEW_ALERT";
                break;
            case 8:
                foundType = "NEW_ALERT_CATEGORY";
                break;
            case -57:
                foundType = "LIFESTYLE_REPORT";
                break;
            case -56:
                foundType = "LIFESTYLE_REPORT_ACKNOWLEDGED";
                break;
            case -54:
                foundType = "ALARMS";
                break;
            case -55:
                foundType = "REMINDERS";
                break;
            case -60:
                foundType = "TRIGGER_ACKNOWLEDGED";
                break;
            case -64:
                foundType = "TRIGGER_UPDATED";
                break;
            case -63:
                foundType = "ALERT_ACKNOWLEDGED";
                break;
            case 5:
                foundType = "DATA_HB_RATE";
                break;
            case -53:
                foundType = "NOTIFICATION_STATISTICS";
                break;
            case -50:
                foundType = "ICON";
                break;
            case -51:
                foundType = "TEXT";
                break;
            case -49:
                foundType = "CONTINUATION";
                break;
            case -59:
                foundType = "LOCATION";
                break;
            case -58:
                foundType = "WEATHER";
                break;
            case -62:
                foundType = "MANAGE_CONNECTION";
                break;
            case 12:
                foundType = "ALERT_NOTIF_CONTROL_POINT";
                break;
            case 40:
                foundType = "ALERT_STATUS";
                break;
            case 41:
                foundType = "RINGER_SETTING";
                break;
            case 48:
                foundType = "RINGER_CONTROL_POINT";
                break;
            case 18:
                foundType = "DAILY_ACTIVITY_LEVEL";
                break;
            case 32:
                foundType = "SET_BATTERY_LEVEL";
                break;
            case 16:
                foundType = "SET_CURRENT_TIME";
                break;
            case 17:
                foundType = "LOCAL_UNIX_TIME";
                break;
            default:
                foundType = "UNKNOWN PACKET";
                break;
        }

        return foundType;
    }

    /**
     * Broadcasts a bare action with no extras through the service, used for every state change
     * that carries no data.
     */
    private void sendAction(String action) {
        Intent intent = new Intent(action);
        mBTService.sendBroadcast(intent);
    }
    
    /**
     * Tells listeners that reconnecting after a firmware update failed; sent from
     * onConnectionStateChange when the service's static flag is set.
     */
    private void sendOADFailedReconnection() {
    	Intent intent = new Intent("com.connectedevice.action.ACTION_OAD_RECONNECTION_FAILED");
        mBTService.sendBroadcast(intent);
    }
    
    /**
     * Tracks the static current sample type; only a change that crosses between high and low
     * resolution, as judged by isHighResolutionData, clears the buffers and resets thresholds,
     * while a change within one class only updates the stored type.
     */
    private void setDataResolutionAndProcess(byte datatype){

		if(BluetoothService.currDataRateResolution!= datatype){
			boolean wasHighResolution = mBTService.isHighResolutionData(BluetoothService.currDataRateResolution);
			boolean isHighResolution =mBTService.isHighResolutionData(datatype);
			// This is the same as wasHighResolution != isHighResolution.
			if(wasHighResolution == !isHighResolution){
				//clear the buffer of sample here
				BluetoothService.isClearingBuffers = true;
				mBTService.clearSampleBufferValues();
				//set the thresholds as well
				mBTService.setThresholds(isHighResolution);
			}
			
		}
		// The new type is stored on every call, including when it is unchanged, so the next packet
		// is compared against this one.
		BluetoothService.currDataRateResolution = datatype;
	}
}
