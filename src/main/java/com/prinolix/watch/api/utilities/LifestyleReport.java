/*
 * Groups a report id, a timestamp and a list of ReportXYZ samples. Depending on the constructor,
 * the time comes from the current clock, from a given timestamp, or stays zero until setTime is
 * called.
 */
package com.prinolix.watch.api.utilities;

import java.util.ArrayList;
import java.util.List;

public class LifestyleReport {
    long time;
    int reportId;
    /**
     * Every constructor assigns reportXYZ, so this presized empty list is always replaced.
     */
    List<ReportXYZ> reportXYZ = new ArrayList<ReportXYZ>(6);

    public LifestyleReport(int reportId, List<ReportXYZ> reportXYZ) {
        this.time = System.currentTimeMillis();
        this.reportId = reportId;
        // The list is stored by reference, not copied, so later edits by the caller show up in
        // this report.
        this.reportXYZ = reportXYZ;
    }

    public LifestyleReport(long timeStamp, int reportId, List<ReportXYZ> reportXYZ) {
        // This constructor sets time from the timestamp instead of the current clock.
        this.time = timeStamp;
        this.reportId = reportId;
        this.reportXYZ = reportXYZ;
    }

    /**
     * Leaves time and reportId at 0, so setTime and setReportId must be called if either matters.
     */
    public LifestyleReport(List<ReportXYZ> reportValues) {
        reportXYZ = reportValues;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getReportId() {
        return reportId;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
    }

    public List<ReportXYZ> getReportXYZ() {
        return reportXYZ;
    }

    public void setReportXYZ(List<ReportXYZ> reportXYZ) {
        this.reportXYZ = reportXYZ;
    }

    @Override
    public String toString() {
        return "LifestyleReport{" +
                "time=" + time +
                ", reportId=" + reportId +
                ", reportXYZ=" + reportXYZ +
                '}';
    }
}
