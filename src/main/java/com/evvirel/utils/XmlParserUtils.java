package com.evvirel.utils;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parsers over server XML, with the local copy as the fallback. The local file is only
 * read here: catalogue.xml also keeps the issues' local state (favorite, statusOfIssue), so
 * server XML is never written over it.
 */
public class XmlParserUtils {

    private static final String TAG = "MyLog XmlParserUtils";

    /**
     * Parser at the start of the XML fetched from url, or of localPath when the fetch fails.
     * Null when neither gives a document. The request runs on a worker thread, as Android refuses
     * network on the main thread, where the archive's reload calls this; the caller waits for it.
     */
    public static XmlPullParser prepareXppForXmlResult(String url, String localPath) {
        FutureTask<String> request = new FutureTask<>(() -> download(url));
        new Thread(request).start();
        String response = null;
        try {
            response = request.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.d(TAG, e.toString());
        }
        return prepareXppFromString(response, localPath);
    }

    /**
     * Parser over a response already downloaded; localPath is read when the response is null or
     * empty.
     */
    public static XmlPullParser prepareXppFromString(String response, String localPath) {
        if (response == null || response.trim().length() == 0) {
            return prepareXppForLocalFile(localPath);
        }
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(response));
            return xpp;
        } catch (XmlPullParserException e) {
            Log.d(TAG, e.toString());
            return prepareXppForLocalFile(localPath);
        }
    }

    /**
     * Parser over a local file; null if the path is null or the file is missing.
     */
    public static XmlPullParser prepareXppForLocalFile(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            // Read whole, so the file is closed before the caller walks the parser.
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(ContentManager.readFile(path)));
            return xpp;
        } catch (XmlPullParserException e) {
            Log.d(TAG, e.toString());
        }
        return null;
    }

    /**
     * Body of a GET request, or null on any failure or a status other than 200.
     */
    private static String download(String link) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(30 * 1000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "HTTP " + connection.getResponseCode() + " for " + link);
                return null;
            }
            return ContentManager.readStream(connection.getInputStream());
        } catch (IOException e) {
            Log.d(TAG, "download " + link + ": " + e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
