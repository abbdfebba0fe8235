/*
 * Bundles a report file with the lifestyle report and per-report calculations taken from it, so
 * all three can travel together as one immutable-reference value; nothing here reads or checks
 * them.
 */
package com.prinolix.watch.api.utilities;

import java.io.File;
import java.util.ArrayList;

public class AsyncReports {
    private File file;
    private LifestyleReport lifestyleReport;
    private ArrayList<ReportCalculations> reportCalculations;

    /**
     * Stores the caller's objects by reference, so later edits to the list or report are seen
     * through the getters.
     */
    public AsyncReports(File file, LifestyleReport lifestyleReport, ArrayList<ReportCalculations> reportCalculations) {
        this.file = file;
        this.lifestyleReport = lifestyleReport;
        this.reportCalculations = reportCalculations;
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
