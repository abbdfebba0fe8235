/*
 * Gson data holder for two Boolean results, email_success and text_success.
 */
package com.prinolix.watch.api.aws.model;

import com.google.gson.annotations.SerializedName;

/**
 * ButtonOutput
 */
public class ButtonOutput  {

    /**
     * Null when the key is absent; Boolean.TRUE.equals(getEmailSuccess()) avoids the
     * NullPointerException a plain unbox would throw.
     */
    @SerializedName("email_success")
    private Boolean emailSuccess = null;

    @SerializedName("text_success")
    private Boolean textSuccess = null;

    /**
     * Get emailSuccess
     * @return emailSuccess
     **/
    public Boolean getEmailSuccess() {
        return emailSuccess;
    }

    public void setEmailSuccess(Boolean emailSuccess) {
        this.emailSuccess = emailSuccess;
    }

    /**
     * Get textSuccess
     * @return textSuccess
     **/
    public Boolean getTextSuccess() {
        return textSuccess;
    }

    public void setTextSuccess(Boolean textSuccess) {
        this.textSuccess = textSuccess;
    }


}
