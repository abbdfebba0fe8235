/*
 * Static helpers with no shared state. Each call reads the clock, the package manager, Build
 * fields or the data partition afresh. The results are plain strings or numbers ready to drop into
 * JSON.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Values the registration builders put into their JSON.
 */
public class RegHelper {

    /**
     * Current time as ISO-8601 in UTC, e.g. 2016-03-01T12:30:00.000Z.
     */
    public static String getTimestamp() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII, and the literal Z is only correct because the zone is set to UTC
        // next.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text.
     */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each byte prints as two hex digits, with negative bytes taken as unsigned (-1 gives
            // "ff"), so the 16-byte digest becomes 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run; it is
            // rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's version name; "" when it has none.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name gives the same empty string as a missing version.
            return "";
        }
    }

    public static String getAppName(Context context) {
        // loadLabel returns the application label, or the package name when no label is set.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getBundleId(Context context) {
        return context.getPackageName();
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Size of the data partition in bytes.
     */
    public static long getPhoneCapacity() {
        // getTotalSpace is the whole partition, not the free space left on it.
        return Environment.getDataDirectory().getTotalSpace();
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
}
