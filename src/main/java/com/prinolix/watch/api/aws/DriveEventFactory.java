/*
 * Builds drive-event objects from a type string plus trip, time and location data, for the event
 * model classes. createDriveEvent picks the event class by comparing the type case-insensitively
 * against the constants, then fills the fields shared by every event. Each typed create method
 * calls it, casts the result to its own class, and sets that kind's extra fields only when an
 * event was produced. The shorter overloads pass zeros and a null data file to the longer ones.
 */
package com.prinolix.watch.api.aws;

import android.location.Location;
import android.util.Log;

import com.prinolix.watch.api.aws.model.CalibrationEvent;
import com.prinolix.watch.api.aws.model.DriveEvent;
import com.prinolix.watch.api.aws.model.EndOfTripEvent;
import com.prinolix.watch.api.aws.model.HardDrivingEvent;
import com.prinolix.watch.api.aws.model.RoadShockEvent;
import com.prinolix.watch.api.aws.model.StartOfTripEvent;
import com.prinolix.watch.api.aws.model.StraightLineDrivingEvent;

import java.math.BigDecimal;

public class DriveEventFactory {

    /**
     * createDriveEvent matches these strings case-insensitively. The caller's own spelling, not
     * the constant, is what gets stored on the event.
     */
    public static final String StartOfTripEventType = "start_of_trip";
    public static final String EndOfTripEventType = "end_of_trip";
    public static final String RoadShockEventType = "road_shock";
    public static final String HardDrivingEventType = "hard_driving";
    public static final String StraightLineDrivingEventType = "straight_line_driving";
    /**
     * Accepted as names but not built: createDriveEvent logs an error and returns null for these
     * two and for error.
     */
    public static final String StraightLineAccelerationEventType = "straight_line_acceleration";
    public static final String StraightLineDecelerationEventType = "straight_line_deceleration";
    public static final String CalibrationEventType = "calibration";
    public static final String ErrorEventType = "error";

    private static final String TAG = "CFSDK:DriveEventFactory";


    /**
     * Returns a new event of the class chosen by type with the common fields set, or null for any
     * type that has no event class.
     */
    public static DriveEvent createDriveEvent(String type,
                                         String trip_id,
                                         Integer unix_time,
                                         Location location,
                                         Integer gps_logging
    ) {

        DriveEvent newEvent = null;
        String message = null;

        // A null type throws NullPointerException here, before any matching.
        if (type.equalsIgnoreCase(StartOfTripEventType)) {
            newEvent = new StartOfTripEvent();
        } else if (type.equalsIgnoreCase(EndOfTripEventType)) {
            newEvent = new EndOfTripEvent();
        } else if (type.equalsIgnoreCase(RoadShockEventType)) {
            newEvent = new RoadShockEvent();
        } else if (type.equalsIgnoreCase(HardDrivingEventType)) {
            newEvent = new HardDrivingEvent();
        } else if (type.equalsIgnoreCase(StraightLineDrivingEventType)) {
            newEvent = new StraightLineDrivingEvent();
        } else if (type.equalsIgnoreCase(StraightLineAccelerationEventType)) {
            message = "Drive event not yet implemented: " + type;
        } else if (type.equalsIgnoreCase(StraightLineDecelerationEventType)) {
            message = "Drive event not yet implemented: " + type;
        } else if (type.equalsIgnoreCase(CalibrationEventType)) {
            newEvent = new CalibrationEvent();
        } else if (type.equalsIgnoreCase(ErrorEventType)) {
            message = "Drive event not yet implemented: " + type;
        } else {
            // Anything outside the listed names, including an empty string, falls through to this
            // error.
            message = "Invalid drive event type: " + type;
        }

        // Any type that produced a message ends here with an error log and null, so every caller
        // must null-check the result.
        if (message != null) {
            Log.e(TAG, message);
            return null;
        }

        if (newEvent != null) {
            // Stores type as the caller wrote it; for example, "Road_Shock" matches road_shock but
            // is saved as "Road_Shock".
            newEvent.setType(type);
            newEvent.setTripId(trip_id);
            newEvent.setUnixTime(unix_time);
            // Without a Location the position, speed, heading and altitude setters are never
            // called, so those fields keep whatever the event class defaults to. The GPS fix below
            // is still set.
            if (location != null) {
                // BigDecimal(double) keeps the exact binary value of the double, so a latitude of
                // 0.1 becomes 0.1000000000000000055511151231257827021181583404541015625 rather
                // than 0.1.
                newEvent.setLatitude(new BigDecimal(location.getLatitude()));
                newEvent.setLongitude(new BigDecimal(location.getLongitude()));
                // getSpeed and getBearing return floats, which are widened to double before
                // conversion. Both are 0 when the Location has no speed or bearing.
                newEvent.setSpeed(new BigDecimal(location.getSpeed()));
                newEvent.setHeading(new BigDecimal(location.getBearing()));
                // The cast truncates toward zero, so 12.9 m becomes 12 and -3.7 m becomes -3.
                newEvent.setAltitude((int) location.getAltitude());
            }
            newEvent.setGpsFix(gps_logging);
        }

        return newEvent;
    }

    public static StartOfTripEvent createStartOfTripEvent(String type,
                                                          String trip_id,
                                                          Integer unix_time,
                                                          Location location,
                                                          Integer gps_logging
    ) {
        // The caller must pass a type matching this method. createDriveEvent picks the class from
        // the string, and the cast throws ClassCastException if that class is not a
        // StartOfTripEvent. A null result from an unbuilt type passes through the cast as null.
        return (StartOfTripEvent) createDriveEvent(type, trip_id, unix_time, location, gps_logging);
    }

    public static EndOfTripEvent createEndOfTripEvent(String type,
                                                      String trip_id,
                                                      Integer unix_time,
                                                      Location location,
                                                      Integer gps_logging,
                                                      Integer meters_traveled,
                                                      Integer accel_events,
                                                      Integer decel_events,
                                                      Integer road_shocks,
                                                      Integer hard_driving_events
    ) {
        // The same cast rule applies here. The counters are set only when an event was created;
        // otherwise null is returned untouched.
        EndOfTripEvent newEvent = (EndOfTripEvent) createDriveEvent(type, trip_id, unix_time, location, gps_logging);
        if (newEvent != null) {
            newEvent.setMetersTraveled(meters_traveled);
            newEvent.setAccel(accel_events);
            newEvent.setDecel(decel_events);
            newEvent.setShocks(road_shocks);
            newEvent.setHardDrive(hard_driving_events);
        }

        return newEvent;
    }

    public static EndOfTripEvent createEndOfTripEvent(String type,
                                                      String trip_id,
                                                      Integer unix_time,
                                                      Location location,
                                                      Integer gps_logging
    ) {
        // Convenience overload in which all five counters are 0.
        return createEndOfTripEvent(type, trip_id, unix_time, location, gps_logging, 0, 0, 0, 0, 0);
    }

    public static RoadShockEvent createRoadShockEvent(String type,
                                                      String trip_id,
                                                      Integer unix_time,
                                                      Location location,
                                                      Integer gps_logging,
                                                      Integer shock_level,
                                                      String datafile
    ) {
        // The data file and shock level are applied only to a created event; a null from
        // createDriveEvent is returned as is.
        RoadShockEvent newEvent = (RoadShockEvent) createDriveEvent(type, trip_id, unix_time, location, gps_logging);
        if (newEvent != null) {
            newEvent.setDatafile(datafile);
            newEvent.setShockLevel(shock_level);
        }
        return newEvent;
    }

    public static RoadShockEvent createRoadShockEvent(String type,
                                                      String trip_id,
                                                      Integer unix_time,
                                                      Location location,
                                                      Integer gps_logging
    ) {
        // Shock level 0 and no data file.
        return createRoadShockEvent(type, trip_id, unix_time, location, gps_logging, 0, null);
    }

    public static HardDrivingEvent createHardDrivingEvent(String type,
                                                          String trip_id,
                                                          Integer unix_time,
                                                          Location location,
                                                          Integer gps_logging,
                                                          Integer driving_level,
                                                          String datafile
    ) {
        // The data file and driving level are applied only when createDriveEvent returned an
        // event.
        HardDrivingEvent newEvent = (HardDrivingEvent) createDriveEvent(type, trip_id, unix_time, location, gps_logging);
        if (newEvent != null) {
            newEvent.setDatafile(datafile);
            newEvent.setDrivingLevel(driving_level);
        }

        return newEvent;
    }

    public static HardDrivingEvent createHardDrivingEvent(String type,
                                                          String trip_id,
                                                          Integer unix_time,
                                                          Location location,
                                                          Integer gps_logging
    ) {
        // Driving level 0 and no data file.
        return createHardDrivingEvent(type, trip_id, unix_time, location, gps_logging, 0, null);
    }

    @SuppressWarnings("unused")
    public static StraightLineDrivingEvent createStraightLineDrivingEvent(String type,
                                                                          String trip_id,
                                                                          Integer unix_time,
                                                                          Location location,
                                                                          Integer gps_logging,
                                                                          Double average_angle_bias,
                                                                          Double bump_threshold,
                                                                          Double fft_threshold,
                                                                          Double features_threshold,
                                                                          String datafile
    ) {
        // Sets the data file on the event when creation succeeded.
        StraightLineDrivingEvent newEvent = (StraightLineDrivingEvent) createDriveEvent(type, trip_id, unix_time, location, gps_logging);
        if (newEvent != null) {
            newEvent.setDatafile(datafile);
        }

        return newEvent;
    }

    public static StraightLineDrivingEvent createStraightLineDrivingEvent(String type,
                                                                          String trip_id,
                                                                          Integer unix_time,
                                                                          Location location,
                                                                          Integer gps_logging
    ) {
        // Passes 0.0 for the four doubles and a null data file.
        return createStraightLineDrivingEvent(type, trip_id, unix_time, location, gps_logging, 0.0, 0.0, 0.0, 0.0, null);
    }

    public static CalibrationEvent createCalibrationEvent(String type,
                                                          String trip_id,
                                                          Integer unix_time,
                                                          Location location,
                                                          Integer gps_logging,
                                                          Integer calibration_x_offset,
                                                          Integer calibration_y_offset,
                                                          Integer calibration_z_offset,
                                                          Integer calibration_roll_offset
    ) {
        // The four offsets are copied only onto a created event. The cast requires type to name
        // the calibration kind.
        CalibrationEvent newEvent = (CalibrationEvent) createDriveEvent(type, trip_id, unix_time, location, gps_logging);

        if (newEvent != null) {
            newEvent.setCalXOffset(calibration_x_offset);
            newEvent.setCalYOffset(calibration_y_offset);
            newEvent.setCalZOffset(calibration_z_offset);
            newEvent.setCalRollOffset(calibration_roll_offset);
        }

        return newEvent;
    }

    public static CalibrationEvent createCalibrationEvent(String type,
                                                          String trip_id,
                                                          Integer unix_time,
                                                          Location location,
                                                          Integer gps_logging
    ) {
        // All four calibration offsets default to 0.
        return createCalibrationEvent(type, trip_id, unix_time, location, gps_logging, 0, 0, 0, 0);
    }

}
