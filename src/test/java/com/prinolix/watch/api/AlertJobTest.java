package com.prinolix.watch.api;

import com.prinolix.watch.api.CDEnums.CDAlertType;
import com.prinolix.watch.api.CDEnums.CDImmediateAlertLevel;
import com.prinolix.watch.api.btdevice.BTServiceAttributes;
import com.prinolix.watch.api.standin.PeripheralStandIn;
import com.prinolix.watch.api.user.CarfitUser;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Alerts, find-me and button press; battery level; alert masks, immediate alert levels, out-of-range state. */
public class AlertJobTest extends JobTestBase {

    @Test
    public void alertsFindMeAcknowledgeButtonAndOutOfRange() {
        // A timeout of 0 lets the out-of-range alert fire within the idle(500) after the device
        // leaves range. The later test sets 1 and has to poll for it.
        service.setLinkLossTimeoutForPeripheral(0);
        service.registerOnButtonPressListener(recorder(ICDServiceCallbacks_v2.OnButtonPressListener.class));
        service.registerOnFindMeAckListener(recorder(ICDServiceCallbacks_v2.OnFindMeAcknowledged.class));
        service.registerOnAcknowledgeListener(recorder(ICDServiceCallbacks_v2.OnAcknowledgeListener.class));
        service.registerOnOORListener(recorder(ICDServiceCallbacks_v2.OnOORAlertChangeListener.class));
        // The registered phone number is what the server later records for the button press.
        service.registerCarFitUser(new CarfitUser("Ann", "Lee", "ann@example.com", "+15551234567", 0),
                recorder(ICFCallbacks.OnCarfitUserRegisterCallback.class));
        PeripheralStandIn device = connectDevice("CarFit Tag", "AA:BB:CC:DD:EE:01");
        // Connecting writes the category masks, which the masks test checks. Idling first and then
        // clearing leaves only the alert's own writes in dataWrites.
        idle(1000);
        device.clearWrites();

        service.sendAlertToPeripheral(CDAlertType.EMAIL_ALERT, "Hello there", 3, "Title", "10:00", "Sub");
        idle(300);
        List<byte[]> alert = device.dataWrites();
        // The third byte follows the count argument: 3 here, 1 in the overlong-title test and 4 in
        // the empty-text case.
        assertArrayEquals(new byte[]{9, 1, 3}, Arrays.copyOf(alert.get(0), 3));
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // The text is rebuilt by skipping the 4 header bytes of the first write and the 2 leading
        // bytes of each continuation.
        payload.write(alert.get(0), 4, alert.get(0).length - 4);
        payload.write(alert.get(1), 2, alert.get(1).length - 2); // continuation {CF 09 ..}
        String text = payload.toString(StandardCharsets.UTF_8);
        // Passing text as the message shows the rebuilt string if a part is missing.
        assertTrue(text, text.contains("Title") && text.contains("10:00") && text.contains("Sub") && text.contains("Hello there"));

        device.clearWrites();
        // Three writes follow in call order: the mask change, the immediate alert and the battery
        // value. The battery value 55 is 0x37, the last byte of 2037.
        service.setAlertConfig(CDAlertType.EMAIL_ALERT, false);
        service.sendImmediateAlertToPeripheral(CDImmediateAlertLevel.IMMEDIATE_ALERT_HIGH_ALERT);
        service.sendBatteryPercentageToPeripheral(55);
        idle(300);
        assertEquals("[02C3020100, 09080100, 2037]", hex(device.dataWrites()));
        // The service remembers the level it last sent until the device acknowledges.
        assertEquals(CDImmediateAlertLevel.IMMEDIATE_ALERT_HIGH_ALERT, service.getImmediateAlertLevel());

        device.findMeAck();
        device.acknowledge(1, 2);
        device.findPhone();
        idle(300);
        // The find-me acknowledge resets the remembered level to no alert.
        assertEquals(CDImmediateAlertLevel.IMMEDIATE_ALERT_NO_ALERT, service.getImmediateAlertLevel());
        assertEquals(1, calls("onFindMeAck").size());
        assertEquals(2, calls("onAcknowledge").size()); // the callback and the v2 listener
        // A find-phone event from the device reaches the listener as COMMAND_2.
        assertEquals("[onCommand COMMAND_2]", calls("onCommand").toString());
        // The count is taken first, so the check below needs exactly one more call from
        // stopFindMyPhoneSound, whatever came before.
        int stops = calls("onStopFindMyPhone").size();
        service.stopFindMyPhoneSound();
        idle(300);
        assertEquals(stops + 1, calls("onStopFindMyPhone").size());

        device.buttonPress();
        idle(300);
        assertEquals("[onButtonPressed]", calls("onButtonPressed").toString());
        // The server's first recorded press carries the phone of the user registered above.
        assertEquals("+15551234567", server.buttonPresses().get(0).get("phone").getAsString());
        assertEquals(1, calls("onButtonPressBackendNotificationSucceeded").size());

        device.setInRange(false);
        idle(500);
        assertTrue(service.isOORAlertActive());
        assertEquals(1, calls("onOORAlert").size());
        // Cancelling clears the flag at once, with no idle needed, and the listener gets a cancel
        // with a null argument.
        service.cancelOORAlert();
        assertFalse(service.isOORAlertActive());
        assertTrue(calls.contains("onOORAlertCancel null"));
    }

    @Test
    public void batteryLevel() {
        // With no device connected, the level reads -1.
        assertEquals(-1, service.getConnectedDeviceBatteryLevel());
        ICDServiceCallbacks_v2.OnBatteryLevelReceived listener = recorder(ICDServiceCallbacks_v2.OnBatteryLevelReceived.class);
        service.registerOnBatteryLevelChangeListener(listener);
        PeripheralStandIn device = connectDevice("CarFit Tag", "AA:BB:CC:DD:EE:01");
        // A heartbeat carries a battery level just as a battery report does.
        device.heartbeat(77);
        idle(300);
        assertEquals(77, service.getConnectedDeviceBatteryLevel());
        device.batteryLevel(150); // above 100 is taken as full
        idle(300);
        assertEquals(100, service.getConnectedDeviceBatteryLevel());
        // After unregistering, the stored level still updates to 40, but the recorder saw only 77
        // and 100.
        service.unregisterOnBatteryLevelChangeListener(listener);
        device.batteryLevel(40);
        idle(300);
        assertEquals(40, service.getConnectedDeviceBatteryLevel());
        assertEquals("[onBatteryLevelChanged 77, onBatteryLevelChanged 100]", calls("onBatteryLevelChanged").toString());
    }

    /** Masks written at connect follow the stored settings; a device with the Alert Level characteristic gets levels 0/1/2 there. */
    @Test
    public void categoryMasksAndImmediateAlertLevels() {
        service.setAlertConfig(CDAlertType.MISSED_CALL_ALERT, false); // before connect: stored, written at connect
        service.setAlertConfig(CDAlertType.ALARM_ALERT, false);
        PeripheralStandIn device = connectDevice("Cogito Watch", "AA:BB:CC:DD:EE:02");
        idle(1000);
        // Only writes with prefix 2, 0xC3, 2 on the data channel are kept, which gives eight mask
        // entries in write order.
        assertEquals("[02C3020101, 02C3020300, 02C3020400, 02C3020501, 02C3020701, 02C3020901, 02C3022001, 02C302FC00]",
                hex(device.writesStartingWith(BTServiceAttributes.CFP_DATA_CHANNEL_CHARACTERISTIC_UUID, 2, 0xC3, 2)));

        device.clearWrites();
        service.setAlertConfig(CDAlertType.INCOMING_CALL_ALERT, true); // both call sources go together
        service.setAlertConfig(CDAlertType.NEWS_ALERT, false);         // no mask for this type
        idle(300);
        // Enabling incoming calls produces a single write with both the 03 and 04 entries set to
        // 01. NEWS adds nothing to it.
        assertEquals("[02C30203010401]", hex(device.dataWrites()));

        // The expected array is indexed by ordinal, so the enum's constant at ordinal n must land
        // as level n on this device's Alert Level characteristic.
        int[] expected = {0, 1, 2};
        for (CDImmediateAlertLevel level : CDImmediateAlertLevel.values()) {
            service.sendImmediateAlertToPeripheral(level);
            idle(300);
            assertEquals(expected[level.ordinal()], device.alertLevel());
            assertEquals(level, service.getImmediateAlertLevel());
        }
        device.findMeAck(); // this device family: the acknowledge turns the alert off
        idle(300);
        assertEquals(0, device.alertLevel());

        device.clearWrites();
        service.sendAlertToPeripheral(CDAlertType.EMAIL_ALERT, "", 4, null, null, null); // no text: count only
        idle(300);
        // A single three-byte write ending in the count 4, with no text bytes after it.
        assertEquals("[0B0104]", hex(device.dataWrites()));
    }

    /** A title that fills the 254-byte alert alone goes out cut; the time and text after it are left out. */
    @Test
    public void overlongTitleFillsTheAlert() {
        PeripheralStandIn device = connectDevice("CarFit Tag", "AA:BB:CC:DD:EE:01");
        idle(1000);
        device.clearWrites();
        // A 300-byte title is longer than the 254-byte alert on its own.
        service.sendAlertToPeripheral(CDAlertType.EMAIL_ALERT, "Hello there", 1, "T".repeat(300), "10:00", "Sub");
        idle(300);
        List<byte[]> alert = device.dataWrites();
        // Title bytes start right after the header. The time and text never appear.
        assertArrayEquals(new byte[]{9, 1, 1, (byte) 254, (byte) 255, 1, 'T'}, Arrays.copyOf(alert.get(0), 7));
        // 254 − 16 = 238 bytes remain, and 238 / 18 rounds up to 14 continuations, plus the first
        // write.
        assertEquals(1 + 14, alert.size()); // 16 payload bytes, then 238 in continuations of 18
    }

    /** With a link loss time set, the out-of-range alert waits for it after the link drops. */
    @Test
    public void outOfRangeWaitsForLinkLossTime() throws Exception {
        service.registerOnOORListener(recorder(ICDServiceCallbacks_v2.OnOORAlertChangeListener.class));
        service.setLinkLossTimeoutForPeripheral(1);
        PeripheralStandIn device = connectDevice("CarFit Tag", "AA:BB:CC:DD:EE:01");
        device.setInRange(false);
        idle(300);
        // The link is reported down at once, but the alert waits out the timeout.
        assertEquals(CDEnums.CDConnectionState.DISCONNECTED, service.getConnectionState());
        assertFalse(service.isOORAlertActive());
        // Polls for up to 60 rounds of 50 ms, about 3 s, calling idle(0) each round. It stops as
        // soon as the alert is active.
        for (int i = 0; i < 60 && !service.isOORAlertActive(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(service.isOORAlertActive());
        assertEquals(1, calls("onOORAlert").size());
    }

    /**
     * Formats each write as upper-case hex with two digits per byte, comma-separated inside
     * brackets. For example, {0x20, 0x37} becomes "2037". A negative byte such as (byte) 0xC3
     * still prints as "C3" because the formatter adds 256 to negative bytes.
     */
    private static String hex(List<byte[]> writes) {
        StringBuilder s = new StringBuilder("[");
        for (byte[] w : writes) {
            // The separator goes in only once s holds more than the opening "[".
            if (s.length() > 1) s.append(", ");
            for (byte b : w) s.append(String.format("%02X", b));
        }
        return s.append(']').toString();
    }
}
