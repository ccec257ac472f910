package com.evvirel.archive.download.services;

import android.os.AsyncTask;
import android.util.Log;

import com.evvirel.utils.ContentManager;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the text at a URL with a GET on a background thread and hands it to the listener on the
 * UI thread; the listener gets null when the request fails or the server answers with an error.
 */
public class DownloadTextTask extends AsyncTask<Void, Void, String> {

    private String url;
    private IOnTaskCompleteListener listener;
    private volatile boolean finished = false;

    public DownloadTextTask(String url, IOnTaskCompleteListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("MyLog", "text download " + url + " answered " + connection.getResponseCode());
                return null;
            }
            return ContentManager.readStream(connection.getInputStream());
        } catch (Exception e) {
            Log.d("MyLog", "text download " + url + ": " + e.toString());
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Set before the listener runs, because the listener may ask whether every publication
        // has loaded (Publication.isLoaded).
        finished = true;
        if (listener != null)
            listener.onTaskComplete(result);
    }

    public boolean getFinished() {
        return finished;
    }
}
