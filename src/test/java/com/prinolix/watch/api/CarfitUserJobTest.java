/*
 * Checks that a CarFit user and the car info tied to its id are stored, replaced, refused on null
 * and kept when the user is saved again. Each step reads the data back through the service and
 * counts the registration callbacks.
 */
package com.prinolix.watch.api;

import com.prinolix.watch.api.user.CarInfo;
import com.prinolix.watch.api.user.CarfitUser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** CarFit user and car info. */
public class CarfitUserJobTest extends JobTestBase {

    private static String text(CarInfo c) {
        // Joins the fields with single spaces, so an empty field shows as two spaces in a row, as
        // in the second car's empty image.
        return String.join(" ", c.getVin(), c.getVinImg(), c.getBrand(), c.getModel(), c.getTrim(), c.getMileage(), c.getValue(), c.getYear());
    }

    @Test
    public void userAndCarAreStoredAndReadBack() {
        ICFCallbacks.OnCarfitUserRegisterCallback userCb = recorder(ICFCallbacks.OnCarfitUserRegisterCallback.class);
        ICFCallbacks.OnCarfitCarInfoRegisterCallback carCb = recorder(ICFCallbacks.OnCarfitCarInfoRegisterCallback.class);
        service.registerCarFitUser(new CarfitUser("Ana", "Lee", "ana@example.com", "+15550100", 0), userCb);
        // Lets the registration callback arrive before counting it.
        idle(0);
        CarfitUser user = service.getCarfitUser();
        assertEquals("Ana Lee ana@example.com +15550100", String.join(" ", user.getFirst(), user.getLast(), user.getEmail(), user.getPhone()));
        assertEquals(1, calls("onCarfitUserRegistered").size());

        service.registerCarFitCarInfo(new CarInfo(user.getId(), "1SVXA0000T0000001", "vin.png", "Norvale", "Breeze", "LX", "12000", "9000", "2014"), carCb);
        idle(0);
        // Every field of the car comes back in order.
        assertEquals("1SVXA0000T0000001 vin.png Norvale Breeze LX 12000 9000 2014", text(service.getCarInfo(user.getId())));
        // A second car for the same user takes the place of the first.
        service.registerCarFitCarInfo(new CarInfo(user.getId(), "2SVXB0000T0000002", "", "Kestrel", "Ridgeline", "Sport", "3000", "25000", "2016"), carCb);
        idle(0);
        assertEquals("2SVXB0000T0000002  Kestrel Ridgeline Sport 3000 25000 2016", text(service.getCarInfo(user.getId())));
        assertEquals(2, calls("onCarfitCarInfoRegistered").size());
        // Car info is looked up by user id, and an unknown id gives null.
        assertNull(service.getCarInfo(user.getId() + 1));

        // Null arguments are refused: nothing stored, no callback.
        service.registerCarFitUser(null, userCb);
        service.registerCarFitCarInfo(null, carCb);
        idle(0);
        // Counts stay at 1 and 2, and no onError is raised for the null arguments.
        assertEquals("1 2 0", calls("onCarfitUserRegistered").size() + " " + calls("onCarfitCarInfoRegistered").size() + " " + calls("onError").size());
        assertEquals("ana@example.com", service.getCarfitUser().getEmail());
        assertEquals("2SVXB0000T0000002", service.getCarInfo(user.getId()).getVin());

        // Saving the account again updates it in place, so its car stays with it.
        service.registerCarFitUser(new CarfitUser("Ana", "Lee-Smith", "ana@example.com", "+15550100", 0), userCb);
        idle(0);
        CarfitUser again = service.getCarfitUser();
        // Same email: the last name changes but the id is kept.
        assertEquals("Lee-Smith " + user.getId(), again.getLast() + " " + again.getId());
        assertEquals("2SVXB0000T0000002", service.getCarInfo(again.getId()).getVin());
    }
}
