/*
 * Carries the same file, lifestyle report and calculation list as AsyncReports, plus a calibration
 * value from CDEnums. The first three are fixed by the constructor, while the calibration alone
 * can be replaced later through its setter.
 */
package com.prinolix.watch.api.utilities;

import com.prinolix.watch.api.CDEnums;

import java.io.File;
import java.util.ArrayList;

public class AsyncReportsCalibrate {
    private File file;
    private LifestyleReport lifestyleReport;
    private ArrayList<ReportCalculations> reportCalculations;
    private CDEnums.CFCalibration cfCalibration;

    public CDEnums.CFCalibration getCfCalibration() {
        return cfCalibration;
    }

    /**
     * Only the calibration is writable after construction; the file, report and calculation list
     * keep the references given to the constructor.
     */
    public void setCfCalibration(CDEnums.CFCalibration cfCalibration) {
        this.cfCalibration = cfCalibration;
    }

    /**
     * The list is kept by reference, not copied, so a caller adding to it afterwards changes what
     * getReportCalculations returns.
     */
    public AsyncReportsCalibrate(File file, LifestyleReport lifestyleReport, ArrayList<ReportCalculations> reportCalculations, CDEnums.CFCalibration _cfCalibration) {
        this.file = file;
        this.lifestyleReport = lifestyleReport;
        this.reportCalculations = reportCalculations;
        this.cfCalibration = _cfCalibration;
    }

    public File getFile() {
        return file;
    }

    public LifestyleReport getLifestyleReport() {
        return lifestyleReport;
    }

    public ArrayList<ReportCalculations> getReportCalculations() {
        return reportCalculations;
    }
}
