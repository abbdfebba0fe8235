/*
 * Holds one GATT request for the queue: the characteristic to use, the bytes to write, whether to
 * write with or without response or to read, and a broadcast string that the queue returns once it
 * accepts the request's completion. Each instance gets a random UUID when it is constructed, and
 * the queue prints it in its log lines.
 */
package com.prinolix.watch.api.btdevice;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * an action to send to the device and what broadcast to make if the write is
 * confirmed
 */

public class BleAction {
    /**
     * The queue uses this code to pick the write type to set or to issue a read instead of a
     * write.
     */
    public enum GattActionCode {
        WRITE_TYPE_NO_RESPONSE, WRITE_TYPE_DEFAULT, GATT_READ
    }

    private GattActionCode gattActionCode;
    private BluetoothGattCharacteristic characteristic;
    private UUID uuid;
    /**
     * Not used by the queue when the code is GATT_READ.
     */
    private byte[] value;
    private String successBroadcast;

    public BleAction(GattActionCode gattActionCode, BluetoothGattCharacteristic characteristic, byte[] value,
            String successBroadcast) {
        uuid = UUID.randomUUID();

        this.gattActionCode = gattActionCode;
        this.characteristic = characteristic;
        this.value = value;
        this.successBroadcast = successBroadcast;
    }

    public GattActionCode getGattActionCode() {
        return gattActionCode;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public UUID getUuid() {
        return uuid;
    }

    public byte[] getValue() {
        return value;
    }

    public String getSuccessBroadcast() {
        return successBroadcast;
    }
}
