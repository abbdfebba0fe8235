package com.prinolix.watch.api.bt_service;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.domain.FFTData;
import com.prinolix.watch.api.domain.GPSLog;
import com.prinolix.watch.api.registration.DriveLocationService;
import com.prinolix.watch.api.user_activity.LifeStyleReportDBHelper;
import com.prinolix.watch.api.utilities.AsyncReportsCalibrate;
import com.prinolix.watch.api.utilities.CFCalibrationDataBuffer;
import com.prinolix.watch.api.utilities.CarDataReport;
import com.prinolix.watch.api.utilities.LifestyleReport;
import com.prinolix.watch.api.utilities.ReportCalculations;
import com.prinolix.watch.api.utilities.ReportXYZ;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import org.jtransforms.fft.DoubleFFT_1D;

public class BluetoothService {

	private String TAG = BluetoothService.class.getSimpleName();

	private Context mContext;
	private static ServiceModel mServiceModel = null;
	public static byte currDataRateResolution;

	private static boolean isCarfitLoggingEnable = false;
	private static boolean isSpeedLoggingEnable = false;
	private static byte loggingTargetDataRate = -34;

	private static String LOG_DIRECTORY_LOC;

	private static String CARFIT_FFT_X_LOG_FILE_NAME;
	private static String CARFIT_FFT_Y_LOG_FILE_NAME;
	private static String CARFIT_FFT_Z_LOG_FILE_NAME;
	private static String CARFIT_FFT_XZ_LOG_FILE_NAME;
	private static String CALIBRATION_LOG_FILE_NAME;

	private static CDEnums.CFCalibration cfCalibration = CDEnums.CFCalibration.CALIBRATION_NONE;
	private List<CFCalibrationDataBuffer> cfCalibrationDataBufferList = new ArrayList<>();

	/**
	 * 4096 is even, so buffers of this size take the even-length path in doFFT.
	 */
	private static int NO_OF_SAMPLES = 4096;

	private boolean isClearingFFTValues = true;

	private int fftCountX = 0;
	private int fftCountY = 0;
	private int fftCountZ = 0;
	private int fftCountXZ = 0;

	private double[] fftValX = new double[NO_OF_SAMPLES];
	private double[] fftValY = new double[NO_OF_SAMPLES];
	private double[] fftValZ = new double[NO_OF_SAMPLES];
	private double[] fftValXZ = new double[NO_OF_SAMPLES];

	private long fftStartTimeX = 0;
	private long fftEndTimeX = 0;

	private long fftStartTimeY = 0;
	private long fftEndTimeY = 0;

	private long fftStartTimeZ = 0;
	private long fftEndTimeZ = 0;

	private long fftStartTimeXZ = 0;
	private long fftEndTimeXZ = 0;

	private class DumpLIfeStyleReportInDB extends AsyncTask<LifestyleReport, Void, LifestyleReport>{

		private LifeStyleReportDBHelper lifeStyleReportDBHelper;

		DumpLIfeStyleReportInDB(Context context) {
			lifeStyleReportDBHelper = new LifeStyleReportDBHelper(context);
		}

		@Override
		protected LifestyleReport doInBackground(LifestyleReport... lifestyleReport) {
			return lifestyleReport[0];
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

		public WriteFFTReportTask(File file, String fileHeader, long timeInMillis,
															double amplitude, double frequency) {
			this.file = file;
			this.fileHeader = fileHeader;
			this.timeInMillis = timeInMillis;
			this.amplitude = amplitude;
			this.frequency = frequency;
		}

		@Override
		protected Void doInBackground(Void... params) {
			writeFFTReportInFile(file, fileHeader, timeInMillis, amplitude, frequency);
			return null;
		}
	}

	private class WriteCalibrateFileTask extends AsyncTask<AsyncReportsCalibrate, Void, Void> {

		@Override
		protected Void doInBackground(AsyncReportsCalibrate... asyncReportsCalibrate) {

			AsyncReportsCalibrate asyncReports = asyncReportsCalibrate[0];

			if (asyncReports == null) return null;

			// This flag is set on the worker thread and cleared in onPostExecute on the main
			// thread, so it covers the whole write.
			isWritingCalibrationFile = true;

			writeCalibrationFile(asyncReports.getFile(), asyncReports.getLifestyleReport(),
					asyncReports.getReportCalculations(), asyncReports.getCfCalibration());

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			isWritingCalibrationFile = false;
		}
	}

	private void writeLifestyleReportInDB(LifestyleReport lifestyleReport) {

		Log.d(TAG, "writeLifestyleReportInDB()");
		new DumpLIfeStyleReportInDB(mContext).execute(lifestyleReport);
	}

	private void writeCarfitFFTReport(CDEnums.CarfitFFT carfitFFT, long timeInMillis, double amplitude, double frequency) {

		// The log directory is created when either kind of logging is on. An FFT row is queued
		// only when carfit logging is on and the current data rate equals loggingTargetDataRate.
		if (!isCarfitLoggingEnable && !isSpeedLoggingEnable) return;

		File direct = new File(LOG_DIRECTORY_LOC);

		if (!direct.exists()) {
			direct.mkdirs();
		}

		if (!isCarfitLoggingEnable || !isDataRateLoggingTargetDataRate()) return;

		File file = null;
		String fileHeader = getActivityFileHeaderFFT(carfitFFT);

		switch (carfitFFT) {

			case X:
				file = new File(direct, CARFIT_FFT_X_LOG_FILE_NAME);
				break;

			case Y:
				file = new File(direct, CARFIT_FFT_Y_LOG_FILE_NAME);
				break;

			case Z:
				file = new File(direct, CARFIT_FFT_Z_LOG_FILE_NAME);
				break;

			case XZ:
				file = new File(direct, CARFIT_FFT_XZ_LOG_FILE_NAME);
				break;
		}

		// file and fileHeader stay null for any enum value that has no case above. In that case
		// nothing is written.
		if (file != null && fileHeader != null){
			WriteFFTReportTask writeFFTReportTask = new WriteFFTReportTask(file, fileHeader, timeInMillis, amplitude, frequency);
			writeFFTReportTask.execute();
		}else {
			Log.d(TAG, "invalid FFT file type.");
		}
	}

	/**
	 * Bins are read from the packed layout that realForward leaves in the first n slots: fft[2k]
	 * and fft[2k+1] are the real and imaginary parts of bin k for 0 < k < n/2, while fft[1] holds
	 * the real part of bin n/2. Only even lengths take this path; an odd length yields no report
	 * and is only logged.
	 */
	private void doFFT(double[] input, long startTime, long endTime, CDEnums.CarfitFFT carfitFFT) {

		// While this flag is true, no transform is run and nothing is reported. clearFFTValues()
		// sets it.
		if (isClearingFFTValues) return;

		DoubleFFT_1D fftDo = new DoubleFFT_1D(input.length);
		double[] fft = new double[input.length * 2];
		System.arraycopy(input, 0, fft, 0, input.length);
		fftDo.realForward(fft);

		if (input.length % 2 == 0) {
			// The arrays hold n/2 - 1 entries, for bins 0 to n/2 - 2. Index 0 stays 0 in both
			// arrays, and bin n/2 - 1 and the n/2 bin in fft[1] are never read.
			double[] magnitudeData = new double[input.length / 2 - 1];
			double[] frequencyData = new double[input.length / 2 - 1];

			// Bin 0 (DC component) is left at zero
			for (int k = 0; k < input.length / 2 - 1; k++) {
				if (k != 0) {
					double magnitude = Math.sqrt(fft[2 * k] * fft[2 * k] + fft[2 * k + 1] * fft[2 * k + 1]);
					magnitudeData[k] = magnitude;
					// The step between bins is 400/n. With n = 4096, bin 1 maps to about 0.098 and
					// bin 2046, the last one kept, to about 199.8.
					double frequency = k * (400.0 / input.length);
					frequencyData[k] = frequency;
				}
			}

			FFTData fftData = new FFTData(carfitFFT, startTime, endTime, magnitudeData, frequencyData);
			mServiceModel.reportCarfitFFTDataReceived(fftData);

			if (isCarfitLoggingEnable) {
				new FFTTask(carfitFFT).execute(fftData);
			}
		} else {
			Log.d(TAG, "need to implement for odd no. of samples fft");
		}
	}

	/**
	 * Each axis gets a fresh zeroed buffer of NO_OF_SAMPLES, and its counter and times are reset.
	 */
	private void clearFFTValues() {

		Log.d(TAG, "Clear FFT Values");

		fftCountX = 0;
		fftCountY = 0;
		fftCountZ = 0;
		fftCountXZ = 0;

		fftValX = new double[NO_OF_SAMPLES];
		fftValY = new double[NO_OF_SAMPLES];
		fftValZ = new double[NO_OF_SAMPLES];
		fftValXZ= new double[NO_OF_SAMPLES];

		fftStartTimeX = 0;
		fftStartTimeY = 0;
		fftStartTimeZ = 0;
		fftStartTimeXZ = 0;

		fftEndTimeX = 0;
		fftEndTimeY = 0;
		fftEndTimeZ = 0;
		fftEndTimeXZ = 0;


		isClearingFFTValues = true;
	}

	private boolean isDataRateLoggingTargetDataRate() {
		return (currDataRateResolution == loggingTargetDataRate);
	}

	/**
	 * A bearing of exactly 0 counts as "no bearing" and gives "". Each quadrant includes its upper
	 * bound, so 90 gives NE and 90.1 gives SE. Values below 0 or above 360 also give "".
	 */
	private String decideDirection(float bearing) {
		Log.d(TAG, "decideDirection()");
		String direction = "";
		Log.d(TAG, "bearing=>" + bearing);

		if (bearing == 0) {
			Log.d(TAG, "This location does not have bearing.");
		} else if (bearing > 0 && bearing <= 90) {
			direction = "NE";
		} else if (bearing > 90 && bearing <= 180) {
			direction = "SE";
		} else if (bearing > 180 && bearing <= 270) {
			direction = "SW";
		} else if (bearing > 270 && bearing <= 360) {
			direction = "NW";
		}

		return direction;
	}

	/**
	 * Rates not listed here fall back to 1 and are logged. For example, 100 gives 2, 200 gives 5
	 * and 400 gives 10.
	 */
	private int getAvgSamplesCount(int dataRate) {
		Log.d(TAG, "getAvgSamplesCount()");
		int avgSamplesCount = 1;

		switch (dataRate) {
			case 0:
				avgSamplesCount = 1;
				break;

			case 1:
				avgSamplesCount = 1;
				break;

			case 10:
				avgSamplesCount = 1;
				break;

			case 25:
				avgSamplesCount = 1;
				break;

			case 50:
				avgSamplesCount = 1;
				break;

			case 100:
				avgSamplesCount = 2;
				break;

			case 200:
				avgSamplesCount = 5;
				break;

			case 400:
				avgSamplesCount = 10;
				break;

			default:
				avgSamplesCount = 1;
				Log.d(TAG, "Invalid frequency=>" + dataRate);
				break;
		}

		return avgSamplesCount;
	}

	private void clearCalibrationDataBuffers() {

		Log.d(TAG, "[CALIBRATION]=>clearCalibrartionDataBuffers()");

		if (cfCalibrationDataBufferList != null && cfCalibrationDataBufferList.size() > 0) {

			Iterator<CFCalibrationDataBuffer> iterator = cfCalibrationDataBufferList.iterator();

			while (iterator.hasNext()) {
				CFCalibrationDataBuffer calibrationBuffer = iterator.next();
				// Only buffers of the current calibration step are dropped, and other steps are
				// kept. iterator.remove() allows removal during the loop without a
				// ConcurrentModificationException.
				if (calibrationBuffer.getCfCalibration() == cfCalibration) {
					Log.d(TAG, "[CALIBRATION]=>" + cfCalibration + " data removed.'");
					iterator.remove();
				}
			}
		}
	}

	private void storeCalibrationData() {
		Log.d(TAG, "[CALIBRATION]storeCalibrationData()");

		if (cfCalibrationDataBufferList == null || cfCalibrationDataBufferList.size() <= 0) return;

		File direct = new File(LOG_DIRECTORY_LOC);
		if (!direct.exists()) {
			direct.mkdirs();
		}

		String vinPrefix = ((vinPrefixString() == null) ? "" : vinPrefixString() + "_");
		CALIBRATION_LOG_FILE_NAME =  vinPrefix + "Calibration_" + getFileNameTimestampFormatted() + ".csv";
		File file = new File(direct, CALIBRATION_LOG_FILE_NAME);

		// Every buffer is appended to the one file named above. Tasks started with execute() run
		// one at a time on the default serial executor, so rows land in list order.
		for(CFCalibrationDataBuffer calibrationBuffer: cfCalibrationDataBufferList) {

			AsyncReportsCalibrate asyncReportsCalibrate = new AsyncReportsCalibrate(
					file,
					calibrationBuffer.getLifestyleReport(),
					calibrationBuffer.getReportCal(),
					calibrationBuffer.getCfCalibration());

			new WriteCalibrateFileTask().execute(asyncReportsCalibrate);

		}

		// The list is emptied once all writes are queued. Each task already holds its own report,
		// calculations and step through AsyncReportsCalibrate.
		cfCalibrationDataBufferList.clear();

	}

	/**
	 * The name must contain "MPS_", "SPEED" and ".csv". The speed is read from the second "_"
	 * part, up to its first "M". For example, "SPEED_12MPS_1.csv" gives "12MPS" and then 12. A
	 * missing part, a missing "M" or a non-numeric prefix all give -1.
	 */
	private int getSpeedFromSpeedFileName(String filename) {

		int speed = -1; // Invalid Speed

		// Check file name structure
		if (filename != null &&
				filename.contains("MPS_")
				&& filename.contains("SPEED")
				&& filename.contains(".csv")) {

			try {
				// Speed is the second "_"-separated part, before its "M" suffix
				String[] data = filename.split("_");

				String strSpeed = data[1];
				int indexOfSuffix = strSpeed.indexOf("M");
				speed = Integer.parseInt(strSpeed.substring(0, indexOfSuffix));

			} catch (Exception ex) {
				speed = -1;
				Log.d(TAG, "Not valid file...");
			}

			return speed;

		}

		return speed;
	}

	private String getActivityFileHeaderForCarDataReport() {
		return "DATE/TIME,REPORT ID,X1,Y1,Z1,MV-X,MV-Y,MV-Z,SD-X,SD-Y,SD-Z,Roll,Pitch,Yaw\n";
	}

	private String getActivityFileHeaderCombined() {
		return "DATE/TIME,REPORT ID,X,Y,Z,ROLL,LAT,LONG,SPEED(m/s),SPEED(mi/h),COURSE,DIRECTION,HARD DRIVING,ROAD SHOCK\n";
	}

	private String getGPSLogHeader() {
		return "DATE/TIME,DRIVE STATUS,LAT,LONG,ACCURACY,SPEED(mph),BEARING,IS STRAIGHT\n";
	}

	private String getCalibrationFileHeaderCombined() {
		return "DATE/TIME,REPORT ID,X,Y,Z,ROLL,CALIBRATION STEP\n";
	}

	private String getActivityFileHeaderFFT(CDEnums.CarfitFFT carfitFFT) {

		String activityFileHeaderFFT = null;

		switch (carfitFFT) {

			case X:
				activityFileHeaderFFT = "DATE/TIME,AMPLITUDE(X),FREQUENCY(X)\n";
				break;

			case Y:
				activityFileHeaderFFT = "DATE/TIME,AMPLITUDE(Y),FREQUENCY(Y)\n";
				break;

			case Z:
				activityFileHeaderFFT = "DATE/TIME,AMPLITUDE(Z),FREQUENCY(Z)\n";
				break;

			case XZ:
				activityFileHeaderFFT = "DATE/TIME,AMPLITUDE(XZ),FREQUENCY(XZ)\n";
				break;

		}

		return activityFileHeaderFFT;
	}

	/**
	 * The value is passed to setTimeInMillis, so it is epoch milliseconds. It is formatted in the
	 * device's default time zone, and the month gets +1 because Calendar months start at 0.
	 */
	private String getFormattedTimestamp(long secondsSinceEpoch) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(secondsSinceEpoch);

		return String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),

				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND),
				calendar.get(Calendar.MILLISECOND));
	}

	/**
	 * reportCalculations is read by the same index as the XYZ list, so it must have at least as
	 * many entries. Without a location, the position, bearing and direction cells are left blank
	 * and both speeds are written as 0.
	 */
	private void writeReportInWhichFile(File file, LifestyleReport lifestyleReport, ArrayList<ReportCalculations> reportCalculations) {

		Log.d(TAG, "writeReportInWhichFile, file: " + file.getPath());
		FileWriter fWriter;

		Location location = DriveLocationService.getLastLocation();
		if (location == null) {
			location = DriveLocationService.getInstance(mContext, mServiceModel).getLocation();
		}

		String lat = "", lng = "", strBearing = "", direction = "",
				strSdY = "", strSdZ = "";
		float speedMS = 0, speedMiPH = 0;

		if (location != null) {
			lat = Double.toString(location.getLatitude());
			lng = Double.toString(location.getLongitude());
			speedMS = location.getSpeed();
			// m/s to mi/h
			speedMiPH = location.getSpeed() * 2.23694F;
			strBearing = Float.toString(location.getBearing());
			direction = decideDirection(location.getBearing());
		}

		try {
			fWriter = new FileWriter(file, true);

			// The header is written only when the file is still empty. Opening in append mode
			// creates a missing file with length 0.
			if (file.length() == 0) {
				fWriter.append(getActivityFileHeaderCombined());
			}

			List<ReportXYZ> reportXYZList = lifestyleReport.getReportXYZ();

			for (int i = 0, length = reportXYZList.size(); i < length; i++) {
				ReportXYZ reportXYZ = reportXYZList.get(i);
				ReportCalculations reportCal = reportCalculations.get(i);

				// A standard deviation of exactly 0 is written as an empty cell. sdY and sdZ fill
				// the HARD DRIVING and ROAD SHOCK columns.
				if (reportCal.getSdY() != 0) {
					strSdY = String.format("%.2f", reportCal.getSdY());
				} else {
					strSdY = "";
				}

				if (reportCal.getSdZ() != 0) {
					strSdZ = String.format("%.2f", reportCal.getSdZ());
				} else {
					strSdZ = "";
				}

				fWriter.append(String.format("%s,%d,%d,%d,%d,%.2f,%s,%s,%.2f,%.2f,%s,%s,%s,%s\n",
						getFormattedTimestamp(lifestyleReport.getTime()),
						lifestyleReport.getReportId(),
						reportXYZ.getX(),
						reportXYZ.getY(),
						reportXYZ.getZ(),
						reportCal.getRollX(),
						lat, lng,
						speedMS,
						speedMiPH,
						strBearing, direction,
						strSdY, strSdZ));
			}

			fWriter.flush();

			// To finish up we should close the file.
			fWriter.close();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * This file goes to the external storage root, not to LOG_DIRECTORY_LOC. The %d fields need
	 * integral values and the %.2f fields need floating ones, or String.format throws.
	 */
	private void writeCarDataReportInFile(CarDataReport carDataReport) {

		FileWriter fWriter;
		String vinPrefix = ((vinPrefixString() == null) ? "" : vinPrefixString() + "_");
		String LOG_FILE_NAME = vinPrefix + "CARFIT_DATA_REPORT.csv";
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), LOG_FILE_NAME);

		Log.d(TAG, "writeCarDataReportInFile, file: " + file.getPath());

		try {
			fWriter = new FileWriter(file, true);

			if (file.length() == 0) {
				fWriter.append(getActivityFileHeaderForCarDataReport());
			}

			// "DATE/TIME,REPORT ID,X1,Y1,Z1,MV-X,MV-Y,MV-Z,SD-X,SD-Y,SD-Z,Roll,Pitch,Yaw\n"
			fWriter.append(String.format("%s,%d,%d,%d,%d,%d,%d,%d,%.2f,%.2f,%.2f,%.2f,%d,%d\n",
					getFormattedTimestamp(carDataReport.getTime()),
					carDataReport.getReportId(),
					carDataReport.getX(),
					carDataReport.getY(),
					carDataReport.getZ(),
					carDataReport.getMvX(),
					carDataReport.getMvY(),
					carDataReport.getMvZ(),
					carDataReport.getSdX(),
					carDataReport.getSdY(),
					carDataReport.getSdZ(),
					carDataReport.getRoll(),
					carDataReport.getPitch(),
					carDataReport.getYaw()));

			fWriter.flush();

			// To finish up we should close the file.
			fWriter.close();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	private void writeFFTReportInFile(File file, String fileHeader, long timeInMillis, double amplitude, double frequency) {

		Log.d(TAG, "writeFFTReportInFile(), file: " + file.getPath());
		FileWriter fWriter;

		try {
			fWriter = new FileWriter(file, true);

			if (file.length() == 0) {
				fWriter.append(fileHeader);
			}

			// DATE/TIME,AMPLITUDE,FREQUENCY
			fWriter.append(String.format("%s,%.3f,%.3f\n",
					((timeInMillis != 0) ? getFormattedTimestamp(timeInMillis) : ""),
					amplitude,
					frequency));

			fWriter.flush();

			// To finish up we should close the file.
			fWriter.close();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	private void writeGPSLogs(String fileName, GPSLog gpsLogs) {

		File direct = new File(LOG_DIRECTORY_LOC);

		if (!direct.exists()) {
			direct.mkdirs();
		}

		File file = new File(direct, fileName);

		Log.d(TAG, "writeGPSLogs, file: " + file.getPath());
		FileWriter fWriter;

		try {
			fWriter = new FileWriter(file, true);

			if (file.length() == 0) {
				fWriter.append(getGPSLogHeader());
			}

			// Every field uses %s, so any value type is accepted and written through its string
			// form.
			fWriter.append(String.format("%s,%s,%s,%s,%s,%s,%s,%s\n",
					getFormattedTimestamp(gpsLogs.getTime()),
					gpsLogs.getDriveStatus(),
					gpsLogs.getLat(),
					gpsLogs.getLng(),
					gpsLogs.getAccuracy(),
					gpsLogs.getSpeed(),
					gpsLogs.getBearing(),
					gpsLogs.getIsStraight()));

			fWriter.flush();

			// To finish up we should close the file.
			fWriter.close();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	private void writeCalibrationFile(
			File file,
			LifestyleReport lifestyleReport,
			ArrayList<ReportCalculations> reportCalculations, CDEnums.CFCalibration cfCalibrationVal) {

		FileWriter fWriter;

		try {

			Log.d(TAG, "writeCalibrationFile, file: " + file.getPath());

			// Failures to open or write are only printed, and the caller is not told.
			fWriter = new FileWriter(file, true);

			if (file.length() == 0) {
				fWriter.append(getCalibrationFileHeaderCombined());
			}

			List<ReportXYZ> reportXYZList = lifestyleReport.getReportXYZ();

			for (int i = 0, length = reportXYZList.size(); i < length; i++) {
				ReportXYZ reportXYZ = reportXYZList.get(i);
				ReportCalculations reportCal = reportCalculations.get(i);

				// DATE/TIME,REPORT ID,X,Y,Z,ROLL,CALIBRATION STEP
				fWriter.append(
						String.format("%s,%d,%d,%d,%d,%.2f,%s\n",
								getFormattedTimestamp(lifestyleReport.getTime()),
								lifestyleReport.getReportId(),
								reportXYZ.getX(),
								reportXYZ.getY(),
								reportXYZ.getZ(),
								reportCal.getRollX(),
								cfCalibrationVal
						)
				);
			}

			fWriter.flush();

			// To finish up we should close the file.
			fWriter.close();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}

	}

	/**
	 * Nothing happens when the log directory is missing or the name is null. If the plain delete
	 * leaves the file behind, deletion is tried again through the canonical path and then the
	 * absolute path.
	 */
	public void deleteFile(String fileName) {

		File direct = new File(LOG_DIRECTORY_LOC);

		Log.d(TAG, "direct? " + (direct != null) + ", exist? " + direct.exists() + ", FILE_NAME: " + fileName);

		if (direct.exists() && fileName != null) {
			File file = new File(direct, fileName);

			if (file.exists()) {

				boolean deleted = file.delete();

				if (deleted) {
					Log.d(TAG, "file deleted :" + file.getPath());
				} else {
					Log.d(TAG, "file not deleted :" + file.getPath());
				}

				try {

					if (file.exists()) {
						file.getCanonicalFile().delete();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

				if (file.exists()) {
					file.getAbsoluteFile().delete();
				}
			}
		}

	}

}
