/*
 * Tablet version of the archive screen, shown full screen. The pager has no adapter until
 * showIssues builds a TabletPagerAdapter from currentYear and the issue list; each page holds one
 * fragment per issue. The magazine list opens as a dialog rather than an activity. Deleting and
 * sharing go through a QuickAction popup anchored to the issue's own view. Download progress for
 * an issue reaches its fragment through mPageReferenceMap, keyed by hash.
 */
package com.evvirel.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.solteto.vinograd.R;
import com.evvirel.archive.UpdateViewUtils;
import com.evvirel.archive.pager.DownloadCovers;
import com.evvirel.archivetablet.BitmapManager;
import com.evvirel.archivetablet.MagazineListDialog;
import com.evvirel.archivetablet.PageFragment;
import com.evvirel.archivetablet.TabletPagerAdapter;
import com.evvirel.pdfreader.quickaction.ActionItem;
import com.evvirel.pdfreader.quickaction.QuickAction;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

import java.util.ArrayList;

/**
 * Activity that displays archive issues and allows downloading them
 */
public class ArchiveTabletActivity extends BaseArchiveActivity {
    /**
     * Log tag for the exceptions and failed delete lookups recorded below.
     */
    private final String TAG = "MyLog";

    public void onCreate(Bundle saveInstantState) {
        super.onCreate(saveInstantState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.issue_container_tablet);
        pager = (ViewPager) findViewById(R.id.pager);
        // DownloadCovers is bound to the pager before buildUI and init run, even though no adapter
        // exists yet.
        downloadCovers = new DownloadCovers(this, pager);
        buildUI();


        init(saveInstantState);
        // Covers are downloaded only when a publication id is set and the API can resolve it.
        if (Dependence.PUB_ID != null) {
            if (PublicationAPI.getInstance().getPublicationById(Dependence.PUB_ID) != null) {
                downloadCovers.downloadAll();
            }
        }

    }

    /**
     * Works like the phone version, but also refreshes the issue's own load button. It replays no
     * page selection, since this screen has no shared read button. Missing fragments or views make
     * it return quietly, and any exception is only logged.
     */
    public void updateIssueControls(IssueInfo ai) {
        try {
            Fragment currentFragment = mPageReferenceMap.get(ai.hash);
            if (currentFragment == null) {
                return;
            }
            View view = currentFragment.getView();
            if (view == null) {
                return;
            }
            TextView downloadingText = (TextView) view.findViewById(R.id.textViewDownloading);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarDownload);
            Button btnLoad = (Button) view.findViewById(R.id.btn_load);

            UpdateViewUtils.updateViewControls(ai, progressBar);
            UpdateViewUtils.updateViewControls(ai, downloadingText);
            UpdateViewUtils.updateViewControls(ai, btnLoad);
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
    }


    @Override
    public void showDeleteDialog(final String hash) {
        // Gets the page fragment at the current position from the adapter, then looks for the
        // issue inside it. A hash that is not on the visible page is only logged.
        TabletPagerAdapter tp = (TabletPagerAdapter) pager.getAdapter();
        PageFragment currentFragment = (PageFragment) tp.instantiateItem(pager, pager.getCurrentItem());
        Fragment issueFragment = currentFragment.getIssueFragmentByHash(hash);
        if (issueFragment != null) {
            final IssueInfo ai = PublicationAPI.getInstance().getIssueById(hash);
            showIssueDialog(ai, issueFragment.getView());
        } else {
            Log.d(TAG, "unable to delete " + hash);
        }
    }
    @Override
    public void openMagazinesList() {
        MagazineListDialog.newInstance(this).show(getSupportFragmentManager(), null);
    }

    @Override
    public void showIssues(ArrayList<IssueInfo> result) {
        super.showIssues(result);
        // BitmapManager.clear runs before the new adapter builds its pages.
        BitmapManager.clear();
        TabletPagerAdapter adapter = new TabletPagerAdapter(
                getSupportFragmentManager(),
                currentYear,
                result,
                this,
                mapChangeListener
        );
        // The adapter is set to null first, so the old adapter is detached before the new one is
        // attached.
        pager.setAdapter(null);
        pager.setAdapter(adapter);
        pager.getAdapter().notifyDataSetChanged();
        pager.invalidate();
    }

    /**
     * Returns early for issues still waiting for purchase or download. Issues that are ready to
     * read, or ready without media, get Delete and Share; any other status gets Delete only. Each
     * action closes the popup after it runs.
     */
    private void showIssueDialog(final IssueInfo ai, View view) {
        // This item is created before the status check, so it goes unused when the method returns
        // early.
        final ActionItem deleteItem = new ActionItem();

        if (ai.getStatusOfIssue() == IssueInfo.READY_FOR_PURCHASE || ai.getStatusOfIssue() == IssueInfo.READY_FOR_DOWNLOADING) {
            return;
        }

        final QuickAction qa = new QuickAction(view);

        if (ai.readyWithoutMedia || ai.getStatusOfIssue() == IssueInfo.READY_FOR_READING) {

            deleteItem.setTitle(getString(R.string.delete));
            deleteItem.setIcon(getResources().getDrawable(R.drawable.icon_delete));
            deleteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteIssue(ai.hash);
                    qa.dismiss();
                }
            });
            qa.addActionItem(deleteItem);
            final ActionItem shareItem = new ActionItem();
            shareItem.setTitle(getString(R.string.share));
            shareItem.setIcon(getResources().getDrawable(R.drawable.issue_menu_share));
            shareItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showShareDialog();
                    qa.dismiss();
                }
            });
            qa.addActionItem(shareItem);
        } else {
            deleteItem.setTitle(getString(R.string.delete));
            deleteItem.setIcon(getResources().getDrawable(R.drawable.icon_delete));
            deleteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteIssue(ai.hash);
                    qa.dismiss();
                }
            });
            qa.addActionItem(deleteItem);

        }
        qa.setAnimStyle(QuickAction.ANIM_GROW);
        qa.show();


    }


}
