/*
 * Static helpers for the watch API. They decide watch features from the hardware major and
 * software subminor revisions in DeviceInfo, and fall back to the active peripheral. They also
 * convert lifestyles to and from strings, make random log tags, redirect server URLs from a system
 * property, and close streams without throwing.
 */
package com.prinolix.watch.api.utilities;

import android.content.Context;

import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.user.CDUser;

import java.io.Closeable;
import java.io.IOException;
import java.util.Random;

public class Util {

    public static boolean isWatchSupportingActivityMonitor(Context mContext) {
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        if (deviceInfo == null) {
            // Can't tell yet. Make a guess.
            return true;
        }

        // A zero hardware major or zero software subminor is read as "not yet known" and also
        // returns true.
        if (deviceInfo.getHardwareRevisionMajor() == 0 ||
                deviceInfo.getSoftwareRevisionSubminor() == 0 ||
                deviceInfo.getHardwareRevisionMajor() == 0 ||
                deviceInfo.getSoftwareRevisionSubminor() == 0){
            // Can't tell yet. Make a guess.
            return true;
        }

        // Major 2 needs subminor 108 or more, and major 3 needs 61 or more: major 3 with subminor
        // 61 passes, while major 2 with subminor 100 falls through to the peripheral check.
        if ((deviceInfo.getHardwareRevisionMajor() == 2 &&
                deviceInfo.getSoftwareRevisionSubminor() >= 108) ||
                (deviceInfo.getHardwareRevisionMajor() == 3 &&
                deviceInfo.getSoftwareRevisionSubminor() >= 61)) {
            return true;
        }

        PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        Peripheral peripheral = pAccess.getActivePeripheral();
        // A watch failing the revision test still counts when the active peripheral reports
        // isNordic; no active peripheral gives false.
        if (peripheral != null && peripheral.isNordic()) {
            return true;
        }

        return false;
    }

    public static boolean isWatchSupportingLollipop() {
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        // Unlike the activity check, an unknown device answers false here, and zero revisions get
        // no special case, so major 0 also returns false.
        if (deviceInfo == null) {
            // Can't tell yet. Make a guess.
            return false;
        }

        // The thresholds are higher than for activity monitoring: 140 for major 2 and 68 for major
        // 3, so major 2 with subminor 120 supports activity but not this.
        if ((deviceInfo.getHardwareRevisionMajor() == 2 &&
                deviceInfo.getSoftwareRevisionSubminor() >= 140) ||
                (deviceInfo.getHardwareRevisionMajor() == 3 &&
                        deviceInfo.getSoftwareRevisionSubminor() >= 68)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the lowercase names that getLifestyleForString reads back, so the two round-trip for
     * SPORTY, ACTIVE and RELAXED; null gives an empty string.
     */
    public static String getStringForLifestyle(CDUser.CDLifestyle lifestyle) {
        if (lifestyle == null)
            return "";

        switch (lifestyle) {
            case SPORTY:
                return "sporty";
            case ACTIVE:
                return "active";
            case RELAXED:
                return "relaxed";
            default:
                return "";
        }
    }

    /**
     * Matching is exact and case-sensitive: "Sporty", an unknown word or null all become ACTIVE.
     */
    public static CDUser.CDLifestyle getLifestyleForString(String lifestyle) {
        if (lifestyle == null)
            return CDUser.CDLifestyle.ACTIVE;

        if (lifestyle.equals("sporty")) {
            return CDUser.CDLifestyle.SPORTY;
        } else if (lifestyle.equals("active")) {
            return CDUser.CDLifestyle.ACTIVE;
        } else if (lifestyle.equals("relaxed")) {
            return CDUser.CDLifestyle.RELAXED;
        }
        return CDUser.CDLifestyle.ACTIVE;
    }

    public static String getRandomTag(String tag) {
        Random r = new Random();
        // Appends a dash and a number from 0 to 9999999, e.g. "sync-482913". A new Random is made
        // on each call, and the numbers can repeat.
        return String.format("%s-%d", tag, r.nextInt(10000000));
    }

    /**
     * The server setting: when the system property "com.prinolix.watch.api.server" names a server
     * (such as http://127.0.0.1:8080), every server URL goes to it with its path kept; unset, the URL
     * stays as written.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("com.prinolix.watch.api.server");
        if (server == null || url == null) {
            return url;
        }
        return url.replaceFirst("^[a-z]+://[^/]*", server);
    }

    /** Closes a stream that may be null, printing a failure to close instead of throwing it. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // The failure is only printed, so callers cannot learn that closing failed.
            e.printStackTrace();
        }
    }
}
