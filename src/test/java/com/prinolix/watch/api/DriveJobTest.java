/*
 * Exercises drive detection and trip logging. The test feeds simulated GPS fixes and device sensor
 * packets into the service and watches its drive state, stored drives and the trip logs the test
 * server receives. Fixes go through fix, which runs idle and waits until AsyncTask's serial
 * executor has caught up, so stored points and uploads are visible to the next assertion. Server
 * results are awaited with waitFor and read as event type lists by eventTypes. Some tests call
 * TripManager and SpeedAnalyzer directly to check batching, event fields and acceleration
 * classification outside the drive flow.
 */
package com.prinolix.watch.api;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prinolix.watch.api.CDEnums.CFDriveStatus;
import com.prinolix.watch.api.aws.DriveEventFactory;
import com.prinolix.watch.api.aws.TripManager;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.SpeedAnalyzer;
import com.prinolix.watch.api.registration.DriveLocationService;
import com.prinolix.watch.api.standin.PeripheralStandIn;
import com.prinolix.watch.api.user.DriveInfo;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Drives and trip logging. */
public class DriveJobTest extends JobTestBase {

    /** Feeds one GPS fix 2 s after the last (the interval asked for) and waits for the tasks it queued. */
    private Location fix(double lat, float speed, float bearing) throws InterruptedException {
        Location l = simulateFix(lat, speed, bearing);
        settle();
        return l;
    }

    /** Runs the main looper and waits for the background tasks queued so far (points, reports). */
    private void settle() throws InterruptedException {
        // Two rounds, so work the looper queues for the background and results posted back to the
        // looper are both drained.
        for (int i = 0; i < 2; i++) {
            idle(0);
            CountDownLatch done = new CountDownLatch(1);
            // The serial executor runs tasks in order, so once this marker runs, every task queued
            // before it has finished. The 5 s bound fails the test instead of hanging.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        idle(0);
    }

    /** Sensor packets from the device whose axes swing by +-xy, +-xy, +-z every 24 samples. */
    private void shake(PeripheralStandIn device, int packets, int xy, int z) throws InterruptedException {
        for (int i = 0; i < packets; i++) {
            // The sign flips every 6 packets: i = 0..5 gives +1 and 6..11 gives −1. Each packet
            // carries 4 samples, which is 24 samples per swing.
            int s = i / 6 % 2 == 0 ? 1 : -1;
            int[] sample = {s * xy, s * xy, s * z};
            device.packet(device.reportType(), sample, sample, sample, sample);
            // Drains every 10 packets so queued work keeps pace with the input.
            if (i % 10 == 9) {
                settle();
            }
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits up to 300 rounds of 10 ms, about 3 s. It does not fail by itself; the assertion
        // after it does.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    private List<String> eventTypes() {
        List<String> types = new ArrayList<>();
        // Flattens the events of all received trip logs in arrival order.
        for (JsonObject log : server.tripLogs()) {
            for (JsonElement e : log.getAsJsonArray("events")) types.add(e.getAsJsonObject().get("type").getAsString());
        }
        return types;
    }

    @Test
    public void driveIsStoredAndLogged() throws Exception {
        ICFCallbacks.OnLocationChangeCallback locations = recorder(ICFCallbacks.OnLocationChangeCallback.class);
        service.registerLocationChangeCallback(locations);
        service.registerDriveTypeCallback(recorder(ICFCallbacks.OnDriveTypeChangeCallback.class));
        service.setDriveStatus(CFDriveStatus.START_DRIVE);
        assertEquals(CFDriveStatus.START_DRIVE, service.getDriveStatus());
        Location first = null, last = null;
        for (int i = 0; i < 6; i++) {
            // Speed is in metres per second, so 20 m/s is about 44.7 mph, rising by 0.2 each fix.
            last = fix(48.0 + i * 0.0002, 20.0f + i * 0.2f, 0f);   // north at 45 mph, speeding up
            first = first == null ? last : first;
        }
        assertEquals(last.getLatitude(), service.getLatestLocation().getLatitude(), 0);
        assertTrue(service.getStraightDriveTime() > 0);
        assertEquals(CDEnums.CarfitEvent.STRAIGHT_DRIVE, service.getRollAnglesOfCurrentDrive().getCarfitEvent());
        assertEquals(CDEnums.CFDriveType.ACCELARATION, service.getCurrentDriveType());
        assertEquals(0, service.getRoadShockCount() + service.getHardShockCount());
        assertEquals(6, calls("onLocationChangeReceived").size());
        assertTrue(calls("OnDriveTypeChange").contains("OnDriveTypeChange ACCELARATION true 3"));
        service.unregisterLocationChangeCallback(locations);
        // The seventh fix continues the 0.0002 steps, but the unregistered callback no longer
        // hears it.
        last = fix(48.0012, 21.2f, 0f);
        assertEquals(6, calls("onLocationChangeReceived").size());

        service.setDriveStatus(CFDriveStatus.END_DRIVE);
        waitFor(() -> server.tripLogs().size() == 1);
        assertEquals(CFDriveStatus.NOT_A_DRIVE, service.getDriveStatus());
        assertEquals(1, service.getAllDrives().size());
        // Straight-line distance between the first and last fix. The tile stores it as a string
        // and is allowed 0.5 m of slack.
        float meters = first.distanceTo(last);
        assertEquals(meters, Float.parseFloat(service.getDriveTileInfo(1).getDistance()), 0.5);
        assertEquals(meters, service.getLastDriveDistance(), 0.5);
        List<DriveInfo> points = service.getDriveInfo(1);
        // The first stored point's latitude is the string form of 48.0.
        assertEquals("48.0", points.get(0).getLatitude());
        assertEquals(String.valueOf(last.getLatitude()), points.get(points.size() - 1).getLatitude());
        assertTrue(service.getDriveInfo(2).isEmpty());
        assertEquals(List.of("start_of_trip", "straight_line_driving", "end_of_trip"), eventTypes());
        File logs = new File(Environment.getExternalStorageDirectory(), "Carfit");
        waitFor(() -> logs.list() != null && logs.list().length > 0);
        // Log files are named TRIPLOG_, then 8 digits, an underscore and 10 digits.
        assertTrue(logs.list()[0].matches("TRIPLOG_\\d{8}_\\d{10}\\.json"));
        service.deleteAllDrives();
        assertTrue(service.getAllDrives().isEmpty());
    }

    @Test
    public void idleDriveEndsAfterFiveMinutesAndNextDriveCanBeCancelled() throws Exception {
        service.setDriveStatus(CFDriveStatus.START_DRIVE);
        fix(48.0, 10f, 90f);
        fix(48.0001, 10f, 90f);
        // Still running after 295 s without fixes. The next second ends the drive and stores it.
        idle(295_000);
        assertEquals(CFDriveStatus.START_DRIVE, service.getDriveStatus());
        idle(1_000);
        assertEquals(CFDriveStatus.NOT_A_DRIVE, service.getDriveStatus());
        assertEquals(1, service.getAllDrives().size());

        service.setDriveStatus(CFDriveStatus.START_DRIVE);
        fix(48.0002, 10f, 90f);
        fix(48.0003, 10f, 90f);
        // Cancelling stores no points for drive 2 and adds no drive, and the log gets only start
        // and end events.
        service.setDriveStatus(CFDriveStatus.CANCEL_DRIVE);
        waitFor(() -> server.tripLogs().size() == 1);
        assertEquals(CFDriveStatus.NOT_A_DRIVE, service.getDriveStatus());
        assertTrue(service.getDriveInfo(2).isEmpty());
        assertEquals(1, service.getAllDrives().size());
        assertEquals(List.of("start_of_trip", "end_of_trip"), eventTypes());
    }

    @Test
    public void straightRoadFollowsBearingAndRollWhenSlow() throws Exception {
        service.setDriveStatus(CFDriveStatus.START_DRIVE);
        for (int i = 0; i < 3; i++) {
            fix(48.0 + i * 0.0002, 20f, 0f);
            // The first two fixes leave the straight time negative; the third makes it positive.
            assertEquals(i < 2, service.getStraightDriveTime() < 0);
        }
        // A 30-degree bearing change resets the straight time to −1.
        fix(48.0008, 20f, 30f);
        assertEquals(-1, service.getStraightDriveTime());
        assertEquals(CDEnums.CarfitEvent.NOT_A_STRAIGHT_DRIVE, service.getRollAnglesOfCurrentDrive().getCarfitEvent());
        // At 0.5 m/s, one fix still gives −1, and the second one makes the straight time positive
        // again.
        fix(48.0009, 0.5f, 0f);
        assertEquals(-1, service.getStraightDriveTime());
        fix(48.0009, 0.5f, 0f);
        assertTrue(service.getStraightDriveTime() > 0);
        service.setDriveStatus(CFDriveStatus.CANCEL_DRIVE);
    }

    @Test
    public void driveRunningBeforeRestartIsResumedAndEnded() throws Exception {
        service.stopCDService();
        // A stored drive flag makes the restarted service resume the drive.
        CDServicePreferences.getInstance(app).putBoolean(CDServicePreferences.PrefKey.CARFIT_DRIVE_STATUS, true);
        service.startCDService(app);
        idle(0);
        assertEquals(CFDriveStatus.START_DRIVE, service.getDriveStatus());
        for (int i = 0; i < 3; i++) {
            fix(48.0 + i * 0.0002, 20f, 0f);
        }
        service.setDriveStatus(CFDriveStatus.END_DRIVE);
        waitFor(() -> server.tripLogs().size() == 1);
        // The resumed drive logs no start_of_trip event.
        assertEquals(List.of("straight_line_driving", "end_of_trip"), eventTypes());
        assertEquals(1, service.getAllDrives().size());
    }

    @Test
    public void tripEventsGoOutInBatchesOfTwenty() throws Exception {
        TripManager.startTrip(app, DriveEventFactory.createStartOfTripEvent("start_of_trip", "t1", 1, null, 0));
        for (int i = 0; i < 19; i++) {
            TripManager.addEvent(app, DriveEventFactory.createStraightLineDrivingEvent("straight_line_driving", "t1", 2 + i, null, 0));
        }
        // The 20th event triggers a send before the trip has ended.
        waitFor(() -> server.tripLogs().size() == 1);
        assertEquals(20, server.tripLogs().get(0).getAsJsonArray("events").size());
        TripManager.addEvent(app, DriveEventFactory.createStraightLineDrivingEvent("straight_line_driving", "t1", 30, null, 0));
        TripManager.addEvent(app, DriveEventFactory.createStraightLineDrivingEvent("straight_line_driving", "t2", 31, null, 0));
        TripManager.endTrip(app, DriveEventFactory.createEndOfTripEvent("end_of_trip", "t1", 32, null, 0));
        waitFor(() -> server.tripLogs().size() == 2);
        assertEquals(21, eventTypes().size());
        assertEquals("end_of_trip", eventTypes().get(20));
    }

    /** Road shock and hard driving events go out with the level they were made with. */
    @Test
    public void shockAndHardDrivingEventsCarryTheirLevel() throws Exception {
        TripManager.startTrip(app, DriveEventFactory.createStartOfTripEvent("start_of_trip", "t1", 1, null, 0));
        TripManager.addEvent(app, DriveEventFactory.createRoadShockEvent("road_shock", "t1", 2, null, 0, 3, "shock.csv"));
        TripManager.addEvent(app, DriveEventFactory.createHardDrivingEvent("hard_driving", "t1", 3, null, 0, 2, "hard.csv"));
        TripManager.endTrip(app, DriveEventFactory.createEndOfTripEvent("end_of_trip", "t1", 4, null, 0));
        waitFor(() -> server.tripLogs().size() == 1);
        JsonArray events = server.tripLogs().get(0).getAsJsonArray("events");
        // Events keep the order they were added in, after start_of_trip at index 0.
        assertEquals(3, events.get(1).getAsJsonObject().get("shock_level").getAsInt());
        assertEquals(2, events.get(2).getAsJsonObject().get("driving_level").getAsInt());
    }

    /** A drive that never got a fix ends on its five-minute timer like any other. */
    @Test
    public void driveWithoutAFixEndsOnItsTimer() throws Exception {
        Field lastLocation = DriveLocationService.class.getDeclaredField("mLastLocation");
        lastLocation.setAccessible(true);
        // Clears the static last fix, so the drive starts with no location known.
        lastLocation.set(null, null);
        service.setDriveStatus(CFDriveStatus.START_DRIVE);
        idle(300_000);
        assertEquals(CFDriveStatus.NOT_A_DRIVE, service.getDriveStatus());
        // Ending also clears the stored flag that a restart would resume from.
        assertFalse(CDServicePreferences.getInstance(app).getBoolean(CDServicePreferences.PrefKey.CARFIT_DRIVE_STATUS));
    }

    @Test
    public void speedAnalyzerTellsAccelerationFromDeceleration() {
        SpeedAnalyzer analyzer = new SpeedAnalyzer();
        StringBuilder seen = new StringBuilder();
        // Traced: 10 → UNKNOWN 1, 12 → ACCELARATION 2, 15 → ACCELARATION 3, 14 → DEACCELARATION 2,
        // 14 again → UNKNOWN 1, 13 → DEACCELARATION 2.
        for (float mph : new float[]{10, 12, 15, 14, 14, 13}) {
            seen.append(analyzer.identifyDriveType(mph)).append(analyzer.getDriveTypeCount()).append(' ');
        }
        assertEquals("UNKNOWN1 ACCELARATION2 ACCELARATION3 DEACCELARATION2 UNKNOWN1 DEACCELARATION2 ", seen.toString());
    }

    /** The device drops off during a drive and comes back within the end timeout: the drive goes on and takes fixes again. */
    @Test
    public void driveGoesOnAfterAShortDisconnection() throws Exception {
        PeripheralStandIn device = connectDevice("CARFIT 01", "AA:BB:CC:DD:EE:01");
        // Small swings from the device start the drive, as the last test shows.
        shake(device, 150, 10, 10);
        device.setInRange(false);
        // Out of range for 60 s, shorter than the end timeout.
        idle(60_000);
        device.setInRange(true);
        service.connectPeripheral(service.getConnectedPeripheral());
        // Waits up to 300 rounds of idle(100) for the reconnect to finish.
        for (int i = 0; i < 300 && service.getConnectionState() != CDEnums.CDConnectionState.CONNECTED; i++) {
            idle(100);
        }
        for (int i = 0; i < 3; i++) {
            fix(48.0 + i * 0.0002, 20f, 0f);
        }
        assertEquals(CFDriveStatus.START_DRIVE, service.getDriveStatus());
        assertEquals(2, service.getDriveInfo(1).size());
    }

    @Test
    public void deviceStartsDriveAndRoadShockOnStraightRoadIsCounted() throws Exception {
        PeripheralStandIn device = connectDevice("CARFIT 01", "AA:BB:CC:DD:EE:01");
        shake(device, 150, 10, 10);
        assertEquals(CFDriveStatus.START_DRIVE, service.getDriveStatus());
        for (int i = 0; i < 3; i++) {
            fix(48.0 + i * 0.0002, 20f, 0f);
        }
        assertEquals(0, service.getRoadShockCount());
        // A vertical swing of 1000 on a straight road counts as one road shock and no hard shock.
        shake(device, 150, 10, 1000);
        assertEquals(1, service.getRoadShockCount());
        assertEquals(0, service.getHardShockCount());
        List<DriveInfo> points = service.getDriveInfo(1);
        assertTrue(points.get(points.size() - 1).getRoadShock() > 0);
        service.setDriveStatus(CFDriveStatus.END_DRIVE);
        waitFor(() -> server.tripLogs().size() == 1);
        // Takes the last event of the single received log, which is end_of_trip, and checks its
        // shock count.
        JsonObject end = server.tripLogs().get(0).getAsJsonArray("events").get(eventTypes().size() - 1).getAsJsonObject();
        assertEquals(1, end.get("shocks").getAsInt());
    }
}
