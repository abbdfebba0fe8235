/*
 * Runs the SDK end to end under Robolectric on the main looper. It starts a server, a host and an
 * advertising peripheral, then registers a callback proxy that records discoveries and connection
 * states. It then drives the SDK through start, scan, connect, alert, battery read and stop, and
 * prints one line per step. Nothing advances by itself: each step queues work on the main looper,
 * and idle must run that work before the next step reads fields, device writes or SDK getters.
 */
package com.prinolix.watch.api.example;

import android.app.Application;
import android.os.Looper;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.api.btdevice.BTServiceAttributes;
import com.prinolix.watch.api.standin.HostStandIn;
import com.prinolix.watch.api.standin.PeripheralStandIn;
import com.prinolix.watch.api.standin.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host app's part, under Robolectric: starts the server and device stand-ins, starts the SDK,
 * scans, connects, sends an alert, reads the battery level and stops, printing each step's result.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Filled by the callback proxy; one entry per discovery callback, so a peripheral reported
     * twice appears twice.
     */
    private final List<CDPeripheral> found = new ArrayList<>();
    /**
     * Holds the second argument of each connection-state callback as text; the connect loop waits
     * for the entry "CONNECTED".
     */
    private final List<String> states = new ArrayList<>();

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The server is started and installed before the SDK starts, and it is stopped only after
        // stopCDService has run.
        ServerStandIn server = new ServerStandIn().start().install();
        HostStandIn host = new HostStandIn(app);
        PeripheralStandIn device = new PeripheralStandIn("CARFIT 01", "C0:FF:EE:00:00:01");
        // The peripheral must advertise before startScan, or the scan finds nothing and run
        // returns early.
        device.startAdvertising();

        ICDService sdk = ICDServiceImpl.getInstance();
        // A dynamic proxy sends every callback method through one handler, so the app implements
        // no callback method by name.
        sdk.registerCallback((ICDServiceCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICDServiceCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDiscoveredPeripheral")) found.add((CDPeripheral) args[0]);
                    if (method.getName().equals("onConnectionStateChange")) states.add(String.valueOf(args[1]));
                    // Any callback whose name starts with "on" is printed; a method with no
                    // arguments gets null args, so only the name is shown.
                    if (method.getName().startsWith("on")) System.out.println("  callback " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                }));
        sdk.startCDService(app);
        // With a delay of 0, idle runs only tasks already due, which lets the work queued by the
        // start call finish before the Bluetooth check.
        idle(0);
        System.out.println("start: Bluetooth enabled = " + sdk.isBluetoothEnabled());

        sdk.startScan(5000);
        // The scan gets one second of looper time and is then stopped explicitly.
        idle(1000);
        sdk.stopScan();
        System.out.println("scan: " + found.size() + " discoveries" + (found.isEmpty() ? "" : ", first " + found.get(0).getName() + " " + found.get(0).getAddress()));
        // Every later step needs a discovered peripheral.
        if (found.isEmpty()) return;

        sdk.connectPeripheral(found.get(0));
        // Waits at most 50 × 200 ms = 10 s of looper time and stops early once the state
        // "CONNECTED" is recorded.
        for (int i = 0; i < 50 && !states.contains("CONNECTED"); i++) idle(200);
        System.out.println("connect: states " + states + ", connected peripheral " + (sdk.getConnectedPeripheral() == null ? null : sdk.getConnectedPeripheral().getAddress()));

        // Clearing first makes the count printed after the alert cover only the frames that this
        // alert wrote.
        device.clearWrites();
        sdk.sendAlertToPeripheral(CDEnums.CDAlertType.EMAIL_ALERT, "mail", 1, "Hello from the example", null, null);
        idle(500);
        // Only writes to the CFP data channel characteristic are counted.
        System.out.println("alert: device received " + device.writes(BTServiceAttributes.CFP_DATA_CHANNEL_CHARACTERISTIC_UUID).size() + " frame(s)");

        // The peripheral sends a heartbeat carrying 73, and after 500 ms the SDK's battery level
        // is printed next to it.
        device.heartbeat(73);
        idle(500);
        System.out.println("battery: " + sdk.getConnectedDeviceBatteryLevel() + " %");

        sdk.stopCDService();
        // Runs the stop work queued by the SDK before the server shuts down.
        idle(0);
        server.stop();
        System.out.println("stop: done");
    }

    /**
     * idleFor moves the main looper's clock forward by millis and runs the tasks that become due,
     * then idle runs whatever is queued at the new time.
     */
    private static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
