/*
 * Drives the SDK's firmware update from connection to finish for two kinds of device: one updated
 * by starting a DFU service with zipped parts, the other fed 16-byte image blocks over the OAD
 * characteristics. Each test connects a PeripheralStandIn through JobTestBase and checks which
 * files the server was asked for. It then calls startOAD or a related ICDService method and reads
 * back the state and percentage callbacks recorded in calls. SDK AsyncTasks run one at a time on a
 * background thread counted by running, so settle can wait until none remain while idle advances
 * the main looper.
 */
package com.prinolix.watch.api;


import com.prinolix.watch.api.CDEnums.CDOADState;
import com.prinolix.watch.api.btdevice.BTServiceAttributes;
import com.prinolix.watch.api.standin.PeripheralStandIn;
import com.prinolix.watch.api.utilities.ZipExtractor;
import com.prinolix.watch.api.utilities.ZipInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.manifest.FileInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Firmware update by Nordic DFU (a "CARFIT" device) and by TI OAD (a "Cogito" device), from the
 * version files, zips and images under stubs/server to the device, through ICDServiceImpl.
 */
public class FirmwareJobTest extends JobTestBase {

    /**
     * Device id passed to startOAD and used in the server paths the tests expect, such as the
     * /dfu/0x… and /firmware/0x… requests.
     */
    private static final String PNP = "01590001000100";
    private static final byte[] PNP_BOOTLOADER_NEWER = {0x01, 0x59, 0x00, 0x01, 0x00, 0x02, 0x00};
    /**
     * Application version the server offers; a device reporting 01_02_0170 is older and gets an
     * update, while one reporting this value gets none.
     */
    private static final String SERVER_APP = "01_02_0171";
    private static final UUID DATA = BTServiceAttributes.CFP_DATA_CHANNEL_CHARACTERISTIC_UUID;
    private static final UUID OAD_IDENTIFY = BTServiceAttributes.CDP_OAD_CHAR_UUID;
    private static final UUID OAD_BLOCK = BTServiceAttributes.CDP_OAD_CHAR_UUID2;
    /**
     * Intent extra read from the started DFU service: the tests expect 4 for the application part,
     * and 2 for the bootloader part sent before it.
     */
    private static final String FILE_TYPE = "com.carfit.dfu.extra.EXTRA_FILE_TYPE";

    /**
     * Single thread, so AsyncTasks still run serially; a new test instance gets a fresh executor
     * and counter.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Count of AsyncTasks submitted but not yet finished; settle waits for it to reach zero.
     */
    private final AtomicInteger running = new AtomicInteger();

    /**
     * Runs the SDK's AsyncTasks one at a time (as AsyncTask's serial executor does) on a counted
     * executor, and clears the update managers' static state, which outlives a test in the shared sandbox.
     */
    @Before
    public void listenToUpdates() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before submission, so settle sees a task that is queued but not yet started.
            running.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Decrement in finally, so a task that throws still lets settle finish.
                    running.decrementAndGet();
                }
            });
        });
        // Each pair names a class under btdevice and one of its static fields.
        for (String[] field : new String[][]{{"DFUManager", "mPercentage"}, {"DFUManager", "noOfSoftwareForUpdate"},
                {"DFUManager", "dfuSecondTry"}, {"DFUManager$DFUTrack", "dfuTrack"}, {"DFUManager$OADTrack", "oadTrack"},
                {"OadManager$OADTrack", "oadTrack"}}) {
            Field f = Class.forName("com.prinolix.watch.api.btdevice." + field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            // Resets by type: int fields to 0, boolean fields to false, any other type to null.
            f.set(null, f.getType() == int.class ? 0 : f.getType() == boolean.class ? false : null);
        }
        // The v2 OAD callbacks are recorded into the same calls list, which states and percentages
        // read.
        service.registerOADCallbacks(recorder(ICDServiceCallbacks_v2.OADCallbacks.class));
    }

    @After
    public void stopBackground() {
        // Interrupts a task still running so it cannot touch the next test's sandbox.
        background.shutdownNow();
    }

    @Test
    public void nordicDeviceIsUpdatedByDfu() throws Exception {
        service.stopCDService(); // an app may stop and start the SDK before updating
        service.startCDService(app);
        idle(0);
        PeripheralStandIn device = connectDevice(nordic("CARFIT 01", "AA:BB:CC:DD:EE:01", "01_02_0170"));
        // Battery level 80 passes the check that 20 fails in
        // lowBatteryBlocksDfuUnlessIgnoredAndCancelAborts.
        device.heartbeat(80);
        await(() -> !states().isEmpty());
        assertEquals("[OAD_UPDATE_AVAILABLE]", states().toString());
        // The update check downloads the application zip before reporting OAD_UPDATE_AVAILABLE.
        assertTrue(server.requests().contains("GET /dfu/0x" + PNP + "/application_" + SERVER_APP + ".zip"));

        service.startOAD(PNP);
        idle(0);
        // The DFU service is only queued at this point; peek reads its intent without running it.
        assertEquals(4, Shadows.shadowOf(app).peekNextStartedService().getIntExtra(FILE_TYPE, 0));
        // Runs the queued DFU service, which sends the part and reports progress.
        host.runStartedServices();
        idle(0);

        assertRising(percentages());
        assertEquals(100, (int) percentages().get(percentages().size() - 1));
        assertEquals("[OAD_UPDATE_AVAILABLE, OAD_DOWNLOADING, OAD_FINISHED]", states().toString());
        // The last callback was OAD_FINISHED, yet the polled state is already back to idle, with
        // no ack needed on this path.
        assertEquals(CDOADState.OAD_IDLE, service.getOADState());
    }

    @Test
    public void tiDeviceIsUpdatedByOad() throws Exception {
        PeripheralStandIn device = connectDevice("Cogito Classic", "AA:BB:CC:DD:EE:02");
        await(() -> !states().isEmpty());
        assertEquals("[OAD_UPDATE_AVAILABLE]", states().toString());
        // Same file the server serves, so the blocks on the wire can be compared with it byte for
        // byte.
        byte[] image = Files.readAllBytes(new File("stubs/server/firmware/0x" + PNP + "/" + SERVER_APP + ".bin").toPath());

        service.startOAD(PNP);
        enterOadMode(device);
        // The identify write carries image bytes 4 to 11, eight bytes of the image header.
        assertArrayEquals(Arrays.copyOfRange(image, 4, 12), device.lastWrite(OAD_IDENTIFY));
        List<Integer> seen = new ArrayList<>();
        // One block per 16 bytes; integer division drops any shorter tail.
        for (int n = 0; n < image.length / 16; n++) {
            block(device, n);
            // Samples every 1000th block, enough points for assertRising without a list per block.
            if (n % 1000 == 0) seen.add(service.getOADPercentage());
        }
        assertRising(seen);
        assertEquals(100, service.getOADPercentage());
        // Disconnecting after the last block is what moves the SDK to OAD_FINISHED.
        device.disconnect();
        idle(0);

        assertEquals("[OAD_UPDATE_AVAILABLE, OAD_DOWNLOAD_STARTING, OAD_DOWNLOADING, OAD_FINISHED]", states().toString());
        assertEquals(100, (int) percentages().get(percentages().size() - 1));
        // On this path the TI state stays finished until acknowledged.
        service.ackOADState();
        idle(0);
        assertEquals(CDOADState.OAD_IDLE, service.getOADState());
    }

    /** checkForUpdate on a TI device checks again and fetches the image from its "0x" folder; startOAD then sends it. */
    @Test
    public void tiCheckForUpdateReachesFinished() throws Exception {
        PeripheralStandIn device = connectDevice("Cogito Classic", "AA:BB:CC:DD:EE:09");
        await(() -> !states().isEmpty());
        settle();
        // Counts requests first, so only those made by checkForUpdate are inspected.
        int before = server.requests().size();
        service.checkForUpdate();
        settle();
        List<String> asked = server.requests().subList(before, server.requests().size());
        assertTrue(asked.toString(), asked.contains("GET /firmware/0x" + PNP + "/" + SERVER_APP + ".bin"));
        // One OAD_UPDATE_AVAILABLE comes from connecting, the second from checkForUpdate.
        assertEquals("[OAD_UPDATE_AVAILABLE, OAD_UPDATE_AVAILABLE]", states().toString());

        service.startOAD(PNP);
        enterOadMode(device);
        // Fixed block count, not derived from the image file read in other tests.
        for (int n = 0; n < 147456 / 16; n++) block(device, n);
        device.disconnect();
        idle(0);
        assertRising(percentages());
        assertEquals(CDOADState.OAD_FINISHED, states().get(states().size() - 1));
    }

    /** Equal versions give no update; the soft device "0091" compares by value (0x91 is no cached Long). */
    @Test
    public void sameVersionsGiveNoDfuUpdate() throws Exception {
        connectDevice(nordic("CARFIT 02", "AA:BB:CC:DD:EE:03", SERVER_APP)).heartbeat(80);
        await(() -> server.requests().size() >= 1);
        settle();
        service.checkForUpdate();
        settle();

        // Both checks fetch only the version list, and no zip follows.
        assertEquals("[GET /updates/firmware-release-v4.xml, GET /updates/firmware-release-v4.xml]", server.requests().toString());
        assertTrue(states().isEmpty());
        assertEquals(CDOADState.OAD_IDLE, service.getOADState());
    }

    @Test
    public void sameVersionGivesNoOadUpdate() throws Exception {
        // A TI-form bootloader revision with the server's application version; only the TI version
        // list is fetched.
        connectDevice(new PeripheralStandIn("Cogito Classic", "AA:BB:CC:DD:EE:08").setRevisions("0091_01_02_0003", "02_00_0001", SERVER_APP));
        await(() -> server.requests().size() >= 1);
        settle();

        assertEquals("[GET /firmware/firmware-android-release-v1.xml]", server.requests().toString());
        assertTrue(states().isEmpty());
    }

    /** A newer bootloader goes before the application; the percentage runs over both parts. */
    @Test
    public void bootloaderGoesFirstAndProgressSpansBothParts() throws Exception {
        PeripheralStandIn device = nordic("CARFIT 03", "AA:BB:CC:DD:EE:04", "01_02_0170").setPnpId(PNP_BOOTLOADER_NEWER);
        connectDevice(device).heartbeat(80);
        await(() -> !states().isEmpty());
        assertEquals("[OAD_UPDATE_AVAILABLE]", states().toString());

        // The id given here differs from PNP and matches this device's PnP bytes and the /0x…
        // folder checked elsewhere.
        service.startOAD("01590001000200");
        idle(0);
        assertEquals(2, Shadows.shadowOf(app).peekNextStartedService().getIntExtra(FILE_TYPE, 0));
        host.runStartedServices();
        idle(0);
        // The application part starts only after the bootloader run ends, so wait for its service.
        await(() -> Shadows.shadowOf(app).peekNextStartedService() != null);
        // With two parts, the end of the first reports 50, half of the whole.
        assertEquals(50, (int) percentages().get(percentages().size() - 1));
        assertEquals(4, Shadows.shadowOf(app).peekNextStartedService().getIntExtra(FILE_TYPE, 0));
        host.runStartedServices();
        idle(0);

        assertRising(percentages());
        assertEquals(CDOADState.OAD_FINISHED, states().get(states().size() - 1));
        assertFalse(states().toString(), states().contains(CDOADState.OAD_ERROR));
    }

    /** A hardware revision in the TI form makes a Nordic device take every part, asked for under /firmware/. */
    @Test
    public void unreadableRevisionDownloadsEveryPart() throws Exception {
        PeripheralStandIn device = new PeripheralStandIn("CARFIT 05", "AA:BB:CC:DD:EE:09")
                .setRevisions("0091_01_02_0003", "02_00_0001", SERVER_APP).setPnpId(PNP_BOOTLOADER_NEWER);
        connectDevice(device).heartbeat(80);
        await(() -> !states().isEmpty());
        assertEquals("[OAD_UPDATE_AVAILABLE]", states().toString());
        // The bootloader is fetched from /firmware/ here, not from /dfu/ as the application is in
        // the first test.
        assertTrue(server.requests().contains("GET /firmware/0x01590001000200/bootloader_01_02_0004.zip"));

        service.startOAD("01590001000200");
        idle(0);
        host.runStartedServices();
        idle(0);
        await(() -> Shadows.shadowOf(app).peekNextStartedService() != null);
        host.runStartedServices();
        idle(0);
        assertEquals(CDOADState.OAD_FINISHED, states().get(states().size() - 1));
    }

    /** Versions compare by major number first: bootloader 02_01 is newer than the server's 01_02, so only the application is fetched. */
    @Test
    public void newerMajorBootloaderIsKept() throws Exception {
        connectDevice(new PeripheralStandIn("CARFIT 06", "AA:BB:CC:DD:EE:0A").setRevisions("0091_02_01_0000", "0002_00_001_001", "01_02_0170")
                .setPnpId(PNP_BOOTLOADER_NEWER)).heartbeat(80);
        await(() -> !states().isEmpty());
        settle();
        // Exactly two requests, so no bootloader zip was fetched for this device.
        assertEquals("[GET /updates/firmware-release-v4.xml, GET /dfu/0x01590001000200/application_" + SERVER_APP + ".zip]",
                server.requests().toString());
    }

    @Test
    public void lowBatteryBlocksDfuUnlessIgnoredAndCancelAborts() throws Exception {
        // Level 20 makes startOAD report BATTERY_LOW instead of starting DFU.
        connectDevice(nordic("CARFIT 04", "AA:BB:CC:DD:EE:05", "01_02_0170")).heartbeat(20);
        await(() -> !states().isEmpty());

        service.startOAD(PNP);
        idle(0);
        assertEquals(CDOADState.BATTERY_LOW, service.getOADState());
        // No DFU service was queued while the battery is low.
        assertNull(Shadows.shadowOf(app).peekNextStartedService());
        // Acknowledging returns the state to OAD_IDLE, the third state expected below.
        service.ackBatteryLow();
        idle(0);
        service.startDFUIgnoringBattery(PNP);
        idle(0);
        host.runStartedServices();
        // Cancelling after the service has run ends in OAD_ERROR.
        service.cancelDfu();
        idle(0);
        assertEquals("[OAD_UPDATE_AVAILABLE, BATTERY_LOW, OAD_IDLE, OAD_ERROR]", states().toString());

        // The retry also ignores battery, then starts a new service that runs to OAD_FINISHED.
        service.retryDFUIgnoringBattery();
        await(() -> Shadows.shadowOf(app).peekNextStartedService() != null);
        host.runStartedServices();
        idle(0);
        assertEquals(CDOADState.OAD_FINISHED, states().get(states().size() - 1));
    }

    /** A DFU error is retried once on the device found again by scanning; the second error ends the update. */
    @Test
    public void dfuErrorIsRetriedOnceThenReported() throws Exception {
        connectDevice(nordic("CARFIT 05", "AA:BB:CC:DD:EE:06", "01_02_0170")).heartbeat(80);
        await(() -> !states().isEmpty());
        service.startOAD(PNP);
        idle(0);
        // Deleting the unpacked bin makes the DFU run fail; assertTrue also proves the file
        // existed.
        assertTrue(new File(app.getFilesDir(), "application.bin").delete());
        host.runStartedServices();
        idle(0);
        // After the first failure the SDK queues a second service and reports no error yet.
        await(() -> Shadows.shadowOf(app).peekNextStartedService() != null);
        assertFalse(states().toString(), states().contains(CDOADState.OAD_ERROR));
        host.runStartedServices();
        idle(0);
        // Only the second failure is reported, as a single OAD_ERROR after OAD_UPDATE_AVAILABLE.
        assertEquals("[OAD_UPDATE_AVAILABLE, OAD_ERROR]", states().toString());
    }

    /** Blocks go out as {n lo, n hi, 16 image bytes}; a block asked again is sent again, and a drop mid-way counts as a failure. */
    @Test
    public void oadBlockSequenceRetransmissionAndFailure() throws Exception {
        PeripheralStandIn device = connectDevice("Cogito Classic", "AA:BB:CC:DD:EE:07");
        await(() -> !states().isEmpty());
        byte[] image = Files.readAllBytes(new File("stubs/server/firmware/0x" + PNP + "/" + SERVER_APP + ".bin").toPath());
        service.startOAD(PNP);
        enterOadMode(device);
        // Ten blocks then a drop mid-transfer yields OAD_ERROR and a failure count of 1.
        for (int n = 0; n < 10; n++) block(device, n);
        device.disconnect();
        idle(0);
        assertEquals(CDOADState.OAD_ERROR, service.getOADState());
        assertEquals(1, service.getOadFailureCount());

        // Acknowledging the error restarts the transfer, which waits in OAD_DOWNLOADING for block
        // requests.
        service.ackOADState();
        await(() -> service.getOADState() == CDOADState.OAD_DOWNLOADING);
        int blocks = image.length / 16;
        for (int n = 0; n < blocks; n++) {
            block(device, n);
            // Requesting block 1 twice must produce two identical writes, the last two in the
            // list.
            if (n == 1) {
                block(device, 1);
                assertArrayEquals(device.writes(OAD_BLOCK).get(device.writes(OAD_BLOCK).size() - 2), device.lastWrite(OAD_BLOCK));
            }
        }
        // The first run wrote 10 blocks, so index 13 is the fourth write of the second run: 0, 1,
        // 1 again, then 2.
        byte[] two = device.writes(OAD_BLOCK).get(10 + 3); // second run: 0, 1, 1 again, 2
        // Block number goes first as two bytes, low byte first: block 2 gives {2, 0}.
        assertArrayEquals(new byte[]{2, 0}, Arrays.copyOf(two, 2));
        // Block 2 carries image bytes 32 to 47, as 2 × 16 = 32.
        assertArrayEquals(Arrays.copyOfRange(image, 32, 48), Arrays.copyOfRange(two, 2, 18));
        device.disconnect();
        idle(0);
        assertEquals(CDOADState.OAD_FINISHED, states().get(states().size() - 1));
        // A finished transfer resets the failure count from 1 to 0.
        assertEquals(0, service.getOadFailureCount());
    }

    /** unpackNordicZip flattens one folder level into the files directory; the manifest names each part's bin and dat. */
    @Test
    public void nordicZipAndManifestReading() throws Exception {
        String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}";
        // Written into the files directory, where unpackNordicZip looks for the zip by name.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.getFilesDir(), "application_x")))) {
            // Each non-manifest entry holds its own path as its content, so the check of app.bin's
            // content shows which entry was extracted there.
            for (String name : new String[]{"pkg/", "pkg/manifest.json", "pkg/app.bin", "pkg/app.dat"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.endsWith(".json") ? manifest.getBytes(StandardCharsets.UTF_8) : name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        ZipExtractor extractor = ZipExtractor.getInstance(app);
        ZipInformation info = extractor.unpackNordicZip("application_x", "application");
        assertNotNull(info.getManifestFileName());
        assertEquals("app.bin", info.getBinFileName());
        assertEquals("app.dat", info.getDatFileName());
        // The file sits directly in the files directory, so the pkg/ level was removed.
        assertEquals("pkg/app.bin", new String(Files.readAllBytes(new File(app.getFilesDir(), "app.bin").toPath()), StandardCharsets.UTF_8));

        FileInfo application = extractor.getApplicationInfo(manifest);
        assertEquals("app.bin", application.getBinFileName());
        assertEquals("app.dat", application.getDatFileName());
        // The manifest has no part besides application, so no EPROM info is found.
        assertNull(extractor.getEpromInfo(manifest));
        // A zip name with no file gives null instead of throwing.
        assertNull(extractor.unpackNordicZip("missing", "application"));
    }

    // ---------------------------------------------------------------- helpers

    private static PeripheralStandIn nordic(String name, String address, String application) {
        // Fixed bootloader and soft device revisions; only the application version varies between
        // tests.
        return new PeripheralStandIn(name, address).setRevisions("0091_01_02_0003", "0002_00_001_001", application);
    }

    /** The device takes the enter-OAD write {F0}, restarts in OAD mode, and the phone connects to it again. */
    private void enterOadMode(PeripheralStandIn device) throws Exception {
        idle(0);
        // startOAD first writes the single byte F0 to the data channel.
        assertArrayEquals(new byte[]{(byte) 0xF0}, device.lastWrite(DATA));
        // The device comes back in OAD mode after the disconnect, and the SDK reconnects and moves
        // to OAD_DOWNLOADING.
        device.setOadMode(true);
        device.disconnect();
        await(() -> service.getOADState() == CDOADState.OAD_DOWNLOADING);
    }

    private void block(PeripheralStandIn device, int n) {
        // The device asks for block n; idle lets the SDK answer with its write to OAD_BLOCK.
        device.oadBlockRequest(n);
        idle(0);
    }

    private List<CDOADState> states() {
        List<CDOADState> states = new ArrayList<>();
        // Each recorded call reads "onOADStateUpdate_v2 STATE", so the second token names the enum
        // constant.
        for (String call : calls("onOADStateUpdate_v2")) states.add(CDOADState.valueOf(call.split(" ")[1]));
        return states;
    }

    private List<Integer> percentages() {
        List<Integer> list = new ArrayList<>();
        // The second token of each call is the percentage; any later arguments are ignored.
        for (String call : calls("onOADPercentageUpdate_v2")) list.add(Integer.parseInt(call.split(" ")[1]));
        return list;
    }

    private static void assertRising(List<Integer> values) {
        // Needs at least three values, never falling, and the last strictly above the first.
        assertTrue(values.toString(), values.size() > 2);
        for (int i = 1; i < values.size(); i++) assertFalse(values.toString(), values.get(i) < values.get(i - 1));
        assertTrue(values.toString(), values.get(values.size() - 1) > values.get(0));
    }

    /** Runs the main looper until the SDK's AsyncTasks (and what their results start) have finished, for at most 10 s. */
    private void settle() throws InterruptedException {
        // Runs at least once even when nothing is counted, so a task just submitted can start. It
        // then loops in 20 ms steps up to 500 times.
        for (int i = 0; i < 500 && (running.get() > 0 || i == 0); i++) {
            Thread.sleep(20);
            idle(0);
        }
        // Fails the test if tasks are still running after the limit.
        assertEquals(0, running.get());
    }

    /** Runs the main looper while the SDK's AsyncTasks work on their executor, for at most 10 s. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds, each advancing 100 ms of looper time and sleeping 20 ms of real time
        // for background work.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(20);
        }
        // The message lists every recorded call, to show how far the flow got.
        assertTrue("condition not reached; calls " + calls, condition.getAsBoolean());
    }
}
