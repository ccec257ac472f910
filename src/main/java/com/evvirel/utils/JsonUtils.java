package com.evvirel.utils;

import android.util.Base64;
import android.util.Log;

import com.evvirel.billing.Receipt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class JsonUtils {

    private static final String TAG = "MyLog JsonUtils";

    /**
     * The receipts sent for validation: [{"sku":..., "originalJson":..., "signature":...}, ...].
     */
    public static JSONArray createReceiptsArray(ArrayList<Receipt> receipts) {
        JSONArray array = new JSONArray();
        for (Receipt receipt : receipts) {
            JSONObject item = new JSONObject();
            try {
                item.put("sku", receipt.sku);
                item.put("originalJson", receipt.originalJson);
                item.put("signature", receipt.signature);
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
            array.put(item);
        }
        return array;
    }

    /**
     * A JSON array of strings as a list; null when the text is empty or not such an array.
     */
    public static ArrayList<String> parseJsonArray(String json) {
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
            return null;
        }
    }

    /**
     * The data as Base64 of its UTF-8 bytes, for storing in preferences.
     */
    public static String createEncodedJson(String data) {
        try {
            return Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
