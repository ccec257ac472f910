/*
 * Holds one offered subscription's SkuDetails with status flags; SubscriptionController creates it
 * with isPurchased set from its list of purchased IDs. No method here changes isActual, inMenue or
 * the two date fields.
 */
package com.evvirel.billing.utils;

import android.util.Log;

import java.util.Date;

public class Subscriptions {
    public Date purchaseTime;
    public Date endSubTime;
    public SkuDetails skuDetails;
    public boolean isActual = false;
    public boolean isPurchased;
    public boolean inMenue = false;

    public Subscriptions(SkuDetails skuDetails, boolean isPurchased) {
        this.skuDetails = skuDetails;
        this.isPurchased = isPurchased;
    }

    public void setPurchased(){

    }
    public  void  checkTime (){
        Log.d("Subscriptions Sku", " " + skuDetails.mSku + " ");

    }

    /**
     * The two date fields are left out of this text.
     */
    @Override
    public String toString() {
        return "Subscriptions{" +
                "skuDetails=" + skuDetails +
                ", isActual=" + isActual +
                ", isPurchased=" + isPurchased +
                ", inMenue=" + inMenue +
                '}';
    }
}
