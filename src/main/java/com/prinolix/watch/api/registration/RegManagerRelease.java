/*
 * Turns user, phone and watch registration requests and sample uploads into rows of a local
 * registration database, then wakes RegManagerService to send them. Each public entry point checks
 * that a BluetoothService has been set and builds a list of RegDBEntryWrapper objects, where an
 * entry may point to a parent entry added earlier in the same list. The list then goes to
 * AsyncDBPut, which writes the rows in list order on a background thread and copies each parent's
 * new row ID into its children. When the writes finish, it starts RegManagerService with
 * ACTION_DB_ENTRY_ADDED. The result of user registration goes back through the callback stored by
 * the last registerUser or updateUser call.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.user.CDUser;

import java.util.ArrayList;
import java.util.List;

public class RegManagerRelease extends RegManager {

	private static final String TAG = RegManagerRelease.class.getSimpleName();

	/**
	 * Set through setBluetoothService; while it is null, every public registration and sample
	 * method logs an error and returns without queuing anything.
	 */
	private BluetoothService mBluetoothService;

    private Context mContext;
    /**
     * Cached at construction and read for the registration state, the username and the app-version
     * flag.
     */
    private CDServicePreferences mPrefs;

    /**
     * At most one of these two callbacks is non-null, because each register or update call sets
     * one and clears the other.
     */
    private ICDServiceCallbacks mOldRegUserCallbacks = null;
    private ICDServiceCallbacks_v2.OnUserRegisteredCallback mNewRegUserCallback = null;

	public RegManagerRelease(Context context) {

		mContext = context;
		mPrefs = CDServicePreferences.getInstance(context);
	}

    @Override
	public void setBluetoothService(BluetoothService bluetoothService) {

		mBluetoothService = bluetoothService;

	}

	/**
	 * Notifies the registered callback of the finished registration status
	 * @param registered registration result
     */
    @Override
    public void registerUserFinished(boolean registered) {

        // Does nothing if no callback has been stored, for example before any registerUser or
        // updateUser call.
        if (mOldRegUserCallbacks != null)
            mOldRegUserCallbacks.onUserRegistered(registered);
        else if (mNewRegUserCallback != null)
            mNewRegUserCallback.onUserRegistered(registered);
    }

    /**
     * This method takes care of following procedure to register an user
     * - Update Shared preferences with registered user
     * - Register user
     * - Register phone
     * - if connected to watch, register watch
     */
    @Override
    public void registerUser(CDUser user, ICDServiceCallbacks cbs) {

        // The callback is stored even if registration then stops because no BluetoothService is
        // set; in that case no rows are queued.
        mOldRegUserCallbacks = cbs;
        mNewRegUserCallback = null;

        registerUser(user);
    }

    @Override
    public void registerUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback cb) {

        mOldRegUserCallbacks = null;
        mNewRegUserCallback = cb;

        registerUser(user);
    }

    /**
     * With a watch connected this queues five rows: the user; the phone, linked to the user; the
     * phone samples, linked to the phone; the watch registration, linked to the phone; and the
     * watch samples, linked to the watch registration. Without a watch, only the first three are
     * queued.
     */
    private void registerUser(CDUser user) {

        // Update Shared preferences with registered user ------------------------------------------
        if (mBluetoothService == null) {
            Log.e(TAG, "BluetoothService has not been set");
            return;
        }

        // Preferences are updated here at once, while the database rows are written later by
        // AsyncDBPut.
        CDServicePreferences.getInstance(mContext).setUser(user);

        // Register user ---------------------------------------------------------------------------
        UserRegistrationBuilder userReg = new UserRegistrationBuilder(user);

        List<RegDBEntryWrapper> entries = new ArrayList<RegDBEntryWrapper>();
        // A null parent makes the user row the root of the chain.
        addRegUserEntry(entries, null, userReg.createJSON());
        AsyncDBPut asyncDBPut = new AsyncDBPut();
        asyncDBPut.execute(entries);
    }



    /**
     * Unlike registerUser, this queues only a single user row, with no phone or watch rows
     * attached.
     */
    @Override
    public void updateUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback cb) {

        mOldRegUserCallbacks = null;
        mNewRegUserCallback = cb;

        // Update Shared preferences with registered user ------------------------------------------
        if (mBluetoothService == null) {
            Log.e(TAG, "BluetoothService has not been set");
            return;
        }

        CDServicePreferences.getInstance(mContext).setUser(user);

        // Register user ---------------------------------------------------------------------------
        UserRegistrationBuilder userReg = new UserRegistrationBuilder(user);

        List<RegDBEntryWrapper> entries = new ArrayList<RegDBEntryWrapper>();
        addUpdateUserEntry(entries, userReg.createJSON());
        AsyncDBPut asyncDBPut = new AsyncDBPut();
        asyncDBPut.execute(entries);
    }

    @Override
	public void registerPhone() {

		if(mBluetoothService == null) {
			Log.e(TAG, "BluetoothService has not been set");
			return;
		}

		// Check pre-conditions --------------------------------------------------------------------
		// If there is no registered user -> stop handling
		if (mPrefs.getInt(CDServicePreferences.PrefKey.REG_STATE) == CDServicePreferences.STATE_USER_NOT_REG)
		{
			Log.d(TAG, "registerPhone: User is not logged in -> discard");
			return;
		}

		// If the phone is not paired -> stop handling
		if (mBluetoothService.getLocalDeviceAddress() == null) {
			Log.d(TAG, "registerPhone: Device address is not available -> discard");
			return;
		}

		List<RegDBEntryWrapper> entries = new ArrayList<RegDBEntryWrapper>();
		// Queues the phone row as a root, followed by its phone samples and, if a watch is
		// connected, the watch registration and watch samples, so up to four rows.
		addRegPhoneEntry(entries, null);
		AsyncDBPut asyncDBPut = new AsyncDBPut();
		asyncDBPut.execute(entries);
	}

	@Override
	public void sendPhoneSamples(PhoneSamplesBuilder samples) {

		if(mBluetoothService == null) {
			Log.e(TAG, "BluetoothService has not been set");
			return;
		}

		// Check pre-conditions --------------------------------------------------------------------
		// If there is no registered user -> stop handling
		if (mPrefs.getInt(CDServicePreferences.PrefKey.REG_STATE) == CDServicePreferences.STATE_USER_NOT_REG)
		{
			Log.d(TAG, "sendPhoneSamples: User is not logged in -> discard");
			return;
		}

        // If the phone is not paired -> stop handling
        if (mBluetoothService.getLocalDeviceAddress() == null) {
            Log.d(TAG, "sendPhoneSamples: Device address is not available -> discard");
            return;
        }

		List<RegDBEntryWrapper> entries = new ArrayList<RegDBEntryWrapper>();
		// Samples sent on their own have no parent row.
		addPhoneSamples(entries, null, samples);
		AsyncDBPut asyncDBPut = new AsyncDBPut();
		asyncDBPut.execute(entries);
	}


    @Override
    public void registerWatch() {

        if(mBluetoothService == null) {
            Log.e(TAG, "BluetoothService has not been set");
            return;
        }

        // Check pre-conditions --------------------------------------------------------------------
        // If there is no registered user -> stop handling
        if (mPrefs.getInt(CDServicePreferences.PrefKey.REG_STATE) == CDServicePreferences.STATE_USER_NOT_REG)
        {
            Log.d(TAG, "registerWatch: User is not logged in -> discard");
            return;
        }

        // If the phone is not paired -> stop handling
        if (mBluetoothService.getLocalDeviceAddress() == null) {
            Log.d(TAG, "registerWatch: Device address is not available -> discard");
            return;
        }

        // If there is no watch connected -> stop handling
        if (!mBluetoothService.isConnected())
            return;


        // Queues the watch registration as a root row plus its watch samples beneath it.
        List<RegDBEntryWrapper> entries = new ArrayList<RegDBEntryWrapper>();
        addRegWatchEntry(entries, null);
        AsyncDBPut asyncDBPut = new AsyncDBPut();
        asyncDBPut.execute(entries);
    }

    @Override
    public void sendWatchSamples(WatchSamplesBuilder samples, String deviceId) {

        if(mBluetoothService == null) {
            Log.e(TAG, "BluetoothService has not been set");
            return;
        }

        // Check pre-conditions --------------------------------------------------------------------
        // If there is no registered user -> stop handling
        if (mPrefs.getInt(CDServicePreferences.PrefKey.REG_STATE) == CDServicePreferences.STATE_USER_NOT_REG)
        {
            Log.d(TAG, "sendWatchSamples: User is not logged in -> discard");
            return;
        }

        // If the phone is not paired -> stop handling
        if (mBluetoothService.getLocalDeviceAddress() == null) {
            Log.d(TAG, "sendWatchSamples: Device address is not available -> discard");
            return;
        }

        List<RegDBEntryWrapper> entries = new ArrayList<RegDBEntryWrapper>();
        addWatchSamples(entries, null, samples, deviceId);
        AsyncDBPut asyncDBPut = new AsyncDBPut();
        asyncDBPut.execute(entries);
    }


    /**
     * The user row is added before the phone chain, so it precedes its children in the list, as
     * AsyncDBPut needs.
     */
    private void addRegUserEntry(List<RegDBEntryWrapper> entries, RegDBEntry associatedEntry, String user)
    {
        // Register user ---------------------------------------------------------------------------
        RegDBEntry regUserEntry = new RegDBEntry(RegDBHelper.TYPE_REG_USER, user, "", 0);
        entries.add(new RegDBEntryWrapper(regUserEntry, associatedEntry));

        // Register phone
        addRegPhoneEntry(entries, regUserEntry);

    }

    /**
     * This is the same user row as in addRegUserEntry, but with no parent and no children.
     */
    private void addUpdateUserEntry(List<RegDBEntryWrapper> entries, String user)
    {

        RegDBEntry regUserEntry = new RegDBEntry(RegDBHelper.TYPE_REG_USER, user, "", 0);
        entries.add(new RegDBEntryWrapper(regUserEntry, null));
    }

    /**
     * Adds the phone row, its samples and, when a watch is connected, the watch rows; the samples
     * and the watch registration are all linked to the phone row.
     */
    private void addRegPhoneEntry(List<RegDBEntryWrapper> entries, RegDBEntry associatedEntry)
    {
        // Register phone --------------------------------------------------------------------------
        // Create JSON content
        PhoneRegistrationBuilder phoneRegBuilder = new PhoneRegistrationBuilder(mContext);

        RegDBEntry regPhoneEntry = new RegDBEntry(RegDBHelper.TYPE_REG_PHONE, phoneRegBuilder.createJSON(), "", 0);
        entries.add(new RegDBEntryWrapper(regPhoneEntry, associatedEntry));

        // Check if "use" and/or "download" samples could be included ------------------------------
        PhoneSamplesBuilder phoneSamplesBuilder = new PhoneSamplesBuilder(mContext);
        // A "use" event is included on every phone registration.
        phoneSamplesBuilder.addAppEvent("use");

        // When APP_VERSION_UPDATED is set, the samples also carry a "download" event and the
        // current app version; the flag is not cleared here.
        if (mPrefs.getBoolean(CDServicePreferences.PrefKey.APP_VERSION_UPDATED))
        {
            // Event - download
            phoneSamplesBuilder.addAppEvent("download");
            phoneSamplesBuilder.setAppVersion(RegHelper.getAppVersion(mContext));
        }

        addPhoneSamples(entries, regPhoneEntry, phoneSamplesBuilder);

        // Add watch registration -------------------------------------------------------------------
        addRegWatchEntry(entries, regPhoneEntry);
    }

    private void addPhoneSamples(List<RegDBEntryWrapper> entries, RegDBEntry associatedEntry, PhoneSamplesBuilder samples)
    {
        RegDBEntry phoneSamplesEntry = new RegDBEntry(RegDBHelper.TYPE_PHONE_SAMPLES, samples.createJSON(), "", 0);
        entries.add(new RegDBEntryWrapper(phoneSamplesEntry, associatedEntry));
    }

    /**
     * Returns without adding anything when no watch is connected. Otherwise it adds two rows: the
     * watch registration under the given parent, and the watch samples under that registration.
     */
    private void addRegWatchEntry(List<RegDBEntryWrapper> entries, RegDBEntry associatedEntry)
    {
        // If there is no watch connected -> stop handling
        if (!mBluetoothService.isConnected())
            return;

        // Register watch --------------------------------------------------------------------------
        // Get data from the Bluetooth device information Service
        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        // The address and name come from the live Bluetooth connection. Manufacturer, model,
        // serial, PnP ID and hardware revision are whatever the DeviceInfo singleton currently
        // holds.
        WatchRegistrationBuilder watchRegBuilder = new WatchRegistrationBuilder(mContext,
            mBluetoothService.getConnectedDeviceAddress(),
            mPrefs.getString(CDServicePreferences.PrefKey.USERNAME),
            mBluetoothService.getConnectedDeviceName(),
            deviceInfo.getDeviceManufacturer(),
            deviceInfo.getModelNumber(),
            deviceInfo.getSerialNumber(),
            deviceInfo.getPnpId(),
            deviceInfo.getHardwareRevision());

        RegDBEntry watchRegEntry = new RegDBEntry(RegDBHelper.TYPE_REG_WATCH, watchRegBuilder.createJSON(), "", 0);
        entries.add(new RegDBEntryWrapper(watchRegEntry, associatedEntry));

        // Add FW and SW revision samples ----------------------------------------------------------
        WatchSamplesBuilder watchSamplesBuilder = new WatchSamplesBuilder(mContext,
            mBluetoothService.getConnectedDeviceAddress());

        // Firmware and software revisions travel in the samples row, not the registration row.
        watchSamplesBuilder.setFWRevision(deviceInfo.getFirmwareRevision());
        watchSamplesBuilder.setSWRevision(deviceInfo.getSoftwareRevision());

        // Include phone pairing information
        watchSamplesBuilder.setPhonePairing();

        // Combine IDs
        String deviceId = RegHelper.md5(
            mPrefs.getString(CDServicePreferences.PrefKey.USERNAME) + "-" +
            mBluetoothService.getConnectedDeviceAddress());

        // deviceId is RegHelper.md5 of the username and connected address joined by a hyphen; for
        // example, user "user1" and address "00:11:22:33:44:55" hash the string
        // "user1-00:11:22:33:44:55".
        addWatchSamples(entries, watchRegEntry, watchSamplesBuilder, deviceId);
    }

    private void addWatchSamples(List<RegDBEntryWrapper> entries, RegDBEntry associatedEntry, WatchSamplesBuilder samples, String deviceId)
    {
        // The caller's deviceId goes into the third constructor argument, which every other entry
        // kind here leaves empty.
        RegDBEntry watchSamples = new RegDBEntry(RegDBHelper.TYPE_WATCH_SAMPLES, samples.createJSON(), deviceId, 0);
        entries.add(new RegDBEntryWrapper(watchSamples, associatedEntry));
    }

    /**
     * Pairs a row to be written with the row it belongs to. The parent is held as an object from
     * the same batch rather than an ID, because its ID exists only after AsyncDBPut inserts it.
     */
    private class RegDBEntryWrapper {

        private RegDBEntry mPrimaryEntry;
        private RegDBEntry mAssociatedEntry;

        public RegDBEntryWrapper(RegDBEntry primaryEntry, RegDBEntry associatedEntry) {
            mPrimaryEntry = primaryEntry;
            mAssociatedEntry = associatedEntry;
        }

        public RegDBEntry getPrimaryEntry() {
            return mPrimaryEntry;
        }

        public RegDBEntry getAssociatedEntry() {
            return mAssociatedEntry;
        }
    }

    /**
     * Only the first list passed to execute is written; the String result is always null and
     * serves only to reach onPostExecute.
     */
    private class AsyncDBPut extends AsyncTask<List<RegDBEntryWrapper>, String, String> {

        public AsyncDBPut() {
        }

        @Override
        protected String doInBackground(List<RegDBEntryWrapper>... params) {

            RegDBHelper db = RegDBHelper.getInstance(mContext);
            List<RegDBEntryWrapper> entries = params[0];

            // Relies on list order: a parent is inserted and its ID stored via setId before any
            // later child reads it with getId.
            for (RegDBEntryWrapper entry : entries)
            {
                // Assign primary ID of associated entry
                if (entry.getAssociatedEntry() != null)
                    entry.getPrimaryEntry().setAssociatedId(entry.getAssociatedEntry().getId());

                // Create DB entry and store the assigned ID
                long id = db.createEntry(entry.getPrimaryEntry());
                // Storing the returned ID on the object is what lets later children in the same
                // batch link to this row.
                entry.getPrimaryEntry().setId(id);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String param) {
            // Runs on the main thread after all rows of the batch are inserted, so the service is
            // woken once per batch and finds every row already present.
            notifyEntryAdded();
        }
    }

    private void notifyEntryAdded() {

        // Notify the service that new entries are available in the DB
        Intent i = new Intent(mContext, RegManagerService.class);
        i.setAction(RegManagerService.ACTION_DB_ENTRY_ADDED);
        mContext.startService(i);
    }
}
