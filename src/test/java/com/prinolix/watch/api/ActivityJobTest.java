/*
 * Drives the service through a connected peripheral and its listeners, then checks the callbacks,
 * the stored rows and the bytes written to the device. Each test sends packets or generated data
 * and lets the main looper and background work settle with idle and await. Results are read back
 * through the service's asynchronous getters, which the helpers turn into plain lists. Activity
 * report times are whole seconds an hour in the past, while lifestyle report times are
 * milliseconds. calls(name) is read as the list of recorded callbacks of that name, so counts
 * taken before and after a step show how many callbacks the step caused.
 */
package com.prinolix.watch.api;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.prinolix.watch.api.CDEnums.CDError_v2;
import com.prinolix.watch.api.btdevice.BTServiceAttributes;
import com.prinolix.watch.api.standin.PeripheralStandIn;
import com.prinolix.watch.api.user_activity.ActivityCalculations;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.api.user_activity.UserActivityDBHelper;
import com.prinolix.watch.api.utilities.LifestyleReport;
import com.prinolix.watch.api.utilities.ReportXYZ;

import org.junit.Test;
import org.robolectric.Shadows;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Errors, activity tracking, lifestyle reports; the activity and lifestyle rules they rest on. */
public class ActivityJobTest extends JobTestBase {

    @Test
    public void errorsRaisedAndCanceled() throws Exception {
        // Records the error callbacks so that raises and cancels can be counted.
        service.registerOnErrorChangeListener(recorder(ICDServiceCallbacks_v2.OnErrorChangeListener.class));
        service.enableActivity(true); // this phone has no step counter
        idle(0);
        // Without FEATURE_SENSOR_STEP_COUNTER, the phone error is the only active error and has
        // been raised exactly once.
        assertEquals(Collections.singletonList(CDError_v2.ACTIVITY_MONITOR_PHONE_REPORTS_NOT_SUPPORTED), activeErrors());
        assertEquals(1, calls("onErrorTriggered").size());

        PeripheralStandIn device = connectDevice("CarFit Tag", "AA:BB:CC:DD:EE:01");
        int canceled = calls("onErrorCanceled").size(); // a connection cancels the firmware network error
        // Reports start an hour back and move forward 60 s each. The fields after the time are
        // steps, then rest, medium and high seconds.
        int ts = now() - 3600;
        report(device, ts, 0, 0, 30, 0);      // shorter than a minute: not checked
        report(device, ts + 60, 0, 0, 40, 20); // a minute of activity without steps: lock-up
        report(device, ts + 120, 0, 0, 60, 0);  // still locked: no second trigger
        // The expected list puts the phone error first and the lock-up second. The trigger count
        // stays at two even though the third report also had no steps.
        await(() -> activeErrors().size() == 2);
        assertEquals(Arrays.asList(CDError_v2.ACTIVITY_MONITOR_PHONE_REPORTS_NOT_SUPPORTED, CDError_v2.ACTIVITY_MONITOR_WATCH_LOCK_UP), activeErrors());
        assertEquals(2, calls("onErrorTriggered").size());

        // A report with 50 steps cancels the lock-up; the phone error stays, and exactly one more
        // cancel fires than the count taken after connecting.
        report(device, ts + 180, 50, 40, 20, 0);
        await(() -> activeErrors().size() == 1);
        assertEquals(Collections.singletonList(CDError_v2.ACTIVITY_MONITOR_PHONE_REPORTS_NOT_SUPPORTED), activeErrors());
        assertEquals(canceled + 1, calls("onErrorCanceled").size());
    }

    @Test
    public void activityFromRecognitionAndDevice() throws Exception {
        // Grants the step counter, so enableActivity is expected to return true here.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        service.registerOnActivityDataChangeListener(recorder(ICDServiceCallbacks_v2.OnActivityDataChangedListener.class));
        assertTrue(service.enableActivity(true));
        idle(0);
        // A recognition result of running at 30 next to on-foot at 60, delivered through the first
        // pending intent the service registered. Delivering it starts exactly one service.
        Intent result = new Intent().putExtra(ActivityRecognitionResult.EXTRA, new ActivityRecognitionResult(Arrays.asList(
                new DetectedActivity(DetectedActivity.ON_FOOT, 60), new DetectedActivity(DetectedActivity.RUNNING, 30)), now(), 0));
        ActivityRecognition.registeredPendingIntents().get(0).send(app, 0, result);
        assertEquals(1, host.runStartedServices());
        idle(0);
        Thread.sleep(1200); // the phone books real time per activity
        idle(60_000);       // the phone's report is written once a minute
        await(() -> !calls("onActivityDataChanged").isEmpty());
        // Source 2 is the phone-measured entry; the running detection shows up as at least one
        // second of high activity.
        assertTrue(calls.toString(), calls.toString().contains("mMeasurementSource=2"));
        assertTrue(getActivityData(0, 0).get(0).getSecHighActivity() >= 1); // running

        PeripheralStandIn device = connectDevice("CarFit Tag", "AA:BB:CC:DD:EE:01");
        idle(1000);
        // Drops the writes made while connecting, so the three setting writes below come first in
        // the list.
        device.clearWrites();
        service.setActivityLevelSensitivity(70);
        service.setActivityGoal(5000);
        service.setInactiveReminder(30);
        int ts = now() - 3600;
        report(device, ts, 120, 30, 20, 10);
        await(() -> calls.toString().contains("mMeasurementSource=1, mWatchAddress=AA:BB:CC:DD:EE:01"));
        // Each setting write ends with its value in hex: 46 is 70, 1388 is 5000 and 001E is 30. C8
        // is the fourth write after them.
        assertEquals("[02C30C46, 02C3131388, 02C314001E, C8]", hex(device.dataWrites().subList(0, 4)));
        List<CDUserActivityData> watch = getActivityData(ts, ts);
        assertEquals(1, watch.size());
        // The stored row keeps the device time and the four counts unchanged. Its watch address
        // reads empty, even though the callback named the device.
        assertEquals(Arrays.asList(ts, 120, 30, 20, 10, ""), fields(watch.get(0)));

        // Removes phone and watch rows alike, so the unbounded query afterwards returns nothing.
        service.clearAllActivityData();
        assertEquals(0, getActivityData(0, 0).size());
    }

    /** The date rules of getActivityData over generated data (a watch and a phone report each minute). */
    @Test
    public void activityDateRangesAndGeneratedData() throws Exception {
        int start = 600_000;
        List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        // Ten minutes of data starting at second 600000; progress reaches 100 when generation is
        // done.
        service.generateFakeActivityData(progress::add, start, start + 600);
        await(() -> progress.contains(100));
        List<List<CDUserActivityData>> raw = new ArrayList<>();
        service.getRawWatchActivityData(raw::add);
        await(() -> !raw.isEmpty());
        // Raw rows count both sources: 10 minutes times 2 reports gives 20.
        assertEquals(20, raw.get(0).size());

        // Merged to one row per minute, giving 10. An end of 0 means no upper bound, so starting
        // at start+120 the minutes 120 to 540 give 8.
        assertEquals(10, getActivityData(0, 0).size());
        assertEquals(8, getActivityData(start + 120, 0).size());
        List<CDUserActivityData> period = getActivityData(start + 120, start + 240);
        // Both ends are inclusive: 120, 180 and 240 give 3 rows, the last at start+240.
        assertEquals(3, period.size());
        assertEquals(start + 240, period.get(2).getTimestamp());
        // A start after the end yields a null list, which the helper passes through unchanged.
        assertNull(getActivityData(start + 240, start + 120));
    }

    /** The raw read goes in pages of 1000 rows; rows sharing the last time of a page still all come back. */
    @Test
    public void rawReadKeepsRowsAtAPageBoundary() throws Exception {
        UserActivityDBHelper db = new UserActivityDBHelper(app);
        // Steps equal i, and the times stop rising at 600999, so rows 999 to 1001 share one time
        // and the first page of 1000 ends inside that group.
        for (int i = 1; i <= 1001; i++) {
            db.createEntry(new CDUserActivityData(i, 600_000 + Math.min(i, 999), 60, 0, 0, 1, "AA:BB:CC:DD:EE:01", 0));
        }
        List<List<CDUserActivityData>> raw = new ArrayList<>();
        service.getRawWatchActivityData(raw::add);
        await(() -> !raw.isEmpty());
        assertEquals(1001, raw.get(0).size());
        // The row with 1001 steps is still returned after the page break.
        assertEquals(1001, raw.get(0).get(1000).getSteps());
    }

    /** calculateEntries cuts reports into chunks of at most 66 s and merges a watch and a phone report of the same time. */
    @Test
    public void activityCalculations() {
        // 126 s of rest ending at 1000 splits into 66 s at 940 and 60 s at 1000; the 126 steps
        // split in the same ratio, 66 and 60.
        List<CDUserActivityData> chunks = ActivityCalculations.calculateEntries(new ArrayList<>(Arrays.asList(
                new CDUserActivityData(0, 500, 0, 0, 0, 1, "W", 1),        // no duration: skipped
                new CDUserActivityData(126, 1000, 126, 0, 0, 1, "W", 1))));
        assertEquals(2, chunks.size());
        assertEquals(Arrays.asList(940, 66, 66, 0, 0, ""), fields(chunks.get(0)));
        assertEquals(Arrays.asList(1000, 60, 60, 0, 0, ""), fields(chunks.get(1)));

        // A watch report (30 steps, 60 s rest, source 1, address W) and a phone report (60 steps,
        // 60 s high, source 2, no address), both at time 2000.
        chunks = ActivityCalculations.calculateEntries(new ArrayList<>(Arrays.asList(
                new CDUserActivityData(30, 2000, 0, 60, 0, 1, "W", 1),
                new CDUserActivityData(60, 2000, 0, 0, 60, 2, null, 1))));
        assertEquals(1, chunks.size()); // steps from the higher rate, activity from the source with more high time
        assertEquals(Arrays.asList(2000, 60, 0, 0, 60, "W"), fields(chunks.get(0)));
    }

    @Test
    public void lifestyleReports() throws Exception {
        ICDServiceCallbacks_v2.OnLifeStyleReportReceived listener = recorder(ICDServiceCallbacks_v2.OnLifeStyleReportReceived.class);
        service.registerLifeStyleReportListener(listener);
        PeripheralStandIn device = connectDevice("CarFit Tag", "AA:BB:CC:DD:EE:01");
        long from = System.currentTimeMillis();
        // Twelve low-resolution samples of (1,-2,3) come back as two stored reports of six
        // triples, one callback each.
        device.samples(PeripheralStandIn.LOW_RES_FIRST, 12, 1, -2, 3);
        await(() -> calls("onLifeStyleDataReceived").size() == 2);
        service.unregisterLifeStyleReportListener(listener);
        // The short pause gives the third report a later time, so a query from that time finds it
        // alone.
        Thread.sleep(5);
        // Sent after unregistering: it is stored as report id 2 but reaches no listener.
        device.samples(PeripheralStandIn.LOW_RES_FIRST, 6, 4, 5, 6);
        List<LifestyleReport> stored = getLifeStyleReports(from, 3);
        assertEquals(3, stored.size());
        assertEquals(2, calls("onLifeStyleDataReceived").size());
        assertEquals("[1,-2,3, 1,-2,3, 1,-2,3, 1,-2,3, 1,-2,3, 1,-2,3]", xyz(stored.get(0)));
        assertEquals("[4,5,6, 4,5,6, 4,5,6, 4,5,6, 4,5,6, 4,5,6]", xyz(stored.get(2)));
        assertEquals(2, stored.get(2).getReportId());
        assertEquals(1, getLifeStyleReports(stored.get(2).getTime(), 1).size());
    }

    /** Samples of a sensor packet: whole low-resolution triples only; high resolution 12-bit signed. */
    @Test
    public void lifestyleReportBuilding() throws Exception {
        service.registerLifeStyleReportListener(recorder(ICDServiceCallbacks_v2.OnLifeStyleReportReceived.class));
        PeripheralStandIn device = connectDevice("CarFit Tag", "AA:BB:CC:DD:EE:01");
        // Report id 7 followed by five sample bytes. Only one whole triple fits, so 4 and 5 are
        // dropped.
        device.send(BTServiceAttributes.CFP_DATA_HEARTBEAT_CHARACTERISTIC_UUID, new byte[]{(byte) 0xD2, 7, 1, 2, 3, 4, 5});
        idle(0);
        Thread.sleep(5);
        // Two high-resolution triples, one holding 2047, the top of the 12-bit signed range. The
        // stored report is filled to four triples with zeros.
        device.packet(PeripheralStandIn.HIGH_RES_FIRST, new int[]{-1, -1, -1}, new int[]{2047, -1, -1});
        await(() -> calls("onLifeStyleDataReceived").size() == 2);
        List<LifestyleReport> reports = getLifeStyleReports(0, 2);
        assertEquals(7, reports.get(0).getReportId());
        assertEquals("[1,2,3]", xyz(reports.get(0)));
        assertEquals("[-1,-1,-1, 2047,-1,-1, 0,0,0, 0,0,0]", xyz(reports.get(1)));
    }

    // ---------------------------------------------------------------- helpers

    /** An activity report from the device: {C7, timestamp, steps, rest, medium, high} big-endian. */
    private void report(PeripheralStandIn device, int ts, int steps, int rest, int medium, int high) {
        // 13 bytes: the C7 tag, a 4-byte time and four 2-byte counts. The short casts keep only
        // the low 16 bits of each count.
        assertTrue(device.send(BTServiceAttributes.CFP_DATA_HEARTBEAT_CHARACTERISTIC_UUID, ByteBuffer.allocate(13).put((byte) 0xC7)
                .putInt(ts).putShort((short) steps).putShort((short) rest).putShort((short) medium).putShort((short) high).array()));
        idle(100);
    }

    private List<CDError_v2> activeErrors() {
        List<CDError_v2> types = new ArrayList<>();
        for (CDErrorObject e : service.getAllActiveErrors()) types.add(e.getType());
        return types;
    }

    private List<CDUserActivityData> getActivityData(int start, int end) throws Exception {
        List<List<CDUserActivityData>> got = new ArrayList<>();
        // The call must return true. The list is copied inside the callback, so later changes the
        // service makes to the list it passed cannot alter the result; a null list stays null.
        assertTrue(service.getActivityData(data -> got.add(data == null ? null : new ArrayList<>(data)), start, end));
        await(() -> !got.isEmpty());
        return got.get(0);
    }

    private List<LifestyleReport> getLifeStyleReports(long from, int count) throws Exception {
        idle(0); // packets sent so far are queued for storing before this read
        // Synchronized because reports may be added from another thread while await reads the
        // size. count is a minimum, so more reports may come back.
        List<LifestyleReport> got = Collections.synchronizedList(new ArrayList<LifestyleReport>());
        service.getLifeStyleReports(from, got::add);
        await(() -> got.size() >= count);
        return got;
    }

    private static List<Object> fields(CDUserActivityData d) {
        // The order that every fields assertion uses: time, steps, rest, medium, high, watch
        // address.
        return Arrays.asList(d.getTimestamp(), d.getSteps(), d.getSecRest(), d.getSecMediumActivity(), d.getSecHighActivity(), d.getWatchAddress());
    }

    private static String xyz(LifestyleReport report) {
        List<String> samples = new ArrayList<>();
        for (ReportXYZ s : report.getReportXYZ()) samples.add(s.getX() + "," + s.getY() + "," + s.getZ());
        return samples.toString();
    }

    private static String hex(List<byte[]> writes) {
        List<String> out = new ArrayList<>();
        for (byte[] w : writes) {
            StringBuilder s = new StringBuilder();
            // %02X writes each byte as two upper-case digits, with negative bytes taken as
            // unsigned, e.g. -56 as C8.
            for (byte b : w) s.append(String.format("%02X", b));
            out.add(s.toString());
        }
        return out.toString();
    }

    private static int now() {
        // Seconds since the epoch, cut to int to match the 4-byte report time.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Runs the main looper until the condition holds or about 3 s have passed (work on other threads). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 10 ms. On timeout it returns without failing, and the next assertion
        // reports the failure.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(0);
            Thread.sleep(10);
        }
        idle(0);
    }
}
