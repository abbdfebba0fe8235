package com.prinolix.watch.api.domain;

import android.util.Log;

import com.prinolix.watch.api.CDEnums;

/**
 * This class analyses if a drive type is acceleration or deceleration
 *
 */
public class SpeedAnalyzer {

    /**
     * number of current drive type
     */
    private int driveTypeCount = 0;

    /**
     * Defines no of speed data points required to identify nature of drive
     */
    public final int NO_OF_SPEED_DATA_POINTS = 3;

    /** Same value as DriveLocationService.MIN_SPEED_ACCEL_DECEL_POINTS */
    public final int MIN_SPEED_ACCEL_DECEL_POINTS = 3;

    /**
     * last fed speed into the drive analyser
     */
    private float lastSpeed = 0;

    /**
     * current drive type. Can be one of Acceleration/Deceleration/Unknown
     */
    private CDEnums.CFDriveType driveType = CDEnums.CFDriveType.UNKNOWN;

    public SpeedAnalyzer() {
        this.driveTypeCount = 0;
        this.lastSpeed = 0;
        this.driveType = CDEnums.CFDriveType.UNKNOWN;
    }

    public CDEnums.CFDriveType getDriveType() {
        return driveType;
    }

    /**
     * @return number of times current drive type has been encountered
     */
    public int getDriveTypeCount() {
        return driveTypeCount;
    }

    public void setDriveTypeCount(int driveTypeCount) {
        this.driveTypeCount = driveTypeCount;
    }


    /**
     * @param currentSpeed
     * @return the nature of drive based on Accelerated speed or De-accelerated speed
     */
    public CDEnums.CFDriveType identifyDriveType(float currentSpeed) {
        Log.d("SPEED_TAG", "Feeding new speed : " + currentSpeed);

        // These three checks are separate ifs, not else-if. When an acceleration or deceleration
        // run ends, the state becomes UNKNOWN and the block below classifies the same sample at
        // once. Example: feeding 10, 12, 15, 14 returns UNKNOWN, ACCELARATION (count 2),
        // ACCELARATION (count 3), then DEACCELARATION (count 2).
        if (this.driveType == CDEnums.CFDriveType.ACCELARATION) {
            //When the previous bucket is Accelaration we had increase in the speed previous to this
            if (currentSpeed > lastSpeed) {
                this.driveTypeCount++;
            } else {//There was no further increment in speed
                this.driveTypeCount = 1;
                this.driveType = CDEnums.CFDriveType.UNKNOWN;
            }
        }
        //The previous bucket had decelaratoin
        if (this.driveType == CDEnums.CFDriveType.DEACCELARATION) {
            if (currentSpeed < lastSpeed) {//Check if speed has reduced furthur
                this.driveTypeCount++;
            } else {
                this.driveTypeCount = 1;
                this.driveType = CDEnums.CFDriveType.UNKNOWN;
            }
        }

        if (this.driveType == CDEnums.CFDriveType.UNKNOWN) {
            // Only the very first sample after construction matches, because every reset below
            // sets the count to 1. Calling setDriveTypeCount(0) while lastSpeed is 0 makes the
            // next sample count as first again.
            if (0.0 == lastSpeed && 0 == driveTypeCount) {
                //First data point: only remember it
                this.driveTypeCount = 1;
                lastSpeed = currentSpeed;
                return this.driveType;
            }
            if (currentSpeed > lastSpeed) {
                Log.d("SPEED_TAG", "[SPEED_TAG]Nature of drive set to: " + CDEnums.CFDriveType.ACCELARATION);
                this.driveTypeCount++;
                this.driveType = CDEnums.CFDriveType.ACCELARATION;
            } else if (currentSpeed < lastSpeed) {
                Log.d("SPEED_TAG", "[SPEED_TAG]Nature of drive set to: " + CDEnums.CFDriveType.DEACCELARATION);
                this.driveTypeCount++;
                this.driveType = CDEnums.CFDriveType.DEACCELARATION;
            } else {//The speed is same 2 continuous times. We don't know anything yet about the nature of drive
                this.driveTypeCount = 1;//Setting the drive type count to 1 to discard the first data point.
                this.driveType = CDEnums.CFDriveType.UNKNOWN;
            }
        }

        lastSpeed = currentSpeed;
        return this.driveType;
    }

    @Override
    public String toString() {
        return "SpeedAnalyzer{" +
                "driveTypeCount=" + driveTypeCount +
                ", driveType=" + driveType +
                '}';
    }
}
