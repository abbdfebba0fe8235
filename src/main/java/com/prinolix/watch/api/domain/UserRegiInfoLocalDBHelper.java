/*
 * Keeps the registered user's profile in a local SQLite table, keyed by username and meant to hold
 * at most one row. setUserInfo flattens a CDUser into columns, turns the date of birth and
 * lifestyle into strings through DevInfo and Util, clears the table and inserts the new row.
 * getUserInfo reads the first row back and rebuilds a CDUser with the matching reverse
 * conversions. A schema version change drops the table, so the stored profile does not survive an
 * upgrade.
 */
package com.prinolix.watch.api.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;

public class UserRegiInfoLocalDBHelper extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call with that caller's Context and reused afterwards.
     */
    private static UserRegiInfoLocalDBHelper databaseHelper = null;
    private static final String TAG = UserRegiInfoLocalDBHelper.class.getSimpleName();

    /**
     * Any change to this number triggers onUpgrade, which deletes the stored user.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "userRegistrationInformation";
    private static final String TABLE_USER_INFO = "user_info";

    private static final String KEY_USERNAME = "username";
    private static final String KEY_FIRST_NAME = "firstname";
    private static final String KEY_LAST_NAME = "lastname";
    private static final String KEY_DOB = "date_of_birth";
    private static final String KEY_PHONE_NUMBER = "phone_number";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_LENGTH = "length_in_centimeter";
    private static final String KEY_WEIGHT = "weight_in_kilograms";
    private static final String KEY_LIFESTYLE = "lifestyle";

    private static final String TABLE_USER_INFO_CREATE =
            "CREATE TABLE " + TABLE_USER_INFO + " ("
                    + KEY_USERNAME + " TEXT PRIMARY KEY, "
                    + KEY_FIRST_NAME +  " TEXT, "
                    + KEY_LAST_NAME +  " TEXT, "
                    + KEY_DOB +  " TEXT, "
                    + KEY_PHONE_NUMBER +  " TEXT, "
                    + KEY_GENDER +  " TEXT, "
                    + KEY_LENGTH +  " INTEGER, "
                    + KEY_WEIGHT + " INTEGER, "
                    + KEY_LIFESTYLE +  " TEXT);";

    public UserRegiInfoLocalDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static UserRegiInfoLocalDBHelper getInstance(Context context) {
        if (databaseHelper == null) {
            databaseHelper = new UserRegiInfoLocalDBHelper(context);
        }

        return databaseHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "create database " + TABLE_USER_INFO);
        db.execSQL(TABLE_USER_INFO_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_INFO);

        // create new tables
        onCreate(db);
    }

    /**
     * Getting the readable database may open it first, so this can open the database and
     * immediately close it.
     */
    public void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * CRUD Operations
     */
    public void deleteAllUsers() {
        // delete all user infos
        Log.d(TAG, "Deleting all users");
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_USER_INFO, null, null);
    }

    /**
     * Creating a user info
     */
    public long setUserInfo(CDUser user) {
        Log.d(TAG, "set user");

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_USERNAME, user.getUserName());
        values.put(KEY_FIRST_NAME, user.getFirst()); // First Name
        values.put(KEY_LAST_NAME, user.getLast());
        // The date of birth is stored as text from DevInfo.calendarToString. getUserInfo parses it
        // with DevInfo.stringToCalendar, so the two formats must stay in step.
        values.put(KEY_DOB, DevInfo.calendarToString(user.getDob()));
        values.put(KEY_PHONE_NUMBER, user.getPhoneNumber());
        values.put(KEY_GENDER, user.getGender());
        values.put(KEY_LENGTH, user.getHeight());
        values.put(KEY_WEIGHT, user.getWeight());
        // Lifestyle is stored as the text from Util.getStringForLifestyle and must remain readable
        // by Util.getLifestyleForString in getUserInfo.
        values.put(KEY_LIFESTYLE, Util.getStringForLifestyle(user.getLifestyle()));

        // make sure we delete all users infos before inserting a new one
        deleteAllUsers();

        // Inserting Row
        long id = db.insert(TABLE_USER_INFO, null, values);

        // Returns the new row id, or -1 if SQLiteDatabase.insert fails. By then the previous user
        // has already been deleted.
        return id;
    }

    /**
     * Returning the user details
     *
     * @return the stored user, or null if there is none
     */
    public CDUser getUserInfo() {
        Log.d(TAG, "get device");

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_USER_INFO;
        Log.d(TAG, selectQuery);

        Cursor c = null;
        CDUser user = null;

        try {
            c = db.rawQuery(selectQuery, null);

            // Only the first row is read. An empty table leaves user null, and setUserInfo's
            // clear-then-insert keeps the table to at most one row.
            if (c != null && c.moveToFirst()) {
                // Columns are looked up by name, so the constructor's argument order (username,
                // phone, first, last, dob, gender, height, weight, lifestyle) can differ from the
                // table's column order.
                user = new CDUser(
                        c.getString(c.getColumnIndex(KEY_USERNAME)),
                        c.getString(c.getColumnIndex(KEY_PHONE_NUMBER)),
                        c.getString(c.getColumnIndex(KEY_FIRST_NAME)),
                        c.getString(c.getColumnIndex(KEY_LAST_NAME)),
                        DevInfo.stringToCalendar(c.getString(c.getColumnIndex(KEY_DOB))),
                        c.getString(c.getColumnIndex(KEY_GENDER)),
                        c.getInt(c.getColumnIndex(KEY_LENGTH)),
                        c.getInt(c.getColumnIndex(KEY_WEIGHT)),
                        Util.getLifestyleForString(c.getString(c.getColumnIndex(KEY_LIFESTYLE)))
                );
            }
        } catch(Exception ex) {
            // A failure while reading or converting a column is printed, and the method then
            // returns null, the same as for an empty table.
            ex.printStackTrace();
        } finally {
            c.close();
        }

        Log.d(TAG, "did get device?" + (user != null ? " yes" : " no"));
        return user;
    }

}
