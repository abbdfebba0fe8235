/*
 * Checks that car and driver records survive a store-and-read round trip through the service. The
 * car helper fills every String setter of Car by reflection. The fields helper reads every getter
 * back into a sorted list, so two cars match when all their plain properties match; the image is
 * compared by one pixel. The test then updates, lists and adds cars, and walks drivers through
 * primary selection, update, lookup by email and deletion.
 */
package com.prinolix.watch.api;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prinolix.watch.api.domain.Car;
import com.prinolix.watch.api.domain.Driver;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Car and driver records. */
public class CarDriverJobTest extends JobTestBase {

    /** Every String field of Car gets its own name as value; the numbers and the flag are set apart. */
    private static Car car(String tag) throws Exception {
        Car car = new Car();
        for (Method m : Car.class.getMethods()) {
            // Only one-argument String setters are filled. With tag "A-", setMake gets "A-Make".
            if (m.getName().startsWith("set") && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == String.class) {
                m.invoke(car, tag + m.getName().substring(3));
            }
        }
        car.setIsServerData(true);
        // Derived from the tag so each car differs: "A-" gives 14 and "Bee-" gives 28.
        car.setServerVehicleId(tag.length() * 7);
        car.setCurrentMeters(12345);
        Bitmap image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        image.setPixel(1, 1, Color.RED);
        car.setCarImage(image);
        return car;
    }

    private static List<String> fields(Car car) throws Exception {
        List<String> values = new ArrayList<>();
        for (Method m : Car.class.getMethods()) {
            // Limited to Car's own getters. The image is compared by pixel instead, and the id is
            // left out because a freshly built car has none assigned.
            if ((m.getName().startsWith("get") || m.getName().startsWith("is")) && m.getParameterTypes().length == 0
                    && m.getDeclaringClass() == Car.class && !m.getName().equals("getCarImage") && !m.getName().equals("getId")) {
                values.add(m.getName() + "=" + m.invoke(car));
            }
        }
        // Sorted because getMethods returns methods in no fixed order.
        values.sort(null);
        return values;
    }

    @Test
    public void carsAndDriversRoundTrip() throws Exception {
        Car first = car("A-");
        long id = service.addCar(first);
        assertTrue(id > 0);
        Car stored = service.getCarDetailsFor((int) id);
        assertEquals(fields(first), fields(stored));
        assertEquals(Color.RED, stored.getCarImage().getPixel(1, 1));

        Car changed = car("Bee-");
        // Taking the stored id makes updateCar replace that row. It returns the number of rows
        // changed, here 1.
        changed.setId((int) id);
        changed.setIsServerData(false);
        assertEquals(1, service.updateCar(changed));
        service.addCar(car("C-"));
        assertEquals(2, service.getAllCars().size());
        // The updated car still comes first in the list, ahead of the one added after it.
        assertEquals(fields(changed), fields(service.getAllCars().get(0)));

        Driver ann = new Driver("Ann", "Lee", "ann@example.com");
        Driver bob = new Driver("Bob", "Ray", "bob@example.com");
        service.addDriver(ann);
        service.addDriver(bob);
        assertNull(service.getPrimaryDriver());
        assertTrue(service.setPrimaryDriver(ann));
        assertEquals("ann@example.com", service.getPrimaryDriver().getEmail());
        assertTrue(service.setPrimaryDriver(bob));
        assertEquals("bob@example.com", service.getPrimaryDriver().getEmail());

        // The email stays the same while the names change, and the email-only lookup below then
        // finds the new names.
        assertEquals(1, service.updateDriver(new Driver("Robert", "Ray", "bob@example.com")));
        Driver read = service.getDriverFor(new Driver(null, null, "bob@example.com"));
        assertEquals("Robert Ray", read.getFirstName() + " " + read.getLastName());
        service.deleteDriver(ann);
        assertEquals(1, service.getAllDrivers().size());
        // A deleted driver can no longer be made primary.
        assertFalse(service.setPrimaryDriver(ann));
        service.deleteAllDrivers();
        assertTrue(service.getAllDrivers().isEmpty());
        // No drive has been stored, so there is no tile for id 1.
        assertNull(service.getDriveTileInfo(1));
    }
}
