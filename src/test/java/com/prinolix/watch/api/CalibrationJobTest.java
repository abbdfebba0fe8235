package com.prinolix.watch.api;

import com.prinolix.watch.api.CDEnums.CFCalibration;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Calibration. */
public class CalibrationJobTest extends SensorTestBase {

    /** Turns the device to (x, 0, z), then runs one step on 1300 calibration samples there. */
    private void step(CFCalibration step, int x, int z) throws Exception {
        settle(x, 0, z);
        service.doCalibration(step);
        idle(300);
        device.calibrationData(1300, x, 0, z);
        drain();
    }

    @Test
    public void fiveStepsGiveCalibratedValues() throws Exception {
        connect("AA:BB:CC:DD:EE:18");
        service.registerCFCalibrationCallback(recorder(ICFCallbacks.OnCFCalibrationCallback.class));
        service.setReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_200_HP.ordinal());
        idle(300);
        step(CFCalibration.CALIBRATION_STEP_1, 12, 990);
        step(CFCalibration.CALIBRATION_STEP_2, 1000, 20);
        step(CFCalibration.CALIBRATION_STEP_3, -9, -1005);
        step(CFCalibration.CALIBRATION_STEP_4, -980, -30);
        step(CFCalibration.CALIBRATION_STEP_5, 15, 1011);
        assertEquals("[OnSuccess CALIBRATION_STEP_1, OnSuccess CALIBRATION_STEP_2, OnSuccess CALIBRATION_STEP_3, "
                + "OnSuccess CALIBRATION_STEP_4, OnSuccess CALIBRATION_STEP_5]", calls("OnSuccess").toString());
        // X min from steps 1, 3, 5 and X max from 2, 4 (absolute values); Z the other way round.
        assertEquals("CalibratedValues{XMin=12, XMax=990, ZMin=25, ZMax=1002}", service.getCalibratedValues().toString());
    }

    @Test
    public void badDataGivesErrorAndCancelStops() throws Exception {
        connect("AA:BB:CC:DD:EE:19");
        service.registerCFCalibrationCallback(recorder(ICFCallbacks.OnCFCalibrationCallback.class));
        service.setReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_200_HP.ordinal());
        idle(300);
        // The device turns by 90 degrees during step 1.
        settle(12, 0, 990);
        service.doCalibration(CFCalibration.CALIBRATION_STEP_1);
        idle(300);
        device.calibrationData(1300, 1000, 0, 20);
        drain();
        assertEquals("[OnError CALIBRATION_STEP_1]", calls("OnError").toString());

        // Step 2 cancelled part-way: the rest of its samples give no OnSuccess, and the device is asked for 50 Hz again.
        service.doCalibration(CFCalibration.CALIBRATION_STEP_2);
        idle(300);
        device.calibrationData(100, 1000, 0, 20);
        drain();
        service.cancelCalibration();
        idle(300);
        assertEquals(0xDC, device.reportType());
        device.calibrationData(1300, 1000, 0, 20);
        drain();
        assertEquals(0, calls("OnSuccess").size());
        assertEquals("CalibratedValues{XMin=0, XMax=1000, ZMin=0, ZMax=1000}", service.getCalibratedValues().toString());
    }
}
