/*
 * Holds a lifestyle report, its calculations and a calibration value without any file, with every
 * field readable and replaceable. It lets the three be buffered and updated one at a time after
 * being created together.
 */
package com.prinolix.watch.api.utilities;

import com.prinolix.watch.api.CDEnums;

import java.util.ArrayList;

public class CFCalibrationDataBuffer {
    private LifestyleReport lifestyleReport;
    private ArrayList<ReportCalculations> reportCal;
    private CDEnums.CFCalibration cfCalibration;

    public ArrayList<ReportCalculations> getReportCal() {
        return reportCal;
    }

    public void setReportCal(ArrayList<ReportCalculations> reportCal) {
        this.reportCal = reportCal;
    }

    public LifestyleReport getLifestyleReport() {
        return lifestyleReport;
    }

    public void setLifestyleReport(LifestyleReport lifestyleReport) {
        this.lifestyleReport = lifestyleReport;
    }

    public CDEnums.CFCalibration getCfCalibration() {
        return cfCalibration;
    }

    public void setCfCalibration(CDEnums.CFCalibration _cfCalibration) {
        this.cfCalibration = _cfCalibration;
    }

    /**
     * Arguments are stored as given with no null check, so any getter may return null if null was
     * passed in.
     */
    public CFCalibrationDataBuffer(LifestyleReport lifestyleReport, ArrayList<ReportCalculations> reportCal, CDEnums.CFCalibration cfCalibration) {
        this.lifestyleReport = lifestyleReport;
        this.reportCal = reportCal;
        this.cfCalibration = cfCalibration;
    }
}
