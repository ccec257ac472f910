package com.evvirel.utils;

public class TextUtils {

    /**
     * The code parameter of a download URL, e.g. "abc" from
     * ".../reader.api.php?code=abc&type=zip"; null if the URL has none.
     */
    public static String extractHashFromUrl(String url) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        if (query < 0) {
            return null;
        }
        for (String param : url.substring(query + 1).split("&")) {
            if (param.startsWith("code=")) {
                return param.substring("code=".length());
            }
        }
        return null;
    }
}
