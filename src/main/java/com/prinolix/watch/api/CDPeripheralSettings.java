/*
 * Holds a peripheral's watch-face time settings (time format, time source and timezone ID) and
 * converts them to and from a set of "key/value" strings. The set constructor parses such a set
 * over default values, and getSet builds the matching set, so a set from getSet read back by that
 * constructor gives the same three values; a null timezone ID is left out and comes back as the
 * device default.
 */
package com.prinolix.watch.api;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

public class CDPeripheralSettings {

    // -------------------------------------------------------------------------------------------------------------
    //	| Member Variables |
    // -------------------------------------------------------------------------------------------------------------
    private CDEnums.CDTimeFormat timeFormat;
    private CDEnums.CDTimeSource timeSource;
    private String timezoneId;

    // -------------------------------------------------------------------------------------------------------------
    //	| Constructor |
    // -------------------------------------------------------------------------------------------------------------
    public CDPeripheralSettings(CDEnums.CDTimeFormat timeFormat, CDEnums.CDTimeSource timeSource, String timezoneId) {
        // Stores the values as given, with no checks; timeFormat and timeSource must not be null
        // if getSet will be called later.
        this.timeFormat = timeFormat;
        this.timeSource = timeSource;
        this.timezoneId = timezoneId;
    }

    /**
     * Instantiates a CDPeripheralSettings object from a set returned by
     * getSettingsFromPeripheralForKey specifying time format settings for the
     * peripheral.
     *
     * @param set Settings entries of the form "key/value"; may be null.
     */
    public CDPeripheralSettings(Set<String> set) {
        // Default settings
        this.timeFormat = CDEnums.CDTimeFormat.STANDARD;
        this.timeSource = CDEnums.CDTimeSource.NETWORK;
        // Falls back to the device's current default zone, e.g. a phone set to Paris yields
        // "Europe/Paris".
        this.timezoneId = TimeZone.getDefault().getID();

        // A null set leaves all three defaults in place.
        if (set == null) {
            return;
        }

        // Entries are matched by prefix, then by suffix; an unknown suffix is ignored and keeps
        // the earlier value. If a key appears more than once, whichever entry the set's iterator
        // returns last wins.
        for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
            String s = iterator.next();
            if (s.startsWith("CDTimeFormat/")) {
                if (s.endsWith("/STANDARD")) {
                    this.timeFormat = CDEnums.CDTimeFormat.STANDARD;
                } else if (s.endsWith("/MILITARY")) {
                    this.timeFormat = CDEnums.CDTimeFormat.MILITARY;
                } else if (s.endsWith("/INTERNATIONAL")) {
                    this.timeFormat = CDEnums.CDTimeFormat.INTERNATIONAL;
                } else if (s.endsWith("/MILITARY_INTERNATIONAL")) {
                    // Reached for "CDTimeFormat/MILITARY_INTERNATIONAL", which the "/MILITARY" and
                    // "/INTERNATIONAL" tests miss because that string ends in "_INTERNATIONAL", so
                    // branch order does not matter here.
                    this.timeFormat = CDEnums.CDTimeFormat.MILITARY_INTERNATIONAL;
                } // else, there is some junk data
            } else if (s.startsWith("CDTimeSource/")) {
                if (s.endsWith("/NETWORK")) {
                    this.timeSource = CDEnums.CDTimeSource.NETWORK;
                } else if (s.endsWith("/GMT")) {
                    this.timeSource = CDEnums.CDTimeSource.GMT;
                } // else, there is some junk data
            } else if (s.startsWith("timezoneId/")) {
                // Skips the 11 characters of "timezoneId/", so "timezoneId/America/New_York" gives
                // "America/New_York"; the rest is stored unchecked.
                this.timezoneId = s.substring(11);
            }
        }
    }

    /**
     * Converts a CDPeripheralSettings object to a set so it can be passed
     * as an argument to setSettingsOnPeripheral.
     *
     * @return CDPeripheralSettings converted to a set.
     */
    public Set<String> getSet() {
        // A new HashSet on each call, so its order is unspecified.
        Set<String> set = new HashSet<String>();
        // Switching on a null timeFormat or timeSource throws NullPointerException, so both must
        // be set.
        switch (timeFormat) {
            case STANDARD:
                set.add("CDTimeFormat/STANDARD");
                break;
            case MILITARY:
                set.add("CDTimeFormat/MILITARY");
                break;
            case INTERNATIONAL:
                set.add("CDTimeFormat/INTERNATIONAL");
                break;
            case MILITARY_INTERNATIONAL:
                set.add("CDTimeFormat/MILITARY_INTERNATIONAL");
                break;
            default:
                break;
        }

        switch (timeSource) {
            case NETWORK:
                set.add("CDTimeSource/NETWORK");
                break;
            case GMT:
                set.add("CDTimeSource/GMT");
                break;
            default:
                break;
        }

        // A null timezone ID is omitted rather than written as "timezoneId/null"; reading the set
        // back then gives the default zone.
        if (timezoneId != null) {
            set.add("timezoneId/" + timezoneId);
        }

        return set;
    }

    public CDEnums.CDTimeFormat getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(CDEnums.CDTimeFormat timeFormat) {
        this.timeFormat = timeFormat;
    }

    public CDEnums.CDTimeSource getTimeSource() {
        return timeSource;
    }

    public void setTimeSource(CDEnums.CDTimeSource timeSource) {
        this.timeSource = timeSource;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

}
