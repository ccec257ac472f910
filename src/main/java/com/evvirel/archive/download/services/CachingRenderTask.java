/*
 * Renders a PNG thumbnail of each page of an issue's PDF into a cache folder on a background task,
 * and reports progress and completion. doInBackground opens the document with RenderProxy, skips
 * pages whose cache file exists, and saves the rest via saveCache. onProgressUpdate turns the
 * first progress call into a start broadcast (type 16) and later calls into progress broadcasts
 * (type 14). onPostExecute sends type 15 to the Dependence.INTENT_SERVICE action so the service
 * can finish the caching task.
 */
package com.evvirel.archive.download.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import com.evvirel.pdfreader.RenderProxy;
import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.ExplicitFromImplicitIntent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class CachingRenderTask extends LocalAsyncTask {
    String TAG = "MyLog CachingRenderTask";
    Context mContext;
    String hash;
    String pub_id;
    String outputDir;
    String pdfFile;

    public CachingRenderTask(Context context, String issueHash, String pub_id) {
        hash = issueHash;
        this.mContext = context;
        this.pub_id = pub_id;
        // Example: pub_id "p1" and hash "h1" give the directory BASE_DIR + "p1/h1/" and the
        // document BASE_DIR + "p1/h1/h1.fty"; cache files go into its cache subfolder.
        this.outputDir = Dependence.BASE_DIR + this.pub_id + "/" + this.hash + "/";
        this.pdfFile = this.outputDir + this.hash + ".fty";
        this.type = "caching";
        // type and name belong to LocalAsyncTask; the name joins type, publication id and hash,
        // e.g. "caching_p1_h1".
        this.name = this.type + "_" + this.pub_id + "_" + this.hash;
    }

    /**
     * Writes the page as PNG to cache/pageN.tmp; a null bitmap is ignored, and a write error is
     * logged and leaves no file, so the page is not taken for cached.
     */
    public void saveCache(Bitmap bitmap, int page) {
        if (bitmap == null) {
            return;
        }

        new File(outputDir + "/cache/").mkdirs();

        String filename = "page" + page + ".tmp";
        File output = new File(outputDir + "/cache/", filename);
        OutputStream outStream = null;
        try {
            outStream = new FileOutputStream(output);
            bitmap.compress(Bitmap.CompressFormat.PNG, 95, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            try {
                if (outStream != null) outStream.close();
            } catch (IOException ignored) {
            }
            output.delete();
        }
    }

    /**
     * A page counts as cached when ContentManager.checkFile accepts the same path that saveCache
     * writes, so pages from an interrupted run are not rendered again.
     */
    private boolean checkCache(int page) {
        String filename = outputDir + "/cache/page" + page + ".tmp";
        return ContentManager.checkFile(filename);
    }

    /**
     * Writes xml to cache/pageN.inf under dir. The cache folder must already exist because this
     * method does not create it, and any error is printed and swallowed.
     */
    public static void writeInfFile(String dir, String xml, int page) {
        OutputStream out = null;
        OutputStreamWriter outWriter = null;
        try {

            out = new FileOutputStream(dir + "/cache/" + "page" + page + ".inf");
            outWriter = new OutputStreamWriter(out);
            outWriter.write(xml);
            outWriter.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outWriter != null) outWriter.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // onProgressUpdate recognises this fixed pair as the start signal.
            publishProgress("0", "first update");
            RenderProxy proxy = new RenderProxy(this.pdfFile);
            int countPages = proxy.countPages();

            for (int i = 0; i < countPages; i++) {
                // Cancellation is checked once per page, so a render already under way finishes
                // first.
                if (isCancelled()) {
                    return null;
                }

                if (checkCache(i)) {
                    continue;
                }

                // Every page is sized from page 0. The width is fixed at 240 and the other side is
                // scaled by x over y, e.g. 600 by 800 gives (int)(240/800f*600) = 180.
                PointF size = proxy.getPageSize(0);
                int cacheThumbWidth = 240;
                int cacheThumbHeight = (int) ((float) cacheThumbWidth / (int) size.y * (int) size.x);

                int left = 0;
                int top = 0;

                Bitmap bitmap = null;

                try {
                    bitmap = proxy.drawPage(i, cacheThumbHeight, cacheThumbWidth, left, top, cacheThumbHeight, cacheThumbWidth);
                    // A failed draw or save loses only this page; the loop and its progress report
                    // carry on.
                    saveCache(bitmap, i);
                    bitmap.recycle();
                } catch (Exception e) {
                    Log.d("MyLog", e.toString());
                }

                // The percent is truncated from the number of pages done: index 0 of 3 sends "33"
                // and index 2 sends "100". Cached pages skipped above send nothing.
                publishProgress("" + (int) ((i + 1) / (float) countPages * 100), "" + (i + 1) + "/" + countPages);
                Log.d("ProgressUpd PagesDwld", "i = " + Integer.toString(i + 1) + "  pagecount = " + Integer.toString(countPages) + "  value=" + Integer.toString((int) ((i + 1.0f) / countPages * 100)));
            }
        } catch (Exception e) {
            // An error while opening or counting the document is logged, and the method still
            // returns normally.
            Log.d("MyLog", e.toString());
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {

        // Only the exact pair ("0", "first update") counts as the start event; every other call
        // carries a percent in values[0].
        if (values[0].equals("0") && (values.length == 2 && values[1].equals("first update"))) {
            Intent intent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
            intent.putExtra("type", 16);
            intent.putExtra("task_hash", hash);
            Log.d("MyLog"," Caching START for " + hash);
            mContext.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
            intent.putExtra("type", 14);
            intent.putExtra("caching_progress", values[0]);
            intent.putExtra("task_hash", hash);
            Log.d("MyLog"," CACHING_PROCESS intent update  with " + hash  + " hash // values = "  + values[0]);
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d("MyLog" , " Caching COMPLETE");
        // Completion goes to the service rather than the broadcast receiver, so the service can
        // update its helper and manager.
        Intent intent = new Intent(Dependence.INTENT_SERVICE);
        intent.putExtra("type", 15);
        intent.putExtra("task_hash", hash);
        mContext.startService(ExplicitFromImplicitIntent.createExplicitFromImplicitIntent(mContext, intent));
        super.onPostExecute(aVoid);
    }
}
