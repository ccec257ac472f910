/*
 * Downloads one issue's large cover by hash on a background thread and saves it as a PNG named by
 * the hash in the cover folder. It then tells the listener on the main thread. The listener is
 * called whether or not the download worked, so it has to check the file itself.
 */
package com.evvirel.archive.pager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.evvirel.archive.download.services.IOnTaskCompleteListener;
import com.evvirel.utils.Dependence;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadCoverTask extends AsyncTask<Void, Void, String> {

    IOnTaskCompleteListener listener;
    private String hash;

    public DownloadCoverTask(IOnTaskCompleteListener listener, String hash) {
        this.listener = listener;
        this.hash = hash;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            String link = "https://api.publishlike.com/v2/solteto.api.php?code=@HASH&type=bigcover";
            URL url = new URL(link.replace("@HASH", hash));
            URLConnection connection = url.openConnection();
            connection.setUseCaches(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            Bitmap bm = BitmapFactory.decodeStream(bis);
            bis.close();
            inputStream.close();
            saveBigCover(bm);

        } catch (IOException e) {
            Log.d("MyLog", e.toString());
        }

        // Nothing reads this value; onPostExecute only passes the hash on.
        return "123";
    }

    @Override
    protected void onPostExecute(String result) {
        // Also runs after an IOException in doInBackground, so the listener may find no cover file
        // for this hash.
        listener.onTaskComplete(hash);
    }

    private void saveBigCover(Bitmap bitmap) {
        // An answer that is no image gives no bitmap, and then no file is written.
        if (bitmap == null) {
            return;
        }
        // The cover folder must already exist; a file with the same hash is overwritten.
        File file = new File(Dependence.COVER_DIR + "/" + hash);
        try {
            OutputStream fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 95, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MyLogDownloadCoversTask", e.toString());
        }
    }
}
