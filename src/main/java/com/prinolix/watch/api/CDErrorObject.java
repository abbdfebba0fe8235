package com.prinolix.watch.api;

/**
 * An active error: its type and optional detail (a CDPeripheral for OAD_REQUIRED_NO_NETWORK, else null).
 */
public class CDErrorObject {

    private final CDEnums.CDError_v2 type;
    private final Object info;

    public CDErrorObject(CDEnums.CDError_v2 type, Object info) {
        this.type = type;
        this.info = info;
    }

    public CDEnums.CDError_v2 getType() {
        return type;
    }

    public Object getInfo() {
        return info;
    }
}
