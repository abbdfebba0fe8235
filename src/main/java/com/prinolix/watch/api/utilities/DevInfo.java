package com.prinolix.watch.api.utilities;

import android.content.pm.PackageManager;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Facts about the phone the SDK runs on, and the date format used for the user's birthday.
 */
public class DevInfo {

    /** Host OS code written to the device. */
    private static final int HOST_OS_ANDROID = 1;

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLollipopBelow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isXiaomi() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isNexus5() {
        return "Nexus 5".equals(Build.MODEL);
    }

    public static boolean isSony() {
        return "Sony".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isLG() {
        return "LGE".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static int getHostOS() {
        return HOST_OS_ANDROID;
    }

    public static boolean IsKitKatWithStepCounter(PackageManager pm) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
    }

    /**
     * Returns the date as yyyy-MM-dd, or null for a null calendar.
     */
    public static String calendarToString(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * Reads a yyyy-MM-dd date; null or unreadable text gives null.
     */
    public static Calendar stringToCalendar(String date) {
        if (date == null) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }
}
