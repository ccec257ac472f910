/*
 * Shows one issue as a card on a tablet page, with cover image, headline, description, number
 * line, load and preview buttons, and download progress views. The fragment identifies the issue
 * only by its hash, which survives re-creation through the saved state bundle. The full IssueInfo
 * is looked up again from PublicationAPI each time the view is built. The context comes from the
 * static TabletPagerAdapter.mContext, so an adapter must have been constructed before this view is
 * created.
 */
package com.evvirel.archivetablet;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solteto.vinograd.R;
import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.archive.UpdateViewUtils;
import com.evvirel.archive.pager.CoverGestureListener;
import com.evvirel.archive.pager.PreviewDialog;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.MyAlert;

import java.io.File;

public class IssueTabletFragment extends Fragment {
    private String TAG = "MyLog_TABLET_IssueFragment";
    private Context mContext;
    public String hash;
    private IssueInfo issueInfo;

    /**
     * Used when the system re-creates the fragment. In that case hash is restored in onCreate from
     * the "hash" key that onSaveInstanceState writes.
     */
    public IssueTabletFragment(){}
    public IssueTabletFragment(String hash){
        this.hash = hash;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null){
            this.hash = savedInstanceState.getString("hash");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        mContext = TabletPagerAdapter.mContext;
        // The fields read below assume getIssueById finds this hash and returns a non-null issue.
        issueInfo = PublicationAPI.getInstance().getIssueById(hash);

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.issue_item_tablet_cardview, null);
        final Typeface boldTypeface = Typeface.createFromAsset(mContext.getAssets(), "MyriadPro-Bold.otf");
        Typeface regularTypeface = Typeface.createFromAsset(mContext.getAssets(), "MyriadPro-Regular.otf");

        ImageView imageView = (ImageView) layout.findViewById(R.id.issueImageView);
        // Covers are files named by the issue hash in COVER_DIR. Decoded bitmaps are shared
        // through BitmapManager's cache, so reopening a card does not decode the file again.
        String currCover = Dependence.COVER_DIR + "/" + issueInfo.hash;
        try {
            if (ContentManager.checkFile(currCover)){
                imageView.setImageBitmap(BitmapManager.getBitmap(currCover));
            }
        } catch (Exception e) {
            Log.d(TAG, "Load cover image error: " + e.toString());
        }

        final GestureDetector gestureDetector = new GestureDetector(mContext,
                new CoverGestureListener(mContext, issueInfo));

        // Returning true consumes every touch, so the whole gesture sequence reaches the
        // GestureDetector and its CoverGestureListener.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        Button btnLoad = (Button) layout.findViewById(R.id.btn_load);
        // The hosting context must be a BaseArchiveActivity, which receives the load request for
        // this issue.
        btnLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseArchiveActivity) mContext).onButtonLoad(issueInfo);
            }
        });

        Button btnPreview = (Button) layout.findViewById(R.id.btn_preview);
        btnPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A preview counts only if its _toc.html file exists and is non-empty. Otherwise a
                // not-found alert is shown.
                String previewPath = Dependence.BASE_DIR + issueInfo.publication
                        + "/preview/" + hash + "_toc.html";

                File checkPreviewFile = new File(previewPath);

                if (checkPreviewFile.exists() && checkPreviewFile.length() != 0) {
                    try {
                        PreviewDialog previewDialog = new PreviewDialog(mContext, issueInfo.hash);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("MyLog IssueServerCtrl", e.toString());
                    }
                } else {
                    new MyAlert(mContext, mContext.getString(R.string.previewNotFound));
                }
            }
        });

        final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBarDownload);
        TextView tvName = (TextView) layout.findViewById(R.id.tvName);
        tvName.setText( issueInfo.headline);
        tvName.setTypeface(boldTypeface);

        TextView tvStory = (TextView) layout.findViewById(R.id.tvStory);
        tvStory.setText(issueInfo.description);
        tvStory.setTypeface(regularTypeface);

        TextView textViewNumber = (TextView) layout.findViewById(R.id.tvNumberYearMonth);
        // When year equals the fixed marker string, the number line is left blank. Otherwise it
        // shows getNumberInfo().
        textViewNumber.setText(issueInfo.year.equals("\u0417\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e") ?
                "" : issueInfo.getNumberInfo());
        textViewNumber.setTypeface(boldTypeface);

        TextView textViewDownloading = (TextView) layout.findViewById(R.id.textViewDownloading);

        // All three views are tagged with this issue's hash before UpdateViewUtils sets their
        // progress and button state from issueInfo.
        imageView.setTag(hash);
        progressBar.setTag(hash);
        textViewDownloading.setTag(hash);

        UpdateViewUtils.updateViewControls(issueInfo, progressBar);
        UpdateViewUtils.updateViewControls(issueInfo, textViewDownloading);
        UpdateViewUtils.updateButtonText(issueInfo, btnLoad);

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under "hash", the key that onCreate reads back after re-creation.
        outState.putString("hash", hash);
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
    }
}
