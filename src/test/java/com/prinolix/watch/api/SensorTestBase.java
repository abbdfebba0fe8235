package com.prinolix.watch.api;

import android.os.AsyncTask;

import com.prinolix.watch.api.domain.FFTData;
import com.prinolix.watch.api.standin.PeripheralStandIn;
import com.prinolix.watch.api.utilities.CarDataReport;
import com.prinolix.watch.api.utilities.CarfitEventDetail;

import org.junit.After;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** A connected device and a listener that keeps what the sensor stream hands on. */
public abstract class SensorTestBase extends JobTestBase {

    protected final List<CarDataReport> reports = new ArrayList<>();
    protected final List<FFTData> ffts = new ArrayList<>();
    protected final List<CDEnums.CFDataRateResolution> rates = new ArrayList<>();
    protected final ICFCallbacks.OnCarDataReportReceived stream = new ICFCallbacks.OnCarDataReportReceived() {
        @Override public void onCarDataReceived(CarDataReport report) { reports.add(report); }
        @Override public void onCarfitFFTDataReceived(FFTData fftData) { ffts.add(fftData); }
        @Override public void onCarfitEventReceived(CarfitEventDetail carfitEventDetail) { }
        @Override public void onCFDataRateResolutionChanged(CDEnums.CFDataRateResolution samplingRate) { rates.add(samplingRate); }
    };
    protected PeripheralStandIn device;

    protected void connect(String address) {
        device = connectDevice("CARFIT 01", address);
        service.registerCarDataReportListener(stream);
    }

    /**
     * BluetoothService keeps logging and calibration state in static fields; leave them off. Report
     * tasks queue file tasks, which queue row writers: let all three levels finish before the SDK stops.
     */
    @After
    public void resetSensorState() throws InterruptedException {
        service.cancelCalibration();
        service.setCarfitLogging(false);
        drain();
        drain();
        drain();
    }

    /** Runs the looper until done holds (files are written by AsyncTasks), at most 20 s. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    /** Delivers what the device sent and waits until the SDK's report tasks (serial executor) have worked it out. */
    protected void drain() throws InterruptedException {
        idle(0);
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        await(() -> done.getCount() == 0);
        idle(0);
    }

    /** Samples at the commanded rate, enough to fill the moving average window. */
    protected void settle(int x, int y, int z) throws InterruptedException {
        device.samples(64, x, y, z);
        drain();
    }

    protected CarDataReport last() {
        return reports.get(reports.size() - 1);
    }
}
