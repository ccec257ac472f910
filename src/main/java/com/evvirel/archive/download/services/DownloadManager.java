package com.evvirel.archive.download.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evvirel.archive.download.error.DownloadException;
import com.evvirel.archive.download.error.FileAlreadyExistException;
import com.evvirel.archive.download.error.NoMemoryException;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * The service's task engine. Downloads of the issue zip and the media zip are keyed by URL and
 * each runs on a thread of its own; the unzip and caching steps that follow run as
 * LocalAsyncTasks. Every public method is called on the main thread by the service, and a
 * download thread posts its end back to the main thread, so the task maps are only touched there.
 * Broadcasts on Dependence.INTENT_BROADCAST_RECEIVER: type 0 (process_progress, whole percent),
 * 1 (download complete) and 9 (error_info).
 */
public class DownloadManager {

    private static final String TAG = "MyLog_DownloadManager";

    // The same media URL as DownloadButtonFunctions builds, so its pause, continue and delete
    // commands find the task.
    private static final String MEDIA_URL = "https://api.issues.example/v2/media.api.php?code=@HASH&type=mmzip2";

    private Context mContext;
    private Handler mHandler;
    private boolean running = false;

    /**
     * Downloads not yet complete (running, paused, or stopped by an error) by URL.
     */
    private HashMap<String, DownloadTask> mDownloads = new HashMap<>();

    /**
     * Unzip and caching tasks by hash + "/" + type.
     */
    private HashMap<String, LocalAsyncTask> mLocalTasks = new HashMap<>();

    public DownloadManager(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Marks the manager as started. Downloads start as soon as they are added, so a command that
     * reaches the service before this one is not held back.
     */
    public void startManage() {
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean hasTask(String url) {
        return mDownloads.containsKey(url);
    }

    public void addTask(String url, String hash, String pubId, boolean isMedia) {
        if (mDownloads.containsKey(url))
            return;
        DownloadTask task = new DownloadTask(url, hash, pubId, isMedia);
        mDownloads.put(url, task);
        // The partial file exists from now on, so IssueInfo.checkStatus and getMediaStatus see
        // the download as started even before the server answers.
        task.createTempFile();
        task.start();
    }

    /**
     * Stops the transfer and keeps the partial file for continueTask.
     */
    public void pauseTask(String url) {
        DownloadTask task = mDownloads.get(url);
        if (task != null)
            task.stop();
    }

    /**
     * Resumes from the length of the partial file. A URL the manager does not know (the service
     * was created again since) is taken up from its hash: the issue zip always, the media zip only
     * when its partial file shows that its download had started.
     */
    public void continueTask(String url) {
        DownloadTask task = mDownloads.get(url);
        if (task == null) {
            String hash = TextUtils.extractHashFromUrl(url);
            IssueInfo issue = PublicationAPI.getInstance().getIssueById(hash);
            if (issue == null)
                return;
            boolean isMedia = url.equals(MEDIA_URL.replace("@HASH", hash));
            task = new DownloadTask(url, hash, issue.publication, isMedia);
            if (isMedia && !task.tempFile.exists())
                return;
            mDownloads.put(url, task);
            task.createTempFile();
        }
        task.start();
    }

    /**
     * Stops and forgets the download, removes its partial file, and cancels the issue's unzip
     * and caching, so that nothing makes a deleted issue ready again.
     */
    public void deleteTask(String url) {
        DownloadTask task = mDownloads.remove(url);
        String hash;
        if (task != null) {
            task.deleted = true;
            task.stop();
            task.tempFile.delete();
            hash = task.hash;
        } else {
            hash = TextUtils.extractHashFromUrl(url);
        }
        for (String type : new String[]{"unzip_pdf", "unzip_media", "caching"}) {
            LocalAsyncTask localTask = mLocalTasks.remove(hash + "/" + type);
            if (localTask != null) {
                Log.d(TAG, "cancel " + localTask.name);
                localTask.cancel(true);
            }
        }
    }

    /**
     * Sends the last progress of every known download again, for a receiver registered anew.
     */
    public void reBroadcastAddAllTask() {
        for (DownloadTask task : mDownloads.values()) {
            sendProgress(task.hash, task.progress);
        }
    }

    public void addNewUnzipTask(String hash, String pubId, boolean isMedia) {
        startLocalTask(hash, new UnzipTask(mContext, hash, pubId, isMedia));
    }

    /**
     * After the issue zip is unpacked the pages are cached, and the media zip is downloaded at the
     * same time (unless its folder is already there). ArchiveReceiver ignores download and unzip
     * progress while an issue is caching, and ServiceHelper makes the issue ready once both parts
     * are in place.
     */
    public void finishUnzip(String hash, String pubId, String unzipType) {
        // An unzip that deleteTask cancelled after it had ended still reports; its issue is
        // deleted, so nothing follows.
        if (mLocalTasks.remove(hash + "/" + unzipType) == null)
            return;
        if (unzipType.equals("unzip_pdf")) {
            addNewCachingTask(hash, pubId);
            String mediaUrl = MEDIA_URL.replace("@HASH", hash);
            if (!hasTask(mediaUrl) && !new File(Dependence.BASE_DIR + pubId + "/" + hash + "/media/").exists())
                addTask(mediaUrl, hash, pubId, true);
        }
    }

    public void addNewCachingTask(String hash, String pubId) {
        startLocalTask(hash, new CachingRenderTask(mContext, hash, pubId));
    }

    public void finishCaching(String hash) {
        mLocalTasks.remove(hash + "/caching");
    }

    /**
     * Stops every download (keeping the partial files) and cancels the local tasks.
     */
    public void close() {
        for (DownloadTask task : mDownloads.values()) {
            task.stop();
        }
        for (LocalAsyncTask localTask : mLocalTasks.values()) {
            localTask.cancel(true);
        }
        mLocalTasks.clear();
        running = false;
    }

    /**
     * A task of the same kind that is still running for the issue is kept, and the new one
     * dropped.
     */
    private void startLocalTask(String hash, LocalAsyncTask task) {
        String key = hash + "/" + task.type;
        LocalAsyncTask old = mLocalTasks.get(key);
        if (old != null && old.getStatus() != AsyncTask.Status.FINISHED) {
            Log.d(TAG, task.name + " is already running");
            return;
        }
        mLocalTasks.put(key, task);
        Log.d(TAG, "start " + task.name);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onDownloadComplete(DownloadTask task) {
        // A task deleted meanwhile is no longer in the map and is not taken further.
        if (mDownloads.get(task.url) != task)
            return;
        mDownloads.remove(task.url);
        Log.d(TAG, "download complete " + task.url);
        Intent intent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
        intent.putExtra("type", 1);
        intent.putExtra("task_hash", task.hash);
        mContext.sendBroadcast(intent);
        addNewUnzipTask(task.hash, task.pubId, task.isMedia);
    }

    /**
     * The task stays known, stopped, with its partial file, so continueTask can resume it.
     */
    private void onDownloadError(DownloadTask task, Exception e) {
        if (mDownloads.get(task.url) != task)
            return;
        Log.d(TAG, "download error " + task.url + ": " + e.toString());
        Intent intent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
        intent.putExtra("type", 9);
        intent.putExtra("task_hash", task.hash);
        // A DownloadException message is read by ArchiveReceiver: "Download incomplete:" makes it
        // pause and continue the issue.
        intent.putExtra("error_info", e instanceof DownloadException ? e.getMessage() : e.toString());
        mContext.sendBroadcast(intent);
    }

    private void sendProgress(String hash, int progress) {
        Intent intent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
        intent.putExtra("type", 0);
        intent.putExtra("process_progress", Integer.toString(progress));
        intent.putExtra("task_hash", hash);
        mContext.sendBroadcast(intent);
    }

    /**
     * One download: <hash>.zip or <hash>_media.zip in BASE_DIR/<pub>/<hash>/, written as
     * <name>.smartreader until it is whole.
     */
    private class DownloadTask {
        final String url;
        final String hash;
        final String pubId;
        final boolean isMedia;
        final File zipFile;
        final File tempFile;

        volatile int progress = 0;
        volatile boolean deleted = false;

        private Transfer transfer;
        private Thread thread;

        DownloadTask(String url, String hash, String pubId, boolean isMedia) {
            this.url = url;
            this.hash = hash;
            this.pubId = pubId;
            this.isMedia = isMedia;
            this.zipFile = new File(Dependence.BASE_DIR + pubId + "/" + hash + "/" + hash + (isMedia ? "_media.zip" : ".zip"));
            this.tempFile = new File(zipFile.getPath() + ".smartreader");
        }

        void createTempFile() {
            if (zipFile.exists())
                return;
            try {
                tempFile.getParentFile().mkdirs();
                tempFile.createNewFile();
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
        }

        /**
         * Does nothing while a transfer runs. A new transfer first waits for the previous thread
         * to end, so a pause followed at once by a continue never has two writers on the file.
         */
        void start() {
            if (transfer != null && transfer.active)
                return;
            transfer = new Transfer(this, thread);
            thread = new Thread(transfer, "download " + hash);
            thread.start();
        }

        void stop() {
            if (transfer != null)
                transfer.active = false;
        }
    }

    private class Transfer implements Runnable {
        private final DownloadTask task;
        private final Thread previous;
        volatile boolean active = true;

        Transfer(DownloadTask task, Thread previous) {
            this.task = task;
            this.previous = previous;
        }

        @Override
        public void run() {
            if (previous != null) {
                try {
                    previous.join();
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Paused again while waiting.
            if (!active)
                return;
            boolean complete = false;
            Exception error = null;
            try {
                complete = download();
            } catch (FileAlreadyExistException e) {
                // The whole zip is already there, so only the steps after the download are left.
                complete = true;
            } catch (Exception e) {
                error = e;
            }
            boolean reported = active;
            active = false;
            if (task.deleted) {
                task.tempFile.delete();
            }
            // A paused or deleted transfer ends silently.
            if (!reported)
                return;
            final Exception failure = error;
            final boolean done = complete;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (done)
                        onDownloadComplete(task);
                    else if (failure != null)
                        onDownloadError(task, failure);
                }
            });
        }

        /**
         * Returns true when the file is whole and renamed, false when the transfer was stopped
         * before the end of the body.
         */
        private boolean download() throws Exception {
            if (task.zipFile.exists())
                throw new FileAlreadyExistException(task.zipFile.getPath());
            long downloaded = task.tempFile.length();
            HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (downloaded > 0)
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
            try {
                int code = connection.getResponseCode();
                // A server that ignores the range sends the whole file, which is then written anew.
                if (code == HttpURLConnection.HTTP_OK)
                    downloaded = 0;
                else if (code != HttpURLConnection.HTTP_PARTIAL)
                    throw new DownloadException("Server answered " + code, task.url);
                long length = connection.getContentLengthLong();
                long total = length < 0 ? -1 : downloaded + length;
                task.tempFile.getParentFile().mkdirs();
                if (length > 0 && task.tempFile.getParentFile().getUsableSpace() < length)
                    throw new NoMemoryException("Not enough free space for " + task.zipFile.getName());

                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(task.tempFile, downloaded > 0);
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    publish(downloaded, total, true);
                    while (active) {
                        try {
                            count = in.read(buffer);
                        } catch (IOException e) {
                            // A connection lost in the middle of the body is a short read as
                            // well; the length check below reports it, so the file is resumed.
                            if (total < 0)
                                throw e;
                            Log.d(TAG, "read " + task.url + ": " + e.toString());
                            break;
                        }
                        if (count == -1)
                            break;
                        out.write(buffer, 0, count);
                        downloaded += count;
                        publish(downloaded, total, false);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A body read whole is finished even when a pause came meanwhile.
                if (!active && downloaded != total)
                    return false;
                if (total >= 0 && downloaded != total)
                    throw new DownloadException("Download incomplete: " + downloaded + " != " + total, task.url);
                if (!task.tempFile.renameTo(task.zipFile))
                    throw new DownloadException("Cannot rename " + task.tempFile.getPath(), task.url);
                return true;
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Broadcasts only when the whole percent changes; without a Content-Length there is no
         * percent to send.
         */
        private void publish(long downloaded, long total, boolean first) {
            if (total <= 0)
                return;
            int percent = (int) (downloaded * 100 / total);
            if (first || percent != task.progress) {
                task.progress = percent;
                sendProgress(task.hash, percent);
            }
        }
    }
}
