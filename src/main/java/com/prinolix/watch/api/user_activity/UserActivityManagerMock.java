/*
 * Simulates activity tracking by writing random phone reports through UserActivityDBHelper.
 * Initialization waits until both setLocationService and setBluetoothService have been called. It
 * then seeds three days of fake history and starts measurements if the ENABLE_ACTIVITY preference
 * is set. While measurements run, a Handler reposts writeDBRunnable every 60 seconds. Each write
 * goes through AsyncActivityWrite, so the insert runs in the background and ServiceModel is
 * notified afterwards. Queries read sorted rows from the helper and pass them through
 * ActivityCalculations.calculateEntries.
 */
package com.prinolix.watch.api.user_activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.registration.LocationService;
import com.prinolix.watch.api.user.CDUser;

import java.util.ArrayList;
import java.util.Random;

public class UserActivityManagerMock extends UserActivityManager {

    private static final String TAG = UserActivityManagerMock.class.getSimpleName();

    private Context mContext;
    private ServiceModel mServiceModel;
    /**
     * Records whether measurements were last started or stopped; stop() leaves it unchanged.
     */
    private ActivityState mState = ActivityState.DISABLED;
    private BluetoothService mBluetoothService = null;
    private LocationService mLocationService = null;
    private UserActivityDBHelper mDBHelper = null;

    private Handler mHandler = null;

    /**
     * Set once initialize completes, so history is seeded and the preference applied only once.
     */
    private boolean mInitialized = false;

    private static final boolean CREATE_OLD_DATA_ON_INIT = true;

    private enum ActivityState {
        DISABLED,
        ENABLED
    }

    public UserActivityManagerMock(Context context, ServiceModel serviceModel, UserActivityDBHelper dbHelper) {
        mContext = context;
        mServiceModel = serviceModel;
        mDBHelper = dbHelper;
    }

    /**
     * Called from both setters and returns early until both services are non-null, so the setters
     * may arrive in either order. The three-day seed runs synchronously on the caller's thread.
     */
    private void initialize() {

        if (mInitialized) {
            return;
        }

        // both first initialization conditions done?
        if (mLocationService == null || mBluetoothService == null) {
            return;
        }

        if (CREATE_OLD_DATA_ON_INIT) {
            // generate three days of previous data
            long currentTime = System.currentTimeMillis() / 1000;
            // Example: 3 * 86400 = 259200 s, so generateFakeActivity writes up to 4320 minute
            // steps (8640 rows), fewer if stored data already begins inside that span.
            long oneDay = 24 * 60 * 60;
            long threeDays = 3 * oneDay;
            mDBHelper.generateFakeActivity(null, (int) (currentTime - threeDays), (int) currentTime);
        }

        if (CDServicePreferences.getInstance(mContext).getBoolean(CDServicePreferences.PrefKey.ENABLE_ACTIVITY)) {
            startActivityMeasurements();
        } else {
            setNewState(ActivityState.DISABLED);
        }

        mInitialized = true;
    }

    /**
     * Cancels only the pending timed write; mState and the preference keep their values.
     */
    @Override
    public void stop(){
        stopDBWriteTimer();
    }

    @Override
    public void setLocationService(LocationService locationService) {
        mLocationService = locationService;
        initialize();
    }

    @Override
    public void setBluetoothService(BluetoothService bluetoothService) {
        mBluetoothService = bluetoothService;
        initialize();
    }

    @Override
    public boolean hasRequiredUserInfo(CDUser user) {

        // activity does not require any user info
        return true;
    }


    @Override
    public boolean enableActivity(boolean enable){

        CDServicePreferences prefs = CDServicePreferences.getInstance(mContext);
        if (prefs.getBoolean(CDServicePreferences.PrefKey.ENABLE_ACTIVITY) == enable){
            return true;
        }

        // to enable activity we need to have user info filled properly
        if (enable && !hasRequiredUserInfo(prefs.getUser())) {
            Log.e(TAG, "Required user info is missing");
            return false;
        }

        prefs.putBoolean(CDServicePreferences.PrefKey.ENABLE_ACTIVITY, enable);

        // if mInitialized is false it means we do not have location service injected or
        // BT service injected. So we just keep new state in preferences and do nothing.
        if (!mInitialized) {
            Log.e(TAG, "UserActivityManagerMock has not been initialized");
            return true;
        }

        // Checking mState keeps a repeated enable from writing a second LIFESTYLE_STARTED entry.
        if (enable && mState == ActivityState.DISABLED) {
            startActivityMeasurements();
        } else if (!enable && mState == ActivityState.ENABLED) {
            stopActivityMeasurements();
        }

        return true;
    }

    @Override
    public void phoneReportsNotSupported() {
    }

    /**
     * Writes a phone report flagged EXTENDED_INFO_LIFESTYLE_STARTED at the current second, then
     * schedules the first random report 60 s later.
     */
    private void startActivityMeasurements() {
        long currentTime = System.currentTimeMillis() / 1000;
        CDUserActivityData phoneData = new CDUserActivityData(
                       0,
                       (int) currentTime,
                       0,
                       0,
                       0,
                       CDUserActivityData.MEASUREMENT_SOURCE_PHONE,
                       "null", CDUserActivityData.EXTENDED_INFO_LIFESTYLE_STARTED);
        writeToDB(phoneData);
        restartDBWriteTimer();
        setNewState(ActivityState.ENABLED);
    }

    private void stopActivityMeasurements() {
        stopDBWriteTimer();
        setNewState(ActivityState.DISABLED);
    }

    @Override
    public void setConnected(boolean connected){
    }

    @Override
    public void androidActivityUpdate(int activityType, int activityConfidence) {
    }

    @Override
    public void watchActivityUpdate(CDUserActivityData activityData) {
    }

    @Override
    public ArrayList<CDUserActivityData> getAllEntries() {
        ArrayList<CDUserActivityData> entries = mDBHelper.getAllEntriesSorted();
        return ActivityCalculations.calculateEntries(entries);
    }

    @Override
    public ArrayList<CDUserActivityData> getAllEntriesFromStartDate(int startDate) {
        ArrayList<CDUserActivityData> entries = mDBHelper.getAllEntriesFromStartDateSorted(startDate);
        return ActivityCalculations.calculateEntries(entries);
    }

    @Override
    public ArrayList<CDUserActivityData> getAllEntriesForPeriod(int startDate, int endDate) {
        ArrayList<CDUserActivityData> entries = mDBHelper.getAllEntriesForPeriodSorted(startDate, endDate);
        return ActivityCalculations.calculateEntries(entries);
    }

    /**
     * One minute of random phone data: steps 0..99, rest 30..59 s, medium 0..(59 - rest) s, and
     * high the remainder, so the three always total 60. Example: rest 45 gives medium 0..14 and
     * high at least 1.
     */
    private CDUserActivityData getRandomPhoneData() {
        long currentTime = System.currentTimeMillis() / 1000;

        Random r = new Random();
        int reportRateSec = 60;
        int steps = r.nextInt(100);
        int secRest = r.nextInt(30) + 30;
        int secMedium = r.nextInt(reportRateSec - secRest);
        int secHigh = reportRateSec - secRest - secMedium;

        CDUserActivityData data = new CDUserActivityData(
                steps,
                (int) currentTime,
                secRest,
                secMedium,
                secHigh,
                CDUserActivityData.MEASUREMENT_SOURCE_PHONE,
                "null", CDUserActivityData.EXTENDED_INFO_NA);
        return data;
    }

    private void writeToDB(CDUserActivityData data) {
        AsyncActivityWrite asyncActivityWrite = new AsyncActivityWrite(data);
        asyncActivityWrite.execute(data);
    }

    private void setNewState(ActivityState newState) {
        Log.d(TAG, String.format("State change: %s -> %s", mState.toString(), newState.toString()));
        mState = newState;
    }

    /**
     * createEntry runs on an AsyncTask background thread with the entry passed to execute. The
     * same entry then goes to ServiceModel.onActivityDataChanged on the main thread.
     */
    private class AsyncActivityWrite extends AsyncTask<CDUserActivityData, String, CDUserActivityData> {
        public AsyncActivityWrite(CDUserActivityData data) {
        }

        @Override
        protected CDUserActivityData doInBackground(CDUserActivityData... params) {
            mDBHelper.createEntry(params[0]);
            return params[0];
        }

        @Override
        protected void onPostExecute(CDUserActivityData entry) {
            mServiceModel.onActivityDataChanged(entry);
        }
    }

    /**
     * The Handler is created on the Looper of the thread that first starts measurements. Removing
     * before posting keeps at most one write pending.
     */
    private void restartDBWriteTimer() {
        if (mHandler == null) {
            mHandler = new Handler();
        }

        mHandler.removeCallbacks(writeDBRunnable);
        mHandler.postDelayed(writeDBRunnable, 60000);
    }

    private void stopDBWriteTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacks(writeDBRunnable);
        }
    }

    /**
     * Each run writes one random report and schedules the next, so writes repeat every 60 s until
     * stopDBWriteTimer removes this same instance.
     */
    final Runnable writeDBRunnable = new Runnable() {
        @Override
        public void run() {
            writeToDB(getRandomPhoneData());
            restartDBWriteTimer();
        }
    };
}
