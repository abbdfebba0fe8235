/*
 * Starts and stops the SDK service, checking the connect and disconnect callbacks, the Bluetooth
 * state callback, and what calls made after a stop return or trigger.
 */
package com.prinolix.watch.api;

import com.prinolix.watch.api.standin.PeripheralStandIn;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Start and stop the SDK. */
public class StartStopJobTest extends JobTestBase {

    @Test
    public void startStopAndStartAgain() {
        // The base class has already started the service once.
        assertEquals(1, calls("onCDServiceConnected").size());
        assertTrue(service.isBluetoothEnabled());
        service.reportAppStart();
        service.reportAppStateChange(CDEnums.CDAppState.APP_BACKGROUNDED);

        service.stopCDService();
        idle(0);
        assertEquals(1, calls("onCDServiceDisconnected").size());

        service.startCDService(app);
        idle(0);
        assertEquals(2, calls("onCDServiceConnected").size());

        PeripheralStandIn.setBluetoothEnabled(false);
        idle(0);
        assertEquals("[onBluetoothStateChanged DISABLED]", calls("onBluetoothStateChanged").toString());
    }

    @Test
    public void callsAfterStopAreIgnored() {
        service.startScan(5000);
        service.stopCDService();
        service.reportAppStart();
        // Once stopped, the service returns false for both the activity switch and the data
        // request.
        assertFalse(service.enableActivity(true));
        assertFalse(service.getActivityData(recorder(ICDServiceCallbacks_v2.OnActivityDataCallback.class), 0, 0));
        idle(6000); // the scan period ends after the stop
        assertTrue(calls("onBluetoothUnresponsive").isEmpty());
    }
}
