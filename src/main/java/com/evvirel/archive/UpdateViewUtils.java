/*
 * Maps an issue's status to what its progress bar, status text and action button show. Each
 * updateViewControls overload switches on getStatusOfIssue and sets only its own widget. The
 * button overload shows text labels on tablets and icons on phones. A paused issue with
 * readyWithoutMedia set is shown as readable, with a view action and no progress bar.
 */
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
        // The bar is hidden and reset to 0 in the three idle states. A paused bar stays visible
        // only while readyWithoutMedia is false. Every other status, including MEDIA and any value
        // without a case, shows the bar.
        switch (issue.getStatusOfIssue()) {
            case IssueInfo.READY_FOR_PURCHASE:
            case IssueInfo.READY_FOR_DOWNLOADING:
            case IssueInfo.READY_FOR_READING:
                progressBar.setProgress(0);
                progressBar.setVisibility(View.INVISIBLE);//hide
                break;
            case IssueInfo.PAUSE_OF_DOWNLOADING:
                if (!issue.readyWithoutMedia) progressBar.setVisibility(View.VISIBLE);
                else progressBar.setVisibility(View.INVISIBLE);
                break;
            default:
                progressBar.setVisibility(View.VISIBLE);//show it to make download process visible
                break;
        }
    }

    /**
     * A status without a case leaves the text and visibility as they were. On phones a purchasable
     * issue shows its price here; tablets hide this view, and updateButtonText puts the price on
     * the button instead.
     */
    public static void updateViewControls(IssueInfo issue, TextView statusTextView) {
        switch (issue.getStatusOfIssue()) {
            case IssueInfo.READY_FOR_PURCHASE:
                if (DeviceUtils.isTablet()) {
                    statusTextView.setVisibility(View.INVISIBLE);
                } else {
                    statusTextView.setVisibility(View.VISIBLE);
                    statusTextView.setText(issue.price);
                }
                break;
            case IssueInfo.READY_FOR_DOWNLOADING:
            case IssueInfo.READY_FOR_READING:
                statusTextView.setVisibility(View.INVISIBLE);
                break;
            case IssueInfo.PAUSE_OF_DOWNLOADING:
                if (!issue.readyWithoutMedia) {
                    statusTextView.setVisibility(View.VISIBLE);
                    statusTextView.setText(R.string.state_paused);
                } else {
                    // For a paused issue that is readable without media, the media label is set
                    // but the view stays hidden.
                    statusTextView.setVisibility(View.INVISIBLE);
                    statusTextView.setText(R.string.state_media);
                }
                break;
            case IssueInfo.DOWNLOADING:
                statusTextView.setVisibility(View.VISIBLE);
                statusTextView.setText(R.string.state_downloading);
                break;
            case IssueInfo.DECOMPRESS:
                statusTextView.setVisibility(View.VISIBLE);
                statusTextView.setText(R.string.state_decompress);
                break;
            case IssueInfo.CACHING:
                statusTextView.setVisibility(View.VISIBLE);
                statusTextView.setText(R.string.state_caching);
                break;
            case IssueInfo.MEDIA:
                statusTextView.setVisibility(View.VISIBLE);
                statusTextView.setText(R.string.state_media);
                break;
        }
    }

    public static void updateViewControls(IssueInfo issue, Button actionButton) {
        // Tablets get labelled buttons and phones get icon-only buttons. In both variants, a
        // status without a case leaves the button unchanged.
        if (DeviceUtils.isTablet()) {
            updateButtonText(issue, actionButton);
        } else {
            updateButtonImage(issue, actionButton);
        }
    }

    /**
     * Example: DECOMPRESS and CACHING show the pause icon whatever readyWithoutMedia is, whereas
     * updateButtonText shows the view label when that flag is set. MEDIA always shows the read
     * icon.
     */
    public static void updateButtonImage(IssueInfo issue, Button actionButton) {
        switch (issue.getStatusOfIssue()) {
            case IssueInfo.READY_FOR_PURCHASE:
                actionButton.setBackgroundResource(R.drawable.ic_pay);
                break;
            case IssueInfo.READY_FOR_READING:
                actionButton.setBackgroundResource(R.drawable.ic_read);
                break;
            case IssueInfo.PAUSE_OF_DOWNLOADING:
                if (!issue.readyWithoutMedia)
                    actionButton.setBackgroundResource(R.drawable.ic_download);
                else {
                    actionButton.setBackgroundResource(R.drawable.ic_read);
                }
                break;
            case IssueInfo.READY_FOR_DOWNLOADING:
                actionButton.setBackgroundResource(R.drawable.ic_download);
                break;
            case IssueInfo.DOWNLOADING:
                actionButton.setBackgroundResource(R.drawable.icon_pause);
                break;
            case IssueInfo.DECOMPRESS:
                actionButton.setBackgroundResource(R.drawable.icon_pause);
                break;
            case IssueInfo.CACHING:
                actionButton.setBackgroundResource(R.drawable.icon_pause);
                break;
            case IssueInfo.MEDIA:
                actionButton.setBackgroundResource(R.drawable.ic_read);
                break;
        }
    }

    /**
     * A purchasable issue shows its price string and a downloadable one shows the free label. For
     * DECOMPRESS and CACHING, readyWithoutMedia switches the label from pause to view, matching
     * the paused case.
     */
    public static void updateButtonText(IssueInfo issue, Button actionButton) {
        switch (issue.getStatusOfIssue()) {
            case IssueInfo.READY_FOR_PURCHASE:
                actionButton.setText(issue.price);
                break;
            case IssueInfo.READY_FOR_READING:
                actionButton.setText(R.string.btn_view);
                break;
            case IssueInfo.PAUSE_OF_DOWNLOADING:
                if (!issue.readyWithoutMedia)
                    actionButton.setText(R.string.resume);
                else {
                    actionButton.setText(R.string.btn_view);
                }
                break;
            case IssueInfo.READY_FOR_DOWNLOADING:
                actionButton.setText(R.string.free);
                break;
            case IssueInfo.DOWNLOADING:
                actionButton.setText(R.string.pause);
                break;
            case IssueInfo.DECOMPRESS:
                if (issue.readyWithoutMedia) {
                    actionButton.setText(R.string.btn_view);
                } else {
                    actionButton.setText(R.string.pause);
                }
                break;
            case IssueInfo.CACHING:
                if (issue.readyWithoutMedia) {
                    actionButton.setText(R.string.btn_view);
                } else {
                    actionButton.setText(R.string.pause);
                }
                break;
            case IssueInfo.MEDIA:
                actionButton.setText(R.string.btn_view);
                break;
        }
    }
}
