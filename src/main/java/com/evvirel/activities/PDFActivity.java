/*
 * Shows one downloaded issue as a paged reader that can also play YouTube video. onCreate builds
 * everything in a fixed order: it derives the issue folder from the "hash" and "pub_id" extras,
 * then opens the document through RenderProxy in createReaderView, which also fixes the
 * orientation mode and page count. It then fills the static pages map, loads the saved
 * DocumentInfo to pick the start page, creates the panels and stacks them in one FrameLayout. Back
 * closes the contents list, then the pages panel, and only then asks before leaving. On destroy,
 * page caches are dropped and the displayed page is saved so the next open resumes there; the
 * favourite flag is written to shared preferences on each pause.
 */
package com.evvirel.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.solteto.vinograd.R;
import com.evvirel.archive.menu.HelpDialog;
import com.evvirel.pdfreader.DocumentInfo;
import com.evvirel.pdfreader.Page;
import com.evvirel.pdfreader.PageAdapter;
import com.evvirel.pdfreader.ReaderView;
import com.evvirel.pdfreader.RenderProxy;
import com.evvirel.pdfreader.media.BookmarkPanel;
import com.evvirel.pdfreader.media.DocumentMedia;
import com.evvirel.pdfreader.media.PagesPanel;
import com.evvirel.pdfreader.media.YouTubeVideoView;
import com.evvirel.pdfreader.media.content.ContentList;
import com.evvirel.pdfreader.media.content.ParseXMLIndex;
import com.evvirel.pdfreader.media.panel.MediaPanel;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.GoogleAnaliticsSender;
import com.evvirel.utils.MyAlert;

import java.io.File;
import java.util.HashMap;

public class PDFActivity extends YouTubeBaseActivity {

    /**
     * Issue folder of the most recently created PDFActivity, ending in a slash; being static, each
     * onCreate replaces it.
     */
    public static String ISSUES_FILE_PATH;

    public String pdfPath;
    public String hash;
    public String pubId = "1u3v";

    public boolean isIssueFavorite = false;

    /**
     * Page objects keyed by index 0 to countPage-1; static, so every PDFActivity shares this one
     * map, and each open empties it before it puts its own pages.
     */
    public final static HashMap<Integer, Page> pages = new HashMap<Integer, Page>();

    private MenuItem itemFav;
    private ReaderView readerView;
    private RenderProxy core;
    public DocumentInfo documentInfo;
    private FrameLayout contentLayout;

    public static DocumentMedia documentMedia;

    public PagesPanel pagesPanel;
    public ContentList contentList;
    public BookmarkPanel bookmarkPanel;
    public MediaPanel mediaPanel;
    private TextView tvPageNumber;

    private String advertisersHTML;
    private int countPage;
    private ParseXMLIndex content;
    private SharedPreferences preferences;

    private YouTubeVideoView videoView;

    /**
     * Set once in createReaderView from the configuration at creation; getStartIndex and
     * onMoveToChild use it to decide whether an odd index moves to the next even one.
     */
    private boolean isPortraitMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        Intent intent = getIntent();
        // Both extras become path segments below, so a missing one puts the text "null" into
        // ISSUES_FILE_PATH by string concatenation.
        hash = intent.getStringExtra("hash");
        pubId = intent.getStringExtra("pub_id");

        ISSUES_FILE_PATH = Dependence.BASE_DIR + pubId + "/" + hash + "/";

        tvPageNumber = new TextView(this);
        tvPageNumber.setTextColor(Color.WHITE);

        // The document itself is <hash>.fty inside the issue folder.
        pdfPath = ISSUES_FILE_PATH + hash + ".fty";

        GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode", "Actions in reader mode", "Tap issue",
                "Open issue" + hash + " " + pubId);

        advertisersHTML = ISSUES_FILE_PATH + "/media/reclama.html";

        content = new ParseXMLIndex(hash);

        preferences = getSharedPreferences("PublishlikePrefs", Context.MODE_PRIVATE);
        // The key holds one flag for all issues, not one per hash; onPause writes it back.
        isIssueFavorite = preferences.getBoolean("favorite", false);

        // Must run before the loop: it sets core, countPage and isPortraitMode, which the loop,
        // getStartIndex and the panels all rely on. Without a document it only shows the alert.
        createReaderView();
        if (readerView == null) return;
        PDFActivity.pages.clear();
        for (int i = 0; i < countPage; i++) {
            PDFActivity.pages.put(i, new Page(core, i));
        }

        String issueDir = Dependence.BASE_DIR + pubId + "/" + hash + "/";

        // loadInfo reads the saved state for this issue folder, including the last page that
        // getStartIndex starts from.
        documentInfo = new DocumentInfo(issueDir, pages, 0);
        documentInfo.loadInfo();

        documentMedia = new DocumentMedia(hash, pubId);
        // Needs documentInfo loaded and isPortraitMode set, both done above.
        int startIndex = getStartIndex();
        readerView.setDisplayedViewIndex(startIndex);
        pagesPanel = new PagesPanel(this, readerView, pages);

        Log.d("PagesPanel", "height = " + pagesPanel.getHeight());
        readerView.setPagesPanel(pagesPanel);

        contentList = new ContentList(this, this.readerView);
        contentList.createItems(content);

        bookmarkPanel = new BookmarkPanel(this, readerView);
        mediaPanel = new MediaPanel(this, startIndex);

        contentLayout = new FrameLayout(this);
        // The panels must already exist, since addViewsToLayout adds each as a child.
        addViewsToLayout();
        setContentView(contentLayout);

        prepareActionBar();
    }

    // calculate start page
    private int getStartIndex() {
        // Landscape turns an odd saved index into the next even one, e.g. 3 becomes 4; portrait
        // steps an index at or past the end back by one, e.g. 10 with countPage 10 becomes 9.
        int lastPage = documentInfo.getLastPage();
        if (!isPortraitMode) {
            if (lastPage % 2 == 1) {
                lastPage += 1;
            }
        } else {
            if (lastPage >= countPage) {
                lastPage -= 1;
            }
        }

        return lastPage;
    }

    private void addViewsToLayout() {
        // Children stack in this order, so each later panel draws above the reader view and the
        // page number label.
        contentLayout.addView(readerView);
        contentLayout.addView(tvPageNumber);
        contentLayout.addView(pagesPanel);
        contentLayout.addView(bookmarkPanel);
        contentLayout.addView(contentList);
        contentLayout.addView(mediaPanel);
        contentLayout.setBackgroundColor(Color.WHITE);
    }

    public FrameLayout getContentLayout() {
        return contentLayout;
    }

    // prepare top action bar
    private void prepareActionBar() {

        ActionBar actionBar = getActionBar();

        // Nothing to configure when the window has no action bar.
        if (actionBar == null) return;

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

        // A one-space title keeps the title area blank, and the bar starts hidden.
        actionBar.setTitle(" ");

        actionBar.hide();
    }

    private void createReaderView() {

        Log.d("MyLog OpenPDF", pdfPath);

        File file = new File(pdfPath);

        // A missing file and a RenderProxy failure both lead to the same not-found alert.
        if (file.exists()) {
            try {
                // path to pdf archive
                core = new RenderProxy(pdfPath);
            } catch (Exception e) {
                Log.d("MyLog PDFActivity", e.toString());
                MyAlert.showAlert(this, getResources().getString(R.string.magazine_files_not_found));
            }
        } else {
            MyAlert.showAlert(this, getResources().getString(R.string.magazine_files_not_found));
        }
        if (core == null) return;

        // Orientation is read only here, and core receives the same mode through setMode.
        isPortraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        countPage = core.countPages();

        core.setMode(isPortraitMode);

        readerView = new ReaderView(this) {

            @Override
            protected void onMoveToChild(int pageNumber) {

                // In landscape an odd index becomes the following even one before the panels and
                // the superclass see it, e.g. 5 becomes 6, the same rule getStartIndex uses.
                if (pageNumber % 2 == 1 && !isPortraitMode) {
                    pageNumber++;
                }
                // Null checks are needed because this view exists before onCreate creates
                // bookmarkPanel and mediaPanel.
                if (PDFActivity.this.bookmarkPanel != null) {
                    PDFActivity.this.bookmarkPanel.updateButtons(getResources().getConfiguration().orientation == Configuration
                            .ORIENTATION_PORTRAIT);
                }
                if (PDFActivity.this.mediaPanel != null) {
                    PDFActivity.this.mediaPanel.updateMediaButtons(pageNumber);
                }
                tvPageNumber.setText(String.valueOf(Math.min(pageNumber + 1, countPage)));

                super.onMoveToChild(pageNumber);
            }
        };
        // The adapter renders through the same core that the pages map uses.
        readerView.setAdapter(new PageAdapter(this, core));
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost open overlay first, the contents list and then the pages
        // panel; only with both closed does it ask before leaving.
        if (contentList.getVisibility() == View.VISIBLE) {
            contentList.hide();
        } else if (pagesPanel.isVisible) {
            pagesPanel.hide();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(PDFActivity.this);
            builder.setMessage(R.string.return_to_archive);



            GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode", "Actions in reader mode", "Tap Back to archive", "Back to archive" + hash + " " + pubId);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // backPress goes to the superclass directly, so confirming does not
                            // bring this dialog back.
                            backPress();
                        }
                    });
            builder.setNegativeButton(R.string.btn_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }

                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void backPress() {
        // Skips the confirmation in onBackPressed and lets Activity handle Back as usual.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // recycle reads readerView, so it is skipped when the view was never built.
        if (readerView != null) {
            recycle();
        }

        if (mediaPanel != null && mediaPanel.audioPlayer != null) {
            mediaPanel.audioPlayer.recycle();
        }

        super.onDestroy();
    }

    // clear page caches and remember the last displayed page
    public void recycle() {
        // Caches are dropped before the index is saved; any exception is caught so onDestroy
        // carries on with the audio player and the superclass.
        try {
            for (Page page : pages.values()) {
                page.deleteCache(false);
            }

            // This saved index is what getStartIndex reads on the next open.
            documentInfo.setLastPage(readerView.getDisplayedViewIndex());
            documentInfo.saveInfo();

        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        // Written on every pause, so a toggle is kept even if the activity is later destroyed
        // without onDestroy.
        preferences.edit().putBoolean("favorite", isIssueFavorite).apply();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pdf_menu, menu);

        // toggleFavorite and onPrepareOptionsMenu change this item's icon, so both need this to
        // have run.
        itemFav = menu.findItem(R.id.btnFav);
        GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode", "Actions in reader mode", "Tap menue", "show reader menue" + hash + " " + pubId);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button leaves at once through the superclass, without the dialog that
                // onBackPressed shows.
                super.onBackPressed();
                break;
            case R.id.btnCommercial:
                showAdvertisers();
                break;
            case R.id.btnHelp:
                showHelp();
                break;
            case R.id.btnFav:
                toggleFavorite();
                break;
            case R.id.btnContents:
                showContents();
                break;
        }
        // Every item counts as handled, including ids not listed above.
        return true;
    }

    private void toggleFavorite() {

        isIssueFavorite = !isIssueFavorite;

        if (isIssueFavorite) {
            itemFav.setIcon(R.drawable.bar_favorite_pressed);
        } else {
            itemFav.setIcon(R.drawable.bar_favorite);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The icon is set again from isIssueFavorite each time the menu is prepared.
        if (isIssueFavorite) {
            itemFav.setIcon(R.drawable.bar_favorite_pressed);
            GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode", "Actions in reader mode", "Tap out of favorites", "out of favorites" + hash + " " + pubId);
        } else {
            itemFav.setIcon(R.drawable.bar_favorite);
            GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode", "Actions in reader mode", "Tap to favorites", "to favorites" + hash + " " + pubId);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void showAdvertisers() {
        GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode", "Actions in reader mode", "Tap advertising", "Show advertising" + hash + " " + pubId);
        Intent intentAdv = AdvertisersActivity.getStartIntent(this, hash);
        startActivity(intentAdv);
    }

    public void showContents() {
        GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode", "Actions in reader mode", "Tap articles", "Show articles" + hash + " " + pubId);
        pagesPanel.hide();
        // An empty index is parsed again from the issue files and the list is rebuilt before
        // showing it.
        if (content.indexHashMap.size() == 0) {
            content = new ParseXMLIndex(hash);
            contentList.createItems(content);

        }

        String contentsPath = Dependence.BASE_DIR + pubId + "/" + hash + "/" + hash + "_toc.xml";

        Log.d("MyLog Contents", contentsPath);

        File contentFile = new File(contentsPath);
        // A missing or zero-length table-of-contents file shows a message and leaves the list
        // hidden.
        if (!contentFile.exists() || contentFile.length() == 0) {
            new MyAlert(this, getString(R.string.contentsNotFound));
            return;
        }

        contentList.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The hardware menu key is consumed here and opens the reader's own menu rather than
            // the options menu.
            readerView.showMenu(false);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    public ReaderView getReaderView() {
        return readerView;
    }

    private void showHelp() {
        GoogleAnaliticsSender.sendGoogleAnalitics(this, "Reader mode", "Actions in reader mode", "Tap help", "Show help" + hash + " " + pubId);
        new HelpDialog(this);
    }

    public void setVideoView(YouTubeVideoView videoView) {
        this.videoView = videoView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Playback resumes only when an intent came back and a videoView was registered: the video
        // at "url" reloads from "timeMills", or from 0 when that extra is absent.
        if (data != null && videoView != null) {
            int timeMills = data.getIntExtra("timeMills", 0);
            String url = data.getStringExtra("url");
            videoView.loadVideo(url, timeMills, true);
        }
    }

}
