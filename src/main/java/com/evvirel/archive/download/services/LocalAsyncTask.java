package com.evvirel.archive.download.services;

import android.os.AsyncTask;

/**
 * Base of the on-device steps (unzip, page caching) that DownloadManager runs after a download.
 */
public abstract class LocalAsyncTask extends AsyncTask<Void, String, Void> {

    /**
     * Kind of step: "unzip_pdf", "unzip_media" or "caching". UnzipTask sends it to the service as
     * "unzip_type".
     */
    String type;

    /**
     * type + "_" + pub_id + "_" + hash, so there is one task of each kind per issue.
     */
    String name;
}
