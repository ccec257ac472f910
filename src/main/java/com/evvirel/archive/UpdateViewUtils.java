package com.evvirel.archive;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solteto.vinograd.R;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.utils.DeviceUtils;

public class UpdateViewUtils {
    //Update views depend on different issue states
    public static void updateViewControls(IssueInfo issue, ProgressBar progressBar) {
        // Statuses 0 to 2 have no transfer, so progress resets to 0 and the bar is hidden.
        switch (issue.getStatusOfIssue()) {
            case 0:
            case 1:
            case 2:
                progressBar.setProgress(0);
                progressBar.setVisibility(View.INVISIBLE);//hide
                break;
            case 4:
                // A pause while readable without media is only a media pause, so no bar is shown.
                if (!issue.readyWithoutMedia) progressBar.setVisibility(View.VISIBLE);
                else progressBar.setVisibility(View.INVISIBLE);
                break;
            default:
                // Statuses 3, 6, 7, 8 and any unknown value keep the bar visible.
                progressBar.setVisibility(View.VISIBLE);//show it to make download process visible
                break;
        }
    }

    public static void updateViewControls(IssueInfo issue, TextView statusTextView) {
        // Unlisted statuses leave visibility and text as they were, so a recycled view can keep
        // old text.
        switch (issue.getStatusOfIssue()) {
            case 0:
                // On tablets the price is shown on the action button instead (see
                // updateButtonText), so it is hidden here.
                if (DeviceUtils.isTablet()) {
                    statusTextView.setVisibility(View.INVISIBLE);
                } else {
                    statusTextView.setVisibility(View.VISIBLE);
                    statusTextView.setText(issue.price);
                }
                break;
            case 1:
            case 2:
                statusTextView.setVisibility(View.INVISIBLE);
                break;
            case 4:
                if (!issue.readyWithoutMedia) {
                    statusTextView.setVisibility(View.VISIBLE);
                    statusTextView.setText(R.string.state_paused);
                } else {
                    statusTextView.setVisibility(View.INVISIBLE);
                    // The text is set while hidden, so the view already reads media if it is made
                    // visible later.
                    statusTextView.setText(R.string.state_media);
                }
                break;
            case 3:
                statusTextView.setVisibility(View.VISIBLE);
                statusTextView.setText(R.string.state_downloading);
                break;
            case 6:
                statusTextView.setVisibility(View.VISIBLE);
                statusTextView.setText(R.string.state_decompress);
                break;
            case 7:
                statusTextView.setVisibility(View.VISIBLE);
                statusTextView.setText(R.string.state_caching);
                break;
            case 8:
                statusTextView.setVisibility(View.VISIBLE);
                statusTextView.setText(R.string.state_media);
                break;
        }
    }

    /**
     * Tablets get text buttons and phones get icon buttons; both map the same statuses.
     */
    public static void updateViewControls(IssueInfo issue, Button actionButton) {
        if (DeviceUtils.isTablet()) {
            updateButtonText(issue, actionButton);
        } else {
            updateButtonImage(issue, actionButton);
        }
    }

    public static void updateButtonImage(IssueInfo issue, Button actionButton) {
        // Status 1 shows download; 3, 6 and 7 show pause; 2 and 8 show read. Other values keep the
        // old background.
        switch (issue.getStatusOfIssue()) {
            case 0:
                actionButton.setBackgroundResource(R.drawable.ic_pay);
                break;
            case 2:
                actionButton.setBackgroundResource(R.drawable.ic_read);
                break;
            case 4:
                if (!issue.readyWithoutMedia)
                    actionButton.setBackgroundResource(R.drawable.ic_download);
                else {
                    actionButton.setBackgroundResource(R.drawable.ic_read);
                }
                break;
            case 1:
                actionButton.setBackgroundResource(R.drawable.ic_download);
                break;
            case 3:
                actionButton.setBackgroundResource(R.drawable.icon_pause);
                break;
            case 6:
                actionButton.setBackgroundResource(R.drawable.icon_pause);
                break;
            case 7:
                actionButton.setBackgroundResource(R.drawable.icon_pause);
                break;
            case 8:
                actionButton.setBackgroundResource(R.drawable.ic_read);
                break;
        }
    }

    public static void updateButtonText(IssueInfo issue, Button actionButton) {
        switch (issue.getStatusOfIssue()) {
            case 0:
                actionButton.setText(issue.price);
                break;
            case 2:
                actionButton.setText(R.string.btn_view);
                break;
            case 4:
                if (!issue.readyWithoutMedia)
                    actionButton.setText(R.string.resume);
                else {
                    actionButton.setText(R.string.btn_view);
                }
                break;
            case 1:
                actionButton.setText(R.string.free);
                break;
            case 3:
                actionButton.setText(R.string.pause);
                break;
            case 6:
                // Unlike the icon version, unzip and caching show view when the issue is readable
                // without media.
                if (issue.readyWithoutMedia) {
                    actionButton.setText(R.string.btn_view);
                } else {
                    actionButton.setText(R.string.pause);
                }
                break;
            case 7:
                if (issue.readyWithoutMedia) {
                    actionButton.setText(R.string.btn_view);
                } else {
                    actionButton.setText(R.string.pause);
                }
                break;
            case 8:
                actionButton.setText(R.string.btn_view);
                break;
        }
    }
}
