package com.ralrivo.khoirumah;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Answers DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). ACCEPT_HEADER is sent as Accept, a
 * response type in UNACCEPTABLE_MIME_TYPES is an error, and a failed download leaves no file.
 */
public class FileDownloader extends AudioCacheWorker {

    private static final long PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send(answer(request, "DOWNLOADED"));
            return;
        }
        send(answer(request, "DOWNLOADING"));

        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable type " + type);
            }

            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        sendProgress(request, done, total);
                    }
                }
            }
            if (stopped) {
                part.delete();
                send(answer(request, "CANCELLED"));
                return;
            }
            sendProgress(request, done, total);
            if (!part.renameTo(target)) throw new IOException("Unable to write " + target);
            send(answer(request, "DOWNLOADED"));
        } catch (IOException e) {
            part.delete();
            send(answer(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        send(answer(request, "PROGRESS")
                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }
}
