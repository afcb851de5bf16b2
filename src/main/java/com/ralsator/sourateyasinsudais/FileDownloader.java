/*
 * Runs HTTP downloads asked for by start intents on one worker thread, one after another in the
 * order they arrive, and reports each stage through local broadcasts. onStartCommand keeps each
 * request in the downloads map under its FROM_URI and hands a Download runnable to the executor. A
 * cancel only sets that entry's cancelled flag, which the worker checks before it starts and
 * before each buffer read. Each Download removes its own entry when it ends, and stops the service
 * with the latest start id once the map is empty.
 */
package com.ralsator.sourateyasinsudais;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, sending the ACCEPT_HEADER and
 * refusing the UNACCEPTABLE_MIME_TYPES. Answers with the local broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each carrying the
 * extras of the start intent (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...). The CANCEL
 * action stops the download of FROM_URI.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.ralsator.sourateyasinsudais.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ralsator.sourateyasinsudais.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ralsator.sourateyasinsudais.extra.";

    // Downloads queued or running, by FROM_URI.
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * A single thread, so a new request waits until every earlier one has finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in run.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept so the worker can stop the service with the latest start id.
        this.lastStartId = startId;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = downloads.get(fromUri);
            if (download != null) {
                // A queued Download then skips the transfer entirely, and a running one leaves its
                // read loop before the next buffer.
                download.cancelled = true;
            } else {
                // Nothing of that uri here any more: the cancel is answered at once.
                broadcast("CANCELLED", intent);
                stopSelfResult(startId);
            }
        } else {
            Download download = new Download(intent);
            downloads.put(fromUri, download);
            executor.execute(download);
        }
        // A service that is killed is not restarted with a null intent, so requests that were
        // still queued are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void broadcast(String name, Intent extras) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can tell which download a broadcast
        // belongs to.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class Download implements Runnable {
        final Intent intent;
        volatile boolean cancelled;

        Download(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
            String error = null;
            if (!cancelled) {
                broadcast("DOWNLOADING", intent);
                try {
                    error = download(fromUri, file);
                } catch (Exception e) {
                    error = e.toString();
                }
            }
            // A cancelled or failed download leaves no partial file behind.
            if (cancelled || error != null) {
                file.delete();
            }
            // Removed before the reply is sent, so a cancel that arrives afterwards finds no entry
            // and is answered at once by onStartCommand.
            downloads.remove(fromUri);
            if (cancelled) {
                broadcast("CANCELLED", intent);
            } else if (error != null) {
                // A copy, so ERROR_MESSAGE is not added to the request intent itself.
                Intent reply = new Intent(intent);
                reply.putExtra(EXTRA + "ERROR_MESSAGE", error);
                broadcast("ERROR", reply);
            } else {
                broadcast("DOWNLOADED", intent);
            }
            if (downloads.isEmpty()) {
                stopSelfResult(lastStartId);
            }
        }

        // Returns the error message, or null once the whole file is written.
        private String download(String fromUri, File file) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any code other than 200, such as 206 or 404, becomes an error text rather
                    // than an exception.
                    return getString(R.string.download_http_error, code, connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the lowercased media type is compared, so "Text/HTML; charset=UTF-8" is
                // checked as "text/html".
                if (type != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    return getString(R.string.download_unacceptable_type, type);
                }
                // -1 when the server sends no length.
                long total = connection.getContentLength();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    long lastReport = 0;
                    int count;
                    // The flag is read before each read, so after a cancel at most the buffer
                    // already read is written before the loop stops.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        // At most two progress reports a second, and one at the end.
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first buffer is always reported.
                        if (now - lastReport >= 500) {
                            lastReport = now;
                            progress(done, total);
                        }
                    }
                    if (!cancelled) {
                        // Sent even when the last report was under 500 ms ago, so receivers see
                        // the final byte count.
                        progress(done, total);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // Also null after a cancel; run checks the cancelled flag before it looks at the
                // error.
                return null;
            } finally {
                connection.disconnect();
            }
        }

        private void progress(long done, long total) {
            Intent reply = new Intent(intent);
            reply.putExtra(EXTRA + "PROGRESS_BYTES", done);
            // An unknown length (-1) is sent as 0.
            reply.putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0));
            broadcast("PROGRESS", reply);
        }
    }
}
