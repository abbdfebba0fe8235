/*
 * Sends queued registration rows from the local database to their handlers one at a time. Intents
 * are handled in turn on the IntentService worker thread. ACTION_DB_ENTRY_ADDED,
 * ACTION_CONNECTIVITY_RESTORED and ACTION_CHECK_PENDING_REGISTRATION each try to start the next
 * row, and ACTION_ENTRY_FINISHED reports the outcome of the row in flight. On success the row is
 * deleted and processing moves on; a network error pauses until another trigger arrives; any other
 * error marks the row, arms a twelve-hour check timer and moves on.
 */
package com.prinolix.watch.api.registration;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RegManagerService extends IntentService {

	private static final String TAG = RegManagerService.class.getSimpleName();

    // Action "DB entry added"
    public static final String ACTION_DB_ENTRY_ADDED = "com.connectedevice.RegManagerService.action.DB_ENTRY_ADDED";

    // Actions to notify results and restored connectivity
    public static final String ACTION_ENTRY_FINISHED = "com.connectedevice.RegManagerService.action.ENTRY_FINISHED";
    public static final String ACTION_CONNECTIVITY_RESTORED = "com.connectedevice.RegManagerService.action.CONNECTIVITY_RESTORED";

    // Actions for periodic and non-periodic events
    public static final String ACTION_PERIODIC_EVENT = "com.connectedevice.RegManagerService.action.PERIODIC_EVENT";
    public static final String ACTION_NON_PERIODIC_EVENT = "com.connectedevice.RegManagerService.action.NON_PERIODIC_EVENT";

    // Action "Retry registration requests from DB"
    public static final String ACTION_CHECK_PENDING_REGISTRATION = "com.connectedevice.RegManagerService.action.CHECK_PENDING_REGISTRATION";

	// Parameters for result notifications
	public static final String EXTRA_ENTRY_ID = "com.connectedevice.RegManagerService.extra.ENTRY_ID";
	public static final String EXTRA_JSON = "com.connectedevice.RegManagerService.extra.JSON";
    public static final String EXTRA_RESULT = "com.connectedevice.RegManagerService.extra.RESULT";
    /**
     * When true on an OK result, rows linked to the finished row are deleted along with it.
     */
    public static final String EXTRA_DELETE_ASSOCIATED_ENTRIES = "com.connectedevice.RegManagerService.extra.DELETE_ASSOCIATED_ENTRIES";

    /**
     * These are the result codes carried in EXTRA_RESULT; handleEntryFinished acts only on these
     * three values.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_NO_NETWORK_ERROR = 1;
    public static final int RESULT_OTHER_ERROR = 2;

    private Context mContext;
    /**
     * Set once a row has been handed to its handler and cleared by handleEntryFinished;
     * processNextEntry does nothing while it is set, so at most one row is in flight. Like the
     * flag below, it is an instance field and lasts only as long as this service instance.
     */
    private boolean mIsProcessingRequest = false;
    /**
     * True from the first failure until the queue is next found empty; it stops each further
     * failure from restarting the timer.
     */
    private boolean mPendingRequestAvailable = false;
    private RegistrationReqSendTimer mRegistrationReqSendTimer = null;

    public RegManagerService() {

        super("RegManagerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The application context is passed to the database helper, each handler and the check
        // timer.
        mContext = getApplicationContext();
    }

	@Override
	protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        Log.d(TAG, String.format("action was %s", action));
        if (ACTION_DB_ENTRY_ADDED.equals(action)) {

            processNextEntry();
        }
        else if (ACTION_ENTRY_FINISHED.equals(action)) {

            // A missing entry ID falls back to 0.
            long id = intent.getLongExtra(EXTRA_ENTRY_ID, 0);
            // A missing result is handled as RESULT_OTHER_ERROR.
            int result = intent.getIntExtra(EXTRA_RESULT, RESULT_OTHER_ERROR);
            // If the flag is missing, associated rows are kept.
            boolean deleteAssociatedEntries = intent.getBooleanExtra(EXTRA_DELETE_ASSOCIATED_ENTRIES, false);
            handleEntryFinished(id, result, deleteAssociatedEntries);
        }
        else if (ACTION_CONNECTIVITY_RESTORED.equals(action)) {

            handleConnectivityRestored();
        }
        else if (ACTION_PERIODIC_EVENT.equals(action)) {

            handlePeriodicEvent();
        }
        else if (ACTION_NON_PERIODIC_EVENT.equals(action)) {

            handleNonPeriodicEvent();
        }
        else if (ACTION_CHECK_PENDING_REGISTRATION.equals(action)) {

            handlePendingRequests();
        }
	}

    private void processNextEntry() {

        if (!mIsProcessingRequest) {

            mIsProcessingRequest = true;

            // Get next DB entry
            RegDBEntry entry = RegDBHelper.getInstance(mContext).getNextEntry();

            Log.d(TAG, "processNextEntry: " + entry);
            // An empty queue clears both flags, which allows a new timer after the next failure,
            // and calls updateAllProcessStatus.
            if (entry == null) {
                mIsProcessingRequest = false;
                mPendingRequestAvailable = false;
                RegDBHelper.getInstance(mContext).updateAllProcessStatus();
                return;
            }

            // Process request
            switch (entry.getType()) {
                case RegDBHelper.TYPE_REG_USER:

                    // Register user
                    UserRegistration userRegistration = new UserRegistration(mContext, entry.getId());
                    userRegistration.register(entry.getJson());
                    break;

                case RegDBHelper.TYPE_REG_PHONE:

                    // Register phone
                    PhoneRegistration phoneRegistration = new PhoneRegistration(mContext, entry.getId());
                    phoneRegistration.register(entry.getJson());
                    break;

                case RegDBHelper.TYPE_PHONE_SAMPLES:

                    // Send phone samples
                    PhoneSamples phoneSamples = new PhoneSamples(mContext, entry.getId());
                    phoneSamples.send(entry.getJson());
                    break;

                case RegDBHelper.TYPE_REG_WATCH:

                    // Register watch
                    WatchRegistration watchRegistration = new WatchRegistration(mContext, entry.getId());
                    watchRegistration.register(entry.getJson());
                    break;

                case RegDBHelper.TYPE_WATCH_SAMPLES:

                    // Send watch samples
                    WatchSamples watchSamples = new WatchSamples(mContext, entry.getId(), entry.getDeviceId());
                    watchSamples.send(entry.getJson());
                    break;
            }
        }
    }


    private void handleEntryFinished(long entryId, int result, boolean deleteAssociatedEntries) {

        Log.d(TAG, "handleEntryFinished(); entryID: " + entryId + " result: " + result);

        // No network error -------------------------------------------------------------------
        if (result == RegManagerService.RESULT_NO_NETWORK_ERROR) {
            Log.d(TAG, "Wait for connectivity");
            // The row stays in the database and nothing new is started; processing resumes when
            // ACTION_CONNECTIVITY_RESTORED or another trigger arrives.
            mIsProcessingRequest = false;
        }
        // Ok ----------------------------------------------------------------------------------
        else if (result == RESULT_OK) {

            // The flag must be cleared before the processNextEntry call below, which would
            // otherwise return at once.
            mIsProcessingRequest = false;

            // Delete the current entry from DB
            RegDBHelper.getInstance(mContext).deleteEntry(entryId);

            // Delete all associated entries
            if (deleteAssociatedEntries)
                RegDBHelper.getInstance(mContext).deleteAllAssociatedEntries(entryId);

            // Go on with next entry
            processNextEntry();
        }
        // Other error ------------------------------------------------------------------------
        else if (result == RegManagerService.RESULT_OTHER_ERROR) {
            Log.d(TAG, "some error received");
            mIsProcessingRequest = false;

            // Update the process status of the failed entry
            RegDBHelper.getInstance(mContext).updateProcessStatus(entryId, 1);

            // Start a timer to check whether meanwhile other registration requests are pending.
            // Only done if no check is already pending
            if (!mPendingRequestAvailable) {
                mPendingRequestAvailable = true;
                // Arming the timer only once keeps repeated failures from pushing the check
                // further out, because startRegistrationReqTimer replaces any running timer.
                startRegistrationReqTimer();
            }

            // Go on with next entry
            processNextEntry();
        }
    }

    private void handleConnectivityRestored() {

        processNextEntry();
    }

    private void handlePeriodicEvent() {
    }

    private void handleNonPeriodicEvent() {
    }

    private void handlePendingRequests() {

        // Trigger processing the next entry from DB
        processNextEntry();
    }

    /**
     * Stops any running timer first, so at most one timer exists per service instance.
     */
    private void startRegistrationReqTimer() {

        Log.d(TAG, "Start looking for pending registration request");
        stopRegistrationReqTimer();
        mRegistrationReqSendTimer = new RegistrationReqSendTimer(mContext);
    }

    private void stopRegistrationReqTimer() {

        Log.d(TAG, "Stop looking for pending registration request");
        // Does nothing when no timer is running.
        if (mRegistrationReqSendTimer != null) {
            mRegistrationReqSendTimer.stopTimer();
            mRegistrationReqSendTimer = null;
        }
    }
}
