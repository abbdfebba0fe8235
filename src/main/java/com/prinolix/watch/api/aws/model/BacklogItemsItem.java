/*
 * Gson data holder pairing a meters value with the backlog entries listed under "items";
 * BacklogItems is a list of these.
 */
package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * BacklogItemsItem
 */
public class BacklogItemsItem  {

    @SerializedName("meters")
    private Integer meters = null;

    /**
     * Null rather than an empty list when "items" is missing, so check before iterating.
     */
    @SerializedName("items")
    private List<BacklogItemsItemItemsItem> items = null;

    /**
     * Get meters
     * @return meters
     **/
    public Integer getMeters() {
        return meters;
    }

    public void setMeters(Integer meters) {
        this.meters = meters;
    }

    /**
     * Get items
     * @return items
     **/
    public List<BacklogItemsItemItemsItem> getItems() {
        return items;
    }

    public void setItems(List<BacklogItemsItemItemsItem> items) {
        this.items = items;
    }


}
