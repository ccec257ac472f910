package com.evvirel.publishlikeapi;

import android.util.Log;

import com.evvirel.pdfreader.RenderProxy;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

import java.util.Date;

/**
 * IssueInfo stores all info about current issue and manages of their statuses.
 */
public class IssueInfo {

    /**
     * Information parsed from useful XML tags.
     */
    public  String hash, title, month, year, headline, description, number, price;

    public Date date;

    /**
     * The lists of issue statuses during reading and purchasing.
     */
    public final static int READY_FOR_PURCHASE = 0;            //the issue has a price and is not purchased yet
    public final static int READY_FOR_DOWNLOADING = 1;         //the issue is free or purchased, but not downloaded
    public final static int READY_FOR_READING = 2;             //all requiments to media and pdf file are ready.
    public final static int DOWNLOADING = 3;                   //the issue archive is being downloaded
    public final static int PAUSE_OF_DOWNLOADING = 4;
    public final static int READY_FOR_READ_WO_MEDIA = 5;
    public final static int DECOMPRESS = 6;
    public final static int CACHING = 7;   //fty exists but not all pages are in the cache directory.
    public final static int MEDIA = 8;   //the media archive is being downloaded

    /**
     * publication is not paying or it's free and we already gone to read without media
     */
    public boolean readyWithoutMedia;
    /**
     * existing of label 'favorite'
     */
    public boolean favorite;

    boolean isPurchased = false;

    /** statusOfIssue - stores current status of issue. Status changes under special conditions. */
    int statusOfIssue;

    /** contains the name of current publication to determine the name of Issue.
     */
    public String publication;

    /** the constructor for issue with readyWithoutMedia = false.
     */
    public IssueInfo(){
        readyWithoutMedia = false;
    }

    /**
     * getNumberInfo() returns number string with all flow issue values.
     *
     * @return the full number "nn, mm/yyyy"
     */
    public String getNumberInfo(){
        StringBuilder number_info_sb = new StringBuilder();
        if(this.number != null && this.number.length() > 0) {
            number_info_sb.append(this.number);
            number_info_sb.append(", ");
        }
        if(this.month != null && this.month.length() > 0) {
            number_info_sb.append(this.month);
            number_info_sb.append("/");
        }
        if(this.year != null && this.year.length() > 0) {
            number_info_sb.append(this.year);
        }
        return number_info_sb.toString();
    }

    /**
     * checkStatus() make determine of current status in issue.
     *
     * Check the files in the folder BASE_DIR/PubId/IssueId/
     * @return statusOfIssue of this issue if there's some changes by names of existing files,
     * and the current Status if there's no any changes.
     */
    public int checkStatus() {
        // Status is inferred from which file exists in the issue folder, checked in download
        // order: partial archive, then full archive, then the unpacked .fty. The first match wins,
        // so the order must stay.
        String issueZipFileName = Dependence.BASE_DIR + publication + "/" + hash + "/" + hash + ".zip.smartreader";
        if (ContentManager.checkFile(issueZipFileName)) {
            return DOWNLOADING;
        } else {
            // A plain .zip means the download finished but unpacking has not, so the issue is
            // reported as decompressing.
            String issueDecompressionPath = issueZipFileName.replace(".zip.smartreader", ".zip");

           if(ContentManager.checkFile(issueDecompressionPath)){
               return DECOMPRESS;

           } else {
                String issue_pdf_path = issueDecompressionPath.replace(".zip", ".fty");
                if(ContentManager.checkFile(issue_pdf_path)) {
                    // Right after a download the page cache is not expected yet, so the issue
                    // counts as readable without scanning the cache.
                    if(getStatusOfIssue() == DOWNLOADING){
                        return READY_FOR_READING;
                    }
                    if(checkCachePages()){
                        return READY_FOR_READING;
                    } else {
                        return CACHING;
                    }
                } else if(getStatusOfIssue() != PAUSE_OF_DOWNLOADING) {
                    return getStatusOfIssue();
                }
           }
        }
        return DOWNLOADING;
    }

    public int getMediaStatus(){
        // The media archive follows the same naming as the issue archive, with "_media" before the
        // extension, and is checked in the same partial, full, none order.
        String mediaPath = Dependence.BASE_DIR + publication + "/" + hash + "/" + hash + "_media.zip.smartreader";
        if (ContentManager.checkFile(mediaPath)){
            return MEDIA;
        } else {
            mediaPath = mediaPath.replace(".zip.smartreader", ".zip");
            if(ContentManager.checkFile(mediaPath)){
                return DECOMPRESS;
            }else {
                // With no media archive on disk, media is treated as done and the issue as
                // readable.
                return READY_FOR_READING;
            }
        }
    }

    /**
     * checkCachePages() check for cache pages existence
     * @return true if every page of the issue is in the cache folder.
     */
    public boolean checkCachePages() {
        String issuePdf = Dependence.BASE_DIR + publication + "/" + hash + "/" + hash + ".fty";
        // The cache folder path ends in a double slash, so page names become "cache//page0.tmp";
        // the same string is used in the existence check below.
        String cachePdfPages = Dependence.BASE_DIR + publication + "/" + hash + "/cache//";

        int pageCount;
        if (ContentManager.checkFile(cachePdfPages)) {
            try {
                // The renderer is opened only to count pages and is released before the file loop.
                // If countPages throws, onDestroy is skipped and the catch returns false.
                RenderProxy render = new RenderProxy(issuePdf);
                pageCount = render.countPages();
                render.onDestroy();
                    //check cache files in folder.
                for (int i = 0; i < pageCount; i++) {
                    String page = cachePdfPages + "page" + i + ".tmp";
                    if (ContentManager.checkFile(page) == false) {
                        Log.d("MyLog_IssueInfo", "page " + i + " does not exist");
                         return false;
                    }
                }
            } catch (Exception e) {
                Log.d("MyLog_Publication", e.toString());
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /** Method adds initial info according to "price" field information.
     */
    public void addInitialInfo(){
        favorite = false;
        readyWithoutMedia = false;

        // A blank price or exactly "0" after trimming means free. "0.00" is not equal to "0" and
        // counts as paid. A null price throws here.
        if(price.trim().isEmpty() || price.trim().equals("0")){
            statusOfIssue = READY_FOR_DOWNLOADING;
        } else {
            statusOfIssue = READY_FOR_PURCHASE;
        }
    }
    /**
     * onDelete() - keeps the status "BUY" for a not purchased issue, otherwise
     * returns the status back to "ready for downloading", and resets the flags.
     */
    public void onDelete() {
        // Unpurchased issues keep the buy status after deletion; any other status drops back to
        // ready for downloading.
        if(statusOfIssue == READY_FOR_PURCHASE){
            statusOfIssue = READY_FOR_PURCHASE;
        } else {
            statusOfIssue = READY_FOR_DOWNLOADING;
        }
        favorite = false;
        readyWithoutMedia = false;
    }
    /**
     * setReadyWithMedia() updates status of this issue
     * when it is ready to read with media
     */
    public void setReadyWithMedia(){
        statusOfIssue = READY_FOR_READING;
        readyWithoutMedia = false;
    }
    /**
     * setReadyWithoutMedia() updates status of this issue
     * when we are starting reading without media
     */
    public void setReadyWithoutMedia(){
        // Reading without media sets the MEDIA status, so the media archive is still shown as
        // pending.
        statusOfIssue = MEDIA;
        readyWithoutMedia = true;
    }

    public int getStatusOfIssue() {
        return statusOfIssue;
    }

    public void setStatusOfIssue(int status){
        this.statusOfIssue = status;
    }

    /**
     * Returns true when the status changed. An issue whose .fty is already on disk becomes
     * readable at once.
     */
    public boolean setPurchased(){
        isPurchased = true;
        String fty_file = Dependence.BASE_DIR + publication + "/" + hash + "/" + hash + ".fty";
        if(ContentManager.checkFile(fty_file)){
            statusOfIssue = READY_FOR_READING;
            return  true;
        } else {
            // Without a local file, only an issue still waiting for purchase moves on; any other
            // status is left as is and false is returned.
            if(statusOfIssue == READY_FOR_PURCHASE) {
                statusOfIssue = READY_FOR_DOWNLOADING;
                return true;
            } else {
                return false;
            }
        }
    }

}
