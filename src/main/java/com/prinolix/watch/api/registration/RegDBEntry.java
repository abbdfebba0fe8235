package com.prinolix.watch.api.registration;

/**
 * One row of the registration queue (table_reg_entries in RegDBHelper).
 */
public class RegDBEntry {

    private long id;
    private int type;
    private String json;
    private String deviceId;
    private int prio;
    private long associatedId;

    public RegDBEntry(long id, int type, String json, String deviceId, int prio, long associatedId) {
        this.id = id;
        this.type = type;
        this.json = json;
        this.deviceId = deviceId;
        this.prio = prio;
        this.associatedId = associatedId;
    }

    /**
     * A new entry: its id is set once it is written, its associated id stays 0 for a root entry.
     */
    public RegDBEntry(int type, String json, String deviceId, int prio) {
        this(0, type, json, deviceId, prio, 0);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public String getJson() {
        return json;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getPrio() {
        return prio;
    }

    public long getAssociatedId() {
        return associatedId;
    }

    public void setAssociatedId(long associatedId) {
        this.associatedId = associatedId;
    }
}
