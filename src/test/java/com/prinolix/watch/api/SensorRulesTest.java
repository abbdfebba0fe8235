package com.prinolix.watch.api;

import com.prinolix.watch.api.CDEnums.CFDataRateResolution;
import com.prinolix.watch.api.btdevice.BTServiceAttributes;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.FFTData;
import com.prinolix.watch.api.utilities.CarDataReport;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Rate and resolution commands, sample decoding, report and FFT calculations. */
public class SensorRulesTest extends SensorTestBase {

    /**
     * Byte 3 of the last data-channel write is the packet type in a report-rate item write {02 C3
     * 0B type ..}; for example, 50 Hz high resolution gives 0xDC.
     */
    private int command() {
        return device.lastWrite(BTServiceAttributes.CFP_DATA_CHANNEL_CHARACTERISTIC_UUID)[3] & 0xFF;
    }

    /**
     * Throws if fewer than n reports exist, because the subList start index goes negative.
     */
    private String lastSamples(int n) {
        StringBuilder s = new StringBuilder();
        for (CarDataReport r : reports.subList(reports.size() - n, reports.size())) {
            s.append(r.getX()).append(',').append(r.getY()).append(',').append(r.getZ()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void rateCommandsAndSampleDecoding() throws Exception {
        connect("AA:BB:CC:DD:EE:21");
        // Each row pairs an enumeration value with the packet type byte the device must receive;
        // idle(300) lets the write reach the device before command() reads it.
        Object[][] table = {{CFDataRateResolution.CF_REPORT_FREQ_0_LP, 0xD0}, {CFDataRateResolution.CF_REPORT_FREQ_400_LP, 0xD7},
                {CFDataRateResolution.CF_REPORT_FREQ_1_HP, 0xD9}, {CFDataRateResolution.CF_REPORT_FREQ_200_HP, 0xDE},
                {CFDataRateResolution.CF_REPORT_FREQ_400_HP, 0xDF}};
        for (Object[] row : table) {
            service.setReportRate(((CFDataRateResolution) row[0]).ordinal());
            idle(300);
            assertEquals(row[0].toString(), row[1], command());
        }
        // A rate outside the enumeration is neither sent nor stored.
        int writes = device.dataWrites().size();
        // The 400 is taken as an ordinal, so the stored rate stays at the last table row, 400 Hz
        // high resolution.
        service.setReportRate(400);
        idle(300);
        assertEquals(writes, device.dataWrites().size());
        assertEquals(CFDataRateResolution.CF_REPORT_FREQ_400_HP.ordinal(), service.getReportRate());

        // High resolution: four samples of three 12-bit axes in 18 bytes.
        service.setReportRate(CFDataRateResolution.CF_REPORT_FREQ_50_HP.ordinal());
        idle(300);
        // Fills the moving-average window first, so each of the packet's four samples yields its
        // own report for lastSamples.
        settle(0, 0, 0);
        // The extremes -2048 and 2047, and -1, check that the packed 12-bit values come back
        // sign-extended.
        device.packet(0xDC, new int[]{-2048, 2047, -1}, new int[]{1, -300, 123}, new int[]{1963, -1485, 5}, new int[]{-7, 8, -9});
        drain();
        assertEquals("-2048,2047,-1 1,-300,123 1963,-1485,5 -7,8,-9", lastSamples(4));

        // Low resolution: signed bytes.
        service.setReportRate(CFDataRateResolution.CF_REPORT_FREQ_50_LP.ordinal());
        idle(300);
        assertEquals(0xD4, command());
        settle(0, 0, 0);
        // One signed byte per axis, so -128 and 127 are the ends of the range.
        device.packet(0xD4, new int[]{-128, 127, -1}, new int[]{5, -6, 7});
        drain();
        assertEquals("-128,127,-1 5,-6,7", lastSamples(2));
    }

    @Test
    public void reportAndFftCalculations() throws Exception {
        connect("AA:BB:CC:DD:EE:22");
        service.setReportRate(CFDataRateResolution.CF_REPORT_FREQ_50_HP.ordinal());
        // With 2, the Y deviation is taken over the last two moving averages.
        service.setCarfitSampleRate(CDEnums.CFSdevValues.SDEV_Y_SAMPLE, 2);
        idle(300);
        assertEquals(2, service.getCarfitSampleRate(CDEnums.CFSdevValues.SDEV_Y_SAMPLE));
        settle(300, 0, 400);
        device.samples(4, 300, 80, 400);
        drain();
        CarDataReport r = last();
        // Moving average of the last 8 samples (four 0, four 80); deviation of the last 2 averages (30, 40).
        assertEquals(40.0, r.getMvY(), 1e-9);
        // The two averages are 30 (three 80s, five 0s) and 40; their mean is 35, each is 5 away,
        // so the deviation is 5. Z stays at 400 throughout, so its deviation is 0.
        assertEquals(5.0, r.getSdY(), 1e-6);
        assertEquals(0.0, r.getSdZ(), 1e-6);
        // X and Z hold at 300 and 400, so roll is atan2(300, 400) in degrees, about 36.87.
        assertEquals(Math.toDegrees(Math.atan2(300, 400)), r.getRoll(), 1e-9);

        // X as a square wave of 16 samples: the averaged wave's strongest bin is 64 / 16 = 4, at 4 * 400 / 64 Hz.
        service.setCarfitSampleRate(CDEnums.CFSdevValues.FFT_SAMPLE, 64);
        ffts.clear();
        for (int p = 0; p < 64; p++) {
            // The sign switches every two packets of four samples, so one period is 16 samples.
            int x = p % 4 < 2 ? 100 : -100;
            device.packet(0xDC, new int[]{x, 0, 400}, new int[]{x, 0, 400}, new int[]{x, 0, 400}, new int[]{x, 0, 400});
        }
        drain();
        assertEquals(4 * 3, ffts.size());
        FFTData fft = null;
        for (FFTData f : ffts) {
            if (f.getCarfitFFT() == CDEnums.CarfitFFT.X) fft = f;
        }
        double[] magnitude = fft.getMagnitude();
        assertEquals(31, magnitude.length);
        int peak = 1;
        // The search starts at bin 1, so bin 0 is never taken as the peak.
        for (int k = 1; k < magnitude.length; k++) {
            if (magnitude[k] > magnitude[peak]) peak = k;
        }
        assertEquals(4, peak);
        assertEquals(25.0, fft.getFrequency()[peak], 1e-9);
    }

    /** An FFT sample count stored by an earlier run gives FFT data from the start. */
    @Test
    public void storedFftSampleCountAppliesFromTheStart() throws Exception {
        // The service is stopped before the preference is written and then restarted, so the count
        // is in place when it starts; no setCarfitSampleRate call follows.
        service.stopCDService();
        CDServicePreferences.getInstance(app).putInt(CDServicePreferences.PrefKey.CARFIT_FFT_SAMPLE, 64);
        service.startCDService(app);
        idle(0);
        connect("AA:BB:CC:DD:EE:23");
        service.setReportRate(CFDataRateResolution.CF_REPORT_FREQ_50_HP.ordinal());
        idle(300);
        device.samples(800, 100, -200, 512);
        drain();
        // These are the same counts the job test gets after setting 64 explicitly.
        assertEquals(772, reports.size());
        assertEquals(4 * 12, ffts.size());
    }
}
