/*
 * Drives the service against simulated PeripheralStandIn devices to check scanning and its name
 * filter, connecting, disconnecting, forgetting, bonding, and the settings and encryption writes
 * sent on the device's data channel. Each test creates devices, calls service methods and advances
 * time with idle. It then checks the shared call log through calls, the discovered list, and the
 * bytes each device recorded. The @Before hook runs before every test so that every discovery is
 * captured. waitFor, bytes and toStrings let tests wait for a connection state and compare byte
 * writes by content.
 */
package com.prinolix.watch.api;

import com.prinolix.watch.api.CDEnums.CDConnectionState;
import com.prinolix.watch.api.CDEnums.CDEncryptionLevel;
import com.prinolix.watch.api.btdevice.BTServiceAttributes;
import com.prinolix.watch.api.standin.PeripheralStandIn;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Scan and list, connect/disconnect/forget, peripheral settings, and the rules they rest on. */
public class PeripheralJobTest extends JobTestBase {

    /**
     * These name and address pairs both create devices and build expected strings. CARFIT passes
     * the scan filter and bonds on connect, while COGITO passes the filter but is kept associated
     * rather than bonded, as the tests below assert.
     */
    private static final String CARFIT = "CARFIT 01", CARFIT_ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final String COGITO = "Cogito Classic", COGITO_ADDRESS = "AA:BB:CC:DD:EE:02";

    /** "name address" of every peripheral handed to onDiscoveredPeripheral. */
    private final List<String> discovered = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void recordDiscoveries() {
        ICDServiceCallbacks recorder = recorder(ICDServiceCallbacks.class);
        // The recorder logs every callback. This proxy sits in front of it, adding "name address"
        // to discovered for onDiscoveredPeripheral, then forwarding every call, that one included,
        // to the recorder with the same arguments so that calls still sees all of them.
        service.registerCallback((ICDServiceCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICDServiceCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDiscoveredPeripheral")) {
                        CDPeripheral p = (CDPeripheral) args[0];
                        discovered.add(p.getName() + " " + p.getAddress());
                    }
                    return method.invoke(recorder, args);
                }));
    }

    @Test
    public void scanJob() {
        // Three devices advertise, but only the two names the scan accepts are expected; "Headset"
        // is dropped by the name filter.
        new PeripheralStandIn(CARFIT, CARFIT_ADDRESS);
        new PeripheralStandIn(COGITO, COGITO_ADDRESS);
        new PeripheralStandIn("Headset", "AA:BB:CC:DD:EE:09");
        service.startScan(5000);
        idle(1000);
        service.stopScan();
        // A device can be reported more than once during a scan. The LinkedHashSet removes repeats
        // while keeping first-seen order, leaving exactly the two expected entries. Scanning alone
        // bonds nothing.
        assertEquals("[" + CARFIT + " " + CARFIT_ADDRESS + ", " + COGITO + " " + COGITO_ADDRESS + "]",
                new LinkedHashSet<>(discovered).toString());
        assertTrue(service.getBondedPeripherals().isEmpty());

        // After connectDevice the tag is bonded and connected, so it is the only bonded entry, and
        // both connected getters report its address.
        PeripheralStandIn tag = connectDevice("CARFIT 02", "AA:BB:CC:DD:EE:03");
        CDPeripheral bonded = service.getBondedPeripherals().get(0);
        assertEquals("CARFIT 02 AA:BB:CC:DD:EE:03 true true", bonded.getName() + " " + bonded.getAddress()
                + " " + bonded.isBonded() + " " + bonded.isConnected());
        assertEquals(tag.address(), service.getConnectedPeripheral().getAddress());
        assertEquals(tag.address(), service.getConnectedBluetoothDevice().getAddress());
        // checkAlreadyConnectedDevices announces the connected tag through onDiscoveredPeripheral
        // exactly once, so the count rises by one.
        int before = calls("onDiscoveredPeripheral").size();
        service.checkAlreadyConnectedDevices();
        service.stopBroadcastingConnectedDevices();
        assertEquals(before + 1, calls("onDiscoveredPeripheral").size());
    }

    @Test
    public void scanNameFilterAndTimeout() {
        List<PeripheralStandIn> devices = Arrays.asList(new PeripheralStandIn("vroom x", "AA:BB:CC:DD:EE:04"),
                new PeripheralStandIn("COOKOO 2", "AA:BB:CC:DD:EE:05"),
                new PeripheralStandIn("carfitness band", "AA:BB:CC:DD:EE:06"),
                new PeripheralStandIn("Cogit0", "AA:BB:CC:DD:EE:07"));
        service.startScan(8000);
        idle(8100);
        // Of the four names, "vroom x", "COOKOO 2" and "carfitness band" pass the filter;
        // "Cogit0", spelled with a zero, does not. That leaves three distinct devices after the
        // 8000 ms period.
        assertEquals(3, new LinkedHashSet<>(discovered).size());
        assertFalse(discovered.toString().contains("Cogit0"));
        assertTrue(calls("onBluetoothUnresponsive").isEmpty());

        // A scan that finds nothing ends in the error after its period; a period out of range keeps the last one.
        for (PeripheralStandIn d : devices) d.stopAdvertising();
        service.registerOnBleStateChangeListener(recorder(ICDServiceCallbacks_v2.OnBluetoothResponseListener.class));
        // 100 ms is out of range, so the earlier 8000 ms period still applies. There is no error
        // at 7800 ms, and by 8100 ms the call log holds the scan error twice.
        service.startScan(100);
        idle(7800);
        assertTrue(calls("onBluetoothUnresponsive").isEmpty());
        idle(300);
        assertEquals(Arrays.asList("onBluetoothUnresponsive BLUETOOTH_SCAN_NOT_RESPONDING",
                "onBluetoothUnresponsive BLUETOOTH_SCAN_NOT_RESPONDING"), calls("onBluetoothUnresponsive"));

        // A background scan has no period and ends with stopScan.
        discovered.clear();
        service.startBgScan();
        devices.get(0).startAdvertising();
        idle(300);
        service.stopScan();
        // found is read right after stopScan. The extra second of idle must add nothing, which
        // shows that the background scan really stopped.
        int found = discovered.size();
        idle(1000);
        assertTrue(found > 0);
        assertEquals(found, discovered.size());
    }

    @Test
    public void connectJob() {
        service.registerOnConnectionStateChangeListener(recorder(ICDServiceCallbacks_v2.OnConnectionStateChangeListener.class));
        PeripheralStandIn tag = connectDevice(CARFIT, CARFIT_ADDRESS);
        // p is the connected peripheral's toString wrapped in spaces, the form in which the call
        // log places a callback's peripheral argument between the method name and the state.
        String p = " " + service.getConnectedPeripheral() + " ";
        // The v2 listener (onConnectionStateChange) and the v1 callback (onConnectionStateChanged)
        // each receive CONNECTING and then CONNECTED, in that order.
        assertEquals(Arrays.asList("onConnectionStateChange" + p + "CONNECTING", "onConnectionStateChange" + p + "CONNECTED"),
                calls("onConnectionStateChange"));
        assertEquals(Arrays.asList("onConnectionStateChanged" + p + "CONNECTING", "onConnectionStateChanged" + p + "CONNECTED"),
                calls("onConnectionStateChanged"));
        // Connecting subscribes to the data channel characteristic and bonds the carfit device.
        assertTrue(tag.isSubscribed(BTServiceAttributes.CFP_DATA_CHANNEL_CHARACTERISTIC_UUID));
        assertTrue(tag.isBonded());

        service.disconnectPeripheral(service.getConnectedPeripheral());
        idle(500);
        assertEquals(CDConnectionState.DISCONNECTED, service.getConnectionState());
        assertFalse(tag.isConnected());
        assertTrue(calls("onConnectionStateChanged").contains("onConnectionStateChanged" + p + "DISCONNECTED"));

        // This reconnects through a new CDPeripheral for the same address. Forgetting then drops
        // the link, removes the device's bond and empties the bonded list.
        service.connectPeripheral(new CDPeripheral(CARFIT, CARFIT_ADDRESS, true, false, false));
        waitFor(CDConnectionState.CONNECTED);
        service.forgetPeripheral(service.getConnectedPeripheral());
        idle(1000);
        assertEquals(CDConnectionState.DISCONNECTED, service.getConnectionState());
        assertFalse(tag.isBonded());
        // The forget callback carries only the peripheral, so p's trailing space is trimmed off.
        assertEquals(Arrays.asList(("onForgetPeripheral" + p).trim()), calls("onForgetPeripheral"));
        assertTrue(service.getBondedPeripherals().isEmpty());
    }

    @Test
    public void connectionStateTransitions() {
        ICDServiceCallbacks_v2.OnConnectionStateChangeListener v2 = recorder(ICDServiceCallbacks_v2.OnConnectionStateChangeListener.class);
        service.registerOnConnectionStateChangeListener(v2);
        PeripheralStandIn tag = connectDevice(CARFIT, CARFIT_ADDRESS);
        // The v2 listener is removed before the link drops, so later state changes reach only the
        // v1 callback.
        service.unregisterOnConnectionStateChangeListener(v2);

        // The device drops the link: DISCONNECTED, but it stays the peripheral to reconnect to.
        tag.setInRange(false);
        idle(500);
        assertEquals(CDConnectionState.DISCONNECTED, service.getConnectionState());
        // After the drop, getConnectedPeripheral still returns the device, which lets the next
        // connectPeripheral reuse it.
        assertEquals(CARFIT_ADDRESS, service.getConnectedPeripheral().getAddress());
        assertEquals(2, calls("onConnectionStateChanged").size());

        // A connection asked for out of range and then cancelled does not come up back in range.
        service.connectPeripheral(service.getConnectedPeripheral());
        idle(500);
        // Cancelling while the device is out of range clears the pending request. Once the device
        // is back in range nothing connects, and no peripheral is held.
        service.cancelOngoingConnection();
        tag.setInRange(true);
        idle(1000);
        assertFalse(tag.isConnected());
        assertNull(service.getConnectedPeripheral());

        // disconnectCarfit drops a connected device.
        service.connectPeripheral(new CDPeripheral(CARFIT, CARFIT_ADDRESS, true, false, false));
        waitFor(CDConnectionState.CONNECTED);
        service.disconnectCarfit();
        idle(500);
        assertEquals(CDConnectionState.DISCONNECTED, service.getConnectionState());
        assertFalse(tag.isConnected());
    }

    @Test
    public void bondingAndForget() {
        // Only the carfit/vroom family bonds; a cogito is kept as associated.
        PeripheralStandIn watch = connectDevice(COGITO, COGITO_ADDRESS);
        // The device itself stays unbonded, yet the service still lists the cogito, with bonded
        // false, associated true and connected true.
        assertFalse(watch.isBonded());
        CDPeripheral listed = service.getBondedPeripherals().get(0);
        assertEquals(COGITO_ADDRESS + " false true true", listed.getAddress() + " " + listed.isBonded() + " "
                + listed.isAssociated() + " " + listed.isConnected());
        service.forgetPeripheral(listed);
        idle(1000);
        assertEquals(1, calls("onForgetPeripheral").size());
        assertTrue(service.getBondedPeripherals().isEmpty());

        // An address never seen is not forgotten.
        service.forgetPeripheral(new CDPeripheral("x", "AA:BB:CC:DD:EE:0F", false, false, false));
        idle(100);
        assertEquals(1, calls("onForgetPeripheral").size());

        // removeBondOfDevices unbonds the carfit/vroom family only.
        PeripheralStandIn tag = new PeripheralStandIn(CARFIT, CARFIT_ADDRESS);
        // Both devices are bonded on the device side; removeBondOfDevices then clears only the
        // carfit's bond.
        tag.bond();
        watch.bond();
        service.removeBondOfDevices();
        idle(500);
        assertFalse(tag.isBonded());
        assertTrue(watch.isBonded());
    }

    @Test
    public void settingsJob() {
        // setRevisions takes firmware, hardware and software revisions in that order, as the
        // version getters below show. The PnP ID comes back as two hex digits per byte, so {1,
        // 0x59, 0, 2, 0, 3, 0} reads "01590002000300".
        PeripheralStandIn watch = connectDevice(new PeripheralStandIn(COGITO, COGITO_ADDRESS)
                .setRevisions("0091_01_02_0007", "02_00_0001", "01_02_0180").setPnpId(new byte[]{1, 0x59, 0, 2, 0, 3, 0}));
        idle(500);
        // Writes made during the connection are cleared, so the list holds only what the four
        // setters send.
        watch.clearWrites();
        service.setTimeFormat(CDEnums.CDTimeFormat.MILITARY);
        service.setLinkLossTimeoutForPeripheral(30);
        service.setEncryptionLevel(CDEncryptionLevel.NONE);
        service.setTimeSource(CDEnums.CDTimeSource.GMT, "Asia/Kathmandu");
        idle(500);
        List<byte[]> writes = watch.dataWrites();
        // The first write after clearing is the time format write. The link loss and encryption
        // writes must each appear exactly once among the writes that carry their prefixes.
        assertArrayEquals(bytes(2, 0xC3, 9, 1), writes.get(0));
        assertTrue(watch.writesStartingWith(BTServiceAttributes.CFP_DATA_CHANNEL_CHARACTERISTIC_UUID, 2, 0xC3, 7, 0x2C, 1).size() == 1);
        assertTrue(watch.writesStartingWith(BTServiceAttributes.CFP_DATA_CHANNEL_CHARACTERISTIC_UUID, 2, 0xC3, 0x0E, 0).size() == 1);
        // This is the second data write starting with 0x10. Bytes 5 and 6 are compared below as
        // the hour and minute of the Kathmandu local time.
        byte[] time = watch.writesStartingWith(BTServiceAttributes.CFP_DATA_CHANNEL_CHARACTERISTIC_UUID, 0x10).get(1);
        Calendar kathmandu = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kathmandu"));
        int minutes = kathmandu.get(Calendar.HOUR_OF_DAY) * 60 + kathmandu.get(Calendar.MINUTE);
        // The difference in minutes is taken modulo one day so that midnight wraps. For example, a
        // device time of 23:59 (1439) against a local time of 00:00 (0) gives (0 - 1439 + 1440) %
        // 1440 = 1, which passes. Up to one minute is allowed for the clock moving between the
        // write and this check.
        assertTrue((minutes - (time[5] * 60 + time[6]) + 1440) % 1440 <= 1);

        CDPeripheralVersion version = service.getVersionForConnectedPeripheral();
        assertEquals("01_02_0180 0091_01_02_0007 02_00_0001 01590002000300", version.getSWRevision() + " "
                + version.getFWRevision() + " " + version.getHWRevision() + " " + version.getPNPID());
        CDPeripheralSettings settings = service.getSettingsForConnectedPeripheral();
        assertEquals("MILITARY GMT Asia/Kathmandu", settings.getTimeFormat() + " " + settings.getTimeSource() + " " + settings.getTimezoneId());
        // Both activity flags are read back straight away, with no idle, so they take effect at
        // once.
        service.enableActivity(true);
        assertTrue(service.getSettings().isActivityEnabled());
        service.enableActivityNoteDisplay(true);
        assertTrue(service.getActivityNoteDisplay());
    }

    @Test
    public void encryptionLevelAndLinkLoss() {
        // Not connected: the level is taken as set and reported at once.
        service.setEncryptionLevel(CDEncryptionLevel.PAIR_BOND);
        service.setEncryptionLevel(CDEncryptionLevel.NONE);
        service.setEncryptionLevel(CDEncryptionLevel.PROTOCOL); // unsupported: ignored
        // Out of range link loss values are neither stored nor written; a stored one goes out on connect.
        service.setLinkLossTimeoutForPeripheral(45);
        service.setLinkLossTimeoutForPeripheral(6554);
        service.setLinkLossTimeoutForPeripheral(-2);
        idle(100);
        assertEquals(Arrays.asList("onEncryptionLevelChanged PAIR_BOND", "onEncryptionLevelChanged NONE"), calls("onEncryptionLevelChanged"));

        // A bonded watch too old for encryption: the level is stored and reported, nothing is written.
        PeripheralStandIn watch = new PeripheralStandIn(COGITO, COGITO_ADDRESS).setRevisions("0091_01_02_0003", "02_00_0001", "01_02_0050");
        watch.bond();
        connectDevice(watch);
        idle(500);
        // The first link loss write after connecting carries the value stored before the
        // connection.
        assertArrayEquals(bytes(2, 0xC3, 7, 0xC2, 1), watch.writesStartingWith(BTServiceAttributes.CFP_DATA_CHANNEL_CHARACTERISTIC_UUID, 2, 0xC3, 7).get(0));
        watch.clearWrites();
        int reported = calls("onEncryptionLevelChanged").size();
        // Here -1 is accepted, unlike -2, and becomes the only data write, ending in 0xFF 0xFF. On
        // this older firmware, NONE writes nothing but is still reported once.
        service.setLinkLossTimeoutForPeripheral(-1);
        service.setEncryptionLevel(CDEncryptionLevel.NONE);
        idle(500);
        assertEquals(reported + 1, calls("onEncryptionLevelChanged").size());
        assertEquals(1, watch.dataWrites().size());
        assertArrayEquals(bytes(2, 0xC3, 7, 0xFF, 0xFF), watch.dataWrites().get(0));
        service.disconnectPeripheral(service.getConnectedPeripheral());
        idle(500);

        // A tag supports encryption: the level goes to the device and is reported only once applied.
        PeripheralStandIn tag = connectDevice(CARFIT, CARFIT_ADDRESS);
        idle(500);
        tag.clearWrites();
        reported = calls("onEncryptionLevelChanged").size();
        // On a tag, PAIR_BOND is written as the single data write and is not yet reported. The
        // link loss value of 20 adds no write.
        service.setEncryptionLevel(CDEncryptionLevel.PAIR_BOND);
        service.setLinkLossTimeoutForPeripheral(20);
        idle(500);
        // toStrings prints signed bytes, so 0xC3 appears as -61 (195 - 256) and 0x0E as 14.
        assertEquals(Arrays.asList("[2, -61, 14, 6]"), toStrings(tag.dataWrites()));
        assertEquals(reported, calls("onEncryptionLevelChanged").size());
    }

    /**
     * Each array is converted with Arrays.toString so that lists of writes compare by content;
     * byte arrays inside a List compare by identity.
     */
    private static List<String> toStrings(List<byte[]> values) {
        List<String> list = new ArrayList<>();
        for (byte[] v : values) list.add(Arrays.toString(v));
        return list;
    }

    /**
     * Narrowing each int keeps only its low 8 bits, which lets callers pass hex literals above
     * 0x7F, such as 0xC3 or 0xFF, without a cast.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /**
     * Polls at most 300 times with 100 ms of idle each, about 30 s in total, and stops early once
     * the state is reached. The final assert reports expected against actual if the state never
     * arrives.
     */
    private void waitFor(CDConnectionState state) {
        for (int i = 0; i < 300 && service.getConnectionState() != state; i++) {
            idle(100);
        }
        assertEquals(state, service.getConnectionState());
    }
}
