/*
 * Driver record with a name, an email and an optional in-memory picture. The name and email are
 * set only by the constructor and have no setters.
 */
package com.prinolix.watch.api.domain;

import android.graphics.Bitmap;

/**
 * A driver record, keyed by email in the driver table of DrivesDBHelper.
 */
public class Driver {

    private String firstName;
    private String lastName;
    private String email;
    /**
     * The only field that can change after construction; it stays null until setDriverImage runs.
     */
    private Bitmap driverImage;

    public Driver(String firstName, String lastName, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public Bitmap getDriverImage() {
        return driverImage;
    }

    public void setDriverImage(Bitmap driverImage) {
        this.driverImage = driverImage;
    }
}
