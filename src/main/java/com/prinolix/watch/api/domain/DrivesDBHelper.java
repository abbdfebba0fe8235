/*
 * Keeps the app's local SQLite data in one database with seven tables: GPS drive points, per-drive
 * summary tiles, five-year ownership costs and resale values keyed by VIN, drivers keyed by email,
 * cars, and a car-driver link table. One shared helper comes from getInstance, and Android's
 * SQLiteOpenHelper builds or migrates the schema the first time a database handle is requested.
 * Drive recording works by numbering: every location point is stored under the drive id of the
 * last tile plus one, and writing a tile for that id closes the drive, so later points fall under
 * the next id. Most reads catch query exceptions, log them and return an empty list, null or a
 * bare default object instead of throwing. Writes return SQLite row ids or row counts.
 */
package com.prinolix.watch.api.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.prinolix.watch.api.CDEnums.CFOwnershipCost;
import com.prinolix.watch.api.user.DriveInfo;
import com.prinolix.watch.api.user.DriveTile;
import com.prinolix.watch.api.user.OwnershipCost;
import com.prinolix.watch.api.user.ResaleValue;
import com.prinolix.watch.api.utilities.ImageHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Singleton helper. It owns the schema definition, the version migrations and every read and write
 * used by the drive, cost, resale, driver and car features.
 */
public class DrivesDBHelper extends SQLiteOpenHelper {
    private static final String TAG = DrivesDBHelper.class.getSimpleName();
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion. A column added later must appear both in the matching CREATE statement and in an
     * onUpgrade step, so that fresh installs and upgraded installs end up with the same columns.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * SQLiteOpenHelper opens the database file by this name. A different name would open a new,
     * empty database rather than migrate the existing one.
     */
    private static final String DATABASE_NAME = "com.carfit.DrivesDBHelper";
    // Default Values
    public static final String DEFUALT_VIN = null;
    /**
     * Zero and null placeholders used only by createDefaultOwnershipEntry and
     * createDefaultResaleEntry to seed rows that have no real figures yet.
     */
    private static final int DEFAULT_MILEAGE_YEAR = 0;
    private static final int DEFAULT_MILEAGE_START = 0;
    private static final String DEFUALT_VEHICLE_NAME = null;
    private static final int DEFAULT_TOTAL_COST_SUM = 0;
    private static final int DEFAULT_DEPRECATION_COST = 0;
    private static final int DEFAULT_FEES_COST = 0;
    private static final int DEFAULT_FUEL_COST = 0;
    private static final int DEFAULT_INSURANCE_COST = 0;
    private static final int DEFAULT_MAINTENANCE_COST = 0;
    private static final int DEFAULT_REPAIRS_COST = 0;
    private static final int DEFAULT_TOTAL_COST = 0;
    private static final int DEFAULT_RESALE_VALUE_AVG = 0;
    private static final int DEFAULT_RESALE_VALUE_BELOW = 0;
    private static final int DEFAULT_RESALE_VALUE_ABOVE = 0;
    private static final int DEFAULT_RESALE_VALUE_TRADE = 0;
    private static final int DEFAULT_RESALE_VALUE_RETAIL = 0;
    private static final String DEFAULT_RESALE_VALUE_PERIOD = null;
    // Table Name
    private static final String TABLE_DRIVES = "TABLE_DRIVES_INFORMATION";
    // Table Columns names
    private static final String KEY_ID = "id";
    /**
     * KEY_DRIVE_ID groups the many point rows in TABLE_DRIVES with the single tile row of the same
     * number in TABLE_DRIVE_TILE. KEY_ID is the autoincrement key of each table on its own and is
     * not a drive number.
     */
    private static final String KEY_DRIVE_ID = "drive_id";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_CURRENT_TIME = "current_time";
    private static final String KEY_DISTANCE = "distance";
    private static final String KEY_HARD_DRIVE = "hard_drive";
    private static final String KEY_ROAD_SHOCK = "road_shock";
    /**
     * Tile columns summarise one finished drive: the times of its first and last point, its summed
     * distance, and two bias strings passed in by the caller.
     */
    private static final String TABLE_DRIVE_TILE = "TABLE_DRIVE_TILE";
    private static final String KEY_START_TIME = "start_time";
    private static final String KEY_END_TIME = "end_time";
    /**
     * Both bias values are stored exactly as the caller's strings and are not computed here. They
     * were added by the version 3 and version 4 upgrades.
     */
    private static final String KEY_AVG_ANGLE_BIAS = "average_angle_bias";
    private static final String KEY_AVG_CAL_ANGLE_BIAS = "average_cal_angle_bias";
    /**
     * The ownership table holds one row per VIN. It has summary fields plus seven cost kinds for
     * each of five years, with suffixes _1 to _5 that createOwnershipEntry and getOwnershipCostOf
     * map to list indexes 0 to 4.
     */
    private static final String TABLE_OWNERSHIP_COST =  "TABLE_OWNERSHIP_COST";
    /**
     * The same vin column name keys the ownership table and the resale table, and is a unique
     * column in the car table.
     */
    private static final String KEY_VIN = "vin";
    private static final String KEY_MILEAGE_YEAR = "mileage_year";
    private static final String KEY_MILEAGE_START = "mileage_start";
    private static final String KEY_VEHICLE_NAME = "vehicle_name";
    private static final String KEY_TOTAL_COST = "total_cost_sum";
    private static final String KEY_DEPRECATION_COST_1 = "depreciation_cost_1";
    private static final String KEY_FEES_COST_1 = "fees_cost_1";
    private static final String KEY_FUEL_COST_1 = "fuel_cost_1";
    private static final String KEY_INSURANCE_COST_1 = "insurance_cost_1";
    private static final String KEY_MAINTENANCE_COST_1 = "maintenance_cost_1";
    private static final String KEY_REPAIRS_COST_1 = "repairs_cost_1";
    private static final String KEY_TOTAL_COST_1 = "total_cost_1";
    private static final String KEY_DEPRECATION_COST_2 = "depreciation_cost_2";
    private static final String KEY_FEES_COST_2 = "fees_cost_2";
    private static final String KEY_FUEL_COST_2 = "fuel_cost_2";
    private static final String KEY_INSURANCE_COST_2 = "insurance_cost_2";
    private static final String KEY_MAINTENANCE_COST_2 = "maintenance_cost_2";
    private static final String KEY_REPAIRS_COST_2 = "repairs_cost_2";
    private static final String KEY_TOTAL_COST_2 = "total_cost_2";
    private static final String KEY_DEPRECATION_COST_3 = "depreciation_cost_3";
    private static final String KEY_FEES_COST_3 = "fees_cost_3";
    private static final String KEY_FUEL_COST_3 = "fuel_cost_3";
    private static final String KEY_INSURANCE_COST_3 = "insurance_cost_3";
    private static final String KEY_MAINTENANCE_COST_3 = "maintenance_cost_3";
    private static final String KEY_REPAIRS_COST_3 = "repairs_cost_3";
    private static final String KEY_TOTAL_COST_3 = "total_cost_3";
    private static final String KEY_DEPRECATION_COST_4 = "depreciation_cost_4";
    private static final String KEY_FEES_COST_4 = "fees_cost_4";
    private static final String KEY_FUEL_COST_4 = "fuel_cost_4";
    private static final String KEY_INSURANCE_COST_4 = "insurance_cost_4";
    private static final String KEY_MAINTENANCE_COST_4 = "maintenance_cost_4";
    private static final String KEY_REPAIRS_COST_4 = "repairs_cost_4";
    private static final String KEY_TOTAL_COST_4 = "total_cost_4";
    private static final String KEY_DEPRECATION_COST_5 = "depreciation_cost_5";
    private static final String KEY_FEES_COST_5 = "fees_cost_5";
    private static final String KEY_FUEL_COST_5 = "fuel_cost_5";
    private static final String KEY_INSURANCE_COST_5 = "insurance_cost_5";
    private static final String KEY_MAINTENANCE_COST_5 = "maintenance_cost_5";
    private static final String KEY_REPAIRS_COST_5 = "repairs_cost_5";
    private static final String KEY_TOTAL_COST_5 = "total_cost_5";
    /**
     * The resale table holds one row per VIN with five integer figures and a text period.
     */
    private static final String TABLE_RESALE_VALUE = "TABLE_RESALE_VALUE";
    private static final String KEY_RESALE_VALUE_ABOVE = "resale_value_above";
    private static final String KEY_RESALE_VALUE_AVERAGE = "resale_value_average";
    private static final String KEY_RESALE_VALUE_BELOW = "resale_value_below";
    private static final String KEY_RESALE_VALUE_PERIOD = "resale_value_period";
    private static final String KEY_RESALE_VALUE_TRADE = "resale_value_trade";
    private static final String KEY_RESALE_VALUE_RETAIL = "resale_value_retail";
    // Table Create Statements
    private static final String CREATE_TABLE_OWNERSHIP_COST = "CREATE TABLE " + TABLE_OWNERSHIP_COST
            + "(" + KEY_VIN + " TEXT PRIMARY KEY," + KEY_MILEAGE_YEAR + " INTEGER,"
            + KEY_MILEAGE_START + " INTEGER," + KEY_VEHICLE_NAME + " TEXT,"
            + KEY_TOTAL_COST + " INTEGER," + KEY_DEPRECATION_COST_1 + " INTEGER,"
            + KEY_FEES_COST_1 + " INTEGER," + KEY_FUEL_COST_1 + " INTEGER,"
            + KEY_INSURANCE_COST_1 + " INTEGER," + KEY_MAINTENANCE_COST_1 + " INTEGER,"
            + KEY_REPAIRS_COST_1 + " INTEGER," + KEY_TOTAL_COST_1 + " INTEGER,"
            + KEY_DEPRECATION_COST_2 + " INTEGER," + KEY_FEES_COST_2 + " INTEGER,"
            + KEY_FUEL_COST_2 + " INTEGER," + KEY_INSURANCE_COST_2 + " INTEGER,"
            + KEY_MAINTENANCE_COST_2 + " INTEGER," + KEY_REPAIRS_COST_2 + " INTEGER,"
            + KEY_TOTAL_COST_2 + " INTEGER," + KEY_DEPRECATION_COST_3 + " INTEGER,"
            + KEY_FEES_COST_3 + " INTEGER," + KEY_FUEL_COST_3 + " INTEGER,"
            + KEY_INSURANCE_COST_3 + " INTEGER," + KEY_MAINTENANCE_COST_3 + " INTEGER,"
            + KEY_REPAIRS_COST_3 + " INTEGER," + KEY_TOTAL_COST_3 + " INTEGER,"
            + KEY_DEPRECATION_COST_4 + " INTEGER," + KEY_FEES_COST_4 + " INTEGER,"
            + KEY_FUEL_COST_4 + " INTEGER," + KEY_INSURANCE_COST_4 + " INTEGER,"
            + KEY_MAINTENANCE_COST_4 + " INTEGER," + KEY_REPAIRS_COST_4 + " INTEGER,"
            + KEY_TOTAL_COST_4 + " INTEGER," + KEY_DEPRECATION_COST_5 + " INTEGER,"
            + KEY_FEES_COST_5 + " INTEGER," + KEY_FUEL_COST_5 + " INTEGER,"
            + KEY_INSURANCE_COST_5 + " INTEGER," + KEY_MAINTENANCE_COST_5 + " INTEGER,"
            + KEY_REPAIRS_COST_5 + " INTEGER," + KEY_TOTAL_COST_5 + " INTEGER"
            + ")";
    /**
     * Latitude, longitude, time and distance are TEXT, so readers parse them back:
     * getTotalDistanceOfDrive uses Float.parseFloat and getLastDriveLocation uses
     * Double.parseDouble. The hard_drive and road_shock columns came in with the version 2
     * upgrade.
     */
    private static final String CREATE_TABLE_DRIVES_INFO = "CREATE TABLE " + TABLE_DRIVES
            + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_DRIVE_ID + " INTEGER,"
            + KEY_LATITUDE + " TEXT," + KEY_LONGITUDE + " TEXT," + KEY_CURRENT_TIME + " TEXT,"
            + KEY_DISTANCE + " TEXT," + KEY_HARD_DRIVE + " INTEGER," + KEY_ROAD_SHOCK + " INTEGER"
            + ")";
    /**
     * end_time is INTEGER while start_time is TEXT. Both receive digit strings of epoch
     * milliseconds. SQLite's INTEGER affinity stores the end time as a number, and getString reads
     * it back as the same digits.
     */
    private static final String CREATE_TABLE_DRIVE_TILE = "CREATE TABLE " + TABLE_DRIVE_TILE
            + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_DRIVE_ID + " INTEGER,"
            + KEY_START_TIME + " TEXT," + KEY_END_TIME + " INTEGER," + KEY_DISTANCE + " TEXT,"
            + KEY_AVG_ANGLE_BIAS + " TEXT," + KEY_AVG_CAL_ANGLE_BIAS + " TEXT" + ")";
    /**
     * The VIN as primary key, together with CONFLICT_REPLACE in createResaleValueEntry, keeps at
     * most one resale row per non-null VIN.
     */
    private static final String CREATE_TABLE_RESALE_VALUE = "CREATE TABLE " + TABLE_RESALE_VALUE
            + "(" + KEY_VIN + " TEXT PRIMARY KEY," + KEY_RESALE_VALUE_BELOW + " INTEGER,"
            + KEY_RESALE_VALUE_AVERAGE + " INTEGER," + KEY_RESALE_VALUE_PERIOD + " TEXT,"
            + KEY_RESALE_VALUE_TRADE + " INTEGER," + KEY_RESALE_VALUE_RETAIL + " INTEGER,"
            + KEY_RESALE_VALUE_ABOVE + " INTEGER" + ")";
    /**
     * Shared instance. Being volatile lets the double-checked lock in getInstance hand a fully
     * built helper to other threads.
     */
    private static volatile DrivesDBHelper databaseHelper = null;
    private Context mContext;
    /**
     * Driver table columns. is_primary_driver holds 0 for the primary driver and 1 for every other
     * driver.
     */
    private static final String TABLE_DRIVER = "TABLE_DRIVER_INFORMATION";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_IS_PRIMARY_DRIVER = "is_primary_driver";
    private static final String KEY_PROFILE_IMAGE = "key_profile_image";
    /**
     * Car table column names. Several of them, from server_id through image_url, are also added by
     * the version 6 upgrade step.
     */
    private static final String TABLE_CAR = "TABLE_CAR_INFORMATION";
    private static final String KEY_CAR_ID = "car_id";
    private static final String KEY_YEAR = "year";
    private static final String KEY_MODEL = "model";
    private static final String KEY_MAKE = "make";
    private static final String KEY_TRIM = "trim";
    private static final String KEY_CITY = "city";
    private static final String KEY_HIGHWAY = "highway";
    private static final String KEY_MILEAGE = "mileage";
    private static final String KEY_FUEL_TYPE = "fuel_type";
    /**
     * Holds whatever text Car.getPrimaryDriver returns, stored as-is.
     */
    private static final String KEY_PRIMARY_DRIVER = "car_primary_driver";
    /**
     * Stores the boolean as 1 or 0. The reader treats only 1 as true.
     */
    private static final String KEY_SERVER_DATA = "is_server_data";
    private static final String KEY_SERVER_ID = "server_id";
    private static final String KEY_CURRENT_METERS = "current_meters";
    private static final String KEY_NAME = "name";
    private static final String KEY_STYLE = "style";
    private static final String KEY_SUBMODEL = "submodel";
    private static final String KEY_MANUFACTURER_CODE = "manufacturer_code";
    private static final String KEY_MARKET = "market";
    private static final String KEY_VEHICLE_SIZE = "vehicle_size";
    private static final String KEY_VEHICLE_TYPE = "vehicle_type";
    private static final String KEY_ENGINE = "engine";
    private static final String KEY_TRANSMISSION = "transmission";
    private static final String KEY_COLOR = "color";
    private static final String KEY_STEERING_WHEEL = "steering_wheel";
    private static final String KEY_LAST_REFRESH = "last_refresh";
    private static final String KEY_INFO_SOURCE = "info_source";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_USER_IMAGE_URL = "user_image_url";
    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_CAR_IMAGE = "key_car_image";
    /**
     * Added by the version 5 upgrade, so rows created before it hold NULL here.
     */
    private static final String KEY_TEMPORARY_VEHICLE_UUID = "key_temporary_vehicle_uuid";
    /**
     * Link table between drivers and cars, using an autoincrement key, an email and a car_id.
     */
    private static final String TABLE_CAR_DRIVER_RELATION = "TABLE_CAR_DRIVER_RELATION";
    private static final String KEY_CAR_DRIVER_ID = "car_driver_id";
    /**
     * Email is the primary key, so inserting an email that is already present fails, and db.insert
     * reports that as -1. The image column is a BLOB, but an empty string is written when a driver
     * has no image.
     */
    private static final String CREATE_TABLE_DRIVER = "CREATE TABLE " + TABLE_DRIVER
            + "(" + KEY_EMAIL + " TEXT PRIMARY KEY," + KEY_IS_PRIMARY_DRIVER + " INTEGER, "
            + KEY_FIRST_NAME + " TEXT," + KEY_LAST_NAME + " TEXT," + KEY_PROFILE_IMAGE + " BLOB" + ")";
    /**
     * car_id is INTEGER PRIMARY KEY, so SQLite assigns it on insert when the values leave it out.
     * vin and server_id are UNIQUE: a second car with the same non-null value fails to insert,
     * while many rows may hold NULL.
     */
    private static final String CREATE_TABLE_CAR = "CREATE TABLE " + TABLE_CAR
            + "(" + KEY_CAR_ID + " INTEGER PRIMARY KEY," + KEY_VIN + " TEXT UNIQUE,"
            + KEY_YEAR + " TEXT," + KEY_MODEL + " TEXT," + KEY_MAKE + " TEXT," + KEY_TRIM + " TEXT,"
            + KEY_CITY + " TEXT," + KEY_HIGHWAY + " TEXT," + KEY_MILEAGE + " TEXT," + KEY_FUEL_TYPE + " TEXT,"
            + KEY_PRIMARY_DRIVER + " TEXT," + KEY_SERVER_DATA + " INTEGER," + KEY_SERVER_ID + " INTEGER UNIQUE,"
            + KEY_CURRENT_METERS + " INTEGER," + KEY_NAME + " TEXT," + KEY_STYLE + " TEXT,"
            + KEY_SUBMODEL + " TEXT," + KEY_MANUFACTURER_CODE + " TEXT," + KEY_MARKET + " TEXT,"
            + KEY_VEHICLE_SIZE + " TEXT," + KEY_VEHICLE_TYPE + " TEXT," + KEY_ENGINE + " TEXT,"
            + KEY_TRANSMISSION + " TEXT," + KEY_COLOR + " TEXT," + KEY_STEERING_WHEEL + " TEXT,"
            + KEY_LAST_REFRESH + " TEXT," + KEY_INFO_SOURCE + " TEXT," + KEY_NICKNAME + " TEXT,"
            + KEY_USER_IMAGE_URL + " TEXT," + KEY_IMAGE_URL + " TEXT," + KEY_CAR_IMAGE + " BLOB,"
            + KEY_TEMPORARY_VEHICLE_UUID + " TEXT" + ")";
    /**
     * Each row ties one driver email to one car_id, and the foreign key clauses point at the
     * driver and car tables.
     */
    private static final String CREATE_TABLE_CAR_DRIVER_RELATION = "CREATE TABLE " + TABLE_CAR_DRIVER_RELATION
            + "(" + KEY_CAR_DRIVER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_EMAIL + " TEXT,"
            + KEY_CAR_ID + " INTEGER, FOREIGN KEY(" + KEY_EMAIL + ") REFERENCES " + TABLE_DRIVER
            + "(" + KEY_EMAIL + ") FOREIGN KEY(" + KEY_CAR_ID + ") REFERENCES " + TABLE_CAR
            + "(" + KEY_CAR_ID + "))";
    /**
     * Private, so every caller has to go through getInstance and share a single helper and
     * connection.
     */
    private DrivesDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }
    /**
     * Double-checked locking. The outer unsynchronised check serves the common case. The inner
     * check stops two racing threads from each building a helper. Only the context from the very
     * first call is kept, and contexts passed later are ignored.
     */
    public static DrivesDBHelper getInstance(Context context) {
        if (databaseHelper == null) {
            synchronized (DrivesDBHelper.class) {
                if (databaseHelper == null) {
                    databaseHelper = new DrivesDBHelper(context);
                }
            }
        }
        return databaseHelper;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. It builds the newest schema
        // directly, and SQLiteOpenHelper does not call onUpgrade for such a fresh install.
        db.execSQL(CREATE_TABLE_DRIVES_INFO);
        db.execSQL(CREATE_TABLE_DRIVE_TILE);
        db.execSQL(CREATE_TABLE_OWNERSHIP_COST);
        db.execSQL(CREATE_TABLE_RESALE_VALUE);
        db.execSQL(CREATE_TABLE_DRIVER);
        db.execSQL(CREATE_TABLE_CAR);
        db.execSQL(CREATE_TABLE_CAR_DRIVER_RELATION);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step is guarded by a version range rather than an exact match. A jump from 1 to 5
        // therefore runs the steps for 2, 3, 4 and 5 in order, while a device at version 3 moving
        // to 5 runs only the last two.
        if (oldVersion <= 1 && newVersion >= 2) {
            db.execSQL("ALTER TABLE " + TABLE_DRIVES + " ADD " + KEY_HARD_DRIVE + " INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_DRIVES + " ADD " + KEY_ROAD_SHOCK + " INTEGER");
        }
        if (oldVersion <= 2 && newVersion >= 3) {
            db.execSQL("ALTER TABLE " + TABLE_DRIVE_TILE + " ADD " + KEY_AVG_ANGLE_BIAS
                + " TEXT");
        }
        if (oldVersion <= 3 && newVersion >= 4) {
            db.execSQL("ALTER TABLE " + TABLE_DRIVE_TILE + " ADD " + KEY_AVG_CAL_ANGLE_BIAS
                    + " TEXT");
        }
        if (oldVersion <= 4 && newVersion >= 5) {
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_TEMPORARY_VEHICLE_UUID + " TEXT");
        }
        // This step applies only when the target version is 6 or higher. It renames the old type
        // column to fuel_type and then adds the server id and the descriptive car columns one by
        // one.
        if (oldVersion <= 5 && newVersion >= 6) {
            db.execSQL("ALTER TABLE " + TABLE_CAR + " RENAME COLUMN type TO "
                    + KEY_FUEL_TYPE);
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_SERVER_ID + " INTEGER UNIQUE");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_CURRENT_METERS + " INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_NAME + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_STYLE + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_SUBMODEL + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_MANUFACTURER_CODE + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_MARKET + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_VEHICLE_SIZE + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_VEHICLE_TYPE + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_ENGINE + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_TRANSMISSION + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_COLOR + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_STEERING_WHEEL + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_LAST_REFRESH + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_INFO_SOURCE + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_NICKNAME + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_USER_IMAGE_URL + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_CAR + " ADD "
                    + KEY_IMAGE_URL + " TEXT");
        }
    }
    /**
     * Save one drive location point to local db, attached to the next drive id
     */
    public long createDriveInfo(Location location, float distance, int hardDrive, int roadShock) {
        // Makes one extra query through getLastDriveId to find the open drive number. For example,
        // if tiles exist for drives 1 to 3, this point is stored under drive 4. With no tiles at
        // all it goes under drive 1.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DRIVE_ID, getLastDriveId() + 1);
        // Double.toString keeps full precision, and getLastDriveLocation parses the values back
        // with Double.parseDouble.
        values.put(KEY_LATITUDE, Double.toString((location.getLatitude())));
        values.put(KEY_LONGITUDE, Double.toString(location.getLongitude()));
        // The time stamp is the clock at insert, not the Location's own time. getStartTimeOfDrive
        // and getEndTimeOfDrive later read these strings to give the tile its times.
        values.put(KEY_CURRENT_TIME, Long.toString(System.currentTimeMillis()));
        // The float goes into a TEXT column and is stored as its text form.
        // getTotalDistanceOfDrive parses and sums these values.
        values.put(KEY_DISTANCE, distance);
        values.put(KEY_HARD_DRIVE, hardDrive);
        values.put(KEY_ROAD_SHOCK, roadShock);
        // insert row
        return db.insert(TABLE_DRIVES, null, values);
    }
    /**
     * Save a drive tile summarizing the points of the next drive id
     */
    public long createDriveTile(String uncalAvgAngleBias, String calAvgAngleBias) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Must be called after the drive's points are written, because it uses the same
        // last-id-plus-one number and reads start, end and distance from those points. Once this
        // row exists, getLastDriveId moves forward by one, so later points begin the next drive. A
        // drive with no points gets the current time for both ends and distance 0.
        int drive_id = getLastDriveId() + 1;
        values.put(KEY_DRIVE_ID, drive_id);
        values.put(KEY_START_TIME, getStartTimeOfDrive(drive_id));
        values.put(KEY_END_TIME, getEndTimeOfDrive(drive_id));
        values.put(KEY_DISTANCE, getTotalDistanceOfDrive(drive_id));
        values.put(KEY_AVG_ANGLE_BIAS, uncalAvgAngleBias);
        values.put(KEY_AVG_CAL_ANGLE_BIAS, calAvgAngleBias);
        // insert row
        return db.insert(TABLE_DRIVE_TILE, null, values);
    }
    /**
     * Get collection of all DriveInfo objects for the given drive id
     */
    public ArrayList<DriveInfo> getDriveInfo(int driveId) {
        Log.d(TAG, "getDriveInfo()");
        ArrayList<DriveInfo> driveInfoList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_DRIVES + " WHERE " + KEY_DRIVE_ID + " = " + driveId;
        Log.e(TAG, selectQuery);
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            // An unknown drive id and a failed query both give an empty list, never null.
            c = db.rawQuery(selectQuery, null);
            // looping all rows
            if (c != null && c.moveToFirst()) {
                do {
                    Log.d(TAG, "Drive Information available.");
                    // Arguments follow the column order id, drive id, latitude, longitude, time,
                    // distance, hard drive, road shock. The text fields are handed over unparsed.
                    DriveInfo driveInfo = new DriveInfo(c.getInt(c.getColumnIndex(KEY_ID)),
                            c.getInt(c.getColumnIndex(KEY_DRIVE_ID)),
                            c.getString(c.getColumnIndex(KEY_LATITUDE)),
                            c.getString(c.getColumnIndex(KEY_LONGITUDE)),
                            c.getString(c.getColumnIndex(KEY_CURRENT_TIME)),
                            c.getString(c.getColumnIndex(KEY_DISTANCE)),
                            c.getInt(c.getColumnIndex(KEY_HARD_DRIVE)),
                            c.getInt(c.getColumnIndex(KEY_ROAD_SHOCK)));
                    // adding to list
                    driveInfoList.add(driveInfo);

                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        Log.d(TAG, "drive collection's size was " + ((driveInfoList != null) ? driveInfoList.size() : 0));
        return driveInfoList;
    }
    /**
     * Returns one DriveTile per tile row, which means one per closed drive. An empty table or a
     * query error gives an empty list.
     */
    public ArrayList<DriveTile> getAllDrives() {
        Log.d(TAG, "getAllDrives()");
        ArrayList<DriveTile> driveTileList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_DRIVE_TILE;
        Log.e(TAG, selectQuery);
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
            if (c != null && c.moveToFirst()) {
                do {
                    Log.d(TAG, "Drive tile Information available.");
                    DriveTile driveTile = new DriveTile(c.getInt(c.getColumnIndex(KEY_ID)),
                            c.getInt(c.getColumnIndex(KEY_DRIVE_ID)),
                            c.getString(c.getColumnIndex(KEY_START_TIME)),
                            c.getString(c.getColumnIndex(KEY_END_TIME)),
                            c.getString(c.getColumnIndex(KEY_DISTANCE)),
                            c.getString(c.getColumnIndex(KEY_AVG_ANGLE_BIAS)),
                            c.getString(c.getColumnIndex(KEY_AVG_CAL_ANGLE_BIAS)));
                    // adding to list
                    driveTileList.add(driveTile);

                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        Log.d(TAG, "drives collection's size was " + ((driveTileList != null) ? driveTileList.size() : 0));
        return driveTileList;
    }
    /**
     * Get DriveTile object for given drive id
     */
    public DriveTile getDriveTileInfo(int driveId) {
        // Walks every matching row and keeps the last one, so if several tiles share a drive id
        // the final cursor row wins. Returns null when none match or the query fails.
        Log.d("TAG", "getDriveTileInfo()");
        DriveTile driveTile = null;
        String selectQuery = "SELECT * FROM " + TABLE_DRIVE_TILE + " WHERE " + KEY_DRIVE_ID + " = " + driveId;
        Log.e(TAG, selectQuery);
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
            if (c != null && c.moveToFirst()) {
                do {
                    Log.d(TAG, "Drive tile Information available.");
                    driveTile = new DriveTile(c.getInt(c.getColumnIndex(KEY_ID)),
                            c.getInt(c.getColumnIndex(KEY_DRIVE_ID)),
                            c.getString(c.getColumnIndex(KEY_START_TIME)),
                            c.getString(c.getColumnIndex(KEY_END_TIME)),
                            c.getString(c.getColumnIndex(KEY_DISTANCE)),
                            c.getString(c.getColumnIndex(KEY_AVG_ANGLE_BIAS)),
                            c.getString(c.getColumnIndex(KEY_AVG_CAL_ANGLE_BIAS)));
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return driveTile;
    }

    /**
     * Reads every tile and takes drive_id from the last cursor row. Returns 0 when there are no
     * tiles or the query fails. Because the create methods add one, numbering starts at 1 and
     * starts at 1 again after deleteAllDrives.
     */
    public int getLastDriveId() {
        Log.d(TAG, "getLastDriveId()");
        String selectQuery = "SELECT * FROM " + TABLE_DRIVE_TILE;
        Cursor c = null;
        SQLiteDatabase db = null;
        int drive_id = 0;
        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
            if (c != null && c.moveToLast()) {
                drive_id = c.getInt(c.getColumnIndex(KEY_DRIVE_ID));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return drive_id;
    }

    /**
     * Returns the first point row's time stamp. When the drive has no points it returns the
     * current time instead, so createDriveTile never stores a null start.
     */
    private String getStartTimeOfDrive(int drive_id) {
        Log.d(TAG, "getStartTimeOfDrive()");
        String selectQuery = "SELECT * FROM " + TABLE_DRIVES + " WHERE " + KEY_DRIVE_ID + " = " + drive_id;
        Cursor c = null;
        SQLiteDatabase db = null;
        String time_of_drive = Long.toString(System.currentTimeMillis());
        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
            if (c != null && c.moveToFirst()) {
                time_of_drive = c.getString(c.getColumnIndex(KEY_CURRENT_TIME));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return time_of_drive;
    }

    /**
     * Same query as getStartTimeOfDrive, but it reads the last cursor row and so gets the latest
     * point's time. With a single point, start and end are equal, and with none both fall back to
     * the clock.
     */
    private String getEndTimeOfDrive(int drive_id) {
        Log.d(TAG, "getEndTimeOfDrive()");
        String selectQuery = "SELECT * FROM " + TABLE_DRIVES + " WHERE " + KEY_DRIVE_ID + " = " + drive_id;
        Cursor c = null;
        SQLiteDatabase db = null;
        String time_of_drive = Long.toString(System.currentTimeMillis());
        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
            if (c != null && c.moveToLast()) {
                time_of_drive = c.getString(c.getColumnIndex(KEY_CURRENT_TIME));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return time_of_drive;
    }
    /**
     * Calculates and return total distance
     */
    public float getTotalDistanceOfDrive(int drive_id) {
        Log.d(TAG, "getTotalDistanceOfDrive()");
        String selectQuery = "SELECT * FROM " + TABLE_DRIVES + " WHERE " + KEY_DRIVE_ID + " = " + drive_id;
        Log.e(TAG, selectQuery);
        Cursor c = null;
        SQLiteDatabase db = null;
        float distance = 0;
        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
            // looping all rows
            if (c != null && c.moveToFirst()) {
                do {
                    distance += Float.parseFloat(c.getString(c.getColumnIndex(KEY_DISTANCE)));
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return distance;
    }

    /**
     * Selects only the two coordinate columns and reads the last row. With no rows, or on an
     * error, the returned Location keeps latitude and longitude at 0. The provider string is only
     * a label.
     */
    public Location getLastDriveLocation(int drive_id) {
        Log.d(TAG, "getLastDriveLocation()");
        String selectQuery = "SELECT " + KEY_LATITUDE + "," + KEY_LONGITUDE + " FROM "
                + TABLE_DRIVES + " WHERE " + KEY_DRIVE_ID + " = " + drive_id;
        Log.e(TAG, selectQuery);
        Cursor c = null;
        SQLiteDatabase db = null;
        Location locationA = new Location("point A");
        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
            if (c != null && c.moveToLast()) {
                locationA.setLatitude(Double.parseDouble(c.getString(c.getColumnIndex(KEY_LATITUDE))));
                locationA.setLongitude(Double.parseDouble(c.getString(c.getColumnIndex(KEY_LONGITUDE))));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return locationA;
    }
    /**
     * Delete drive info as per the give drive id
     */
    public void deleteDrive(int driveID) {
        // Removes only the point rows of the drive and leaves its tile row. getAllDrives therefore
        // still lists the drive, and getLastDriveId is unchanged. Errors are logged and the method
        // returns normally.
        Log.d(TAG, "deleteDrive()");
        SQLiteDatabase db = this.getWritableDatabase();
        int row = -1;
        try {
            row = db.delete(TABLE_DRIVES, KEY_DRIVE_ID + " = " + driveID, null);
            Log.d(TAG, "Deleted Row=>" + row);
        } catch (Exception e) {
            Log.e(TAG, "Error in deleting drive entry", e);
        }
    }
    /**
     * Clears points first, then tiles, as two separate statements. Once no tiles remain,
     * getLastDriveId returns 0 and the next recorded drive is numbered 1 again.
     */
    public void deleteAllDrives() {
        Log.d(TAG, "deleteAllDrives()");
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL("DELETE FROM " + TABLE_DRIVES);
            db.execSQL("DELETE FROM " + TABLE_DRIVE_TILE);
        } catch (Exception e) {
            Log.e(TAG, "Error in deleting drive info", e);
        }
    }
    /**
     * Builds a placeholder with a null VIN, zero mileage and totals, and five identical zero-cost
     * year maps, then stores it through createOwnershipEntry.
     */
    public void createDefaultOwnershipEntry() {
        Log.d(TAG, "createDefaultOwnershipEntry()");
        OwnershipCost ownershipCost = new OwnershipCost(DEFUALT_VIN);
        ownershipCost.setMileageYear(DEFAULT_MILEAGE_YEAR);
        ownershipCost.setMileageStart(DEFAULT_MILEAGE_START);
        ownershipCost.setVehicleName(DEFUALT_VEHICLE_NAME);
        ownershipCost.setTotalCost(DEFAULT_TOTAL_COST_SUM);
        List<LinkedHashMap<CFOwnershipCost, Integer>> listOwnerShipConst = new ArrayList<>();
        // Five passes match the five year column groups, because createOwnershipEntry reads list
        // indexes 0 to 4 directly.
        for (int i = 0; i < 5; i++) {
            LinkedHashMap<CFOwnershipCost, Integer> yearCost = new LinkedHashMap<>();
            yearCost.put(CFOwnershipCost.DEPRECIATION_COST, DEFAULT_DEPRECATION_COST);
            yearCost.put(CFOwnershipCost.FEES_COST, DEFAULT_FEES_COST);
            yearCost.put(CFOwnershipCost.FUEL_COST, DEFAULT_FUEL_COST);
            yearCost.put(CFOwnershipCost.INSURANCE_COST, DEFAULT_INSURANCE_COST);
            yearCost.put(CFOwnershipCost.MAINTENANCE_COST, DEFAULT_MAINTENANCE_COST);
            yearCost.put(CFOwnershipCost.REPAIRS_COST, DEFAULT_REPAIRS_COST);
            yearCost.put(CFOwnershipCost.TOTAL_COST, DEFAULT_TOTAL_COST);
            listOwnerShipConst.add(yearCost);
        }
        ownershipCost.setOwnerShipCost(listOwnerShipConst);
        createOwnershipEntry(ownershipCost);
    }
    /**
     * Stores all-zero resale figures and a null period under the null default VIN, using
     * createResaleValueEntry.
     */
    public void createDefaultResaleEntry() {
        Log.d(TAG, "createDefaultResaleEntry()");
        // The argument order is average, above, below, trade, retail, period, the same order
        // getResaleValueOf uses when it rebuilds a row.
        ResaleValue resaleValueDefault = new ResaleValue(DEFAULT_RESALE_VALUE_AVG, DEFAULT_RESALE_VALUE_ABOVE, DEFAULT_RESALE_VALUE_BELOW, DEFAULT_RESALE_VALUE_TRADE, DEFAULT_RESALE_VALUE_RETAIL, DEFAULT_RESALE_VALUE_PERIOD);
        createResaleValueEntry(DEFUALT_VIN, resaleValueDefault);
    }
    /**
     * Flattens the yearly maps into one wide row: index 0 fills the _1 columns and so on up to
     * index 4 for the _5 columns. A null or empty list returns -1 before anything is written.
     * Otherwise the list must hold at least five entries, because indexes 0 to 4 are read
     * directly.
     */
    public long createOwnershipEntry(OwnershipCost ownershipCost) {
        Log.d(TAG, "createOwnershipEntry()");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        List<LinkedHashMap<CFOwnershipCost, Integer>> ownershipCostList = ownershipCost.getOwnerShipCost();

        if (ownershipCostList == null || ownershipCostList.size() == 0) {
            Log.d(TAG, "Invalid Ownership cost list");
            return -1;
        }
        LinkedHashMap<CFOwnershipCost, Integer> firstYearCost = ownershipCostList.get(0);
        LinkedHashMap<CFOwnershipCost, Integer> secondYearCost = ownershipCostList.get(1);
        LinkedHashMap<CFOwnershipCost, Integer> thirdYearCost = ownershipCostList.get(2);
        LinkedHashMap<CFOwnershipCost, Integer> fourthYearCost = ownershipCostList.get(3);
        LinkedHashMap<CFOwnershipCost, Integer> fifthYearCost = ownershipCostList.get(4);
        // The VIN is the primary key and the insert uses CONFLICT_REPLACE. Saving again for a
        // known VIN therefore replaces the whole row rather than merging columns. The result is
        // the new row id, or -1 if the write fails.
        values.put(KEY_VIN, ownershipCost.getVin());
        values.put(KEY_MILEAGE_YEAR, ownershipCost.getMileageYear());
        values.put(KEY_MILEAGE_START, ownershipCost.getMileageStart());
        values.put(KEY_VEHICLE_NAME, ownershipCost.getVehicleName());
        values.put(KEY_TOTAL_COST, ownershipCost.getTotalCost());
        // A null year map skips its seven columns, which then stay NULL and read back as 0 in
        // getOwnershipCostOf. A cost kind missing from a map puts a null Integer, with the same
        // result for that one column.
        if (firstYearCost != null) {                                                                        // First Year
            values.put(KEY_DEPRECATION_COST_1, firstYearCost.get(CFOwnershipCost.DEPRECIATION_COST));
            values.put(KEY_FEES_COST_1, firstYearCost.get(CFOwnershipCost.FEES_COST));
            values.put(KEY_FUEL_COST_1, firstYearCost.get(CFOwnershipCost.FUEL_COST));
            values.put(KEY_INSURANCE_COST_1, firstYearCost.get(CFOwnershipCost.INSURANCE_COST));
            values.put(KEY_MAINTENANCE_COST_1, firstYearCost.get(CFOwnershipCost.MAINTENANCE_COST));
            values.put(KEY_REPAIRS_COST_1, firstYearCost.get(CFOwnershipCost.REPAIRS_COST));
            values.put(KEY_TOTAL_COST_1, firstYearCost.get(CFOwnershipCost.TOTAL_COST));
        }
        if (secondYearCost != null) {                                                                       // Second Year
            values.put(KEY_DEPRECATION_COST_2, secondYearCost.get(CFOwnershipCost.DEPRECIATION_COST));
            values.put(KEY_FEES_COST_2, secondYearCost.get(CFOwnershipCost.FEES_COST));
            values.put(KEY_FUEL_COST_2, secondYearCost.get(CFOwnershipCost.FUEL_COST));
            values.put(KEY_INSURANCE_COST_2, secondYearCost.get(CFOwnershipCost.INSURANCE_COST));
            values.put(KEY_MAINTENANCE_COST_2, secondYearCost.get(CFOwnershipCost.MAINTENANCE_COST));
            values.put(KEY_REPAIRS_COST_2, secondYearCost.get(CFOwnershipCost.REPAIRS_COST));
            values.put(KEY_TOTAL_COST_2, secondYearCost.get(CFOwnershipCost.TOTAL_COST));
        }
        if (thirdYearCost != null) {                                                                        // Third Year
            values.put(KEY_DEPRECATION_COST_3, thirdYearCost.get(CFOwnershipCost.DEPRECIATION_COST));
            values.put(KEY_FEES_COST_3, thirdYearCost.get(CFOwnershipCost.FEES_COST));
            values.put(KEY_FUEL_COST_3, thirdYearCost.get(CFOwnershipCost.FUEL_COST));
            values.put(KEY_INSURANCE_COST_3, thirdYearCost.get(CFOwnershipCost.INSURANCE_COST));
            values.put(KEY_MAINTENANCE_COST_3, thirdYearCost.get(CFOwnershipCost.MAINTENANCE_COST));
            values.put(KEY_REPAIRS_COST_3, thirdYearCost.get(CFOwnershipCost.REPAIRS_COST));
            values.put(KEY_TOTAL_COST_3, thirdYearCost.get(CFOwnershipCost.TOTAL_COST));
        }
        if (fourthYearCost != null) {                                                                       // Fourth Year
            values.put(KEY_DEPRECATION_COST_4, fourthYearCost.get(CFOwnershipCost.DEPRECIATION_COST));
            values.put(KEY_FEES_COST_4, fourthYearCost.get(CFOwnershipCost.FEES_COST));
            values.put(KEY_FUEL_COST_4, fourthYearCost.get(CFOwnershipCost.FUEL_COST));
            values.put(KEY_INSURANCE_COST_4, fourthYearCost.get(CFOwnershipCost.INSURANCE_COST));
            values.put(KEY_MAINTENANCE_COST_4, fourthYearCost.get(CFOwnershipCost.MAINTENANCE_COST));
            values.put(KEY_REPAIRS_COST_4, fourthYearCost.get(CFOwnershipCost.REPAIRS_COST));
            values.put(KEY_TOTAL_COST_4, fourthYearCost.get(CFOwnershipCost.TOTAL_COST));
        }
        if (fifthYearCost != null) {                                                                        // Fifth Year
            values.put(KEY_DEPRECATION_COST_5, fifthYearCost.get(CFOwnershipCost.DEPRECIATION_COST));
            values.put(KEY_FEES_COST_5, fifthYearCost.get(CFOwnershipCost.FEES_COST));
            values.put(KEY_FUEL_COST_5, fifthYearCost.get(CFOwnershipCost.FUEL_COST));
            values.put(KEY_INSURANCE_COST_5, fifthYearCost.get(CFOwnershipCost.INSURANCE_COST));
            values.put(KEY_MAINTENANCE_COST_5, fifthYearCost.get(CFOwnershipCost.MAINTENANCE_COST));
            values.put(KEY_REPAIRS_COST_5, fifthYearCost.get(CFOwnershipCost.REPAIRS_COST));
            values.put(KEY_TOTAL_COST_5, fifthYearCost.get(CFOwnershipCost.TOTAL_COST));
        }

        // insert row
        return db.insertWithOnConflict(TABLE_OWNERSHIP_COST, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * Always returns an object. With a matching row it is filled from that row. Otherwise only the
     * given vin is set, and every other field keeps what the OwnershipCost constructor gives it.
     * The VIN is bound as a query argument rather than concatenated into the SQL.
     */
    public OwnershipCost getOwnershipCostOf(String vin) {
        Log.d(TAG, "getOwnershipCostOf()");
        OwnershipCost ownershipCost = new OwnershipCost(vin);
        String selectQuery = "SELECT * FROM " + TABLE_OWNERSHIP_COST + " WHERE " + KEY_VIN + " = ?";
        Log.e(TAG, selectQuery);
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, new String[]{vin});
            if (c != null && c.moveToFirst()) {
                // Cursor.getInt returns 0 for NULL columns, so costs that were never written come
                // back as 0.
                ownershipCost.setVin(c.getString(c.getColumnIndex(KEY_VIN)));
                ownershipCost.setVehicleName(c.getString(c.getColumnIndex(KEY_VEHICLE_NAME)));
                ownershipCost.setMileageYear(c.getInt(c.getColumnIndex(KEY_MILEAGE_YEAR)));
                ownershipCost.setMileageStart(c.getInt(c.getColumnIndex(KEY_MILEAGE_START)));
                ownershipCost.setTotalCost(c.getInt(c.getColumnIndex(KEY_TOTAL_COST)));                 // Get Sum total cost
                // Each year map is rebuilt in the same key order that createDefaultOwnershipEntry
                // uses, since LinkedHashMap iterates in insertion order.
                LinkedHashMap<CFOwnershipCost, Integer> firstYearCost = new LinkedHashMap<>();
                firstYearCost.put(CFOwnershipCost.DEPRECIATION_COST, c.getInt(c.getColumnIndex(KEY_DEPRECATION_COST_1)));
                firstYearCost.put(CFOwnershipCost.FEES_COST, c.getInt(c.getColumnIndex(KEY_FEES_COST_1)));
                firstYearCost.put(CFOwnershipCost.FUEL_COST, c.getInt(c.getColumnIndex(KEY_FUEL_COST_1)));
                firstYearCost.put(CFOwnershipCost.INSURANCE_COST, c.getInt(c.getColumnIndex(KEY_INSURANCE_COST_1)));
                firstYearCost.put(CFOwnershipCost.MAINTENANCE_COST, c.getInt(c.getColumnIndex(KEY_MAINTENANCE_COST_1)));
                firstYearCost.put(CFOwnershipCost.REPAIRS_COST, c.getInt(c.getColumnIndex(KEY_REPAIRS_COST_1)));
                firstYearCost.put(CFOwnershipCost.TOTAL_COST, c.getInt(c.getColumnIndex(KEY_TOTAL_COST_1)));
                LinkedHashMap<CFOwnershipCost, Integer> secondYearCost = new LinkedHashMap<>();
                secondYearCost.put(CFOwnershipCost.DEPRECIATION_COST, c.getInt(c.getColumnIndex(KEY_DEPRECATION_COST_2)));
                secondYearCost.put(CFOwnershipCost.FEES_COST, c.getInt(c.getColumnIndex(KEY_FEES_COST_2)));
                secondYearCost.put(CFOwnershipCost.FUEL_COST, c.getInt(c.getColumnIndex(KEY_FUEL_COST_2)));
                secondYearCost.put(CFOwnershipCost.INSURANCE_COST, c.getInt(c.getColumnIndex(KEY_INSURANCE_COST_2)));
                secondYearCost.put(CFOwnershipCost.MAINTENANCE_COST, c.getInt(c.getColumnIndex(KEY_MAINTENANCE_COST_2)));
                secondYearCost.put(CFOwnershipCost.REPAIRS_COST, c.getInt(c.getColumnIndex(KEY_REPAIRS_COST_2)));
                secondYearCost.put(CFOwnershipCost.TOTAL_COST, c.getInt(c.getColumnIndex(KEY_TOTAL_COST_2)));
                LinkedHashMap<CFOwnershipCost, Integer> thirdYearCost = new LinkedHashMap<>();
                thirdYearCost.put(CFOwnershipCost.DEPRECIATION_COST, c.getInt(c.getColumnIndex(KEY_DEPRECATION_COST_3)));
                thirdYearCost.put(CFOwnershipCost.FEES_COST, c.getInt(c.getColumnIndex(KEY_FEES_COST_3)));
                thirdYearCost.put(CFOwnershipCost.FUEL_COST, c.getInt(c.getColumnIndex(KEY_FUEL_COST_3)));
                thirdYearCost.put(CFOwnershipCost.INSURANCE_COST, c.getInt(c.getColumnIndex(KEY_INSURANCE_COST_3)));
                thirdYearCost.put(CFOwnershipCost.MAINTENANCE_COST, c.getInt(c.getColumnIndex(KEY_MAINTENANCE_COST_3)));
                thirdYearCost.put(CFOwnershipCost.REPAIRS_COST, c.getInt(c.getColumnIndex(KEY_REPAIRS_COST_3)));
                thirdYearCost.put(CFOwnershipCost.TOTAL_COST, c.getInt(c.getColumnIndex(KEY_TOTAL_COST_3)));
                LinkedHashMap<CFOwnershipCost, Integer> fourthYearCost = new LinkedHashMap<>();
                fourthYearCost.put(CFOwnershipCost.DEPRECIATION_COST, c.getInt(c.getColumnIndex(KEY_DEPRECATION_COST_4)));
                fourthYearCost.put(CFOwnershipCost.FEES_COST, c.getInt(c.getColumnIndex(KEY_FEES_COST_4)));
                fourthYearCost.put(CFOwnershipCost.FUEL_COST, c.getInt(c.getColumnIndex(KEY_FUEL_COST_4)));
                fourthYearCost.put(CFOwnershipCost.INSURANCE_COST, c.getInt(c.getColumnIndex(KEY_INSURANCE_COST_4)));
                fourthYearCost.put(CFOwnershipCost.MAINTENANCE_COST, c.getInt(c.getColumnIndex(KEY_MAINTENANCE_COST_4)));
                fourthYearCost.put(CFOwnershipCost.REPAIRS_COST, c.getInt(c.getColumnIndex(KEY_REPAIRS_COST_4)));
                fourthYearCost.put(CFOwnershipCost.TOTAL_COST, c.getInt(c.getColumnIndex(KEY_TOTAL_COST_4)));
                LinkedHashMap<CFOwnershipCost, Integer> fifthYearCost = new LinkedHashMap<>();
                fifthYearCost.put(CFOwnershipCost.DEPRECIATION_COST, c.getInt(c.getColumnIndex(KEY_DEPRECATION_COST_5)));
                fifthYearCost.put(CFOwnershipCost.FEES_COST, c.getInt(c.getColumnIndex(KEY_FEES_COST_5)));
                fifthYearCost.put(CFOwnershipCost.FUEL_COST, c.getInt(c.getColumnIndex(KEY_FUEL_COST_5)));
                fifthYearCost.put(CFOwnershipCost.INSURANCE_COST, c.getInt(c.getColumnIndex(KEY_INSURANCE_COST_5)));
                fifthYearCost.put(CFOwnershipCost.MAINTENANCE_COST, c.getInt(c.getColumnIndex(KEY_MAINTENANCE_COST_5)));
                fifthYearCost.put(CFOwnershipCost.REPAIRS_COST, c.getInt(c.getColumnIndex(KEY_REPAIRS_COST_5)));
                fifthYearCost.put(CFOwnershipCost.TOTAL_COST, c.getInt(c.getColumnIndex(KEY_TOTAL_COST_5)));
                // List position equals year: index 0 holds the _1 columns and index 4 the _5
                // columns, the same mapping createOwnershipEntry uses when saving.
                List<LinkedHashMap<CFOwnershipCost, Integer>> ownershipCostList = new ArrayList<>();
                ownershipCostList.add(firstYearCost);
                ownershipCostList.add(secondYearCost);
                ownershipCostList.add(thirdYearCost);
                ownershipCostList.add(fourthYearCost);
                ownershipCostList.add(fifthYearCost);
                ownershipCost.setOwnerShipCost(ownershipCostList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ownershipCost;
    }
    /**
     * Keeps one row per VIN: CONFLICT_REPLACE makes a second save for the same VIN overwrite the
     * first. resaleValue must be non-null, since every column is read from it. Returns the row id
     * or -1.
     */
    public long createResaleValueEntry(String vin, ResaleValue resaleValue) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_VIN, vin);
        values.put(KEY_RESALE_VALUE_ABOVE, resaleValue.getAbove());
        values.put(KEY_RESALE_VALUE_AVERAGE, resaleValue.getAverage());
        values.put(KEY_RESALE_VALUE_BELOW, resaleValue.getBelow());
        values.put(KEY_RESALE_VALUE_TRADE, resaleValue.getTrade());
        values.put(KEY_RESALE_VALUE_RETAIL, resaleValue.getRetail());
        values.put(KEY_RESALE_VALUE_PERIOD, resaleValue.getPeriod());
        return db.insertWithOnConflict(TABLE_RESALE_VALUE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * Returns null when no row matches the VIN or the query fails. getOwnershipCostOf differs
     * here, because it always returns an object.
     */
    public ResaleValue getResaleValueOf(String vin) {
        Log.d(TAG, "getResaleValueOf()");
        ResaleValue resaleValue = null;
        String selectQuery = "SELECT * FROM " + TABLE_RESALE_VALUE + " WHERE " + KEY_VIN + " = ?";
        Log.e(TAG, selectQuery);
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, new String[]{vin});
            if (c != null && c.moveToFirst()) {
                // The argument order average, above, below, trade, retail, period matches the
                // construction in createDefaultResaleEntry.
                resaleValue = new ResaleValue(c.getInt(c.getColumnIndex(KEY_RESALE_VALUE_AVERAGE)), c.getInt(c.getColumnIndex(KEY_RESALE_VALUE_ABOVE)), c.getInt(c.getColumnIndex(KEY_RESALE_VALUE_BELOW)), c.getInt(c.getColumnIndex(KEY_RESALE_VALUE_TRADE)), c.getInt(c.getColumnIndex(KEY_RESALE_VALUE_RETAIL)), c.getString(c.getColumnIndex(KEY_RESALE_VALUE_PERIOD)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return resaleValue;
    }

    /**
     * New drivers start with is_primary_driver set to 1, meaning not primary, and setPrimaryDriver
     * promotes one later. Returns -2 for a null driver, the new row id on success, or -1 when the
     * email already exists or the write fails.
     */
    public long createEntry(Driver driver) {
        Log.d(TAG, "createEntry()");
        if (driver == null) {
            return -2;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FIRST_NAME, driver.getFirstName());
        values.put(KEY_LAST_NAME, driver.getLastName());
        values.put(KEY_EMAIL, driver.getEmail());
        values.put(KEY_IS_PRIMARY_DRIVER, 1);
        // A missing image is stored as an empty string rather than NULL. The same pattern is used
        // in updateEntry and for car images.
        if (driver.getDriverImage() != null) {
            values.put(KEY_PROFILE_IMAGE, ImageHelper.getBytes(driver.getDriverImage()));
        } else {
            values.put(KEY_PROFILE_IMAGE, "");
        }
        return db.insert(TABLE_DRIVER, null, values);
    }
    /**
     * Updates the names and image of the row with the driver's email, and leaves the primary flag
     * alone. Returns -2 for missing input, or the number of rows changed: 0 for an unknown email
     * and at most 1, since email is the key. Returns -1 if the update throws.
     */
    public long updateEntry(Driver driver) {
        Log.d(TAG, "updateEntry()");
        if (driver == null || driver.getEmail() == null) {
            Log.d(TAG, "Invalid Driver Details...");
            return -2;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FIRST_NAME, driver.getFirstName());
        values.put(KEY_LAST_NAME, driver.getLastName());
        if (driver.getDriverImage() != null) {
            values.put(KEY_PROFILE_IMAGE, ImageHelper.getBytes(driver.getDriverImage()));
        } else {
            values.put(KEY_PROFILE_IMAGE, "");
        }
        try {
            int rowsUpdated = db.update(TABLE_DRIVER, values, String.format("%s = ?", KEY_EMAIL),
                    new String[] {
                            driver.getEmail()
                    });
            Log.d(TAG, "rowsUpdated=>" + rowsUpdated);
            return rowsUpdated;
        } catch (Exception e) {
            Log.d(TAG, "Error updating Driver...");
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * A value of 0 in the primary driver column marks the primary driver
     */
    public boolean setPrimaryDriver(Driver driver) {
        Log.d(TAG, "setPrimaryDriver()");
        boolean isPrimaryDriverSet = false;
        if (driver == null || driver.getEmail() == null) {
            Log.d(TAG, "Invalid driver details.");
            return isPrimaryDriverSet;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The first update demotes every row that currently holds 0 back to 1. The second then
        // sets only the given email to 0, so at most one primary remains. Because the demotion
        // runs first, an email with no row still clears the earlier primary and the method returns
        // false.
        values.put(KEY_IS_PRIMARY_DRIVER, 1);
        try {
            db.update(TABLE_DRIVER, values, KEY_IS_PRIMARY_DRIVER + "=0", null);       // Clear the current primary driver
            values = new ContentValues();
            values.put(KEY_IS_PRIMARY_DRIVER, 0);
            int rowsUpdated = db.update(TABLE_DRIVER, values, String.format("%s = ?", KEY_EMAIL),
                    new String[] {
                            driver.getEmail()
                    });
            // True only when exactly one row was promoted. Since email is the key, more than one
            // cannot match.
            if (rowsUpdated == 1) {
                isPrimaryDriverSet = true;
            }
        } catch (Exception e) {
            Log.d(TAG, "Error setting primary driver.");
        }
        return isPrimaryDriverSet;
    }
    /**
     * Binds the string 0 against the INTEGER column. SQLite's column affinity compares it as the
     * number 0. Returns the first matching row's driver, or null when no driver is primary or the
     * read fails.
     */
    public Driver getPrimaryDriver() {
        Log.d(TAG, "getPrimaryDriver()");
        Driver driver = null;
        // Opening the database sits outside the try block, so a failure to open reaches the caller
        // instead of being logged. getDriver follows the same pattern.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        String selectQuery = "SELECT * FROM " + TABLE_DRIVER + " WHERE "
                + KEY_IS_PRIMARY_DRIVER + "=?";
        Log.d(TAG, selectQuery);
        try {
            c = db.rawQuery(selectQuery, new String[]{"0"});
            if (c != null && c.moveToFirst()) {
                // The Driver is built from the first name, last name and email, and then the
                // stored bytes are turned back into an image by ImageHelper.getPhoto.
                driver = new Driver(c.getString(c.getColumnIndex(KEY_FIRST_NAME)), c.getString(c.getColumnIndex(KEY_LAST_NAME)), c.getString(c.getColumnIndex(KEY_EMAIL)));
                driver.setDriverImage(ImageHelper.getPhoto(c.getBlob(c.getColumnIndex(KEY_PROFILE_IMAGE))));
            }
        } catch (Exception e) {
            Log.d(TAG, "Error retriving primary driver.");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return driver;
    }
    /**
     * Only the argument's email is used for the lookup. The result is a new Driver built from the
     * stored row, or null when the email is null, unknown or the read fails.
     */
    public Driver getDriver(Driver driver) {
        Log.d(TAG, "getDriver()");
        Driver driverDetail = null;
        if (driver == null || driver.getEmail() == null) {
            Log.d(TAG, "Driver detail is not valid.");
        } else {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = null;
            String selectQuery = "SELECT * FROM " + TABLE_DRIVER + " WHERE "
                    + KEY_EMAIL + "=?";
            Log.d(TAG, selectQuery);
            try {
                c = db.rawQuery(selectQuery, new String[]{driver.getEmail()});
                if (c != null && c.moveToFirst()) {
                    driverDetail = new Driver(c.getString(c.getColumnIndex(KEY_FIRST_NAME)), c.getString(c.getColumnIndex(KEY_LAST_NAME)), c.getString(c.getColumnIndex(KEY_EMAIL)));
                    driverDetail.setDriverImage(ImageHelper.getPhoto(c.getBlob(c.getColumnIndex(KEY_PROFILE_IMAGE))));
                }
            } catch (Exception e) {
                Log.d(TAG, "Error retriving primary driver.");
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return driverDetail;
    }
    /**
     * Lists every driver row, primary or not. An empty table or an error gives an empty list.
     */
    public ArrayList<Driver> getAllDrivers() {
        Log.d(TAG, "getAllDrivers()");
        ArrayList<Driver> driverList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_DRIVER;
        Log.e(TAG, selectQuery);
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
            if (c != null && c.moveToFirst()) {
                do {
                    Log.d(TAG, "Driver Information available.");
                    Driver driver = new Driver(c.getString(c.getColumnIndex(KEY_FIRST_NAME)), c.getString(c.getColumnIndex(KEY_LAST_NAME)), c.getString(c.getColumnIndex(KEY_EMAIL)));
                    driver.setDriverImage(ImageHelper.getPhoto(c.getBlob(c.getColumnIndex(KEY_PROFILE_IMAGE))));
                    driverList.add(driver);
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        Log.d(TAG, "driver collection's size was " + ((driverList != null) ? driverList.size() : 0));
        return driverList;
    }
    /**
     * Removes every driver row. Rows in the car-driver link table are not touched here.
     */
    public void deleteAllDrivers() {
        Log.d(TAG, "deleteAllDrivers()");
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL("DELETE FROM " + TABLE_DRIVER);
        } catch (Exception e) {
            Log.e(TAG, "Error in deleting drivers", e);
        }
    }
    /**
     * Returns the number of rows deleted, which is 1 or 0 since email is the key. Invalid input
     * and caught errors also give 0.
     */
    public int deleteDriver(Driver driver) {
        Log.d(TAG, "deleteDriver()");
        if (driver == null || driver.getEmail() == null) {
            Log.d(TAG, "Invalid driver details.");
            return 0;
        } else {
            SQLiteDatabase db = this.getWritableDatabase();
            int row;
            try {
                row = db.delete(TABLE_DRIVER, KEY_EMAIL + " = ?",
                        new String[]{
                                driver.getEmail()
                        });
                Log.d(TAG, "Deleted Row=>" + row);
            } catch (Exception e) {
                Log.e(TAG, "Error in deleting one entry", e);
                row = 0;
            }
            return row;
        }
    }


    /**
     * Car related methods
     */

    private ContentValues buildDatabaseValuesFromCar(Car car) {
        // car_id is left out, so insert lets SQLite assign it and update never changes it.
        // nickname and user_image_url are not set either: they stay NULL on insert and keep their
        // stored value on update.
        ContentValues values = new ContentValues();
        values.put(KEY_VIN, car.getVin());
        values.put(KEY_YEAR, car.getYear());
        values.put(KEY_MAKE, car.getMake());
        values.put(KEY_MODEL, car.getModel());
        values.put(KEY_TRIM, car.getTrim());
        values.put(KEY_CITY, car.getCity());
        values.put(KEY_HIGHWAY, car.getHighway());
        values.put(KEY_MILEAGE, car.getMileage());
        values.put(KEY_FUEL_TYPE, car.getFuelType());
        values.put(KEY_PRIMARY_DRIVER, car.getPrimaryDriver());
        // Writes 1 or 0, matching buildCarFromDatabaseQueryCursor, which treats only 1 as true.
        values.put(KEY_SERVER_DATA, car.isServerData() ? 1 : 0);
        values.put(KEY_SERVER_ID, car.getServerVehicleId());
        values.put(KEY_CURRENT_METERS, car.getCurrentMeters());
        values.put(KEY_NAME, car.getName());
        values.put(KEY_STYLE, car.getStyle());
        values.put(KEY_SUBMODEL, car.getSubmodel());
        values.put(KEY_MANUFACTURER_CODE, car.getManufacturerCode());
        values.put(KEY_MARKET, car.getMarket());
        values.put(KEY_VEHICLE_SIZE, car.getVehicleSize());
        values.put(KEY_VEHICLE_TYPE, car.getVehicleType());
        values.put(KEY_ENGINE, car.getEngine());
        values.put(KEY_TRANSMISSION, car.getTransmission());
        values.put(KEY_COLOR, car.getColor());
        values.put(KEY_STEERING_WHEEL, car.getSteeringWheel());
        values.put(KEY_IMAGE_URL, car.getImageUrl());
        values.put(KEY_LAST_REFRESH, car.getLastRefresh());
        values.put(KEY_INFO_SOURCE, car.getInfoSource());
        // A missing car image is stored as an empty string in the BLOB column rather than as NULL.
        if (car.getCarImage() != null) {
            values.put(KEY_CAR_IMAGE, ImageHelper.getBytes(car.getCarImage()));
        } else {
            values.put(KEY_CAR_IMAGE, "");
        }
        values.put(KEY_TEMPORARY_VEHICLE_UUID, car.getTemporaryUUID());

        return values;
    }


    /**
     * If Id set to zero insert the entry
     * Else Update the entry
     */
    public long createCar(Car car) {
        // An id of 0 marks a car that is not stored yet. The return value means different things
        // per branch: after an insert it is the new row id or -1, and after an update it is the
        // count of rows changed. For example, a car with id 7 returns 1 if row 7 exists and 0 if
        // it does not.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = buildDatabaseValuesFromCar(car);
        if (car.getId() == 0) {
            return db.insert(TABLE_CAR, null, values);
        } else {
            return db.update(TABLE_CAR, values, KEY_CAR_ID + " = " + car.getId(), null);
        }
    }


    /**
     * Always updates by car_id and returns the number of rows changed, which is 0 when no row has
     * that car_id.
     */
    public long updateCar(Car car) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = buildDatabaseValuesFromCar(car);
        return db.update(TABLE_CAR, values, KEY_CAR_ID + " = " + car.getId(), null);
    }


    /**
     * Expects a cursor positioned on a row from a SELECT * over TABLE_CAR, so that every looked-up
     * column exists. NULL integer columns such as server_id and current_meters read back as 0.
     */
    private Car buildCarFromDatabaseQueryCursor(Cursor c) {
        Car car = new Car();
        car.setId(c.getInt(c.getColumnIndex(KEY_CAR_ID)));
        car.setVin(c.getString(c.getColumnIndex(KEY_VIN)));
        car.setMake(c.getString(c.getColumnIndex(KEY_MAKE)));
        car.setModel(c.getString(c.getColumnIndex(KEY_MODEL)));
        car.setYear(c.getString(c.getColumnIndex(KEY_YEAR)));
        car.setTrim(c.getString(c.getColumnIndex(KEY_TRIM)));
        car.setCity(c.getString(c.getColumnIndex(KEY_CITY)));
        car.setHighway(c.getString(c.getColumnIndex(KEY_HIGHWAY)));
        car.setMileage(c.getString(c.getColumnIndex(KEY_MILEAGE)));
        car.setFuelType(c.getString(c.getColumnIndex(KEY_FUEL_TYPE)));
        car.setPrimaryDriver(c.getString(c.getColumnIndex(KEY_PRIMARY_DRIVER)));
        // Only a stored 1 counts as server data, so NULL or 0 gives false.
        car.setIsServerData(c.getInt(c.getColumnIndex(KEY_SERVER_DATA)) == 1);
        car.setServerVehicleId(c.getInt(c.getColumnIndex(KEY_SERVER_ID)));
        car.setCurrentMeters(c.getInt(c.getColumnIndex(KEY_CURRENT_METERS)));
        car.setName(c.getString(c.getColumnIndex(KEY_NAME)));
        car.setStyle(c.getString(c.getColumnIndex(KEY_STYLE)));
        car.setSubmodel(c.getString(c.getColumnIndex(KEY_SUBMODEL)));
        car.setManufacturerCode(c.getString(c.getColumnIndex(KEY_MANUFACTURER_CODE)));
        car.setMarket(c.getString(c.getColumnIndex(KEY_MARKET)));
        car.setVehicleSize(c.getString(c.getColumnIndex(KEY_VEHICLE_SIZE)));
        car.setVehicleType(c.getString(c.getColumnIndex(KEY_VEHICLE_TYPE)));
        car.setEngine(c.getString(c.getColumnIndex(KEY_ENGINE)));
        car.setTransmission(c.getString(c.getColumnIndex(KEY_TRANSMISSION)));
        car.setColor(c.getString(c.getColumnIndex(KEY_COLOR)));
        car.setSteeringWheel(c.getString(c.getColumnIndex(KEY_STEERING_WHEEL)));
        car.setImageUrl(c.getString(c.getColumnIndex(KEY_IMAGE_URL)));
        car.setLastRefresh(c.getString(c.getColumnIndex(KEY_LAST_REFRESH)));
        car.setInfoSource(c.getString(c.getColumnIndex(KEY_INFO_SOURCE)));
        car.setCarImage(ImageHelper.getPhoto(c.getBlob(c.getColumnIndex(KEY_CAR_IMAGE))));
        car.setTemporaryUUID(c.getString(c.getColumnIndex(KEY_TEMPORARY_VEHICLE_UUID)));

        return car;

    }


    /**
     * Get Car object for given VIN
     */
    public Car getCarInfo(String VIN) {
        // Loads all cars and compares VINs in Java rather than filtering in SQL. Calling
        // VIN.equals tolerates cars whose stored vin is NULL. Returns null for a null VIN, for no
        // match, or when the load failed and gave an empty list.
        if (VIN == null) {
            Log.d(TAG, "Must provide VIN...");
            return null;
        }
        ArrayList<Car> cars = getAllCars();
        for (Car car : cars) {
            if (VIN.equals(car.getVin())) {
                return car;
            }
        }
        return null;
    }

    /**
     * Same scan as getCarInfo, matched on car_id. Returns the first car with that id, or null.
     */
    public Car getEntryForCarId(int carId) {
        ArrayList<Car> cars = getAllCars();
        for (Car car : cars) {
            if (car.getId() == carId) {
                return car;
            }
        }
        return null;
    }

    /**
     * Get collection of all Car objects
     */
    public ArrayList<Car> getAllCars() {
        // Never returns null: an empty table or a query error gives an empty list, which
        // getCarInfo and getEntryForCarId then treat as not found.
        ArrayList<Car> cars = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_CAR;
        Log.e(TAG, selectQuery);
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
            if (c != null && c.moveToFirst()) {
                do {
                    // Each row becomes a full Car through buildCarFromDatabaseQueryCursor,
                    // including decoding its stored image.
                    Car car = buildCarFromDatabaseQueryCursor(c);                                           // Car Information
                    // adding to list
                    cars.add(car);
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        Log.d(TAG, "size was " + ((cars != null) ? cars.size() : 0));

        return cars;
    }

}
