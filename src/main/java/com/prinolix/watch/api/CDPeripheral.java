package com.prinolix.watch.api;

/**
 * A peripheral as the SDK reports it to the app: a snapshot of name, address and state.
 */
public class CDPeripheral {

    private final String name;
    private final String address;
    private final boolean bonded;
    private final boolean connected;
    private final boolean associated;

    public CDPeripheral(String name, String address, boolean bonded, boolean connected, boolean associated) {
        this.name = name;
        this.address = address;
        this.bonded = bonded;
        this.connected = connected;
        this.associated = associated;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isBonded() {
        return bonded;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAssociated() {
        return associated;
    }

    /** Equal by address, like Peripheral; the state flags are ignored. */
    @Override
    public boolean equals(Object o) {
        return (o instanceof CDPeripheral) && (address != null) && address.equals(((CDPeripheral) o).address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
