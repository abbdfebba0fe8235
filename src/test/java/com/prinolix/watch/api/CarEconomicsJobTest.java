/*
 * Tests the ownership cost, resale value and gas station requests against the test server and in
 * offline mode. Answers arrive through three callbacks registered before each test. The callbacks
 * only append to lists that the tests poll. Online results are checked field by field against the
 * server's own JSON, fetched directly by reply. Offline results are checked against the earlier
 * online answers, or against empty values when nothing was stored. The failure test checks that
 * unknown VINs and a down server produce no callback.
 */
package com.prinolix.watch.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.prinolix.watch.api.domain.Car;
import com.prinolix.watch.api.user.GasStation;
import com.prinolix.watch.api.user.MyGeoLocation;
import com.prinolix.watch.api.user.OwnershipCost;
import com.prinolix.watch.api.user.ResaleValue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Ownership cost with its PDF report, resale value, gas stations. */
public class CarEconomicsJobTest extends JobTestBase {

    private static final String VIN = "1SVXA0000T0000001";
    /**
     * Thread-safe lists, so the tests can read answers delivered off the test thread while
     * polling.
     */
    private final List<OwnershipCost> costs = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {period, value}.
     */
    private final List<Object[]> values = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {center, list of stations}.
     */
    private final List<Object[]> stations = new CopyOnWriteArrayList<>();

    @Before
    public void listen() {
        service.registerOwnershipCallback(costs::add);
        service.registerResaleValCallback((period, value) -> values.add(new Object[]{period, value}));
        service.registerGasStationCallback((center, list) -> stations.add(new Object[]{center, list}));
    }

    /** What the server answers for a path, fetched directly as the reference. */
    private JSONObject reply(String path) throws Exception {
        // Reads the whole reply as UTF-8 and parses it as one JSON object.
        try (InputStream in = new URL(server.url() + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void setOffline() {
        // A null active network makes the service treat the device as offline.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void costValueReportAndStations() throws Exception {
        // The VIN lookup below has to cope with a stored car whose VIN is unset.
        service.addCar(new Car()); // a car stored before its VIN is known
        Car car = new Car();
        car.setVin(VIN);
        car.setMake("Norvale");
        service.addCar(car);

        service.getOwnershipCost(VIN);
        File pdf = new File(Environment.getExternalStorageDirectory(), VIN + ".pdf");
        // Waits for both the callback and a complete PDF. ISO-8859-1 maps each byte to one char,
        // and a trailing %%EOF shows the file was fully written. readAll returns no bytes while
        // the file is unreadable.
        awaitAnswer(() -> !costs.isEmpty() && pdf.exists() && new String(readAll(pdf), StandardCharsets.ISO_8859_1).trim().endsWith("%%EOF"));
        JSONObject expected = reply("/getownershipcost.php?vin=" + VIN + "&state=WA");
        OwnershipCost cost = costs.get(0);
        assertEquals(expected.getString("vehicle") + " " + expected.getInt("total_cost_sum") + " " + expected.getInt("mileage_start"),
                cost.getVehicleName() + " " + cost.getTotalCost() + " " + cost.getMileageStart());
        // Five years per cost kind. Each kind's column in the JSON is named by its enum name in
        // lower case.
        for (int year = 0; year < 5; year++) {
            for (CDEnums.CFOwnershipCost kind : CDEnums.CFOwnershipCost.values()) {
                JSONArray column = expected.getJSONArray(kind.name().toLowerCase());
                assertEquals(kind + " " + year, column.getInt(year), (int) cost.getOwnerShipYearCost(year).get(kind));
            }
        }
        assertTrue(new String(readAll(pdf), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        service.getCurrentResaleValue(CDEnums.CFResalePeriod.CURRENT, VIN);
        awaitAnswer(() -> !values.isEmpty());
        JSONObject market = reply("/getmarketvalue.php?vin=" + VIN + "&period=180");
        ResaleValue value = (ResaleValue) values.get(0)[1];
        JSONObject prices = market.getJSONObject("prices");
        assertEquals(CDEnums.CFResalePeriod.CURRENT, values.get(0)[0]);
        // Prices arrive as strings, are parsed as double and truncated to int. The period is the
        // two array entries joined by " - ".
        assertEquals((int) Double.parseDouble(prices.getString("average")) + " " + (int) Double.parseDouble(prices.getString("below"))
                        + " " + market.getJSONArray("period").getString(0) + " - " + market.getJSONArray("period").getString(1),
                value.getAverage() + " " + value.getBelow() + " " + value.getPeriod());

        // Offline, the stored values come back.
        setOffline();
        service.getOwnershipCost(VIN);
        service.getCurrentResaleValue(CDEnums.CFResalePeriod.CURRENT, VIN);
        // idle(0) is enough because offline answers come from storage, with no server round trip.
        idle(0);
        // The second answer must match the first online one.
        assertEquals(cost.getTotalCost() + " " + cost.getOwnerShipYearCost(4), costs.get(1).getTotalCost() + " " + costs.get(1).getOwnerShipYearCost(4));
        assertEquals(value.toString(), values.get(1)[1].toString());

        // Gas stations within 2 miles of the last location, cheapest diesel first, "N/A" last.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.6062);
        here.setLongitude(-122.3321);
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        service.getGasStations(CDEnums.CFGasOptions.DIESEL);
        awaitAnswer(() -> !stations.isEmpty());
        MyGeoLocation center = (MyGeoLocation) stations.get(0)[0];
        // The centre is the simulated location itself.
        assertEquals("47.6062 -122.3321", center.getLat() + " " + center.getLng());
        List<String> found = new ArrayList<>();
        for (GasStation s : (List<GasStation>) stations.get(0)[1]) found.add(s.getStation() + " " + s.getDieselPrice());
        assertEquals("[Summit Stop 4.25, Cedar Fuel 4.39, Harbor Gas N/A]", found.toString());
    }

    @Test
    public void failuresSendNothingAndOfflineWithoutDataSendsEmptyValues() throws Exception {
        service.getOwnershipCost("0UNKNOWN000000000");
        service.getCurrentResaleValue(CDEnums.CFResalePeriod.SIX_MONTHS, "0UNKNOWN000000000");
        // Both requests reached the server. Unknown VINs must still produce no callback.
        awaitAnswer(() -> server.requests().size() == 2);
        server.setDown(true);
        service.getGasStations(CDEnums.CFGasOptions.REGULAR);
        // Gives late callbacks about 20 rounds of idling and sleeping to arrive before checking
        // that none did.
        for (int i = 0; i < 20; i++) {
            idle(20);
            Thread.sleep(10);
        }
        assertTrue(costs.isEmpty() && values.isEmpty() && stations.isEmpty());

        setOffline();
        service.getOwnershipCost("0UNKNOWN000000000");
        service.getCurrentResaleValue(CDEnums.CFResalePeriod.SIX_MONTHS, "0UNKNOWN000000000");
        idle(0);
        // With nothing stored, the cost still carries the asked VIN, but its ownership cost is
        // null, as is the resale value.
        assertEquals("0UNKNOWN000000000", costs.get(0).getVin());
        assertNull(costs.get(0).getOwnerShipCost());
        assertNull(values.get(0)[1]);
    }

    /**
     * Any read failure returns an empty array, so polling conditions read false instead of
     * throwing.
     */
    private static byte[] readAll(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
