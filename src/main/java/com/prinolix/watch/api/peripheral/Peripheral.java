package com.prinolix.watch.api.peripheral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * This class stores and provides properties of discovered bluetooth
 * peripherals.
 * These properties consist of name, address and device bond state.
 * If a property does not contain any usable data,
 * the return value of the corresponding property query method is null.
 * Use the bond state to judge if the peripheral is available
 * or if it needs to be associated first.
 * A <b>not bonded</b> peripheral is a peripheral that was either not bonded ever
 * before or it was bonded but and while disconnected it has lost its bonding
 * information.
 * A <b>bonded</b> peripheral is a peripheral that can be successfully connected,
 * possibly after being paired first.
 * An <b>associated</b> peripheral is a peripheral that needs to be paired before
 * a connection can be established. An associated peripheral can only be connected
 * if the application has exclusive control, e.g. if all bonded pairing information
 * is cleared on the peripheral before connecting to it.
 * @see Peripheral.BondState
 */
public class Peripheral {

    /**
     * Enum indicating the bond state of a peripheral.
     */
    public enum BondState {
        NOT_BONDED(1), BONDED(2), ASSOCIATED(3);

        /**
         * These ids are what the database stores in the bond state column, so changing 1, 2 or 3
         * would misread rows already saved.
         */
        private final int dbId;
        private BondState(int id) {
            dbId = id;
        }
        /**
         * Get the data base identifier. Can be used to store the state in a
         * data base.
         * @return The data base identifier.
         */
        public int getDbId() {
            return dbId;
        }
    }

    /* application context */
    private Context mContext;

    /* bluetooth device address */
    private String mAddress;

    /* user specific device name */
    private String mName;

    /* bond state of peripheral */
    private BondState mBondState;

    /* bluetooth device object used to connect and interact with peripheral */
    private BluetoothDevice mBluetoothDevice;

    private boolean isNordic ;

    /**
     * Creates a new peripheral object with device address, name and bond state.
     * @param context The application context.
     * @param address The peripheral address.
     * @param name The peripheral name.
     * @param bondState The peripheral bond state.
     * @see Peripheral.BondState
     */
    public Peripheral(Context context, String address, String name,
            BondState bondState) {
        this.mContext = context;
        this.mAddress = address;
        this.mName = name;
        this.mBondState = bondState;
        // The device is resolved from the address given here; setAddress does not refresh it.
        this.mBluetoothDevice  = getNewBluetoothDevice(address);
        this.isNordic = false;
    }

    /**
     * Creates a new peripheral object with device address, name and a bond
     * state identifier.
     * @param context The application context.
     * @param address The peripheral address.
     * @param name The peripheral name.
     * @param bondStateId The peripheral bond state data base identifier.
     * @see Peripheral.BondState#getDbId()
     */
    public Peripheral(Context context, String address, String name,
            int bondStateId) {
        this.mContext = context;
        this.mAddress = address;
        this.mName = name;
        // If no state has the given id, mBondState stays null, and toString then prints the state
        // as unknown.
        for (BondState _bondState: BondState.values()) {
            if (_bondState.getDbId() == bondStateId) {
                this.mBondState = _bondState;
                break;
            }
        }
        this.mBluetoothDevice  = getNewBluetoothDevice(address);
        this.isNordic = false;
    }

    private BluetoothDevice getNewBluetoothDevice(String address){
        BluetoothManager mBluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice _btDev = null;
        // Without a Bluetooth manager or adapter the device stays null; getBluetoothDevice retries
        // the lookup later.
        if(mBluetoothManager != null) {
            BluetoothAdapter adapter = mBluetoothManager.getAdapter();
            if( adapter!= null) {
                // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
                // Bluetooth address, so such an address makes the constructor fail.
                _btDev = adapter.getRemoteDevice(address);
            }
        }
        return _btDev;
    }

    /**
     * Placeholder for copying all attributes from another peripheral;
     * currently does nothing.
     * @param srcPeripheral The source peripheral.
     */
    public void setAll(Peripheral srcPeripheral){
    }

    /**
     * Get the bluetooth device address of the peripheral.
     * @return The bluetooth device address of the peripheral.
     */
    public String getAddress() {
        return this.mAddress;
    }

    /**
     * Set the bluetooth device address of the peripheral
     * @param address The bluetooth device address of the peripheral.
     */
    public void setAddress(String address) {
        this.mAddress = address;
    }

    /**
     * Get the user specific peripheral name.
     * @return The user specific peripheral name.
     */
    public String getName() {
        return this.mName;
    }

    /**
     * Set the user specific peripheral name.
     * @param name The user specific peripheral name.
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Get the bond state of the peripheral.
     * @return The bond state of the peripheral.
     */
    public BondState getBondState() {
        return this.mBondState;
    }

    /**
     * Set the bond state of the peripheral.
     * @param bondState The bond state of the peripheral.
     */
    public void setBondState(BondState bondState) {
        this.mBondState = bondState;
    }

    public BluetoothDevice getBluetoothDevice() {
        // Resolves the device lazily when it could not be obtained at construction, for example
        // when no adapter was available then.
        if(mBluetoothDevice == null) {
            mBluetoothDevice = getNewBluetoothDevice(mAddress);
        }
        return mBluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.mBluetoothDevice = bluetoothDevice;
    }

    public boolean isNordic() {
        return isNordic;
    }

    public void setNordic(boolean isNordic) {
        this.isNordic = isNordic;
    }

    @Override
    public boolean equals(Object peripheral) {
        Peripheral _peripheral = (Peripheral)peripheral;
        if (_peripheral == null)
            return false;
        // Equality is by address alone. Name, bond state and the Nordic flag are ignored, and a
        // peripheral with a null address equals nothing, not even itself.
        if ((this.mAddress != null) && (_peripheral.mAddress != null) && this.mAddress.equals(_peripheral.mAddress)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (mAddress != null) ? mAddress.hashCode() : 0;
    }

    @Override
    public String toString() {
        if(this.mBondState !=null){
            return "Peripheral [name=" + mName + ", isNordic=" + isNordic + 
                    ", address=" + mAddress + ", bondedState=" + this.mBondState.toString() + "]";
        }
        else {
            return "Peripheral [name=" + mName + ", isNordic=" + isNordic + 
                    ", address=" + mAddress + ", bondedState=" + "unknown" + "]";
        }
    }
}
