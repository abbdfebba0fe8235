package com.prinolix.watch.api.bt_service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.domain.FFTData;
import com.prinolix.watch.api.domain.GPSLog;
import com.prinolix.watch.api.user_activity.LifeStyleReportDBHelper;
import com.prinolix.watch.api.utilities.AsyncReports;
import com.prinolix.watch.api.utilities.AsyncReportsCalibrate;
import com.prinolix.watch.api.utilities.LifestyleReport;

import java.io.File;

public class BluetoothService {
    private String TAG = BluetoothService.class.getSimpleName();
    private boolean isWritingCalibrationFile = false;

    /*
     * This is the async task to write file for daily lifestyle report
     */
    private class WriteFileTask extends AsyncTask<AsyncReports, Void, Void> {
        @Override
        protected Void doInBackground(AsyncReports... fileAndReports) {
            // Only the first argument is used. Extra reports passed to execute are ignored, and a
            // null one writes nothing.
            AsyncReports asyncData = fileAndReports[0];
            if (asyncData == null) {
                return null;
            }

            writeReportInWhichFile(asyncData.getFile(), asyncData.getLifestyleReport(), asyncData.getReportCalculations());
            return null;
        }
    }

    private class DumpLIfeStyleReportInDB extends AsyncTask<LifestyleReport, Void, LifestyleReport> {
        private LifeStyleReportDBHelper lifeStyleReportDBHelper;

        DumpLIfeStyleReportInDB(Context context) {
            // The helper is built when the task is constructed, on the caller's thread.
            this.lifeStyleReportDBHelper = new LifeStyleReportDBHelper(context);
        }

        @Override
        protected LifestyleReport doInBackground(LifestyleReport... lifestyleReports) {
            // Passes the report through unchanged, so onPostExecute receives the first argument.
            // execute needs at least one.
            return lifestyleReports[0];
        }

        @Override
        protected void onPostExecute(LifestyleReport lifestyleReport) {
            super.onPostExecute(lifestyleReport);
            Log.d(TAG, "onPostExecute()");
        }
    }

    private class WriteFFTReportTask extends AsyncTask<Void, Void, Void> {
        File file;
        String fileHeader;
        long timeInMillis;
        double amplitude;
        double frequency;

        /**
         * All values are captured here, so execute() is called with no arguments.
         */
        public WriteFFTReportTask(File file, String fileheader, long timeInMillis, double amplitude, double frequency) {
            this.file = file;
            this.fileHeader = fileheader;
            this.timeInMillis = timeInMillis;
            this.amplitude = amplitude;
            this.frequency = frequency;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            writeFFTReportInFile(file, fileHeader, timeInMillis, amplitude, frequency);
            return null;
        }
    }

    private class FFTTask extends AsyncTask<FFTData, Void, Void> {
        CDEnums.CarfitFFT carfitFFT;

        FFTTask(CDEnums.CarfitFFT carfitFFT) {
            this.carfitFFT = carfitFFT;
        }

        @Override
        protected Void doInBackground(FFTData... fftData) {

            if (fftData[0] != null) {

                double[] allMagnitude = fftData[0].getMagnitude();
                double[] allFrquency = fftData[0].getFrequency();
                long startTime = fftData[0].getStartTime();
                long endTime = fftData[0].getEndTime();

                // The loop runs over the magnitude array's length, so the frequency array must be
                // at least as long. With 4 samples the timestamps are startTime, 0, 0, endTime.
                for (int i = 0; i < allMagnitude.length; i++) {
                    // Only the first and last samples carry a timestamp
                    long timeInMillis = 0;

                    if (i == 0) {
                        timeInMillis = startTime;
                    }

                    // This is not an else-if. With a single sample, i is both 0 and last, so that
                    // sample gets endTime rather than startTime.
                    if (i == (allMagnitude.length - 1)) {
                        timeInMillis = endTime;
                    }
                    writeCarfitFFTReport(carfitFFT, timeInMillis, allMagnitude[i], allFrquency[i]);
                }
            } else
                Log.d(TAG, "Invalid data for fft...");
            return null;
        }
    }

    /*
     * This is the async task to write GPS logs to a file
     */
    private class WriteGPSLOGSTask extends AsyncTask<GPSLog, Void, Void> {
        String filename;

        public WriteGPSLOGSTask(String filename) {
            this.filename = filename;
        }

        @Override
        protected Void doInBackground(GPSLog... gpslog) {
            GPSLog logs = gpslog[0];
            // Nothing is written unless both the file name and the log are present.
            if (filename == null || logs == null) {
                return null;
            }

            writeGPSLogs(filename, logs);
            return null;
        }
    }

    /*
     * This is the async task to write the calibration file
     */
    private class WriteCalibrateFileTask extends AsyncTask<AsyncReportsCalibrate, Void, Void> {
        @Override
        protected Void doInBackground(AsyncReportsCalibrate... fileAndReports) {
            AsyncReportsCalibrate asyncData = fileAndReports[0];
            if (asyncData == null) {
                return null;
            }
            // Set only after the null check, on the worker thread. It stays true until
            // onPostExecute clears it on the UI thread, so a null argument leaves the flag as it
            // was.
            isWritingCalibrationFile = true;
            writeCalibrationFile(asyncData.getFile(), asyncData.getLifestyleReport(), asyncData.getReportCalculations(), asyncData.getCfCalibration());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread once doInBackground has returned, ending the window opened
            // above.
            isWritingCalibrationFile = false;
        }
    }

    /*
     * This is the async task to delete a file
     */
    private class DeleteFileTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... fileName) {
            // Only the first path is used, and it goes to deleteFile without a null check.
            String filePath = fileName[0];
            deleteFile(filePath);
            return null;
        }
    }
}
