package com.prinolix.watch.api;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.prinolix.watch.api.aws.ReportUploader;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.DrivesDBHelper;
import com.prinolix.watch.api.domain.PreferenceInfoDBHelper;
import com.prinolix.watch.api.domain.UserRegiInfoLocalDBHelper;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.peripheral.PeripheralDBHelper;
import com.prinolix.watch.api.registration.DriveLocationService;
import com.prinolix.watch.api.registration.HttpQueue;
import com.prinolix.watch.api.registration.LocationService;
import com.prinolix.watch.api.registration.RegDBHelper;
import com.prinolix.watch.api.standin.HostStandIn;
import com.prinolix.watch.api.standin.PeripheralStandIn;
import com.prinolix.watch.api.standin.ServerStandIn;
import com.prinolix.watch.api.utilities.ZipExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Starts the SDK the way an app does (registerCallback, then startCDService) with the server and
 * host stand-ins, and records every callback as "method arg..." in {@link #calls}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected Application app;
    protected ServerStandIn server;
    protected HostStandIn host;
    protected ICDService service;
    protected final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ServerStandIn().start();
        server.install();
        host = new HostStandIn(app);
        PeripheralStandIn.setBluetoothEnabled(true);
        service = ICDServiceImpl.getInstance();
        service.registerCallback(recorder(ICDServiceCallbacks.class));
        service.startCDService(app);
        idle(0);
    }

    @After
    public void stopSdk() throws Exception {
        service.stopCDService();
        idle(0);
        server.stop();
        // Lets this test's queued AsyncTasks (database writes) finish before the singletons go.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(5, java.util.concurrent.TimeUnit.SECONDS);
        for (Class<?> c : new Class<?>[]{ICDServiceImpl.class, ReportUploader.class, HttpQueue.class, LocationService.class,
                DriveLocationService.class, RegDBHelper.class, ZipExtractor.class, DrivesDBHelper.class, PreferenceInfoDBHelper.class,
                UserRegiInfoLocalDBHelper.class, CDServicePreferences.class, DeviceInfo.class, PeripheralDBHelper.class,
                PeripheralAccess.class, CarFitSDKManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType().isAssignableFrom(c)) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * Makes a device, lets it advertise, finds it with startScan and connects it with
     * connectPeripheral; returns once getConnectionState is CONNECTED (or after 30 s of looper time).
     */
    protected PeripheralStandIn connectDevice(String name, String address) {
        return connectDevice(new PeripheralStandIn(name, address));
    }

    /** As {@link #connectDevice(String, String)}, for a device the test has configured first. */
    protected PeripheralStandIn connectDevice(PeripheralStandIn device) {
        String name = device.name(), address = device.address();
        device.startAdvertising();
        int found = calls("onDiscoveredPeripheral").size();
        service.startScan(5000);
        for (int i = 0; i < 40 && calls("onDiscoveredPeripheral").size() == found; i++) {
            idle(100);
        }
        service.stopScan();
        service.connectPeripheral(new CDPeripheral(name, address, false, false, false));
        for (int i = 0; i < 300 && service.getConnectionState() != CDEnums.CDConnectionState.CONNECTED; i++) {
            idle(100);
        }
        return device;
    }

    /** Feeds one GPS fix at longitude 11 through the location manager, 2 s after the last. */
    protected Location simulateFix(double lat, float speed, float bearing) {
        idle(2000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(11.0);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        return l;
    }

    /** Lets the main looper run for the given time. */
    protected void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (the server's answer has been worked out), at most about 9 s. */
    protected void awaitAnswer(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(10);
        }
        assertTrue("no answer; requests " + server.requests(), done.getAsBoolean());
    }

    /** An implementation of a callback interface that records each call in {@link #calls}. */
    @SuppressWarnings("unchecked")
    protected <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
            }
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                call.append(' ').append(arg);
            }
            calls.add(call.toString());
            return null;
        });
    }

    /** The recorded calls whose text starts with the given method name. */
    protected List<String> calls(String method) {
        List<String> found = new ArrayList<>();
        synchronized (calls) {
            for (String call : calls) {
                if (call.equals(method) || call.startsWith(method + " ")) {
                    found.add(call);
                }
            }
        }
        return found;
    }
}
