package com.prinolix.watch.api.user_activity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The activity data of a measurement, including the timestamp, the steps,
 * the time of low active status, the time of medium active status and 
 * the time of high active status.
 */
public class CDUserActivityData implements Parcelable {

	//keep Id
	private long mId;
	
	//the time of the measurement in seconds
	private int mTimestampSecondsSinceEpoch;

	//the total number of steps that has been done from previous measurement
	private int mSteps;
	
	//the accumulated duration of seconds of low active status from the previous measurement
	private int mSecRest;

	//the accumulated duration of seconds of medium active status from the previous measurement
	private int mSecMediumActivty;

	//the accumulated duration of seconds of high active status from the previous measurement
	private int mSecHighActivity;
	
	//Where does source come from phone/watch
	private int mMeasurementSource;
	
	//watch address
	private String mWatchAddress;
	
	//extended info
	private int mExtendedInfo;
	
	/**
	 * Source codes used by mMeasurementSource; getMeasurementSource documents only these two
	 * values.
	 */
	public static final int MEASUREMENT_SOURCE_WATCH = 1;
	public static final int MEASUREMENT_SOURCE_PHONE = 2;
	
	/**
	 * Values for mExtendedInfo; zero is not one of them.
	 */
	public static final int EXTENDED_INFO_NA                 = 1;
	public static final int EXTENDED_INFO_LIFESTYLE_STARTED  = 2;
	public static final int EXTENDED_INFO_LIFESTYLE_STOPPED  = 3;
	
	/**
	 * Constructor for CDUserActivityData
	 * 
	 * @param steps
	 *            The amount of performed steps since last measurement.
	 * @param timestampSecondsSinceEpoch
	 *            the time when this measurement was taken.
	 * @param secRest
	 *            The accumulated duration of seconds of low active status from
	 *            the previous measurement
	 * @param secMediumActivity
	 *            The accumulated duration of seconds of medium active status
	 *            from the previous measurement
	 * @param secHighActivity
	 *            The accumulated duration of seconds of high active status from
	 *            the previous measurement
	 * @param measurementSource
	 *            Where do data come from?
	 * @param watchAddress
	 *            The address of the watch
	 * @param extendedInfo
	 *            Extended information about this measurement
	 */
	public CDUserActivityData(int steps, int timestampSecondsSinceEpoch,
			int secRest, int secMediumActivity, int secHighActivity,
			int measurementSource, String watchAddress, int extendedInfo) {
		
		// This constructor takes steps before the timestamp and always sets the id to 0; the
		// constructor with an id takes the timestamp before steps.
		mId = 0;
		mTimestampSecondsSinceEpoch = timestampSecondsSinceEpoch;
		mSteps = steps;
		mSecRest = secRest;
		mSecMediumActivty = secMediumActivity;
		mSecHighActivity = secHighActivity;
		mMeasurementSource = measurementSource;
		mWatchAddress = watchAddress;
		mExtendedInfo = extendedInfo;
	}

	/**
	 * Constructor with ID
	 */
	public CDUserActivityData(long Id, int timestampSecondsSinceEpoch,
			int steps, int secRest, int secMediumActivity, int secHighActivity,
			int measuremetnSource, String watchAddress, int extendedInfo) {

		// Parameter order differs from the other constructor: here it is id, timestamp, then
		// steps, so passing both ints in the wrong order gives no compiler error.
		mId = Id;
		mTimestampSecondsSinceEpoch = timestampSecondsSinceEpoch;
		mSteps = steps;
		mSecRest = secRest;
		mSecMediumActivty = secMediumActivity;
		mSecHighActivity = secHighActivity;
		mMeasurementSource = measuremetnSource;
		mWatchAddress = watchAddress;
		mExtendedInfo = extendedInfo;
	}

	// Parcelling part
	public CDUserActivityData(Parcel in) {
		// All fields written by writeToParcel are restored here.
		readFromParcel(in);
	}

	/**
	 * The Parcelable contract needs this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<CDUserActivityData> CREATOR = new Parcelable.Creator<CDUserActivityData>() {
		public CDUserActivityData createFromParcel(Parcel in) {
			return new CDUserActivityData(in);
		}

		public CDUserActivityData[] newArray(int size) {
			return new CDUserActivityData[size];
		}

	};

	@Override
	public int describeContents() {

		// No file descriptors are written into the parcel, so no content flags are returned.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The write order must match readFromParcel field by field, because a Parcel is read back
		// in sequence; moving one field shifts every value after it.
		dest.writeLong(mId);
		dest.writeInt(mTimestampSecondsSinceEpoch);
		dest.writeInt(mSteps);
		dest.writeInt(mSecRest);
		dest.writeInt(mSecMediumActivty);
		dest.writeInt(mSecHighActivity);
		dest.writeInt(mMeasurementSource);
		dest.writeString(mWatchAddress);
		dest.writeInt(mExtendedInfo);
	}

	private void readFromParcel(Parcel in) {

		// Reads in exactly the order writeToParcel writes.
		mId = in.readLong();
		mTimestampSecondsSinceEpoch = in.readInt();
		mSteps = in.readInt();
		mSecRest = in.readInt();
		mSecMediumActivty = in.readInt();
		mSecHighActivity = in.readInt();
		mMeasurementSource = in.readInt();
		mWatchAddress = in.readString();
		mExtendedInfo = in.readInt();
	}

	public long getId() {

		return mId;
	}
	
	/**
	 * get the time of the measurement
	 * 
	 * @return the measurement time in seconds
	 */
	public int getTimestamp() {
		return mTimestampSecondsSinceEpoch;
	}
	
	/**
	 * set the time of the measurement
	 */
	public void setTimestamp(int timestamp) {
		mTimestampSecondsSinceEpoch = timestamp;
	}	
	
	/**
	 * add the given number of seconds to the time of the measurement
	 */
	public void addTime(int time) {
		// Plain int addition with no range check; a negative value moves the timestamp back.
		mTimestampSecondsSinceEpoch += time;
	}	

	public int getSteps() {
		return mSteps;
	}
	
	/**
	 * increase the measured steps by a given number
	 * 
	 * @param steps	A number of steps that should be added to previously stored number of steps; must be a positive value.
	 */
	public void addSteps(int steps) {
		// No check is made that the value is positive; a negative value lowers the stored count.
		mSteps += steps;
	}
	
	/**
	 * set the measured steps
	 * 
	 * @param steps	A number of steps 
	 */
	public void setSteps(int steps) {
		mSteps = steps;
	}
	
	public int getSecRest() {
		return mSecRest;
	}

	/**
	 * increase the measured length of time of low active status by a given number of seconds
	 * 
	 * @param secRest	The length of a measured period of time into the bucket of summed seconds. 
	 * Must be positive and smaller or equal to the maximum number of seconds per day.
	 */
	public void addSecRest(int secRest) {
		
		// The stated range is not enforced here; the sum is not capped at one day.
		mSecRest += secRest;
	}
	
	/**
	 * Sets the duration of seconds of low active around this activity measurement.
	 * 
	 * @param secRest	A number of seconds that should be considered as low active from the last measurement
	 */
	public void setSecRest(int secRest) {
		
		mSecRest = secRest;
	}
	
	public int getSecMediumActivity() {
		return mSecMediumActivty;
	}

	/**
	 * increase the measured length of time of medium active status by a given number of seconds
	 * 
	 * @param secMediumActivity	The length of a measured period of time into the bucket of summed seconds. 
	 * Must be positive and smaller or equal to the maximum number of seconds per day.
	 */
	public void addSecMediumActivity(int secMediumActivity) {
		
		mSecMediumActivty += secMediumActivity;
	}
	
	/**
	 * Sets the duration of seconds of medium active around this activity measurement.
	 * 
	 * @param secMediumActivity	A number of seconds that should be considered as medium active from the last measurement
	 */
	public void setSecMediumActivity(int secMediumActivity) {
		
		mSecMediumActivty = secMediumActivity;
	}
	
	public int getSecHighActivity() {
		return mSecHighActivity;
	}

	/**
	 * increase the measured length of time of high active status by a given number of seconds
	 * 
	 * @param secHighActivity	The length of a measured period of time into the bucket of summed seconds. 
	 * Must be positive and smaller or equal to the maximum number of seconds per day.
	 */
	public void addSecHighActivity(int secHighActivity) {
		
		mSecHighActivity  += secHighActivity;
	}
	
	/**
	 * Sets the duration of seconds of high active around this activity measurement.
	 * 
	 * @param secHighActivity	A number of seconds that should be considered as high active from the last measurement
	 */
	public void setSecHighActivity(int secHighActivity) {
		
		mSecHighActivity = secHighActivity;
	}
		
	/**
	 * Gets the data source of this activity data. 
	 * 
	 * @return MEASUREMENT_SOURCE_WATCH when the watch did the measurement, otherwise MEASUREMENT_SOURCE_PHONE
	 */
	public int getMeasurementSource() {
		return mMeasurementSource;
	}
	
	public String getWatchAddress() {
		return mWatchAddress;
	}

	public void setWatchAddress(String address) {
		mWatchAddress = address;
	}
	
	public int getExtendedInfo() {
		return mExtendedInfo;
	}

	public void setExtendedInfo(int extendedInfo) {
		mExtendedInfo = extendedInfo;
	}
	
	@Override
	public String toString() {
		return "CDUserActivityData [mId=" + mId + ", mTimestampSecondsSinceEpoch=" + mTimestampSecondsSinceEpoch
				+ ", mSteps=" + mSteps + ", mSecRest=" + mSecRest
				+ ", mSecMediumActivty=" + mSecMediumActivty
				+ ", mSecHighActivity=" + mSecHighActivity
				+ ", mMeasurementSource=" + mMeasurementSource
				+ ", mWatchAddress=" + mWatchAddress 
				+ ", mExtendedInfo=" + mExtendedInfo
				+ "]";
	}	
}
