/*
 * Stores peripherals in one SQLite table keyed by address and converts rows to Peripheral objects
 * and back. getInstance keeps a single helper per process. createEntry works as an upsert: it
 * first reads the row through getEntryForAddress, then inserts or updates. getAllEntries loads
 * every row, and deleteEntry removes a row by address. Bond state is saved as its database
 * identifier and the nordic flag as 1 or 0, and reads rebuild each Peripheral through its
 * identifier-based constructor.
 */
package com.prinolix.watch.api.peripheral;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class PeripheralDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "PeripheralDBHelper";
    
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "com.prinolix.watch.api.PeripheralDBHelper";
    
    private static final String TABLE_PERIPHERAL_ENTRIES = "table_peripheral_entries";
    private static final String KEY_ADDRESS = "key_address";
    private static final String KEY_NAME = "key_name";
    private static final String KEY_BOND_STATE = "key_bond_state";
    private static final String KEY_MB = "key_mb_device";

    private static volatile PeripheralDBHelper peripheralDBHelper = null;
    private Context mContext;
    
    /**
     * The address is the primary key, so there is at most one row per address; the bond column
     * holds BondState.getDbId(), for example 2 for BONDED.
     */
    private static final String CREATE_TABLE_PERIPHERAL_ENTRIES = "CREATE TABLE "
            + TABLE_PERIPHERAL_ENTRIES + "(" + KEY_ADDRESS
            + " TEXT PRIMARY KEY," + KEY_NAME + " TEXT," + KEY_BOND_STATE
            + " INTEGER," + KEY_MB + " INTEGER" + ")";
    
    private PeripheralDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Double-checked locking on a volatile field; only the context from the first call is kept,
     * and later contexts are ignored.
     */
    public static PeripheralDBHelper getInstance(Context context) {
        if (peripheralDBHelper == null) {
            synchronized (PeripheralDBHelper.class) {
                if (peripheralDBHelper == null)
                    peripheralDBHelper = new PeripheralDBHelper(context);
            }
        }
        return peripheralDBHelper;
    }

    public void createEntry(Peripheral entry) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, entry.getName());
        // Requires a non-null bond state, because getDbId() is called on it directly.
        values.put(KEY_BOND_STATE, entry.getBondState().getDbId());
        values.put(KEY_MB, getMBDeviceStateInt(entry.isNordic()));

        // The lookup chooses between insert and update; the address is only added to the values
        // for an insert, since an update matches on it in the where clause.
        if (getEntryForAddress(entry.getAddress()) == null) {
            values.put(KEY_ADDRESS, entry.getAddress());
            // insert row
            db.insert(TABLE_PERIPHERAL_ENTRIES, null, values);
            Log.d(TAG, String.format("Entry added, address: %s",
                    entry.getAddress()));
        }
        else {
            try {
                // Only the update path catches and logs exceptions; the result of the insert is
                // not checked.
                db.update(TABLE_PERIPHERAL_ENTRIES, values, KEY_ADDRESS + " =?", new String[] { entry.getAddress() });
                Log.d(TAG, String.format("Entry updated, address: %s",
                        entry.getAddress()));
            }
            catch (Exception e) {
                Log.e(TAG, "Could not update " + entry.getAddress(), e);
            }
        }

    }

    private int getMBDeviceStateInt(boolean state){
        return (state) ? 1 : 0;
    }
    /**
     * Any stored value other than 1 reads as false, so the round trip is true to 1 to true and
     * false to 0 to false.
     */
    private boolean getMBDeviceStateBoolean(int state){
        return (state == 1) ? true : false;
    }

    public Peripheral getEntryForAddress(String address) {
        Peripheral peripheral = null;

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_PERIPHERAL_ENTRIES
                + " WHERE " + KEY_ADDRESS + " = ?";

        Cursor c = null;

        try {
            c = db.rawQuery(selectQuery, new String[] { address });

            // Only the first row is read, which is enough because the primary key allows at most
            // one match.
            if (c != null && c.moveToFirst()) {
                peripheral = new Peripheral(mContext,
                        c.getString(c.getColumnIndex(KEY_ADDRESS)),
                        c.getString(c.getColumnIndex(KEY_NAME)),
                        c.getInt(c.getColumnIndex(KEY_BOND_STATE)));
                peripheral.setNordic(getMBDeviceStateBoolean(c.getInt(c.getColumnIndex(KEY_MB))));
            }
        } catch (Exception ex) {
            // A failed query returns null, the same as an unknown address, so createEntry would
            // then try an insert.
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return peripheral;
    }

    public ArrayList<Peripheral> getAllEntries() {
        ArrayList<Peripheral> peripherals = new ArrayList<Peripheral>();
        String selectQuery = "SELECT * FROM " + TABLE_PERIPHERAL_ENTRIES;
        
        Log.e(TAG, selectQuery);

        Cursor c = null;
        SQLiteDatabase db = null;
        
        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, null);
            // On an empty table moveToFirst is false and an empty list is returned, never null.
            if (c.moveToFirst()) {
                do {
                    Peripheral peripheral = new Peripheral(mContext,
                            c.getString(c.getColumnIndex(KEY_ADDRESS)),
                            c.getString(c.getColumnIndex(KEY_NAME)),
                            c.getInt(c.getColumnIndex(KEY_BOND_STATE)));
                    peripheral.setNordic(getMBDeviceStateBoolean(c.getInt(c.getColumnIndex(KEY_MB))));
                    peripherals.add(peripheral);
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            // If reading fails partway, the rows already built stay in the returned list.
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        Log.d(TAG, "size was " + (peripherals != null ? peripherals.size() : 0));
        return peripherals;
    }

    public void deleteEntry(Peripheral peripheral) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_PERIPHERAL_ENTRIES, KEY_ADDRESS + " = ?", new String[] { peripheral.getAddress() });
            Log.d(TAG, String.format("Entry removed, address: %s", peripheral.getAddress()));
        } catch (Exception e) {
            Log.e(TAG, "Error in deleting one entry", e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_PERIPHERAL_ENTRIES);
    }

    /**
     * Only version 1 exists, so no migration runs here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void closeDB() {
        // Gets the readable database, which opens it if needed, and then closes that instance.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }
}
