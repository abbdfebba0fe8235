package com.prinolix.watch.api.bt_service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.registration.DriveLocationService;
import com.prinolix.watch.api.utilities.CFCalibrationDataBuffer;
import com.prinolix.watch.api.utilities.CalibrationData;
import com.prinolix.watch.api.utilities.CarDataReport;
import com.prinolix.watch.api.utilities.CarfitEventDetail;
import com.prinolix.watch.api.utilities.LifestyleReport;
import com.prinolix.watch.api.utilities.ReportCalculations;
import com.prinolix.watch.api.utilities.ReportXYZ;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns accelerometer samples from lifestyle reports into rolling averages, deviations, roll
 * angles, calibration bounds, driving events and FFT windows. Calibration bounds, event counts and
 * the calibration flags are static, so every instance shares them.
 */
public class BluetoothService {

    
    private String TAG = BluetoothService.class.getSimpleName();


    private Context mContext;

    private static ServiceModel mServiceModel = null;

    private DriveLocationService mDriveLocationService = null;

    public static boolean isCalibrationRunning = false;
    private static CDEnums.CFCalibration cfCalibration = CDEnums.CFCalibration.CALIBRATION_NONE;
    private static double prevRoll = 0.0;
    private static CalibrationData mCalibrationData;
    private static int XSum = 0;
    private static int ZSum = 0;
    private int calibrationSampleCnt = 0;

    // Uncalibrated values
    private double uncalSumRoll = 0.0;
    private double uncalTotalRoll = 0.0;

    // Calibrated values
    private double calSumRoll = 0.0;
    private double calTotalRoll = 0.0;

    private List<CFCalibrationDataBuffer> cfCalibrationDataBufferList = new ArrayList<>();


    private static int NO_OF_SAMPLES = 4096;
    private boolean isClearingFFTValues = true;

    private int fftCountX = 0;
    private int fftCountY = 0;
    private int fftCountZ = 0;
    private int fftCountXZ = 0;

    /**
     * FFT windows hold NO_OF_SAMPLES values each. They are replaced, not resized, after every
     * flush.
     */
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



    private int AVG_X_SAMPLE_CNT = 8;
    private int AVG_Y_SAMPLE_CNT = 8;
    private int AVG_Z_SAMPLE_CNT = 8;
    private int SDEV_X_SAMPLE_CNT = 400;
    private int SDEV_Y_SAMPLE_CNT = 400;
    private int SDEV_Z_SAMPLE_CNT = 400;


    public static boolean isClearingBuffers = false;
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

    private int sumX = 0;
    private int sumY = 0;
    private int sumZ = 0;
    private double sumSdevX = 0.0;
    private double sumSdevY = 0.0;
    private double sumSdevZ = 0.0;
    private double squareSumSdevX = 0.0;
    private double squareSumSdevY = 0.0;
    private double squareSumSdevZ = 0.0;
    private double sdevMeanX = 0.0;
    private double sdevMeanY = 0.0;
    private double sdevMeanZ = 0.0;
    private int firstX = 0;
    private int firstY = 0;
    private int firstZ = 0;
    private double firstSdevX = 0.0;
    private double firstSdevY = 0.0;
    private double firstSdevZ = 0.0;
    private double movAvgX = 0.0;
    private double movAvgY = 0.0;
    private double movAvgZ = 0.0;
    private double stdDevX = 0.0;
    private double stdDevY = 0.0;
    private double stdDevZ = 0.0;
    private double rollX = 0.0;
    private double calibratedRollX = 0.0;
    /**
     * The rings are sized once from the count fields. The wrap checks use those same counts, so
     * the counts must keep matching these array lengths.
     */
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



    /**
     * These stay 0 until calibration step 5 completes. They are shared by all instances.
     */
    private static int XMin;
    private static int XMax;
    private static int ZMin;
    private static int ZMax;
    private static int GForceX;
    private static int GForceZ;



    /**
     * Compared with >=, so a deviation equal to the threshold counts as an event.
     */
    private int THRESHOLD_HARD_DRIVING_EVENT = 0;

    private int THRESHOLD_ROAD_SHOCK_EVENT = 0;

    private boolean canIncreaseHDCount = true;
    private boolean canIncreaseRSCount = true;




    // Processes the XYZ samples of a lifestyle report: moving averages, deviations, roll,
    // calibration steps, event detection and FFT buffering.
    private class LifestyleReportTask extends AsyncTask<LifestyleReport, Void, Void>{


        @Override
        protected Void doInBackground(LifestyleReport... params) {

            // Only the first argument is processed. A null report does nothing.
            LifestyleReport lifestyleReport = params[0];

            if (lifestyleReport != null){


                // Holds one entry per sample that passed the window check. It is written with the
                // report at the end.
                ArrayList<ReportCalculations> reportCal = new ArrayList<>();

                for (ReportXYZ report:lifestyleReport.getReportXYZ()){

                    // While isClearingBuffers is set, samples are dropped without touching any
                    // ring. The loop continues and the report is still written.
                    if (!isClearingBuffers){
                        // Ring-buffer running sum: keep the slot about to be overwritten, store
                        // the new sample, then add the difference. sumX always equals the sum of
                        // the last AVG_X_SAMPLE_CNT samples without rescanning the buffer.
                        firstX = rawBufferX[reportCountX];
                        firstY = rawBufferY[reportCountY];
                        firstZ = rawBufferZ[reportCountZ];

                        rawBufferX[reportCountX] = report.getX();
                        rawBufferY[reportCountY] = report.getY();
                        rawBufferZ[reportCountZ] = report.getZ();

                        sumX = sumX + rawBufferX[reportCountX] - firstX;
                        sumY = sumY + rawBufferY[reportCountY] - firstY;
                        sumZ = sumZ + rawBufferZ[reportCountZ] - firstZ;

                        reportCountX++;
                        reportCountY++;
                        reportCountZ++;

                        // The index wraps at the window size. The valid flag is set on the first
                        // wrap and never cleared here. The three counters move together, so all
                        // three flags turn on at the same sample.
                        if (reportCountX >= AVG_X_SAMPLE_CNT){
                            reportCountX = 0;
                            if (!rawBufferXValid){
                                rawBufferXValid = true;
                            }
                        }
                        if (reportCountY >= AVG_Y_SAMPLE_CNT){
                            reportCountY = 0;
                            if (!rawBufferYValid){
                                rawBufferYValid = true;
                            }
                        }
                        if (reportCountZ >= AVG_Z_SAMPLE_CNT){
                            reportCountZ = 0;
                            if (!rawBufferZValid){
                                rawBufferZValid = true;
                            }
                        }

                        // Samples before the first wrap land in the else branch.
                        if (rawBufferXValid || rawBufferYValid || rawBufferZValid){

                            ReportCalculations rCal = new ReportCalculations();

                            if (rawBufferXValid){
                                // Calculate moving average
                                movAvgX = (double)sumX/AVG_X_SAMPLE_CNT;
                                // A second ring, of SDEV_X_SAMPLE_CNT moving averages, feeds the
                                // deviation. Its sum and sum of squares are updated by the same
                                // replace-and-adjust step.
                                firstSdevX = sdevBufferX[sdevIdxX];
                                sdevBufferX[sdevIdxX] = movAvgX;
                                sumSdevX = sumSdevX + sdevBufferX[sdevIdxX] - firstSdevX;
                                squareSumSdevX = squareSumSdevX + (sdevBufferX[sdevIdxX]*sdevBufferX[sdevIdxX]) - (firstSdevX*firstSdevX);
                                // This divides by the full window size even while the ring is
                                // still filling. stdDevX is only computed once sdevBufferXValid is
                                // set.
                                sdevMeanX = sumSdevX/SDEV_X_SAMPLE_CNT;
                            }

                            if (rawBufferYValid){
                                // Calculate moving average
                                movAvgY = (double)sumY/AVG_Y_SAMPLE_CNT;
                                firstSdevY = sdevBufferY[sdevIdxY];
                                sdevBufferY[sdevIdxY] = movAvgY;
                                sumSdevY = sumSdevY + sdevBufferY[sdevIdxY] - firstSdevY;
                                squareSumSdevY = squareSumSdevY + (sdevBufferY[sdevIdxY]*sdevBufferY[sdevIdxY]) - (firstSdevY*firstSdevY);
                                sdevMeanY = sumSdevY/SDEV_Y_SAMPLE_CNT;
                            }

                            if (rawBufferZValid){
                                // Calculate moving average
                                movAvgZ = (double)sumZ/AVG_Z_SAMPLE_CNT;
                                firstSdevZ = sdevBufferZ[sdevIdxZ];
                                sdevBufferZ[sdevIdxZ] = movAvgZ;
                                sumSdevZ = sumSdevZ + sdevBufferZ[sdevIdxZ] - firstSdevZ;
                                squareSumSdevZ = squareSumSdevZ + (sdevBufferZ[sdevIdxZ]*sdevBufferZ[sdevIdxZ]) - (firstSdevZ*firstSdevZ);
                                sdevMeanZ = sumSdevZ/SDEV_Z_SAMPLE_CNT;
                            }

                            double YZ = Math.sqrt(Math.pow(movAvgY,2)+Math.pow(movAvgZ,2));
                            if (movAvgZ < 0){
                                YZ *= -1;
                            }

                            // Roll in degrees from the averaged X and Z. atan2 keeps the quadrant,
                            // so the result lies in (−180, 180]. X equal to Z gives 45.
                            rollX = Math.atan2(movAvgX,movAvgZ)*180/Math.PI;

                            // Calibration
                            double XNew;
                            // Clamps X into the calibrated band by sign, then scales it.
                            if (movAvgX < 0){
                                if (movAvgX > -XMin){
                                    XNew = -XMin;
                                } else {
                                    if (movAvgX < -XMax){
                                        XNew = -XMax;
                                    } else {
                                        // All operands of GForceX/(XMax-XMin) are int, so the
                                        // factor is truncated before the multiply. For example,
                                        // 1000/300 gives 3.
                                        XNew = (movAvgX - XMin)*(GForceX/(XMax-XMin));
                                    }
                                }
                            } else {
                                if (movAvgX < XMin){
                                    XNew = XMin;
                                } else {
                                    if (movAvgX > XMax){
                                        XNew = XMax;
                                    } else {
                                        XNew = (movAvgX - XMin)*(GForceX/(XMax-XMin));
                                    }
                                }
                            }

                            double ZNew;
                            if (movAvgZ < 0){
                                if (movAvgZ > -ZMin){
                                    ZNew = -ZMin;
                                } else {
                                    if (movAvgZ < -ZMax){
                                        ZNew = -ZMax;
                                    } else {
                                        ZNew = (movAvgZ - ZMin)*(GForceZ/(ZMax-ZMin));
                                    }
                                }
                            } else {
                                if (movAvgZ < ZMin){
                                    ZNew = ZMin;
                                } else {
                                    if (movAvgZ > ZMax){
                                        ZNew = ZMax;
                                    } else {
                                        ZNew = (movAvgZ - ZMin)*(GForceZ/(ZMax-ZMin));
                                    }
                                }
                            }

                            // Same roll formula as rollX, but on the clamped and scaled values, so
                            // the two can differ.
                            calibratedRollX = Math.atan2(XNew,ZNew)*180/Math.PI;


                            rCal.setRollX(rollX);

                            // The deviation rings advance once per sample, and only after the
                            // averaging rings are valid.
                            sdevIdxX++;
                            sdevIdxY++;
                            sdevIdxZ++;
                            if (sdevIdxX >= SDEV_X_SAMPLE_CNT){

                                sdevIdxX = 0;

                                if (!sdevBufferXValid){
                                    sdevBufferXValid = true;
                                }
                            }
                            if (sdevIdxY >= SDEV_Y_SAMPLE_CNT){

                                sdevIdxY = 0;

                                if (!sdevBufferYValid){
                                    sdevBufferYValid = true;
                                }
                            }
                            if (sdevIdxZ >= SDEV_Z_SAMPLE_CNT){

                                sdevIdxZ = 0;

                                if (!sdevBufferZValid){
                                    sdevBufferZValid = true;
                                }
                            }

                            if (sdevBufferXValid){
                                // Population standard deviation from running sums: (Σx² − 2μΣx +
                                // Nμ²)/N = Σ(x−μ)²/N. Example, values 1 and 3 with N=2: (10 −
                                // 2·2·4 + 2·4)/2 = 1, so sqrt gives 1.
                                stdDevX = Math.sqrt((squareSumSdevX - 2*sdevMeanX*sumSdevX + SDEV_X_SAMPLE_CNT*sdevMeanX*sdevMeanX)/SDEV_X_SAMPLE_CNT);
                            }

                            if (sdevBufferYValid){
                                stdDevY = Math.sqrt((squareSumSdevY - 2*sdevMeanY*sumSdevY + SDEV_Y_SAMPLE_CNT*sdevMeanY*sdevMeanY)/SDEV_Y_SAMPLE_CNT);
                            }

                            if (sdevBufferZValid){
                                stdDevZ = Math.sqrt((squareSumSdevZ - 2*sdevMeanZ*sumSdevZ + SDEV_Z_SAMPLE_CNT*sdevMeanZ*sdevMeanZ)/SDEV_Z_SAMPLE_CNT);
                            }

                            // Fetched lazily from the static service model. mServiceModel must
                            // already be set when the first full window is reached.
                            if (mDriveLocationService == null){
                                mDriveLocationService = mServiceModel.getDriveLocationService();
                            }

                            mDriveLocationService.onRawDataDeviationChange(stdDevX,stdDevY,stdDevZ);

                            final CarDataReport carDataReport = new CarDataReport(lifestyleReport.getReportId(), report.getX(), report.getY(), report.getZ(), movAvgX, movAvgY, movAvgZ, stdDevX, stdDevY, stdDevZ, rollX,0,0);
                            mServiceModel.reportCarDataReportReceived(carDataReport);


                            // if straight road
                            if (isStraightRoad){
                                // Running averages of raw and calibrated roll, accumulated only
                                // while isStraightRoad is set. Each event carries both the latest
                                // value and the average so far.
                                uncalTotalRoll++;
                                uncalSumRoll = uncalSumRoll + rollX;

                                calTotalRoll++;
                                calSumRoll = calSumRoll + calibratedRollX;

                                mServiceModel.reportCarfitEventReceived(new CarfitEventDetail(CDEnums.CarfitEvent.STRAIGHT_DRIVE, rollX, calibratedRollX, uncalSumRoll/uncalTotalRoll, calSumRoll/calTotalRoll));

                            }

                            // Calibration
                            if (isCalibrationRunning && (cfCalibration == CDEnums.CFCalibration.CALIBRATION_STEP_1
                                    || cfCalibration == CDEnums.CFCalibration.CALIBRATION_STEP_3
                                    || cfCalibration == CDEnums.CFCalibration.CALIBRATION_STEP_5
                                    || cfCalibration == CDEnums.CFCalibration.CALIBRATION_STEP_2
                                    || cfCalibration == CDEnums.CFCalibration.CALIBRATION_STEP_4)){

                                // Roll has to stay within 3 degrees of prevRoll
                                if (rollX < (prevRoll - 3) || rollX > (prevRoll + 3)) {

                                    // Any sample outside the tolerance aborts the current step: it
                                    // stops calibration, reports the failing step, and discards
                                    // the samples gathered so far.
                                    isCalibrationRunning = false;
                                    mServiceModel.reportCFCalibrationError(cfCalibration);
                                    calibrationSampleCnt = 0;
                                    clearCalibrationDataBuffers();

                                } else {

                                    // One buffer entry is added per accepted sample, tagged with
                                    // the current step.
                                    cfCalibrationDataBufferList.add(new CFCalibrationDataBuffer(lifestyleReport, reportCal, cfCalibration));

                                    XSum += report.getX();
                                    ZSum += report.getZ();

                                    // The count is checked before the increment at the end of this
                                    // branch. The step closes on the first sample seen after the
                                    // count has reached 1200.
                                    if (calibrationSampleCnt >= 1200){

                                        isCalibrationRunning = false;

                                        // XSum and ZSum are replaced by their averages. Integer
                                        // division truncates toward zero: −12005/1200 gives −10.
                                        XSum = XSum/calibrationSampleCnt;
                                        ZSum = ZSum/calibrationSampleCnt;

                                        calibrationSampleCnt = 0;

                                        // Steps 1, 3 and 5 record XMin and ZMax readings. Steps 2
                                        // and 4 record XMax and ZMin. Only step 5 combines them
                                        // into the bounds used above.
                                        switch (cfCalibration){
                                            case CALIBRATION_STEP_1:
                                                mCalibrationData.setXMin0(XSum);
                                                mCalibrationData.setZMax0(ZSum);
                                                mServiceModel.reportCFCalibrationSuccess(cfCalibration);
                                                break;
                                            case CALIBRATION_STEP_2:
                                                mCalibrationData.setXMax90(XSum);
                                                mCalibrationData.setZMin90(ZSum);
                                                mServiceModel.reportCFCalibrationSuccess(cfCalibration);
                                                break;
                                            case CALIBRATION_STEP_3:
                                                mCalibrationData.setXMin180(XSum);
                                                mCalibrationData.setZMax180(ZSum);
                                                mServiceModel.reportCFCalibrationSuccess(cfCalibration);
                                                break;
                                            case CALIBRATION_STEP_4:
                                                mCalibrationData.setXMax270(XSum);
                                                mCalibrationData.setZMin270(ZSum);
                                                mServiceModel.reportCFCalibrationSuccess(cfCalibration);
                                                break;
                                            case CALIBRATION_STEP_5:
                                                mCalibrationData.setXMin360(XSum);
                                                mCalibrationData.setZMax360(ZSum);

                                                // Absolute values make the result independent of the
                                                // sign each orientation produced. Example: −10, 12
                                                // and 11 give (10+12+11)/3 = 11, in integer
                                                // division.
                                                XMin = (Math.abs(mCalibrationData.getXMin0())+Math.abs(mCalibrationData.getXMin180())+Math.abs(mCalibrationData.getXMin360()))/3;
                                                XMax = (Math.abs(mCalibrationData.getXMax90())+Math.abs(mCalibrationData.getXMax270()))/2;
                                                ZMax = (Math.abs(mCalibrationData.getZMax0())+Math.abs(mCalibrationData.getZMax180())+Math.abs(mCalibrationData.getZMax360()))/3;
                                                ZMin = (Math.abs(mCalibrationData.getZMin90())+Math.abs(mCalibrationData.getZMin270()))/2;

                                                mCalibrationData.setXMin(XMin);
                                                mCalibrationData.setXMax(XMax);
                                                mCalibrationData.setZMin(ZMin);
                                                mCalibrationData.setZMax(ZMax);

                                                // The four bounds and the done flag are written to
                                                // preferences before success is reported and before
                                                // storeCalibrationData runs.
                                                CDServicePreferences cdServicePreferences = CDServicePreferences.getInstance(mContext);
                                                cdServicePreferences.putInt(CDServicePreferences.PrefKey.CALIBRATED_X_MIN, XMin);
                                                cdServicePreferences.putInt(CDServicePreferences.PrefKey.CALIBRATED_X_MAX, XMax);
                                                cdServicePreferences.putInt(CDServicePreferences.PrefKey.CALIBRATED_Z_MIN, ZMin);
                                                cdServicePreferences.putInt(CDServicePreferences.PrefKey.CALIBRATED_Z_MAX, ZMax);
                                                cdServicePreferences.putBoolean(CDServicePreferences.PrefKey.IS_CALIBRATION_DONE, true);

                                                mServiceModel.reportCFCalibrationSuccess(cfCalibration);

                                                storeCalibrationData();

                                                break;
                                            default:
                                                break;
                                        }

                                    }
                                    calibrationSampleCnt++;

                                }

                            }



                            // Edge-triggered: the latch lets one event through per crossing and
                            // re-arms only when sdY drops below the threshold. A crossing while
                            // not on a straight road still closes the latch without counting.
                            if (carDataReport.getSdY() >= THRESHOLD_HARD_DRIVING_EVENT){

                                hardDrivingEventVal = (int) carDataReport.getSdY();

                                if (canIncreaseHDCount){
                                    canIncreaseHDCount = false;
                                    if (isStraightRoad){
                                        hardDrivingEventCount++;

                                        mServiceModel.reportCarfitEventReceived(new CarfitEventDetail(CDEnums.CarfitEvent.HARD_DRIVING, hardDrivingEventVal, hardDrivingEventCount));

                                        saveCarfitEventOnLoc(hardDrivingEventVal, 0);

                                        rCal.setSdY(hardDrivingEventVal);
                                    }
                                }
                            }
                            // This is checked separately from the test above, so on any sample
                            // exactly one of the two branches runs.
                            if (carDataReport.getSdY() < THRESHOLD_HARD_DRIVING_EVENT){
                                hardDrivingEventVal = 0;
                                canIncreaseHDCount = true;
                            }


                            // Same single-shot latch as hard driving, applied to the Z deviation.
                            if (carDataReport.getSdZ() >= THRESHOLD_ROAD_SHOCK_EVENT){

                                roadShockEventVal = (int) carDataReport.getSdZ();

                                if (canIncreaseRSCount){
                                    canIncreaseRSCount = false;
                                    if (isStraightRoad) {
                                        roadShockEventCount++;

                                        mServiceModel.reportCarfitEventReceived(new CarfitEventDetail(CDEnums.CarfitEvent.ROAD_SHOCK, roadShockEventVal, roadShockEventCount));

                                        saveCarfitEventOnLoc(0, roadShockEventVal);

                                        rCal.setSdZ(roadShockEventVal);
                                    }
                                }

                            }
                            if (carDataReport.getSdZ() < THRESHOLD_ROAD_SHOCK_EVENT){
                                roadShockEventVal = 0;
                                canIncreaseRSCount = true;
                            }


                            reportCal.add(rCal);


                            // The window is flushed before storing, so a full window of
                            // NO_OF_SAMPLES values goes out when the next sample arrives. Its end
                            // time is that later report's time.
                            if (!isClearingFFTValues){
                                if (fftCountX == NO_OF_SAMPLES){
                                    fftEndTimeX = lifestyleReport.getTime();
                                    doFFT(fftValX,fftStartTimeX,fftEndTimeX, CDEnums.CarfitFFT.X);
                                    // A fresh array is allocated rather than clearing the old one,
                                    // so the array handed to doFFT is not overwritten by later
                                    // samples.
                                    fftValX = new double[NO_OF_SAMPLES];
                                    fftStartTimeX = 0;
                                    fftEndTimeX = 0;
                                    fftCountX = 0;
                                }

                                fftValX[fftCountX] = movAvgX;
                                // The window start is the time of the report holding its first
                                // sample. All samples of one report share that report's time.
                                if (fftCountX == 0) fftStartTimeX = lifestyleReport.getTime();


                                if (fftCountY == NO_OF_SAMPLES){
                                    fftEndTimeY = lifestyleReport.getTime();
                                    doFFT(fftValY,fftStartTimeY,fftEndTimeY, CDEnums.CarfitFFT.Y);
                                    fftValY = new double[NO_OF_SAMPLES];
                                    fftStartTimeY = 0;
                                    fftEndTimeY = 0;
                                    fftCountY = 0;
                                }

                                fftValY[fftCountY] = movAvgY;
                                if (fftCountY == 0) fftStartTimeY = lifestyleReport.getTime();


                                if (fftCountZ == NO_OF_SAMPLES){
                                    fftEndTimeZ = lifestyleReport.getTime();
                                    doFFT(fftValZ,fftStartTimeZ,fftEndTimeZ, CDEnums.CarfitFFT.Z);
                                    fftValZ = new double[NO_OF_SAMPLES];
                                    fftStartTimeZ = 0;
                                    fftEndTimeZ = 0;
                                    fftCountZ = 0;
                                }

                                fftValZ[fftCountZ] = movAvgZ;
                                if (fftCountZ == 0) fftStartTimeZ = lifestyleReport.getTime();


                                if (fftCountXZ == NO_OF_SAMPLES){
                                    fftEndTimeXZ = lifestyleReport.getTime();
                                    doFFT(fftValXZ,fftStartTimeXZ,fftEndTimeXZ, CDEnums.CarfitFFT.XZ);
                                    fftValXZ = new double[NO_OF_SAMPLES];
                                    fftStartTimeXZ = 0;
                                    fftEndTimeXZ = 0;
                                    fftCountXZ = 0;
                                }

                                // Uses the raw X and Z of this sample, not the averages. X=3 and
                                // Z=4 give 5.
                                fftValXZ[fftCountXZ] = Math.sqrt((report.getX()*report.getX()) + (report.getZ()*report.getZ()));
                                if (fftCountXZ == 0) fftStartTimeXZ = lifestyleReport.getTime();


                                fftCountX++;
                                fftCountY++;
                                fftCountZ++;
                                fftCountXZ++;

                            }

                        } else {
                            // Before the first averaging window fills, the task returns here. The
                            // remaining samples of this report and its file write are skipped.
                            Log.d(TAG,"Exiting...");
                            return null;
                        }
                    } else {
                        Log.d(TAG,"ClearingBuffers...");
                    }



                }

                // Write lifestyle report in file
                writeLifestyleReportInFile(lifestyleReport,reportCal);

            }



            return null;
        }
    }




}
