package com.evvirel.billing.utils;

/**
 * An owned subscription as SubscriptionController keeps it: its product id and purchase time
 * (epoch milliseconds).
 */
public class OwnedSkuDetails {
    String mProductId;
    long mPurchaseTime;

    public OwnedSkuDetails(Purchase purchase) {
        mProductId = purchase.getSku();
        mPurchaseTime = purchase.mPurchaseTime;
    }

    public String getProductId() { return mProductId; }

    public long getPurchaseTime() { return mPurchaseTime; }

    @Override
    public String toString() { return "OwnedSkuDetails{" + mProductId + ", purchaseTime=" + mPurchaseTime + "}"; }
}
