/*
 * Holds a single location sample with latitude, longitude, accuracy, speed and bearing, and also
 * acts as a container that builds a fixed, ordered track of such samples when created through the
 * public no-arg constructor. That constructor runs addLocationData, which creates each track point
 * through the private field-by-field constructor and appends it to cfLocationList; callers then
 * read the track through getCfLocationList. Each track point is itself a CFLocation whose own list
 * stays empty, while the container's five value fields keep Java's default 0.0. The list field's
 * initializer must run before addLocationData, which Java guarantees because field initializers
 * run ahead of every constructor body.
 */
package com.prinolix.watch.api.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * All fields are plain and mutable with no range checks, so setters accept NaN or out-of-range
 * coordinates. Equality is Object identity because no equals or hashCode is defined, so two points
 * with identical values still count as distinct entries.
 */
public class CFLocation {

	/**
	 * In the built-in track, latitude stays between 48.7896929 and 48.8112166 and longitude
	 * between -122.5800482 and -122.5625004, so any consumer of the list only sees points inside
	 * that small box.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Across the track this is 3.9 or 4.0 for most points, 5.0 to 8.0 for a handful, and 20.049
	 * for exactly one.
	 */
	private double accuracy;
	/**
	 * In the track, speed runs from 0.0 up to 57.310402. Every point with speed 0.0 also has
	 * bearing 0.0f, but bearing 0.0f also occurs while moving, for example at speed 24.136581, so
	 * bearing alone cannot mark a stop.
	 */
	private double speed;
	/**
	 * Kept as float while the other four values are double, so the getter and setter need no
	 * conversion. Track values lie from 0.0f to 359.0f.
	 */
	private float bearing;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAccuracy() {
		return accuracy;
	}

	/**
	 * The parameter is a float that Java widens into the double field. The stored value carries
	 * float precision, so 3.9f becomes 3.9000000953674316, and a caller holding a double must cast
	 * it explicitly.
	 */
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public double getSpeed() {
		return speed;
	}

	/**
	 * Same widening as setAccuracy. The private constructor instead takes a double speed, so track
	 * points keep the full double literal.
	 */
	public void setSpeed(float speed) {
		this.speed = speed;
	}

	/**
	 * Returned as stored, with no widening, unlike the double getters above.
	 */
	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	/**
	 * Used only by addLocationData to build track points. It must not call addLocationData itself,
	 * because every call creates 250 more instances through this constructor, so doing so would
	 * recurse until the stack overflows.
	 */
	private CFLocation(double lat, double lng, double accu, double speed,
			float bearing) {
		// Arguments map positionally to latitude, longitude, accuracy, speed and bearing. Only the
		// speed and bearing parameters share field names, which is why just those two assignments
		// need the this qualifier.
		latitude = lat;
		longitude = lng;
		accuracy = accu;
		this.speed = speed;
		this.bearing = bearing;
	}

	/**
	 * The initializer runs before the body of either constructor, so the list is non-null when
	 * addLocationData adds to it. Track points get their own empty list from it too, because the
	 * private constructor never fills it.
	 */
	private List<CFLocation> cfLocationList = new ArrayList<CFLocation>();

	/**
	 * Leaves latitude, longitude, accuracy, speed and bearing at 0.0. Only the list is populated,
	 * so callers should read points from getCfLocationList and not from this instance's getters.
	 */
	public CFLocation() {
		// This call relies on cfLocationList already existing. If the initializer were removed,
		// the first add would throw a NullPointerException.
		addLocationData();
	}

	/**
	 * Returns the field itself, not a copy, so a caller that adds, removes or reorders entries
	 * changes the track seen by every later reader of this instance. Each new CFLocation()
	 * allocates its own 250 points, each with its own ArrayList.
	 */
	public List<CFLocation> getCfLocationList() {
		return cfLocationList;
	}

	// Fills the list with a fixed recorded track of sample locations.
	private void addLocationData() {
		// On construction the list is already empty, so this has no effect then. Any repeated call
		// replaces the track instead of appending a second copy.
		cfLocationList.clear();
		// Insertion order is list order, so this point is index 0. The track starts here at
		// 48.7949170, -122.5783655 and ends near the same spot at 48.7949566, -122.5783516.
		cfLocationList.add(new CFLocation(48.7949170, -122.5783655, 3.9, 2.4830034, 32.0f));
		cfLocationList.add(new CFLocation(48.7949273, -122.5783436, 3.9, 3.086977, 21.0f));
		cfLocationList.add(new CFLocation(48.7949573, -122.5783396, 3.9, 3.3777792, 353.0f));
		cfLocationList.add(new CFLocation(48.7949736, -122.5783454, 3.9, 0.894776, 340.0f));
		// Two stationary points with speed 0.0 whose coordinates still differ slightly, by
		// 0.0000001 in latitude and 0.0000013 in longitude. Stopped samples are therefore not
		// exact repeats of each other.
		cfLocationList.add(new CFLocation(48.7949669, -122.5783568, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949668, -122.5783555, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949656, -122.5783406, 4.0, 1.5434885, 211.0f));
		cfLocationList.add(new CFLocation(48.7949551, -122.5783094, 3.9, 3.0198689, 97.0f));
		cfLocationList.add(new CFLocation(48.7949569, -122.5782675, 4.0, 3.198824, 86.0f));
		cfLocationList.add(new CFLocation(48.7949989, -122.5782291, 3.9, 3.4001486, 49.0f));
		cfLocationList.add(new CFLocation(48.7950457, -122.5781932, 3.9, 7.8069205, 22.0f));
		// Over this northbound run, latitude rises at every step while bearing stays near 0, for
		// example from 48.7951375 to 48.7952792, a step of 0.0001417. Bearings 359.0f and 2.0f sit
		// on either side of the 0/360 wrap even though they point almost the same way.
		cfLocationList.add(new CFLocation(48.7951375, -122.5781824, 3.9, 11.475502, 359.0f));
		cfLocationList.add(new CFLocation(48.7952792, -122.5781665, 4.0, 18.25343, 2.0f));
		cfLocationList.add(new CFLocation(48.7954521, -122.5781603, 4.0, 21.787794, 1.0f));
		cfLocationList.add(new CFLocation(48.7956506, -122.5781551, 3.9, 24.136581, 0.0f));
		cfLocationList.add(new CFLocation(48.7958576, -122.5781430, 4.0, 26.261675, 1.0f));
		cfLocationList.add(new CFLocation(48.7960890, -122.5781532, 3.9, 29.572346, 0.0f));
		cfLocationList.add(new CFLocation(48.7963236, -122.5781544, 4.0, 28.453876, 0.0f));
		cfLocationList.add(new CFLocation(48.7965512, -122.5781454, 3.9, 26.932756, 0.0f));
		cfLocationList.add(new CFLocation(48.7967471, -122.5781406, 4.0, 23.510239, 3.0f));
		cfLocationList.add(new CFLocation(48.7969210, -122.5780610, 3.9, 19.573225, 31.0f));
		cfLocationList.add(new CFLocation(48.7969687, -122.5778430, 3.9, 18.857405, 79.0f));
		// With bearing 90.0f, longitude rises from -122.5775797 to -122.5772770, a step of
		// 0.0003027, while latitude moves only 0.0000064. This shows that bearing follows the
		// direction the coordinates move.
		cfLocationList.add(new CFLocation(48.7969633, -122.5775797, 3.9, 21.675947, 90.0f));
		cfLocationList.add(new CFLocation(48.7969697, -122.5772770, 3.9, 24.740557, 90.0f));
		cfLocationList.add(new CFLocation(48.7969626, -122.5769667, 3.9, 25.3669, 92.0f));
		cfLocationList.add(new CFLocation(48.7969670, -122.5766751, 3.9, 23.890518, 88.0f));
		cfLocationList.add(new CFLocation(48.7969814, -122.5764219, 3.9, 19.371899, 79.0f));
		cfLocationList.add(new CFLocation(48.7970798, -122.5762723, 3.9, 17.403393, 36.0f));
		cfLocationList.add(new CFLocation(48.7972338, -122.5762403, 3.9, 21.22856, 5.0f));
		cfLocationList.add(new CFLocation(48.7974399, -122.5762318, 4.0, 25.926134, 1.0f));
		cfLocationList.add(new CFLocation(48.7976930, -122.5762303, 3.9, 31.317158, 0.0f));
		cfLocationList.add(new CFLocation(48.7979643, -122.5762339, 3.9, 34.24755, 359.0f));
		cfLocationList.add(new CFLocation(48.7982648, -122.5762322, 4.0, 36.61871, 0.0f));
		cfLocationList.add(new CFLocation(48.7985709, -122.5762207, 4.0, 38.43063, 0.0f));
		cfLocationList.add(new CFLocation(48.7988868, -122.5762354, 4.0, 39.05697, 0.0f));
		cfLocationList.add(new CFLocation(48.7992024, -122.5762281, 4.0, 39.325405, 0.0f));
		cfLocationList.add(new CFLocation(48.7995311, -122.5762160, 3.9, 39.414883, 359.0f));
		cfLocationList.add(new CFLocation(48.7998416, -122.5762322, 4.0, 38.139824, 358.0f));
		cfLocationList.add(new CFLocation(48.8001439, -122.5762272, 3.9, 34.6502, 0.0f));
		cfLocationList.add(new CFLocation(48.8003985, -122.5761952, 3.9, 30.578968, 3.0f));
		cfLocationList.add(new CFLocation(48.8006056, -122.5760942, 3.9, 30.288166, 22.0f));
		cfLocationList.add(new CFLocation(48.8008211, -122.5758716, 3.9, 33.509357, 34.0f));
		cfLocationList.add(new CFLocation(48.8010584, -122.5756267, 3.9, 36.77529, 34.0f));
		cfLocationList.add(new CFLocation(48.8013182, -122.5753647, 3.9, 38.609585, 34.0f));
		cfLocationList.add(new CFLocation(48.8015981, -122.5750836, 3.9, 40.28729, 34.0f));
		cfLocationList.add(new CFLocation(48.8018573, -122.5748155, 3.9, 41.31628, 32.0f));
		cfLocationList.add(new CFLocation(48.8021535, -122.5745339, 3.9, 42.524227, 32.0f));
		cfLocationList.add(new CFLocation(48.8024430, -122.5742629, 3.9, 42.255795, 32.0f));
		cfLocationList.add(new CFLocation(48.8027342, -122.5739853, 4.0, 42.032104, 31.0f));
		cfLocationList.add(new CFLocation(48.8030256, -122.5737434, 4.0, 42.12158, 30.0f));
		cfLocationList.add(new CFLocation(48.8033202, -122.5734885, 4.0, 41.69656, 29.0f));
		cfLocationList.add(new CFLocation(48.8036336, -122.5732297, 3.9, 43.955868, 30.0f));
		cfLocationList.add(new CFLocation(48.8039410, -122.5729758, 4.0, 43.68744, 28.0f));
		cfLocationList.add(new CFLocation(48.8042117, -122.5727094, 5.0, 41.830776, 31.0f));
		cfLocationList.add(new CFLocation(48.8044828, -122.5724364, 5.0, 40.62283, 33.0f));
		cfLocationList.add(new CFLocation(48.8047599, -122.5721499, 4.0, 40.108334, 34.0f));
		cfLocationList.add(new CFLocation(48.8050237, -122.5718707, 4.0, 40.578087, 33.0f));
		cfLocationList.add(new CFLocation(48.8052901, -122.5715969, 3.9, 40.130703, 34.0f));
		cfLocationList.add(new CFLocation(48.8055607, -122.5713166, 3.9, 40.309658, 34.0f));
		cfLocationList.add(new CFLocation(48.8058314, -122.5710467, 3.9, 40.466244, 33.0f));
		cfLocationList.add(new CFLocation(48.8061042, -122.5707680, 4.0, 41.137325, 34.0f));
		cfLocationList.add(new CFLocation(48.8063793, -122.5704906, 3.9, 41.092587, 34.0f));
		cfLocationList.add(new CFLocation(48.8066546, -122.5701998, 4.0, 41.249172, 34.0f));
		cfLocationList.add(new CFLocation(48.8069250, -122.5699278, 3.9, 41.047848, 34.0f));
		cfLocationList.add(new CFLocation(48.8071957, -122.5696491, 3.9, 40.91363, 34.0f));
		cfLocationList.add(new CFLocation(48.8074533, -122.5693798, 3.9, 39.012234, 34.0f));
		cfLocationList.add(new CFLocation(48.8076970, -122.5691138, 3.9, 34.58309, 36.0f));
		cfLocationList.add(new CFLocation(48.8078994, -122.5688570, 4.0, 31.563221, 45.0f));
		// Bearing swings 45, then 78, then 90 over three points as the movement turns from
		// diagonal to purely longitudinal.
		cfLocationList.add(new CFLocation(48.8079512, -122.5685174, 4.0, 29.952625, 78.0f));
		cfLocationList.add(new CFLocation(48.8079609, -122.5681182, 3.9, 33.710682, 90.0f));
		cfLocationList.add(new CFLocation(48.8079455, -122.5676775, 3.9, 36.8424, 91.0f));
		cfLocationList.add(new CFLocation(48.8079354, -122.5672177, 3.9, 38.274044, 91.0f));
		cfLocationList.add(new CFLocation(48.8079291, -122.5667373, 4.0, 39.079338, 91.0f));
		cfLocationList.add(new CFLocation(48.8079174, -122.5662677, 3.9, 39.52673, 91.0f));
		cfLocationList.add(new CFLocation(48.8079065, -122.5657779, 3.9, 39.012234, 91.0f));
		cfLocationList.add(new CFLocation(48.8078993, -122.5653467, 4.0, 35.656822, 91.0f));
		cfLocationList.add(new CFLocation(48.8079085, -122.5649700, 3.9, 28.923634, 84.0f));
		cfLocationList.add(new CFLocation(48.8080148, -122.5647010, 3.9, 25.344528, 49.0f));
		cfLocationList.add(new CFLocation(48.8082218, -122.5645678, 4.0, 28.163074, 19.0f));
		cfLocationList.add(new CFLocation(48.8084664, -122.5644692, 3.9, 33.86727, 15.0f));
		cfLocationList.add(new CFLocation(48.8087528, -122.5643471, 3.9, 38.878014, 14.0f));
		cfLocationList.add(new CFLocation(48.8090659, -122.5642195, 3.9, 41.495235, 14.0f));
		cfLocationList.add(new CFLocation(48.8093962, -122.5640873, 3.9, 42.971615, 14.0f));
		cfLocationList.add(new CFLocation(48.8097311, -122.5639501, 3.9, 44.02298, 14.0f));
		cfLocationList.add(new CFLocation(48.8100770, -122.5638023, 3.9, 43.91113, 14.0f));
		cfLocationList.add(new CFLocation(48.8104078, -122.5636629, 3.9, 42.79266, 14.0f));
		cfLocationList.add(new CFLocation(48.8107108, -122.5635467, 3.9, 36.46212, 14.0f));
		cfLocationList.add(new CFLocation(48.8109265, -122.5634605, 3.9, 26.015612, 14.0f));
		cfLocationList.add(new CFLocation(48.8110764, -122.5633996, 4.0, 18.186321, 16.0f));
		cfLocationList.add(new CFLocation(48.8111895, -122.5632840, 3.9, 16.35203, 45.0f));
		cfLocationList.add(new CFLocation(48.8112147, -122.5631105, 3.9, 14.070352, 85.0f));
		// Speed falls from 14.070352 to 4.719943 over four points as the track slows into a turn,
		// and the coordinate steps shrink with it.
		cfLocationList.add(new CFLocation(48.8112166, -122.5629700, 3.9, 11.92289, 100.0f));
		cfLocationList.add(new CFLocation(48.8112035, -122.5628711, 3.9, 7.0239916, 97.0f));
		cfLocationList.add(new CFLocation(48.8111868, -122.5628188, 4.0, 4.719943, 120.0f));
		// Bearing climbs from 156 toward 180 and latitude now decreases, from 48.8111015 to
		// 48.8109432, so the run heads back the way it came.
		cfLocationList.add(new CFLocation(48.8111015, -122.5627425, 3.9, 12.437386, 156.0f));
		cfLocationList.add(new CFLocation(48.8109432, -122.5627090, 3.9, 19.34953, 176.0f));
		cfLocationList.add(new CFLocation(48.8107350, -122.5627113, 3.9, 26.08272, 179.0f));
		cfLocationList.add(new CFLocation(48.8104902, -122.5627046, 3.9, 30.310535, 180.0f));
		cfLocationList.add(new CFLocation(48.8102165, -122.5627037, 3.9, 34.739677, 179.0f));
		cfLocationList.add(new CFLocation(48.8099163, -122.5626958, 3.9, 37.647697, 179.0f));
		cfLocationList.add(new CFLocation(48.8096088, -122.5626889, 4.0, 36.61871, 179.0f));
		cfLocationList.add(new CFLocation(48.8092956, -122.5626809, 3.9, 38.721428, 179.0f));
		cfLocationList.add(new CFLocation(48.8089688, -122.5626616, 3.9, 41.137325, 179.0f));
		cfLocationList.add(new CFLocation(48.8086331, -122.5626540, 3.9, 43.70981, 179.0f));
		cfLocationList.add(new CFLocation(48.8082686, -122.5626519, 3.9, 44.80591, 179.0f));
		cfLocationList.add(new CFLocation(48.8078987, -122.5626519, 3.9, 46.1257, 179.0f));
		cfLocationList.add(new CFLocation(48.8075259, -122.5626368, 3.9, 46.684937, 178.0f));
		cfLocationList.add(new CFLocation(48.8071484, -122.5626294, 3.9, 47.266537, 178.0f));
		cfLocationList.add(new CFLocation(48.8067616, -122.5626156, 3.9, 48.161316, 178.0f));
		cfLocationList.add(new CFLocation(48.8063662, -122.5625996, 3.9, 49.570587, 178.0f));
		cfLocationList.add(new CFLocation(48.8059411, -122.5625942, 3.9, 51.404877, 178.0f));
		cfLocationList.add(new CFLocation(48.8055248, -122.5625796, 4.0, 52.32202, 178.0f));
		cfLocationList.add(new CFLocation(48.8050943, -122.5625574, 3.9, 52.053593, 179.0f));
		cfLocationList.add(new CFLocation(48.8046937, -122.5625439, 3.9, 48.18369, 178.0f));
		cfLocationList.add(new CFLocation(48.8043563, -122.5625331, 4.0, 39.683315, 178.0f));
		cfLocationList.add(new CFLocation(48.8040767, -122.5625338, 3.9, 34.851524, 179.0f));
		cfLocationList.add(new CFLocation(48.8037784, -122.5625313, 4.0, 36.46212, 180.0f));
		cfLocationList.add(new CFLocation(48.8034593, -122.5625211, 4.0, 40.153072, 178.0f));
		cfLocationList.add(new CFLocation(48.8031035, -122.5625080, 4.0, 42.971615, 180.0f));
		cfLocationList.add(new CFLocation(48.8027358, -122.5625101, 4.0, 45.566467, 180.0f));
		cfLocationList.add(new CFLocation(48.8023487, -122.5625004, 3.9, 47.065216, 180.0f));
		cfLocationList.add(new CFLocation(48.8019705, -122.5625111, 3.9, 48.250793, 180.0f));
		cfLocationList.add(new CFLocation(48.8015727, -122.5625244, 3.9, 49.16794, 180.0f));
		cfLocationList.add(new CFLocation(48.8011675, -122.5625303, 3.9, 50.442993, 180.0f));
		cfLocationList.add(new CFLocation(48.8007397, -122.5625392, 3.9, 52.612827, 180.0f));
		cfLocationList.add(new CFLocation(48.8003169, -122.5625368, 3.9, 54.26816, 180.0f));
		cfLocationList.add(new CFLocation(48.7998685, -122.5625480, 3.9, 55.36426, 180.0f));
		cfLocationList.add(new CFLocation(48.7994236, -122.5625620, 3.9, 56.012978, 180.0f));
		cfLocationList.add(new CFLocation(48.7989638, -122.5625664, 3.9, 56.885384, 180.0f));
		cfLocationList.add(new CFLocation(48.7985132, -122.5625635, 3.9, 57.310402, 180.0f));
		cfLocationList.add(new CFLocation(48.7980528, -122.5625607, 3.9, 56.661686, 180.0f));
		cfLocationList.add(new CFLocation(48.7976013, -122.5625579, 3.9, 56.035343, 180.0f));
		cfLocationList.add(new CFLocation(48.7971454, -122.5625646, 3.9, 56.10245, 180.0f));
		cfLocationList.add(new CFLocation(48.7966876, -122.5625775, 4.0, 57.19855, 180.0f));
		cfLocationList.add(new CFLocation(48.7962262, -122.5625843, 3.9, 56.728798, 180.0f));
		// As speed drops from 56.728798 to 49.704803, the latitude step shrinks from 0.0004614 to
		// 0.0004141. Step size between neighbours tracks the recorded speed.
		cfLocationList.add(new CFLocation(48.7958121, -122.5625820, 4.0, 49.704803, 179.0f));
		cfLocationList.add(new CFLocation(48.7954659, -122.5625784, 4.0, 41.69656, 180.0f));
		cfLocationList.add(new CFLocation(48.7951726, -122.5625777, 3.9, 36.283165, 180.0f));
		cfLocationList.add(new CFLocation(48.7948821, -122.5625790, 4.0, 35.947624, 179.0f));
		cfLocationList.add(new CFLocation(48.7946012, -122.5626000, 3.9, 36.283165, 180.0f));
		cfLocationList.add(new CFLocation(48.7943010, -122.5626009, 3.9, 36.931877, 180.0f));
		cfLocationList.add(new CFLocation(48.7940043, -122.5626024, 3.9, 38.34115, 180.0f));
		cfLocationList.add(new CFLocation(48.7936820, -122.5626030, 3.9, 40.935997, 180.0f));
		cfLocationList.add(new CFLocation(48.7933499, -122.5626000, 3.9, 42.166317, 179.0f));
		cfLocationList.add(new CFLocation(48.7930081, -122.5626093, 4.0, 41.830776, 180.0f));
		cfLocationList.add(new CFLocation(48.7926779, -122.5626306, 3.9, 42.747925, 180.0f));
		cfLocationList.add(new CFLocation(48.7923281, -122.5626231, 4.0, 42.971615, 179.0f));
		cfLocationList.add(new CFLocation(48.7919853, -122.5626082, 3.9, 42.859768, 179.0f));
		cfLocationList.add(new CFLocation(48.7916337, -122.5626034, 4.0, 43.262417, 179.0f));
		cfLocationList.add(new CFLocation(48.7912931, -122.5626008, 3.9, 41.584713, 179.0f));
		cfLocationList.add(new CFLocation(48.7909681, -122.5625893, 3.9, 38.34115, 178.0f));
		// Bearing turns from 178 down to 144 over these points while both latitude and longitude
		// change, giving a diagonal leg.
		cfLocationList.add(new CFLocation(48.7906994, -122.5625198, 4.0, 34.62783, 168.0f));
		cfLocationList.add(new CFLocation(48.7904602, -122.5623556, 3.9, 33.57647, 152.0f));
		cfLocationList.add(new CFLocation(48.7902513, -122.5621437, 3.9, 31.361898, 145.0f));
		cfLocationList.add(new CFLocation(48.7900783, -122.5619651, 3.9, 24.852402, 144.0f));
		cfLocationList.add(new CFLocation(48.7899500, -122.5618383, 3.9, 18.5666, 144.0f));
		cfLocationList.add(new CFLocation(48.7898489, -122.5617277, 4.0, 14.584848, 145.0f));
		cfLocationList.add(new CFLocation(48.7897758, -122.5617033, 3.9, 9.663581, 176.0f));
		cfLocationList.add(new CFLocation(48.7897190, -122.5617788, 3.9, 10.334662, 222.0f));
		cfLocationList.add(new CFLocation(48.7897038, -122.5619018, 3.9, 11.207069, 261.0f));
		// With bearing near 270, longitude now decreases, from -122.5620965 to -122.5623163, a
		// step of -0.0002198, while latitude barely changes.
		cfLocationList.add(new CFLocation(48.7897020, -122.5620965, 3.9, 16.35203, 272.0f));
		cfLocationList.add(new CFLocation(48.7897011, -122.5623163, 3.9, 18.275799, 268.0f));
		cfLocationList.add(new CFLocation(48.7897009, -122.5625187, 4.0, 16.083597, 268.0f));
		cfLocationList.add(new CFLocation(48.7896957, -122.5626355, 4.0, 8.97013, 263.0f));
		cfLocationList.add(new CFLocation(48.7896929, -122.5627182, 4.0, 10.155707, 268.0f));
		cfLocationList.add(new CFLocation(48.7896958, -122.5629573, 3.9, 21.854904, 271.0f));
		cfLocationList.add(new CFLocation(48.7897120, -122.5633304, 3.9, 31.138205, 272.0f));
		cfLocationList.add(new CFLocation(48.7897170, -122.5637798, 3.9, 38.2293, 270.0f));
		cfLocationList.add(new CFLocation(48.7897131, -122.5643000, 4.0, 43.754543, 270.0f));
		cfLocationList.add(new CFLocation(48.7897062, -122.5648662, 4.0, 47.60208, 270.0f));
		cfLocationList.add(new CFLocation(48.7897062, -122.5654733, 4.0, 50.286407, 270.0f));
		cfLocationList.add(new CFLocation(48.7897089, -122.5660806, 3.9, 49.973236, 270.0f));
		cfLocationList.add(new CFLocation(48.7897207, -122.5666775, 3.9, 49.391632, 270.0f));
		cfLocationList.add(new CFLocation(48.7897186, -122.5672751, 4.0, 50.01798, 269.0f));
		cfLocationList.add(new CFLocation(48.7897154, -122.5678982, 4.0, 50.957493, 269.0f));
		cfLocationList.add(new CFLocation(48.7897106, -122.5685240, 4.0, 51.650944, 269.0f));
		cfLocationList.add(new CFLocation(48.7897133, -122.5691679, 4.0, 52.791782, 270.0f));
		cfLocationList.add(new CFLocation(48.7897104, -122.5698107, 4.0, 53.127323, 270.0f));
		cfLocationList.add(new CFLocation(48.7897105, -122.5704606, 3.9, 53.19443, 270.0f));
		cfLocationList.add(new CFLocation(48.7897114, -122.5711009, 3.9, 53.127323, 270.0f));
		cfLocationList.add(new CFLocation(48.7897160, -122.5717524, 4.0, 53.686558, 270.0f));
		cfLocationList.add(new CFLocation(48.7897225, -122.5724009, 4.0, 54.0221, 270.0f));
		cfLocationList.add(new CFLocation(48.7897404, -122.5730589, 4.0, 53.731297, 271.0f));
		cfLocationList.add(new CFLocation(48.7897570, -122.5737058, 4.0, 53.2168, 272.0f));
		cfLocationList.add(new CFLocation(48.7897932, -122.5743694, 4.0, 53.485233, 273.0f));
		cfLocationList.add(new CFLocation(48.7898075, -122.5750485, 4.0, 53.41812, 274.0f));
		cfLocationList.add(new CFLocation(48.7898496, -122.5756939, 3.9, 53.127323, 274.0f));
		cfLocationList.add(new CFLocation(48.7898835, -122.5763399, 3.9, 52.970737, 274.0f));
		cfLocationList.add(new CFLocation(48.7899239, -122.5769955, 3.9, 52.724674, 274.0f));
		cfLocationList.add(new CFLocation(48.7899736, -122.5776237, 3.9, 52.635197, 274.0f));
		cfLocationList.add(new CFLocation(48.7900159, -122.5782599, 3.9, 52.18781, 274.0f));
		cfLocationList.add(new CFLocation(48.7900542, -122.5788614, 3.9, 50.01798, 275.0f));
		// Over these four points accuracy goes 5.0, 8.0, 8.0, 6.0 while speed falls from 42.390015
		// to 14.562479. These are the largest accuracy values in the track apart from one
		// stationary sample.
		cfLocationList.add(new CFLocation(48.7900936, -122.5793819, 5.0, 42.390015, 276.0f));
		cfLocationList.add(new CFLocation(48.7901179, -122.5798056, 8.0, 35.858147, 274.0f));
		cfLocationList.add(new CFLocation(48.7901503, -122.5800482, 8.0, 23.331284, 276.0f));
		// Bearing jumps 276, then 351, then 35, crossing the 0/360 wrap. Plain subtraction gives
		// 75 and then -316, whereas the actual turn across those steps is 75 and then 44 degrees
		// taken modulo 360.
		cfLocationList.add(new CFLocation(48.7902951, -122.5800213, 6.0, 14.562479, 351.0f));
		cfLocationList.add(new CFLocation(48.7903900, -122.5799650, 4.0, 15.5243635, 35.0f));
		cfLocationList.add(new CFLocation(48.7905019, -122.5798253, 5.0, 17.313915, 32.0f));
		cfLocationList.add(new CFLocation(48.7907434, -122.5797019, 4.0, 28.610462, 18.0f));
		cfLocationList.add(new CFLocation(48.7909944, -122.5795859, 4.0, 30.757923, 17.0f));
		cfLocationList.add(new CFLocation(48.7912371, -122.5794622, 4.0, 31.20531, 17.0f));
		cfLocationList.add(new CFLocation(48.7914951, -122.5793658, 5.0, 32.010612, 14.0f));
		cfLocationList.add(new CFLocation(48.7917639, -122.5792292, 5.0, 34.381767, 16.0f));
		cfLocationList.add(new CFLocation(48.7920091, -122.5791312, 6.0, 31.988241, 14.0f));
		cfLocationList.add(new CFLocation(48.7922533, -122.5790261, 5.0, 32.614582, 15.0f));
		cfLocationList.add(new CFLocation(48.7924809, -122.5789447, 5.0, 31.898764, 11.0f));
		cfLocationList.add(new CFLocation(48.7927279, -122.5788733, 5.0, 30.95925, 9.0f));
		cfLocationList.add(new CFLocation(48.7929699, -122.5788164, 4.0, 28.990742, 7.0f));
		cfLocationList.add(new CFLocation(48.7931872, -122.5787621, 4.0, 25.187944, 11.0f));
		cfLocationList.add(new CFLocation(48.7933353, -122.5786190, 3.9, 21.027235, 39.0f));
		cfLocationList.add(new CFLocation(48.7934055, -122.5784307, 3.9, 18.141582, 70.0f));
		cfLocationList.add(new CFLocation(48.7934683, -122.5782616, 4.0, 15.121715, 51.0f));
		cfLocationList.add(new CFLocation(48.7935842, -122.5781763, 4.0, 16.486246, 19.0f));
		cfLocationList.add(new CFLocation(48.7937139, -122.5781656, 4.0, 17.51524, 0.0f));
		cfLocationList.add(new CFLocation(48.7938598, -122.5781729, 4.0, 18.96925, 359.0f));
		cfLocationList.add(new CFLocation(48.7940299, -122.5781769, 4.0, 20.535109, 359.0f));
		cfLocationList.add(new CFLocation(48.7942068, -122.5781698, 4.0, 22.503616, 1.0f));
		cfLocationList.add(new CFLocation(48.7943965, -122.5781682, 4.0, 22.99574, 0.0f));
		cfLocationList.add(new CFLocation(48.7945826, -122.5781601, 4.0, 22.01149, 0.0f));
		cfLocationList.add(new CFLocation(48.7947554, -122.5781525, 4.0, 21.362776, 1.0f));
		cfLocationList.add(new CFLocation(48.7948864, -122.5781507, 3.9, 17.917889, 1.0f));
		cfLocationList.add(new CFLocation(48.7950162, -122.5781556, 3.9, 13.220315, 354.0f));
		cfLocationList.add(new CFLocation(48.7950707, -122.5782118, 4.0, 8.366156, 334.0f));
		cfLocationList.add(new CFLocation(48.7950272, -122.5782885, 4.0, 6.8002973, 221.0f));
		cfLocationList.add(new CFLocation(48.7949698, -122.5783259, 3.9, 5.994999, 207.0f));
		cfLocationList.add(new CFLocation(48.7949590, -122.5783566, 3.9, 1.8342907, 208.0f));
		// A stationary stretch begins here: 15 consecutive points with speed 0.0, then one slow
		// point, then seven more at 0.0. The coordinates jitter only in the sixth and seventh
		// decimal places.
		cfLocationList.add(new CFLocation(48.7949498, -122.5783616, 3.9, 0.000, 0.0f));
		// Same latitude and longitude as the point before. Only accuracy differs, 20.049 instead
		// of 3.9, and this is the single largest accuracy value in the track.
		cfLocationList.add(new CFLocation(48.7949498, -122.5783616, 20.049, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949360, -122.5783699, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949351, -122.5783705, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949323, -122.5783745, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949295, -122.5783791, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949288, -122.5783792, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949285, -122.5783786, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949284, -122.5783783, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949283, -122.5783781, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949283, -122.5783780, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949283, -122.5783781, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949283, -122.5783782, 3.9, 0.000, 0.0f));
		// These two points are identical in every field, yet the list keeps both as separate
		// elements because ArrayList allows duplicates and each one is a new instance.
		cfLocationList.add(new CFLocation(48.7949282, -122.5783782, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949282, -122.5783782, 3.9, 0.000, 0.0f));
		// The only nonzero speed inside the stationary stretch, 0.38027978, and the only point
		// there with a bearing other than 0.0f.
		cfLocationList.add(new CFLocation(48.7949289, -122.5783791, 3.9, 0.38027978, 208.0f));
		cfLocationList.add(new CFLocation(48.7949280, -122.5783859, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949273, -122.5783838, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949266, -122.5783749, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949290, -122.5783767, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949304, -122.5783757, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949314, -122.5783695, 3.9, 0.000, 0.0f));
		cfLocationList.add(new CFLocation(48.7949413, -122.5783634, 3.9, 0.000, 0.0f));
		// The last of the 250 points, at index 249. It is the first to move again after the stop,
		// at speed 2.125093 and bearing 24.0f, ending the list just north of where it began.
		cfLocationList.add(new CFLocation(48.7949566, -122.5783516, 3.9, 2.125093, 24.0f));

	}

}
