/*
 * Turns issue-level actions such as download, pause, resume, delete, buy and open into intents for
 * a background service. Each intent carries a numeric type code, the issue hash and either a
 * reader zip URL or a media URL, built by putting the hash into a template. Several actions set
 * the IssueInfo status first, so controls refreshed in the meantime already reflect it. Pause,
 * delete and resume act on both the reader task and the media task of an issue. Resume uses a
 * freshly checked status to decide which steps to restart.
 */
package com.evvirel.archive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.solteto.vinograd.R;
import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.archive.download.services.GetIssueHash;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.ExplicitFromImplicitIntent;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Map;

/**
 * Holds no state of its own; it works through the IssueInfo, the held fragments map and the
 * service it starts.
 */
public class DownloadButtonFunctions {
    /**
     * The service tells tasks apart by the url and task_hash extras, so pause (3), delete (4) or
     * resume (5) must rebuild exactly the URL that started the task. The built intent names only
     * an action, so it is made explicit before startService.
     */
    private static void sendIntent(Context context, String hash, String url, int type) {
        Intent intent = new Intent(Dependence.INTENT_SERVICE);
        intent.putExtra("type", type);
        intent.putExtra("url", url);
        intent.putExtra("task_hash", hash);
        context.startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(context, intent));
    }

    /**
     * Like sendIntent but addresses a task by publication id instead of url; isMedia travels as the
     * "unzip_type" extra.
     */
    private static void sendIntentLocal(Context context, int type, String hash, String pubId, boolean isMedia) {
        Intent intent = new Intent(Dependence.INTENT_SERVICE);
        intent.putExtra("type", type);
        intent.putExtra("task_pubid", pubId);
        intent.putExtra("task_hash", hash);
        intent.putExtra("unzip_type", isMedia);
        context.startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(context, intent));
    }

    public static void downloadPdfArchive(Context context, final IssueInfo issue, Map<String, Fragment> heldFragments) {
        final String hash = issue.hash;
        // The status is set to DOWNLOADING before the service starts, so controls refreshed before
        // the service reports back already show a download.
        issue.setStatusOfIssue(IssueInfo.DOWNLOADING);
        // The @HASH placeholder is replaced by the issue hash, so hash a1b2 gives
        // code=a1b2&type=zip; pause, delete and resume rebuild this same string.
        String urlString = "https://api.issues.example/v2/reader.api.php?code=@HASH&type=zip".replace("@HASH", hash);
        Log.d("MyLog new Api", "create download with url" + urlString);
        // Built inline rather than through sendIntent because it also needs task_pubid; type 6 is
        // the code sent to start this task.
        Intent intent = new Intent(Dependence.INTENT_SERVICE);
        intent.putExtra("type", 6);
        intent.putExtra("url", urlString);
        intent.putExtra("task_hash", hash);
        intent.putExtra("task_pubid", issue.publication);
        Log.d("MyLog", "create download intent with " + hash + " hash");
        context.startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(context, intent));
        // Only the progress bar of the fragment held for this hash is touched, and only when the
        // bar's tag string equals the hash. A missing fragment, view or bar just skips the update.
        Fragment fr = heldFragments.get(hash);
        if (fr != null) {
            View fView = fr.getView();
            if (fView != null) {
                ProgressBar progressBar = fView.findViewById(R.id.progressBarDownload);
                if (progressBar != null) {
                    if (hash.equals(progressBar.getTag().toString()))
                        progressBar.setIndeterminate(true);
                }
            }
        }
    }

    /**
     * Starts the media task with type 12. Unlike downloadPdfArchive it leaves the issue status
     * unchanged, and it takes the publication from PublicationAPI by hash, so it relies on
     * getIssueById finding that hash.
     */
    public static void downloadMediaArchive(Context context, final String hash) {
        String urlString = "https://api.issues.example/v2/media.api.php?code=@HASH&type=mmzip2".replace("@HASH", hash);
        Log.d("MyLog", "create download with url" + urlString);
        Intent intent = new Intent(Dependence.INTENT_SERVICE);
        intent.putExtra("type", 12);
        intent.putExtra("url", urlString);
        intent.putExtra("task_hash", hash);
        intent.putExtra("task_pubid", PublicationAPI.getInstance().getIssueById(hash).publication);
        Log.d("MyLog", "create download intent with " + hash + " hash");
        context.startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(context, intent));
    }

    /**
     * Builds no dialog itself: it passes the issue hash, the device id and action get to
     * GetIssueHash, together with the activity and its purchase helper. The context must be a
     * BaseArchiveActivity, or the cast fails.
     */
    public static void showBuyDialog(Context context, final IssueInfo issue) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("issueID", issue.hash));
        params.add(new BasicNameValuePair("DeviceID", Dependence.DEVICE_ID));
        params.add(new BasicNameValuePair("action", "get"));
        new GetIssueHash(params, ((BaseArchiveActivity) context), (((BaseArchiveActivity) context).getPurchaseHelper())).execute();
    }

    /**
     * Marks the issue paused, then sends type 3 for both the reader URL and the media URL, so
     * whichever of the two tasks is running gets paused.
     */
    public static void pauseDownloading(Context context, final IssueInfo issue, Map<String, Fragment> heldFragments) {
        final String hash = issue.hash;
        issue.setStatusOfIssue(IssueInfo.PAUSE_OF_DOWNLOADING);

        String urlDownload = "https://api.issues.example/v2/reader.api.php?code=@HASH&type=zip".replace("@HASH", hash);
        Log.d("MyLog new Api", "=" + urlDownload);
        Log.d("MyLog", "pause for " + urlDownload);
        // type 3: pause the service task
        sendIntent(context, hash, urlDownload, 3);

        String urlDownloadMedia = "https://api.issues.example/v2/media.api.php?code=@HASH&type=mmzip2".replace("@HASH", hash);
        Log.d("MyLog", "pause for " + urlDownloadMedia);
        sendIntent(context, hash, urlDownloadMedia, 3);
        // Failures while reaching the progress bar are logged and swallowed, so the pause intents
        // already sent still stand. The bar goes back to determinate mode, reversing what
        // downloadPdfArchive set.
        try {
            Fragment fr = heldFragments.get(hash);
            if (fr != null) {
                View fView = fr.getView();
                if (fView != null) {
                    ProgressBar progressBar = fView.findViewById(R.id.progressBarDownload);
                    if (progressBar != null) {
                        if (hash.equals(progressBar.getTag().toString()))
                            progressBar.setIndeterminate(false);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("MyLog", "pause fail: " + e.toString());
        }
    }

    /**
     * Pauses only the media task. Unlike pauseDownloading, it leaves the issue status and the
     * progress bar untouched.
     */
    public static void pauseMediaDownloading(Context context, final IssueInfo issue) {
        final String hash = issue.hash;

        String urlDownloadMedia = "https://api.issues.example/v2/media.api.php?code=@HASH&type=mmzip2".replace("@HASH", hash);
        sendIntent(context, hash, urlDownloadMedia, 3);
        Log.d("MyLog", "pause for media " + urlDownloadMedia);
    }

    /**
     * Sends type 4 for both tasks, then broadcasts type 4 with the hash to
     * INTENT_BROADCAST_RECEIVER listeners. The issue status itself is not changed here.
     */
    public static void deleteDownloading(Context context, final IssueInfo issue) {
        final String hash = issue.hash;

        String urlString = "https://api.issues.example/v2/reader.api.php?code=@HASH&type=zip".replace("@HASH", hash);
        Log.d("MyLog new Api", "create download with url" + urlString);
        Log.d("MyLog", "pause for " + urlString);
        // type 4: delete the service task
        sendIntent(context, hash, urlString, 4);

        String urlDownloadMedia = "https://api.issues.example/v2/media.api.php?code=@HASH&type=mmzip2".replace("@HASH", hash);
        Log.d("MyLog", "pause for " + urlDownloadMedia);
        sendIntent(context, hash, urlDownloadMedia, 4);

        Intent intent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
        intent.putExtra("type", 4);
        intent.putExtra("task_hash", hash);
        context.sendBroadcast(intent);
    }

    /**
     * When readyWithoutMedia is set, the status comes from getMediaStatus; if that is already
     * READY_FOR_READING, the flag is cleared and nothing is sent. Otherwise checkStatus decides
     * the status.
     */
    public static void continueProcess(Context context, final IssueInfo issue) {
        if (issue.readyWithoutMedia) {
            issue.setStatusOfIssue(issue.getMediaStatus());
            if (issue.getStatusOfIssue() == IssueInfo.READY_FOR_READING) {
                issue.readyWithoutMedia = false;
                return;
            }
        } else issue.setStatusOfIssue(issue.checkStatus());
        final String hash = issue.hash;
        // Example: a checked status of DECOMPRESS sends local type 18 for the publication, calls
        // continueMediaDownloading, then still reaches the media resume below. READY_FOR_READING
        // returns before that point, and PAUSE_OF_DOWNLOADING sends only the media resume.
        switch (issue.getStatusOfIssue()) {
            case IssueInfo.READY_FOR_READING:
                return;
            case IssueInfo.DOWNLOADING:
                String urlString = "https://api.issues.example/v2/reader.api.php?code=@HASH&type=zip".replace("@HASH", hash);
                Log.d("MyLog new Api", "create download with url" + urlString);
                Log.d("MyLog", "continue for " + urlString);
                // type 5: resume the service task
                sendIntent(context, hash, urlString, 5);
                break;
            case IssueInfo.PAUSE_OF_DOWNLOADING:
                break;
            case IssueInfo.DECOMPRESS:
                sendIntentLocal(context, 18, issue.hash, issue.publication, false);
                continueMediaDownloading(context, issue);
                break;
            case IssueInfo.CACHING:
                sendIntentLocal(context, 19, issue.hash, issue.publication, false);
                continueMediaDownloading(context, issue);
                break;
        }
        // Reached by every status except READY_FOR_READING, including statuses with no case, so
        // the media task is resumed alongside any reader step.
        String urlDownloadMedia = "https://api.issues.example/v2/media.api.php?code=@HASH&type=mmzip2".replace("@HASH", hash);

        Log.d("MyLog", "continue for " + urlDownloadMedia);
        sendIntent(context, hash, urlDownloadMedia, 5);
    }

    /**
     * Acts only when readyWithoutMedia is set; otherwise it sends nothing. A paused issue is moved
     * to MEDIA, then the media task is resumed with type 5.
     */
    public static void continueMediaDownloading(Context context, final IssueInfo issue) {
        if (issue.readyWithoutMedia) {
            if (issue.getStatusOfIssue() == IssueInfo.PAUSE_OF_DOWNLOADING)
                issue.setStatusOfIssue(IssueInfo.MEDIA);
            final String hash = issue.hash;
            String urlDownloadMedia = "https://api.issues.example/v2/media.api.php?code=@HASH&type=mmzip2".replace("@HASH", hash);

            Log.d("MyLog", "continue for " + urlDownloadMedia);
            sendIntent(context, hash, urlDownloadMedia, 5);
        }
    }

    /**
     * The context must be a BaseArchiveActivity. Open hands the issue to openPdf. Wait resumes the
     * media download, closes the dialog and then refreshes the controls, so the refresh sees any
     * status change made by continueMediaDownloading.
     */
    public static void showOpenDialog(final Context context, final IssueInfo issue) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final BaseArchiveActivity activity = (BaseArchiveActivity) context;
        dialogBuilder
                .setMessage(R.string.open_dialog_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.open_dialog_open,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                activity.openPdf(issue);
                            }
                        });
        dialogBuilder.setNegativeButton(R.string.open_dialog_wait,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        continueMediaDownloading(context, issue);
                        dialog.cancel();
                        activity.updateIssueControls(issue);
                    }
                });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }
}
