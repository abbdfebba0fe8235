// Stand-in for Play services' ActivityRecognitionResult, carried as a Serializable Intent extra.
package com.google.android.gms.location;

import android.content.Intent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {
    /** The extra a host puts this result under: intent.putExtra(EXTRA, result). */
    public static final String EXTRA = "com.google.android.gms.location.ActivityRecognitionResult";
    private final ArrayList<DetectedActivity> activities;
    private final long time, elapsedRealtimeMillis;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time,
                                     long elapsedRealtimeMillis) {
        activities = new ArrayList<>(probableActivities);
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA) instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
    }

    /** The activity with the highest confidence; the first one on a tie. */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = null;
        for (DetectedActivity a : activities) {
            if (best == null || a.getConfidence() > best.getConfidence()) best = a;
        }
        return best;
    }

    public List<DetectedActivity> getProbableActivities() {
        return activities;
    }
}
