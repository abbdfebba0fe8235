package com.prinolix.watch.api.user_activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.prinolix.watch.api.utilities.LifestyleReport;
import com.prinolix.watch.api.utilities.ReportXYZ;

import java.util.ArrayList;

/**
 *
 * Sqlite database (in internal storage) that saves the entries of the lifestyle reports
 *
 */
public class LifeStyleReportDBHelper extends SQLiteOpenHelper {

	private static final String TAG = LifeStyleReportDBHelper.class.getSimpleName();

	private static final int DATABASE_VERSION = 1;
	/**
	 * The file name comes from the simple class name, giving
	 * "com.prinolix.watch.api.LifeStyleReportDBHelper"; renaming the class opens a new, empty
	 * database.
	 */
	private static final String DATABASE_NAME = "com.prinolix.watch.api."+LifeStyleReportDBHelper.class.getSimpleName();

	// lifestyle report table names
	private static final String TABLE_LIFESTYLE_ENTRIES = "table_lifestyle_report_entries";

	// lifestyle report table columns names
	private static final String KEY_ID = "key_id";
	private static final String KEY_X_AXIS= "key_x_axis";
	private static final String KEY_Y_AXIS= "key_y_axis";
	private static final String KEY_Z_AXIS= "key_z_axis";
	private static final String KEY_REPORT_ID= "key_report_id";
	private static final String KEY_TIMESTAMP= "key_timestamp";

	// Creating Table
	private static final String CREATE_TABLE_LIFESTYLE_ENTRIES= "CREATE TABLE "
		+ TABLE_LIFESTYLE_ENTRIES + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
		+ KEY_TIMESTAMP + " INTEGER,"
		+ KEY_X_AXIS + " INTEGER,"
		+ KEY_Y_AXIS + " INTEGER,"
		+ KEY_Z_AXIS + " INTEGER,"
		+ KEY_REPORT_ID+ " INTEGER)";


	/**
	 * constructor
	 */
	public LifeStyleReportDBHelper (Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creating Report Table
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_LIFESTYLE_ENTRIES);
	}

	/**
	 * Upgrading the database
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {

	}

	/**
	 * insert the data into the table(save method), one row per XYZ value
	 */
    public boolean createEntry(LifestyleReport inEntry) {
		Log.d(TAG, String.format("createEntry()"));

        if(inEntry == null) {
		    Log.d(TAG, String.format("No data received"));
            return false;
		}
        // Stays true only if every insert succeeds; an empty XYZ list inserts nothing and returns
        // true.
        boolean isEntrySuccessFull = true;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		// Timestamp and report id are set once and repeated on every row, so the rows of one
		// report share them.
		values.put(KEY_TIMESTAMP, inEntry.getTime());
		values.put(KEY_REPORT_ID, inEntry.getReportId());

        // The same ContentValues is reused, so each pass overwrites X, Y and Z before inserting.
        for(ReportXYZ reportXyz: inEntry.getReportXYZ()) {
			values.put(KEY_X_AXIS, reportXyz.getX());
			values.put(KEY_Y_AXIS, reportXyz.getY());
			values.put(KEY_Z_AXIS, reportXyz.getZ());
			long rowId = db.insert(TABLE_LIFESTYLE_ENTRIES, null, values);
            // A failed insert does not stop the loop; the remaining rows are still inserted.
            if(rowId == -1) {
                isEntrySuccessFull = false;
            }
			Log.d(TAG, String.format("Entry added, id: %d", rowId));
        }

		return isEntrySuccessFull;
	}

	/**
	 * get the data from the table
	 */
	public ArrayList<LifestyleReport> getLifeStyleReports(long timeStamp) {

		Log.d(TAG, String.format("getLifeStyleReports()"));

		// The timestamp is inclusive; rows come back in ascending time order.
		String selectQuery = "SELECT * FROM " + TABLE_LIFESTYLE_ENTRIES + " WHERE " + KEY_TIMESTAMP + " >= " + String.valueOf(timeStamp) + " ORDER BY " + KEY_TIMESTAMP + " ASC";
		Log.d(TAG, "Query: " + selectQuery);

		ArrayList<LifestyleReport> entries = new ArrayList<LifestyleReport>();
		Cursor c = null;
		SQLiteDatabase db = null;

		try {
			db = this.getReadableDatabase();
			c = db.rawQuery(selectQuery, null);

			// consecutive rows with the same timestamp and report id make up one report
			while (c.moveToNext()) {
				ReportXYZ report = new ReportXYZ( c.getInt(c.getColumnIndex(KEY_X_AXIS)), c.getInt(c.getColumnIndex(KEY_Y_AXIS)), c.getInt(c.getColumnIndex(KEY_Z_AXIS)));
				long time = c.getLong(c.getColumnIndex(KEY_TIMESTAMP));
				int reportId = c.getInt(c.getColumnIndex(KEY_REPORT_ID));
				LifestyleReport last = entries.isEmpty() ? null : entries.get(entries.size() - 1);
				if (last != null && last.getTime() == time && last.getReportId() == reportId) {
					last.getReportXYZ().add(report);
				} else {
					ArrayList<ReportXYZ> reportXYZsList = new ArrayList<ReportXYZ>();
					reportXYZsList.add(report);
					entries.add(new LifestyleReport(time, reportId, reportXYZsList));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			c.close();
		}

		return entries;
	}

}
