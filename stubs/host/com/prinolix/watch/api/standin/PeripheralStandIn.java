// Stand-in for the BLE peripheral (tag or watch): advertises, accepts GATT connections and bonding, records writes, sends notifications.
package com.prinolix.watch.api.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.prinolix.watch.api.btdevice.BTServiceAttributes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A simulated peripheral in Robolectric's Bluetooth world. Everything it sends to the phone goes
 * through the main looper, as the OS would post it, so a test idles the main looper
 * ({@code shadowOf(getMainLooper()).idleFor(...)}) after each step.
 *
 * <ul>
 * <li>Radio: while advertising, in range and not connected it hands an advertisement to every
 * {@code BluetoothAdapter.startLeScan} callback every {@link #ADVERTISING_INTERVAL_MS} ms.</li>
 * <li>GATT: {@code connectGatt} on its device connects (when in range); service discovery
 * shows the device information, data (CFP), immediate alert and OAD services; reads answer
 * with the device information values; writes are acknowledged and recorded.</li>
 * <li>Bonding: a pairing request from the phone ({@code setPairingConfirmation} + {@code
 * createBond} while unbonded, then service discovery) is accepted after {@link #PAIRING_MS} ms;
 * every bond change (including {@code removeBond} by the phone, noticed within one advertising
 * interval) is sent as {@code ACTION_BOND_STATE_CHANGED}.</li>
 * <li>Protocol: a read of a configurable item {01 C3 item} is answered with
 * {C3 item value..}; item 4 holds the device address. Writes {02 C3 item value..} set the
 * item. Every write message {02 type ..} is confirmed with {03 type}.</li>
 * </ul>
 * Notifications reach the phone only on characteristics whose 0x2902 descriptor the phone has
 * enabled, while connected.
 */
public class PeripheralStandIn {

    public static final long ADVERTISING_INTERVAL_MS = 200;
    public static final long PAIRING_MS = 300;

    /** Message types of the data protocol (first byte of a frame); send() takes any other frame. */
    public static final int HEARTBEAT = 0x00, READ_MESSAGE = 0x01, WRITE_MESSAGE = 0x02, CONFIRM_MESSAGE = 0x03,
            SET_BATTERY_LEVEL = 0x20, TRIGGER_UPDATED = 0xC0, ALERT_ACKNOWLEDGED = 0xC1,
            CONFIGURABLE_ITEM = 0xC3, TRIGGER_ACKNOWLEDGED = 0xC4, OAD_INIT_ACKNOWLEDGE = 0xF1;
    /** Configurable items. */
    public static final int ITEM_BD_ADDRESS = 4, ITEM_REPORT_RATE = 11;
    /** Sensor packet types: low resolution 0xD1..0xD7 (8-bit axes), high 0xD9..0xDF (12-bit); 0xD0 = off. */
    public static final int RATE_OFF = 0xD0, LOW_RES_FIRST = 0xD1, HIGH_RES_FIRST = 0xD9,
            HIGH_RES_LAST = 0xDF, CALIBRATION_TYPE = 0xDE;

    private static final UUID CCCD = BTServiceAttributes.CDP_CLIENT_CHARACTERISTIC_CONFIG;
    private static final UUID DATA = BTServiceAttributes.CFP_DATA_CHANNEL_CHARACTERISTIC_UUID;
    private static final UUID BEAT = BTServiceAttributes.CFP_DATA_HEARTBEAT_CHARACTERISTIC_UUID;

    private final String name;
    private final String address;
    private final BluetoothDevice device;
    private final ShadowBluetoothDevice shadowDevice;
    private final Handler main = new Handler(Looper.getMainLooper());

    private final BluetoothGattService cfpService;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new LinkedHashMap<>();
    private final Map<UUID, List<byte[]>> writes = new LinkedHashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private final Map<Integer, byte[]> items = new HashMap<>();

    private Link current;      // the connected link
    private Link pending;      // a connection asked for while out of range
    private boolean advertising = true;
    private boolean inRange = true;
    private boolean oadMode = false;
    private boolean acceptPairing = true;
    private boolean pairing = false;
    private int lastBond;
    private int sequence = 0;
    private boolean running = true;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            checkBond();
            advertise();
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /**
     * @param name    advertised device name (the SDK looks for its device families in it)
     * @param address Bluetooth address, upper-case "AA:BB:CC:DD:EE:FF"
     */
    public PeripheralStandIn(String name, String address) {
        this.name = name;
        this.address = address;
        BluetoothAdapter adapter = adapter();
        if (!adapter.isEnabled()) {
            shadow(adapter).setState(BluetoothAdapter.STATE_ON); // the phone's radio is on from the start
        }
        device = adapter.getRemoteDevice(address);
        shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::onNewGatt);
        lastBond = device.getBondState();

        BluetoothGattService info = service(BTServiceAttributes.GATT_SERVICE_DEVICE_INFO);
        for (UUID uuid : new UUID[]{BTServiceAttributes.DEVICE_MODEL_NUMBER,
                BTServiceAttributes.DEVICE_SERIAL_NUMBER, BTServiceAttributes.DEVICE_FIRMWARE_REVISION,
                BTServiceAttributes.DEVICE_HARDWARE_REVISION, BTServiceAttributes.DEVICE_SOFTWARE_REVISION,
                BTServiceAttributes.DEVICE_MANUFACTURER_NAME, BTServiceAttributes.DEVICE_INFO_PNP_ID}) {
            characteristic(info, uuid, BluetoothGattCharacteristic.PROPERTY_READ, false);
        }
        setInfo(BTServiceAttributes.DEVICE_MODEL_NUMBER, "TAG-1");
        setInfo(BTServiceAttributes.DEVICE_SERIAL_NUMBER, "SN-" + address.replace(":", ""));
        setInfo(BTServiceAttributes.DEVICE_MANUFACTURER_NAME, "Stand-in Devices");
        setRevisions("0091_01_02_0003", "02_00_0001", "01_02_0170");
        setPnpId(new byte[]{0x01, 0x59, 0x00, 0x01, 0x00, 0x01, 0x00});

        int writeNotify = BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        cfpService = service(BTServiceAttributes.GATT_SERVICE_CFP);
        characteristic(cfpService, DATA, writeNotify, true);
        characteristic(cfpService, BEAT, writeNotify, true);
        BluetoothGattService alert = service(BTServiceAttributes.GATT_SERVICE_IMMEDIATE_ALERT);
        characteristic(alert, BTServiceAttributes.ALERT_LEVEL_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
        BluetoothGattService oad = service(BTServiceAttributes.CDP_OAD_SERVICE_UUID);
        characteristic(oad, BTServiceAttributes.CDP_OAD_CHAR_UUID, writeNotify, true);
        characteristic(oad, BTServiceAttributes.CDP_OAD_CHAR_UUID2, writeNotify, true);

        items.put(ITEM_BD_ADDRESS, addressBytes());
        main.post(tick);
    }

    // ---------------------------------------------------------------- configuration

    public BluetoothDevice device() { return device; }
    public String name() { return name; }
    public String address() { return address; }

    /** Sets a Device Information string (model, serial, firmware/hardware/software revision, manufacturer). */
    public PeripheralStandIn setInfo(UUID characteristic, String value) {
        characteristics.get(characteristic).setValue(value.getBytes(StandardCharsets.US_ASCII));
        return this;
    }

    /**
     * Firmware, hardware and software revision strings. The default hardware revision
     * "02_00_0001" is the 10-character form the phone parses into major 2 (which the phone needs
     * to enable notifications on an unbonded device that is not of the name-flagged family); the
     * firmware-update paths of that family expect "AAAA_BB_CC_DDDD", "GGGG_XX_HHH_III", "EE_XX_FFFF".
     */
    public PeripheralStandIn setRevisions(String firmware, String hardware, String software) {
        setInfo(BTServiceAttributes.DEVICE_FIRMWARE_REVISION, firmware);
        setInfo(BTServiceAttributes.DEVICE_HARDWARE_REVISION, hardware);
        return setInfo(BTServiceAttributes.DEVICE_SOFTWARE_REVISION, software);
    }

    /** Sets the 7-byte PnP ID (vendor id source, vendor id LE, product id LE, product version LE). */
    public PeripheralStandIn setPnpId(byte[] pnpId) {
        characteristics.get(BTServiceAttributes.DEVICE_INFO_PNP_ID).setValue(pnpId.clone());
        return this;
    }

    /** In OAD (service) mode discovery shows no data (CFP) service, only device info, alert and OAD. */
    public PeripheralStandIn setOadMode(boolean on) {
        oadMode = on;
        if (current != null) expose(current.shadow);
        return this;
    }

    /** Whether a pairing request from the phone is accepted (default true). */
    public PeripheralStandIn setAcceptPairing(boolean accept) {
        acceptPairing = accept;
        return this;
    }

    /** The value a read of configurable item {@code item} returns (item 4 is the address). */
    public PeripheralStandIn setItem(int item, byte... value) {
        items.put(item, value.clone());
        return this;
    }

    // ---------------------------------------------------------------- radio and link

    public void startAdvertising() { advertising = true; advertise(); }
    public void stopAdvertising() { advertising = false; }

    /**
     * Out of range the device neither advertises nor connects, and an existing link drops. Back in
     * range, a connection the phone asked for meanwhile completes.
     */
    public void setInRange(boolean in) {
        inRange = in;
        if (!in) {
            disconnect();
        } else if (pending != null && !pending.shadow.isClosed()) {
            Link l = pending;
            pending = null;
            main.post(() -> l.shadow.notifyConnection(address));
        }
    }

    /** The device drops the link (the phone sees STATE_DISCONNECTED). */
    public void disconnect() {
        if (current != null) current.shadow.notifyDisconnection(address);
    }

    /** Completes bonding as if pairing had been confirmed on both sides. */
    public void bond() {
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setCreatedBond(true); // lets the phone's removeBond() undo it
        checkBond();
    }

    /** Removes the bond, as if forgotten in the phone's settings. */
    public void unbond() {
        shadowDevice.setBondState(BluetoothDevice.BOND_NONE);
        shadowDevice.setCreatedBond(false);
        checkBond();
    }

    /** Stops advertising and bond watching; the test ends the device with this. */
    public void remove() {
        running = false;
        main.removeCallbacks(tick);
        shadowDevice.setGattConnectionInterceptor(null);
    }

    public boolean isConnected() { return current != null; }
    public boolean isBonded() { return device.getBondState() == BluetoothDevice.BOND_BONDED; }

    /** Whether the phone enabled notifications (0x2902) on this characteristic. */
    public boolean isSubscribed(UUID characteristic) { return subscribed.contains(characteristic); }

    /** Turns the phone's adapter on or off and sends BluetoothAdapter.ACTION_STATE_CHANGED. */
    public static void setBluetoothEnabled(boolean on) {
        BluetoothAdapter adapter = adapter();
        int previous = adapter.getState();
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shadow(adapter).setState(state);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
    }

    // ---------------------------------------------------------------- what the phone wrote

    /** Every value the phone wrote to this characteristic, oldest first (copies). */
    public List<byte[]> writes(UUID characteristic) {
        List<byte[]> list = new ArrayList<>();
        for (byte[] v : writes.getOrDefault(characteristic, new ArrayList<>())) list.add(v.clone());
        return list;
    }

    /** Writes on the data (CFP) channel. */
    public List<byte[]> dataWrites() { return writes(DATA); }

    /** Writes on {@code characteristic} that start with {@code prefix}. */
    public List<byte[]> writesStartingWith(UUID characteristic, int... prefix) {
        List<byte[]> list = new ArrayList<>();
        for (byte[] v : writes(characteristic)) {
            boolean match = v.length >= prefix.length;
            for (int i = 0; match && i < prefix.length; i++) match = (v[i] & 0xFF) == (prefix[i] & 0xFF);
            if (match) list.add(v);
        }
        return list;
    }

    /** The last value written to this characteristic, or null. */
    public byte[] lastWrite(UUID characteristic) {
        List<byte[]> list = writes(characteristic);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public void clearWrites() { writes.clear(); }

    /** The value of a configurable item as the phone last wrote it ({02 C3 item value..}), or null. */
    public byte[] item(int item) {
        byte[] v = items.get(item);
        return v == null ? null : v.clone();
    }

    /** Last Alert Level written to the immediate alert characteristic (0 none, 1 mild, 2 high), -1 if none. */
    public int alertLevel() {
        byte[] v = lastWrite(BTServiceAttributes.ALERT_LEVEL_CHARACTERISTIC_UUID);
        return v == null || v.length == 0 ? -1 : v[0] & 0xFF;
    }

    // ---------------------------------------------------------------- notifications to the phone

    /**
     * Notifies {@code value} on a characteristic. Returns false (and sends nothing) when not
     * connected or the phone has not enabled notifications there.
     */
    public boolean send(UUID characteristic, byte... value) {
        Link link = current;
        BluetoothGattCharacteristic c = characteristics.get(characteristic);
        if (link == null || c == null || !subscribed.contains(characteristic)) return false;
        byte[] copy = value.clone();
        main.post(() -> {
            c.setValue(copy);
            link.sdk.onCharacteristicChanged(link.gatt, c, copy);
        });
        return true;
    }

    /** Heartbeat on the heartbeat characteristic: {00}. */
    public boolean heartbeat() { return send(BEAT, bytes(HEARTBEAT)); }

    /** Heartbeat followed by a battery report. */
    public boolean heartbeat(int batteryLevel) { return heartbeat() & batteryLevel(batteryLevel); }

    /** Battery level in percent on the data channel: {20 level}. */
    public boolean batteryLevel(int percent) { return send(DATA, bytes(SET_BATTERY_LEVEL, percent)); }

    /** Trigger (command) {C0 n}; 1 is the button press, 2 asks the phone to ring (find my phone). */
    public boolean command(int n) { return send(DATA, bytes(TRIGGER_UPDATED, n)); }

    public boolean buttonPress() { return command(1); }
    public boolean findPhone() { return command(2); }

    /** The user acknowledged find-me on the device: {C4}. */
    public boolean findMeAck() { return send(DATA, bytes(TRIGGER_ACKNOWLEDGED)); }

    /** The user acknowledged an alert: {C1 a b} (exactly three bytes). */
    public boolean acknowledge(int a, int b) { return send(DATA, bytes(ALERT_ACKNOWLEDGED, a, b)); }

    /** The device entered service mode: {F1}. */
    public boolean oadInitAcknowledge() { return send(DATA, bytes(OAD_INIT_ACKNOWLEDGE)); }

    /** Asks for an OAD image block: block number little-endian on the OAD block characteristic. */
    public boolean oadBlockRequest(int block) {
        return send(BTServiceAttributes.CDP_OAD_CHAR_UUID2, bytes(block, block >> 8));
    }

    /**
     * One sensor packet on the heartbeat characteristic: {type id samples..}. Low resolution
     * types take up to 6 samples of 8-bit axes; high resolution types up to 4 samples of 12-bit
     * axes (-2048..2047), packed in pairs (a, b) as {a.lo8, a.hi4 | b.lo4 << 4, b.hi8}.
     */
    public boolean packet(int type, int[]... xyz) {
        boolean high = type >= HIGH_RES_FIRST && type <= HIGH_RES_LAST;
        byte[] p = new byte[high ? 20 : 2 + 3 * xyz.length];
        p[0] = (byte) type;
        p[1] = (byte) sequence++;
        if (!high) {
            for (int i = 0; i < xyz.length; i++) {
                for (int a = 0; a < 3; a++) p[2 + 3 * i + a] = (byte) xyz[i][a];
            }
        } else {
            int[] v = new int[12];
            for (int i = 0; i < Math.min(4, xyz.length); i++) System.arraycopy(xyz[i], 0, v, 3 * i, 3);
            for (int k = 0; k < 6; k++) {
                int a = v[2 * k] & 0xFFF, b = v[2 * k + 1] & 0xFFF;
                p[2 + 3 * k] = (byte) a;
                p[3 + 3 * k] = (byte) ((a >> 8) | ((b & 0xF) << 4));
                p[4 + 3 * k] = (byte) (b >> 4);
            }
        }
        return send(BEAT, p);
    }

    /** {@code count} equal samples in packets of {@code type} (6 per low, 4 per high resolution packet). */
    public boolean samples(int type, int count, int x, int y, int z) {
        int perPacket = type >= HIGH_RES_FIRST ? 4 : 6;
        boolean sent = true;
        for (int left = count; left > 0; left -= perPacket) {
            int[][] xyz = new int[Math.min(perPacket, left)][];
            Arrays.fill(xyz, new int[]{x, y, z});
            sent &= packet(type, xyz);
        }
        return sent;
    }

    /**
     * Samples at the rate the phone last commanded ({02 C3 0B type ..}, default 0xD1); nothing
     * while the commanded rate is off (0xD0).
     */
    public boolean samples(int count, int x, int y, int z) {
        return reportType() != RATE_OFF && samples(reportType(), count, x, y, z);
    }

    /** Calibration data: high resolution 0xDE samples (the phone needs more than 1200 per step). */
    public boolean calibrationData(int count, int x, int y, int z) {
        return samples(CALIBRATION_TYPE, count, x, y, z);
    }

    /** Packet type the phone asked for with the report-rate item, or 0xD1. */
    public int reportType() {
        byte[] v = items.get(ITEM_REPORT_RATE);
        int t = v == null || v.length == 0 ? 0 : v[0] & 0xFF;
        return t >= RATE_OFF && t <= HIGH_RES_LAST ? t : LOW_RES_FIRST;
    }

    // ---------------------------------------------------------------- internals

    /** Wraps the phone's GATT callback: records, answers, and posts each event to the phone. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback sdk;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback sdk) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.sdk = sdk;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                if (!inRange) {
                    pending = this;
                    return;
                }
                current = this;
                acl(BluetoothDevice.ACTION_ACL_CONNECTED);
            } else if (current == this) {
                current = null;
                subscribed.clear();
                acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            }
            main.post(() -> sdk.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            checkPairingRequest();
            main.post(() -> sdk.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            main.post(() -> sdk.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            writes.computeIfAbsent(c.getUuid(), k -> new ArrayList<>()).add(value);
            main.post(() -> sdk.onCharacteristicWrite(g, c, status));
            answer(c.getUuid(), value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] v = d.getValue();
            UUID c = d.getCharacteristic().getUuid();
            if (v != null && v.length > 0 && (v[0] & 0x03) != 0) subscribed.add(c); else subscribed.remove(c);
            main.post(() -> sdk.onDescriptorWrite(g, d, status));
        }
    }

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        Link link = new Link(gatt, sg, sg.getGattCallback());
        sg.setGattCallback(link);
        expose(sg);
        for (BluetoothGattCharacteristic c : characteristics.values()) {
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) sg.allowCharacteristicNotification(c);
        }
        // The link comes up after connectGatt has returned, as with a real radio.
        main.post(() -> {
            if (sg.isClosed()) return;
            if (inRange) sg.notifyConnection(address); else pending = link;
        });
    }

    private void expose(ShadowBluetoothGatt sg) {
        for (BluetoothGattService s : services) sg.removeDiscoverableService(s);
        for (BluetoothGattService s : services) {
            if (!(oadMode && s == cfpService)) sg.addDiscoverableService(s);
        }
    }

    /**
     * Device-side handling of a write: write messages are confirmed, configurable item reads are
     * answered, item writes stored.
     */
    private void answer(UUID characteristic, byte[] v) {
        if (!characteristic.equals(DATA) || v.length < 2) return;
        if (v[0] == WRITE_MESSAGE) main.post(() -> send(DATA, bytes(CONFIRM_MESSAGE, v[1])));
        if (v.length < 3 || (v[1] & 0xFF) != CONFIGURABLE_ITEM) return;
        int item = v[2] & 0xFF;
        if (v[0] == READ_MESSAGE) {
            byte[] value = items.getOrDefault(item, new byte[0]);
            byte[] reply = new byte[2 + value.length];
            reply[0] = (byte) CONFIGURABLE_ITEM;
            reply[1] = (byte) item;
            System.arraycopy(value, 0, reply, 2, value.length);
            main.post(() -> send(DATA, reply));
        } else if (v[0] == WRITE_MESSAGE) {
            items.put(item, Arrays.copyOfRange(v, 3, v.length));
        }
    }

    /**
     * A pairing request is the phone's setPairingConfirmation + createBond on an unbonded device
     * (the shadow keeps no other trace of createBond), seen when the phone then discovers services.
     */
    private void checkPairingRequest() {
        if (!acceptPairing || pairing || shadowDevice.getPairingConfirmation() == null
                || device.getBondState() != BluetoothDevice.BOND_NONE || current == null) {
            return;
        }
        pairing = true;
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDING);
        checkBond();
        main.postDelayed(() -> {
            pairing = false;
            if (device.getBondState() == BluetoothDevice.BOND_BONDING) bond();
        }, PAIRING_MS);
    }

    /** Sends ACTION_BOND_STATE_CHANGED when the bond state moved, and keeps the adapter's bonded set. */
    private void checkBond() {
        int now = device.getBondState();
        if (now == lastBond) return;
        BluetoothAdapter adapter = adapter();
        Set<BluetoothDevice> bonded = adapter.getBondedDevices() == null
                ? new HashSet<>() : new HashSet<>(adapter.getBondedDevices());
        if (now == BluetoothDevice.BOND_BONDED) bonded.add(device); else bonded.remove(device);
        shadow(adapter).setBondedDevices(bonded);
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, now)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, lastBond);
        lastBond = now;
        broadcast(intent);
    }

    private void advertise() {
        if (!advertising || !inRange || current != null || !running) return;
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadow(adapter()).getLeScanCallbacks())) {
            cb.onLeScan(device, -60, scanRecord());
        }
    }

    /** Advertising data: flags (LE general discoverable, no BR/EDR) and the complete local name. */
    private byte[] scanRecord() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        int len = Math.min(n.length, 26);
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (len + 1);
        record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, len);
        return record;
    }

    private void acl(String action) {
        broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private byte[] addressBytes() {
        String[] parts = address.split(":");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(s);
        return s;
    }

    private void characteristic(BluetoothGattService s, UUID uuid, int properties, boolean withCccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (withCccd) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        s.addCharacteristic(c);
        characteristics.put(uuid, c);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static BluetoothAdapter adapter() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    private static ShadowBluetoothAdapter shadow(BluetoothAdapter adapter) {
        return Shadow.extract(adapter);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
