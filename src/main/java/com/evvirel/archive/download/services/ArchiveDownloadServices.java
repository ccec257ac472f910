/*
 * Android service that takes commands as intents with the action Dependence.INTENT_SERVICE and an
 * integer "type" extra. It routes each command to a DownloadManager and a ServiceHelper, both
 * built once in onCreate. Commands add, pause, continue, delete and start download tasks, queue
 * unzip and caching jobs, and record when those jobs finish. Background jobs such as
 * CachingRenderTask report back by starting this same service with type 15. Bound clients receive
 * an IDownloadService binder that drives the same DownloadManager, so both entry points share one
 * task state.
 */
package com.evvirel.archive.download.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

public class ArchiveDownloadServices extends Service {

    /**
     * Built in onCreate, which Android runs before any onStart or onBind, so the handlers use it
     * without null checks.
     */
    private DownloadManager mDownloadManager;
    private ServiceHelper serviceHelper;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, and every instance forwards into the single
        // mDownloadManager.
        return new DownloadServiceImpl();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadManager = new DownloadManager(this);
        serviceHelper = new ServiceHelper(ArchiveDownloadServices.this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);


        if (intent != null && intent.getAction().equals(Dependence.INTENT_SERVICE)) {

            switch (intent.getIntExtra("type", -1)) {
                case 6: // add pdf downloading task
                    String url = intent.getStringExtra("url");
                    // Tasks are keyed by url, so a url the manager already holds is not queued
                    // twice; the final false marks a non-media task.
                    if (!TextUtils.isEmpty(url) && !mDownloadManager.hasTask(url)) {
                        String task_hash = intent.getStringExtra("task_hash");
                        String task_pub_id = intent.getStringExtra("task_pubid");
                        Log.d("MyLog","ADD_PDF_DOWNLOADING TASK with " + task_hash + "hash");
                        mDownloadManager.addTask(intent.getStringExtra("url"),
                                task_hash, task_pub_id, false);
                    }
                    break;
                case 12: // add media downloading task
                    url = intent.getStringExtra("url");
                    // Same as type 6, but the media flag is true.
                    if (!mDownloadManager.hasTask(url)) {
                        String task_hash = intent.getStringExtra("task_hash");
                        String task_pub_id = intent.getStringExtra("task_pubid");
                        Log.d("MyLog","ADD_MEDIA_DOWNLOADING TASK with " + task_hash + "hash");
                        mDownloadManager.addTask(intent.getStringExtra("url"),
                                task_hash, task_pub_id, true);
                    }
                    break;
                case 4: // delete task
                    url = intent.getStringExtra("url");

                    if (!TextUtils.isEmpty(url)) {
                        // Removes the task, then erases the kept issue state under the hash
                        // extracted from the same url.
                        mDownloadManager.deleteTask(url);
                        //delete from data base keeper
                        serviceHelper.eraseIssueStateKeeper(com.evvirel.utils.TextUtils.extractHashFromUrl(url));
                    }
                    break;
                case 3: // pause task
                    url = intent.getStringExtra("url");
                    if (!TextUtils.isEmpty(url))
                        mDownloadManager.pauseTask(url);
                    break;
                case 5: // continue task
                    url = intent.getStringExtra("url");
                    if (!TextUtils.isEmpty(url))
                        mDownloadManager.continueTask(url);
                    break;
                case 2: // start download tasks
                    // A repeated start does not restart a running manager; the manager's
                    // reBroadcastAddAllTask is called instead.
                    if (!mDownloadManager.isRunning())
                        mDownloadManager.startManage();
                    else
                        mDownloadManager.reBroadcastAddAllTask();
                    break;
                case 11: // unzip finished
                    String hash = intent.getStringExtra("task_hash");
                    String unzipType = intent.getStringExtra("unzip_type");
                    // The helper is told of a media unzip before the manager's finishUnzip runs;
                    // any other unzip_type goes straight to finishUnzip.
                    if (unzipType.contains("media"))
                        serviceHelper.onMediaUnzipComplete(hash);
                    mDownloadManager.finishUnzip(hash, intent.getStringExtra("task_pubid"), unzipType);
                    break;
                case 19: // start caching task
                    mDownloadManager.addNewCachingTask(intent.getStringExtra("task_hash"), intent.getStringExtra("task_pubid"));
                    break;
                case 15: // caching finished
                    String task_hash = intent.getStringExtra("task_hash");
                    // Sent by CachingRenderTask.onPostExecute; the helper is told before the
                    // manager finishes the caching task.
                    serviceHelper.onCachingComplete(task_hash);
                    mDownloadManager.finishCaching(task_hash);
                    break;
                case 18: // start unzip task
                    addUnzipTask(intent);
                    break;
                case 7: // close
                    mDownloadManager.close();
                    break;
            }
        }
    }

    /**
     * Reads "unzip_type" as a boolean media flag, false when absent, and queues the unzip with the
     * hash and publication id.
     */
    private void addUnzipTask(Intent intent){
        String task_hash = intent.getStringExtra("task_hash");
        String task_pub_id = intent.getStringExtra("task_pubid");
        boolean is_mediaTask = intent.getBooleanExtra("unzip_type", false);
        mDownloadManager.addNewUnzipTask(task_hash, task_pub_id, is_mediaTask);
    }

    private class DownloadServiceImpl extends IDownloadService.Stub {

        @Override
        public void startManage() throws RemoteException {
            mDownloadManager.startManage();
        }

        @Override
        public void addTask(String url, String issueId, boolean isUnzip) throws RemoteException {
            // The binder call carries no publication id, so the issue is fetched by issueId from
            // PublicationAPI and its publication is passed; issueId fills the hash argument.
            mDownloadManager.addTask(url, issueId,
                    PublicationAPI.getInstance().getIssueById(issueId).publication, isUnzip);
        }

        @Override
        public void pauseTask(String issueId) throws RemoteException {
        }

        @Override
        public void deleteTask(String issueId) throws RemoteException {
        }

        @Override
        public void continueTask(String issueId) throws RemoteException {
        }

    }
}
