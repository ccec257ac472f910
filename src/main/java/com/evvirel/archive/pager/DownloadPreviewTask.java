/*
 * Downloads the publication's table-of-contents archive as preview.zip into the publication
 * folder. After a successful download, onPostExecute unpacks it on the main thread into the
 * preview subfolder with Decompress. The downloaded flag carries the result from the background
 * step to onPostExecute.
 */
package com.evvirel.archive.pager;

import android.os.AsyncTask;
import android.util.Log;

import com.evvirel.archive.download.services.Decompress;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadPreviewTask extends AsyncTask<Void, Void, Void> {

    private String link;
    private String zipPath;
    private String dirPath;
    private boolean downloaded;
    String TAG = "MyLog_Preview";

    public DownloadPreviewTask(String pubId) {
        // The PUB_ID marker in the template is replaced by the publication id passed in.
        this.link = "https://api.publishlike.com/v2/solteto.api.php?code=PUB_ID&type=toc";
        link = link.replace("PUB_ID", pubId);
        // For id 42, zipPath ends in 42/ and dirPath ends in 42/preview/, both under BASE_DIR.
        zipPath = Dependence.BASE_DIR + pubId + "/";
        dirPath = Dependence.BASE_DIR + pubId + "/preview/";
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            URL url = new URL(link);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            if(urlConnection != null){
                urlConnection.setDoInput(true);
                // Connecting and each read wait 10 s at most.
                urlConnection.setConnectTimeout(10*1000);
                urlConnection.setReadTimeout(10*1000);
                urlConnection.connect();
            }

            InputStream inputStream = urlConnection.getInputStream();

            File dir = new File(zipPath);
            if (!dir.exists()) {
                // mkdirs also creates any missing parent folders.
                dir.mkdirs();
            }
            File zipFile = new File(dir, "preview.zip");
            FileOutputStream fileOutputStream = new FileOutputStream(zipFile);

            // Copies in 4096-byte chunks until read returns -1 at the end of the stream. An
            // exception partway leaves a partial preview.zip, and downloaded stays false.
            byte[] buffer = new byte[4096];
            int bufferLength;
            while((bufferLength = inputStream.read(buffer)) != -1){
                fileOutputStream.write(buffer, 0, bufferLength);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
            inputStream.close();
            urlConnection.disconnect();
            // The flag is set only after all streams are closed, so an error while closing also
            // counts as a failed download.
            downloaded = true;
            return null;
        } catch (Exception e){
            Log.d(TAG, "downloadPreview: " + e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // A failed download leaves nothing to unpack, and no preview folder that would stop the
        // next start from fetching the previews. zipPath already ends with "/", so the path
        // contains "//".
        if (!downloaded)
            return;
        Decompress unzip = new Decompress(zipPath + "/preview.zip", dirPath);
        unzip.unzip();
        Log.d(TAG, "downloadPreview complete");
    }
}
