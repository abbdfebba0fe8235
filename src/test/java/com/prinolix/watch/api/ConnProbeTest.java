package com.prinolix.watch.api;

import com.prinolix.watch.api.standin.PeripheralStandIn;
import org.junit.Test;

public class ConnProbeTest extends JobTestBase {
    @Test
    public void probe() {
        PeripheralStandIn d = connectDevice("CARFIT 01", "AA:BB:CC:DD:EE:01");
        System.out.println("PROBE state=" + service.getConnectionState() + " connected=" + d.isConnected() + " bonded=" + d.isBonded());
        System.out.println("PROBE calls=" + calls);
    }
}
