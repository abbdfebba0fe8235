package com.prinolix.watch.api.user_activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.prinolix.watch.api.user.CarInfo;
import com.prinolix.watch.api.user.CarfitUser;
import com.prinolix.watch.api.utilities.ImageHelper;

/**
 * User Account DB integration
 *
 */
public class UserAccountDBHelper extends SQLiteOpenHelper {

	private static final String TAG = UserAccountDBHelper.class.getSimpleName();

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database name
	private static final String DATABASE_NAME = "com.prinolix.watch.api."
			+ UserAccountDBHelper.class.getSimpleName();

	// user account table
	private static final String TABLE_ACCOUNT_ENTRIES = "table_user_account_info";

	// user account table column names
	private static final String KEY_ID = "key_id";
	private static final String KEY_FIRST_NAME = "key_first_name";
	private static final String KEY_LAST_NAME = "key_last_name";
	/**
	 * Unique and not null, so it is the conflict key that createUserAccountEntry updates on.
	 */
	private static final String KEY_EMAIL_ADDDRESS = "key_email_address";
	private static final String KEY_PHONE_NUMBER = "key_phone_number";
	private static final String KEY_PROFILE_IMAGE = "key_profile_image";

	// car table
	private static final String TABLE_CAR_INFO_ENTRIES = "table_car_info";

	/**
	 * Holds the account key_id; nothing in the schema ties it to the account table.
	 */
	private static final String KEY_USER_ID = "key_user_id";
	private static final String KEY_VIN = "key_vin";
	private static final String KEY_VIN_IMG = "key_vin_img";	
	private static final String KEY_YEAR = "key_year";
	private static final String KEY_BRAND = "key_brand";
	private static final String KEY_MODEL = "key_model";
	private static final String KEY_TRIM = "key_trim";
	private static final String KEY_MILAGE = "key_milage";
	private static final String KEY_VALUE = "key_value";

	// Creating Table
	private static final String CREATE_TABLE_ACCOUNT_ENTRIES = "CREATE TABLE "
			+ TABLE_ACCOUNT_ENTRIES + "(" + KEY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_FIRST_NAME + " TEXT,"
			+ KEY_LAST_NAME + " TEXT," + KEY_EMAIL_ADDDRESS + " TEXT NOT NULL UNIQUE,"
			+ KEY_PHONE_NUMBER + " TEXT," + KEY_PROFILE_IMAGE + " BLOB)";

	// Create Car info table
	private static final String CREATE_TABLE_CAR_INFO_ENTRIES = "CREATE TABLE "
			+ TABLE_CAR_INFO_ENTRIES + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_USER_ID + " INTEGER,"			
			+ KEY_VIN + " TEXT,"
			+ KEY_VIN_IMG + " TEXT,"
			+ KEY_BRAND + " TEXT,"
			+ KEY_MODEL + " TEXT,"
			+ KEY_TRIM + " TEXT,"
			+ KEY_MILAGE + " TEXT," 
			+ KEY_VALUE + " TEXT,"
			+ KEY_YEAR + " TEXT)";

	/**
	 * Constructor
	 */
	public UserAccountDBHelper (Context context) {
		// The file name is the package prefix plus the simple class name,
		// "com.prinolix.watch.api.UserAccountDBHelper"; renaming the class opens a new, empty
		// database.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creating the user account and car info tables
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_ACCOUNT_ENTRIES);
		db.execSQL(CREATE_TABLE_CAR_INFO_ENTRIES);
	}

	/**
	 * Upgrading the database
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {

	}

	/**
	 * insert the entry into the user account table
	 * @return the row id of the entry, or -1 on failure
	 */
	public long createUserAccountEntry(CarfitUser user) {
		Log.d(TAG, String.format("createUserAccountEntry()"));
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		// A null user returns -1, the same value an insert failure gives.
		if(user == null) {
			Log.d(TAG, String.format("Received carfir user information is null."));
			return -1;
		}

		values.put(KEY_FIRST_NAME, user.getFirst());
		values.put(KEY_LAST_NAME, user.getLast());
		values.put(KEY_EMAIL_ADDDRESS, user.getEmail());
		values.put(KEY_PHONE_NUMBER, user.getPhone());
		// Encode image into bytes
		if(user.getBitmap() != null) {
			byte[] bytes = ImageHelper.getBytes(user.getBitmap());
			values.put(KEY_PROFILE_IMAGE, bytes);
		} else {
			// With no bitmap an empty string goes into the BLOB column instead of image bytes.
			values.put(KEY_PROFILE_IMAGE, "");
		}

		// insert row; if the email is already stored, that row is updated in place so its key_id
		// stays and car rows stored under it still match
		long rowId = db.insertWithOnConflict(TABLE_ACCOUNT_ENTRIES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (rowId == -1 && user.getEmail() != null) {
			String[] args = new String[] { user.getEmail() };
			db.update(TABLE_ACCOUNT_ENTRIES, values, KEY_EMAIL_ADDDRESS + "=?", args);
			Cursor c = db.query(TABLE_ACCOUNT_ENTRIES, new String[] { KEY_ID }, KEY_EMAIL_ADDDRESS + "=?", args, null, null, null);
			try {
				if (c.moveToFirst()) {
					rowId = c.getLong(0);
				}
			} finally {
				c.close();
			}
		}
		Log.d(TAG, String.format("User Account Entry added, id: %d", rowId));
		return rowId;
	}

	/**
	 * insert car info
	 * @return the row id of the entry, or -1 on failure
	 */	
	public long createCarAccountEntry(CarInfo info) {
		Log.d(TAG, String.format("createCarAccountEntry()"));

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		if(info == null) {
			Log.d(TAG, String.format("Received car information is null."));
			return -1;
		}

		// delete previous entry car info entery if any
		String deleteQuery = "DELETE FROM " + TABLE_CAR_INFO_ENTRIES + " WHERE " + KEY_USER_ID + "=" + String.valueOf(info.getUserId());
		// This string is only logged; the delete itself runs through db.delete with the same
		// condition.
		Log.d(TAG, "Delete Query=>" + deleteQuery);
		// Deleting before inserting keeps at most one car row per user id, as far as rows are
		// written by this method.
		boolean isRecordDeleted = db.delete(TABLE_CAR_INFO_ENTRIES, KEY_USER_ID + "=" + String.valueOf(info.getUserId()), null) > 0;
		Log.d(TAG, "previous car info deleted?"+ isRecordDeleted);
		// fill car info
		values.put(KEY_USER_ID, info.getUserId());
		values.put(KEY_VIN, info.getVin());
		values.put(KEY_VIN_IMG, info.getVinImg());		
		values.put(KEY_BRAND, info.getBrand());
		values.put(KEY_MODEL, info.getModel());
		values.put(KEY_TRIM, info.getTrim());
		values.put(KEY_MILAGE, info.getMileage());
		values.put(KEY_VALUE, info.getValue());
		values.put(KEY_YEAR, info.getYear());

		// Inserting Row
		long rowId = db.insert(TABLE_CAR_INFO_ENTRIES, null, values);
		Log.d(TAG, String.format("Car Info Entry added, id: %d", rowId));
		// Returns -1 if the insert fails, even though earlier rows for this user were already
		// deleted.
		return rowId;
	}

	/**
	 * get the carfit user
	 */
	public CarfitUser getCarfitUser() {

		Log.d(TAG, String.format("getCarfitUser()"));

		Cursor c = null;
		SQLiteDatabase db = null;
		CarfitUser carfitUser = null;

		try {
			db = this.getReadableDatabase();
			// No selection or order is given, so with several accounts stored the row read is
			// whichever SQLite returns first.
			c = db.query(TABLE_ACCOUNT_ENTRIES, //Table name
					new String[] { KEY_EMAIL_ADDDRESS,
					KEY_PHONE_NUMBER, KEY_FIRST_NAME, KEY_LAST_NAME, KEY_ID, KEY_PROFILE_IMAGE}, //columns
					null, //selection
					null, //selections args
					null, //group by
					null, //having
					null, //order by
					null ); //limit
			// reading the first row
			if (c.moveToFirst()) {
				carfitUser = new CarfitUser(c.getString(c.getColumnIndex(KEY_FIRST_NAME)),
						c.getString(c.getColumnIndex(KEY_LAST_NAME)),
						c.getString(c.getColumnIndex(KEY_EMAIL_ADDDRESS)),
						c.getString(c.getColumnIndex(KEY_PHONE_NUMBER)),						
						c.getInt(c.getColumnIndex(KEY_ID)));
				carfitUser.setBitmap(ImageHelper.getPhoto(c.getBlob(c.getColumnIndex(KEY_PROFILE_IMAGE))));
			} else {
				// person information not found
				Log.d(TAG, "carfit user information not registered.");

			}
		} catch (Exception ex) {
			// Any exception leaves the result null, the same as when no account is stored.
			Log.d(TAG, "Carfit User", ex);
		} finally {
			if(c != null) {
				c.close();
			}
		}
		return carfitUser;
	}

	/**
	 * get the carInfo for user id
	 * @param userId
	 * @return the car info, or null if none is stored
	 */
	public CarInfo getCarInfo(int userId) {

		Log.d(TAG, String.format("getCarInfo()=>"+ userId));
		String selectQuery = "SELECT * FROM " + TABLE_CAR_INFO_ENTRIES
				+ " WHERE " + KEY_USER_ID + "=" + String.valueOf(userId);
		Log.d(TAG, selectQuery);

		Cursor c = null;
		SQLiteDatabase db = null;
		CarInfo carInfo = null;
		try {
			db = this.getReadableDatabase();
			c = db.rawQuery(selectQuery, null);
			// reading the first row
			if (c.moveToFirst()) {
				// The user id comes from the argument, not from the stored column.
				carInfo = new CarInfo(userId, c.getString(c.getColumnIndex(KEY_VIN)),
						c.getString(c.getColumnIndex(KEY_VIN_IMG)),
						c.getString(c.getColumnIndex(KEY_BRAND)),
						c.getString(c.getColumnIndex(KEY_MODEL)),
						c.getString(c.getColumnIndex(KEY_TRIM)),
						c.getString(c.getColumnIndex(KEY_MILAGE)),
						c.getString(c.getColumnIndex(KEY_VALUE)),
						c.getString(c.getColumnIndex(KEY_YEAR)));

			} else {
				// record not found CarFit specific for this user
				Log.d(TAG, "no record found!");

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d(TAG, "CarInfo", ex);
		} finally {
			if(c != null) {
				c.close();
			}
		}
		// Null both when no row matches and when reading fails.
		return carInfo;
	}
}
