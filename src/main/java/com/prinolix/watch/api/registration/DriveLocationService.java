/*
 * Detects, records and ends car drives from fused location fixes and accelerometer deviation
 * reports, as a process-wide singleton built by getInstance. A drive starts when
 * onRawDataDeviationChange sees all three deviations above the stored threshold; setDriveStatus
 * then opens a trip, arms a five-minute end-drive timer and registers for location updates on the
 * main thread. Each fix during a drive reaches onLocationChanged, which logs it, stores a drive
 * point through saveLocationInDb and GetLastDriveInfo, judges straight driving from roll or
 * bearing, classifies acceleration and forwards the fix to the ServiceModel. Drive state lives in
 * static fields (status, last fixes, trip id, raw-data flag) shared by these paths, and
 * endCurrentDrive or cancelDrive resets it. Handler timers end the drive after five minutes
 * without qualifying motion or after a device disconnection, and flag missing fixes after four
 * seconds.
 */
package com.prinolix.watch.api.registration;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.aws.DriveEventFactory;
import com.prinolix.watch.api.aws.TripManager;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.CFLocation;
import com.prinolix.watch.api.domain.DrivesDBHelper;
import com.prinolix.watch.api.domain.GPSLog;
import com.prinolix.watch.api.domain.SpeedAnalyzer;
import com.prinolix.watch.api.user.DriveInfo;
import com.prinolix.watch.api.user.DriveTile;
import com.prinolix.watch.api.user.SpeedDirectionCount;
import com.prinolix.watch.api.utilities.CarfitEventDetail;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class DriveLocationService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
	LocationListener {


	private final static String TAG = DriveLocationService.class.getSimpleName();

	/**
	 * Pairs the hard-driving and road-shock counts handed to saveLocationInDb so they travel with
	 * a location into the drive point rows.
	 */
	private class RoadAndHardShockEvent
	{
		private int roadShock;
		private int hardDrive;

		public RoadAndHardShockEvent(int roadShock, int hardDrive) {
			Log.d(TAG, "RoadAndHardShockEvent(roadShock=" + String.valueOf(roadShock) + ", hardDrive=" + String.valueOf(hardDrive) + ")");
			this.roadShock = roadShock;
			this.hardDrive = hardDrive;
		}

		public int getHardDrive() {
			return hardDrive;
		}

		public int getRoadShock() {
			return roadShock;
		}
	}

	/**
	 * Bundles the last stored point of the running drive with the event counts for
	 * GetLastDriveInfo; the constructor reads both counts for its log line, so it needs a non-null
	 * event.
	 */
	private class CFEventLocationModel
	{
		private Location location;
		public Location getLocation() {
			return location;
		}

		public void setLocation(Location location) {
			this.location = location;
		}

		public RoadAndHardShockEvent getRoadAndHardShockEvent() {
			return roadAndHardShockEvent;
		}

		private RoadAndHardShockEvent roadAndHardShockEvent;

		public CFEventLocationModel(Location location, RoadAndHardShockEvent roadAndHardShockEvent) {
			Log.d(TAG, "CFEventLocationModel(location=" + String.valueOf(location) + ", roadAndHardShockEvent=" + "(roadShock:" + String.valueOf(roadAndHardShockEvent.getRoadShock()) + ", hardDrive:" + String.valueOf(roadAndHardShockEvent.getHardDrive()) + ")" + ")");
			this.location = location;
			this.roadAndHardShockEvent = roadAndHardShockEvent;
		}
	}

	/**
	 * Creates a DriveInfo row in the database in the background
	 */
	private class CreateDriveInfoTask extends AsyncTask<Void, Void, Void> {

		Location location;
		float distance;
		int hardDrive;
		int roadShock;

		public CreateDriveInfoTask(Location location, float distance, int hardDrive, int roadShock){

			Log.d(TAG, "CreateDriveInfoTask(location=" + location.toString() + ", distance=" + String.valueOf(distance) + ", hardDrive=" + String.valueOf(hardDrive) + ", roadShock=" + String.valueOf(roadShock) + ")");
			this.location = location;
			this.distance = distance;
			this.hardDrive = hardDrive;
			this.roadShock = roadShock;
		}
		/**
		 * Returns without writing when mDrivesDBHelper is null, so a task run before the helper
		 * exists does nothing.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			if(null == mDrivesDBHelper)
			{
				return null;
			}
			Log.d(TAG, "mDrivesDBHelper.createDriveInfo(location, distance, hardDrive, roadShock);");
			mDrivesDBHelper.createDriveInfo(location, distance, hardDrive, roadShock);
			return null;
		}
	}

	/**
	 * Chooses which location and distance become the next point of the running drive, reading the
	 * shared static fixes; the first write of a drive is handled apart from later ones, keyed on
	 * whether locations[1] is set.
	 */
	private class GetLastDriveInfo extends AsyncTask<RoadAndHardShockEvent, CFEventLocationModel, CFEventLocationModel>
	{

		@Override
		protected CFEventLocationModel doInBackground(RoadAndHardShockEvent... params) {

			if(null == mDrivesDBHelper)
			{
				return null;
			}

			RoadAndHardShockEvent roadAndHardShockEvent = params[0];

			// The running drive is addressed as getLastDriveId() + 1, the same id endCurrentDrive
			// reads and cancelDrive deletes; prevLocation is its last stored point, and the checks
			// below cover the case of none.
			Location location = mDrivesDBHelper.getLastDriveLocation(mDrivesDBHelper.getLastDriveId() + 1);

			CFEventLocationModel cfEventLocationModel = new CFEventLocationModel(location, roadAndHardShockEvent);
			Log.d(TAG, "GetLastDriveInfo AsyncTask doInBackground");
			if (null == cfEventLocationModel)
			{

				Log.d(TAG, "cfEventLocationModel null");
				return null;
			}

			Location prevLocation = cfEventLocationModel.getLocation();

			//if first of location changes in a start drive
			if (locations[1] == null)
			{

				// First write of this drive: locations[1] records the current fix so later fixes
				// take the else branch below, while locations[0] already holds the drive's first
				// fix seeded by saveLocationInDb.
				locations[1] = mLastLocation;
				float distance = 0;
				if(null != prevLocation)
				{
					//if distance is valid ignore 0 value;
					distance = prevLocation.distanceTo(mLastLocation);
					// A stored point exactly on the current fix or more than 100 m from it is not
					// reused; the drive's first fix is written instead with distance 0. Example: a
					// stored point 150 m away writes locations[0], one 40 m away writes the stored
					// point itself.
					if(distance == 0 || distance > 100.0f) {
						if(null == cfEventLocationModel.getRoadAndHardShockEvent())
						{
							Log.d(TAG, "cfEventLocationModel null");
							return null;
						}
						if(null != locations[0])
						{
							mDrivesDBHelper.createDriveInfo(locations[0], 0.0f, cfEventLocationModel.getRoadAndHardShockEvent().getHardDrive(), cfEventLocationModel.getRoadAndHardShockEvent().getRoadShock());
						}

					}
					else
							{
								// The nearby stored point becomes the fallback for later coarse
								// fixes and is written again with distance 0, so this first write
								// adds nothing to the drive's length.
								lastAccurateLocation = prevLocation;
								if(null == cfEventLocationModel.getRoadAndHardShockEvent())
								{
									Log.d(TAG, "cfEventLocationModel null");
									return null;
								}
								mDrivesDBHelper.createDriveInfo(prevLocation, 0.0f, cfEventLocationModel.getRoadAndHardShockEvent().getHardDrive(), cfEventLocationModel.getRoadAndHardShockEvent().getRoadShock());
							}
				}
				else
				{
					// With no stored point yet, the drive's first fix is written with distance 0,
					// if one was seeded.
					if(null == cfEventLocationModel.getRoadAndHardShockEvent())
					{
						Log.d(TAG, "cfEventLocationModel null");
						return null;
					}
					if(null != locations[0])
					{
						mDrivesDBHelper.createDriveInfo(locations[0], 0.0f, cfEventLocationModel.getRoadAndHardShockEvent().getHardDrive(), cfEventLocationModel.getRoadAndHardShockEvent().getRoadShock());
					}
				}

			}

			// this will be use only in case second and subsequent location
			// updates.
			else {
				if(null != prevLocation) {
					Log.d(TAG, "prev: " + prevLocation.getLatitude() + ", " + prevLocation.getLongitude());
				}
				Log.d(TAG, "curr: " + mLastLocation.getLatitude() + ", " + mLastLocation.getLongitude());
				// 10 m is the distance used when the drive has no stored point to measure from.
				float distance = 10.0f;
				if(null != prevLocation) {
					distance = prevLocation.distanceTo(mLastLocation);
				}
				// Accuracy is a radius in metres; a fix within 40 m is stored with its distance
				// from the last point and becomes the fallback. A coarser fix stores the fallback
				// instead, still with the coarse fix's distance, and with no fallback nothing is
				// written. Example: accuracy 65 m writes lastAccurateLocation with the distance
				// measured to the 65 m fix.
				if (mLastLocation.getAccuracy() <= ACCURATE_LOCATION) {
					lastAccurateLocation = mLastLocation;
					if (null == cfEventLocationModel.getRoadAndHardShockEvent()) {
						Log.d(TAG, "cfEventLocationModel null");
						return null;
					}
					mDrivesDBHelper.createDriveInfo(mLastLocation, distance, cfEventLocationModel.getRoadAndHardShockEvent().getHardDrive(), cfEventLocationModel.getRoadAndHardShockEvent().getRoadShock());
				} else if (lastAccurateLocation != null) {
					if (null == cfEventLocationModel.getRoadAndHardShockEvent()) {
						Log.d(TAG, "cfEventLocationModel null");
						return null;
					}
					mDrivesDBHelper.createDriveInfo(lastAccurateLocation, distance, cfEventLocationModel.getRoadAndHardShockEvent().getHardDrive(), cfEventLocationModel.getRoadAndHardShockEvent().getRoadShock());
				}
				Log.d(TAG, "distanceto: " + distance);
			}
			return null;
		}

        @Override
        protected void onPostExecute(CFEventLocationModel cfEventLocationModel)
		{
            super.onPostExecute(cfEventLocationModel);
        }
    }

	/**
	 * Index of the next entry in cfLocationList that locationFeederRunnable replays.
	 */
	private int locationFeedIdx = 0;
	private static final boolean LOCATION_FEED_ENABLE = false;
	private static long LOCATION_FEED_INTERVAL = 0;

	/**
	 * locationFeederHandler, cfLocationList and locationFeederRunnable replay stored CFLocation
	 * points through testOnLocationChange; setDriveStatus reloads the list at each new drive.
	 */
	private Handler locationFeederHandler;
	private List<CFLocation> cfLocationList = new ArrayList<CFLocation>();
	private CFLocation cfLocation;
	private Runnable locationFeederRunnable;

	/**
	 * Degrees either side of baseLineBearing within which a fix counts as the same heading.
	 */
	private static final int RANGE_FOR_BEARING = 1;
	/**
	 * -360 lies outside any bearing a Location reports, so the first fix after a reset starts a
	 * new heading.
	 */
	private float baseLineBearing = -360;

	public static final String END_DRIVE_ACTION = "com.prinolix.watch.api.end_drive_action";

	private static final int MINUTES_OF_END_DRIVE = 5;
	/**
	 * 60 * 1000 * 5 = 300000 ms, shared by the inactivity and disconnection end-drive timers.
	 */
	private static final int END_DRIVE_TIMEOUT = (60 * 1000) * MINUTES_OF_END_DRIVE;

	/**
	 * Consecutive same-heading or level-roll fixes needed before the road is marked straight.
	 */
	private final static int NO_OF_LOCATION_UPDATES_IN_SAME_DIRECTION = 3;
	/**
	 * Number of same-speed fixes one raw accelerometer recording spans; the UI countdown is this
	 * minus the current continue count.
	 */
	public static final int RAW_DATA_MAX_COUNT = 5;
	public static final int MIN_SPEED_ACCEL_DECEL_POINTS = 3;

	/**
	 * GPS_INTERVAL is the normal 2 s polling period; GPS_INTERVAL_DATA_LOGGING, 1 s, is the
	 * fastest interval and the polling period while raw or acceleration data is recorded.
	 */
	private static final int GPS_INTERVAL = 2000;
	private static final int GPS_INTERVAL_DATA_LOGGING = 1000;

	/**
	 * Largest accuracy radius, in metres, for a fix to be stored as its own drive point.
	 */
	private static final int ACCURATE_LOCATION = 40;
	private static final int MINDISTANCE = 10;
	
	/**
	 * Each drive fix restarts this 4 s timer, so it fires only after 4 s with no fix.
	 */
	private static final int LOCATION_CHECK_TIMEOUT = 4000;

	// Handler for the end drive operation
	private Handler mEndDriveHandler;

	// Handler to track disconnection of device
	private Handler mEndDriveOnDisconnectionHandler;

	// Handler to track location changes
	private Handler mLocationCheckTimer;

	/**
	 * Cleared by checkIfLocationReceiving and set again by each drive fix; checkStraightDrive
	 * returns false while it is cleared.
	 */
	private boolean mIfReceivingLoc = true;

	private static final int STRAIGHT_DRIVE_CHECK_COUNT = RAW_DATA_MAX_COUNT;
	private long straightDriveStarttime = -1; // value indicate, if direction is same, for how long the drive is on the straight road
	/**
	 * Streak of consecutive fixes on the current heading or with a level roll; reaching 3 marks
	 * the road straight.
	 */
	private int headingCountDirect = 0;

	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * Start threshold for each deviation axis, loaded from preferences in the constructor and in
	 * setThresholdForDrive.
	 */
	private static double MIN_STD_DEVIATION_REQUIRED_FOR_START_DRIVE;
	/**
	 * Inclusive steering range that checkStraightDrive accepts as straight.
	 */
	private static double MAX_STEERING_BIAS = 10;
	private static double MIN_STEERING_BIAS = -10;

	/**
	 * Speed bands in mph; findBaseSpeed snaps a speed within 2.5 of one of them, so each recording
	 * is tied to one band.
	 */
	private static final float[] SPECIFIC_SPEEDS = new float[]{25,35, 45, 55, 65};
	/**
	 * No new raw recording is opened at a speed band once the Bluetooth service reports this many
	 * files for it.
	 */
	private static final int MAX_NO_OF_SPEED_FILES = 30;
	private static final int RAW_DATA_MIN_COUNT = 0;

	/**
	 * Static and shared with the singleton; the private constructor sets it from its argument and
	 * onCreate overwrites it with the application context.
	 */
	private static Context mContext;

	// ServiceModel instance to call interface method on location update
	private ServiceModel mServiceModel;

	// Handler for the location check on time interval
	private Runnable mEndDriveRunnable,mEndDriveOnDisconnectionRunnable,mLocationCheckRunnable;

	// Database instance
	private DrivesDBHelper mDrivesDBHelper;

	// Location instances to track location changes
	private static Location[] locations = { null, null };
	/**
	 * Latest fix from the fused provider or the replay feed; read by drive point storage, trip
	 * events and getLocation.
	 */
	private static Location mLastLocation = null;
	/**
	 * Fallback point stored when a fix is too coarse; cleared when a drive ends or is cancelled.
	 */
	private static Location lastAccurateLocation = null;
	private static Location previousLocation = null;

	/**
	 * Play services location connection, built and connected in locationAccess; its connected
	 * state gates requests and removals of updates.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * True while updates are requested, so registerLocationListener does not register twice;
	 * stopLocationUpdates clears it.
	 */
	private static boolean isLocationRequestRegistered = false;
	/**
	 * False until the first drive fix; saveLocationInDb uses it to seed the drive's anchors, and
	 * the GPS log entry gets a first-entry flag while it is false.
	 */
	private static boolean isFirstLocationChangeReceived = false;
	private LocationRequest mLocationRequest;
	/**
	 * The instance getInstance hands out; stop() clears it so the next getInstance builds a new
	 * one.
	 */
	private static DriveLocationService mDriveLocationService = null;

	// Enum to represent service states
	private static CDEnums.CFDriveStatus mDriveStatus;

	// Bluetooth service of the connected device
	private BluetoothService mBluetoothService;

	private SpeedAnalyzer mSpeedAnalyzer;
	private SpeedDirectionCount mSpeedDirectionCount;

	/**
	 * True while a raw accelerometer recording at a steady speed and heading is in progress;
	 * reported by isRawDataStatus.
	 */
	private static boolean rawDataStatus = false;

	private static final String PHONE_SHUT_DOWN_ACTION = "android.intent.action.ACTION_SHUTDOWN";

	// local identifier for this trip
	private static String mTripIdGuid = null;

	/**
	 * Wall-clock time in whole seconds, truncated to int, for trip events.
	 */
	private Integer getUnixTimeSeconds(){ return (int)(System.currentTimeMillis() / 1000); }

	private CDServicePreferences cdServicePreferences;

	// Receiver to track phone shut down
	private final BroadcastReceiver globalBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, String.format("action was %s", action));
			// Only a phone shutdown is acted on; a running drive is ended so its last point and
			// tile are saved.
			if (action.equals(PHONE_SHUT_DOWN_ACTION)) {
				Log.d(TAG, "Phone is going to shut down...");
				endRunningDrive();
			}
		}
	};

	// Receiver to track connection change
	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.d(TAG, "mLocalReceiver");
			Log.d(TAG, "Action received: " + action);

			// A missing state extra reads as 0, which handleStateChange treats as a disconnection.
			if ("com.connectedevice.action.STATE_CHANGE".equals(action)) {
				handleStateChange(intent.getIntExtra(
						"com.connectedevice.extra.STATE", 0));

			}
		}
	};

	/**
	 * Local binder to bind the service
	 */
	public class LocalBinder extends Binder {

		public DriveLocationService getService() {

			return DriveLocationService.this;
		}
	}

	/**
	 * No-argument constructor the Android framework uses to create the service; it sets up none of
	 * the drive state, which only the private constructor does.
	 */
	public DriveLocationService() {

		super("DriveLocationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {


	}

	/**
	 * Private constructor called from {@link
	 * com.prinolix.watch.api.registration.DriveLocationService.getInstance}
	 */
	private DriveLocationService(Context context, ServiceModel serviceModel) {

		super("DriveLocationService");
		Log.d(TAG, "DriveLocationService constructor");
		// The singleton field is set first, so getInstance returns this object from here on.
		mDriveLocationService = this;

		mServiceModel = serviceModel;

		mContext = context;

		mDrivesDBHelper = DrivesDBHelper.getInstance(context);

		mBluetoothService = mServiceModel.getBluetoothService();
		cdServicePreferences = CDServicePreferences.getInstance(mContext);
		// The start threshold is the stored base value, without the high-resolution multiplier
		// setThresholdForDrive may apply.
		MIN_STD_DEVIATION_REQUIRED_FOR_START_DRIVE = cdServicePreferences.getInt(CDServicePreferences.PrefKey.MIN_STD_FOR_DRIVE);

		locationFeederHandler = new Handler();

		// Replays one stored point per run through testOnLocationChange and reposts itself every
		// GPS_INTERVAL ms; once the index passes the list it stops posting.
		locationFeederRunnable = new Runnable() {

			@Override
			public void run() {

				Log.d(TAG, "[LOCATION_FEED][RUNNING]");
				if (locationFeedIdx < cfLocationList.size()) {
					Log.d(TAG, "[LOCATION_FEED] No. of location: " + locationFeedIdx);
					testOnLocationChange(cfLocationList.get(locationFeedIdx));

					// After the last point the drive is ended and both end-drive timers cancelled,
					// so no timer ends it again.
					if (locationFeedIdx == cfLocationList.size() - 1) {
						Log.d(TAG, "[LOCATION_FEED] ending drive.");
						endRunningDrive();
						stopEndDriveCheckTimer();
						stopEndDriveOnDisconnectionTimer();
					}

					locationFeedIdx++;

					Random radomGPSInterval = new Random();
					int randomVal = radomGPSInterval.nextInt();
					if (randomVal < 0) {
						randomVal = randomVal * -1;
					}

					if (randomVal < LOCATION_FEED_INTERVAL) {
						randomVal = (int) LOCATION_FEED_INTERVAL;
					}

					randomVal = randomVal % 5000;
					Log.d(TAG, "GPS_INTERVAL : " + GPS_INTERVAL);
					locationFeederHandler.postDelayed(locationFeederRunnable, GPS_INTERVAL);
				}
			}
		};

		mSpeedAnalyzer = new SpeedAnalyzer();
		mSpeedDirectionCount = new SpeedDirectionCount();

		// Initialize the handlers and runnables for the end drive and location check timers.
		mEndDriveHandler = new Handler();
		mEndDriveOnDisconnectionHandler = new Handler();
		mLocationCheckTimer = new Handler();

		// Fires 5 minutes after the last startEndDriveCheckTimer call, that is after 5 minutes
		// with no deviation report strong enough to keep the drive going.
		mEndDriveRunnable = new Runnable() {
			@Override
			public void run() {

				endRunningDrive();
				stopEndDriveCheckTimer();
				stopEndDriveOnDisconnectionTimer();
			}
		};

		// Fires 5 minutes after a disconnection during a drive unless a reconnect cancels it.
		mEndDriveOnDisconnectionRunnable = new Runnable() {
			@Override
			public void run() {
				endRunningDrive();

				stopEndDriveOnDisconnectionTimer();
				stopEndDriveCheckTimer();
			}
		};

		mLocationCheckRunnable = new Runnable(){
			@Override
			public void run() {
				checkIfLocationReceiving();
			}
		};

		// Receivers are registered before the location client connects; once connected,
		// onConnected requests updates if the status is START_DRIVE.
		connectionChangeReceiver();
		locationAccess();
	}

	private void locationAccess() {

		Log.d(TAG, "locationAccess()");

		// Connection is asynchronous; onConnected or onConnectionFailed is called later with this
		// service as listener.
		mGoogleApiClient = new GoogleApiClient.Builder(mContext)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API).build();

		// High accuracy every 2 s, with fixes accepted as often as every 1 s;
		// setGPSPollingInterval changes the interval on this same request object.
		mLocationRequest = LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
				.setInterval(GPS_INTERVAL)
				.setFastestInterval(GPS_INTERVAL_DATA_LOGGING);

		Log.d(TAG, "[CONNECT]," + " GoogleClient connected");
		mGoogleApiClient.connect();
	}

	// Method to set GPS polling interval
	public void setGPSPollingInterval(long interval){
		Log.d(TAG, "setGPSPollingInterval()");
		// Returns when locationAccess has not built the request yet.
		if (mLocationRequest == null){
			Log.d(TAG, "Unable to set polling interval.");
			return;
		}
		Log.d(TAG, "setGPSPollingInterval()");
		// Only a positive interval that differs from the current one is applied; 0, negative or
		// equal values are logged and ignored. The value lives on mLocationRequest, which
		// registerLocationListener passes on its next request.
		if (interval > 0 && interval != mLocationRequest.getInterval()){
			Log.d(TAG, "New interval set: "+ interval);
			mLocationRequest.setInterval(interval);
		}else{
			Log.d(TAG, "Not setting interval current=> "+ mLocationRequest.getInterval() +" New=> "+ interval);
		}
	}

	// Method used to for constructor initialization of this service
	public static DriveLocationService getInstance(Context context,
													  ServiceModel serviceModel) {
		Log.d(TAG, "getInstance()");

		// The first caller's context and ServiceModel build the instance; later arguments are used
		// only to read preferences.
		if (mDriveLocationService == null) {
			Log.e(TAG, "Trying to get instance of DriveLocationService before it was created");
			mDriveLocationService = new DriveLocationService(context, serviceModel);
		}

		// Each call resets the status from the stored drive flag: a drive marked started is
		// treated as running, and any other in-memory state, including NOT_A_DRIVE or
		// CANCEL_DRIVE, becomes END_DRIVE.
		if(CDServicePreferences.getInstance(context).getBoolean(CDServicePreferences.PrefKey.CARFIT_DRIVE_STATUS))
		{
			mDriveStatus = CDEnums.CFDriveStatus.START_DRIVE;
		}
		else
			{
				mDriveStatus = CDEnums.CFDriveStatus.END_DRIVE;
			}

		return mDriveLocationService;
	}

	/**
	 * Static access to the latest fix; null before any fix or getLocation lookup.
	 */
	public static Location getLastLocation() {

		Log.d(TAG, "getLastLocation()");
		return mLastLocation;
	}

	/**
	 * Add a pair of (location, roadShockEvent+hardDrivingEvent) to positionList for a new entry in Location_info table
	 * @param hardDrive
	 * @param roadShock
	 */
	public void saveLocationInDb(int hardDrive, int roadShock) {

		Log.d(TAG, "saveLocationInDb()");

		// saving location to database, only when drive ongoing
		switch(mDriveStatus)
		{
			// save the location to the database
			case START_DRIVE:

				// The first fix of a drive only seeds the anchors and writes no row. Later fixes
				// write through GetLastDriveInfo on this thread, so mLastLocation is read before
				// the next fix arrives.
				if (!isFirstLocationChangeReceived) {

					Log.d(TAG, "!isFirstLocationChangeReceived");
					isFirstLocationChangeReceived = true;
					lastAccurateLocation = mLastLocation;
					if(locations[0] == null)
					{
						locations[0] = mLastLocation;
					}
				} else {
					Log.d(TAG, "isFirstLocationChangeReceived");
					RoadAndHardShockEvent roadAndHardShockEvent = new RoadAndHardShockEvent(roadShock, hardDrive);
					new GetLastDriveInfo().doInBackground(roadAndHardShockEvent);
				}

				break;
		}

	}

	public int getRawDataPointCountdown(){
		Log.d(TAG, "getRawDataPointCountdown()");
		// Remaining same-speed fixes before the current raw recording completes: 5 with no
		// counter, else 5 minus the continue count. Example: count 2 gives 3.
		if(null == mSpeedDirectionCount){
			return RAW_DATA_MAX_COUNT;
		}else{
			return RAW_DATA_MAX_COUNT - mSpeedDirectionCount.getContinueCount();
		}
	}

	public static boolean isRawDataStatus(){
		Log.d(TAG, "isRawDataStatus()");
		return rawDataStatus;
	}

	/**
	 * Register a receiver to track bluetooth connection status
	 */
	private void connectionChangeReceiver() {

		// The state-change receiver listens on the app's local broadcasts and the shutdown
		// receiver on system broadcasts; stop() unregisters both.
		Log.d(TAG, "connectionChangeReceiver()");
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.connectedevice.action.STATE_CHANGE");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(
				mLocalReceiver, filter);

		IntentFilter globalFilter = new IntentFilter();
		globalFilter.addAction(PHONE_SHUT_DOWN_ACTION);
		mContext.registerReceiver(globalBroadcastReceiver, globalFilter);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		Log.d(TAG, "DriveLocation=>Create");
		// Replaces the shared static context, so later preference and receiver calls use the
		// application context.
		mContext = getApplicationContext();
	}
	
	/**
	 * Get the current location on request
	 * 
	 * @return
	 */
	public Location getLocation() {

		Log.d(TAG, "getLocation()");

		// A cached fix is returned as is; otherwise the provider's last known fix is fetched and
		// cached when connected, and null comes back when neither exists.
		if (mLastLocation != null) {

			return mLastLocation;
		} else if (mGoogleApiClient != null && mGoogleApiClient.isConnected()){
			 
			mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		} 

		return mLastLocation;
	}

	/**
	 * Check if drive is in progress or not.
	 */
	private void checkDriveStatus() {

		Log.d(TAG, "checkDriveStatus()");
		// Only a running drive requests updates here; other states wait for setDriveStatus or
		// handleStateChange to register.
		switch (getDriveStatus()) {
				case START_DRIVE:
				Log.d(TAG, "Location Requested...CheckDriveStatus()");
				registerLocationListener();
				break;

		}

	}

	/**
	 * Track the connection status for {@link GoogleApiClient}
	 */
	@Override
	public void onConnected(Bundle bundle) {

		Log.d(TAG, "onConnected(Bundle bundle)");
		Log.d(TAG, "Location services connected.");

		// Seeds mLastLocation with the provider's last known fix, which can be null, so a trip
		// opened before any live fix can still carry a location.
		mLastLocation = LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient);

		if (mLastLocation == null) {
			Log.d(TAG, "Location not found.. Wait until app starts drive...");
		}

		checkDriveStatus();
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.d(TAG, "Location services suspended. Please reconnect.");
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void stop() {

		Log.d(TAG, "stop()");
		// Removes updates, unregisters both receivers and drops the singleton; getInstance
		// afterwards builds a new instance.
		if (mGoogleApiClient.isConnected()) {

			LocationServices.FusedLocationApi.removeLocationUpdates(
					mGoogleApiClient, this);
		}
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalReceiver);
		mContext.unregisterReceiver(globalBroadcastReceiver);
		mDriveLocationService = null;
	}

	public boolean isLocationRequestRegistered() {
		return isLocationRequestRegistered;
	}

	public void setLocationRequestRegistered(boolean aIsLocationRequestRegistered){
		Log.d(TAG, "setLocationRequestRegistered(_isLocationRequestRegistered=" + String.valueOf(aIsLocationRequestRegistered) + ")");

		isLocationRequestRegistered = aIsLocationRequestRegistered;
	}

	public CDEnums.CFDriveStatus getDriveStatus() {

		Log.d(TAG, "getDriveStatus()");
		return mDriveStatus;
	}

	public void setDriveStatus(CDEnums.CFDriveStatus driveStatus) {
		// The previous status decides whether START_DRIVE is a new drive or a repeat while already
		// driving.
		CDEnums.CFDriveStatus previousStatus = mDriveStatus;
		mDriveStatus = driveStatus;
		Log.d(TAG, "setDriveStatus()=>" + driveStatus);

		switch (driveStatus) {

		case START_DRIVE:

			Log.d(TAG, "StartDrive....");
			// Only a real transition persists the flag, clears straight-road state, arms the
			// 5-minute end timer, reloads the replay list and registers for updates on the main
			// thread.
			if (previousStatus != CDEnums.CFDriveStatus.START_DRIVE) {
				CDServicePreferences.getInstance(mContext).putBoolean(CDServicePreferences.PrefKey.CARFIT_DRIVE_STATUS, true);
				BluetoothService.setIsStraightRoad(false);
				headingCountDirect = 0;
				straightDriveStarttime = -1;
				startEndDriveCheckTimer();

				cfLocation = new CFLocation();
				cfLocationList = cfLocation.getCfLocationList();
				execute(registerLocationListenerRunnable);
			}

			// startDrive runs on every START_DRIVE call, repeats included, and opens a new trip id
			// each time.
			startDrive();
			break;

		// Ending or cancelling also stops both end-drive timers so neither fires after the drive
		// is closed.
		case END_DRIVE:
			endCurrentDrive();
			stopEndDriveCheckTimer();
			stopEndDriveOnDisconnectionTimer();
			break;
		case CANCEL_DRIVE:
			cancelDrive();
			stopEndDriveCheckTimer();
			stopEndDriveOnDisconnectionTimer();
			break;
			// NOT_A_DRIVE only clears the stored flag; timers and location updates are left as
			// they are.
			case NOT_A_DRIVE:
				CDServicePreferences.getInstance(mContext).putBoolean(CDServicePreferences.PrefKey.CARFIT_DRIVE_STATUS, false);
				break;
		}
	}

	public ArrayList<DriveTile> getAllDrives() {

		Log.d(TAG, "getAllDrives()");
		return mDrivesDBHelper.getAllDrives();
	}

	public ArrayList<DriveInfo> getDriveInfo(int driveId) {

		Log.d(TAG, "getDriveInfo(driveId=" + String.valueOf(driveId)
				+ ")");
		return mDrivesDBHelper.getDriveInfo(driveId);
	}

	public void deleteAllDrives() {

		Log.d(TAG, "deleteAllDrives()");
		mDrivesDBHelper.deleteAllDrives();
	}

	public float getLastDriveDistance() {

		Log.d(TAG, "getLastDriveDistance()");
		// During a drive this returns 0; otherwise it totals the distances stored under
		// getLastDriveId().
		if (mDriveStatus != CDEnums.CFDriveStatus.START_DRIVE) {
			return mDrivesDBHelper.getTotalDistanceOfDrive(mDrivesDBHelper.getLastDriveId());
		}
		return 0;
	}

	/**
	 * The location change to test
	 * @param cfLocation
	 */
	private void testOnLocationChange(CFLocation cfLocation) {

		Log.d(TAG, "[LOCATION_FEED]testOnLocationChange()");

		// Builds a fix from a replay point, then follows the same steps as onLocationChanged, so
		// replayed and live fixes are stored and analysed alike.
		Location testLocation = new Location("GPS");
		testLocation.setLatitude(cfLocation.getLatitude());
		testLocation.setLongitude(cfLocation.getLongitude());
		testLocation.setAccuracy((float) cfLocation.getAccuracy());
		testLocation.setSpeed((float) cfLocation.getSpeed());
		testLocation.setBearing(cfLocation.getBearing());

		mLastLocation = testLocation;

		Log.d(TAG, "Location changed=>" + testLocation.getLatitude() + " "
				+ testLocation.getLongitude());

		if (mDriveStatus == CDEnums.CFDriveStatus.START_DRIVE) {

			mIfReceivingLoc = true;
			startLocationCheckTimer();

			Long currentTime = Calendar.getInstance().getTimeInMillis();
			GPSLog gpsLog = new GPSLog(currentTime, mDriveStatus + "",
					String.valueOf(testLocation.getLatitude()),
					String.valueOf(testLocation.getLongitude()),
					String.valueOf(testLocation.getAccuracy()),
					String.valueOf(testLocation.getSpeed() * BluetoothService.MS_TO_MPH),
					String.valueOf(testLocation.getBearing()),
					BluetoothService.isStraightRoad() + "");

			if (!isFirstLocationChangeReceived) {
				mBluetoothService.writeGPSLogGFile(true, gpsLog);
			} else {
				mBluetoothService.writeGPSLogGFile(false, gpsLog);
			}

			saveLocationInDb(0, 0);

			decideStraightDrive(testLocation);

			analyzeAcceleration(testLocation);

			// Send the location to observers to use on UI
			mServiceModel.sendLocationChangeEvent(testLocation);
		} else {
			Log.d(TAG, "mDriveStatus=>" + mDriveStatus);
		}
	}

	/**
	 * Start the drive
	 */
	private void startDrive() {
		// create the new trip id
		mTripIdGuid = UUID.randomUUID().toString();
		// The start event carries mLastLocation, which may be the provider's last known fix or
		// null when none has arrived.
		TripManager.startTrip(
				mContext,
				DriveEventFactory.createStartOfTripEvent("start_of_trip", mTripIdGuid, getUnixTimeSeconds(),
						mLastLocation, 0));
	}

	// End the drive
	private void endRunningDrive() {

		Log.d(TAG, "endRunningDrive()");

		// Timers, the shutdown receiver and the replay feed all call this; outside START_DRIVE it
		// only logs, so a second end does nothing.
		if (mDriveStatus == CDEnums.CFDriveStatus.START_DRIVE) {
			mBluetoothService.reportEndDrive();
			endCurrentDrive();
		} else {
			Log.d(TAG, "End drive called in wrong drive status=>" + mDriveStatus);
		}
	}

	// Method to end the only current drive, called from endRunningDrive method.
	private void endCurrentDrive() {
		Log.d(TAG, "endCurrentDrive()");
		// The end event is sent first, with the Bluetooth service's road-shock and hard-driving
		// counts, before any local state is cleared; the trip id is then dropped.
		TripManager.endTrip(
				mContext,
				DriveEventFactory.createEndOfTripEvent("end_of_trip",
						mTripIdGuid, getUnixTimeSeconds(),
						mLastLocation, 0,
						0, 0, 0,
						mBluetoothService.getRoadShockCount(), mBluetoothService.getHardDrivingCount()));
		mTripIdGuid = null;

		stopLocationCheckTimer();
			// Everything below runs only with a last fix. Without one, the trip end event is sent,
			// the watchdog stopped and the drive marked ended; no point or tile is stored.
			Location curLocation = mLastLocation;
			if (curLocation != null) {
				Long currentTime = Calendar.getInstance().getTimeInMillis();
				GPSLog gpsLog = new GPSLog(currentTime, mDriveStatus + "",
						String.valueOf(curLocation.getLatitude()),
						String.valueOf(curLocation.getLongitude()),
						String.valueOf(curLocation.getAccuracy()),
						String.valueOf(curLocation.getSpeed()),
						String.valueOf(curLocation.getBearing()),
						BluetoothService.isStraightRoad() + "");

				mBluetoothService.writeGPSLogGFile(false, gpsLog);

				// Heading and speed tracking are reset; resetSpeedDirectionCal(0) turns off raw
				// logging and leaves a counter with base speed 0.
				previousLocation = null;
				headingCountDirect = 1;
				baseLineBearing = -360;
				resetSpeedDirectionCal(0);
				// Reads the last stored point of the running drive, the same id GetLastDriveInfo
				// writes to.
				Location prevLocation = mDrivesDBHelper.getLastDriveLocation(mDrivesDBHelper
						.getLastDriveId() + 1);
				if(null != prevLocation) {
					Log.d(TAG, "prev: " + prevLocation.getLatitude() + ", " + prevLocation.getLongitude());
				}
				Log.d(TAG, "curr: " + curLocation.getLatitude() + ", " + curLocation.getLongitude());
				// 10 m is the default when nothing was stored; a stored point at latitude and
				// longitude 0,0 is replaced by the current fix, giving distance 0.
				float distance = 10.0f;
				if(null != prevLocation) {
					if(prevLocation.getLatitude() == 0 && prevLocation.getLongitude() == 0){
						prevLocation = curLocation;
					}
					distance = prevLocation.distanceTo(curLocation);
				}
				Log.d(TAG, "distanceto: " + distance);
				// The final point uses the Bluetooth service's event values rather than the zeros
				// onLocationChanged passes during the drive.
				mDrivesDBHelper.createDriveInfo(curLocation, distance,
						mBluetoothService.getHardDrivingEventVal(),
						mBluetoothService.getRoadShockEventVal());

				double unCalibAvgRoll = mBluetoothService.getUncalibratedAvgRoll();
				double calibAvgRoll = mBluetoothService.getCalibratedAvgRoll();
				// Average rolls are stored as text with two decimals and grouping, such as
				// 1234.567 becoming 1,234.57 in an English locale; NaN is stored as an empty
				// string.
				mDrivesDBHelper.createDriveTile(Double.isNaN(unCalibAvgRoll) ? "" : String.format("%,.2f", unCalibAvgRoll), Double.isNaN(calibAvgRoll) ? "" : String.format("%,.2f", calibAvgRoll));
				// Clearing these makes the next drive seed fresh anchors on its first fix.
				lastAccurateLocation = null;
				isFirstLocationChangeReceived = false;
				mDriveStatus = CDEnums.CFDriveStatus.NOT_A_DRIVE;
				CDServicePreferences.getInstance(mContext).putBoolean(CDServicePreferences.PrefKey.CARFIT_DRIVE_STATUS, false);

				BluetoothService.setIsStraightRoad(false);
				headingCountDirect = 0;
				straightDriveStarttime = -1;

				stopLocationUpdates();

				locations[0] = null;
				locations[1] = null;
				locations = new Location[] { null, null };
				mBluetoothService.resetRollCalValues();
			} else {
				Log.d(TAG, "Unable to fetch current location...");
				mDriveStatus = CDEnums.CFDriveStatus.NOT_A_DRIVE;
				CDServicePreferences.getInstance(mContext).putBoolean(CDServicePreferences.PrefKey.CARFIT_DRIVE_STATUS, false);
			}
		}

	// Method to cancel drive, called from setDriveStatus method
	private void cancelDrive(){

		Log.d(TAG, "cancelDrive()");
		// Cancelling drops the trip without an end event and deletes the running drive's rows
		// instead of writing a final point and tile.
		TripManager.cancelTrip();
		mTripIdGuid = null;

		stopLocationCheckTimer();
		Location curLocation = mLastLocation;
		if (curLocation != null) {
			Long currentTime = Calendar.getInstance().getTimeInMillis();
			GPSLog gpsLog = new GPSLog(currentTime, mDriveStatus + "",
					String.valueOf(curLocation.getLatitude()),
					String.valueOf(curLocation.getLongitude()),
					String.valueOf(curLocation.getAccuracy()),
					String.valueOf(curLocation.getSpeed()),
					String.valueOf(curLocation.getBearing()),
					BluetoothService.isStraightRoad() + "");

			mBluetoothService.writeGPSLogGFile(false,gpsLog);
			previousLocation = null;
			headingCountDirect = 1;
			baseLineBearing = -360;
			resetSpeedDirectionCal(0);

			lastAccurateLocation = null;
			locations = new Location[] { null, null };
			isFirstLocationChangeReceived = false;
			// Deleting id getLastDriveId() + 1 removes the points GetLastDriveInfo stored for this
			// drive.
			mDrivesDBHelper.deleteDrive(mDrivesDBHelper
					.getLastDriveId() + 1);

			mDriveStatus = CDEnums.CFDriveStatus.NOT_A_DRIVE;
			CDServicePreferences.getInstance(mContext).putBoolean(CDServicePreferences.PrefKey.CARFIT_DRIVE_STATUS, false);

			BluetoothService.setIsStraightRoad(false);
			headingCountDirect = 0;
			straightDriveStarttime = -1;

			stopLocationUpdates();

		} else {
			Log.d(TAG, "Unable to fetch current location...");
			mDriveStatus = CDEnums.CFDriveStatus.NOT_A_DRIVE;
			CDServicePreferences.getInstance(mContext).putBoolean(CDServicePreferences.PrefKey.CARFIT_DRIVE_STATUS, false);
		}
	}

	Runnable registerLocationListenerRunnable = new Runnable() {
		@Override
		public void run() {
			registerLocationListener();
		}
	};

	/**
	 * Runs the runnable inline on the main thread or posts it there, so location updates are
	 * requested from the main looper whatever thread reported the drive start.
	 */
	private void execute(Runnable runnable) {

		Log.d(TAG, "execute(runnable=" + runnable.toString() + ")");
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(runnable);

		}

	}

	/**
	 * Check if we are getting the location updates
	 */
	private void checkIfLocationReceiving(){

		Log.d(TAG, "checkIfLocationReceiving()");

			// Fires 4 s after the last drive fix. During a drive it clears the receiving flag,
			// reports UNKNOWN_LOCATION, drops straight-road state and rearms itself, so the report
			// repeats every 4 s until a fix arrives or the drive ends.
			if (mDriveStatus == CDEnums.CFDriveStatus.START_DRIVE) {
				Log.d(TAG, "Creating location request again....");

                mIfReceivingLoc = false;

				mServiceModel.reportCarfitEventReceived(new CarfitEventDetail(CDEnums.CarfitEvent.UNKNOWN_LOCATION, 0));

				BluetoothService.setIsStraightRoad(false);
				headingCountDirect = 0;
				straightDriveStarttime = -1;

				startLocationCheckTimer();
			}
		}

	/* Handles bluetooth connection state changes */

    private void handleStateChange(int state) {
        Log.d(TAG, "handleStateChange()=>" + state);
        // 0 is a disconnection and 1 a configured device; other values are ignored.
        if (state == 0) {
            Log.d(TAG, "Device Disconnected....");

            // if device gets disconnected and drive status is start drive,
            // start end drive on disconnection (if not already) for set timeout
            if (mDriveStatus == CDEnums.CFDriveStatus.START_DRIVE) {
                // A disconnection during a drive arms the 5-minute timer; a state 1 reconnect
                // cancels it.
                startEndDriveOnDisconnectionTimer();
            }

            // Updates stop on any disconnection, whether a drive is running or not.
            stopLocationUpdates();

        } else if (state == 1) {
            Log.d(TAG, "Device Configured....");
            // With a drive running, the reconnect cancels the disconnection timer and re-requests
            // updates, which registerLocationListener skips while they are still registered.
            if (mDriveStatus == CDEnums.CFDriveStatus.START_DRIVE) {
                Log.d(TAG, "Drive already started...");
                stopEndDriveOnDisconnectionTimer();
                registerLocationListener();
                return;
            }


            // Outside a drive, updates are requested only if the client is already connected.
            if (mGoogleApiClient.isConnected()){
                registerLocationListener();
            } else {
                Log.d(TAG, "GoogleAPIClient should be connected now... ELSE need to implement...");
            }
            stopEndDriveOnDisconnectionTimer();
        }
    }

	// Method to stop location updates
	private void stopLocationUpdates(){
		Log.d(TAG, "stopLocationUpdates()");
		// The flag is cleared before the removal, so a later registerLocationListener requests
		// again even when the client was not connected here.
		isLocationRequestRegistered = false;
		if(mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}

	}
	
	
	/**
	 * Start a timer to check the end drive condition after the timeout, */
	private void startEndDriveCheckTimer() {

		Log.d(TAG, "startEndDriveCheckTimer()");
		// Removing first keeps a single pending end callback; each call moves the deadline to 5
		// minutes from now.
		mEndDriveHandler.removeCallbacks(mEndDriveRunnable);
		mEndDriveHandler.postDelayed(mEndDriveRunnable, END_DRIVE_TIMEOUT);
	}

	// Method to stop the end drive timer if it is already running.
	private void stopEndDriveCheckTimer() {

		Log.d(TAG, "stopEndDriveCheckTimer()");

		mEndDriveHandler.removeCallbacks(mEndDriveRunnable);
	}

	// Method to start the end drive on disconnect timer.
	private void startEndDriveOnDisconnectionTimer() {

		Log.d(TAG, "startEndDriveOnDisconnectionTimer()");

		// Same restart pattern as the inactivity timer, so repeated disconnections keep one
		// pending callback.
		mEndDriveOnDisconnectionHandler
				.removeCallbacks(mEndDriveOnDisconnectionRunnable);
		mEndDriveOnDisconnectionHandler.postDelayed(
				mEndDriveOnDisconnectionRunnable, END_DRIVE_TIMEOUT);
	}

	// Method to stop the end drive on disconnect timer
	private void stopEndDriveOnDisconnectionTimer() {

		Log.d(TAG, "stopEndDriveOnDisconnectionTimer()");

		mEndDriveOnDisconnectionHandler
				.removeCallbacks(mEndDriveOnDisconnectionRunnable);
	}

	// Method to start timer to check location changes
	private void startLocationCheckTimer() {

		Log.d(TAG, "startLocationCheckTimer()");

		// Each fix pushes this check 4 s further out.
		mLocationCheckTimer.removeCallbacks(mLocationCheckRunnable);
		mLocationCheckTimer.postDelayed(mLocationCheckRunnable,
				LOCATION_CHECK_TIMEOUT);
	}

	// Method to stop location check timer
	private void stopLocationCheckTimer() {
		Log.d(TAG, "stopLocationCheckTimer()");

		mLocationCheckTimer.removeCallbacks(mLocationCheckRunnable);
	}

	// Received location change notification from location manager
	@Override
	public void onLocationChanged(Location location) {

		// Every fix is cached, even outside a drive, so getLocation and trip events see it.
		mLastLocation = location;


		Log.d(TAG, "Location changed=>" + location.getLatitude() + " "
				+ location.getLongitude());

		if (mDriveStatus == CDEnums.CFDriveStatus.START_DRIVE) {
			mIfReceivingLoc = true;

			startLocationCheckTimer();
			Long currentTime = Calendar.getInstance().getTimeInMillis();
			GPSLog gpsLog = new GPSLog(currentTime, mDriveStatus + "",
					String.valueOf(location.getLatitude()),
					String.valueOf(location.getLongitude()),
					String.valueOf(location.getAccuracy()),
					String.valueOf(location.getSpeed() * BluetoothService.MS_TO_MPH),
					String.valueOf(location.getBearing()),
					BluetoothService.isStraightRoad() + "");

			// The first fix of a drive is logged with the first-entry flag; the flag flips inside
			// saveLocationInDb below, so this check must come first.
			if (!isFirstLocationChangeReceived) {
				mBluetoothService.writeGPSLogGFile(true, gpsLog);
			} else {
				mBluetoothService.writeGPSLogGFile(false, gpsLog);
			}

			saveLocationInDb(0, 0);

			// Straight-road detection runs before analyzeAcceleration, which reads the
			// straight-road flag it sets.
			decideStraightDrive(location);

			analyzeAcceleration(location);

			// Send the location to observers to use on UI
			mServiceModel.sendLocationChangeEvent(location);

		} else {
			Log.d(TAG, "mDriveStatus=>" + mDriveStatus);
		}
	}

	/**
	 * Check if the drive is straight using the current roll of the device
	 */
	private void checkStraightDriveUsingRoll(){

		Log.d(TAG, "[ROLL]checkStraightDriveUsingRoll()");

		if(mBluetoothService == null){
			return;
		}
		double roll = mBluetoothService.getCurrentRoll();
		Log.d(TAG, "[ROLL] "+roll);
		// A roll within ±10 extends the streak; reaching 3 marks the road straight and records the
		// start time on the third fix only. Any other roll restarts the streak at 1. Example:
		// rolls 3, -7, 9 after a reset to 0 give counts 1, 2, 3 and straight on the third.
		if(roll <= 10 && roll >= -10){

			headingCountDirect += 1;
			if(headingCountDirect >= NO_OF_LOCATION_UPDATES_IN_SAME_DIRECTION){
				BluetoothService.setIsStraightRoad(true);
				if(headingCountDirect == NO_OF_LOCATION_UPDATES_IN_SAME_DIRECTION){
					straightDriveStarttime = Calendar.getInstance().getTimeInMillis();
				}
			}
		}else{
			headingCountDirect = 1;
			BluetoothService.setIsStraightRoad(false);
			straightDriveStarttime = -1;
		}
	}

	private void checkStraightDriveUsingBearing(Location location){
		float bearing = location.getBearing();
		// Speed converted to mph with the Bluetooth service's factor, matching the bands in
		// SPECIFIC_SPEEDS.
		float speed = location.getSpeed() * BluetoothService.MS_TO_MPH;

		Log.d(TAG, "checkStraightDriveUsingBearing(bearing=" + String.valueOf(bearing) + ", speed=" + String.valueOf(speed) +")");
		if (mDriveStatus != CDEnums.CFDriveStatus.START_DRIVE) {
			return;
		}

		// A bearing within 1 degree of the baseline extends the heading streak, which marks the
		// road straight at 3 fixes.
		if (bearing <= baseLineBearing + RANGE_FOR_BEARING && bearing >= baseLineBearing - RANGE_FOR_BEARING) {
			headingCountDirect += 1;
			if (headingCountDirect >= NO_OF_LOCATION_UPDATES_IN_SAME_DIRECTION) {
				BluetoothService.setIsStraightRoad(true);
				if (headingCountDirect == NO_OF_LOCATION_UPDATES_IN_SAME_DIRECTION) {
					straightDriveStarttime = Calendar.getInstance().getTimeInMillis();
				}
			}


			// The speed check follows the straight-road update, so a speed change keeps the road
			// straight but rebuilds the recording counter around the new speed band.
			if (!checkInRangeSpeed(mSpeedDirectionCount.getSpeed(), speed)) {
				resetSpeedDirectionCal(speed);
				return;
			}

			Log.d(TAG, "headingCountDirect: " + headingCountDirect + "mSpeedDirectionCount: " + mSpeedDirectionCount);
			// On a straight road each matching fix advances the continue count: 1 opens a
			// recording, 2 to 5 continue it, and a 6th wraps to 0 and clears rawDataStatus.
			// Example: base 45 mph and fixes at 44, 46, 45, 47, 43, 45 give counts 1 to 5, then 0.
			if (headingCountDirect >= NO_OF_LOCATION_UPDATES_IN_SAME_DIRECTION) {

				mSpeedDirectionCount.setContinueCount(mSpeedDirectionCount.getContinueCount() + 1);

				if (mSpeedDirectionCount.getContinueCount() > RAW_DATA_MAX_COUNT) {

					mSpeedDirectionCount.setContinueCount(RAW_DATA_MIN_COUNT);
					rawDataStatus = false;
				} else if (mSpeedDirectionCount.getContinueCount() == 1) {
					//Start writing raw accelerometer data into file
					int countOfFiles = mBluetoothService.getSpeedFilesCount((int)mSpeedDirectionCount.getSpeed());
					// Fewer than 30 files at this band opens a high-resolution recording at 1 s
					// polling and logs a straight-line event on the trip; otherwise the count
					// returns to 0, so the next matching fix tries again.
					if(countOfFiles < MAX_NO_OF_SPEED_FILES) {
						rawDataStatus = true;

						setGPSPollingInterval(GPS_INTERVAL_DATA_LOGGING);
						mBluetoothService.setIsSpeedLoggingEnable(true);
						mBluetoothService.setCarfitDataResolution(CDEnums.CFDataRecordingResolution.HIGH_RESOLUTION);

						// Creates the new file for the current speed
						mBluetoothService.updateNameOfCurrentSpeedFile(mSpeedDirectionCount, true);

						TripManager.addEvent(
								mContext,
								DriveEventFactory.createStraightLineDrivingEvent("straight_line_driving",
										mTripIdGuid, getUnixTimeSeconds(),
										location, 0, 0.0,
										0.0, 0.0,
										0.0, mBluetoothService.getNameOfCurrentSpeedFile()));
					}else{
						mSpeedDirectionCount.setContinueCount(RAW_DATA_MIN_COUNT);
					}
				}
				// The countdown goes out after the update, so subscribers get what the getters return.
				mServiceModel.sendRecordingRawDataStatus(rawDataStatus, RAW_DATA_MAX_COUNT - mSpeedDirectionCount.getContinueCount());

			} else if (headingCountDirect < NO_OF_LOCATION_UPDATES_IN_SAME_DIRECTION) {

				Log.d(TAG, "Deciding direction...");
			}

		} else {

			Log.d(TAG, "Direction changed=>" + "old base bearing: " + baseLineBearing + " new base bearing: " + bearing);
			// A new heading becomes the baseline with a streak of 1, and the recording counter is
			// rebuilt around the current speed.
			headingCountDirect = 1;
			baseLineBearing = bearing;
			resetSpeedDirectionCal(speed);

			BluetoothService.setIsStraightRoad(false);
			straightDriveStarttime = -1;
		}

	}

	/**
	 * Reset the speed analyzer values
	 * @param locationUpdatesCount
	 */
	private void resetSpeedAnalyzer(int locationUpdatesCount){

		Log.d(TAG, "resetSpeedAnalyzer(driveTypeCount=" + String.valueOf(locationUpdatesCount) + ")");

		// Polling drops back to 2 s whatever the run's length.
		setGPSPollingInterval(GPS_INTERVAL);

		/*Delete saved acceleration and deceleration file*/
		if(locationUpdatesCount < mSpeedAnalyzer.MIN_SPEED_ACCEL_DECEL_POINTS + NO_OF_LOCATION_UPDATES_IN_SAME_DIRECTION
				&& mBluetoothService.isIsSpeedAccLoggingEnable()){

				// A run shorter than the analyzer's minimum plus 3 fixes, with logging on, has its
				// file deleted and stored name cleared; a long enough run reports the stored file
				// name instead.
				mBluetoothService.setIsSpeedAccLoggingEnable(false);
				mBluetoothService.setCarfitDataResolution(CDEnums.CFDataRecordingResolution.LOW_RESOLUTION);
				mBluetoothService.deleteSpeedAccFile();

				CDServicePreferences.getInstance(mContext).putString(CDServicePreferences.PrefKey.LAST_SPEED_ACC_DEC_FILE_NAME, null);
		}else if(locationUpdatesCount >= (mSpeedAnalyzer.MIN_SPEED_ACCEL_DECEL_POINTS + NO_OF_LOCATION_UPDATES_IN_SAME_DIRECTION)) {
			// report the last saved acceleration or deceleration file name
			mServiceModel.sendLastSavedAccelDeclFileName(CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.LAST_SPEED_ACC_DEC_FILE_NAME));
		}

		// Logging is turned off and the finished type reported with the false flag; the count sent
		// is this class's MIN_SPEED_ACCEL_DECEL_POINTS, 3, not the analyzer's field of the same
		// name.
		mBluetoothService.setIsSpeedAccLoggingEnable(false);
		mBluetoothService.setCarfitDataResolution(CDEnums.CFDataRecordingResolution.LOW_RESOLUTION);
		mServiceModel.sendDriveType(mSpeedAnalyzer.getDriveType(), false, MIN_SPEED_ACCEL_DECEL_POINTS);

	}

	/**
	 * Analyze the acceleration or deceleration
	 * @param location
	 */
	private void analyzeAcceleration(Location location){

		Log.d(TAG, "analyzeAcceleration(location=" + location.toString() + ")");

		// Off a straight road the analyzer is replaced, and the reset uses the finished run's count.
		if(!BluetoothService.isStraightRoad()) {
			int finishedDriveTypeCount = mSpeedAnalyzer.getDriveTypeCount();
			mSpeedAnalyzer = new SpeedAnalyzer();

			resetSpeedAnalyzer(finishedDriveTypeCount);
			return;
		}
		float speed = location.getSpeed() * BluetoothService.MS_TO_MPH;
		CDEnums.CFDriveType lastDriveType;
		CDEnums.CFDriveType curDriveType;

		int lastDriveTypeCount;
		int curDriveTypeCount;

		// The previous type and count are read before identifyDriveType updates the analyzer with
		// this speed.
		lastDriveTypeCount = mSpeedAnalyzer.getDriveTypeCount();
		lastDriveType = mSpeedAnalyzer.getDriveType();

		curDriveType = mSpeedAnalyzer.identifyDriveType(speed);
		curDriveTypeCount = mSpeedAnalyzer.getDriveTypeCount();

			/*
			 * this block will execute when current drive type different than
			 * the last drive type, and last drive type was an Acceleration
			 * or Deceleration type
			 */
		if (lastDriveType != CDEnums.CFDriveType.UNKNOWN && lastDriveType != curDriveType) {

			// When the type changes after a known type, the finished run is reset using its own
			// length; the analyzer keeps the new classification.
			resetSpeedAnalyzer(lastDriveTypeCount);
		}

		// At exactly the analyzer's minimum count a new acceleration file opens at 1 s polling;
		// later fixes of the same run append to it.
		if (curDriveTypeCount == mSpeedAnalyzer.MIN_SPEED_ACCEL_DECEL_POINTS) {
			setGPSPollingInterval(GPS_INTERVAL_DATA_LOGGING);
			mBluetoothService.setIsSpeedAccLoggingEnable(true);
			Log.d(TAG, "[SPEED_TAG] Start logging speed data for : " + curDriveType);
			mBluetoothService.setCarfitDataResolution(CDEnums.CFDataRecordingResolution.HIGH_RESOLUTION);
			mBluetoothService.updateNameOfCurrentAccelerationFile(curDriveType, (int) speed, true);

		} else if (curDriveTypeCount > mSpeedAnalyzer.MIN_SPEED_ACCEL_DECEL_POINTS) {
			// Add entry to the last created speed file
			Log.d(TAG, "[SPEED_TAG] Log count : " + curDriveTypeCount);
			mBluetoothService.updateNameOfCurrentAccelerationFile(curDriveType, (int) speed, false);

		}

		// The countdown sent is the analyzer's minimum plus 3 minus the run's count.
		mServiceModel.sendDriveType(curDriveType, true,
				mSpeedAnalyzer.MIN_SPEED_ACCEL_DECEL_POINTS + NO_OF_LOCATION_UPDATES_IN_SAME_DIRECTION
						- curDriveTypeCount);
	}

	private boolean checkInRangeSpeed(float continueSpeed, float curSpeed){

		Log.d(TAG, "checkInRangeSpeed(continueSpeed=" + String.valueOf(continueSpeed) + ", currentSpeed=" + String.valueOf(curSpeed) + ")");
		float range = 2.5f;
		// A base of 0, set when the speed fitted no band, never matches, so each same-heading fix
		// rebuilds the counter until the speed enters a band.
		if(0 == continueSpeed){
			Log.d(TAG, "Base speed is invalid.");
			return false;
		}

		// Inclusive 2.5 mph window: base 45 accepts 42.5 to 47.5.
		if(curSpeed >= continueSpeed - range && curSpeed <= continueSpeed + range){
			Log.d(TAG, "checkInRangeSpeed, speed in range");
			return true;
		}

		Log.d(TAG, "checkInRangeSpeed, speed not in range");
		return false;
	}

	private float findBaseSpeed(float speed) {

		Log.d(TAG, "findBaseSpeed(speed=" + String.valueOf(speed) + ")");
		float range = 2.5f;
		// Bands are 10 mph apart with ±2.5 mph windows, so at most one matches. Example: 46.9
		// gives 45 and 40 gives 0.
		for (int i = 0; i < SPECIFIC_SPEEDS.length; i++) {
			if (speed >= SPECIFIC_SPEEDS[i] - range && speed <= SPECIFIC_SPEEDS[i] + range) {
				return SPECIFIC_SPEEDS[i];
			}
		}
		return 0;
	}

	private void resetSpeedDirectionCal(float resetSpeed) {

		Log.d(TAG, "resetSpeedDirectionCal, speed: " + resetSpeed + ", rounded: " + findBaseSpeed(resetSpeed));
		//Stop emitting data
		mBluetoothService.setIsSpeedLoggingEnable(false);
		mBluetoothService.setCarfitDataResolution(CDEnums.CFDataRecordingResolution.LOW_RESOLUTION);
		// Raw logging, high resolution and 1 s polling are all turned off on each reset, before
		// the counter is examined.
		setGPSPollingInterval(GPS_INTERVAL);

		// A run cut short with 1 to 4 matching fixes has its file deleted, and the UI gets the
		// remaining countdown; a finished run, or none opened (count 0), keeps its file. In every
		// case the counter is then rebuilt around the banded speed, which is 0 when the speed fits
		// no band.
		if(mSpeedDirectionCount.getContinueCount() > RAW_DATA_MIN_COUNT && mSpeedDirectionCount.getContinueCount() < RAW_DATA_MAX_COUNT) {
			mBluetoothService.deletePrevSpeedFile();
			rawDataStatus = false;
			mServiceModel.sendRecordingRawDataStatus(rawDataStatus, RAW_DATA_MAX_COUNT - mSpeedDirectionCount.getContinueCount());
		}

		//Create a new one for next time
		mSpeedDirectionCount = new SpeedDirectionCount(findBaseSpeed(resetSpeed));

	}

	/**
	 * Decide if the current drive is on straight road or not
	 * @param location
	 */
	private void decideStraightDrive(Location location){

		// At 2 mph or less straightness comes from the device roll; above it, from the GPS
		// bearing.
		if(location.getSpeed()*BluetoothService.MS_TO_MPH <= 2){
			checkStraightDriveUsingRoll();
		}else{
			checkStraightDriveUsingBearing(location);
		}
	}

	/**
	 * This method is to track error thrown while providing Google Play services upgrade
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		Log.d(TAG, "onConnectionFailed(connectionResult="
				+ connectionResult.toString() + ")");

		// A resolvable failure tries to start the resolution with mContext as an Activity; any
		// exception, including a failed cast when mContext is not an Activity, is only printed.
		if (connectionResult.hasResolution()) {

			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(
						(Activity) mContext,
						CONNECTION_FAILURE_RESOLUTION_REQUEST);
				/*
				 * Thrown if Google Play services cancelled the original
				 * PendingIntent
				 */
			} catch (IntentSender.SendIntentException e) {

				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {

			Log.i(TAG,
					"Location services connection failed with code "
							+ connectionResult.getErrorCode());
		}
	}

	public void onRawDataDeviationChange(double deviationX, double deviationY, double deviationZ) {

		// Analyze if deviation matches drive, if so then only proceed
		// Also don't start new drive if calibration running

		if (deviationX > MIN_STD_DEVIATION_REQUIRED_FOR_START_DRIVE

				&& deviationY > MIN_STD_DEVIATION_REQUIRED_FOR_START_DRIVE

				&& deviationZ > MIN_STD_DEVIATION_REQUIRED_FOR_START_DRIVE

				&& !mBluetoothService.isCalibrationRunning()) {

			// All three axes must exceed the threshold and no calibration may be running. A first
			// qualifying report starts a drive; later ones during the drive only push the 5-minute
			// end timer back, so the drive ends after 5 minutes without one.
			if (mDriveStatus != CDEnums.CFDriveStatus.START_DRIVE) {
				mBluetoothService.resetRollCalValues();
				mBluetoothService.reportNewDriveStart();
				setDriveStatus(CDEnums.CFDriveStatus.START_DRIVE);
				// setDriveStatus already queues this registration for a new drive; once one
				// succeeds, the registration flag makes the other skip.
				execute(registerLocationListenerRunnable);

			} else if (mDriveStatus == CDEnums.CFDriveStatus.START_DRIVE) {

				startEndDriveCheckTimer();
			}
		}

	}

	public void endIfDriveStart(){
		Log.d(TAG, "endIfDriveStart()");
		// Ends through setDriveStatus only when a drive is running, so no end event is sent
		// otherwise.
		if(mDriveStatus == CDEnums.CFDriveStatus.START_DRIVE){
			setDriveStatus(CDEnums.CFDriveStatus.END_DRIVE);
		}
	}

	public void setThresholdForDrive(boolean isHighResolData){
		Log.d(TAG, "setThresholdForDrive(isHighResolData=" + String.valueOf(isHighResolData) + ")");
		// The base is re-read on each call, so the multiplier does not compound. Example: base 3
		// and multiplier 2 give 6 for high-resolution data and 3 otherwise.
		MIN_STD_DEVIATION_REQUIRED_FOR_START_DRIVE = cdServicePreferences.getInt(CDServicePreferences.PrefKey.MIN_STD_FOR_DRIVE);
		if (isHighResolData) {
			MIN_STD_DEVIATION_REQUIRED_FOR_START_DRIVE *= cdServicePreferences.getInt((CDServicePreferences.PrefKey.STD_MULTIPLIER_FOR_HP));
		}
	}

	public boolean checkStraightDrive(double steering) {
		// True only while fixes are arriving, steering is within ±10 and the last fix reports a
		// speed above 0.
		if(!mIfReceivingLoc)
		{return false;}
		if (steering >= MIN_STEERING_BIAS && steering <= MAX_STEERING_BIAS) {
			if (null != mLastLocation) {
				if (mLastLocation.getSpeed() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	public void registerLocationListener() {

		Log.d(TAG, "registerLocationListener()");
		// Requests updates only when not yet registered and the client is connected; otherwise the
		// flag stays false so onConnected or a later call can retry.
		if (!isLocationRequestRegistered) {

			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.requestLocationUpdates(
						mGoogleApiClient, mLocationRequest, this);
				setLocationRequestRegistered(true);
			}
		} else {
			Log.d(TAG, "Location Listener already register...");
		}
	}

	// Get updated straight drive time
	public long getUpdatedStrightDriveTime(){
		Log.d(TAG, "getUpdatedStrightDriveTime()");
		// Milliseconds when the current straight stretch began, or -1 when the road is not
		// straight.
		return straightDriveStarttime;
	}

	public CDEnums.CFDriveType getCurrentDriveType(){

		Log.d(TAG, "getCurrentDriveType()");
		if(mSpeedAnalyzer != null){
			return mSpeedAnalyzer.getDriveType();
		}else{
			return CDEnums.CFDriveType.UNKNOWN;
		}
	}

	public boolean getSpeedAccelDeclLoggingStatus() {

		Log.d(TAG, "getSpeedAccelDeclLoggingStatus()");
		if(null == mBluetoothService) {
			return false;
		} else {
			return mBluetoothService.isIsSpeedAccLoggingEnable();
		}
	}

	public int getSpeedAccelDeclCount () {

		Log.d(TAG, "getSpeedAccelDeclCount()");
		if(null == mSpeedAnalyzer) {
			return -1;
		} else {
			// -1 with no analyzer, 3 before any run, else 3 + 3 minus the run's count. Example:
			// count 4 gives 2.
			if (mSpeedAnalyzer.getDriveTypeCount() == 0) {
				return MIN_SPEED_ACCEL_DECEL_POINTS;
			} else {
				return (MIN_SPEED_ACCEL_DECEL_POINTS + NO_OF_LOCATION_UPDATES_IN_SAME_DIRECTION) - mSpeedAnalyzer.getDriveTypeCount();
			}
		}

	}
}
