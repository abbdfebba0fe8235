/*
 * Runs GATT requests one at a time. addBleAction appends a request and tries to send it.
 * sendBleAction issues the request at the head of the queue but does not remove it.
 * bleActionFinished is called on each GATT or CDP event; it decides whether that event completes
 * the head request, and if so removes it and sends the next one. The isBusy flag, shared by these
 * methods, blocks new sends while a request is outstanding. A GATT must be set through
 * setBluetoothGatt before requests are accepted.
 */
package com.prinolix.watch.api.btdevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.prinolix.watch.api.bt_service.BluetoothService;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BluetoothQueue {
    private static final String TAG = BluetoothQueue.class.getSimpleName();

    /**
     * The head of this queue is the request in flight while isBusy is true; it stays in the queue
     * until bleActionFinished polls it.
     */
    private volatile Queue<BleAction> bleActions = new ConcurrentLinkedQueue<>();
    private volatile boolean isBusy = false;

    private BluetoothGatt bluetoothGatt;

    public enum BleFinishedType {
        GATT_READ_FINISHED, GATT_WRITE_FINISHED, CDP_CONFIRM, CDP_READ_RESPONSE, CDP_ERROR
    }

    /**
     * Returns false without queuing when no GATT has been set. Otherwise it queues the request and
     * tries to send it, which does nothing while another request is outstanding.
     */
    public synchronized boolean addBleAction(BleAction bleAction) {
        Log.d(TAG, String.format("adding new BLE Action to the queue with UUID %s", bleAction.getUuid().toString()));

        if (bluetoothGatt == null) {
            Log.e(TAG, "attempt to add an action when I have no GATT to use!");
            return false;
        }
        if (!bleActions.offer(bleAction)) {
            Log.e(TAG, "unable to queue the action at this time!");
            return false;
        }
        sendBleAction();
        return true;

    }

    /**
     * Callers are addBleAction and bleActionFinished, which are both synchronized. When a send
     * fails, the request stays at the head with isBusy false, and it is retried on the next add or
     * finish.
     */
    private void sendBleAction() {
        try {
            Log.d(TAG, String.format("asked to send a BLE Action to the device while queue is %d long",
                    bleActions.size()));
            if (bleActions.isEmpty()) {
                Log.i(TAG, "no actions to send at this time");
                return;
            } else if (isBusy) {
                Log.d(TAG, "busy with previous action");
                return;
            } else if (bluetoothGatt == null) {
                Log.e(TAG, "no active GATT to send to");
                return;
            }
            // peek, not poll, so that bleActionFinished can inspect the same request and a
            // rejected send keeps it queued.
            BleAction action = bleActions.peek();
            if (action == null)
                return;
            Log.d(TAG, String.format("sending action type %s with UUID %s", action.getGattActionCode().toString(),
                    action.getUuid().toString()));
            BluetoothGattCharacteristic characteristic = action.getCharacteristic();

            switch (action.getGattActionCode()) {
            case WRITE_TYPE_NO_RESPONSE:
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                if (!characteristic.setValue(action.getValue())) {
                    Log.w(TAG, "Failed to set characteristic value, keep it in queue");
                    return;
                }
                Log.d(TAG, String.format("writing characteristic %s with values: %s",
                        characteristic.getUuid().toString(), bytesToString(characteristic.getValue())));
                // Set before the call and cleared if the call returns false, so a rejected request
                // leaves the queue idle instead of stuck busy.
                isBusy = true;
                if (!bluetoothGatt.writeCharacteristic(characteristic)) {
                    Log.w(TAG, "Failed to write characteristic value, keep it in queue");
                    isBusy = false;
                    return;
                }
                Log.d(TAG, String.format("Wrote characteristic %s with values: %s",
                        characteristic.getUuid().toString(), bytesToString(characteristic.getValue())));
                return;
            case WRITE_TYPE_DEFAULT:
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                if (!characteristic.setValue(action.getValue())) {
                    Log.w(TAG, "Failed to set characteristic value, keep it in queue");
                    return;
                }
                Log.d(TAG, String.format("writing characteristic %s with values: %s",
                        characteristic.getUuid().toString(), bytesToString(characteristic.getValue())));
                isBusy = true;
                if (!bluetoothGatt.writeCharacteristic(characteristic)) {
                    Log.w(TAG, "Failed to write characteristic value, keep it in queue");
                    isBusy = false;
                    return;
                }
                Log.d(TAG, String.format("Wrote characteristic %s with values: %s",
                        characteristic.getUuid().toString(), bytesToString(characteristic.getValue())));
                return;
            // Reads ignore the request's value bytes.
            case GATT_READ:
                Log.d(TAG, String.format("Reading characteristic %s", characteristic.getUuid().toString()));
                isBusy = true;
                if (!bluetoothGatt.readCharacteristic(characteristic)) {
                    Log.w(TAG, "Failed to read characteristic value, keep it in queue");
                    isBusy = false;
                    return;
                }
                break;
            }
        } catch (Exception ex) {
            // Any exception drops every queued request and clears isBusy, so the queue starts
            // again empty.
            Log.e(TAG, "Exception using queue!", ex);
            bleActions.clear();
            isBusy = false;
        }
    }

    /**
     * Called when ANY Gatt or CDP action taken
     * 
     * @param bleFinishedType
     * @param wasSuccessful
     * @return the intent which was passed in with this action
     */
    public synchronized String bleActionFinished(BleFinishedType bleFinishedType, boolean wasSuccessful) {
        Log.d(TAG, String.format("BLE Action was sent to the device. Was it successful? %s", wasSuccessful));

        BleAction action = bleActions.peek();
        if (action == null) {
            Log.d(TAG, "Bluetooth Queue will remain busy (1).");
            return null;
        }

        switch (action.getGattActionCode()) {
        case GATT_READ:
            if (bleFinishedType != BleFinishedType.GATT_READ_FINISHED) {
                Log.d(TAG, "Bluetooth Queue will remain busy (3).");
                return null;
            }
            break;
        case WRITE_TYPE_DEFAULT:
        case WRITE_TYPE_NO_RESPONSE:
            // A write to any other characteristic completes on any event type.
            if (!action.getCharacteristic().equals(BluetoothService.mCdpCharacteristic)) {
                break;
            }

            byte[] value = action.getValue();
            if (value == null || value.length <= 0) {
                break;
            }

            // Masking with 0xFF and casting back to byte leaves the first byte unchanged.
            byte opCode = (byte) (value[0] & 0xFF);
            if (opCode == 0x2 && bleFinishedType != BleFinishedType.CDP_CONFIRM
                    && bleFinishedType != BleFinishedType.CDP_ERROR) {
                Log.d(TAG, "Bluetooth Queue will remain busy (2).");
                return null;
            }
            break;
        default:
            break;
        }

        // safe to say we're finished
        isBusy = false;
        String successBroadcast = action.getSuccessBroadcast();
        bleActions.poll();
        sendBleAction();
        return successBroadcast;
    }

    /**
     * Breakdown any queue and reset
     * 
     * @param gatt
     */
    public void setBluetoothGatt(BluetoothGatt gatt) {
        Log.d(TAG, "setting the bluetooth gatt to use for sending characteristics; clearing existing queue");
        bleActions.clear();
        isBusy = false;
        bluetoothGatt = gatt;
    }

    /**
     * Prints each byte as two uppercase hex digits with spaces between them. Negative bytes print
     * unsigned, so {0x02, -1} gives "02 FF". Null or empty input gives a placeholder.
     */
    String bytesToString(byte[] out) {
        if (out == null || out.length < 1)
            return "<none passed in>";

        StringBuilder sb = new StringBuilder();
        for (byte b : out) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }
}
