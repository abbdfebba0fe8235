/*
 * Tests the job that runs 180 s after start: it gzips CSV logs in the external Carfit folder and
 * uploads logs to the server's S3 store under the car's VIN. Helpers write files into that folder,
 * list them in sorted order and set Wi-Fi state on the shadow ConnectivityManager. Each test then
 * advances 180 s and checks which files remain and what the server received.
 */
package com.prinolix.watch.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.prinolix.watch.api.domain.Car;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Report upload, every 180 s after start. */
public class ReportUploadJobTest extends JobTestBase {

    private static final byte[] CSV = "time,x,y,z\n1,2,3,4\n".getBytes(StandardCharsets.UTF_8);
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Carfit");

    private void write(String name, byte[] data) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), data);
    }

    /**
     * The names are sorted because File.list returns them in no set order.
     */
    private List<String> files() {
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private void wifi(boolean on) {
        // Sets the TYPE_WIFI entry to CONNECTED or DISCONNECTED.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void logsAreZippedUploadedUnderTheVinAndDeleted() throws Exception {
        Car car = new Car();
        // The VIN is lowercase here, but the bucket path below expects it uppercased as "1ABC23".
        car.setVin("1abc23");
        service.addCar(car);
        write("SPEED_45MPS_1.csv", CSV);
        write("TRIPLOG_1.json", "{}".getBytes(StandardCharsets.UTF_8));
        write("notes.txt", CSV);
        wifi(true);
        idle(180_000);
        // Two started services are expected, and running them here returns that count.
        assertEquals(2, host.runStartedServices());
        // Waits up to 500 rounds of 10 ms until only one file is left in the folder.
        for (int i = 0; i < 500 && files().size() > 1; i++) {
            Thread.sleep(10);
            idle(0);
        }
        // notes.txt is neither uploaded nor deleted. The JSON goes up unchanged, and the CSV goes
        // up as .gz, which unzips to the original bytes.
        assertEquals(List.of("notes.txt"), files());
        String bucket = "raw-data.bucket.example/1ABC23/";
        assertEquals(2, server.s3Objects().size());
        assertArrayEquals("{}".getBytes(StandardCharsets.UTF_8), server.s3Objects().get(bucket + "TRIPLOG_1.json"));
        byte[] zipped = server.s3Objects().get(bucket + "SPEED_45MPS_1.csv.gz");
        assertArrayEquals(CSV, new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes());
    }

    @Test
    public void nothingDuringADriveAndOnlyZippingWithoutWifi() throws Exception {
        write("a.csv", CSV);
        wifi(false);
        service.setDriveStatus(CDEnums.CFDriveStatus.START_DRIVE);
        // During a drive, the 180 s tick leaves the folder untouched.
        idle(180_000);
        assertEquals(List.of("a.csv"), files());
        service.setDriveStatus(CDEnums.CFDriveStatus.CANCEL_DRIVE);
        idle(180_000);
        // After the drive is cancelled, the next tick only zips the file: without Wi-Fi no service
        // runs and nothing reaches S3.
        assertEquals(List.of("a.csv.gz"), files());
        assertEquals(0, host.runStartedServices());
        assertTrue(server.s3Objects().isEmpty());
    }
}
