/*
 * Converts between user objects and the JSON the registration server exchanges. An instance built
 * around a CDUser serializes it for sending, with the name and phone as top-level keys and the
 * profile details as an attributes array. The static createUser reads that same layout back into a
 * CDUser. The static updateUser compares a server record with a user and returns only the fields
 * that need a PUT. UserRegistration uses the two static methods.
 */
package com.prinolix.watch.api.registration;

import android.util.Log;

import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistrationBuilder {
    private static final String TAG = UserRegistrationBuilder.class.getSimpleName();

    /**
     * Read only by createJSON and getAttributes; the static methods take their user as a parameter
     * instead.
     */
    private CDUser mUser;

    public UserRegistrationBuilder(CDUser user) {
        mUser = user;
    }

    /**
     * Returns null if any put throws. When the phone is set, it appears both as the top-level
     * "phone" key and as a "phone" attribute.
     */
    public String createJSON() {        
        JSONObject regJSON = new JSONObject();
        try {
            regJSON.put("username", mUser.getUserName());
            regJSON.put("firstname", mUser.getFirst());
            regJSON.put("lastname", mUser.getLast());
            regJSON.put("phone", mUser.getPhoneNumber());
            regJSON.put("registration_date", RegHelper.getTimestamp());
            regJSON.put("attributes", getAttributes());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        
        Log.d(TAG, regJSON.toString());
        
        return regJSON.toString();
    }

    /**
     * Top-level keys that are missing stay null. Any JSONException returns null instead of a
     * partial user, for example invalid JSON, an attribute entry without "name", or a non-array
     * "attributes".
     */
    public static CDUser createUser(String json) {
        try {
            JSONObject j = new JSONObject(json);
            
            String username = null;
            if (j.has("username")) {
                username = j.getString("username");
            }

            String firstname = null;
            if (j.has("firstname")) {
                firstname = j.getString("firstname");
            }
            
            String lastname = null;
            if (j.has("lastname")) {
                lastname = j.getString("lastname");
            }
            
            String birthday = null;
            String phone = null;
            String gender = null;
            int height = 0;
            int weight = 0;
            String lifestyle = null;

            // isNull is true both when "attributes" is absent and when it holds JSON null, so
            // either case skips the loop and keeps the defaults above.
            if (j.isNull("attributes") == false) {
                JSONArray attributes;
                attributes = j.getJSONArray("attributes");
                // Each entry is matched on its "name". Unknown names are ignored, and a repeated
                // name overwrites the earlier value. The phone is read only from the attributes,
                // never from a top-level "phone" key. For example, [{"name":"height","value":180}]
                // gives height 180 while weight stays 0.
                for (int i = 0; i < attributes.length(); i++) {
                    JSONObject attribute = attributes.getJSONObject(i);
                    if (attribute.getString("name").equals("birthday")) {
                        birthday = attribute.getString("value");
                    } 
                    if (attribute.getString("name").equals("phone")) {
                        phone = attribute.getString("value");                        
                    }
                    if (attribute.getString("name").equals("gender")) {
                        gender = attribute.getString("value");                        
                    }
                    if (attribute.getString("name").equals("height")) {
                        height = attribute.getInt("value");                        
                    }
                    if (attribute.getString("name").equals("weight")) {
                        weight = attribute.getInt("value");                        
                    }
                    if (attribute.getString("name").equals("lifestyle")) {
                        lifestyle = attribute.getString("value");
                    }
                }
            }

            // The constructor takes the phone second, ahead of the names, so the argument order
            // differs from the order the values were read in.
            CDUser user = new CDUser(username, phone, firstname, lastname,
                                     DevInfo.stringToCalendar(birthday),
                                     gender, height, weight, Util.getLifestyleForString(lifestyle));
            
            return user;
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Only the firstname, lastname and phone fields are compared. A field is added to the result
     * when the user's value is non-null and the server record either lacks that key or holds a
     * different string.
     */
    public static JSONObject updateUser(JSONObject json, CDUser user) {
        JSONObject updateJSON = new JSONObject();
        boolean update = false;
        
        try {
            // A null user field never triggers an update. For example, user first "Ann" against
            // server "Anna", with lastname and phone matching, returns {"firstname":"Ann"}.
            if (user.getFirst() != null) {
                if ((json.has("firstname") == false) ||
                        (user.getFirst().equals(json.getString("firstname")) == false)) {
                    updateJSON.put("firstname", user.getFirst());
                    update = true;
                }
            }

            if (user.getLast() != null) {
                if ((json.has("lastname") == false) ||
                    (user.getLast().equals(json.getString("lastname")) == false)) {
                    updateJSON.put("lastname", user.getLast());
                    update = true;
                }
            }

            if (user.getPhoneNumber() != null) {
                if ((json.has("phone") == false) ||
                    (user.getPhoneNumber().equals(json.getString("phone")) == false)) {
                    updateJSON.put("phone", user.getPhoneNumber());
                    update = true;
                }
            }

            // A JSONException part-way through discards any fields already collected and falls
            // through to null, which the caller reads as "nothing to update".
            if (update == true) {
                return updateJSON;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Nothing to update
        return null;
    }
        
    /**
     * Emits one {category, type, name, value} object per profile field that is set; unset fields
     * are left out rather than sent as empty values.
     */
    private JSONArray getAttributes() {
        JSONArray attributesArray = new JSONArray();
        
        if (mUser.getDob() != null) {
            JSONObject dobAttributeJSON = new JSONObject();
            try {
                dobAttributeJSON.put("category", "user");
                dobAttributeJSON.put("type", "string");
                dobAttributeJSON.put("name", "birthday");
                dobAttributeJSON.put("value", DevInfo.calendarToString(mUser.getDob()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attributesArray.put(dobAttributeJSON);
        }
        
        if (mUser.getPhoneNumber() != null) {
            JSONObject phoneNumberAttributeJSON = new JSONObject();
            try {
                phoneNumberAttributeJSON.put("category", "user");
                phoneNumberAttributeJSON.put("type", "string");
                phoneNumberAttributeJSON.put("name", "phone");
                phoneNumberAttributeJSON.put("value", mUser.getPhoneNumber());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attributesArray.put(phoneNumberAttributeJSON);
        }

        if (mUser.getGender() != null) {
            JSONObject genderAttributeJSON = new JSONObject();
            try {
                genderAttributeJSON.put("category", "user");
                genderAttributeJSON.put("type", "string");
                genderAttributeJSON.put("name", "gender");
                genderAttributeJSON.put("value", mUser.getGender());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attributesArray.put(genderAttributeJSON);
        }

        // Zero means unset here, matching createUser's default of 0, so a height of 0 is never
        // sent; the same rule applies to weight below.
        if (mUser.getHeight() != 0) {
            JSONObject heightAttributeJSON = new JSONObject();
            try {
                heightAttributeJSON.put("category", "user");
                heightAttributeJSON.put("type", "integer");
                heightAttributeJSON.put("name", "height");
                heightAttributeJSON.put("value", mUser.getHeight());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attributesArray.put(heightAttributeJSON);
        }

        if (mUser.getWeight() != 0) {
            JSONObject weightAttributeJSON = new JSONObject();
            try {
                weightAttributeJSON.put("category", "user");
                weightAttributeJSON.put("type", "integer");
                weightAttributeJSON.put("name", "weight");
                weightAttributeJSON.put("value", mUser.getWeight());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attributesArray.put(weightAttributeJSON);
        }

        if (mUser.getLifestyle() != null) {
            JSONObject lifestyleAttributeJSON = new JSONObject();
            try {
                lifestyleAttributeJSON.put("category", "user");
                lifestyleAttributeJSON.put("type", "string");
                lifestyleAttributeJSON.put("name", "lifestyle");
                // The enum goes out as a string via Util, and createUser turns it back with
                // Util.getLifestyleForString.
                lifestyleAttributeJSON.put("value", Util.getStringForLifestyle(mUser.getLifestyle()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attributesArray.put(lifestyleAttributeJSON);
        }
        
        return attributesArray;
    }
}
