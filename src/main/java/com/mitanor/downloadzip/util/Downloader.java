/*
 * Runs one resumable transfer whose state lives in paused and worker, both written only under the
 * object's monitor. start() spawns a worker only from the paused state, and pause() and release()
 * set paused. The worker checks isCurrent under the same lock before each write and calls stop()
 * at its end, so only the transfer that is still current reports completion or an error.
 * Extraction follows completion on that same worker thread. Instances come from DownloaderBuilder.
 */
package com.mitanor.downloadzip.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mitanor.downloadzip.listener.DownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads url into savePath/fileName on a background thread, going on from the part file's
 * length with a Range request after a pause, and with autoExtract unpacks the zip into the app's
 * external files folder. Every callback reaches the listener on the main thread.
 */
public class Downloader {
    private final Context context;
    private final String savePath;
    private final long fileSize;
    private final String fileName;
    private final DownloadCallback listener;
    private final boolean autoExtract;
    private final String url;
    /**
     * Every listener call is posted here, so callbacks run on the main looper in the order the
     * worker posted them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Starts true so the first start() passes its check; volatile lets isPaused read it without
     * the lock.
     */
    private volatile boolean paused = true;
    /**
     * Once set, start() refuses for good; release leaves any part file on disk.
     */
    private boolean released;
    /**
     * The thread of the latest start(); a thread that is no longer this one stops writing.
     */
    private Thread worker;

    private Downloader(DownloaderBuilder builder) {
        context = builder.context;
        savePath = builder.savePath;
        fileSize = builder.fileSize;
        fileName = builder.fileName;
        listener = builder.listener;
        autoExtract = builder.autoExtract;
        url = builder.url;
    }

    /**
     * True before start(), after pause(), after an error and once the download is done.
     */
    public boolean isPaused() {
        return paused;
    }

    public synchronized void start() {
        // A second start() while a worker runs is ignored, so one file never has two writers.
        if (released || !paused) {
            return;
        }
        paused = false;
        worker = new Thread(this::download);
        worker.start();
    }

    /**
     * Stops the transfer and keeps the part file, so the next start() goes on from it.
     */
    public synchronized void pause() {
        paused = true;
    }

    public synchronized void release() {
        released = true;
        paused = true;
    }

    private synchronized boolean isCurrent(Thread thread) {
        return !paused && worker == thread;
    }

    /**
     * Marks the end of the given thread's transfer; false when a pause or a later start() took over.
     */
    private synchronized boolean stop(Thread thread) {
        if (!isCurrent(thread)) {
            return false;
        }
        paused = true;
        return true;
    }

    private void download() {
        Thread current = Thread.currentThread();
        File file = new File(savePath, fileName);
        HttpURLConnection connection = null;
        try {
            // This is the resume point. File.length is 0 for a missing file, so a fresh download
            // sends no Range header, while a 4096-byte part file sends bytes=4096-.
            long done = file.length();
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // A 200 means the server ignored Range and is sending the whole file. Counting
                // restarts, and the stream below opens without append, which truncates the part
                // file.
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("Download failed, server answered " + code);
            }
            long length = connection.getContentLengthLong();
            // With the part at 4096 and Content-Length 6000 (the remaining bytes of a 206), total
            // is 10096. With no length header (-1), the builder's fileSize is used.
            final long total = length < 0 ? fileSize : done + length;
            handler.post(() -> listener.onDownloadConnecting(total));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, done > 0)) {
                byte[] buffer = new byte[8192];
                int count;
                int percent = -1;
                while ((count = in.read(buffer)) != -1) {
                    // pause() takes the same lock, so once it returns no more bytes reach the
                    // file. A worker blocked in read notices only after that read ends.
                    synchronized (this) {
                        if (!isCurrent(current)) {
                            return;
                        }
                        out.write(buffer, 0, count);
                    }
                    done += count;
                    // Math.max keeps a zero total from dividing by zero. 5048 of 10096 gives 50,
                    // and a post happens only when the whole percent changes.
                    final int progress = (int) (done * 100 / Math.max(total, 1));
                    if (progress != percent) {
                        percent = progress;
                        handler.post(() -> listener.onDownloadProgress(progress));
                    }
                }
            }
            // A pause that lands after the last byte wins: stop returns false, and no completion
            // or extraction follows.
            if (stop(current)) {
                handler.post(() -> listener.onDownloadComplete());
                if (autoExtract) {
                    extract(file);
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
            // A worker that was paused or replaced reports nothing, so only the current transfer's
            // failure reaches the listener.
            if (stop(current)) {
                handler.post(() -> listener.onDownloadError(e.getMessage()));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Unpacks every entry into the app's external files folder, then deletes the zip.
     */
    private void extract(File file) {
        // Runs on the worker thread, after paused is already true again.
        handler.post(() -> listener.onExtractStart());
        File directory = context.getExternalFilesDir(null);
        try (ZipFile zip = new ZipFile(file)) {
            int index = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                File target = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    }
                }
                index++;
                // With 4 entries, progress steps 25, 50, 75, 100; the body runs only when size()
                // is at least 1, so the division is defined.
                final int progress = index * 100 / zip.size();
                handler.post(() -> listener.onExtractProgress(entry.getName(), progress));
            }
            handler.post(() -> listener.onExtractComplete());
        } catch (final IOException e) {
            e.printStackTrace();
            handler.post(() -> listener.onExtractFailed(e));
        } finally {
            // The zip is deleted on success and on failure alike, so a later start() downloads
            // from byte 0.
            file.delete();
        }
    }

    /**
     * Each setter stores its value as given, and build checks nothing, so unset fields stay null,
     * 0 or false.
     */
    public static class DownloaderBuilder {
        private Context context;
        private String savePath;
        private long fileSize;
        private String fileName;
        private DownloadCallback listener;
        private boolean autoExtract;
        private String url;

        public DownloaderBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public DownloaderBuilder setSavePath(String savePath) {
            this.savePath = savePath;
            return this;
        }

        public DownloaderBuilder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public DownloaderBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public DownloaderBuilder setListener(DownloadCallback listener) {
            this.listener = listener;
            return this;
        }

        public DownloaderBuilder setAutoExtract(boolean autoExtract) {
            this.autoExtract = autoExtract;
            return this;
        }

        public DownloaderBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Downloader build() {
            return new Downloader(this);
        }
    }
}
