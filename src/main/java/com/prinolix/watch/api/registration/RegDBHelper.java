/*
 * Keeps a queue of registration work items in one SQLite table, reached through a single shared
 * instance. createEntry inserts a row as unprocessed, and getNextEntry hands out the unprocessed
 * row with the lowest prio value. updateProcessStatus marks a row, and updateAllProcessStatus
 * resets every row so each can be handed out again. A row can point to a parent row through the
 * associated id column, which deleteAllAssociatedEntries follows to remove a whole subtree of
 * dependents. The schema version drives onUpgrade, which adds the columns that later versions
 * introduced.
 */
package com.prinolix.watch.api.registration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Database helper class for registration service.
 *
 */
public class RegDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "RegDBHelper";

    // Database Version
    private final static int DATABASE_VERSION = 3;

    // Database Name
    private static final String DATABASE_NAME = "com.prinolix.watch.api.RegDBHelper";
    
    // Table Names
    private static final String TABLE_REG_ENTRIES = "table_reg_entries";

    // Table Columns names
    private static final String KEY_ID = "key_id";
    /**
     * Rows read back are built into RegDBEntry objects from the id, type, json, device id, prio
     * and associated id columns.
     */
    private static final String KEY_TYPE = "key_type";
    private static final String KEY_PRIO = "key_prio";
    private static final String KEY_JSON = "key_json";
    private static final String KEY_JSON_EXT = "key_json_ext";
    private static final String KEY_DEVICE_ID = "key_device_id";
    private static final String KEY_ASSOCIATED_ID = "key_associated_id";
    private static final String KEY_PROCESSED = "key_processed";

    // Possible entry types.
    public static final int TYPE_REG_USER = 1;
    public static final int TYPE_REG_PHONE = 2;
    public static final int TYPE_PHONE_SAMPLES = 3;
    public static final int TYPE_REG_WATCH = 4;
    public static final int TYPE_WATCH_SAMPLES = 5;
    
    // Database singleton.
    private static RegDBHelper regDBHelper = null;
    
    // Table create statements
    private static final String CREATE_TABLE_REG_ENTRIES = "CREATE TABLE "
            + TABLE_REG_ENTRIES
            + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_TYPE + " INTEGER,"
            + KEY_PRIO + " INTEGER,"
            + KEY_JSON + " TEXT,"
            + KEY_JSON_EXT + " TEXT,"
            + KEY_DEVICE_ID + " TEXT,"
            + KEY_ASSOCIATED_ID + " INTEGER,"
            + KEY_PROCESSED + " INTEGER" + ")";

    private RegDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    // Singleton.
    public static RegDBHelper getInstance(Context context) {
        // The first call creates the instance with its context, and later calls return that same
        // instance whatever context they pass.
        if (regDBHelper == null) {
            regDBHelper = new RegDBHelper(context);
        }
        return regDBHelper;
    }
    
    /*
     * Creating an entry
     */
    public long createEntry(RegDBEntry entry) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TYPE, entry.getType());
        values.put(KEY_JSON, entry.getJson());
        values.put(KEY_DEVICE_ID, entry.getDeviceId());
        values.put(KEY_PRIO, entry.getPrio());
        values.put(KEY_ASSOCIATED_ID, entry.getAssociatedId());
        // New rows always start with processed set to 0, which is what lets getNextEntry pick them
        // up.
        values.put(KEY_PROCESSED, 0);

        // insert row
        long entryId = db.insert(TABLE_REG_ENTRIES, null, values);
        
        // insert returns the new row id, or -1 if SQLite could not add the row; either value is
        // logged and returned unchanged.
        Log.d(TAG, String.format("Entry added, id: %d", entryId));
        
        return entryId;
    }
    
    /*
     * Deleting an entry
     */
    public void deleteEntry(long entryId) {
        
        SQLiteDatabase db = this.getWritableDatabase();
        
        try {
            // Deleting an id that matches no row is not an error; any exception is logged rather
            // than thrown.
            db.delete(TABLE_REG_ENTRIES, KEY_ID + " = ?",
                    new String[] { String.valueOf(entryId) });

            Log.d(TAG, String.format("Entry removed, id: %d", entryId));
            
        } catch (Exception e) {
            Log.e(TAG, "Error in deleting one entry", e);
        }
    }
    
    // Recursively deleting all references associated with this id.
    public void deleteAllAssociatedEntries(long associatedId){
        
        // Get all possible entries.
        ArrayList<RegDBEntry> associatedEntries = getAllEntriesWithAssociatedId(associatedId);
        
        // Delete each associated entry.
        for(RegDBEntry entry : associatedEntries){
            // Deletion is depth-first, so a child's own dependents go before the child. For parent
            // 5 with child 7 and grandchild 9, the call on 7 deletes 9, and then 7 is deleted. The
            // row whose id was passed in is not deleted here. Associations must not loop back, or
            // the recursion never ends.
            deleteAllAssociatedEntries(entry.getId());
            deleteEntry(entry.getId());
        }
        
    }
    
    /**
     * Get all entries belonging to associatedId.
     * @param associatedId
     * @return list of all entries with associatedId.
     */
    private ArrayList<RegDBEntry> getAllEntriesWithAssociatedId(long associatedId) {

        ArrayList<RegDBEntry> entries = new ArrayList<RegDBEntry>();

        String selectQuery = "SELECT * FROM " + TABLE_REG_ENTRIES
                + " WHERE "
                + KEY_ASSOCIATED_ID + " = " + String.valueOf(associatedId);

        SQLiteDatabase db = null;
        Cursor c = null;
        
        try{

            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
    
            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    // Each row is mapped by column name, so the column order in the table does not
                    // matter.
                    RegDBEntry entry = new RegDBEntry(c.getLong(c
                            .getColumnIndex(KEY_ID)),
                            c.getInt(c.getColumnIndex(KEY_TYPE)), c.getString(c
                                    .getColumnIndex(KEY_JSON)),
                            c.getString(c.getColumnIndex(KEY_DEVICE_ID)), c
                                    .getInt(c.getColumnIndex(KEY_PRIO)), c.getLong(c
                                    .getColumnIndex(KEY_ASSOCIATED_ID)));
    
                    // adding to list
                    entries.add(entry);
    
                } while (c.moveToNext());
            }
        } catch (Exception ex){
            // An error is printed, and the rows collected so far are returned, so a failure can
            // yield a partial list.
            ex.printStackTrace();
        } finally {
            c.close();
        }

        return entries;
    }

    /**
     * Getting next entry.
     * @return next entry or null if there is none.
     */
    public RegDBEntry getNextEntry() {

        SQLiteDatabase db = this.getReadableDatabase();

        // Only rows with processed equal to 0 qualify, and the smallest prio comes first: with
        // rows of prio 1 and 3 waiting, the prio 1 row is returned. Nothing here marks the row, so
        // the caller must call updateProcessStatus, or the same row comes back again. Rows carried
        // over by onUpgrade hold NULL in that column and do not match until updateAllProcessStatus
        // sets them to 0.
        String selectQuery = "SELECT * FROM " + TABLE_REG_ENTRIES + " WHERE "
                + KEY_PROCESSED + " = 0"
                + " ORDER BY " + KEY_PRIO
                + " ASC LIMIT 1";

        Log.d(TAG, selectQuery);

        Cursor c = null;
        RegDBEntry entry = null;
        try {
            c = db.rawQuery(selectQuery, null);
        
            if (c != null && c.moveToFirst()) {
                entry = new RegDBEntry(c.getLong(c
                    .getColumnIndex(KEY_ID)),
                    c.getInt(c.getColumnIndex(KEY_TYPE)), c.getString(c
                            .getColumnIndex(KEY_JSON)),
                    c.getString(c.getColumnIndex(KEY_DEVICE_ID)), c
                            .getInt(c.getColumnIndex(KEY_PRIO)), c.getLong(c
                            .getColumnIndex(KEY_ASSOCIATED_ID)));
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            c.close();
        }
        
        // A null entry means no unprocessed row is left or the query failed.
        if (entry == null) {
            Log.d(TAG, "Next entry returned: null");
        }
        else {
            Log.d(TAG, String.format("Next entry returned,  id: %d", entry.getId()));
        }

        return entry;
    }
    
    /**
     * Set all the process status to 0.
     */
    public void updateAllProcessStatus(){
        
        Log.d(TAG, "updateAllProcessStatus()");
        
        ArrayList<RegDBEntry> entries = getAllEntries();
        for(RegDBEntry entry : entries){
            // Each row gets its own update by id; for an empty table nothing runs.
            updateProcessStatus(entry.getId(), 0);
        }
    }
    
    
    private ArrayList<RegDBEntry> getAllEntries() {

        ArrayList<RegDBEntry> entries = new ArrayList<RegDBEntry>();
        String selectQuery = "SELECT * FROM " + TABLE_REG_ENTRIES;

        SQLiteDatabase db = null;
        Cursor c = null;
     
        try{

            // looping through all rows and adding to list
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
    
            if (c.moveToFirst()) {
                do {
                    RegDBEntry entry = new RegDBEntry(c.getLong(c
                            .getColumnIndex(KEY_ID)),
                            c.getInt(c.getColumnIndex(KEY_TYPE)), c.getString(c
                                    .getColumnIndex(KEY_JSON)),
                            c.getString(c.getColumnIndex(KEY_DEVICE_ID)), c
                                    .getInt(c.getColumnIndex(KEY_PRIO)), c.getLong(c
                                    .getColumnIndex(KEY_ASSOCIATED_ID)));
    
                    // adding to list
                    entries.add(entry);
    
                } while (c.moveToNext());
            }
        }catch (Exception ex){
            ex.printStackTrace();
        } finally {
            c.close();
        }

        return entries;
    }

    /**
     * Update service status for requests
     * @param entryId
     * @param processStatus
     * @return number of entries that were updated(1 for one entry)
     */
    public int updateProcessStatus(long entryId, int processStatus) {
        
        Log.d(TAG, "updating process status of request : " + entryId);
        
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_PROCESSED, processStatus);

        // updating row
        return db.update(TABLE_REG_ENTRIES, values, KEY_ID + " = " + entryId,
                null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_REG_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Upgrading from version 1 adds the associated id column first. Any upgrade ending at 3
        // then adds the processed column, so 1 to 3 runs both statements and 2 to 3 runs only the
        // second.
        if (oldVersion == 1 && (newVersion == 2 || newVersion == 3)) {
            String upgradeQuery = "ALTER TABLE " + TABLE_REG_ENTRIES + " ADD COLUMN "
                    + KEY_ASSOCIATED_ID + " INTEGER";

            db.execSQL(upgradeQuery);
        }
        if (newVersion == 3) {
            String upgradeQuery = "ALTER TABLE " + TABLE_REG_ENTRIES + " ADD COLUMN "
                    + KEY_PROCESSED + " INTEGER";

            db.execSQL(upgradeQuery);
        }

    }

    public void closeDB() {
        // getReadableDatabase may open the database only so that it can then be closed.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

}
