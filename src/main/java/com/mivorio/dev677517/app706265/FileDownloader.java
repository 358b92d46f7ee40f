package com.mivorio.dev677517.app706265;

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
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time on the worker thread, and reports
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR by broadcast. CANCEL is acted on in onStartCommand,
 * because the worker may be busy with the download it cancels.
 */
public class FileDownloader extends IntentService {

    /** Uris whose download is cancelled: added on the main thread, taken on the worker thread. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.mivorio.dev677517.app706265.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FROM_URI");
            if (uri != null)
                cancelled.add(uri);
        }
        // CANCEL is still queued for onHandleIntent, behind the downloads it may cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        if (intent.getAction() != null) {
            // Every download queued before this CANCEL has been handled, so a request that none
            // of them took is dropped rather than cancelling a later download of the same uri.
            cancelled.remove(intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FROM_URI"));
            return;
        }
        String fromUri = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev677517.app706265.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev677517.app706265.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent
                .getStringArrayListExtra("com.mivorio.dev677517.app706265.extra.UNACCEPTABLE_MIME_TYPES");

        // A download cancelled while it waited in the queue is not started.
        if (cancelled.remove(fromUri)) {
            broadcastCancelled(fromUri);
            return;
        }
        File file = new File(toPath);
        if (file.exists() && !overwrite) {
            broadcastError(fromUri, "File already exists: " + toPath);
            return;
        }

        Intent downloading = new Intent("com.mivorio.dev677517.app706265.FileDownloader.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", fromUri);
        downloading.putExtra("com.mivorio.dev677517.app706265.extra.TO_PATH", toPath);
        sendBroadcast(downloading);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The MIME type is compared without parameters such as "; charset=utf-8".
            String type = connection.getContentType();
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(fromUri, "Unacceptable content type: " + type);
                return;
            }
            boolean completed = true;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelled.remove(fromUri)) {
                        completed = false;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!completed) {
                file.delete();
                broadcastCancelled(fromUri);
                return;
            }
        } catch (IOException e) {
            file.delete();
            broadcastError(fromUri, e.toString());
            return;
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        Intent downloaded = new Intent("com.mivorio.dev677517.app706265.FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.mivorio.dev677517.app706265.extra.TO_PATH", toPath);
        downloaded.putExtra("com.mivorio.dev677517.app706265.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloaded);
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent("com.mivorio.dev677517.app706265.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", fromUri);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = new Intent("com.mivorio.dev677517.app706265.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev677517.app706265.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev677517.app706265.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
