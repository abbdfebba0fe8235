/*
 * Gson data holder for one entry inside a BacklogItemsItem group. It has the same nine JSON keys
 * as BacklogItem but is a separate class, so the two can't be used in place of each other. Every
 * field starts as null and there is no logic beyond getters and setters.
 */
package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

/**
 * BacklogItemsItemItemsItem
 */
public class BacklogItemsItemItemsItem  {

    /**
     * Boxed Integer: null when the key is absent, and unboxing it throws NullPointerException.
     */
    @SerializedName("backlog_id")
    private Integer backlogId = null;

    @SerializedName("vehicle_id")
    private Integer vehicleId = null;

    @SerializedName("action_type")
    private String actionType = null;

    /**
     * No range check on the month is done here.
     */
    @SerializedName("scheduled_month")
    private Integer scheduledMonth = null;

    @SerializedName("maintenance_type")
    private String maintenanceType = null;

    /**
     * Integer, so meter values above 2147483647 can't be held.
     */
    @SerializedName("scheduled_meters")
    private Integer scheduledMeters = null;

    @SerializedName("status")
    private String status = null;

    /**
     * Raw string from the JSON; not parsed as a date.
     */
    @SerializedName("created_on")
    private String createdOn = null;

    /**
     * Its type declares no fields, so Gson keeps none of the content under receipt_images.
     */
    @SerializedName("receipt_images")
    private BacklogItemsItemItemsItemReceiptImages receiptImages = null;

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
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    /**
     * Get receiptImages
     * @return receiptImages
     **/
    public BacklogItemsItemItemsItemReceiptImages getReceiptImages() {
        return receiptImages;
    }

    public void setReceiptImages(BacklogItemsItemItemsItemReceiptImages receiptImages) {
        // Setting null makes a default Gson instance leave receipt_images out of its output.
        this.receiptImages = receiptImages;
    }


}
