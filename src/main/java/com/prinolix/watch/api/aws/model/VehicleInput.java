/*
 * Write-only JSON body with an email and a full name under "email" and "full_name", each omitted
 * while null under Gson's defaults.
 */
package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

/**
 * VehicleInput
 */
public class VehicleInput  {

    @SerializedName("email")
    private String email = null;

    @SerializedName("full_name")
    private String fullName = null;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }


}
