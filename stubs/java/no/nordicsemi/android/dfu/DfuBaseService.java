// Stand-in for the Nordic DFU library's DfuBaseService. It does not talk to the device: it reads the image named by
// the extras (and the init packet, if named), walks the image in blocks on the main looper and reports rising
// percentages, then -5 (disconnecting) and -6 (completed), on the local broadcast BROADCAST_PROGRESS. A missing or
// unreadable file is reported on BROADCAST_ERROR; the local broadcast BROADCAST_ACTION with EXTRA_ACTION 2 aborts (-7).
package no.nordicsemi.android.dfu;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;

public class DfuBaseService extends Service {
    private static final String BROADCAST_PROGRESS = "com.carfit.dfu.broadcast.BROADCAST_PROGRESS";
    private static final String BROADCAST_ERROR = "com.carfit.dfu.broadcast.BROADCAST_ERROR";
    private static final String BROADCAST_ACTION = "com.carfit.dfu.broadcast.BROADCAST_ACTION";
    private static final String EXTRA = "com.carfit.dfu.extra.";
    private static final String EXTRA_DATA = EXTRA + "EXTRA_DATA";
    private static final String EXTRA_ACTION = EXTRA + "EXTRA_ACTION";
    private static final int ACTION_ABORT = 2;
    private static final int PROGRESS_CONNECTING = -1, PROGRESS_STARTING = -2, PROGRESS_DISCONNECTING = -5,
            PROGRESS_COMPLETED = -6, PROGRESS_ABORTED = -7;
    private static final int ERROR_FILE_NOT_FOUND = 4097, ERROR_FILE_INVALID = 4098, ERROR_FILE_IO_EXCEPTION = 4099;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Intent> queue = new ArrayDeque<>();
    private byte[] image;
    private int sent;
    private int block;
    private boolean running;

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (running && intent.getIntExtra(EXTRA_ACTION, 0) == ACTION_ABORT) {
                handler.removeCallbacks(step);
                queue.clear();
                running = false;
                progress(PROGRESS_ABORTED);
                stopSelf();
            }
        }
    };

    /** Sends one block of the image; the next block is posted, so broadcasts can arrive in between. */
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            sent = Math.min(image.length, sent + block);
            progress((int) (sent * 100L / image.length));
            if (sent < image.length) {
                handler.post(this);
                return;
            }
            running = false;
            progress(PROGRESS_DISCONNECTING);
            progress(PROGRESS_COMPLETED);
            next();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter(BROADCAST_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            queue.add(intent);
            if (!running) {
                next();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(step);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Starts the next queued update, or stops the service when none is left. */
    private void next() {
        Intent intent = queue.poll();
        if (intent == null) {
            stopSelf();
            return;
        }
        try {
            image = read(intent, "EXTRA_FILE_PATH", "EXTRA_FILE_URI");
            read(intent, "EXTRA_INIT_FILE_PATH", "EXTRA_INIT_FILE_URI");
        } catch (FileNotFoundException e) {
            error(ERROR_FILE_NOT_FOUND);
            next();
            return;
        } catch (IOException e) {
            error(ERROR_FILE_IO_EXCEPTION);
            next();
            return;
        }
        if (image == null || image.length == 0) {
            error(image == null ? ERROR_FILE_NOT_FOUND : ERROR_FILE_INVALID);
            next();
            return;
        }
        running = true;
        sent = 0;
        block = Math.max(20, (image.length + 9) / 10);
        progress(PROGRESS_CONNECTING);
        progress(PROGRESS_STARTING);
        handler.post(step);
    }

    /** Returns the bytes of the file named by the path (or else URI) extra, or null when neither is given. */
    private static byte[] read(Intent intent, String pathKey, String uriKey) throws IOException {
        String path = intent.getStringExtra(EXTRA + pathKey);
        Uri uri = intent.getParcelableExtra(EXTRA + uriKey);
        if (path == null && uri != null) {
            path = uri.getPath();
        }
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        return Files.readAllBytes(file.toPath());
    }

    private void progress(int value) {
        Intent intent = new Intent(BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_DATA, value);
        intent.putExtra(EXTRA + "EXTRA_PART_CURRENT", 1);
        intent.putExtra(EXTRA + "EXTRA_PARTS_TOTAL", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void error(int code) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_DATA, code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
