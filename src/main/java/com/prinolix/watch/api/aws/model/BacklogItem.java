/*
 * Gson data holder for one backlog entry, mapping nine snake_case JSON keys to camelCase fields
 * with plain getters and setters and no logic. Every field starts as null, so a key missing from
 * the JSON reads back as null, not 0 or empty.
 */
package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

/**
 * BacklogItem
 */
public class BacklogItem  {

    /**
     * Boxed Integer, so a missing id (null) differs from 0; unboxing a null throws
     * NullPointerException.
     */
    @SerializedName("backlog_id")
    private Integer backlogId = null;

    @SerializedName("vehicle_id")
    private Integer vehicleId = null;

    @SerializedName("action_type")
    private String actionType = null;

    /**
     * Held as a bare Integer; this class does no range check on the month.
     */
    @SerializedName("scheduled_month")
    private Integer scheduledMonth = null;

    @SerializedName("maintenance_type")
    private String maintenanceType = null;

    /**
     * Integer, so values above 2147483647 can't be held.
     */
    @SerializedName("scheduled_meters")
    private Integer scheduledMeters = null;

    @SerializedName("status")
    private String status = null;

    /**
     * Kept as the raw string from the JSON; no date parsing is done here.
     */
    @SerializedName("created_on")
    private String createdOn = null;

    /**
     * BacklogItemReceiptImages declares no fields, so Gson builds an empty object here and keeps
     * none of the content under this key.
     */
    @SerializedName("receipt_images")
    private BacklogItemReceiptImages receiptImages = null;

    /**
     * Get backlogId
     * @return backlogId
     **/
    public Integer getBacklogId() {
        // Null when backlog_id was absent from the JSON.
        return backlogId;
    }

    public void setBacklogId(Integer backlogId) {
        this.backlogId = backlogId;
    }

    /**
     * Get vehicleId
     * @return vehicleId
     **/
    public Integer getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Integer vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Get actionType
     * @return actionType
     **/
    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    /**
     * Get scheduledMonth
     * @return scheduledMonth
     **/
    public Integer getScheduledMonth() {
        return scheduledMonth;
    }

    public void setScheduledMonth(Integer scheduledMonth) {
        this.scheduledMonth = scheduledMonth;
    }

    /**
     * Get maintenanceType
     * @return maintenanceType
     **/
    public String getMaintenanceType() {
        return maintenanceType;
    }

    public void setMaintenanceType(String maintenanceType) {
        this.maintenanceType = maintenanceType;
    }

    /**
     * Get scheduledMeters
     * @return scheduledMeters
     **/
    public Integer getScheduledMeters() {
        // Null when scheduled_meters was absent; check before unboxing.
        return scheduledMeters;
    }

    public void setScheduledMeters(Integer scheduledMeters) {
        this.scheduledMeters = scheduledMeters;
    }

    /**
     * Get status
     * @return status
     **/
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Get createdOn
     * @return createdOn
     **/
    public String getCreatedOn() {
        // Returns the string unchanged, in whatever format the server sent.
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    /**
     * Get receiptImages
     * @return receiptImages
     **/
    public BacklogItemReceiptImages getReceiptImages() {
        return receiptImages;
    }

    public void setReceiptImages(BacklogItemReceiptImages receiptImages) {
        // Setting null makes a default Gson instance leave receipt_images out of its output.
        this.receiptImages = receiptImages;
    }


}
