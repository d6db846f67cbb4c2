/*
 * IntentService that downloads files on its single worker thread, in the order requests arrive.
 * onStartCommand runs on the main thread for every intent before the worker sees it: it records
 * each request's URI in queued and marks cancels in cancelled. onHandleIntent then moves the URI
 * into current, and download() checks cancelled before connecting and after every buffer. Once a
 * response passes its checks, a download reports DOWNLOADING and then a final CANCELLED,
 * DOWNLOADED or ERROR event. Data is written to a .part file, which is renamed to the target only
 * after a complete, uncancelled read.
 */
package com.obratix.sirinebulanramadhan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step as a
 * FileDownloader broadcast. A CANCEL intent stops the running or a queued download of its URI.
 */
public class FileDownloader extends IntentService {

    /**
     * Action for an intent that cancels the download of its FROM_URI instead of starting one.
     */
    static final String CANCEL = "com.obratix.sirinebulanramadhan.FileDownloader.action.CANCEL";

    /**
     * The URIs of the downloads waiting in the queue, one entry per request
     */
    private final List<String> queued = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The URIs whose running or queued download is to stop
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The URI being downloaded now
     */
    private volatile String current;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String from = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // A cancel counts only if its URI is running or waiting. A cancel for an unknown URI
            // is dropped, so it cannot stop a later request for the same URI.
            if (from != null && (from.equals(current) || queued.contains(from)))
                cancelled.add(from);
        } else {
            // Every non-cancel intent is recorded, so a URI requested twice appears twice, and
            // remove() in onHandleIntent drops one entry per run.
            queued.add(from);
        }
        // Every intent, cancels included, goes on to the worker queue; IntentService stops itself
        // once that queue drains.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction()))
            return;//already handled in onStartCommand
        String from = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI");
        String to = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.TO_PATH");
        boolean autoPlay = intent.getBooleanExtra("com.obratix.sirinebulanramadhan.extra.AUTOPLAY", false);
        // current is set before the URI leaves queued, so a cancel arriving between the two steps
        // still finds the URI in one of them.
        current = from;
        queued.remove(from);
        try {
            download(intent, from, to, autoPlay);
        } finally {
            current = null;
            // Clears the cancel mark after the run. A cancel for a URI queued twice therefore
            // stops only the first copy, and the second copy downloads normally.
            cancelled.remove(from);
        }
    }

    private void download(Intent intent, String from, String to, boolean autoPlay) {
        // A cancel received while the request was waiting ends it here, without any network
        // access.
        if (cancelled.contains(from)) {
            broadcast("CANCELLED", from, to, null, autoPlay);
            return;
        }
        File target = new File(to);
        // Without OVERWRITE, an existing target counts as already downloaded and is reported that
        // way without a request.
        if (!intent.getBooleanExtra("com.obratix.sirinebulanramadhan.extra.OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", from, to, null, autoPlay);
            return;
        }
        // Writing to a sibling .part file keeps a partial body from ever appearing at the target
        // path.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200–299 is an error, and its reason is built from the code and
            // message; for example, 404 gives "404 Not Found".
            if (code / 100 != 2) {
                error(from, to, code + " " + connection.getResponseMessage(), autoPlay);
                return;
            }
            String type = connection.getContentType();
            // Keeps only the lower-cased media type, so "Text/HTML; charset=UTF-8" becomes
            // "text/html"; a missing header becomes an empty string.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.obratix.sirinebulanramadhan.extra.UNACCEPTABLE_MIME_TYPES");
            // Entries must be bare lower-case types to match. The check runs before the body is
            // read, so a rejected response writes no file.
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcast("ERROR", from, to,
                    getString(R.string.download_unacceptable_type, from, type), autoPlay);
                return;
            }
            broadcast("DOWNLOADING", from, to, null, autoPlay);
            // Creates any missing parent folders; a failure here shows up as an IOException from
            // FileOutputStream.
            File dir = part.getParentFile();
            if (dir != null)
                dir.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs after every read of up to 8192 bytes, so a cancel stops the
                    // transfer within one buffer; a read blocked on the network still has to
                    // return first.
                    if (cancelled.contains(from))
                        break;
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel that arrived after the last read still counts, even though the whole body
            // was written.
            if (cancelled.contains(from)) {
                broadcast("CANCELLED", from, to, null, autoPlay);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", from, to, null, autoPlay);
            } else {
                // A failed rename is reported with the target path as the reason.
                error(from, to, to, autoPlay);
            }
        } catch (IOException | RuntimeException e) {
            // Network, file and runtime failures all become an ERROR whose reason is the
            // exception's toString(); the finally block removes the .part file either way.
            error(from, to, e.toString(), autoPlay);
        } finally {
            part.delete();//a partial file never stays
            if (connection != null)
                connection.disconnect();
        }
    }

    private void error(String from, String to, String reason, boolean autoPlay) {
        // Wraps the reason in the download_failed text, together with the source URI.
        broadcast("ERROR", from, to, getString(R.string.download_failed, from, reason), autoPlay);
    }

    /**
     * Sends a FileDownloader broadcast
     * @param event DOWNLOADING, DOWNLOADED, CANCELLED or ERROR
     * @param message the error message, or null
     */
    private void broadcast(String event, String from, String to, String message, boolean autoPlay) {
        // The event name is appended to the action, so receivers register for a name such as
        // ...broadcast.DOWNLOADED. Every broadcast echoes FROM_URI, TO_PATH and AUTOPLAY so the
        // receiver can match it to its request.
        Intent intent = new Intent("com.obratix.sirinebulanramadhan.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", from);
        intent.putExtra("com.obratix.sirinebulanramadhan.extra.TO_PATH", to);
        intent.putExtra("com.obratix.sirinebulanramadhan.extra.AUTOPLAY", autoPlay);
        if (message != null)
            intent.putExtra("com.obratix.sirinebulanramadhan.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
