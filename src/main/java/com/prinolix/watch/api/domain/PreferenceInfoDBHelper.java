/*
 * Persists a few user preferences in a SQLite table that is used as a single row with key_id 1:
 * the last connected device address, an activity-enabled flag and an activity-note-shown flag.
 * When the table is empty, the getters insert the default row and return the default value. If
 * anything in a read throws, the getter prints the trace and returns the default. The setters only
 * update row 1, so they change nothing until a getter or insertDefauleValue has created that row.
 * Flags are stored as integers and turned into booleans on read.
 */
package com.prinolix.watch.api.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PreferenceInfoDBHelper extends SQLiteOpenHelper {
    /**
     * Shared instance handed out by getInstance. It keeps the Context passed on the first call,
     * and later contexts are ignored.
     */
    private static PreferenceInfoDBHelper databaseHelper = null;
    private static final String TAG = PreferenceInfoDBHelper.class.getSimpleName();

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. Fresh installs go
     * through onCreate, which already includes the activity_note_shown column.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "userPreferenceInformation";
    private static final String TABLE_USER_PREFERENCE_INFO= "user_preference_info";

    private static final String KEY_ID = "key_id";
    private static final String KEY_LAST_CONNECTED_DEVICE = "last_connected_device";
    private static final String KEY_ENABLE_ACTIVITY = "enable_activity";
    private static final String KEY_ACTIVITY_NOTE_SHOWN = "activity_note_shown";

    /**
     * These defaults serve both as the seed row and as the getters' results when the row is
     * missing or a read fails: no device, activity disabled, note not shown.
     */
    private static final String defaultLastConnectedDevice = null;
    private static final int defaultActivityStatus = 0;
    private static final int defaultActivityNoteShown = 0;

    private static final String TABLE_USER_INFO_CREATE =
            "CREATE TABLE " + TABLE_USER_PREFERENCE_INFO +
                    "("
                    + KEY_ID + " INTEGER PRIMARY KEY,"
                    + KEY_LAST_CONNECTED_DEVICE +  " TEXT,"
                    + KEY_ENABLE_ACTIVITY +  " INTEGER ,"
                    + KEY_ACTIVITY_NOTE_SHOWN +  " INTEGER "
                    + ")";

    public PreferenceInfoDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static PreferenceInfoDBHelper getInstance(Context context) {
        if (databaseHelper == null) {
            databaseHelper = new PreferenceInfoDBHelper(context);
        }

        return databaseHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "create database " + TABLE_USER_PREFERENCE_INFO);
        db.execSQL(TABLE_USER_INFO_CREATE);
    }

    /**
     * The column is added on any version change, whatever oldVersion is. The existing row and its
     * other values are kept.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // add the activity note column to the existing table
        db.execSQL("ALTER TABLE " + TABLE_USER_PREFERENCE_INFO + " ADD " + KEY_ACTIVITY_NOTE_SHOWN +  " INTEGER");
    }

    /**
     * getReadableDatabase opens the database if it is not already open, so this call may open it
     * only to close it again.
     */
    public void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * Inserting default values will be in database.
     */
    public void insertDefauleValue() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // key_id is the primary key, so inserting when row 1 already exists fails and leaves the
        // row as it was. SQLiteDatabase.insert reports that by returning -1 rather than throwing.
        values.put(KEY_ID, 1); // only a single row in the table
        values.put(KEY_LAST_CONNECTED_DEVICE, defaultLastConnectedDevice);
        values.put(KEY_ENABLE_ACTIVITY, defaultActivityStatus);
        values.put(KEY_ACTIVITY_NOTE_SHOWN, defaultActivityNoteShown);
        db.insert(TABLE_USER_PREFERENCE_INFO, null, values);
    }

    /**
     * Returning last connected device address
     *
     * @return last connected device address String
     */
    public String getLastConnectedDevice() {
        String selectQuery = "SELECT  * FROM " + TABLE_USER_PREFERENCE_INFO + " WHERE " + KEY_ID + " = 1";
        Cursor c = null;
        SQLiteDatabase db = null;
        String lastConnectedDevice = defaultLastConnectedDevice;
        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
            // When the table is empty, the database is closed and the default row is seeded
            // through insertDefauleValue, which obtains a writable database again. The default
            // null address is then returned.
            if (c.getCount() == 0) {
                db.close();
                insertDefauleValue();
                return lastConnectedDevice;

            }
            c.moveToFirst();
            // Yields whatever address setLastConnectedDevice last stored, or null if none was ever
            // stored.
            lastConnectedDevice = c.getString(c.getColumnIndex(KEY_LAST_CONNECTED_DEVICE));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Need to close the cursor
            if (c != null)
                c.close();
        }
        return lastConnectedDevice;
    }

    /**
     * Returning activity status
     *
     * @return activity status
     */
    public boolean getActivityStatus() {
        String selectQuery = "SELECT  * FROM " + TABLE_USER_PREFERENCE_INFO + " WHERE " + KEY_ID + " = 1";
        Cursor c = null;
        SQLiteDatabase db = null;
        int activityEnabled = defaultActivityStatus;

        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
            // Unlike getLastConnectedDevice, the database is left open before seeding the default
            // row. The result is false, coming from the default 0.
            if (c.getCount() == 0) {
                insertDefauleValue();
                return integerToBooleanActivityStatus(activityEnabled);
            }

            c.moveToFirst();
            // Any non-zero stored value becomes true through integerToBooleanActivityStatus.
            activityEnabled = c.getInt(c.getColumnIndex(KEY_ENABLE_ACTIVITY));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Need to close the cursor
            if (c != null)
                c.close();
        }

        return integerToBooleanActivityStatus(activityEnabled);
    }

    /**
     * Returning whether the activity note was shown
     *
     * @return activity note shown status
     */
    public boolean getActivityNoteShown() {
        String selectQuery = "SELECT  * FROM " + TABLE_USER_PREFERENCE_INFO + " WHERE " + KEY_ID + " = 1";
        Cursor c = null;
        SQLiteDatabase db = null;
        // Starts from defaultActivityStatus; it and defaultActivityNoteShown are both 0, so an
        // empty table yields false.
        int activityNoteShown = defaultActivityStatus;

        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
            if (c.getCount() == 0) {
                insertDefauleValue();
                return integerToBooleanActivityStatus(activityNoteShown);
            }

            c.moveToFirst();
            // Reads activity_note_shown, the same column setActivityNoteShown writes.
            activityNoteShown = c.getInt(c.getColumnIndex(KEY_ACTIVITY_NOTE_SHOWN));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Need to close the cursor
            if (c != null)
                c.close();
        }

        return integerToBooleanActivityStatus(activityNoteShown);
    }

    /**
     * Updating last connected device address
     */
    public void setLastConnectedDevice(String lastConnectedDevice) {
        // Only row 1 is updated. If that row does not exist yet, the update matches nothing and
        // the address is not saved.
        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        values.put(KEY_LAST_CONNECTED_DEVICE, lastConnectedDevice);

        // updating row
        db.update(TABLE_USER_PREFERENCE_INFO,
                values,
                KEY_ID + " = ?",
                new String[]{String.valueOf(1)}
        );
    }

    /**
     * Updating activity status
     */
    public void setActivityStatus(boolean activityStatus) {
        ContentValues values = new ContentValues();
        // The flag is written as 1 or 0, so the getter's zero test turns it back into the same
        // boolean.
        SQLiteDatabase db = this.getWritableDatabase();

        // updating row
        if (activityStatus)
            values.put(KEY_ENABLE_ACTIVITY, 1);
        else
            values.put(KEY_ENABLE_ACTIVITY, 0);

        db.update(TABLE_USER_PREFERENCE_INFO,
                values,
                KEY_ID + " = ?",
                new String[]{String.valueOf(1)}
        );
    }

    /**
     * Updating whether the activity note was shown
     */
    public void setActivityNoteShown(boolean activityNoteShown) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();

        // updating row
        if (activityNoteShown)
            values.put(KEY_ACTIVITY_NOTE_SHOWN, 1);
        else
            values.put(KEY_ACTIVITY_NOTE_SHOWN, 0);

        // As with the other setters, this has no effect until the row with key_id 1 exists.
        db.update(TABLE_USER_PREFERENCE_INFO,
                values,
                KEY_ID + " = ?",
                new String[]{String.valueOf(1)}
        );
    }

    /**
     * Zero is false and every other value is true, so a stored 2 would also read as enabled. Both
     * flag getters use this conversion.
     */
    private boolean integerToBooleanActivityStatus(int activityEnabled){
        if(activityEnabled == 0)
            return false;
        return true;
    }
}
