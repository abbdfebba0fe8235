package com.prinolix.watch.api;

import android.os.Environment;

import com.prinolix.watch.api.btdevice.BTServiceAttributes;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Sensor stream, sampling and logging settings. */
public class SensorJobTest extends SensorTestBase {

    private final File logs = new File(Environment.getExternalStorageDirectory(), "Carfit");

    /** One GPS fix, 2 s after the last one. */
    private void fix(float speed, float bearing) {
        simulateFix(48.0, speed, bearing);
        idle(0);
    }

    private String named(String prefix, String suffix) {
        String[] names = logs.list((d, n) -> n.startsWith(prefix) && n.endsWith(suffix));
        return names == null || names.length == 0 ? null : names[0];
    }

    private boolean logged(String name) {
        try {
            File f = new File(logs, name);
            return f.exists() && Files.readAllLines(f.toPath()).size() > 1;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void streamBecomesReportsAndFftAndLogsAreWritten() throws Exception {
        connect("AA:BB:CC:DD:EE:17");
        service.setReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_50_HP.ordinal());
        service.setCarfitSampleRate(CDEnums.CFSdevValues.FFT_SAMPLE, 64);
        idle(300);
        assertArrayEquals(new byte[]{2, (byte) 0xC3, 11, (byte) 0xDC, 0, 0}, device.lastWrite(
                BTServiceAttributes.CFP_DATA_CHANNEL_CHARACTERISTIC_UUID));
        assertEquals(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_50_HP.ordinal(), service.getReportRate());
        assertEquals(64, service.getCarfitSampleRate(CDEnums.CFSdevValues.FFT_SAMPLE));

        // 200 packets of 4; the first 7 only fill the 8-sample moving average.
        device.samples(800, 100, -200, 512);
        drain();
        assertEquals(772, reports.size());
        assertEquals("100 -200 512 100.0 -200.0 512.0", last().getX() + " " + last().getY() + " " + last().getZ()
                + " " + last().getMvX() + " " + last().getMvY() + " " + last().getMvZ());
        assertEquals(4 * 12, ffts.size());

        // Logging asks for 200 Hz high resolution and writes the reports to a CSV file.
        service.setCarfitLogging(true);
        idle(300);
        assertTrue(service.getCarfitLogging());
        assertEquals(0xDE, device.reportType());
        assertEquals(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_200_HP, rates.get(rates.size() - 1));
        settle(100, -200, 512);
        await(() -> logged(named("", "_CARFIT_DATA_REPORT.csv")));
        assertTrue(logged(named("", "_CARFIT_DATA_REPORT.csv")));
        service.setCarfitLogging(false);
        idle(300);
        assertEquals(0xDC, device.reportType());

        // A straight drive at 25 mph, speeding up: one finished raw speed file (5 fixes from the
        // third) and an acceleration file.
        service.registerRecRawDataDetailCallback(recorder(ICFCallbacks.OnRecordingRawDataDetailReceived.class));
        service.registerDriveTypeCallback(recorder(ICFCallbacks.OnDriveTypeChangeCallback.class));
        service.setDriveStatus(CDEnums.CFDriveStatus.START_DRIVE);
        for (int i = 0; i < 8; i++) {
            fix(10.5f + 0.2f * i, 90f);
            settle(100, -200, 512);
            if (i == 4) {
                // Third rising fix on the straight road: the acceleration file opens.
                assertEquals(3, service.getSpeedAccelDeclCount());
            }
            // From the third fix on, subscribers get what the getters say.
            List<String> status = calls("OnRecordingRawDataStatus");
            assertEquals(i >= 2 ? i - 1 : 0, status.size());
            if (i >= 2) assertEquals("OnRecordingRawDataStatus " + service.getRecordingRawDataStatus() + " " + service.getRecordingRawDataPoints(),
                    status.get(status.size() - 1));
        }
        assertEquals(false, service.getRecordingRawDataStatus());
        assertTrue(calls("OnRecordingRawDataStatus").contains("OnRecordingRawDataStatus true 0"));
        assertTrue(service.getSpeedAccelDeclLoggingStatus());
        String speedFile = named("SPEED_25MPS_", "");
        String accFile = service.getLastSavedAccDecFileName();
        assertTrue(speedFile, logged(speedFile));
        assertTrue(accFile, accFile.startsWith("ACC_25MPS_"));
        await(() -> logged(accFile));
        assertTrue(logged(accFile));
        // Turning off the straight road stops both speed logs and hands on the acceleration file;
        // two more fixes on the new road open the next speed file. Both finished files stay.
        fix(12.1f, 180f);
        assertEquals(false, service.getSpeedAccelDeclLoggingStatus());
        assertEquals(Arrays.asList("OnAccelDeclFileCreated " + accFile), calls("OnAccelDeclFileCreated"));
        for (int i = 0; i < 3; i++) {
            settle(100, -200, 512);
            fix(12.1f, 180f);
        }
        assertEquals(speedFile, service.getLastSavedFileName());
        assertTrue(logged(speedFile) && logged(accFile));
        service.setDriveStatus(CDEnums.CFDriveStatus.CANCEL_DRIVE);

        service.unregisterCarDataReportListener(stream);
        int before = reports.size();
        settle(1, 2, 3);
        assertEquals(before, reports.size());
    }
}
