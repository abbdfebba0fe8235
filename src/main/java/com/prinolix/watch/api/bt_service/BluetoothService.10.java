package com.prinolix.watch.api.bt_service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.GPSLog;
import com.prinolix.watch.api.registration.DriveLocationService;
import com.prinolix.watch.api.user.SpeedDirectionCount;
import com.prinolix.watch.api.utilities.AsyncReports;
import com.prinolix.watch.api.utilities.CFCalibrationDataBuffer;
import com.prinolix.watch.api.utilities.CalibrationData;
import com.prinolix.watch.api.utilities.CarDataReport;
import com.prinolix.watch.api.utilities.CarfitEventDetail;
import com.prinolix.watch.api.utilities.LifestyleReport;
import com.prinolix.watch.api.utilities.ReportCalculations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BluetoothService {
	private String TAG = BluetoothService.class.getSimpleName();

	private static ServiceModel mServiceModel = null;
	private Context mContext;
	private DriveLocationService mDriveLocationService = null;

	// Logging
	private static boolean isCarfitLoggingEnable = false;
	private static boolean isSpeedLoggingEnable = false;
	private static boolean isSpeedAccLoggingEnable = false;
	private static double prevRoll = 0;
	private static String LOG_DIRECTORY_LOC;
	private static String CARFIT_LOG_FILE_NAME;
	private static String CARFIT_FFT_X_LOG_FILE_NAME;
	private static String CARFIT_FFT_Y_LOG_FILE_NAME;
	private static String CARFIT_FFT_Z_LOG_FILE_NAME;
	private static String CARFIT_FFT_XZ_LOG_FILE_NAME;
	private static String SPEED_LOG_FILE_NAME;
	private static String ACC_DACC_SPEED_LOG_FILE_NAME;

	public static boolean isCalibrationCalled = false;
	public static boolean isCalibrationRunning = false;
	private static CDEnums.CFCalibration cfCalibration = CDEnums.CFCalibration.CALIBRATION_NONE;
	private static CalibrationData mCalibrationData;
	private static int XSum = 0;
	private static int ZSum = 0;
	private int calibrationSampleCnt = 0;
	private double uncalSumRoll = 0;
	private double uncalTotalRoll = 0;
	private double calSumRoll = 0;
	private double calTotalRoll = 0;
	private List<CFCalibrationDataBuffer> cfCalibrationDataBufferList = new ArrayList<CFCalibrationDataBuffer>();
	private boolean isWritingCalibrationFile = false;

	// CF Data
	private int AVG_X_SAMPLE_CNT = 8;
	private int AVG_Y_SAMPLE_CNT = 8;
	private int AVG_Z_SAMPLE_CNT = 8;

	/**
	 * Each standard-deviation window holds 400 samples, fifty times the 8-sample moving-average
	 * window.
	 */
	private int SDEV_X_SAMPLE_CNT = 400;
	private int SDEV_Y_SAMPLE_CNT = 400;
	private int SDEV_Z_SAMPLE_CNT = 400;

	public static boolean isClearingBuffers = false;
	/**
	 * Resets all moving-average and standard-deviation state and reallocates the buffers using the
	 * current sample counts. Calibration sums, roll averages and event counts are left as they
	 * are. isClearingBuffers is cleared only at the end, once every buffer has been reset.
	 */
	public void clearSampleBufferValues() {
		reportCountX = 0;
		reportCountY = 0;
		reportCountZ = 0;

		sdevIdxX = 0;
		sdevIdxY = 0;
		sdevIdxZ = 0;

		isValidX = false;
		isValidY = false;
		isValidZ = false;

		rawBufferXValid = false;
		rawBufferYValid = false;
		rawBufferZValid = false;

		sdevBufferXValid = false;
		sdevBufferYValid = false;
		sdevBufferZValid = false;

		rawBufferX = new int[AVG_X_SAMPLE_CNT];
		rawBufferY = new int[AVG_Y_SAMPLE_CNT];
		rawBufferZ = new int[AVG_Z_SAMPLE_CNT];

		sdevBufferX = new double[SDEV_X_SAMPLE_CNT];
		sdevBufferY = new double[SDEV_Y_SAMPLE_CNT];
		sdevBufferZ = new double[SDEV_Z_SAMPLE_CNT];

		squareSumSdevX = 0;
		squareSumSdevY = 0;
		squareSumSdevZ = 0;

		sumSdevX = 0;
		sumSdevY = 0;
		sumSdevZ = 0;

		sumX = 0;
		sumY = 0;
		sumZ = 0;

		rollX = 0;
		calibratedRollX = 0;

		movAvgX = 0;
		movAvgY = 0;
		movAvgZ = 0;

		isClearingBuffers = false;
	}

	private int reportCountX = 0;
	private int reportCountY = 0;
	private int reportCountZ = 0;

	private int sdevIdxX = 0;
	private int sdevIdxY = 0;
	private int sdevIdxZ = 0;

	private boolean rawBufferXValid = false;
	private boolean rawBufferYValid = false;
	private boolean rawBufferZValid = false;

	private boolean sdevBufferXValid = false;
	private boolean sdevBufferYValid = false;
	private boolean sdevBufferZValid = false;

	// Internal variables kept track of moving average calculations
	private int sumX = 0;
	private int sumY = 0;
	private int sumZ = 0;

	private double sumSdevX = 0;
	private double sumSdevY = 0;
	private double sumSdevZ = 0;

	private double squareSumSdevX = 0;
	private double squareSumSdevY = 0;
	private double squareSumSdevZ = 0;

	private double movAvgX = 0;
	private double movAvgY = 0;
	private double movAvgZ = 0;

	private double rollX = 0;
	private double calibratedRollX = 0;
	private boolean isValidX = false;
	private boolean isValidY = false;
	private boolean isValidZ = false;

	// Sample Buffer Arrays
	private int[] rawBufferX = new int[AVG_X_SAMPLE_CNT];
	private int[] rawBufferY = new int[AVG_Y_SAMPLE_CNT];
	private int[] rawBufferZ = new int[AVG_Z_SAMPLE_CNT];

	private double[] sdevBufferX = new double[SDEV_X_SAMPLE_CNT];
	private double[] sdevBufferY = new double[SDEV_Y_SAMPLE_CNT];
	private double[] sdevBufferZ = new double[SDEV_Z_SAMPLE_CNT];

	private static boolean isStraightRoad = false;

	private static int hardDrivingEventVal = 0;
	private static int roadShockEventVal = 0;
	private static int hardDrivingEventCount = 0;
	private static int roadShockEventCount = 0;

	private static int XMin = 0;
	private static int XMax = 0;
	private static int ZMin = 0;
	private static int ZMax = 0;

	private static int GForceX = 0;
	private static int GForceZ = 0;
	private int THRESHOLD_HARD_DRIVING_EVENT = 0;
	private int THRESHOLD_ROAD_SHOCK_EVENT = 0;

	/**
	 * Rereads every threshold and calibration bound from preferences on each call, so it must be
	 * called again whenever the data resolution changes. mServiceModel must already be set for the
	 * drive location service to be fetched.
	 */
	public void setThresholds(boolean isHighResolution) {
		CDServicePreferences cdPref = CDServicePreferences.getInstance(mContext);
		THRESHOLD_HARD_DRIVING_EVENT = cdPref.getInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Y_THRESHOLD);
		THRESHOLD_ROAD_SHOCK_EVENT = cdPref.getInt(CDServicePreferences.PrefKey.CARFIT_SDEV_Z_THRESHOLD);

		// Event thresholds are stored for low resolution and scaled up for high resolution data,
		// e.g. a threshold of 30 with a multiplier of 4 becomes 120.
		if (isHighResolution) {
			THRESHOLD_HARD_DRIVING_EVENT *= cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
			THRESHOLD_ROAD_SHOCK_EVENT *= cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
		}

		if(mDriveLocationService == null) {
			mDriveLocationService = mServiceModel.getDriveLocationService();
		}
		mDriveLocationService.setThresholdForDrive(isHighResolution);

		XMin = cdPref.getInt(CDServicePreferences.PrefKey.CALIBRATED_X_MIN);
		XMax = cdPref.getInt(CDServicePreferences.PrefKey.CALIBRATED_X_MAX);
		ZMin = cdPref.getInt(CDServicePreferences.PrefKey.CALIBRATED_Z_MIN);
		ZMax = cdPref.getInt(CDServicePreferences.PrefKey.CALIBRATED_Z_MAX);

		GForceX = cdPref.getInt(CDServicePreferences.PrefKey.G_FORCE_X);
		GForceZ = cdPref.getInt(CDServicePreferences.PrefKey.G_FORCE_Z);

		// Calibration values are stored at high resolution, so they are scaled down by integer
		// division, which truncates toward zero: with a multiplier of 4, an XMin of -1003 becomes
		// -250 and an XMax of 1003 becomes 250. A stored multiplier of 0 throws
		// ArithmeticException here.
		if (!isHighResolution) {
			// Calibration keys are good for high resolution. Below logic calculate equivalent value for low resolution
			XMin = XMin / cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
			XMax = XMax / cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
			ZMin = ZMin / cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
			ZMax = ZMax / cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
			GForceX = GForceX / cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
			GForceZ = GForceZ / cdPref.getInt(CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP);
		}
	}

	/**
	 * Only the codes -39 through -33 count as high resolution; any other byte, including 0, is
	 * treated as low resolution.
	 */
	public boolean isHighResolutionData(byte dataResolution) {
		// Raw resolution codes reported for high resolution data
		switch (dataResolution) {
		case -39:
		case -38:
		case -37:
		case -36:
		case -35:
		case -34:
		case -33:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Does nothing while mServiceModel is unset, so drive start and end events sent before then
	 * are dropped.
	 */
	public static void reportNewDriveStart() {
		if (mServiceModel == null) {
			return;
		}
		mServiceModel.reportCarfitEventReceived(new CarfitEventDetail(CDEnums.CarfitEvent.START_NEW_DRIVE, 0.0));
	}

	public static void reportEndDrive() {
		if (mServiceModel == null) {
			return;
		}
		mServiceModel.reportCarfitEventReceived(new CarfitEventDetail(CDEnums.CarfitEvent.END_CURRENT_DRIVE, 0.0));
	}

	public void setCarfitLogging(boolean isCarfitLog) {
		Log.d(TAG, "setCarfitLogging()");

		// High resolution at 200 Hz while logging, 50 Hz otherwise. The service model is told
		// about every switch.
		if (isCarfitLog) {
			// Request High resolution data from CF
			setCarfitReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_200_HP.ordinal());
			mServiceModel.reportCFDataResolutionChange(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_200_HP);
		} else {
			// Restore data resolution to normal
			setCarfitReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_50_HP.ordinal());
			mServiceModel.reportCFDataResolutionChange(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_50_HP);
		}

		isCarfitLoggingEnable = isCarfitLog;

		// With no VIN, file names get no prefix. New names are generated only when logging is
		// turned on; turning it off keeps the old names.
		final String vin = vinPrefixString();
		final String filenamePrefix =  (vin == null) ? "" : (vin + "_");

		if (isCarfitLoggingEnable) {
			CARFIT_LOG_FILE_NAME = filenamePrefix + getFileNameTimestampFormatted() + "_CARFIT_DATA_REPORT.csv";
			CARFIT_FFT_X_LOG_FILE_NAME = filenamePrefix + getFileNameTimestampFormatted() + "_CARFIT_FFT_X_REPORT.csv";
			CARFIT_FFT_Y_LOG_FILE_NAME = filenamePrefix + getFileNameTimestampFormatted() + "_CARFIT_FFT_Y_REPORT.csv";
			CARFIT_FFT_Z_LOG_FILE_NAME = filenamePrefix + getFileNameTimestampFormatted() + "_CARFIT_FFT_Z_REPORT.csv";
			CARFIT_FFT_XZ_LOG_FILE_NAME = filenamePrefix + getFileNameTimestampFormatted() + "_CARFIT_FFT_XZ_REPORT.csv";
		}
	}

	/**
	 * Only chooses and stores the acc/dec file name; no data is written here. An unknown drive
	 * type keeps the previous name.
	 */
	public void writeAccelerationFile(CDEnums.CFDriveType driveType, int driveSpeed, boolean isNewFile) {
		Log.d(TAG, "writeAccelerationFile, newFile: " + isNewFile);

		if (!isSpeedAccLoggingEnable) {
			return;
		}

		if (isNewFile) {
			final String vin = vinPrefixString();
			final String filenamePrefix =  (vin == null) ? "" : (vin + "_");

			switch (driveType) {
			case ACCELARATION:
				ACC_DACC_SPEED_LOG_FILE_NAME = filenamePrefix + "ACC_" + driveSpeed + "MPS_" + getFileNameTimestampFormatted() + ".csv";
				CDServicePreferences.getInstance(mContext).putString(CDServicePreferences.PrefKey.LAST_SPEED_ACC_DEC_FILE_NAME, ACC_DACC_SPEED_LOG_FILE_NAME);
				break;
			case DEACCELARATION:
				ACC_DACC_SPEED_LOG_FILE_NAME = filenamePrefix + "DEC_" + driveSpeed + "MPS_" + getFileNameTimestampFormatted() + ".csv";
				CDServicePreferences.getInstance(mContext).putString(CDServicePreferences.PrefKey.LAST_SPEED_ACC_DEC_FILE_NAME, ACC_DACC_SPEED_LOG_FILE_NAME);
				break;
			default:
				Log.d(TAG, "invalid drive type: " + driveType);
				break;
			}
			Log.d(TAG, "speed file name set to ACC_DACC_SPEED_LOG_FILE_NAME: " + ACC_DACC_SPEED_LOG_FILE_NAME);
		}
	}

	/**
	 * Every call with false emits NOT_A_STRAIGHT_DRIVE; true emits nothing.
	 */
	public static void setIsStraightRoad(boolean isStraight) {
		isStraightRoad = isStraight;
		if (isStraightRoad == false) {
			mServiceModel.reportCarfitEventReceived(new CarfitEventDetail(CDEnums.CarfitEvent.NOT_A_STRAIGHT_DRIVE, 0.0));
		}
	}

	public static void setIsSpeedLoggingEnable(boolean isSpeedLog) {
		isSpeedLoggingEnable = isSpeedLog;
	}

	public static void setIsSpeedAccLoggingEnable(boolean isSpeedAccLog) {
		isSpeedAccLoggingEnable = isSpeedAccLog;
	}

	public boolean getCarfitLogging() {
		return isCarfitLoggingEnable;
	}

	public static boolean isStraightRoad() {
		return isStraightRoad;
	}

	public static boolean isSpeedLoggingEnable() {
		return isSpeedLoggingEnable;
	}

	public static boolean isIsSpeedAccLoggingEnable() {
		return isSpeedAccLoggingEnable;
	}

	public int getRoadShockEventVal() {
		return roadShockEventVal;
	}

	public int getHardDrivingEventVal() {
		return hardDrivingEventVal;
	}

	public int getRoadShockCount() {
		return roadShockEventCount;
	}

	public int getHardDrivingCount() {
		return hardDrivingEventCount;
	}

	/**
	 * Calibrated roll is returned only once the IS_CALIBRATION_DONE preference is true.
	 */
	public double getCurrentRoll() {
		CDServicePreferences cdPref = CDServicePreferences.getInstance(mContext);
		if (cdPref.getBoolean(CDServicePreferences.PrefKey.IS_CALIBRATION_DONE)) {
			return calibratedRollX;
		} else {
			return rollX;
		}
	}

	public CarfitEventDetail getRollAnglesOfCurrentDrive() {
		CDEnums.CarfitEvent driveEvent = CDEnums.CarfitEvent.NOT_A_STRAIGHT_DRIVE;
		if (isStraightRoad)
			driveEvent = CDEnums.CarfitEvent.STRAIGHT_DRIVE;
		return new CarfitEventDetail(driveEvent, rollX, calibratedRollX, getUncalibratedAvgRoll(), getCalibratedAvgRoll());
	}

	/**
	 * Returns 0 when no samples have been summed, avoiding NaN from 0/0; a sum of 12.0 over 4
	 * samples gives 3.0.
	 */
	public double getUncalibratedAvgRoll() {
		double mUncalRollAvg = (uncalTotalRoll != 0) ? (uncalSumRoll / uncalTotalRoll) : 0;
		return mUncalRollAvg;
	}

	public double getCalibratedAvgRoll() {
		double mCalRollAvg = (calTotalRoll != 0) ? (calSumRoll / calTotalRoll) : 0;
		return mCalRollAvg;
	}

	/**
	 * Clears averages and event counts but keeps the last event values and the current roll.
	 */
	public void resetRollCalValues() {
		uncalSumRoll = 0;
		uncalTotalRoll = 0;
		calSumRoll = 0;
		calTotalRoll = 0;
		hardDrivingEventCount = 0;
		roadShockEventCount = 0;
	}

	/**
	 * Depends on cfCalibration, not on the static isCalibrationRunning flag; the two are set
	 * separately and can disagree.
	 */
	public boolean isCalibrationRunning() {
		return cfCalibration != CDEnums.CFCalibration.CALIBRATION_NONE;
	}

	/**
	 * Ends any drive in progress, then switches to 200 Hz high resolution data. The current roll
	 * is kept in prevRoll and the X/Z sums restart from zero. Existing calibration data is reused
	 * rather than replaced.
	 */
	public void doCalibration(CDEnums.CFCalibration calibration) {
		isCalibrationCalled = true;

		if(mDriveLocationService == null) {
			mDriveLocationService = mServiceModel.getDriveLocationService();
		}
		mDriveLocationService.endIfDriveStart();
		if (mCalibrationData == null) {
			mCalibrationData = new CalibrationData();
		}

		setCarfitReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_200_HP.ordinal());
		cfCalibration = calibration;
		prevRoll = rollX;
		XSum = 0;
		ZSum = 0;
	}

	/**
	 * The report rate falls back to 50 Hz only if a calibration was actually active. The buffer
	 * list is kept while a calibration file is being written, so that the write still has its
	 * data.
	 */
	public void cancelCalibration() {
		if (cfCalibration != CDEnums.CFCalibration.CALIBRATION_NONE) {
			setCarfitReportRate(CDEnums.CFDataRateResolution.CF_REPORT_FREQ_50_HP.ordinal());
		}
		cfCalibration = CDEnums.CFCalibration.CALIBRATION_NONE;
		mCalibrationData = null;

		if (isCalibrationRunning) {
			isCalibrationRunning = false;
			isCalibrationCalled = false;
			calibrationSampleCnt = 0;
			prevRoll = 0;
		}
		if (!isWritingCalibrationFile) {
			cfCalibrationDataBufferList.clear();
		}
	}

	/**
	 * A null report is ignored. The service model is notified before the report is written to
	 * file.
	 */
	public void writeCarDataReport(CarDataReport carDataReport) {
		if (carDataReport != null) {
			Log.d(TAG, "Cardata Report: " + carDataReport.toString());
			mServiceModel.reportCarDataReportReceived(carDataReport);

			writeCarDataReportInFile(carDataReport);
		}
	}

	/**
	 * The outgoing name is saved under LAST_SPEED_FILE_NAME before the new one is built, so the
	 * order of these steps matters. The speed is truncated, so 12.7 gives "SPEED_12MPS_".
	 */
	public void updateNameOfCurrentSpeedFile(SpeedDirectionCount sdcTemp, boolean isNewFile) {
		Log.d(TAG, "updateNameOfCurrentSpeedFile, newFile: " + isNewFile);

		if (!isSpeedLoggingEnable) {
			return;
		}

		if (isNewFile) {
			CDServicePreferences.getInstance(mContext).putString(CDServicePreferences.PrefKey.LAST_SPEED_FILE_NAME, SPEED_LOG_FILE_NAME);
			final String vin = vinPrefixString();
			final String filenamePrefix =  (vin == null) ? "" : (vin + "_");
			SPEED_LOG_FILE_NAME = filenamePrefix + "SPEED_" + (int)sdcTemp.getSpeed() + "MPS_" + getFileNameTimestampFormatted() + ".csv";
			Log.d(TAG, "speed file name set to SPEED_LOG_FILE_NAME: " + SPEED_LOG_FILE_NAME);
		}
	}

	public String getNameOfCurrentSpeedFile() {
		return SPEED_LOG_FILE_NAME;
	}

	public void writeGPSLogGFile(boolean isNewFile, GPSLog gpsLog) {
		return;
	}

	/**
	 * Counts log files whose names parse to the given speed, where -1 means the name is not a
	 * speed file. A missing directory gives 0. LOG_DIRECTORY_LOC must be set, because new
	 * File(null) throws NullPointerException.
	 */
	public int getSpeedFilesCount(int speed) {
		int speedFileCount = 0;
		File rootFolder = new File(LOG_DIRECTORY_LOC);
		if (rootFolder.exists()) {
			File[] files = rootFolder.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {

					int speedFile = getSpeedFromSpeedFileName(files[i].getName());
					try {
						if (speedFile != -1 && speed == speedFile)
							speedFileCount++;
					} catch (NumberFormatException numberFormatException) {
						numberFormatException.printStackTrace();
					}
				}
			}
		}
		return speedFileCount;
	}

	/**
	 * Runs on a background task; the file name is taken at call time, so a later rename does not
	 * affect it.
	 */
	public void deletePrevSpeedFile() {
		Log.d(TAG, "deletePrevSpeedFile()");
		new DeleteFileTask().execute(SPEED_LOG_FILE_NAME);
	}

	public void deleteSpeedAccFile() {
		new DeleteFileTask().execute(ACC_DACC_SPEED_LOG_FILE_NAME);
	}

	private void saveCarfitEventOnLoc(int hardDriveCount, int roadShockCount) {
		if(mDriveLocationService == null) {
			mDriveLocationService = mServiceModel.getDriveLocationService();
		}
		mDriveLocationService.saveLocationInDb(hardDriveCount, roadShockCount);
	}

	/**
	 * Only the first report is used; a null report is skipped.
	 */
	private class WriteFileTask extends AsyncTask<AsyncReports, Void, Void> {
		@Override
		protected Void doInBackground(AsyncReports... asyncReports) {
			AsyncReports report = asyncReports[0];
			if (report == null) {
				return null;
			}
			writeReportInWhichFile(report.getFile(), report.getLifestyleReport(), report.getReportCalculations());
			return null;
		}
	}

	private class DeleteFileTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... filename) {
			String fileName = filename[0];
			deleteFile(fileName);
			return null;
		}
	}
	
	/**
	 * Each enabled log is written by its own background task, and only while
	 * isDataRateLoggingTargetDataRate() holds. A null file name returns from the whole method, so
	 * the logs checked after it are not written for this report.
	 */
	private void writeLifestyleReportInFile(LifestyleReport lifestyleReport, ArrayList<ReportCalculations> reportCalculations) {
		if (isCarfitLoggingEnable || isSpeedLoggingEnable || isSpeedAccLoggingEnable) {
			Log.d(TAG, "isCarfitLoggingEnable? " + isCarfitLoggingEnable + ", isSpeedLoggingEnable? " + isSpeedLoggingEnable
					+ ", isSpeedAccLoggingEnable? " + isSpeedAccLoggingEnable 
					+ ", isDataRateLoggingTargetDataRate()? " + isDataRateLoggingTargetDataRate());
			
			File direct = new File(LOG_DIRECTORY_LOC);
			if (!direct.exists()) {
				direct.mkdirs();
			}

			if (isCarfitLoggingEnable && isDataRateLoggingTargetDataRate()) {
				if (CARFIT_LOG_FILE_NAME == null) {
					Log.d(TAG, "CARFIT_LOG_FILE_NAME should not be null.");
					return;
				}
				File file = new File(direct, CARFIT_LOG_FILE_NAME);
				AsyncReports object = new AsyncReports(file, lifestyleReport, reportCalculations);
				new WriteFileTask().execute(object);
			}

			if (isSpeedLoggingEnable && isDataRateLoggingTargetDataRate()) {
				if (SPEED_LOG_FILE_NAME == null) {
					Log.d(TAG, "SPEED_LOG_FILE_NAME should not be null.");
					return;
				}
				File file = new File(direct, SPEED_LOG_FILE_NAME);
				AsyncReports object = new AsyncReports(file, lifestyleReport, reportCalculations);
				new WriteFileTask().execute(object);
			}

			if (isSpeedAccLoggingEnable && isDataRateLoggingTargetDataRate()) {

				if (ACC_DACC_SPEED_LOG_FILE_NAME == null) {
					Log.d(TAG, "ACC_DACC_SPEED_LOG_FILE_NAME should not be null.");
					return;
				}
				File file = new File(direct, ACC_DACC_SPEED_LOG_FILE_NAME);
				AsyncReports object = new AsyncReports(file, lifestyleReport, reportCalculations);
				new WriteFileTask().execute(object);
			}
		}
	}
}
