package com.prinolix.watch.api.utilities;

public class BuildConfig {
    public static final String MNUBO_BASE_URL = "https://connectedevice.api.mnubo.com:";

    public static final String OAD_XML_URL = "http://www.downloads.example/firmware/firmware-android-release-v1.xml";

    public static final String DFU_XML_URL = "http://www.downloads.example/carfit/firmware-release-v4.xml";
    public static final String DFU_ZIP_BASE_URL = "http://www.downloads.example/carfit/";

    // === Special Debug Firmware ===
    public static final String DFU_DEBUG_XML_URL = "http://www.downloads.example/firmware/firmware-android-ephj-debug-v1.xml";
    public static final String DFU_DEBUG_ZIP_BASE_URL = "http://www.downloads.example/firmware/";

    public enum ActivityMode {
        RELEASE,
        MOCK
    };
    public static final ActivityMode USER_ACTIVITY_MODE = ActivityMode.RELEASE;
    public static final boolean LOG_RAW_WATCH_USER_ACTIVITY = false;
    public static final boolean ENABLE_ACTIVITY_DATA_CLEAR = false;
    public static final boolean ENABLE_ACTIVITY_DATA_ADD_FAKE = false;

    public enum RegistrationMode {
        RELEASE,
        MOCK
    }
    public static final RegistrationMode REGISTRATION_MODE = RegistrationMode.RELEASE;

    public static final int ACTIVITY_REPORT_RATE_SECONDS = 60;
    public static final boolean ENABLE_ACTIVITY_MONITOR_WATCH_CONTROL = false;

    public static final boolean IS_VROOM_ENABLED = true;
}
