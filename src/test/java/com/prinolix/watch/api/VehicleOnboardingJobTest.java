package com.prinolix.watch.api;

import com.google.gson.JsonObject;
import com.prinolix.watch.api.domain.Car;
import com.prinolix.watch.api.user.CarfitUser;
import com.prinolix.watch.api.utilities.ICarFitResult;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Vehicle onboarding by VIN and the cloud sign-in. */
public class VehicleOnboardingJobTest extends JobTestBase {

    /**
     * These are thread-safe lists, so the test's wait condition can read answers whichever thread
     * adds them.
     */
    private final List<Car> cars = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final ICFCallbacks.OnVINInformationCallback callback = new ICFCallbacks.OnVINInformationCallback() {
        @Override public void OnVINInformationAvailable(Car car) { cars.add(car); }
        @Override public void OnVINError(String message) { errors.add(message); }
    };

    @Test
    public void vinComesBackAsCarAndUnknownVinEndsInError() throws Exception {
        CarFitSDKManager sdk = CarFitSDKManager.getInstance();
        sdk.setContext(app);
        assertEquals("{}", sdk.onBoardUser("accounts.example.com", "id-token", recorder(ICarFitResult.class)));
        // The first recorded call is skipped; only onSuccess from the sign-in may follow it.
        assertEquals("[onSuccess]", calls.subList(1, calls.size()).toString());

        service.registerCarFitUser(new CarfitUser("Ana", "Lee", "ana@example.com", "+15550100", 0),
                recorder(ICFCallbacks.OnCarfitUserRegisterCallback.class));
        idle(0);
        service.getVINInformation("1SVXA0000T0000001", callback);
        awaitAnswer(() -> !cars.isEmpty() || !errors.isEmpty());
        // The vehicle is first stored with a PUT and then read back with a GET under the same VIN
        // path.
        assertEquals(Arrays.asList("PUT /dev/vehicle/1SVXA0000T0000001", "GET /dev/vehicle/1SVXA0000T0000001"), server.requests());
        JsonObject kept = server.vehicles().get("1SVXA0000T0000001");
        // The server keeps the registered user's email and "first last" as the full name.
        assertEquals("ana@example.com Ana Lee", kept.get("email").getAsString() + " " + kept.get("full_name").getAsString());
        Car car = cars.get(0);
        // The Car's fields are joined with spaces, ending with the server vehicle id 1 and current
        // meters 0.
        assertEquals("1SVXA0000T0000001 2014 Norvale Breeze LX 11900 16150 Compact Cars Sedan 4D 1.8L I4 1 0",
                String.join(" ", car.getVin(), car.getYear(), car.getMake(), car.getModel(), car.getTrim(), car.getCity(), car.getHighway(),
                        car.getFuelType(), car.getStyle(), car.getEngine()) + " " + car.getServerVehicleId() + " " + car.getCurrentMeters());
        assertTrue(errors.isEmpty());

        cars.clear();
        service.getVINInformation("0UNKNOWN000000000", callback);
        // The unknown VIN yields two error callbacks, and the test checks the second.
        awaitAnswer(() -> errors.size() == 2);
        assertTrue(cars.isEmpty() && errors.get(1).contains("404"));
    }
}
