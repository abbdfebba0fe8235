/*
 * Stores activity reports in one SQLite table and reads them back as CDUserActivityData lists.
 * createEntry inserts a single report. The getAll… methods build SELECT strings, and each of them
 * passes through getEntriesForQuery, which turns cursor rows into objects. generateFakeActivity
 * fills a time span before the earliest stored report with random minute reports inside one
 * transaction. The Android open helper runs onCreate the first time a database handle is
 * requested, so the table exists before any query or insert runs.
 */
package com.prinolix.watch.api.user_activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.prinolix.watch.api.ICDServiceCallbacks_v2;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Random;

public class UserActivityDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "UserActivityDBHelper";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "com.prinolix.watch.api.UserActivityDBHelper";

    // Table Names
    private static final String TABLE_ACTIVITY_ENTRIES = "table_activity_entries";

    // Column names
    private static final String KEY_ID = "key_id";
    /**
     * Compared as plain integers by every range query and by the paging in getAllEntriesSorted;
     * generated reports store whole seconds here.
     */
    private static final String KEY_TIMESTAMP = "key_timestamp";
    private static final String KEY_STEPS = "key_steps";
    /**
     * The three KEY_SEC_* columns split a report into rest, medium and high activity seconds;
     * generated reports always make them total 60.
     */
    private static final String KEY_SEC_REST = "key_sec_rest";
    private static final String KEY_SEC_MEDIUM_ACTIVITY = "key_sec_medium_activity";
    private static final String KEY_SEC_HIGH_ACTIVITY = "key_sec_high_activity";
    /**
     * Holds a CDUserActivityData MEASUREMENT_SOURCE_* value, so watch and phone reports share one
     * table and are told apart by this column.
     */
    private static final String KEY_MEASUREMENT_SOURCE = "key_measurement_source";
    private static final String KEY_WATCH_ADDRESS = "key_watch_address";
    /**
     * Integer flag such as EXTENDED_INFO_NA, or EXTENDED_INFO_LIFESTYLE_STARTED, which the mock
     * writes when measurements start.
     */
    private static final String KEY_EXTENDED_INFO = "key_extended_info";

    // Table Create Statement
    private static final String CREATE_TABLE_ACTIVITY_ENTRIES = "CREATE TABLE "
            + TABLE_ACTIVITY_ENTRIES + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_TIMESTAMP + " INTEGER,"
            + KEY_STEPS + " INTEGER,"
            + KEY_SEC_REST + " INTEGER,"
            + KEY_SEC_MEDIUM_ACTIVITY + " INTEGER,"
            + KEY_SEC_HIGH_ACTIVITY + " INTEGER,"
            + KEY_MEASUREMENT_SOURCE + " INTEGER,"
            + KEY_WATCH_ADDRESS + " TEXT,"
            + KEY_EXTENDED_INFO + " INTEGER" + ")";

    /**
     * No database is opened here; the file named DATABASE_NAME is created or opened on the first
     * get…Database call.
     */
    public UserActivityDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Inserts one report on the caller's thread. KEY_ID is left out, and because it is an INTEGER
     * PRIMARY KEY, SQLite assigns the next row id. insert returns -1 rather than throwing when the
     * row cannot be written, and that id is only logged.
     */
    public void createEntry(CDUserActivityData entry) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TIMESTAMP, entry.getTimestamp());
        values.put(KEY_STEPS, entry.getSteps());
        values.put(KEY_SEC_REST, entry.getSecRest());
        values.put(KEY_SEC_MEDIUM_ACTIVITY, entry.getSecMediumActivity());
        values.put(KEY_SEC_HIGH_ACTIVITY, entry.getSecHighActivity());
        values.put(KEY_MEASUREMENT_SOURCE, entry.getMeasurementSource());
        values.put(KEY_WATCH_ADDRESS, entry.getWatchAddress());
        values.put(KEY_EXTENDED_INFO, entry.getExtendedInfo());

        // insert row
        long id = db.insert(TABLE_ACTIVITY_ENTRIES, null, values);
        Log.d(TAG, String.format("Entry added, id: %d", id));
    }

    /**
     * Reads the whole table in timestamp order in pages of at most 1000 rows. Each page starts
     * strictly after the last (timestamp, id) of the previous page, and the loop ends when a page
     * comes back empty.
     */
    public ArrayList<CDUserActivityData> getAllEntriesSorted() {
        ArrayList<CDUserActivityData> entries = new ArrayList<>();
        Log.d(TAG, "getAllEntriesSorted");

        boolean finished = false;
        int lastTimestamp = 0;
        // Paging position: lastID -1 marks the first page, which has no id bound and takes only
        // timestamps above 0.
        long lastID = -1;
        while (!finished) {
            // Example: a page ending at timestamp 500, id 42 makes the next WHERE read timestamp >
            // 500 OR (timestamp = 500 AND id > 42). Rows sharing a timestamp across a page
            // boundary are then neither skipped nor read twice. The two ? placeholders are bound
            // from selectionArgs.
            final String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY_ENTRIES
                    + " WHERE (" + KEY_TIMESTAMP + " > "
                    + String.valueOf(lastTimestamp)
                    + (lastID != -1 ? " OR (" + KEY_TIMESTAMP + " = ? AND " + KEY_ID + " > ?)" : "")
                    + ")"
                    + " ORDER BY " + KEY_TIMESTAMP + " ASC, " + KEY_ID + " ASC"
                    + " LIMIT 1000";

            // drop leading entries that repeat the last entry of the previous batch
            ArrayList<CDUserActivityData> partEntries = lastID != -1
                    ? getEntriesForQuery(selectQuery, String.valueOf(lastTimestamp), String.valueOf(lastID))
                    : getEntriesForQuery(selectQuery);
            // Only a leading run is checked: rows whose id equals the previous page's last id are
            // removed, and the scan stops at the first other id.
            if (lastID != -1) {
                ListIterator<CDUserActivityData> li = partEntries.listIterator();
                while (li.hasNext()){
                    CDUserActivityData report = li.next();
                    if (report.getId() == lastID) {
                        li.remove();
                    } else {
                        break;
                    }
                }
            }

            // An empty page ends the loop, whether no rows were left or every row was dropped
            // above.
            if (partEntries.size() > 0) {
                Log.d(TAG, String.format("partEntries size: %d", partEntries.size()));
                entries.addAll(partEntries);
                // The next query starts strictly after this timestamp and id.
                lastTimestamp = partEntries.get(partEntries.size() - 1).getTimestamp();
                lastID = partEntries.get(partEntries.size() - 1).getId();

                continue;
            }

            Log.d(TAG, "finished");
            finished = true;
        }

        return entries;
    }

    /**
     * Inclusive lower bound and a single unpaged query; rows with equal timestamps come back in no
     * guaranteed order because only the timestamp is sorted.
     */
    public ArrayList<CDUserActivityData> getAllEntriesFromStartDateSorted(int startDate) {
        final String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY_ENTRIES
                + " WHERE " + KEY_TIMESTAMP + " >= " + String.valueOf(startDate)
                + " ORDER BY " + KEY_TIMESTAMP + " ASC";

        return getEntriesForQuery(selectQuery);
    }

    /**
     * Both bounds are inclusive, so startDate == endDate returns only reports at that exact
     * second, and startDate > endDate returns an empty list.
     */
    public ArrayList<CDUserActivityData> getAllEntriesForPeriodSorted(int startDate, int endDate) {
        final String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY_ENTRIES
                + " WHERE " + KEY_TIMESTAMP + " >= " + String.valueOf(startDate)
                + " AND " + KEY_TIMESTAMP + " <= " + String.valueOf(endDate)
                + " ORDER BY " + KEY_TIMESTAMP + " ASC";

        return getEntriesForQuery(selectQuery);
    }

    /**
     * Deletes every row but keeps the table itself.
     */
    public void clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ACTIVITY_ENTRIES, null, null);
    }

    /**
     * Inserts a watch report and a phone report for each 60-second step, from startDate up to but
     * not including endDate. An endDate of 0 means the current second. endDate is pulled back to
     * the earliest stored report's timestamp minus its ActivityCalculations duration, so generated
     * rows stay before that report. An empty span writes nothing and reports no progress.
     */
    public void generateFakeActivity(final ICDServiceCallbacks_v2.OnGenerateFakeActivityDataResultCallback callback,
                                     int startDate, int endDate){

        if (endDate == 0) {
            endDate = (int)(System.currentTimeMillis() / 1000L);
        }

        CDUserActivityData firstEntry = getFirstEntry();
        if (firstEntry != null) {
            if (endDate > firstEntry.getTimestamp() - ActivityCalculations.getDurationForReport(firstEntry)) {
                endDate = firstEntry.getTimestamp() - ActivityCalculations.getDurationForReport(firstEntry);
            }
        }

        if (startDate >= endDate) {
            return;
        }

        int timeOffsetSec = 60;

        // Example: three days is 259200 s, giving 4320 steps and 8640 rows. The loop runs while
        // time < endDate, so a span not divisible by 60 gets one more step than
        // numReportsToGenerate.
        int numReportsToGenerate = (endDate - startDate) / timeOffsetSec;
        int numGeneratedReports = 0;
        int percentage = 0;

        SQLiteDatabase sqLiteDb = getWritableDatabase();
        sqLiteDb.beginTransaction();

        int time = startDate;
        while (time < endDate) {

            // watch report
            ContentValues contentValuesWatch = getRandomDataForTime(time, percentage, CDUserActivityData.MEASUREMENT_SOURCE_WATCH);
            sqLiteDb.insert(TABLE_ACTIVITY_ENTRIES, null, contentValuesWatch);

            // phone report
            ContentValues contentValuesPhone = getRandomDataForTime(time, percentage, CDUserActivityData.MEASUREMENT_SOURCE_PHONE);
            sqLiteDb.insert(TABLE_ACTIVITY_ENTRIES, null, contentValuesPhone);

            time += timeOffsetSec;
            numGeneratedReports++;

            // Progress is the integer percent of steps done, and the callback fires only when it
            // rises; with 4320 steps the first call is 1, after step 44 (4400 / 4320). A span
            // under 60 s leaves numReportsToGenerate at 0, and this guard then skips the division.
            // percentage also feeds getRandomDataForTime, so with a null callback it stays 0.
            if (callback != null && numReportsToGenerate > 0
                    && (numGeneratedReports * 100 / numReportsToGenerate) > percentage) {
                percentage = numGeneratedReports * 100 / numReportsToGenerate;
                callback.onGenerateFakeActivityDataProgress(percentage);
            }
        }

        // Both calls are required: endTransaction without setTransactionSuccessful rolls back
        // every insert above.
        sqLiteDb.setTransactionSuccessful();
        sqLiteDb.endTransaction();
    }

    /**
     * Returns the report with the smallest timestamp, or null when the table is empty.
     */
    private CDUserActivityData getFirstEntry() {
        final String selectQuery = "SELECT * FROM " + TABLE_ACTIVITY_ENTRIES
                + " ORDER BY " + KEY_TIMESTAMP + " ASC LIMIT 1";

        ArrayList<CDUserActivityData> res = getEntriesForQuery(selectQuery);
        if (res != null && res.size() > 0) {
            return res.get(0);
        }

        return null;
    }

    /**
     * Runs a raw query with its ? values bound from selectionArgs and maps each row to a
     * CDUserActivityData. Column indexes are looked up once by name, so each caller's query must
     * select all nine columns. An exception while reading is printed, and the rows read before it
     * are returned.
     */
    private ArrayList<CDUserActivityData> getEntriesForQuery(String selectQuery, String... selectionArgs) {

        ArrayList<CDUserActivityData> entries = new ArrayList<>();

        SQLiteDatabase db = null;
        Cursor c = null;
        try {

            db = this.getReadableDatabase();
            c = db.rawQuery(selectQuery, selectionArgs);

            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                int columnIndexId = c.getColumnIndex(KEY_ID);
                int columnIndexTimestamp = c.getColumnIndex(KEY_TIMESTAMP);
                int columnIndexSteps = c.getColumnIndex(KEY_STEPS);
                int columnIndexRest = c.getColumnIndex(KEY_SEC_REST);
                int columnIndexMedium = c.getColumnIndex(KEY_SEC_MEDIUM_ACTIVITY);
                int columnIndexHigh = c.getColumnIndex(KEY_SEC_HIGH_ACTIVITY);
                int columnIndexSource = c.getColumnIndex(KEY_MEASUREMENT_SOURCE);
                int columnIndexAddrss = c.getColumnIndex(KEY_WATCH_ADDRESS);
                int columnIndexInfo = c.getColumnIndex(KEY_EXTENDED_INFO);

                CDUserActivityData entry = new CDUserActivityData(c.getLong(columnIndexId),
                        c.getInt(columnIndexTimestamp),
                        c.getInt(columnIndexSteps),
                        c.getInt(columnIndexRest),
                        c.getInt(columnIndexMedium),
                        c.getInt(columnIndexHigh),
                        c.getInt(columnIndexSource),
                        c.getString(columnIndexAddrss),
                        c.getInt(columnIndexInfo));

                entries.add(entry);

                while (c.moveToNext()) {
                    entry = new CDUserActivityData(c.getLong(columnIndexId),
                            c.getInt(columnIndexTimestamp),
                            c.getInt(columnIndexSteps),
                            c.getInt(columnIndexRest),
                            c.getInt(columnIndexMedium),
                            c.getInt(columnIndexHigh),
                            c.getInt(columnIndexSource),
                            c.getString(columnIndexAddrss),
                            c.getInt(columnIndexInfo));

                    entries.add(entry);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            c.close();
        }

        return entries;
    }

    /**
     * Builds one minute of random data. percentageAtRest is clamped to 10..90 and sets both the
     * step range, 0..(99 - p), and the minimum rest, p*60/100 seconds. Example: p = 0 becomes 10,
     * so steps fall in 0..89 and rest in 6..60. Medium is drawn from what is left and high takes
     * the remainder, so the three always total 60.
     */
    private ContentValues getRandomDataForTime(int time, int percentageAtRest, int source) {

        if (percentageAtRest < 10) {
            percentageAtRest = 10;
        } else if (percentageAtRest > 90) {
            percentageAtRest = 90;
        }

        Random r = new Random();
        int steps = r.nextInt(100 - percentageAtRest);
        int minSecAtRest = percentageAtRest * 60 / 100;
        int secRest = randInt(minSecAtRest, 60);
        int secMedium = randInt(0, 60 - secRest);
        int secHigh = 60 - secRest - secMedium;

        ContentValues values = new ContentValues();
        values.put(KEY_TIMESTAMP, time);
        values.put(KEY_STEPS, steps);
        values.put(KEY_SEC_REST, secRest);
        values.put(KEY_SEC_MEDIUM_ACTIVITY, secMedium);
        values.put(KEY_SEC_HIGH_ACTIVITY, secHigh);
        values.put(KEY_MEASUREMENT_SOURCE, source);
        // Stores the text "null" rather than SQL NULL, so getString returns that text for
        // generated rows.
        values.put(KEY_WATCH_ADDRESS, "null");
        values.put(KEY_EXTENDED_INFO, CDUserActivityData.EXTENDED_INFO_NA);

        return values;
    }

    /**
     * Returns a value in min..max, both ends included; min must not exceed max, or nextInt throws.
     */
    private static int randInt(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ACTIVITY_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }
}
