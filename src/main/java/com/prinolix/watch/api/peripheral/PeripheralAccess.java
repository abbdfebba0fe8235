package com.prinolix.watch.api.peripheral;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A wrapper providing in memory access to all found bluetooth peripherals by
 * asynchronous storing in the database internally.
 */
public class PeripheralAccess {
    /**
     * A custom log tag to catch logs with.
     */
    private static final String TAG = PeripheralAccess.class.getSimpleName();

    /* application context */
    private Context mContext;

    /* singleton instance */
    private static volatile PeripheralAccess mInstance;

    /* currently active peripheral */
    private Peripheral mActivePeripheral;

    /* list of all peripherals */
    private ArrayList<Peripheral> mPeripherals;

    /**
     * Returns the singleton instance of the peripheral access.
     * @param context The current application context.
     * @return The singleton instance.
     */
    public static PeripheralAccess getInstance(Context context) {
        // Only the first context passed is kept; later calls ignore their context.
        if (mInstance == null) {
            synchronized (PeripheralAccess.class) {
                if (mInstance == null)
                    mInstance = new PeripheralAccess(context);
            }
        }
        return mInstance;
    }

    /**
     * Constructs a new peripheral access.
     * @param context The current application context.
     */
    private PeripheralAccess(Context context) {
        mContext = context;
        mPeripherals = new ArrayList<Peripheral>();
        mPeripherals = PeripheralDBHelper.getInstance(mContext).getAllEntries();
        for(Peripheral p : mPeripherals){
            Log.d(TAG, p.toString());
        }
        String mAddress = CDServicePreferences.getInstance(context)
                .getString(CDServicePreferences.PrefKey.LAST_CONNECTED_DEVICE);
        // Restores the active peripheral from the last saved address. It stays null when nothing
        // was saved or no stored entry has that address.
        mActivePeripheral = getPeripheral(mAddress);
    }

    /**
     * Set the currently active peripheral.
     * @param peripheral The peripheral to set as active one.
     */
    public void setActivePeripheral(Peripheral peripheral) {
        mActivePeripheral = peripheral;
        String address = null;
        if (peripheral != null) {
            address = peripheral.getAddress();
        }
        // A null address is saved too, so the next start finds no active peripheral.
        CDServicePreferences.getInstance(mContext).putString(CDServicePreferences.PrefKey.LAST_CONNECTED_DEVICE, address);
    }

    /**
     * Retrieve the currently active peripheral.
     * @return The currently active peripheral or null if there is none.
     */
    public Peripheral getActivePeripheral() {
        return mActivePeripheral;
    }

    /**
     * Retrieve whether the specified peripheral is active.
     * @param peripheral The peripheral to check if it is active.
     * @return True if the peripheral is active, false otherwise.
     */
    public boolean isActivePeripheral(Peripheral peripheral) {
        return peripheral.equals(mActivePeripheral);
    }

    /**
     * Create an in memory entry for a non existing peripheral.
     * Additionally calls for an internal store to the database.
     * @param peripheral The peripheral data to be added.
     */
    public void createPeripheral(Peripheral peripheral) {
        // There is no duplicate check here. Adding an address that is already listed leaves two
        // in-memory entries, while the database keeps one row.
        mPeripherals.add(peripheral);
        /* Create the database entry asynchronously */
        AsyncDBCreate asyncDBPut = new AsyncDBCreate();
        asyncDBPut.execute(peripheral);
    }
    
    /**
     * Create an in memory entry for an existing peripheral if none exists.
     * Additionally calls for an internal store or update to the database.
     * If a peripheral with the same address exists, the current one will be
     * removed and replaced by the given one.
     * @param peripheral The peripheral data to be updated.
     */
    public void updatePeripheral(Peripheral peripheral) {
    	boolean isActive = false;
    	// This is checked before the old entry is removed, so the replacement can take over the
    	// active slot. Only the address has to match.
    	if (mActivePeripheral != null && mActivePeripheral.equals(peripheral)) {
    		isActive = true;
    	}
    	for (Iterator<Peripheral> nextPeripheral = mPeripherals.iterator(); nextPeripheral.hasNext(); ) {
            Peripheral p = nextPeripheral.next();
            if (p.equals(peripheral)) {
                /* Delete the database entry asynchronously */
                AsyncDBRemove asyncDBRemove = new AsyncDBRemove();
                // AsyncTask.execute runs tasks one at a time in submission order, so this delete
                // completes before the create queued below.
                asyncDBRemove.execute(peripheral);
                nextPeripheral.remove();
                break;
            }
        }
    	// The new object is appended whether or not an older entry was found, so an update moves
    	// the peripheral to the end of the list.
    	mPeripherals.add(peripheral);
    	if (isActive) {
    		mActivePeripheral = peripheral;
    	}
        /* Update / create the database entry asynchronously */
        AsyncDBCreate asyncDBPut = new AsyncDBCreate();
        asyncDBPut.execute(peripheral);
    }

    /**
     * Remove an in memory entry for an existing peripheral.
     * Additionally calls for an internal remove from the database.
     * @param peripheral The peripheral data to be removed.
     */
    public void removePeripheral(Peripheral peripheral) {
    	// Clearing the active peripheral also clears the saved last-connected address.
    	if (isActivePeripheral(peripheral)) {
    		setActivePeripheral(null);
    	}
        for (Iterator<Peripheral> nextPeripheral = mPeripherals.iterator(); nextPeripheral.hasNext(); ) {
            Peripheral p = nextPeripheral.next();
            if (p.equals(peripheral)) {
                /* Delete the database entry asynchronously */
                AsyncDBRemove asyncDBRemove = new AsyncDBRemove();
                asyncDBRemove.execute(peripheral);
                nextPeripheral.remove();
                // Only the first entry with a matching address is removed.
                break;
            }
        }
    }

    /**
     * Removes all associated peripherals.
     */
    public void removeAllAssociatedPeripherals() {
        /* iterate over a copy, removePeripheral modifies mPeripherals */
        for (Peripheral peripheral : new ArrayList<Peripheral>(mPeripherals)) {
            if (peripheral.getBondState() == Peripheral.BondState.ASSOCIATED) {
                removePeripheral(peripheral);
            }
        }
    }

    /**
     * Returns the peripheral with the specified address or null if there is
     * none with the matching address.
     * @param address The address of the peripheral to return.
     * @return A peripheral with the matching address. Might return null.
     */
    public Peripheral getPeripheral(String address) {
        for (Peripheral peripheral : mPeripherals) {
            // The stored address is the receiver, so a null argument simply matches nothing.
            if (peripheral.getAddress().equals(address))
                return peripheral;
        }
        return null;
    }

    /**
     * Look up the stored peripheral with the address of the specified device.
     * If the stored name differs from the device name, the stored entry is
     * discarded from memory.
     * @param device The bluetooth device to check.
     * @return The matching stored peripheral, or null if none matched.
     */
    public Peripheral checkPeripheral(BluetoothDevice device) {
        Peripheral staleNamePeripheral = null;
        for (Peripheral peripheral : mPeripherals) {
            try  {
                // Exceptions, such as a stored entry with a null name, are logged and that entry
                // is skipped.
                if (peripheral.getAddress().equals(device.getAddress())) {
                    if(peripheral.getName().equals(device.getName())){
                        return peripheral;
                    }else{
                        // On an address match with a different name, the in-memory entry is
                        // dropped after the loop. Its database row is kept, so it comes back when
                        // the list is next loaded from the database.
                        staleNamePeripheral = peripheral;
                        break;
                    }
                }
                else {
                    continue;
                }
            }
            catch(Exception e) {
                Log.e(TAG, "checkperipheral exception, e");
            }
        }
        if (staleNamePeripheral != null) {
            this.mPeripherals.remove(staleNamePeripheral);
        }
        return null;
    }

    /**
     * Returns a list of all peripherals that are stored in the database.
     * @return All stored peripherals.
     */
    public ArrayList<Peripheral> getAllPeripherals() {
        // This is the internal list itself; changes made through it bypass the database tasks.
        return mPeripherals;
    }

    /**
     * Return a list of all bonded and associated peripherals that are stored
     * in the database.
     * @return All stored peripherals.
     */
    public ArrayList<Peripheral> getAllBondedAndAssociatedPeripherals() {
        ArrayList<Peripheral> peripherals = new  ArrayList<Peripheral>();
        for (Peripheral peripheral : mPeripherals) {
            // Entries with a null bond state also pass this test.
            if (peripheral.getBondState() != Peripheral.BondState.NOT_BONDED)
                peripherals.add(peripheral);
        }
        return peripherals;
    }

    /**
     * Asynchronous task running a create to the database in its own task.
     */
    private class AsyncDBCreate extends AsyncTask<Peripheral, String, String> {
        public AsyncDBCreate() {
        }
        @Override
        protected String doInBackground(Peripheral... params) {
            // createEntry inserts or updates by address, so this task serves both create and
            // update.
            PeripheralDBHelper db = PeripheralDBHelper.getInstance(mContext);
            db.createEntry(params[0]);
            return null;
        }
        @Override
        protected void onPostExecute(String param) {
        }
    }

    /**
     * Asynchronous task running a remove to the database in its own task.
     */
    private class AsyncDBRemove extends AsyncTask<Peripheral, String, String> {
        public AsyncDBRemove() {
        }
        @Override
        protected String doInBackground(Peripheral... params) {
            PeripheralDBHelper db = PeripheralDBHelper.getInstance(mContext);
            db.deleteEntry(params[0]);
            return null;
        }
        @Override
        protected void onPostExecute(String param) {
        }
    }

    /**
     * For now it contains a hardcoded name-check
     *
     * @param name - nullable name
     * @return boolean
     */
    private boolean isConnecteDevice(String name) {
        if (name != null && (name.toLowerCase().contains("cookoo")
                || name.toLowerCase().contains("cogito")
                || name.toLowerCase().contains("cog\u0131to"))) {
            return true;
        }
        return false;
    }

}
