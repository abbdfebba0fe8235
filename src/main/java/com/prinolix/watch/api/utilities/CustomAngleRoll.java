/*
 * Keeps one angle shared by all instances and steps it by a signed amount, folding the result back
 * into 0..360.
 */
package com.prinolix.watch.api.utilities;

public class CustomAngleRoll {
    /**
     * Static, so building any instance overwrites the angle for every other one.
     */
    private static int angle;
    private static final int MAX_ANGLE = 361;

    public CustomAngleRoll(int angle) {
        CustomAngleRoll.angle = angle;
    }

    public static void incrementAngle(int increment) {
        angle += increment;

        // Wrap the angle back into the range 0..360
        do {
            // Above 360, 361 is subtracted: 350 plus 20 gives 370, then 9; an increment of 800
            // from 0 gives 439, then 78.
            if (angle > 360) {
                angle -= MAX_ANGLE;
            } else if (angle < 0) {
                // Below zero, 361 is added: -5 becomes 356.
                angle = MAX_ANGLE + angle;
            }
        } while (angle < 0 || angle > 360);
    }
}
