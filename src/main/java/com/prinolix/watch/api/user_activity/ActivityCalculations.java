/*
 * Rebuilds a list of activity reports from watch and phone sources as a series of chunks of at
 * most 66 seconds, merging the two sources where both cover the same time. calculateEntries walks
 * the input from last to first, turns each non-empty report into per-second rates kept per source,
 * and before replacing a source's held report calls getConstructedReport to spend the held reports
 * over the gap back to the current report's timestamp. The held DisectedReport objects are mutable
 * and shared across these calls, and decreaseTime shrinks them as chunks are cut. Chunks are
 * prepended, so the output keeps the input's order.
 */
package com.prinolix.watch.api.user_activity;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Utilities for calculations for activities
 */
public class ActivityCalculations
{
    /**
     * An empty input gives an empty list: the loop never runs and the final call, with both held
     * reports null, returns null.
     */
    public static ArrayList<CDUserActivityData> calculateEntries(ArrayList<CDUserActivityData> entries) {
        ArrayList<CDUserActivityData> res = new ArrayList<>();
        DisectedReport watchReport = null;
        DisectedReport phoneReport = null;
        CDUserActivityData report;
        ArrayList<CDUserActivityData> constructedReports;

        ListIterator<CDUserActivityData> li = entries.listIterator(entries.size());
        // Iterate in reverse.
        while(li.hasPrevious()) {
            report = li.previous();
            // Skipping zero-length reports also keeps disectReport from dividing by zero.
            if (getDurationForReport(report) == 0)
                continue;
            // Fills the span between the later held reports and this one before this report
            // replaces the held one of its own source.
            constructedReports = getConstructedReport(watchReport, phoneReport, report);
            if (constructedReports != null)
                res.addAll(0, constructedReports);
            // Only this report's source is replaced; the other source's held report carries over
            // and can keep feeding chunks into earlier gaps.
            if (report.getMeasurementSource() == CDUserActivityData.MEASUREMENT_SOURCE_WATCH) {
                watchReport = disectReport(report);
            } else {
                phoneReport = disectReport(report);
            }
        }

        // No earlier report bounds the first report, so whatever seconds the held reports still
        // have are emitted in full.
        constructedReports = getConstructedReport(watchReport, phoneReport, null);
        if (constructedReports != null)
            res.addAll(0, constructedReports);
        return res;
    }

    /**
     * Steps are not counted; rest 30, medium 20 and high 10 seconds give 60.
     */
    public static int getDurationForReport(CDUserActivityData report) {
        return report.getSecRest() + report.getSecMediumActivity() + report.getSecHighActivity();
    }

    /**
     * 300 steps over 150 seconds gives 2.0 steps per second; rest, medium and high seconds become
     * fractions of the duration the same way.
     */
    private static DisectedReport disectReport(CDUserActivityData report) {
        int duration = getDurationForReport(report);
        return new DisectedReport((double)report.getSteps() / duration, (double)report.getSecRest() / duration, (double)report.getSecMediumActivity() / duration,
                (double)report.getSecHighActivity() / duration, duration, report.getTimestamp(), report.getWatchAddress());
    }

    private static ArrayList<CDUserActivityData> getConstructedReport(DisectedReport watchReport, DisectedReport phoneReport, CDUserActivityData nextReport) {
        ArrayList<CDUserActivityData> constructedReports = new ArrayList<>();
        int constructedDuration = 0;
        int timeToNextReport = 0;

        if (nextReport != null) {
            if (watchReport != null && watchReport.getDuration() > 0 && phoneReport != null && phoneReport.getDuration() > 0) {
                // With both sources live, the gap runs from the later held timestamp: held 1000
                // and 980 against a current 850 gives 150.
                timeToNextReport = Math.max(watchReport.getTimestamp(), phoneReport.getTimestamp()) - nextReport.getTimestamp();
            }
            else if (watchReport != null && watchReport.getDuration() > 0) {
                timeToNextReport = watchReport.getTimestamp() - nextReport.getTimestamp();
            }
            else if (phoneReport != null && phoneReport.getDuration() > 0) {
                timeToNextReport = phoneReport.getTimestamp() - nextReport.getTimestamp();
            }
            else
                return null;
        }
        else {
            // Without a following report, the gap is the longer remaining held duration.
            if (watchReport != null && watchReport.getDuration() > 0 && phoneReport != null && phoneReport.getDuration() > 0) {
                timeToNextReport = Math.max(watchReport.getDuration(), phoneReport.getDuration());
            }
            else if (watchReport != null && watchReport.getDuration() > 0) {
                timeToNextReport = watchReport.getDuration();
            }
            else if (phoneReport != null && phoneReport.getDuration() > 0) {
                timeToNextReport = phoneReport.getDuration();
            }
            else
                return null;
        }

        // Equal timestamps yield no chunks; a negative gap skips the loop and returns an empty
        // list rather than null.
        if (timeToNextReport == 0)
            return null;

        // Watch only, 150 s left at timestamp 1000, gap 150: chunks of 60 (timestamp 1000), 60
        // (940) and 30 (880), ending with duration and gap at 0.
        while (timeToNextReport > 0) {
            if (watchReport != null && watchReport.getDuration() > 0 && phoneReport != null && phoneReport.getDuration() > 0) {
                constructedDuration = Math.max(watchReport.getDuration(), phoneReport.getDuration());
                if (constructedDuration > 0) {
                    if (timeToNextReport < constructedDuration) {
                        constructedDuration = timeToNextReport;
                    }
                    // Spans up to 66 seconds stay whole; 67 becomes 60 and then 7.
                    if (constructedDuration > 66) {
                        constructedDuration = 60;
                    }
                    // Chunks are cut from the later end backward and carry the timestamp held
                    // before decreaseTime, so prepending leaves them oldest first.
                    constructedReports.add(0, getConstructedReportForDuration(watchReport, phoneReport, constructedDuration));
                    // Both reports shrink by the full chunk even if one had fewer seconds left;
                    // that one reaches zero or below and drops out of later branches.
                    watchReport.decreaseTime(constructedDuration);
                    phoneReport.decreaseTime(constructedDuration);
                    timeToNextReport -= constructedDuration;
                    continue;
                }
            }
            else if (watchReport != null && watchReport.getDuration() > 0) {
                constructedDuration = watchReport.getDuration();
                if (constructedDuration > 0) {
                    if (timeToNextReport < constructedDuration) {
                        constructedDuration = timeToNextReport;
                    }
                    if (constructedDuration > 66) {
                        constructedDuration = 60;
                    }
                    constructedReports.add(0, getConstructedReportForDuration(watchReport, constructedDuration));
                    watchReport.decreaseTime(constructedDuration);
                    timeToNextReport -= constructedDuration;
                    continue;
                }
            }
            else if (phoneReport != null && phoneReport.getDuration() > 0) {
                constructedDuration = phoneReport.getDuration();
                if (constructedDuration > 0) {
                    if (timeToNextReport < constructedDuration) {
                        constructedDuration = timeToNextReport;
                    }
                    if (constructedDuration > 66) {
                        constructedDuration = 60;
                    }
                    constructedReports.add(0, getConstructedReportForDuration(phoneReport, constructedDuration));
                    phoneReport.decreaseTime(constructedDuration);
                    timeToNextReport -= constructedDuration;
                    continue;
                }
            }
            // Neither held report has seconds left, so any remaining gap gets no chunks.
            break;
        }
        return constructedReports;
    }

    private static CDUserActivityData getConstructedReportForDuration(DisectedReport watchReport, DisectedReport phoneReport, int duration) {
        // Steps take the higher of the two rates.
        double stepsPerSec = Math.max(watchReport.getStepsPerSec(), phoneReport.getStepsPerSec());
        double restPerSec = 0;
        double mediumPerSec = 0;
        double highPerSec = 0;

        // Rest, medium and high rates come together from one source: the higher high rate wins,
        // then the higher medium rate, and a full tie picks the phone.
        if (watchReport.getHighPerSec() > phoneReport.getHighPerSec()) {
            restPerSec = watchReport.getRestPerSec();
            mediumPerSec = watchReport.getMediumPerSec();
            highPerSec = watchReport.getHighPerSec();
        }
        else if (phoneReport.getHighPerSec() > watchReport.getHighPerSec()) {
            restPerSec = phoneReport.getRestPerSec();
            mediumPerSec = phoneReport.getMediumPerSec();
            highPerSec = phoneReport.getHighPerSec();
        }
        else if (watchReport.getMediumPerSec() > phoneReport.getMediumPerSec()) {
            restPerSec = watchReport.getRestPerSec();
            mediumPerSec = watchReport.getMediumPerSec();
            highPerSec = watchReport.getHighPerSec();
        }
        else if (phoneReport.getMediumPerSec() > watchReport.getMediumPerSec()) {
            restPerSec = phoneReport.getRestPerSec();
            mediumPerSec = phoneReport.getMediumPerSec();
            highPerSec = phoneReport.getHighPerSec();
        }
        else {
            restPerSec = phoneReport.getRestPerSec();
            mediumPerSec = phoneReport.getMediumPerSec();
            highPerSec = phoneReport.getHighPerSec();
        }

        // The part of the duration one report doesn't cover is taken from the other report.
        int secondDuration = 0;
        double secondStepsPerSec = Math.max(watchReport.getStepsPerSec(), phoneReport.getStepsPerSec());
        double secondRestPerSec = 0;
        double secondMediumPerSec = 0;
        double secondHighPerSec = 0;

        // When one source has fewer seconds left than the chunk, the uncovered seconds use the
        // other source's rates: chunk 60 with watch at 20 puts 40 seconds on phone rates.
        if (watchReport.getDuration() < duration) {
            secondDuration = duration - watchReport.getDuration();
            secondStepsPerSec = phoneReport.getStepsPerSec();
            secondRestPerSec = phoneReport.getRestPerSec();
            secondMediumPerSec = phoneReport.getMediumPerSec();
            secondHighPerSec = phoneReport.getHighPerSec();
        }
        else if (phoneReport.getDuration() < duration) {
            secondDuration = duration - phoneReport.getDuration();
            secondStepsPerSec = watchReport.getStepsPerSec();
            secondRestPerSec = watchReport.getRestPerSec();
            secondMediumPerSec = watchReport.getMediumPerSec();
            secondHighPerSec = watchReport.getHighPerSec();
        }

        int firstDuration = duration - secondDuration;
        // Each total is rounded separately; the chunk takes the watch report's timestamp and
        // address.
        return new CDUserActivityData((int)Math.round(stepsPerSec * firstDuration + secondStepsPerSec * secondDuration),
                watchReport.getTimestamp(),
                (int)Math.round(restPerSec * firstDuration + secondRestPerSec * secondDuration),
                (int)Math.round(mediumPerSec * firstDuration + secondMediumPerSec * secondDuration),
                (int)Math.round(highPerSec * firstDuration + secondHighPerSec * secondDuration), 0, watchReport.getWatchAddress(), 0);
    }

    /**
     * Uses only the given report's rates over the whole chunk and passes an empty address.
     */
    private static CDUserActivityData getConstructedReportForDuration(DisectedReport report, int duration) {
        return new CDUserActivityData((int)Math.round(report.getStepsPerSec() * duration), report.getTimestamp(),
                (int)Math.round(report.getRestPerSec() * duration),
                (int)Math.round(report.getMediumPerSec() * duration),
                (int)Math.round(report.getHighPerSec() * duration), 0, "", 0);
    }

    /**
     * Per-second rates plus remaining seconds and timestamp for one report, updated in place by
     * decreaseTime as chunks are cut from its later end.
     */
    private static class DisectedReport {

        double stepsPerSec;
        double restPerSec;
        double mediumPerSec;
        double highPerSec;
        int duration;
        int timestamp;
        String watchAddress;

        public DisectedReport(double stepsPerSec, double restPerSec, double mediumPerSec, double highPerSec, int duration, int timestamp, String watchAddress) {
            this.stepsPerSec = stepsPerSec;
            this.restPerSec = restPerSec;
            this.mediumPerSec = mediumPerSec;
            this.highPerSec = highPerSec;
            this.duration = duration;
            this.timestamp = timestamp;
            this.watchAddress = watchAddress;
        }

        public double getStepsPerSec() {
            return stepsPerSec;
        }

        public double getRestPerSec() {
            return restPerSec;
        }

        public double getMediumPerSec() {
            return mediumPerSec;
        }

        public double getHighPerSec() {
            return highPerSec;
        }

        public int getDuration() {
            return duration;
        }

        public int getTimestamp() {
            return timestamp;
        }

        public String getWatchAddress() {
            return watchAddress;
        }

        /**
         * Moves the timestamp back with the duration; at zero or below the rates are left
         * unchanged.
         */
        public void decreaseTime(int seconds) {
            int oldDuration = duration;
            duration -= seconds;
            timestamp -= seconds;
            if (duration > 0) {
                // Rates are recomputed from what is left after the rounded amount already emitted,
                // keeping totals consistent: 2.5 steps/s over 10 s, cutting 3 s emits 8, leaving
                // 17 over 7 s.
                stepsPerSec = ((stepsPerSec * oldDuration) - Math.round(stepsPerSec * seconds)) / duration;
                restPerSec = ((restPerSec * oldDuration) - Math.round(restPerSec * seconds)) / duration;
                mediumPerSec = ((mediumPerSec * oldDuration) - Math.round(mediumPerSec * seconds)) / duration;
                highPerSec = ((highPerSec * oldDuration) - Math.round(highPerSec * seconds)) / duration;
            }
        }
    }
}
