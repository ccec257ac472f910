package com.evvirel.archive.download.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.util.HashSet;

/**
 * Moves an issue to readable once its parts are in place, through the in-process PublicationAPI
 * issue, and tells the archive by broadcast (types 11 and 15 with "complete"). The pdf part is
 * ready when its pages are cached; the media zip is downloaded and unpacked alongside.
 */
public class ServiceHelper {

    private static final String TAG = "MyLog_ServiceHelper";

    private Context mContext;

    /**
     * The issues whose pages were cached since their download started. A media unzip that ends
     * later makes only these ready.
     */
    private HashSet<String> cachedIssues = new HashSet<>();

    public ServiceHelper(Context context) {
        mContext = context;
    }

    public void eraseIssueStateKeeper(String hash) {
        cachedIssues.remove(hash);
    }

    /**
     * While the pages are still being cached the issue keeps status 7, and onCachingComplete then
     * finds the media in place. Otherwise the issue is readable already (2, or 8 without media),
     * and ArchiveReceiver has set it to 6 for the unzip: it becomes readable with media.
     */
    public void onMediaUnzipComplete(String hash) {
        IssueInfo issue = PublicationAPI.getInstance().getIssueById(hash);
        if (issue == null)
            return;
        if (cachedIssues.contains(hash) || issue.readyWithoutMedia) {
            issue.setReadyWithMedia();
            sendReady(11, hash, true);
        }
    }

    /**
     * Readable with media (2) when no media zip is left to download or unpack, readable without
     * it (8) otherwise. A pdf that failed to unpack or render leaves the issue to be downloaded
     * again (1), or its caching to be continued (4) when the pdf is there.
     */
    public void onCachingComplete(String hash) {
        IssueInfo issue = PublicationAPI.getInstance().getIssueById(hash);
        if (issue == null)
            return;
        if (!issue.checkCachePages()) {
            Log.d(TAG, "pages of " + hash + " are not all cached");
            boolean pdfExists = new File(Dependence.BASE_DIR + issue.publication + "/" + hash + "/" + hash + ".fty").exists();
            issue.setStatusOfIssue(pdfExists ? IssueInfo.PAUSE_OF_DOWNLOADING : IssueInfo.READY_FOR_DOWNLOADING);
            sendReady(11, hash, false);
            return;
        }
        cachedIssues.add(hash);
        if (issue.getMediaStatus() == IssueInfo.READY_FOR_READING)
            issue.setReadyWithMedia();
        else
            issue.setReadyWithoutMedia();
        sendReady(15, hash, true);
    }

    private void sendReady(int type, String hash, boolean complete) {
        Intent intent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
        intent.putExtra("type", type);
        intent.putExtra("task_hash", hash);
        intent.putExtra("complete", complete);
        mContext.sendBroadcast(intent);
    }
}
