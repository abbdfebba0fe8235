/*
 * Keeps the watch service's settings across sessions in a private SharedPreferences file, with
 * some values stored in other local databases. Callers get the one shared instance from
 * getInstance; building it the first time moves the last connected device out of an older
 * preferences file. Typed getters and setters switch on a PrefKey to pick the stored key name and
 * default value. A key that a typed accessor's switch does not handle is ignored on write and
 * reads as false, null or 0. The activity flag, the activity note flag and the last connected
 * device go to PreferenceInfoDBHelper, and the user profile is written to both
 * UserRegiInfoLocalDBHelper and these preferences. putError and getError store a few error types
 * as boolean flags.
 */
package com.prinolix.watch.api.domain;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDErrorObject;
import com.prinolix.watch.api.CDPeripheralSettings;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;

import java.util.Set;

/**
 * A set of preferences accessible by the CDService. These preferences are saved to the phone and
 * are maintained between sessions. Most of them are implemented using SharedPreferences
 */
public class CDServicePreferences {
  /**
   * Declared volatile so the double-checked locking in getInstance never hands another thread an
   * instance whose fields are not yet set.
   */
  private static volatile CDServicePreferences servicePreferences = null;

  /**
   * The context passed to the first getInstance call. The singleton keeps it and uses it to reach
   * the database helpers on every routed read or write.
   */
  private Context mContext;
  private SharedPreferences prefs = null;

  /**
   * Name of the preferences file that holds every value written here, including the peripheral
   * settings keyed by address.
   */
  private static final String PREFERENCES_KEY = "com.prinolix.watch.api.BluetoothServicePreferences";
  /**
   * Older preferences file. The constructor reads it only to move the last connected device out of
   * it.
   */
  private static final String PREFERENCES_KEY_OLD = "com.prinolix.watch";

  // Private constants used in the SharedPreference names
  private static final String KEY_ENCRYPTION_ENABLED = "encryption_enabled";
  /**
   * These strings are the names stored on disk. Renaming one leaves the old value behind, and
   * reads then fall back to the default in the matching getter.
   */
  private static final String KEY_LAST_CONNECTED_DEVICE = "last_connected_device";
  private static final String KEY_ENABLE_SOCIAL = "enable_social";
  private static final String KEY_ENABLE_PRIVATE = "enable_private";
  private static final String KEY_ENABLE_EMAIL = "enable_email";
  private static final String KEY_ENABLE_CALENDAR = "enable_calendar";
  private static final String KEY_ENABLE_ALARM = "enable_alarm";
  private static final String KEY_ENABLE_BATTERY = "enable_battery";
  private static final String KEY_ENABLE_CALL = "enable_call";
  private static final String KEY_REG_STATE = "reg_state";
  private static final String KEY_APP_VERSION = "app_version";
  private static final String KEY_APP_VERSION_UPDATED = "app_version_updated";
  private static final String KEY_LINK_LOSS_TIMEOUT = "link_loss_timeout";
  private static final String KEY_PORT_NUMBER_INDEX = "port_number_index";
  private static final String KEY_READ_TOKEN = "read_token";
  private static final String KEY_WRITE_TOKEN = "write_token";
  private static final String KEY_PHONE_DEVICE_ADDRESS = "phone_device_address";
  private static final String KEY_ENABLE_ACTIVITY = "enable_activity";
  private static final String KEY_ACTIVITY_LEVEL_SENSITIVITY = "activity_level_sensitivity";
  private static final String KEY_ENABLE_PHONE_ACTIVITY_REPORTS = "enable_phone_activity_reports";
  private static final String KEY_ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED = "activity_phone_reports_not_supported";
  private static final String KEY_ACTIVITY_WATCH_LOCK_UP = "activity_watch_lock_up";
  private static final String KEY_OAD_REQUIRED_NO_NETWORK = "oad_required_no_network";
  private static final String KEY_OAD_REQUIRED_NO_NETWORK_ADDRESS = "oad_required_no_network_address";
  /**
   * The stored name does not follow the constant's name, but it has to stay as it is or saved
   * ringer settings are lost.
   */
  private static final String KEY_NOTIF_RINGER_STATUS = "key_notif_watch_status";

  // User profile
  private static final String KEY_USERNAME = "username";
  private static final String KEY_FIRST_NAME = "firstname";
  private static final String KEY_LAST_NAME = "lastname";
  private static final String KEY_DOB = "date_of_birth";
  private static final String KEY_PHONE_NUMBER = "phone_number";
  private static final String KEY_GENDER = "gender";
  private static final String KEY_LENGTH = "length_in_centimeter";
  private static final String KEY_WEIGHT = "weight_in_kilograms";
  private static final String KEY_LIFESTYLE = "lifestyle";

  // CarFit Constants
  private static final String KEY_CARFIT_REPORT_RATE = "carfit_report_rate";
  private static final String KEY_CARFIT_SDEV_Y_SAMPLES = "key_sdev_y_sample";
  private static final String KEY_CARFIT_SDEV_Z_SAMPLES = "key_sdev_z_sample";
  private static final String KEY_CARFIT_SDEV_Y_THRESHOLD = "key_sdev_y_thresold";
  private static final String KEY_CARFIT_SDEV_Z_THRESHOLD = "key_sdev_z_thresold";
  private static final String KEY_CARFIT_FFT_SAMPLES = "key_carfit_fft_samples";
  private static final String KEY_CARFIT_DRIVE_STATUS = "key_carfit_drive_status";
  private static final String KEY_LAST_SPEED_FILE_NAME = "key_last_speed_file_name";
  private static final String KEY_LAST_SPEED_ACC_DEC_FILE_NAME = "key_last_speed_acc_dec_file_name";

  private static final String KEY_IDLE_SCAN_TIMEOUT = "idle_scan_timeout";

  private static final String KEY_CALIBRATED_ROLL_ANGLE = "calibrated_roll_angle";

  private static final String KEY_RIGHT_ROLL_ANGLE = "right_roll_angle";
  private static final String KEY_LEFT_ROLL_ANGLE = "left_roll_angle";

  private static final String KEY_MIN_STD_FOR_DRIVE = "min_standard_dev_for_drive";
  private static final String KEY_STD_MULTIPLIER_FOR_HP = "standard_dev_multiplier_for_high_resolution";

  private static final String KEY_CALIBRATED_X_MIN = "calibrated_x_min";
  private static final String KEY_CALIBRATED_X_MAX = "calibrated_x_max";

  private static final String KEY_CALIBRATED_Z_MIN = "calibrated_z_min";
  private static final String KEY_CALIBRATED_Z_MAX = "calibrated_z_max";

  private static final String KEY_G_FORCE_X = "g_force_x";
  private static final String KEY_G_FORCE_Z = "g_force_z";

  private static final String KEY_IS_CALIBRATION_DONE = "is_calibration_done";

  private static final String KEY_TEMPORARY_VEHICLE_UUID = "temporary_vehicle_uuid";

  /**
   * Selects a setting in the typed accessors. Each constant is handled by at most one type: asking
   * getInt for a boolean key, for example, hits the default branch and returns 0.
   * ACIVITY_NOTE_SHOWN, ENABLE_ACTIVITY and LAST_CONNECTED_DEVICE are not stored in the
   * preferences file.
   */
  public enum PrefKey {
    ENCRYPTION_ENABLED,
    LAST_CONNECTED_DEVICE,
    ENABLE_SOCIAL,
    ENABLE_PRIVATE,
    ENABLE_EMAIL,
    ENABLE_CALENDAR,
    ENABLE_ALARM,
    ENABLE_BATTERY,
    ENABLE_CALL,
    REG_STATE,
    USERNAME,
    APP_VERSION,
    APP_VERSION_UPDATED,
    LINK_LOSS_TIMEOUT,
    PORT_NUMBER_INDEX,
    READ_TOKEN,
    WRITE_TOKEN,
    PHONE_DEVICE_ADDRESS,
    ENABLE_ACTIVITY,
    ACTIVITY_LEVEL_SENSITIVITY,
    ENABLE_PHONE_ACTIVITY_REPORTS,
    ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED,
    ACTIVITY_WATCH_LOCK_UP,
    OAD_REQUIRED_NO_NETWORK,
    OAD_REQUIRED_NO_NETWORK_ADDRESS,
    ACIVITY_NOTE_SHOWN,
    NOTIF_RINGER_STATUS,
    CARFIT_REPORT_RATE,
    CARFIT_SDEV_Y_SAMPLES,
    CARFIT_SDEV_Z_SAMPLES,
    CARFIT_SDEV_Y_THRESHOLD,
    CARFIT_SDEV_Z_THRESHOLD,
    CARFIT_DRIVE_STATUS,
    CARFIT_FFT_SAMPLE,
    LAST_SPEED_FILE_NAME,
    LAST_SPEED_ACC_DEC_FILE_NAME,
    IDLE_SCAN_TIMEOUT,
    CALIBRATED_ROLL_ANGLE,
    RIGHT_ROLL_ANGLE,
    LEFT_ROLL_ANGLE,
    MIN_STD_FOR_DRIVE,
    STD_MULTIPLIER_FOR_HP,
    CALIBRATED_X_MIN,
    CALIBRATED_X_MAX,
    CALIBRATED_Z_MIN,
    CALIBRATED_Z_MAX,
    G_FORCE_X,
    G_FORCE_Z,
    IS_CALIBRATION_DONE,
    TEMPORARY_VEHICLE_UUID
  }

  /**
   * Values stored under REG_STATE. getInt returns STATE_USER_NOT_REG until a registration state
   * has been written.
   */
  public static final int STATE_USER_NOT_REG = 0;
  public static final int STATE_USER_IS_REG = 1;


  /**
   * Opens the current preferences file and then runs a one-time migration. Because getInstance
   * builds this object at most once per process, the migration check runs at most once per process
   * as well.
   */
  private CDServicePreferences(Context context) {
    this.mContext = context;
    prefs = mContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

    // Migrate old preferences
    SharedPreferences oldPrefs = mContext.getSharedPreferences(PREFERENCES_KEY_OLD, Context.MODE_PRIVATE);
    // If the old file still holds a device, putString(LAST_CONNECTED_DEVICE) sends it to
    // PreferenceInfoDBHelper rather than to the new preferences file.
    String lastConnectedDevice = oldPrefs.getString("com.prinolix.watch.LAST_CONNECTED_DEVICE", null);
    if (lastConnectedDevice != null) {
      putString(PrefKey.LAST_CONNECTED_DEVICE, lastConnectedDevice); // Save the device to the normal location

      // Clear out the old one
      SharedPreferences.Editor editor = oldPrefs.edit();
      // Putting null under a SharedPreferences key removes that key. Later constructions then read
      // null and skip the migration.
      editor.putString("com.prinolix.watch.LAST_CONNECTED_DEVICE", null);
      editor.apply();
    }
  }


  /**
   * Only the context from the first call is kept. Contexts passed in later calls are ignored once
   * the instance exists.
   */
  public static CDServicePreferences getInstance(Context context) {
    if ( servicePreferences == null ) {
      synchronized ( CDServicePreferences.class ) {
        if ( servicePreferences == null ) {
          servicePreferences = new CDServicePreferences(context);
        }
      }
    }

    return servicePreferences;
  }

  /**
   * Returns the stored flag or the default for that key. Notification and feature switches default
   * to true, so on a fresh install they read as enabled. The error flags, drive status and
   * calibration flags default to false. Two keys are read from PreferenceInfoDBHelper instead, and
   * any non-boolean key returns false.
   */
  public boolean getBoolean(PrefKey key) {
    switch(key) {
      case ENCRYPTION_ENABLED:
        return prefs.getBoolean(KEY_ENCRYPTION_ENABLED, true);
      case ENABLE_SOCIAL:
        return prefs.getBoolean(KEY_ENABLE_SOCIAL, true);
      case ENABLE_PRIVATE:
        return prefs.getBoolean(KEY_ENABLE_PRIVATE, true);
      case ENABLE_EMAIL:
        return prefs.getBoolean(KEY_ENABLE_EMAIL, true);
      case ENABLE_CALENDAR:
        return prefs.getBoolean(KEY_ENABLE_CALENDAR, true);
      case ENABLE_ALARM:
        return prefs.getBoolean(KEY_ENABLE_ALARM, true);
      case ENABLE_BATTERY:
        return prefs.getBoolean(KEY_ENABLE_BATTERY, true);
      case ENABLE_CALL:
        return prefs.getBoolean(KEY_ENABLE_CALL, true);
      case APP_VERSION_UPDATED:
        return prefs.getBoolean(KEY_APP_VERSION_UPDATED, true);
      case ENABLE_ACTIVITY:
        return PreferenceInfoDBHelper.getInstance( mContext ).getActivityStatus();
      case ENABLE_PHONE_ACTIVITY_REPORTS:
        return prefs.getBoolean(KEY_ENABLE_PHONE_ACTIVITY_REPORTS, true);
      case ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED:
        // The error flags start out false, so getError reports no error until putError has set
        // one.
        return prefs.getBoolean(KEY_ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED, false);
      case ACTIVITY_WATCH_LOCK_UP:
        return prefs.getBoolean(KEY_ACTIVITY_WATCH_LOCK_UP, false);
      case OAD_REQUIRED_NO_NETWORK:
        return prefs.getBoolean(KEY_OAD_REQUIRED_NO_NETWORK, false);
      case ACIVITY_NOTE_SHOWN:
        return PreferenceInfoDBHelper.getInstance( mContext ).getActivityNoteShown();
      case NOTIF_RINGER_STATUS:
        return prefs.getBoolean(KEY_NOTIF_RINGER_STATUS, true);
      case CARFIT_DRIVE_STATUS:
        return prefs.getBoolean( KEY_CARFIT_DRIVE_STATUS , false );
      case IS_CALIBRATION_DONE:
        return prefs.getBoolean( KEY_IS_CALIBRATION_DONE , false );
      default:
        return false;
    }
  }

  /**
   * Writes one boolean through a single editor. ENABLE_ACTIVITY and ACIVITY_NOTE_SHOWN go to
   * PreferenceInfoDBHelper and leave the editor empty, and keys of other types fall through to the
   * default branch. apply still runs in every case, which writes memory at once and disk later.
   */
  public void putBoolean(PrefKey key, boolean value) {
    SharedPreferences.Editor editor = prefs.edit();
    switch(key) {
      case ENCRYPTION_ENABLED:
        editor.putBoolean(KEY_ENCRYPTION_ENABLED, value);
        break;
      case ENABLE_SOCIAL:
        editor.putBoolean(KEY_ENABLE_SOCIAL, value);
        break;
      case ENABLE_PRIVATE:
        editor.putBoolean(KEY_ENABLE_PRIVATE, value);
        break;
      case ENABLE_EMAIL:
        editor.putBoolean(KEY_ENABLE_EMAIL, value);
        break;
      case ENABLE_CALENDAR:
        editor.putBoolean(KEY_ENABLE_CALENDAR, value);
        break;
      case ENABLE_ALARM:
        editor.putBoolean(KEY_ENABLE_ALARM, value);
        break;
      case ENABLE_BATTERY:
        editor.putBoolean(KEY_ENABLE_BATTERY, value);
        break;
      case ENABLE_CALL:
        editor.putBoolean(KEY_ENABLE_CALL, value);
        break;
      case APP_VERSION_UPDATED:
        editor.putBoolean(KEY_APP_VERSION_UPDATED, value);
        break;
      case ENABLE_ACTIVITY:
        PreferenceInfoDBHelper.getInstance( mContext ).setActivityStatus( value );
        break;
      case ENABLE_PHONE_ACTIVITY_REPORTS:
        editor.putBoolean(KEY_ENABLE_PHONE_ACTIVITY_REPORTS, value);
        break;
      case ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED:
        editor.putBoolean(KEY_ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED, value);
        break;
      case ACTIVITY_WATCH_LOCK_UP:
        editor.putBoolean(KEY_ACTIVITY_WATCH_LOCK_UP, value);
        break;
      case OAD_REQUIRED_NO_NETWORK:
        editor.putBoolean(KEY_OAD_REQUIRED_NO_NETWORK, value);
        break;
      case ACIVITY_NOTE_SHOWN:
        PreferenceInfoDBHelper.getInstance( mContext ).setActivityNoteShown( value );
        break;
      case NOTIF_RINGER_STATUS:
        editor.putBoolean(KEY_NOTIF_RINGER_STATUS, value);
        break;
      case CARFIT_DRIVE_STATUS:
        editor.putBoolean( KEY_CARFIT_DRIVE_STATUS , value );
        break;
      case IS_CALIBRATION_DONE:
        editor.putBoolean( KEY_IS_CALIBRATION_DONE , value );
        break;
      default:
        break;
    }
    editor.apply();
  }

  /**
   * Returns the stored string or null when nothing has been saved. LAST_CONNECTED_DEVICE comes
   * from PreferenceInfoDBHelper, so it reads the value that the constructor's migration moved
   * there.
   */
  public String getString(PrefKey key) {
    switch(key) {
      case LAST_CONNECTED_DEVICE:
        return PreferenceInfoDBHelper.getInstance( mContext ).getLastConnectedDevice();
      case USERNAME:
        return prefs.getString(KEY_USERNAME, null);
      case APP_VERSION:
        return prefs.getString(KEY_APP_VERSION, null);
      case READ_TOKEN:
        return prefs.getString(KEY_READ_TOKEN, null);
      case WRITE_TOKEN:
        return prefs.getString(KEY_WRITE_TOKEN, null);
      case PHONE_DEVICE_ADDRESS:
        return prefs.getString(KEY_PHONE_DEVICE_ADDRESS, null);
      case OAD_REQUIRED_NO_NETWORK_ADDRESS:
        return prefs.getString(KEY_OAD_REQUIRED_NO_NETWORK_ADDRESS, null);
      case LAST_SPEED_FILE_NAME:
        return prefs.getString( KEY_LAST_SPEED_FILE_NAME , null );
      case LAST_SPEED_ACC_DEC_FILE_NAME:
        return prefs.getString( KEY_LAST_SPEED_ACC_DEC_FILE_NAME , null );
      case TEMPORARY_VEHICLE_UUID:
        return prefs.getString( KEY_TEMPORARY_VEHICLE_UUID , null );
      default:
        return null;
    }
  }

  /**
   * Stores one string. Passing null removes the stored key, so the next getString returns null.
   * LAST_CONNECTED_DEVICE is sent to the database helper instead of the editor, and unhandled keys
   * change nothing.
   */
  public void putString(PrefKey key, String value) {
    SharedPreferences.Editor editor = prefs.edit();
    switch(key) {
      case LAST_CONNECTED_DEVICE:
        PreferenceInfoDBHelper.getInstance( mContext ).setLastConnectedDevice( value );
        break;
      case USERNAME:
        editor.putString(KEY_USERNAME, value);
        break;
      case APP_VERSION:
        editor.putString(KEY_APP_VERSION, value);
        break;
      case PHONE_DEVICE_ADDRESS:
        editor.putString(KEY_PHONE_DEVICE_ADDRESS, value);
        break;
      case OAD_REQUIRED_NO_NETWORK_ADDRESS:
        editor.putString(KEY_OAD_REQUIRED_NO_NETWORK_ADDRESS, value);
        break;
      case LAST_SPEED_FILE_NAME:
        editor.putString( KEY_LAST_SPEED_FILE_NAME , value );
        break;
      case LAST_SPEED_ACC_DEC_FILE_NAME:
        editor.putString( KEY_LAST_SPEED_ACC_DEC_FILE_NAME , value );
        break;
      case TEMPORARY_VEHICLE_UUID:
        editor.putString( KEY_TEMPORARY_VEHICLE_UUID , value );
        break;
      case WRITE_TOKEN:
        editor.putString( KEY_WRITE_TOKEN,  value );
        break;
      case READ_TOKEN:
        editor.putString( KEY_READ_TOKEN,  value );
        break;
      default:
        break;
    }
    editor.apply();
  }

  /**
   * Each key has its own default. For example, CALIBRATED_X_MIN and CALIBRATED_X_MAX read 0 and
   * 1000 before any calibration is saved, and IDLE_SCAN_TIMEOUT reads 40000. Any key without an
   * int case returns 0.
   */
  public int getInt(PrefKey key) {
    switch(key) {
      case REG_STATE:
        // A fresh install reads as not registered.
        return prefs.getInt(KEY_REG_STATE, STATE_USER_NOT_REG);
      case LINK_LOSS_TIMEOUT:
        // Returns -1 until a timeout is saved, so callers can tell "never set" from any stored
        // value other than -1.
        return prefs.getInt( KEY_LINK_LOSS_TIMEOUT, -1);
      case PORT_NUMBER_INDEX:
        return prefs.getInt( KEY_PORT_NUMBER_INDEX, 2);
      case ACTIVITY_LEVEL_SENSITIVITY:
        return prefs.getInt(KEY_ACTIVITY_LEVEL_SENSITIVITY, 50);
      case CARFIT_REPORT_RATE:
        return prefs.getInt( KEY_CARFIT_REPORT_RATE, 400);
      case CARFIT_SDEV_Y_SAMPLES:
        return prefs.getInt( KEY_CARFIT_SDEV_Y_SAMPLES, 64);
      case CARFIT_SDEV_Z_SAMPLES:
        return prefs.getInt( KEY_CARFIT_SDEV_Z_SAMPLES, 64);
      case CARFIT_SDEV_Y_THRESHOLD:
        return prefs.getInt( KEY_CARFIT_SDEV_Y_THRESHOLD, 35);
      case CARFIT_SDEV_Z_THRESHOLD:
        return prefs.getInt( KEY_CARFIT_SDEV_Z_THRESHOLD, 30);
      case CARFIT_FFT_SAMPLE:
        return prefs.getInt( KEY_CARFIT_FFT_SAMPLES, 4096);
      case IDLE_SCAN_TIMEOUT:
        return prefs.getInt( KEY_IDLE_SCAN_TIMEOUT, 40000);
      case MIN_STD_FOR_DRIVE:
        return prefs.getInt( KEY_MIN_STD_FOR_DRIVE, 2);
      case STD_MULTIPLIER_FOR_HP:
        return prefs.getInt( KEY_STD_MULTIPLIER_FOR_HP, 16);
      case CALIBRATED_X_MIN:
        return prefs.getInt(KEY_CALIBRATED_X_MIN, 0);
      case CALIBRATED_X_MAX:
        return prefs.getInt(KEY_CALIBRATED_X_MAX, 1000);
      case CALIBRATED_Z_MIN:
        return prefs.getInt(KEY_CALIBRATED_Z_MIN, 0);
      case CALIBRATED_Z_MAX:
        return prefs.getInt(KEY_CALIBRATED_Z_MAX, 1000);
      case G_FORCE_X:
        return prefs.getInt(KEY_G_FORCE_X, 1000);
      case G_FORCE_Z:
        return prefs.getInt(KEY_G_FORCE_Z, 1000);
      default:
        return 0;
    }
  }

  /**
   * Stores one int under the key's name. Keys with no case here write nothing, but apply is still
   * called on the empty editor.
   */
  public void putInt(PrefKey key, int value) {
    SharedPreferences.Editor editor = prefs.edit();
    switch(key) {
      case REG_STATE:
        editor.putInt(KEY_REG_STATE, value);
        break;
      case LINK_LOSS_TIMEOUT:
        editor.putInt(KEY_LINK_LOSS_TIMEOUT, value);
        break;
      case PORT_NUMBER_INDEX:
        editor.putInt(KEY_PORT_NUMBER_INDEX, value);
        break;
      case ACTIVITY_LEVEL_SENSITIVITY:
        editor.putInt(KEY_ACTIVITY_LEVEL_SENSITIVITY, value);
        break;
      case CARFIT_REPORT_RATE:
        editor.putInt( KEY_CARFIT_REPORT_RATE , value );
        break;
      case CARFIT_SDEV_Y_SAMPLES:
        editor.putInt( KEY_CARFIT_SDEV_Y_SAMPLES , value );
        break;
      case CARFIT_SDEV_Z_SAMPLES:
        editor.putInt( KEY_CARFIT_SDEV_Z_SAMPLES , value );
        break;
      case CARFIT_SDEV_Y_THRESHOLD:
        editor.putInt( KEY_CARFIT_SDEV_Y_THRESHOLD , value );
        break;
      case CARFIT_SDEV_Z_THRESHOLD:
        editor.putInt( KEY_CARFIT_SDEV_Z_THRESHOLD , value );
        break;
      case CARFIT_FFT_SAMPLE:
        editor.putInt( KEY_CARFIT_FFT_SAMPLES , value );
        break;
      case IDLE_SCAN_TIMEOUT:
        editor.putInt( KEY_IDLE_SCAN_TIMEOUT , value );
        break;
      case MIN_STD_FOR_DRIVE:
        editor.putInt( KEY_MIN_STD_FOR_DRIVE , value );
        break;
      case STD_MULTIPLIER_FOR_HP:
        editor.putInt( KEY_STD_MULTIPLIER_FOR_HP , value );
        break;
      case CALIBRATED_X_MIN:
        editor.putInt( KEY_CALIBRATED_X_MIN , value );
        break;
      case CALIBRATED_X_MAX:
        editor.putInt( KEY_CALIBRATED_X_MAX , value );
        break;
      case CALIBRATED_Z_MIN:
        editor.putInt( KEY_CALIBRATED_Z_MIN , value );
        break;
      case CALIBRATED_Z_MAX:
        editor.putInt( KEY_CALIBRATED_Z_MAX , value );
        break;
      case G_FORCE_X:
        editor.putInt( KEY_G_FORCE_X , value );
        break;
      case G_FORCE_Z:
        editor.putInt(KEY_G_FORCE_Z, value);
        break;
      default:
        break;
    }
    editor.apply();
  }

  /**
   * The switch has no default branch, so every other key falls through to the final return of 0.
   * All three angles also default to 0.0F, which means an angle that was never saved reads the
   * same as a stored zero.
   */
  public float getFloat( PrefKey key ) {
    switch (key) {
      case CALIBRATED_ROLL_ANGLE:
        return prefs.getFloat(KEY_CALIBRATED_ROLL_ANGLE, 0.0F);
      case RIGHT_ROLL_ANGLE:
        return prefs.getFloat( KEY_RIGHT_ROLL_ANGLE, 0.0F );
      case LEFT_ROLL_ANGLE:
        return prefs.getFloat( KEY_LEFT_ROLL_ANGLE , 0.0F );
    }

    return 0;
  }

  /**
   * Stores one of the three roll angles. Other keys leave the editor empty.
   */
  public void putFloat( PrefKey key, float value ) {
    SharedPreferences.Editor editor = prefs.edit();

    switch (key) {
      case CALIBRATED_ROLL_ANGLE:
        editor.putFloat( KEY_CALIBRATED_ROLL_ANGLE , value );
        break;
      case  RIGHT_ROLL_ANGLE:
        editor.putFloat( KEY_RIGHT_ROLL_ANGLE , value );
        break;
      case LEFT_ROLL_ANGLE:
        editor.putFloat( KEY_LEFT_ROLL_ANGLE, value  );
        break;
      default:
        break;
    }
    editor.apply();
  }


  // Peripheral settings are stored as a string set under the peripheral's address
  public CDPeripheralSettings getPeripheralSettings(String address) {
    // The set is stored under the peripheral's address itself, in the same file as the named keys.
    // When nothing is stored for that address, null is handed to CDPeripheralSettings.
    Set<String> set = prefs.getStringSet(address, null);
    return new CDPeripheralSettings(set);
  }

  /**
   * Replaces the whole string set for the address with settings.getSet() in one edit. settings
   * must not be null because getSet is called on it.
   */
  public void setPeripheralSettings(String address, CDPeripheralSettings settings) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(address);
    editor.putStringSet(address, settings.getSet());
    editor.apply();
  }

  /**
   * The username decides where the profile comes from. If it is present, the profile is rebuilt
   * from the preferences. If it is absent, the user database is checked, and a user found there is
   * copied into the preferences through setUser so later calls take the fast path. Null is
   * returned when neither source has a user.
   */
  public CDUser getUser(){
    String userName = prefs.getString(KEY_USERNAME, null);

    if (userName == null) { //get userinfo in the user db;
      CDUser user = UserRegiInfoLocalDBHelper.getInstance(mContext).getUserInfo();
      if (user != null) {
        setUser(user);
        return user;
      }
      return null;
    }
    // Height and weight default to 0 and the text fields to null. The birth date and lifestyle
    // strings are turned back into objects by the DevInfo and Util helpers that setUser used to
    // write them.
    return new CDUser(prefs.getString(KEY_USERNAME, null),
        prefs.getString(KEY_PHONE_NUMBER, null),
        prefs.getString(KEY_FIRST_NAME, null),
        prefs.getString(KEY_LAST_NAME, null),
        DevInfo.stringToCalendar(prefs.getString(KEY_DOB, null)),
        prefs.getString(KEY_GENDER, null),
        prefs.getInt(KEY_LENGTH, 0),
        prefs.getInt(KEY_WEIGHT, 0),
        Util.getLifestyleForString(prefs.getString(KEY_LIFESTYLE, null)));
  }

  /**
   * Writes the user to the user database first, then copies every profile field into the
   * preferences in one edit. user must be non-null because its getters are called on it.
   */
  public void setUser(CDUser user) {
    // first we save to the user info db
    UserRegiInfoLocalDBHelper.getInstance(mContext).setUserInfo(user);
    // and then also in the preferences
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(KEY_USERNAME, user.getUserName());
    editor.putString(KEY_FIRST_NAME, user.getFirst());
    editor.putString(KEY_LAST_NAME, user.getLast());
    // The birth date and lifestyle are stored as strings. calendarToString and
    // getStringForLifestyle must keep producing text that the matching parsers in getUser read
    // back as the same values.
    editor.putString(KEY_DOB, DevInfo.calendarToString(user.getDob()));
    editor.putString(KEY_PHONE_NUMBER, user.getPhoneNumber());
    editor.putString(KEY_GENDER, user.getGender());
    editor.putInt(KEY_LENGTH, user.getHeight());
    editor.putInt(KEY_WEIGHT, user.getWeight());
    editor.putString(KEY_LIFESTYLE, Util.getStringForLifestyle(user.getLifestyle()));

    editor.apply();
  }

  // Stores whether the given error is currently set; used for setting and clearing errors
  public void putError(CDErrorObject errorObject, boolean set) {
    // Maps three error types onto their boolean flags: set true records the error and false clears
    // it. Any other error type leaves the preferences unchanged.
    switch(errorObject.getType()) {
      case ACTIVITY_MONITOR_PHONE_REPORTS_NOT_SUPPORTED:
        putBoolean(PrefKey.ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED, set);
        break;
      case ACTIVITY_MONITOR_WATCH_LOCK_UP:
        putBoolean(PrefKey.ACTIVITY_WATCH_LOCK_UP, set);
        break;
      case OAD_REQUIRED_NO_NETWORK:
        putBoolean(PrefKey.OAD_REQUIRED_NO_NETWORK, set);
        break;
      default:
        // No update necessary
        break;
    }
  }

  // Returns whether the given error is currently set
  public boolean getError(CDEnums.CDError_v2 error) {
    // Reads back the same three flags that putError writes. Every other error type reports false,
    // so only these three errors are remembered across sessions.
    switch(error) {
      case ACTIVITY_MONITOR_PHONE_REPORTS_NOT_SUPPORTED:
        return getBoolean(PrefKey.ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED);
      case ACTIVITY_MONITOR_WATCH_LOCK_UP:
        return getBoolean(PrefKey.ACTIVITY_WATCH_LOCK_UP);
      case OAD_REQUIRED_NO_NETWORK:
        return getBoolean(PrefKey.OAD_REQUIRED_NO_NETWORK);
      default:
        return false;
    }
  }


}
