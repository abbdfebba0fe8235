package com.prinolix.watch.api.aws;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.regions.Regions;
import com.prinolix.watch.api.OmniscientSingleton;
import com.prinolix.watch.api.aws.model.DriveEvent;
import com.prinolix.watch.api.aws.model.EndOfTripEvent;
import com.prinolix.watch.api.aws.model.StartOfTripEvent;
import com.prinolix.watch.api.aws.model.TripLogInput;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

/**
 * Trip state is static, so only one trip exists at a time. Events are buffered and flushed in
 * batches of 20 and at trip end. Each flush posts to API Gateway and writes a JSON file.
 */
public class TripManager {

    private static final String TAG = "CFSDK:TripManager";

    private static TripManager ourInstance = new TripManager();
    /**
     * This accessor is private and unused by the public API, which is entirely static.
     */
    private static TripManager getInstance() {
        return ourInstance;
    }
    private TripManager() { }


    private static ArrayList<DriveEvent> mDriveEvents = new ArrayList<DriveEvent>();

    private static String mTripIdGuid = null;

    /**
     * The start event counts toward this limit, so the first flush holds the start event plus 19
     * others.
     */
    private static final Integer MAX_SIZE_TRIP_EVENTS_BEFORE_SENDING = 20;


    /**
     * Method for starting a new trip
     *
     * @param context  context
     * @param startOfTrip  the start of trip object
     */
    public static void startTrip(Context context, StartOfTripEvent startOfTrip)
    {
        Log.d(TAG, "Starting new trip!");

        // A fresh list replaces any unsent events from an earlier trip; those events are not sent.
        mDriveEvents = new ArrayList<DriveEvent>();
        mTripIdGuid = startOfTrip.getTripId();
        mDriveEvents.add(startOfTrip);
    }


    /**
     * Method for ending a trip
     *
     * @param context  context
     * @param endOfTrip  the ending of trip object
     */
    public static void endTrip(Context context, EndOfTripEvent endOfTrip)
    {
        Log.d(TAG, "Ending current trip!");

        mDriveEvents.add(endOfTrip);
        sendEvents(context, mTripIdGuid, mDriveEvents);
        // Clearing is safe here because sendEvents works on its own copy of the list.
        mDriveEvents.clear();

        mTripIdGuid = null;
    }


    /**
     * Method for adding an event to the trip. When max amount of events is hit, the events are sent
     *
     * @param context  context
     * @param driveEvent  the drive event object
     */
    public static void addEvent(Context context, DriveEvent driveEvent)
    {
        Log.d(TAG, "Adding an event to the trip!");

        // Only proceed if GUID matches
        if (Objects.equals(driveEvent.getTripId(), mTripIdGuid)) {
            // An event whose trip id differs, or any event with an id after cancelTrip, cancels
            // the trip. The mismatched event itself is dropped.
            mDriveEvents.add(driveEvent);
        } else {
            // Drive ID did not match, cancel the drive
            cancelTrip();
        }


        // This check runs after either branch. Following a cancel the list is empty, so nothing is
        // sent.
        if (mDriveEvents.size() >= MAX_SIZE_TRIP_EVENTS_BEFORE_SENDING) {
            sendEvents(context, mTripIdGuid, mDriveEvents);
            mDriveEvents.clear();
        }
    }


    /**
     * Method for canceling a trip
     */
    public static void cancelTrip()
    {
        // Buffered events are discarded without sending. Until the next startTrip, every addEvent
        // call lands here again.
        Log.d(TAG, "Canceling current trip!");

        // Stop the trip
        mTripIdGuid = null;

        // Clear out array for data rather than sending it
        mDriveEvents.clear();
    }


    /**
     * Builds TripLogInput object and uses generated SDK to send data to AWS
     *
     * @param context app context
     * @param tripIdGuid the GUID string
     * @param driveEvents the array of all events for the drive
     */
    private static void sendEvents(Context context, String tripIdGuid, ArrayList<DriveEvent> driveEvents)
    {
        Log.d(TAG, "Sending events to the server!");

        // The copy is required because callers clear driveEvents right after this returns, while
        // the tasks below read the events later.
        ArrayList<DriveEvent> copiedEvents = new ArrayList<DriveEvent>(driveEvents);

        // Create a credentials provider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                OmniscientSingleton.getAwsIdentityPoolId(), // Identity Pool ID
                Regions.US_EAST_1 // Region
        );

        // Create a client factory
        final ApiClientFactory factory = new ApiClientFactory()
                .credentialsProvider(credentialsProvider)
                .region(OmniscientSingleton.getAwsRegion());


        // Build a client
        final CarfitapivdevClient client = factory.build(CarfitapivdevClient.class);

        // Create a POJO
        final TripLogInput tripLogInput = new TripLogInput();
        // Credentials come from the US_EAST_1 identity pool, while the API client region comes
        // from getAwsRegion. The two can differ.
        tripLogInput.setEvents(copiedEvents);
        tripLogInput.setVin(OmniscientSingleton.getVehicleVin()); // Use vin from setup
        // The version and platform fields below are fixed literals, not read from the device.
        tripLogInput.setIosAppVersionNumber("0.0.1");
        tripLogInput.setIosAppBundleVersionString("0.0.1");
        tripLogInput.setIosAppBundleVersion("0.0.1");
        tripLogInput.setIosPlatform("iPhone 5s");
        tripLogInput.setSoftdeviceVersion("0001");
        tripLogInput.setBootloaderVersion("00_00_0001");
        tripLogInput.setPcbaVersion("0401");
        tripLogInput.setEepromVersion("00_000_001");
        tripLogInput.setFirmwareVersion("00_00_0001");

        // Upload to API Gateway
        new AsyncTask<TripLogInput, Void, String>() {
            @Override
            protected String doInBackground(TripLogInput... params) {
                try {
                    // The single argument is the tripLogInput passed to execute. Both tasks share
                    // it, and both only read it.
                    final TripLogInput tli = params[0];

                    // Invoke
                    client.tripLogPost(tli);

                    return null;
                } catch (final Exception e) {
                    // A failure is reported as its message string, and null means success. The
                    // batch is only logged, never retried.
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    Log.d(TAG, "Successfully uploaded the trip report to AWS Gateway API.");
                }
                else {
                    Log.d(TAG, "There was an error uploading the trip report to AWS Gateway API: " + result);
                }
            }
        }.execute(tripLogInput);



        // Write to file system
        new AsyncTask<TripLogInput, Void, String>() {
            @Override
            protected String doInBackground(TripLogInput... params) {
                try {
                    final TripLogInput tli = params[0];
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    String tliJsonString = gson.toJson(tli);

                    // Create directory object
                    File directory = new File(OmniscientSingleton.getLogDirectoryLocation());

                    // Mkdirs if directory doesn't exist
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }

                    // Calendar to get date
                    Calendar calendar = Calendar.getInstance();
                    // Month, day and year, then an underscore, then hour, minute and second
                    // followed by milliseconds padded to four digits (123 ms gives "0123").
                    SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy_HHmmssSSSS");
                    String datetime = sdf.format(calendar.getTime()); // Current date

                    String filename = "TRIPLOG_" + datetime + ".json";
                    // Create file under directory under name
                    File file = new File(directory, filename);

                    // Open a file writer object
                    Log.d(TAG, "Writing TripLog json to file system: " + file.getPath());
                    // Append mode: two flushes within the same millisecond get the same name, and
                    // the second JSON document lands in the same file.
                    FileWriter fWriter = new FileWriter(file,true);
                    try {
                        // Append json to file
                        fWriter.append(tliJsonString);
                        fWriter.flush();
                    } finally {
                        fWriter.close();
                    }


                    return null;
                } catch (final Exception e) {
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    Log.d(TAG, "Successfully stored the trip report file.");
                }
                else {
                    Log.d(TAG, "There was an error storing the trip report file: " + result);
                }
            }
        }.execute(tripLogInput);

    }


}
