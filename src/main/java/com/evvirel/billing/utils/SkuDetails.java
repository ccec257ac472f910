package com.evvirel.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the store's DETAILS_LIST answer (a JSON string).
 */
public class SkuDetails {
    String mSku;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
    }

    public String getSku() { return mSku; }

    @Override
    public String toString() { return "SkuDetails:" + mJson; }
}
