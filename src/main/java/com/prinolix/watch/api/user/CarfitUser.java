/*
 * Carries a user's name, contact details and id, all set once in the constructor. A photo can be
 * attached afterwards.
 */
package com.prinolix.watch.api.user;

import android.graphics.Bitmap;

/**
 * A CarFit user account, stored by UserAccountDBHelper.
 */
public class CarfitUser {

    private String first;
    private String last;
    private String email;
    private String phone;
    private int id;
    private Bitmap bitmap;

    public CarfitUser(String first, String last, String email, String phone, int id) {
        this.first = first;
        this.last = last;
        this.email = email;
        this.phone = phone;
        this.id = id;
    }

    public String getFirst() {
        return first;
    }

    public String getLast() {
        return last;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public int getId() {
        return id;
    }

    /**
     * Null until setBitmap is called, because the constructor takes no image.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        // Leaves out email, phone and the bitmap, so the string shows only id and name.
        return "CarfitUser{id=" + id + ", first='" + first + "', last='" + last + "'}";
    }
}
