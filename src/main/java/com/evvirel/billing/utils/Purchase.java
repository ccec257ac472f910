/*
 * Parses a store purchase's JSON once, in the constructor, into its item id, package, time and
 * token, and keeps the raw JSON and signature unchanged beside them; the getters only read these
 * fields.
 */
package com.evvirel.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON (INAPP_PURCHASE_DATA) and signature
 * (INAPP_DATA_SIGNATURE). The signature is checked by the server, not here.
 */
public class Purchase {
    String mItemType;
    String mSku;
    String mPackageName;
    String mToken;
    long mPurchaseTime;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException here, so no Purchase is built.
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mPackageName = o.optString("packageName");
        // A missing purchaseTime reads as 0.
        mPurchaseTime = o.optLong("purchaseTime");
        // Prefers the "token" key and falls back to "purchaseToken"; with neither, the token is an
        // empty string.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }

    public String getSku() { return mSku; }

    public String getPackageName() { return mPackageName; }

    public String getToken() { return mToken; }

    public String getOriginalJson() { return mOriginalJson; }

    public String getSignature() { return mSignature; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
