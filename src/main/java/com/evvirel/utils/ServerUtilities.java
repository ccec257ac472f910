package com.evvirel.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the publisher's server about push registration.
 */
public class ServerUtilities {

    private static final String TAG = "MyLog ServerUtilities";
    private static final String REGISTER_URL = "https://api.publisher.example/v2/register.api.php";

    /**
     * Sends the push token with the device id and the publication. Blocking: it runs on the
     * messaging service's worker thread. The server accepts the same token again, so a failure
     * is only logged and the next token refresh sends it anew.
     */
    public static boolean register(String token) {
        HttpURLConnection connection = null;
        try {
            String body = "token=" + URLEncoder.encode(token, "UTF-8")
                    + "&uid=" + URLEncoder.encode(Dependence.DEVICE_ID, "UTF-8")
                    + "&code=" + URLEncoder.encode(Dependence.PUB_ID, "UTF-8");
            connection = (HttpURLConnection) new URL(REGISTER_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = connection.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();

            int code = connection.getResponseCode();
            InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = is == null ? "" : ContentManager.readStream(is).trim();
            Log.i(TAG, "register: HTTP " + code + " " + answer);
            return code == HttpURLConnection.HTTP_OK && answer.equals("ok");
        } catch (IOException e) {
            Log.e(TAG, "register failed: " + e.toString());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
