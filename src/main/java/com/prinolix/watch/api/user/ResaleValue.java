/*
 * Data holder for one resale value record: five int price figures (average, above, below, trade
 * and retail) and a period string. The constructor sets all six, each has a plain getter and
 * setter, and toString prints them in that order.
 */
package com.prinolix.watch.api.user;

public class ResaleValue {
    private int average;
    private int above;
    private int below;
    private int trade;
    private int retail;
    private String period;

    public int getAverage() {
        return average;
    }

    public void setAverage(int average) {
        this.average = average;
    }

    public int getAbove() {
        return above;
    }

    public void setAbove(int above) {
        this.above = above;
    }

    public int getBelow() {
        return below;
    }

    public void setBelow(int below) {
        this.below = below;
    }

    public int getRetail() {
        return retail;
    }

    public void setRetail(int retail) {
        this.retail = retail;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public int getTrade() {
        return trade;
    }

    public void setTrade(int trade) {
        this.trade = trade;
    }

    /**
     * Arguments go in the order average, above, below, trade, retail, period; trade comes before
     * retail, so callers must not swap those two ints.
     */
    public ResaleValue(int average, int above, int below, int trade, int retail, String period) {
        this.average = average;
        this.above = above;
        this.below = below;
        this.trade = trade;
        this.retail = retail;
        this.period = period;
    }

    @Override
    public String toString() {
        return "ResaleValue{" +
                "average=" + average +
                ", above=" + above +
                ", below=" + below +
                ", trade=" + trade +
                ", retail=" + retail +
                ", period='" + period + '\'' +
                '}';
    }
}
