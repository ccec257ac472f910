/*
 * Builds one phone pager page for an issue: headline, cached cover, a story folded to three lines
 * with expand and close controls, download progress views and gestures on the cover. newInstance
 * stores the list and context in static fields and the position in the arguments. onCreate reads
 * the position back, and onCreateView takes the issue at that index. The story view's size
 * callback counts lines after layout, hides the controls for short or empty stories, and dims the
 * cover when the story is tall. The cover carries the issue hash as a tag, which
 * DownloadCovers.setImage compares before putting in a downloaded bitmap.
 */
package com.evvirel.archive.pager;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solteto.vinograd.R;
import com.evvirel.archive.UpdateViewUtils;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.DeviceUtils;

import java.util.ArrayList;

public class IssueFragmentPhone extends Fragment {
    private static final String ARG_POSITION = "position";
    /**
     * The folded story shows at most this many lines; at or below this count,
     * hideExpandAndCloseButtons removes the controls.
     */
    public static final int MAX_LINES_STORY = 3;
    private static final int IMAGE_MARGIN_TOP = 60;
    /**
     * Bottom margin, in dp, given to the cover when the issue has no description.
     */
    private static final int IMAGE_MARGIN_BOTTOM = 105;
    private int position;
    /**
     * Line count of the story, updated on every size change of its view.
     */
    private int nLines;
    /**
     * The list and context are static and shared by all instances, set by the last newInstance
     * call; a fragment the system re-creates after the process ended finds them unset.
     */
    private static ArrayList<IssueInfo> issuesInfo;
    private static Context context;

    public static IssueFragmentPhone newInstance(int position, ArrayList<IssueInfo> infArrayList, Context context1) {
        issuesInfo = infArrayList;
        context = context1;
        IssueFragmentPhone f = new IssueFragmentPhone();
        Bundle b = new Bundle();
        // The position goes into the arguments bundle so that the system keeps it when it
        // re-creates the fragment.
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(ARG_POSITION);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page the system restores after the process ended gets no view, as the list is gone;
        // the adapter makes the pages anew once the issues are loaded.
        if (issuesInfo == null) return null;
        IssueInfo issueInfo = issuesInfo.get(position);
        // Inflated without a parent, so the pager sets the root's layout params.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.issue_item_phone, null);
        TextView headlineTextView = (TextView) view.findViewById(R.id.issue_hash_text_view);
        if (issueInfo.headline != null) {
            headlineTextView.setText(issueInfo.headline);
        }

        ImageView issueImage = (ImageView) view.findViewById(R.id.issueImageView);
        if (issueImage != null) {
            // A missing cover file decodes to null and leaves the image empty until DownloadCovers
            // fills it in.
            issueImage.setImageBitmap(BitmapFactory.decodeFile(Dependence.COVER_DIR + "/" + issueInfo.hash));
        }

        view.setId(position);
        issueImage.setTag(issueInfo.hash);
        final RelativeLayout root = view;
        final StoryTextView storyTextView = (StoryTextView) view.findViewById(R.id.story_text_view);
        // Line count and height are known only after layout, so the control and opacity decisions
        // wait for this callback.
        storyTextView.setOnSizeChangedListener(new OnSizeChangeListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                nLines = storyTextView.getLineCount();
                hideExpandAndCloseButtons(root, storyTextView, nLines);
                setImageOpaque(storyTextView, issueImage);
            }
        });
        // Click handlers are attached before any text is set; the size callback later hides the
        // controls when the story is short.
        setExpandAndCloseButtons(root, storyTextView);

        // With a description, the story can scroll once expanded. Without one, setImageViewMargins
        // moves the cover instead.
        if (issueInfo.description != null) {
            storyTextView.setText(issueInfo.description);
            storyTextView.setMovementMethod(new ScrollingMovementMethod());
        } else {
            setImageViewMargins(issueImage, issueInfo.headline);
        }

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarDownload);
        progressBar.setTag(issueInfo.hash);
        final TextView downloadingTextView = (TextView) view.findViewById(R.id.textViewDownloading);
        downloadingTextView.setTag(issueInfo.hash);
        UpdateViewUtils.updateViewControls(issueInfo, downloadingTextView);
        UpdateViewUtils.updateViewControls(issueInfo, progressBar);

        // CoverGestureListener casts context to BaseArchiveActivity, so the stored context must be
        // one.
        final GestureDetector gestureDetector = new GestureDetector(context, new CoverGestureListener(context, issueInfo));

        issueImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Consuming every touch lets the detector see whole gesture sequences, which
                // double taps and long presses need.
                return true;
            }
        });
        // A missing font asset is only logged, and the views keep their default typeface.
        try {
            AssetManager assetManager = context.getAssets();
            String path = "fonts/Gotham-Book.otf";
            Typeface typeface = Typeface.createFromAsset(assetManager, path);
            storyTextView.setTypeface(typeface);
            headlineTextView.setTypeface(typeface);
            downloadingTextView.setTypeface(typeface);
        } catch (Exception e) {
            Log.d("MyLog_CardFragment", e.toString());
        }

        return view;
    }

    /**
     * Wires the expand and close controls. Expanding shows the whole story on the caption color
     * and swaps which control is visible. Closing brings back three lines and the story background
     * color. Both the buttons and the layouts around them react to clicks. Nothing is wired when
     * either layout is missing.
     */
    private void setExpandAndCloseButtons(RelativeLayout view, final StoryTextView descText) {
        final LinearLayout showLayout = (LinearLayout) view.findViewById(R.id.showLayout);
        final LinearLayout hideLayout = (LinearLayout) view.findViewById(R.id.hideLayout);

        if (showLayout != null && hideLayout != null) {

            ImageButton showBtn = (ImageButton) view.findViewById(R.id.showBtn);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLayout.setVisibility(View.INVISIBLE);
                    hideLayout.setVisibility(View.VISIBLE);
                    descText.setBackgroundColor(getResources().getColor(R.color.text_caption));
                    showLayout.setBackgroundColor(getResources().getColor(R.color.text_caption));
                    hideLayout.setBackgroundColor(getResources().getColor(R.color.text_caption));
                    descText.setMaxLines(Integer.MAX_VALUE);
                }
            };

            showBtn.setOnClickListener(clickListener);
            showLayout.setOnClickListener(clickListener);

            ImageButton hideBtn = (ImageButton) view.findViewById(R.id.hideBtn);
            View.OnClickListener clickListener1 = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideLayout.setVisibility(View.INVISIBLE);
                    showLayout.setVisibility(View.VISIBLE);
                    descText.setBackgroundColor(getResources().getColor(R.color.background_story_layot));
                    hideLayout.setBackgroundColor(getResources().getColor(R.color.background_story_layot));
                    showLayout.setBackgroundColor(getResources().getColor(R.color.background_story_layot));
                    descText.setMaxLines(MAX_LINES_STORY);
                }
            };

            hideBtn.setOnClickListener(clickListener1);
            hideLayout.setOnClickListener(clickListener1);
        }
    }

    private void hideExpandAndCloseButtons(RelativeLayout view, TextView descText, int nLines) {
        LinearLayout showLayout = (LinearLayout) view.findViewById(R.id.showLayout);
        LinearLayout hideLayout = (LinearLayout) view.findViewById(R.id.hideLayout);

        // Empty stories, and stories that fit in three lines, lose both controls and keep their
        // own line count. Longer stories keep the controls as they are.
        if (descText.getText() == null || descText.getText().equals("")) {
            showLayout.setVisibility(View.INVISIBLE);
            hideLayout.setVisibility(View.INVISIBLE);
            descText.setMaxLines(nLines);
        } else if (nLines <= MAX_LINES_STORY) {
            showLayout.setVisibility(View.INVISIBLE);
            hideLayout.setVisibility(View.INVISIBLE);
            descText.setMaxLines(nLines);
        }

    }

    /**
     * Dims the cover behind a tall story. The story view's pixel height is converted to dp by
     * DeviceUtils. Above 63 dp the cover gets alpha 100 of 255; otherwise it is fully opaque.
     */
    public void setImageOpaque(StoryTextView storyTextView, ImageView issueImage) {
        int nPix = storyTextView.getHeight();
        int dp = (int) DeviceUtils.convertPixelsToDp(nPix, context);
        if (dp > 63) {
            //setting opaque image when the story has expanded button
            issueImage.setAlpha(100);
        } else {
            issueImage.setAlpha(255);
        }
    }

    /**
     * Sets the cover's margins for an issue without a description. The top margin is 10 dp when
     * the headline is null or ".", and 30 dp otherwise. The bottom margin is IMAGE_MARGIN_BOTTOM
     * dp, and both are converted to pixels by DeviceUtils. The params are changed in place without
     * requestLayout. That works here because the method runs in onCreateView, before the first
     * layout.
     */
    public void setImageViewMargins(ImageView issueImage, String headline) {
        int marginTop = 30;
        if (headline == null || headline.equals(".")) marginTop = 10;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) issueImage.getLayoutParams();
        params.topMargin = (int) DeviceUtils.convertDpToPixel(marginTop, context);
        params.bottomMargin = (int) DeviceUtils.convertDpToPixel(IMAGE_MARGIN_BOTTOM, context);
    }
}
