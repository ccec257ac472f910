/*
 * Routes broadcasts with action Dependence.INTENT_BROADCAST_RECEIVER to the fragment registered
 * under the task hash, and updates its progress bar and status text or the issue's status. The
 * integer "type" extra picks the branch. Most view changes apply only when the widget's tag equals
 * the hash, so a view showing another issue is left alone. Statuses set here (DECOMPRESS on 17,
 * CACHING on 16) are read back by later broadcasts, which are ignored while the issue is caching.
 * Several branches cast the Context to BaseArchiveActivity, so the receiver only works when
 * registered from such an activity.
 */
package com.evvirel.archive.download.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solteto.vinograd.R;
import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.archive.DownloadButtonFunctions;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

import java.util.Map;

public class ArchiveReceiver extends BroadcastReceiver {

    /**
     * Maps an issue hash to its page fragment; it may be null until setMapFragment supplies one,
     * and every broadcast is dropped meanwhile.
     */
    private Map<String, Fragment> mPageReferenceMap;
    private String TAG = "MyLogReciever";
    /**
     * Refreshed on each onReceive so setPreparednessForReading can reach the activity.
     */
    Context context;

    public ArchiveReceiver(Map<String, Fragment> map) {
        mPageReferenceMap = map;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null && intent.getAction().equals(Dependence.INTENT_BROADCAST_RECEIVER)) {
            // A missing type yields -1, which matches no case, so the broadcast is ignored.
            int type = intent.getIntExtra("type", -1);
            String hash = intent.getStringExtra("task_hash");
            if (mPageReferenceMap == null) return;
            Fragment fragment = mPageReferenceMap.get(hash);
            View view = null;
            if (fragment != null)
                view = fragment.getView();

            ProgressBar progressBar;
            TextView textView;
            String tag;

            // Only cases 11 and 15 use this flag.
            boolean availableForReading = intent.getBooleanExtra("complete", false);

            String data;
            switch (type) {
                case 0:
                    data = intent.getStringExtra("process_progress");
                    IssueInfo issue = PublicationAPI.getInstance().getIssueById(hash);
                    // no download progress while the issue is being cached (7) or decompressed (6)
                    if (issue == null || issue.getStatusOfIssue() == IssueInfo.CACHING
                            || issue.getStatusOfIssue() == IssueInfo.DECOMPRESS) {
                        return;
                    }
                    if (view != null) {
                        progressBar = view.findViewById(R.id.progressBarDownload);
                        if (progressBar != null) {
                            // The layout must give the bar a tag; comparing it with the hash keeps
                            // progress from being drawn on another issue's bar.
                            tag = progressBar.getTag().toString();
                            if (hash.equals(tag)) {
                                if (progressBar.isIndeterminate())
                                    progressBar.setIndeterminate(false);
                                progressBar.setProgress(Integer.parseInt(data));
                            }
                        }
                    }
                    break;
                // Unzip progress from UnzipTask arrives here. Only CACHING blocks it, unlike case
                // 0, because case 17 sets DECOMPRESS at the start of unzipping and blocking that
                // status would hide every unzip percentage.
                case 10:
                    data = intent.getStringExtra("process_progress");
                    // An unknown issue throws inside the try, and the bar is still updated.
                    try {
                        IssueInfo processedIssue = PublicationAPI.getInstance().getIssueById(hash);
                        if (processedIssue.getStatusOfIssue() == IssueInfo.CACHING) {
                            return;
                        }
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    }
                    if (view != null) {
                        progressBar = view.findViewById(R.id.progressBarDownload);
                        if (progressBar != null) {
                            tag = progressBar.getTag().toString();
                            if (hash.equals(tag)) {
                                if (progressBar.isIndeterminate())
                                    progressBar.setIndeterminate(false);
                                // A non-numeric value is caught, leaving the bar unchanged.
                                try {
                                    progressBar.setProgress(Integer.parseInt(data));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                case 1:

                    ((BaseArchiveActivity) context).sendComplete(hash);
                    break;
                case 11:
                    setPreparednessForReading(fragment, hash, availableForReading);
                    break;
                // An error starting with "Download incomplete:" pauses and then continues the
                // download to restart it. Any other non-empty message reloads through the activity
                // while the issue is DOWNLOADING, or otherwise pauses the media download. An empty
                // message does nothing, and exceptions such as a null issue or a missing
                // error_info are swallowed.
                case 9:
                    try {
                        IssueInfo failedIssue = PublicationAPI.getInstance().getIssueById(hash);
                        data = intent.getStringExtra("error_info");
                        if (data.startsWith("Download incomplete:")) {
                            DownloadButtonFunctions.pauseDownloading(context, failedIssue, mPageReferenceMap);
                            DownloadButtonFunctions.continueProcess(context, failedIssue);
                            Log.d("MyLog_TEST", "restart");
                            return;
                        }
                        if (!data.equals("")) {
                            if (failedIssue.getStatusOfIssue() == IssueInfo.DOWNLOADING) {
                                ((BaseArchiveActivity) context).onButtonLoad(failedIssue);
                            } else {
                                DownloadButtonFunctions.pauseMediaDownloading(context, failedIssue);
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 17:
                    IssueInfo info = PublicationAPI.getInstance().getIssueById(hash);
                    // A caching issue keeps CACHING, so a late unzip-start signal cannot move it
                    // back to DECOMPRESS; this text is set without a tag check.
                    if (info != null && info.getStatusOfIssue() != IssueInfo.CACHING) {
                        info.setStatusOfIssue(IssueInfo.DECOMPRESS);
                        if (view != null) {
                            textView = view.findViewById(R.id.textViewDownloading);
                            if (textView != null) {
                                textView.setVisibility(View.VISIBLE);
                                textView.setText(R.string.state_decompress);
                            }
                        }

                    }
                    break;

                case 16:
                    try {
                        IssueInfo cashedIssue = PublicationAPI.getInstance().getIssueById(hash);
                        // Once CACHING is set, cases 0 and 10 stop drawing and case 17 no longer
                        // overwrites the status.
                        cashedIssue.setStatusOfIssue(IssueInfo.CACHING);
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    }
                    if (view != null) {
                        TextView cashingTextView = view.findViewById(R.id.textViewDownloading);
                        if (cashingTextView != null) {
                            cashingTextView.setVisibility(View.VISIBLE);
                            cashingTextView.setText(R.string.state_caching);
                        }
                    }

                    break;
                // The bar and the text are hidden independently, each only when its own tag
                // matches the hash.
                case 4:
                    if (view != null) {
                        progressBar = view.findViewById(R.id.progressBarDownload);
                        if (progressBar != null) {
                            tag = progressBar.getTag().toString();
                            if (hash.equals(tag)) {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                        textView = view.findViewById(R.id.textViewDownloading);
                        if (textView != null) {
                            tag = textView.getTag().toString();
                            if (hash.equals(tag)) {
                                textView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    break;

                case 15:

                    // The fragment is fetched from the map again, the same lookup as fragment
                    // above, and the activity then posts a notification.
                    setPreparednessForReading(mPageReferenceMap.get(hash), hash, availableForReading);
                    ((BaseArchiveActivity) context).sendNotification();
                    break;

                case 14:

                    data = intent.getStringExtra("caching_progress");
                    if (view != null) {
                        progressBar = view.findViewById(R.id.progressBarDownload);
                        if (progressBar != null) {
                            tag = progressBar.getTag().toString();
                            if (hash.equals(tag)) {
                                if (progressBar.isIndeterminate())
                                    progressBar.setIndeterminate(false);
                                // A null caching_progress still switches the bar to determinate
                                // but leaves its value unchanged.
                                if (data != null)
                                    progressBar.setProgress(Integer.parseInt(data));
                            }
                        }
                    }
                    break;
            }

        }
    }

    /**
     * Replaces the lookup map; the change takes effect from the next broadcast.
     */
    public void setMapFragment(Map<String, Fragment> mFragmentMap) {
        this.mPageReferenceMap = mFragmentMap;
    }

    /**
     * Returns silently for an unknown hash. Otherwise it always refreshes the activity's controls
     * and saves the publication, and resets the views only when the issue is available for reading
     * and the fragment has a view. Progress is zeroed before hiding so the bar starts empty when
     * shown again.
     */
    private void setPreparednessForReading(Fragment fragment, String hash, boolean availableForReading) {
        IssueInfo issue = PublicationAPI.getInstance().getIssueById(hash);
        if (issue == null)
            return;
        ((BaseArchiveActivity) context).updateIssueControls(issue);
        PublicationAPI.getInstance().saveToFile(issue.publication);
        ProgressBar progressBar;
        TextView textView;
        String tag;
        if (fragment != null && availableForReading) {
            View mmView = fragment.getView();
            if (mmView != null) {
                progressBar = mmView.findViewById(R.id.progressBarDownload);
                textView = mmView.findViewById(R.id.textViewDownloading);
                if (progressBar != null && hash != null) {
                    tag = progressBar.getTag().toString();
                    if (hash.equals(tag)) {
                        if (progressBar.isIndeterminate())
                            progressBar.setIndeterminate(false);
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.INVISIBLE);
                        textView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

    }
}
