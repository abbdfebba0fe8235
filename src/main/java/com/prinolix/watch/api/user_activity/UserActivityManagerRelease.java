package com.prinolix.watch.api.user_activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.registration.LocationService;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

import static com.prinolix.watch.api.domain.CDServicePreferences.PrefKey.ENABLE_ACTIVITY;
import static com.prinolix.watch.api.domain.CDServicePreferences.PrefKey.ENABLE_PHONE_ACTIVITY_REPORTS;

/**
 * This Class Handles Activity Monitoring.
 * It receives data from the watch over bluetooth and Activity Data from the phone and combines
 * those. It Contains the logic for using Phone or/and Watch activity data.
 * If the Watch is connected and Activity Monitoring enabled via pref,
 * It tries to call {@link BluetoothService#setLifestyleConfiguration(int, byte)}.
 * <p>If Activity Monitoring is enabled, it will register an Intent service for activity updates
 * on the phone.
 */
public class UserActivityManagerRelease extends UserActivityManager {

    private String TAG = UserActivityManagerRelease.class.getSimpleName();

    private Context mContext;
    private ServiceModel mServiceModel = null;

    // state of activity monitoring on the phone
    private enum ActivityState { OFF, WATCH_ARMED, WATCH_ON };
    private ActivityState mState = ActivityState.OFF;
    private BluetoothService mBluetoothService = null;
    private LocationService mLocationService = null;
    private UserActivityDBHelper mDBHelper = null;
    private Handler mHandler = null;
    private boolean mInitialized = false;
    private boolean mWatchLockup = false;

    // activity level the phone reports are grouped into
    private enum ActivityType { REST, LOW_ACTIVITY, HIGH_ACTIVITY };
    private ActivityType mLastActivityType = ActivityType.REST;
    private long mLastActivityTimeNs;
    private ArrayList<PhoneActivity> mPhoneActivityMs;
    private int mTotalStepsAtLastLog = -1;

    public UserActivityManagerRelease(Context context, ServiceModel serviceModel,
                                      UserActivityDBHelper dbHelper) {
        TAG = Util.getRandomTag(UserActivityManagerRelease.class.getSimpleName());

        mContext = context;
        mServiceModel = serviceModel;
        mDBHelper = dbHelper;
        mPhoneActivityMs = new ArrayList<>();
        // Handler() binds to the looper of the constructing thread, so the constructor must run on
        // a thread with a Looper. The minute timer runs on that thread.
        mHandler = new Handler();
        mWatchLockup = CDServicePreferences.getInstance(mContext).getError(CDEnums.CDError_v2.ACTIVITY_MONITOR_WATCH_LOCK_UP);
    }

    /**
     * only let this method call one time when the components
     * {@link #mBluetoothService} and {@link #mLocationService} are set.
     */
    private void initialize() {
        if(mInitialized)
            return;

        // Both services are needed, so whichever setter comes second starts measuring. After that
        // this method does nothing.
        if(mLocationService != null && mBluetoothService != null) {
            if (CDServicePreferences.getInstance(mContext).getBoolean(ENABLE_ACTIVITY)) {
                startActivityMeasurements();
            } else {
                setNewState(ActivityState.OFF);
            }
            mInitialized = true;
        }
    }

    /**
     * call this method at the end of lifetime to cleanup
     */
    @Override
    public void stop() {
        stopDBWriteTimer();
        stopMeasurementsOnPhone();
    }

    @Override
    public void setLocationService(LocationService locationService) {
        mLocationService = locationService;
        // The step baseline is read before initialize() can start measurements, so the first
        // report's step count starts from here.
        mTotalStepsAtLastLog = mLocationService.getTotalStepsSinceBoot();
        initialize();
    }

    @Override
    public void setBluetoothService(BluetoothService bluetoothService) {
        mBluetoothService = bluetoothService;
        initialize();
    }

    @Override
    public boolean hasRequiredUserInfo(CDUser user) {

        // A height or weight of 0 counts as missing.
        if(user == null)
            return false;
        else if(user.getGender() == null)
            return false;
        else if(user.getDob() == null)
            return false;
        else if (user.getHeight() == 0)
            return false;
        else if (user.getWeight() == 0)
            return false;
        else
            return true;
    }

    /**
     * Call this to indicate someone wants to set activity on or off.
     * @param enabled State we want to be in. True or False
     * @return True on success
     */
    @Override
    public boolean enableActivity(boolean enabled) {

        CDServicePreferences p = CDServicePreferences.getInstance(mContext);
        // Nothing changes when the preference already has the requested value.
        if(p.getBoolean(ENABLE_ACTIVITY) == enabled)
            return true;

        // The preference is stored before the initialization check, so initialize() picks it up
        // once both services are set. The method always returns true.
        p.putBoolean(ENABLE_ACTIVITY, enabled);

        if(!mInitialized) {
            Log.e(TAG, "UserActivityManagerRelease has not been initialized");
            return true;
        }

        if(enabled) {
            checkPhoneActivityReportSupport();
            startActivityMeasurements();
        } else {
            stopActivityMeasurements();
        }

        return true;
    }

    /**
     * Needs to be called when the BT connection state changes.
     */
    @Override
    public void setConnected(boolean connected) {
        if(mState == ActivityState.OFF)
            return;

        if(connected) {
            // if watch does not support activity monitoring, we stop it here
            if(!Util.isWatchSupportingActivityMonitor(mContext)) {
                stopDBWriteTimer();
                addMsForType(mLastActivityType);
                // Open phone data is flushed before unsubscribing, so the time measured so far is
                // kept.
                writePhoneReportToDB(putTogetherActivityDataFromPhone(0, CDUserActivityData.EXTENDED_INFO_LIFESTYLE_STOPPED));
                stopMeasurementsOnPhone();
                setNewState(ActivityState.OFF);
                CDServicePreferences.getInstance(mContext).putBoolean(ENABLE_ACTIVITY, false);
                return;
            }

            switch (mState) {
                case WATCH_ARMED:
                    // finish current activity type, then turn watch on
                    if (mLastActivityType == ActivityType.REST) {
                        restartDBWriteTimer();
                        writePhoneReportToDB(putTogetherActivityDataFromPhone(0, CDUserActivityData.EXTENDED_INFO_NA));
                        mBluetoothService.setLifestyleConfiguration(60, (byte) 2);
                        setNewState(ActivityState.WATCH_ON);
                    } else {
                        mBluetoothService.setLifestyleConfiguration(60, (byte) 1);
                    }
                    break;
                case WATCH_ON:
                    restartDBWriteTimer();
                    mBluetoothService.setLifestyleConfiguration(60, (byte) 2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Indicates What Activity Type Reported By Google is and with which confidence if it has been
     * updated.
     * 0 - "In Vehicle".
     * 1 - "On Bike".
     * 2 - "On Feet".
     * 3 - "Still".
     * 4 - "Unknown".
     * 5 - "Tilting".
     * 7 - "Walking".
     * 8 - "Running".
     * @param activityType Activity Type as mentioned above.
     * @param confidence Confidence for that reported activity.
     */
    @Override
    public void androidActivityUpdate(int activityType, int confidence) {
        if(!mInitialized) {
            Log.e(TAG, "UserActivityManagerRelease has not been initialized");
            return;
        }
        // Phone activity updates are ignored while phone reports are disabled in the preferences.
        if (!CDServicePreferences.getInstance(mContext).getBoolean(ENABLE_PHONE_ACTIVITY_REPORTS)) {
            return;
        }

        Log.d(TAG, String.format("Updated activity: %s, confidence: %d", getNameFromType(activityType), confidence));
        ActivityType type = getActivityType(activityType);

        // Updates arriving while OFF unsubscribe again and are not booked.
        if(mState == ActivityState.OFF) {
            Log.w(TAG, "Phone activity updates received in state OFF -> turn off updates");
            stopMeasurementsOnPhone();
            return;
        }
        // The time since the last update belongs to the previous type, so it is booked before the
        // new type is stored.
        addMsForType(mLastActivityType);
        mLastActivityType = type;
    }

    /**
     * Stores a report received from the watch together with the phone data of the same period.
     * @param report activity report of the watch
     */
    @Override
    public void watchActivityUpdate(CDUserActivityData report) {
        if(!mInitialized) {
            Log.e(TAG, "UserActivityManagerRelease has not been initialized");
            return;
        }
        watchReportSanityCheck(report);

        // After measurements were turned off while connected, this watch report closes the period:
        // the remaining phone data is written with extendedInfo 3 and phone updates stop.
        if(mState == ActivityState.OFF) {
            addMsForType(mLastActivityType);
            stopDBWriteTimer();

            report.setExtendedInfo(CDUserActivityData.EXTENDED_INFO_LIFESTYLE_STOPPED);
            writeWatchAndPhoneReportToDB(report, putTogetherActivityDataFromPhone(report.getTimestamp(), 3));
            stopMeasurementsOnPhone();
        } else {
            addMsForType(mLastActivityType);
            restartDBWriteTimer();

            writeWatchAndPhoneReportToDB(report, putTogetherActivityDataFromPhone(report.getTimestamp(), CDUserActivityData.EXTENDED_INFO_NA));
        }
    }


    @Override
    public void phoneReportsNotSupported() {
        handlePhoneActivityReportsNotSupported();
    }


    /**
     * Returns all Entries from Database and computes them.
     * @return Computed ArrayList of Activity Entries. PART OF INTERFACE
     */
    @Override
    public ArrayList<CDUserActivityData> getAllEntries() {
        ArrayList<CDUserActivityData> activityArray = mDBHelper.getAllEntriesSorted();
        return ActivityCalculations.calculateEntries(activityArray);
    }

    /**
     * Returns only those Activity Entries which posses a timestamp bigger then the provided one
     * @param startTime Timestamp from when to get all the Entries.
     * @return Computed ArrayList of Activity Entries. PART OF INTERFACE
     */
    @Override
    public ArrayList<CDUserActivityData> getAllEntriesFromStartDate(int startTime) {
        ArrayList<CDUserActivityData> activityArray = mDBHelper.getAllEntriesFromStartDateSorted(startTime);
        return ActivityCalculations.calculateEntries(activityArray);
    }

    /**
     * Returns only those Activity Entries which lie between the provided timestamps.
     * @param startTime Start of the time-period we want to get all the entries of.
     * @param endTime End of the time-period we want to get all the entries of.
     * @return Computed ArrayList of Activity Entries.
     */
    @Override
    public ArrayList<CDUserActivityData> getAllEntriesForPeriod(int startTime, int endTime) {
        ArrayList<CDUserActivityData> activityArray = mDBHelper.getAllEntriesForPeriodSorted(startTime, endTime);
        return ActivityCalculations.calculateEntries(activityArray);
    }

    /**
     * Is called to start Activity Measurement on the phone and, if connected, on the Watch.
     */
    private void startActivityMeasurements() {
        switch(mState) {
            case OFF:
                startMeasurementsOnPhone();

                if(mBluetoothService.isConnected()) {
                    mBluetoothService.setLifestyleConfiguration(60, (byte) 2);
                }
                setNewState(ActivityState.WATCH_ON);
                break;
            default:
                break;
        }
    }

    /**
     * Start activity measurements of the smartphone.
     * Is called to register the google activity recognition api.
     */
    private void startMeasurementsOnPhone() {
        mLocationService.subscribeForActivityUpdates(getPendingIntent());
        mLocationService.subscribeForStepUpdates();

        // The list is cleared and the timer reset together, so time before the start is never
        // booked.
        mPhoneActivityMs.clear();
        restartActivityTimer();

        restartDBWriteTimer();
    }

    private void stopMeasurementsOnPhone() {

        if(mLocationService != null) {
            mLocationService.unsubscribeForActivityUpdates(getPendingIntent());
            mLocationService.unsubscribeForStepUpdates();
        }
    }


    /**
     * Called to stop Activity Measurements. Either by Connection Status or by User switching Pref.
     */
    private void stopActivityMeasurements() {
        if(mState == ActivityState.OFF)
            return;

        // When connected, the phone subscription and DB timer stay active here. They end when the
        // next watch report arrives in state OFF.
        if(mBluetoothService.isConnected()) {
            mBluetoothService.setLifestyleConfiguration(60, (byte) 0);
        } else {
            // Not connected: the open time is booked and flushed with extendedInfo 3 before phone
            // updates stop.
            stopDBWriteTimer();
            addMsForType(mLastActivityType);
            writePhoneReportToDB(putTogetherActivityDataFromPhone(0, CDUserActivityData.EXTENDED_INFO_LIFESTYLE_STOPPED));
            stopMeasurementsOnPhone();
        }
        setNewState(ActivityState.OFF);
    }

    /**
     * Add the time elapsed since the last call to the given activity type
     * @param type Activity Type
     */
    private void addMsForType(ActivityType type) {
        int timeMs = restartActivityTimer();
        if(mPhoneActivityMs.size() == 0) {
            mPhoneActivityMs.add(new PhoneActivity(type, timeMs));
        } else if(mPhoneActivityMs.get(mPhoneActivityMs.size()-1).getType() == type) {
            mPhoneActivityMs.get(mPhoneActivityMs.size()-1).addTimeMs(timeMs);
        } else {
            // add new activity
            mPhoneActivityMs.add(new PhoneActivity(type, timeMs));
        }
    }

    /**
     * write data the phone has collected at this time to a CDUserActivityData entry
     * @param timestampSeconds timestamp in seconds of measurements, 0 for now
     * @param extendedInfo extendedInfo of the data
     * @return CDUserActivityData instance
     */
    private CDUserActivityData putTogetherActivityDataFromPhone(int timestampSeconds, int extendedInfo) {
        final boolean isPhoneReportsSupported =
                CDServicePreferences.getInstance(mContext).getBoolean(ENABLE_PHONE_ACTIVITY_REPORTS);
        int currentTimestampSeconds = (int) (System.currentTimeMillis() / 1000L);
        int timestampToUse = currentTimestampSeconds;
        if(timestampSeconds != 0) {
            timestampToUse = timestampSeconds;
        }
        ArrayList<PhoneActivity> phoneActivitySubpart;
        if(timestampSeconds == 0) {
            phoneActivitySubpart = getPhoneActivitySubpart(0);
        } else {
            // Keeps only the time measured after the watch report's timestamp for the next report.
            // Example: now 1000 s and report at 940 s leaves the last 60000 ms in the list. The
            // gap in ms must fit an int, so it must stay under about 24.8 days.
            phoneActivitySubpart = getPhoneActivitySubpart((currentTimestampSeconds - timestampSeconds) * 1000);
        }

        int steps;
        if(!isPhoneReportsSupported) {
            steps = 0;
        } else if(mTotalStepsAtLastLog == -1) {
            steps = 0;
        } else {
            // Steps are the difference between two readings of the boot step counter. Reading it
            // again moves the baseline, so each step is counted in one report only.
            int totalSteps = mLocationService.getTotalStepsSinceBoot();
            steps = totalSteps - mTotalStepsAtLastLog;
            mTotalStepsAtLastLog = totalSteps;
            if(steps < 0) {
                steps = 0; // step counter was reset
            }
        }

        float rest = 0;
        float medium = 0;
        float high = 0;
        for (PhoneActivity p : phoneActivitySubpart) {

            switch (p.getType()) {
                case REST:
                    rest += p.getTimeMs();
                    break;
                case LOW_ACTIVITY:
                    medium += p.getTimeMs();
                    break;
                case HIGH_ACTIVITY:
                    high += p.getTimeMs();
                    break;
            }
        }
        // Milliseconds are rounded to whole seconds, e.g. 1500 ms gives 2 s.
        CDUserActivityData data = new CDUserActivityData(steps, timestampToUse, Math.round(rest/1000.0f),
                Math.round(medium/1000.0f), Math.round(high/1000.0f), CDUserActivityData.MEASUREMENT_SOURCE_PHONE, null, extendedInfo);

        return data;

    }

    /**
     * takes the activities recorded before the last timeLeftoverMs milliseconds out of the list
     * @param timeLeftoverMs time to leave in the list, 0 takes everything
     * @return ArrayList of phoneActivities that belong together
     */
    private ArrayList<PhoneActivity> getPhoneActivitySubpart(int timeLeftoverMs) {
        ArrayList<PhoneActivity> phoneActivitySubpart = new ArrayList<>();

        if(timeLeftoverMs == 0) {
            // return all activities that have been recorded so far
            for(PhoneActivity p : mPhoneActivityMs) {
                // Copies are returned, because the list entries are cleared right after.
                phoneActivitySubpart.add(new PhoneActivity(p));
            }
            mPhoneActivityMs.clear();
            return phoneActivitySubpart;
        }

        ListIterator<PhoneActivity> li = mPhoneActivityMs.listIterator(mPhoneActivityMs.size());
        while(li.hasPrevious()) {
            PhoneActivity p = li.previous();
            Log.d(TAG, p.toString());
            if(timeLeftoverMs == 0) {
                // older activity: move it into the result
                phoneActivitySubpart.add(0, p);
                li.remove();
            } else if(p.getTimeMs() < timeLeftoverMs) {
                // use up this activity and go on
                timeLeftoverMs -= p.getTimeMs();
            } else {
                // split this activity - the older part goes into the result
                phoneActivitySubpart.add(0, new PhoneActivity(p.getType(), p.getTimeMs() - timeLeftoverMs));
                // Shrinks the kept entry to the leftover part, e.g. 30000 - (30000 - 5000) = 5000
                // ms.
                p.addTimeMs(-(p.getTimeMs() - timeLeftoverMs));
                timeLeftoverMs = 0;
            }
        }

        return phoneActivitySubpart;
    }


    /**
     *  detect a watch_lockup issue and report it as error
     *  @param report activity report of the watch
     */
    private void watchReportSanityCheck(CDUserActivityData report) {
        int reportDuration = ActivityCalculations.getDurationForReport(report);
        if(reportDuration < 60) {
            // reports shorter than a minute are not checked
            return;
        }
        // With no steps, a report whose medium time, high time or both fill its whole duration
        // counts as a lock-up. Example: 300 s, 0 steps, 200 s medium and 100 s high.
        if(report.getSteps() == 0 &&
                (report.getSecMediumActivity() == reportDuration
                        || report.getSecHighActivity() == reportDuration
                        || (report.getSecMediumActivity() + report.getSecHighActivity() == reportDuration))) {
            // if high or medium or both add up to the duration of the report without steps =>
            // the whole time is assigned to activity without movement
            if(!mWatchLockup) {
                mWatchLockup = true;
                mServiceModel.onErrorTriggered(CDEnums.CDError_v2.ACTIVITY_MONITOR_WATCH_LOCK_UP);
            }
        } else {
            if(mWatchLockup) {
                mWatchLockup = false;
                // cancel the error that was triggered before
                mServiceModel.onErrorCanceled(CDEnums.CDError_v2.ACTIVITY_MONITOR_WATCH_LOCK_UP);
            }
        }
    }


    private void writePhoneReportToDB(CDUserActivityData report) {
        AsyncActivityWrite asyncActivityWrite = new AsyncActivityWrite();
        asyncActivityWrite.execute(report);
    }

    private void writeWatchAndPhoneReportToDB(CDUserActivityData watchReport,
                                              CDUserActivityData phoneReport) {
        AsyncActivityWrite asyncActivityWriteWatch = new AsyncActivityWrite();
        asyncActivityWriteWatch.execute(watchReport);
        // The watch report is always written. The phone report is dropped when it covers no time.
        if(ActivityCalculations.getDurationForReport(phoneReport) > 0) {
            AsyncActivityWrite asyncActivityWritePhone = new AsyncActivityWrite();
            asyncActivityWritePhone.execute(phoneReport);
        }
    }

    /**
     * Main task for saving Activity Data
     */
    private class AsyncActivityWrite extends AsyncTask<CDUserActivityData, String, CDUserActivityData> {
        @Override
        protected CDUserActivityData doInBackground(CDUserActivityData... data) {
            if(mDBHelper != null)
                mDBHelper.createEntry(data[0]);
            return data[0];
        }

        @Override
        protected void onPostExecute(CDUserActivityData data) {
            // onPostExecute runs on the main thread. After every write the totals since midnight
            // are sent to the watch, but only while connected and not OFF.
            mServiceModel.onActivityDataChanged(data);

            if(mBluetoothService.isConnected() && mState != ActivityState.OFF) {
                AsyncGetActivitySinceMidnight asyncGetActivitySinceMidnight =
                        new AsyncGetActivitySinceMidnight();
                asyncGetActivitySinceMidnight.execute();
            }
        }
    }

    /**
     * this object holds information about the activity since midnight
     */
    private class ActivityDataSinceMidnight {
        private int mStepsSinceMidnight;
        private int mPercentageRestSinceMidnight;
        private int mPercentageLowActivitySinceMidnight;
        private int mPercentageHighActivitySinceMidnight;

        public int getStepsSinceMidnight() {
            return mStepsSinceMidnight;
        }

        public void setStepsSinceMidnight(int stepsSinceMidnight) {
            this.mStepsSinceMidnight = stepsSinceMidnight;
        }

        public int getPercentageRestSinceMidnight() {
            return mPercentageRestSinceMidnight;
        }

        public void setPercentageRestSinceMidnight(int percentageRestSinceMidnight) {
            this.mPercentageRestSinceMidnight = percentageRestSinceMidnight;
        }

        public int getPercentageLowActivitySinceMidnight() {
            return mPercentageLowActivitySinceMidnight;
        }

        public void setPercentageLowActivitySinceMidnight(int percentageLowActivitySinceMidnight) {
            this.mPercentageLowActivitySinceMidnight = percentageLowActivitySinceMidnight;
        }

        public int getPercentageHighActivitySinceMidnight() {
            return mPercentageHighActivitySinceMidnight;
        }

        public void setPercentageHighActivitySinceMidnight(int percentageHighActivitySinceMidnight) {
            this.mPercentageHighActivitySinceMidnight = percentageHighActivitySinceMidnight;
        }
    }

    /**
     * this runs in the background and takes the info from all entries since midnight and prepares
     * the info that is sent to the watch - only when the watch is connected
     */
    private class AsyncGetActivitySinceMidnight extends AsyncTask<String, String, ActivityDataSinceMidnight> {
        @Override
        protected ActivityDataSinceMidnight doInBackground(String... strings) {
            ActivityDataSinceMidnight activityDataSinceMidnight = new ActivityDataSinceMidnight();
            Calendar calendar = Calendar.getInstance();
            // The millisecond field keeps its current value, but dividing by 1000 below drops it.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    0, 0, 0);
            long midnightInMs = calendar.getTimeInMillis();

            List<CDUserActivityData> entriesSinceMidnight = ActivityCalculations.calculateEntries(
                    mDBHelper.getAllEntriesFromStartDateSorted((int) (midnightInMs / 1000L))
            );

            int stepsSinceMidnight = 0;
            int secRestSinceMidnight = 0;
            int secLowActivitySinceMidnight = 0;
            int secHighActivitySinceMidnight = 0;
            for(CDUserActivityData d : entriesSinceMidnight) {
                stepsSinceMidnight += d.getSteps();
                secRestSinceMidnight += d.getSecRest();
                secLowActivitySinceMidnight += d.getSecMediumActivity();
                secHighActivitySinceMidnight += d.getSecHighActivity();
            }

            int totalSec = secRestSinceMidnight + secLowActivitySinceMidnight + secHighActivitySinceMidnight;
            // Each percentage is rounded separately, so the sum can be 99 or 101. Example: 3000,
            // 900 and 100 s give 75, 23 and 3. With no recorded seconds, steps and percentages all
            // stay 0.
            if(totalSec != 0) {
                activityDataSinceMidnight.setStepsSinceMidnight(stepsSinceMidnight);
                activityDataSinceMidnight.setPercentageRestSinceMidnight(Math.round(((float) secRestSinceMidnight / totalSec) * 100f));
                activityDataSinceMidnight.setPercentageLowActivitySinceMidnight(Math.round(((float) secLowActivitySinceMidnight / totalSec) * 100f));
                activityDataSinceMidnight.setPercentageHighActivitySinceMidnight(Math.round(((float) secHighActivitySinceMidnight / totalSec) * 100f));
            } // else let everything be 0

            return activityDataSinceMidnight;
        }

        @Override
        protected void onPostExecute(ActivityDataSinceMidnight activityDataSinceMidnight) {
            if(activityDataSinceMidnight != null && mBluetoothService.isConnected()
                    && mState != ActivityState.OFF) {
                mBluetoothService.setDailyActivityLevel(activityDataSinceMidnight.getStepsSinceMidnight(),
                        activityDataSinceMidnight.getPercentageRestSinceMidnight(),
                        activityDataSinceMidnight.getPercentageLowActivitySinceMidnight(),
                        activityDataSinceMidnight.getPercentageHighActivitySinceMidnight());
            }
        }
    }

    /**
     * helper object
     */

    private class PhoneActivity {
        private ActivityType type;
        private int timeMs;

        public PhoneActivity(ActivityType type, int timeMs) {
            this.type = type;
            this.timeMs = timeMs;
        }

        public PhoneActivity(PhoneActivity p) {
            this.type = p.type;
            this.timeMs = p.getTimeMs();
        }

        public ActivityType getType() {
            return type;
        }

        public int getTimeMs() {
            return timeMs;
        }

        public void addTimeMs(int time) {
            timeMs += time;
        }

        @Override
        public String toString() {
            return "PhoneActivity [type="+type+", timeMs="+timeMs+"]";
        }
    }

    private PendingIntent getPendingIntent() {
        // Each call cancels any earlier PendingIntent with this intent and request code 0 and
        // returns a new one.
        Intent intent = new Intent(mContext, UserActivityIntentService.class);
        return PendingIntent.getService(mContext, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private int restartActivityTimer() {
        // mLastActivityTimeNs starts at 0, so a call before any reset returns the whole nanoTime
        // value. The int cast holds spans under about 24.8 days.
        long currentTime = System.nanoTime();
        long duration = currentTime - mLastActivityTimeNs;
        mLastActivityTimeNs = currentTime;

        duration /= 1000000; // convert to ms

        return (int)duration;
    }

    private void setNewState(ActivityState newState) {
        Log.d(TAG, String.format("State change: %s -> %s", mState.toString(), newState.toString()));
        mState = newState;
    }

    /**
     * convert an Activity Type reported by google to the activity type we use on that layer
     * @param type Google Type
     * @return our type back
     */
    private ActivityType getActivityType(int type) {
        ActivityType activityType;

        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                activityType = ActivityType.LOW_ACTIVITY;
                break;
            case DetectedActivity.ON_BICYCLE:
                activityType = ActivityType.LOW_ACTIVITY;
                break;
            case DetectedActivity.ON_FOOT:
                activityType = ActivityType.LOW_ACTIVITY;
                break;
            case DetectedActivity.WALKING:
                activityType = ActivityType.LOW_ACTIVITY;
                break;
            case DetectedActivity.RUNNING:
                activityType = ActivityType.HIGH_ACTIVITY;
                break;
            case DetectedActivity.STILL:
                activityType = ActivityType.REST;
                break;
            case DetectedActivity.UNKNOWN:
                // treated as rest
                activityType = ActivityType.REST;
                break;
            case DetectedActivity.TILTING:
                activityType = ActivityType.LOW_ACTIVITY;
                break;
            // Any code not listed here counts as rest.
            default:
                activityType = ActivityType.REST;
                break;
        }

        return activityType;
    }

    /**
     * not needed but nice for logging
     */
    private String getNameFromType(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.WALKING:
                return "walking";
            case DetectedActivity.RUNNING:
                return "running";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.UNKNOWN:
                return "unknown";
            case DetectedActivity.TILTING:
                return "tilting";
        }
        return "unknown";
    }


    /**
     * schedules {@link #writeDBRunnable} to write the phone activity data to the database
     * in one minute
     */
    private void restartDBWriteTimer() {
        // Removing first keeps at most one pending write.
        mHandler.removeCallbacks(writeDBRunnable);
        mHandler.postDelayed(writeDBRunnable, 1000 * 60);
    }

    private void stopDBWriteTimer() {
        mHandler.removeCallbacks(writeDBRunnable);
    }

    final Runnable writeDBRunnable = new Runnable() {
        // While the watch is on and connected, phone data is written together with each watch
        // report instead. Returning here does not reschedule, so the timer restarts only through
        // restartDBWriteTimer elsewhere.
        public void run() {
            if(mState == ActivityState.OFF)
                return;
            if(mState == ActivityState.WATCH_ON && mBluetoothService.isConnected())
                return;
            addMsForType(mLastActivityType);
            // write only the data in database that we have measured since the last commitment to database
            writePhoneReportToDB(putTogetherActivityDataFromPhone(0, CDUserActivityData.EXTENDED_INFO_NA));
            restartDBWriteTimer();
        }
    };

    /**
     * if the device has no step counter - we change settings
     */
    private void checkPhoneActivityReportSupport() {
        // Enabling activity sets phone reports on only when a step counter is present. Otherwise
        // it takes the not-supported path.
        if(!DevInfo.IsKitKatWithStepCounter(mContext.getApplicationContext().getPackageManager())) {
            handlePhoneActivityReportsNotSupported();
        } else {
            CDServicePreferences.getInstance(mContext).putBoolean(ENABLE_PHONE_ACTIVITY_REPORTS, true);
        }
    }


    private void handlePhoneActivityReportsNotSupported() {
        CDServicePreferences pref = CDServicePreferences.getInstance(mContext);
        // Acts only while the preference is still true, so the error is raised once. The state is
        // not changed here.
        if(!pref.getBoolean(ENABLE_PHONE_ACTIVITY_REPORTS)) {
            return;
        }
        Log.w(TAG, "Phone activity reports not supported");
        // Clearing the preference also makes later phone reports carry 0 steps.
        pref.putBoolean(ENABLE_PHONE_ACTIVITY_REPORTS, false);
        stopMeasurementsOnPhone();
        mServiceModel.onErrorTriggered(CDEnums.CDError_v2.ACTIVITY_MONITOR_PHONE_REPORTS_NOT_SUPPORTED);
    }
}
