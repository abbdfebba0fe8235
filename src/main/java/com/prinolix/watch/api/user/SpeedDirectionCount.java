/*
 * Mutable holder for one speed and bearing sample plus two int counters and a same-direction flag.
 * Nothing here updates the counters or the flag on its own; callers set every field through
 * setters.
 */
package com.prinolix.watch.api.user;

/**
 * Speed and bearing with a check count, a continue count
 * and a same-direction flag
 */
public class SpeedDirectionCount {

    float speed;
    int checkCount;
    int continueCount;
    float bearing;
    boolean sameDirection;

    /**
     * Leaves speed, bearing and both counts at 0 and sameDirection false.
     */
    public SpeedDirectionCount() {

    }

    /**
     * Sets only speed; the counts, bearing and flag keep their zero or false defaults.
     */
    public SpeedDirectionCount(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getCheckCount() {
        return checkCount;
    }

    public void setCheckCount(int checkCount) {
        this.checkCount = checkCount;
    }

    public int getContinueCount() {
        return continueCount;
    }

    public void setContinueCount(int continueCount) {
        this.continueCount = continueCount;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public boolean isSameDirection() {
        return sameDirection;
    }

    public void setSameDirection(boolean sameDirection) {
        this.sameDirection = sameDirection;
    }

    @Override
    public String toString() {
        return "SpeedDirectionCount{" +
                "speed=" + speed +
                ", checkCount=" + checkCount +
                ", continueCount=" + continueCount +
                ", bearing=" + bearing +
                ", sameDirection=" + sameDirection +
                '}';
    }
}
