/*
 * Compresses CSV log files under a folder on external storage into gzip files and, when Wi-Fi is
 * connected and the SDK is initialized, passes the gzip and JSON files found there to
 * AWSS3Wrapper.send. getInstance creates one shared instance. startUploader posts mRunnable on
 * mHandler, and each run calls processAvailableReports and then posts itself again, until
 * stopUploader removes the pending post. processAvailableReports finds files by suffix with
 * getListFiles and turns each CSV into a .gz file with zipFile. The folder path is a static field
 * set in the constructor, so it is only set once an instance exists.
 */
package com.prinolix.watch.api.aws;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.OmniscientSingleton;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.utilities.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class ReportUploader {

    private static final String TAG = ReportUploader.class.getSimpleName();

    /**
     * Shared instance; null before the first getInstance and again after stopUploader, so the next
     * getInstance builds a fresh one with the arguments given then.
     */
    private static ReportUploader mReportUploader = null;
    private Context mContext;
    private ServiceModel mServiceModel;
    /**
     * Built with new Handler() in the constructor, so it is bound to the looper of the thread that
     * first calls getInstance, and every run of mRunnable happens on that thread.
     */
    private Handler mHandler;

    /**
     * Milliseconds between runs and before the first run: 180000 ms is 3 minutes.
     */
    private static Integer UPLOADER_DELAY = 180000;

    /**
     * Static, yet assigned by the constructor; it is the root of every file search, and subfolders
     * are searched too.
     */
    private static String LOG_DIRECTORY_LOC;

    /**
     * Constructor
     *
     * @param context  context
     */
    private ReportUploader(Context context, ServiceModel serviceModel) {
        Log.d(TAG, "Creating a new ReportUploader");
        LOG_DIRECTORY_LOC = Environment.getExternalStorageDirectory() + "/Carfit";
        mServiceModel = serviceModel;
        mContext = context;
        mHandler = new Handler();
    }


    /**
     * Gets Singleton
     *
     * @return ReportUploader
     */
    public static ReportUploader getInstance(Context context, ServiceModel serviceModel) {
        // While an instance exists, the context and service model passed here are ignored.
        if (mReportUploader == null) {
            mReportUploader = new ReportUploader(context, serviceModel);
        }
        return mReportUploader;
    }




    /**
     * Starts report uploader task
     */
    public void startUploader()
    {
        Log.d(TAG, "Starting ReportUploader...");
        // Each call adds another pending post; removeCallbacks in stopUploader clears every
        // pending post of mRunnable.
        mHandler.postDelayed(mRunnable, UPLOADER_DELAY);
    }


    /**
     * Stops report uploader task
     */
    public void stopUploader()
    {
        Log.d(TAG, "Stopping ReportUploader...");
        mHandler.removeCallbacks(mRunnable);
        // Dropping the instance means a later getInstance makes a new object with a new Handler,
        // not a restart of this one.
        mReportUploader = null;
    }




    /**
     * Runs task on interval delay
     */
    private Runnable mRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            processAvailableReports();
            // Posting again after the work means the next run starts 3 minutes after this one
            // ends; if processAvailableReports throws, no next run is posted.
            mHandler.postDelayed(mRunnable, UPLOADER_DELAY);
        }
    };



    /**
     * Runs file upload routine
     */
    private void processAvailableReports()
    {
        Log.d(TAG, "Checking for available reports...");
        // Nothing is compressed or sent during a drive; the files wait for a later run.
        if (mServiceModel.getDriveLocationService().getDriveStatus() == CDEnums.CFDriveStatus.START_DRIVE) {
            Log.d(TAG, "Currently in a drive. Not processing reports.");
        } else {
            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wi-Fi state is read here but checked only after compression, so CSVs are compressed
            // whatever the network state.
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            List<File> csvFiles = getListFiles(new File(LOG_DIRECTORY_LOC), ".csv");
            // Logs "No files", "1 file" or, for 3, "3 files to compress."
            Log.d(TAG, (csvFiles.size() == 0 ? "No" : Integer.toString(csvFiles.size())) + " file" + (csvFiles.size() == 1 ? "" : "s") + " to compress.");
            for (File file : csvFiles) {
                Log.d(TAG, "Compressing: " + file.getAbsolutePath());
                zipFile(file);
            }

            // Proceed only if the SDK is initialized
            if (!OmniscientSingleton.isInitialized()) return;

            // Check for Wifi
            if (mWifi.isConnected()) {
                // Get gz files
                List<File> zipFiles = getListFiles(new File(LOG_DIRECTORY_LOC), ".gz");
                // This listing runs after compression, so .gz files made in this same pass are
                // included.
                Log.d(TAG, (zipFiles.size() == 0 ? "No" : Integer.toString(zipFiles.size())) + " zip file" + (zipFiles.size() == 1 ? "" : "s") + " to upload.");
                if (zipFiles.size() != 0) {
                    // Only non-empty lists are sent, tagged with the vehicle VIN; this class does
                    // not delete or rename files after sending.
                    AWSS3Wrapper.send(mContext, OmniscientSingleton.getVehicleVin(), zipFiles);
                }

                // JSON files are sent as they are, in a separate call, without compression.
                List<File> jsonFiles = getListFiles(new File(LOG_DIRECTORY_LOC), ".json");
                Log.d(TAG, (jsonFiles.size() == 0 ? "No" : Integer.toString(jsonFiles.size())) + " json file" + (jsonFiles.size() == 1 ? "" : "s") + " to upload.");
                if (jsonFiles.size() != 0) {
                    AWSS3Wrapper.send(mContext, OmniscientSingleton.getVehicleVin(), jsonFiles);
                }
            }
        }
    }



    /**
     * Gets list of files to process
     *
     * @param parentDir  parent directory to iterate through
     * @param extension  certain file extension
     * @return list of files
     */
    private List<File> getListFiles(File parentDir, String extension)
    {
        ArrayList<File> inFiles = new ArrayList<File>();
        // listFiles gives null when the path is not a readable folder; the method then returns an
        // empty list.
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Depth-first: a subfolder's matches are added where the subfolder comes in
                    // the listing.
                    inFiles.addAll(getListFiles(file, extension));
                } else {
                    // Case-sensitive suffix test: "a.CSV" does not match ".csv", while "a.csv.gz"
                    // matches ".gz" but not ".csv".
                    if (file.getName().endsWith(extension)) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }


    /**
     * Zips file using GZIP
     *
     * @param file  the file to compress
     */
    private void zipFile(File file)
    {
        if (file == null) return;


        // Chunk size to zip in
        final int sChunk = 8192;

        // Bytes to write
        byte[] buffer = new byte[sChunk];

        // OutputFileStream
        FileOutputStream out;
        GZIPOutputStream zipout;

        // Input file stream
        FileInputStream in;

        // All three streams start as null so the catch blocks below can be reached after any one
        // of the opens fails.
        out = null;
        zipout = null;
        in = null;

        try {
            // Output is the source path plus ".gz", e.g. trip.csv becomes trip.csv.gz; an existing
            // file of that name is overwritten.
            out = new FileOutputStream(file.getAbsolutePath() + ".gz");
            // The GZIPOutputStream constructor writes the gzip header at once and can throw here.
            zipout = new GZIPOutputStream(out);
            in = new FileInputStream(file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            Util.closeQuietly(in);
            Util.closeQuietly(zipout);
            Util.closeQuietly(out);
            return;
        }

        // Write to file
        int length;
        try {
            // Each pass reads at most 8192 bytes, and only the length actually read is written; -1
            // marks end of file.
            while ((length = in.read(buffer, 0, sChunk)) != -1) {
                zipout.write(buffer, 0, length);
            }
            in.close();
            // Closing the gzip stream writes its trailer and closes out; the source is deleted
            // only after this succeeds.
            zipout.close();
            // The result of delete is ignored; a CSV that stays is compressed again on the next
            // run.
            file.delete(); // Delete old file
        } catch(IOException e) {
            e.printStackTrace();
            Util.closeQuietly(in);
            Util.closeQuietly(zipout);
            Util.closeQuietly(out);
            // After a copy failure the partial .gz is removed and the CSV kept, so it is tried
            // again on the next run.
            new File(file.getAbsolutePath() + ".gz").delete();
        }

    }
}
