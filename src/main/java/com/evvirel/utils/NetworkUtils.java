package com.evvirel.utils;

import android.util.Log;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;

public class NetworkUtils {

    /**
     * Body of the response as text; "" when there is no response or it can not be read, so the
     * parsers get no null.
     */
    public static String httpResponseToString(HttpResponse response) {
        if (response == null) {
            return "";
        }
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return "";
        }
        try {
            return EntityUtils.toString(entity, "UTF-8");
        } catch (IOException e) {
            Log.d("MyLog NetworkUtils", e.toString());
            return "";
        }
    }
}
