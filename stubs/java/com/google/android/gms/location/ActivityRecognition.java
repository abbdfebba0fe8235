// Stand-in for Play services' ActivityRecognition: keeps the registered PendingIntents for a host,
// which delivers results itself with pendingIntent.send(context, 0, intentWithResult).
package com.google.android.gms.location;

import android.app.PendingIntent;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Nothing here detects activity. Requests only add or remove the PendingIntent in one static list,
 * and registering again moves it to the end. The result reports status 0 as soon as a callback is
 * set.
 */
public final class ActivityRecognition {
    public static final Api API = new Api();
    public static final Requests ActivityRecognitionApi = new Requests();
    private static final List<PendingIntent> REGISTERED = new CopyOnWriteArrayList<>();

    private ActivityRecognition() {
    }

    /** The PendingIntents registered for activity updates, oldest first. */
    public static List<PendingIntent> registeredPendingIntents() {
        return REGISTERED;
    }

    public static final class Requests {
        private Requests() {
        }

        public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
                                                            PendingIntent callbackIntent) {
            REGISTERED.remove(callbackIntent);
            REGISTERED.add(callbackIntent);
            return callback -> callback.onResult(new Status(0));
        }

        public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            REGISTERED.remove(callbackIntent);
            return callback -> callback.onResult(new Status(0));
        }
    }
}
