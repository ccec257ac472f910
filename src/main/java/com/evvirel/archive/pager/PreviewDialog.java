package com.evvirel.archive.pager;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

/**
 * Shows an issue's table of contents preview, BASE_DIR/<publication>/preview/<hash>_toc.html, in a
 * WebView over the whole screen. It shows itself; callers check that the file exists first.
 */
public class PreviewDialog extends Dialog {

    public PreviewDialog(Context context, String hash) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the hash is given, so the publication comes from the loaded issue, or is the
        // current one.
        IssueInfo issue = PublicationAPI.getInstance().getIssueById(hash);
        String publication = issue != null ? issue.publication : Dependence.PUB_ID;

        WebView webView = new WebView(context);
        // File access is off by default for apps targeting API 30 and later.
        webView.getSettings().setAllowFileAccess(true);
        setContentView(webView);
        webView.loadUrl("file://" + Dependence.BASE_DIR + publication + "/preview/" + hash + "_toc.html");
        setCanceledOnTouchOutside(true);
        show();
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }
}
