/*
 * Gson request body with a single optional field, written under the JSON key "phone"; it can be
 * set but not read back.
 */
package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

/**
 * ButtonInputPrototype
 */
public class ButtonInputPrototype  {

    @SerializedName("phone")
    private String phone = null;

    public void setPhone(String phone) {
        this.phone = phone;
    }


}
