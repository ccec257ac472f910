/*
 * Phone version of the archive screen: it shows issues in a swipeable pager, with shared download
 * and preview buttons bound to that pager. onCreate sets a first adapter from the API's current
 * issues, wires the buttons in buildUI, and then runs the base init. Covers are downloaded only
 * when a publication id is set and the API knows it. showIssues swaps in a new adapter and passes
 * the same list to both button listeners and to a new page change listener that drives the read
 * button. The magazine list opens as a separate activity, and its pick comes back through
 * onActivityResult.
 */
package com.evvirel.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.solteto.vinograd.R;
import com.evvirel.archive.UpdateViewUtils;
import com.evvirel.archive.menu.HelpDialog;
import com.evvirel.archive.pager.DownloadButtonListener;
import com.evvirel.archive.pager.DownloadCovers;
import com.evvirel.archive.pager.IssueChangeListener;
import com.evvirel.archive.pager.PagerAdapter;
import com.evvirel.archive.pager.PreviewButtonListener;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

import java.util.ArrayList;

/**
 * Activity that displays archive issues and allows downloading them
 */
public class ArchivePhoneActivity extends BaseArchiveActivity {
    /**
     * Log tag for the exceptions that showIssues and updateIssueControls catch and swallow.
     */
    public String TAG = "IabHelper";

    /**
     * Request code for MagazineListActivity; onActivityResult only reads the "publication" extra
     * when this code comes back.
     */
    public final int REQUEST_CODE_PUB = 2;
    /**
     * Stays null until showIssues runs; updateIssueControls calls it inside its try block.
     */
    public IssueChangeListener changeListener;
    public PreviewButtonListener previewButtonListener;
    public DownloadButtonListener downloadButtonListener;


    /**
     * Kept as a field because showIssues hands this button to each new IssueChangeListener.
     */
    private Button btnRead;


    /**
     * pager must be assigned before DownloadCovers and buildUI run, because both bind to it.
     */
    public void onCreate(Bundle saveInstantState) {
        super.onCreate(saveInstantState);

        setContentView(R.layout.issue_container_phone);
        pager = (ViewPager) findViewById(R.id.pager);
        PagerAdapter adapter =
                new PagerAdapter(
                        getSupportFragmentManager(),
                        PublicationAPI.getInstance().getAllCurrentIssues(),
                        this,
                        mapChangeListener
                );
        pager.setAdapter(adapter);
        downloadCovers = new DownloadCovers(this, pager);
        buildUI();
        init(saveInstantState);
        if (Dependence.PUB_ID != null) {
            if (PublicationAPI.getInstance().getPublicationById(Dependence.PUB_ID) != null) {
                downloadCovers.downloadAll();
            }
        }

    }

    /**
     * Both listeners are created once here, holding the pager, and only get their issue list later
     * in showIssues.
     */
    protected void buildUI() {
        super.buildUI();

        btnRead = (Button) findViewById(R.id.btnRead);
        btnRead.setBackgroundResource(R.drawable.ic_download);

        downloadButtonListener = new DownloadButtonListener(this, pager);
        btnRead.setOnClickListener(downloadButtonListener);


        Button preview = (Button) findViewById(R.id.btnPreview);
        previewButtonListener = new PreviewButtonListener(this, pager);
        preview.setOnClickListener(previewButtonListener);

        PagerTabStrip stripTabs = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
        int separatorColor = getResources().getColor(R.color.separator_color);
        stripTabs.setTabIndicatorColor(separatorColor);
    }



    @Override
    public void showIssues(ArrayList<IssueInfo> result) {
        super.showIssues(result);
        downloadButtonListener.setIssuesInfo(result);
        previewButtonListener.setIssuesInfo(result);
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(),
                result, this, mapChangeListener);
        // The adapter is set to null first, so the old adapter is detached before the new one is
        // attached.
        pager.setAdapter(null);
        pager.setAdapter(adapter);
        pager.getAdapter().notifyDataSetChanged();
        changeListener = new IssueChangeListener(pager, btnRead, result);
        // Page 0 is selected by hand because the listener is attached only afterwards. Any
        // exception is just logged, so the listener is still installed.
        try {
            changeListener.onPageSelected(0);
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
        pager.setOnPageChangeListener(changeListener);
        pager.invalidate();
    }

    /**
     * Finds the issue's page fragment by its hash and returns quietly if that fragment or its view
     * does not exist. Otherwise it refreshes the progress bar and the downloading text, then
     * replays the page selection for the current page so the read button matches. Any exception is
     * only logged.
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
            UpdateViewUtils.updateViewControls(ai, (ProgressBar) view.findViewById(R.id.progressBarDownload));
            UpdateViewUtils.updateViewControls(ai, downloadingText);
            changeListener.onPageSelected(pager.getCurrentItem());
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
    }
    @Override
    public void showHelpDialog() {
        new HelpDialog(this);
    }

    @Override
    public void showDeleteDialog(final String hash) {
        IssueInfo ai = PublicationAPI.getInstance().getIssueById(hash);
        // Issues still waiting for purchase or download have nothing stored, so no delete prompt
        // appears.
        if (ai.getStatusOfIssue() == IssueInfo.READY_FOR_PURCHASE || ai.getStatusOfIssue() == IssueInfo.READY_FOR_DOWNLOADING) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.delete_issue);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The issue is deleted only on OK; the negative button just cancels the dialog.
                deleteIssue(hash);

            }
        });
        alertDialogBuilder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    @Override
    public void openMagazinesList() {
        Intent intent = new Intent(this, MagazineListActivity.class);
        startActivityForResult(intent, REQUEST_CODE_PUB);
    }

    @Override
    public void loadPublication(String hash) {
        super.loadPublication(hash);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result carrying a "publication" extra selects that publication; without the extra,
        // nothing happens.
        if (requestCode == REQUEST_CODE_PUB && data != null) {
            String key = data.getStringExtra("publication");
            if (key != null) {
                onPublicationSelected(key);
            }
        } else {
            // This branch runs when data is null (for any request code) or when another code
            // returns data. Only the null-data case acts: if no publication id is set,
            // onBackPressed leaves the screen.
            if (data == null) {
                if (Dependence.PUB_ID == null || Dependence.PUB_ID.isEmpty())
                    onBackPressed();
            }
        }

    }
}
