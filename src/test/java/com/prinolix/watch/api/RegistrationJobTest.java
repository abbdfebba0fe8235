/*
 * Tests the queue that sends user, phone, watch and sample records to the test server.
 * registerUser, reportAppStart and updateUser store entries through RegDBHelper; drain then runs
 * the looper and any started services until a condition on the server or the call log holds. The
 * tests check the JSON the server received, the order of HTTP requests, the rules by which the
 * queue picks and deletes entries, and the builders that create and compare that JSON.
 */
package com.prinolix.watch.api;

import android.bluetooth.BluetoothAdapter;

import com.google.gson.JsonObject;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.registration.PhoneRegistrationBuilder;
import com.prinolix.watch.api.registration.PhoneSamplesBuilder;
import com.prinolix.watch.api.registration.RegDBEntry;
import com.prinolix.watch.api.registration.RegDBHelper;
import com.prinolix.watch.api.registration.UserRegistrationBuilder;
import com.prinolix.watch.api.registration.WatchRegistrationBuilder;
import com.prinolix.watch.api.standin.PeripheralStandIn;
import com.prinolix.watch.api.user.CDUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Backend registration of user, phone, watch and samples. */
public class RegistrationJobTest extends JobTestBase {

    /**
     * PHONE becomes the adapter's address and so serves as the phone object's key and its
     * phone_id. WATCH is the address of the simulated watch.
     */
    private static final String EMAIL = "ana@example.com", PHONE = "02:00:00:00:00:00", WATCH = "C0:FF:EE:00:00:01";

    /** The phone's own Bluetooth address is kept at start, so the SDK is started again once the adapter has one. */
    private void restartWithPhoneAddress() {
        // The service is stopped before the address is set and started again afterwards, so the
        // new start sees the address.
        service.stopCDService();
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(PHONE);
        service.startCDService(app);
        idle(0);
    }

    /** Runs the queue as Android would (database task, then the started services) until done holds. */
    private void drain(BooleanSupplier done) throws Exception {
        // Each round advances 20 ms of looper time, sleeps 10 ms of real time for work on other
        // threads, then runs the services the app started, for at most 200 rounds. idle(0) then
        // flushes any posted work, and the failure message lists the requests made so far.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(10);
            host.runStartedServices();
        }
        idle(0);
        assertTrue("queue did not finish; requests " + server.requests(), done.getAsBoolean());
    }

    private static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as a positive number. %032x left-pads with zeros, because
        // BigInteger drops leading zero digits, so a digest starting with a zero byte still gives
        // 32 characters.
        return String.format("%032x", new BigInteger(1, d));
    }

    /**
     * Returns one of three results: the attribute's value, null for an attribute that has no
     * value, or "missing" when no attribute has that name, so tests can tell these cases apart.
     */
    private static String attribute(JsonObject o, String name) {
        for (var e : o.getAsJsonArray("attributes")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("name").getAsString().equals(name)) return a.has("value") ? a.get("value").getAsString() : null;
        }
        return "missing";
    }

    private static String text(CDUser u) {
        // %tF formats the Calendar as year-month-day, so the date of birth compares by day only.
        return String.format("%s %s %s %s %tF %s %d %d %s", u.getUserName(), u.getPhoneNumber(), u.getFirst(), u.getLast(),
                u.getDob(), u.getGender(), u.getHeight(), u.getWeight(), u.getLifestyle());
    }

    @Test
    public void userPhoneWatchAndSamplesReachTheServer() throws Exception {
        restartWithPhoneAddress();
        // The watch is found and connected before any user exists, so its registration waits until
        // registerUser.
        new PeripheralStandIn("carfit watch", WATCH);
        service.startScan(2000);
        idle(2500);
        service.connectPeripheral(new CDPeripheral("carfit watch", WATCH, false, false, false));
        idle(5000);
        // Watch objects are keyed by the MD5 of "email-address", the same id that getDeviceId
        // returns in the builder test.
        String watchId = md5(EMAIL + "-" + WATCH);
        service.reportAppStart(); // no user yet: nothing is queued, the app version is noted

        service.registerUser(new CDUser(EMAIL, "+15550100", "Ana", "Lee"));
        // This waits for both the first watch sample and the callback, the last two results of the
        // registration chain.
        drain(() -> server.samples(watchId).size() == 1 && !calls("onUserRegistered").isEmpty());
        JsonObject user = server.user(EMAIL), phone = server.object(PHONE), watch = server.object(watchId);
        assertEquals("Ana Lee +15550100", user.get("firstname").getAsString() + " " + user.get("lastname").getAsString() + " " + user.get("phone").getAsString());
        assertEquals("+15550100", attribute(user, "phone"));
        assertEquals(EMAIL + " phone_v1 " + PHONE, phone.get("owner").getAsString() + " " + phone.get("model_name").getAsString() + " " + attribute(phone, "phone_id"));
        assertEquals(EMAIL + " watch_v1 " + WATCH, watch.get("owner").getAsString() + " " + watch.get("model_name").getAsString() + " " + attribute(watch, "bdaddr"));
        // The phone's first sample holds the download event, and the watch's first sample holds
        // phone_pairing.
        assertTrue(server.samples(PHONE).get(0).toString().contains("\"event\":\"download\""));
        assertTrue(server.samples(watchId).get(0).toString().contains("\"phone_pairing\""));
        assertEquals("[onUserRegistered true]", calls("onUserRegistered").toString());
        assertEquals(EMAIL, service.getLoggedInUser().getUserName());

        // The next start of the same version registers the phone again: "use", no more "download".
        service.reportAppStart();
        // A second app start adds one more sample each to the phone and to the watch.
        drain(() -> server.samples(PHONE).size() == 2 && server.samples(watchId).size() == 2);
        String second = server.samples(PHONE).get(1).toString();
        assertTrue(second.contains("\"event\":\"use\"") && !second.contains("download"));

        ICDServiceCallbacks_v2.OnUserRegisteredCallback updated = recorder(ICDServiceCallbacks_v2.OnUserRegisteredCallback.class);
        service.updateUser(new CDUser(EMAIL, "+15550100", "Ana", "Lee-Smith"), updated);
        drain(() -> calls("onUserRegistered").size() == 2);
        assertEquals("Lee-Smith", server.user(EMAIL).get("lastname").getAsString());
        // The update goes out as a PUT on the user's path and reports true through the callback
        // that was passed in.
        assertTrue(server.requests().contains("PUT /users/" + EMAIL));
        assertEquals("onUserRegistered true", calls("onUserRegistered").get(1));

        // With the preference gone, the user comes back from the user database under the same name.
        CDServicePreferences.getInstance(app).putString(CDServicePreferences.PrefKey.USERNAME, null);
        // getLoggedInUser still returns the email after the USERNAME preference is cleared.
        assertEquals(EMAIL, service.getLoggedInUser().getUserName());
    }

    @Test
    public void serverDownKeepsTheQueueUntilTheNextTrigger() throws Exception {
        restartWithPhoneAddress();
        ICDServiceCallbacks_v2.OnUserRegisteredCallback cb = recorder(ICDServiceCallbacks_v2.OnUserRegisteredCallback.class);
        CDUser user = new CDUser(EMAIL, "+15550100", "Ana", "Lee");
        server.setDown(true);
        service.registerUser(user, cb);
        // With the server down, no request is recorded, the callback reports false, and a type 1
        // entry stays in the queue.
        drain(() -> calls.contains("onUserRegistered false"));
        RegDBEntry waiting = RegDBHelper.getInstance(app).getNextEntry();
        assertEquals(1, waiting.getType());
        assertTrue(server.requests().isEmpty());

        server.setDown(false);
        service.registerUser(user, cb);
        drain(() -> server.samples(PHONE).size() == 2);
        // The waiting entries go first, each parent before its children; then the new ones.
        assertEquals(Arrays.asList("GET /users/" + EMAIL, "POST /users", "GET /objects/" + PHONE, "POST /objects",
                "POST /objects/" + PHONE + "/samples", "GET /users/" + EMAIL, "GET /objects/" + PHONE,
                "POST /objects/" + PHONE + "/samples"), server.requests());
        assertEquals("[onUserRegistered false, onUserRegistered true, onUserRegistered true]", calls("onUserRegistered").toString());
        // Every entry has been sent, so the queue is empty.
        assertNull(RegDBHelper.getInstance(app).getNextEntry());
    }

    @Test
    public void queuePicksLowestPriorityFirstAndDropsSubtrees() {
        RegDBHelper db = RegDBHelper.getInstance(app);
        // The fourth argument sets picking order, lowest first: watchSamples (1), then user (2),
        // phone (3) and samples (4). The phone hangs off the user, and the samples hang off the
        // phone.
        long user = db.createEntry(new RegDBEntry(1, "{}", "", 2));
        RegDBEntry phone = new RegDBEntry(2, "{}", "", 3);
        phone.setAssociatedId(user);
        long phoneId = db.createEntry(phone);
        RegDBEntry samples = new RegDBEntry(3, "{}", "", 4);
        samples.setAssociatedId(phoneId);
        db.createEntry(samples);
        long watchSamples = db.createEntry(new RegDBEntry(5, "{}", "w", 1));

        assertEquals(watchSamples, db.getNextEntry().getId());
        // Marking status 1 removes watchSamples from getNextEntry, so user comes next.
        db.updateProcessStatus(watchSamples, 1);
        assertEquals(user, db.getNextEntry().getId());
        // Deleting the user's associated entries also removes samples, which hang off the phone;
        // otherwise getNextEntry would return samples instead of null.
        db.deleteAllAssociatedEntries(user);
        db.deleteEntry(user);
        assertNull(db.getNextEntry());
        // Resetting every process status makes watchSamples available again, with its type and
        // device id unchanged.
        db.updateAllProcessStatus();
        RegDBEntry again = db.getNextEntry();
        assertEquals(watchSamples + " 5 w", again.getId() + " " + again.getType() + " " + again.getDeviceId());
    }

    @Test
    public void buildersWriteAndReadTheServerJson() throws Exception {
        Calendar dob = Calendar.getInstance();
        dob.set(1990, Calendar.MAY, 17);
        CDUser full = new CDUser(EMAIL, "+15550100", "Ana", "Lee", dob, "female", 170, 60000, CDUser.CDLifestyle.SPORTY);
        // Converting the user to JSON and back keeps every field that text prints.
        CDUser back = UserRegistrationBuilder.createUser(new UserRegistrationBuilder(full).createJSON());
        assertEquals(text(full), text(back));

        JSONObject onServer = new JSONObject().put("firstname", "Ana").put("lastname", "Lee").put("phone", "+15550100");
        // updateUser returns null when nothing differs. Otherwise it returns only the changed
        // fields, and the null phone is not sent.
        assertNull(UserRegistrationBuilder.updateUser(onServer, full));
        assertEquals("{\"lastname\":\"Lee-Smith\"}", UserRegistrationBuilder.updateUser(onServer,
                new CDUser(EMAIL, null, "Ana", "Lee-Smith")).toString());

        CDServicePreferences.getInstance(app).putString(CDServicePreferences.PrefKey.USERNAME, EMAIL);
        // updatePhone compares the owner with the USERNAME preference: a match gives null, a
        // mismatch gives the new owner.
        assertNull(PhoneRegistrationBuilder.updatePhone(app, new JSONObject().put("owner", EMAIL)));
        assertEquals("{\"owner\":\"" + EMAIL + "\"}", PhoneRegistrationBuilder.updatePhone(app, new JSONObject().put("owner", "bo@example.com")).toString());

        JSONObject watch = new JSONObject(new WatchRegistrationBuilder(app, WATCH, EMAIL, "cogito", "m", "n", "s", "01970007000001", "h").createJSON());
        assertEquals(md5(EMAIL + "-" + WATCH), WatchRegistrationBuilder.getDeviceId(watch));
        assertEquals("d0c4a8a0-fd25-4811-bae3-f702027835c3", watch.getJSONObject("collection").getString("id"));

        PhoneSamplesBuilder use = new PhoneSamplesBuilder(app);
        use.addAppEvent("use");
        // containsDownload is true only after a download event has been added.
        assertFalse(PhoneSamplesBuilder.containsDownload(new JSONObject(use.createJSON())));
        use.addAppEvent("download");
        assertTrue(PhoneSamplesBuilder.containsDownload(new JSONObject(use.createJSON())));
    }
}
