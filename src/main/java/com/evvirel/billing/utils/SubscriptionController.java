/*
 * Tracks the user's yearly subscriptions and decides whether a given date falls inside a paid
 * period. Purchases are fed in one by one through addPursachedSub, which records their product IDs
 * and purchase dates. setSubscriptions then marks each offered SkuDetails as purchased or not,
 * counts the matches, picks the SKU stored in availableSubscriptions and builds setFreePeriods
 * from the purchase dates. setFree answers date queries from those periods. Every addPursachedSub
 * call must come before setSubscriptions, because the purchase count and the periods are read from
 * the lists it fills.
 */
package com.evvirel.billing.utils;

import android.content.Context;
import android.util.Log;

import com.evvirel.publishlikeapi.Publication;
import com.evvirel.publishlikeapi.PublicationAPI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SubscriptionController {

    /**
     * Template: "xxxx" is replaced by a publication hash, and a sequence number is appended to the
     * end.
     */
    public static final String SUB_ONE_YEAR = "sub_xxxx_1year_";
    /**
     * genSubSkuList counts from 1 while below this value, so it makes numbers 1 to 11, eleven SKUs
     * per publication.
     */
    public static final int MAX_SUB_NUMBER = 12;
    /**
     * Gets one entry per SkuDetails passed to setSubscriptions; entries are appended on each call
     * and never cleared.
     */
    public ArrayList <Subscriptions> subscriptions = new ArrayList<>();
    public String availableSubscriptions;
    Context mContext;
    /**
     * Number of offered SKUs that setSubscriptions found among the purchased IDs;
     * MenueListAvilableSubs uses it as a position.
     */
    public int pursachedSubsCount = 0;
    public ArrayList <String> subSkuList;
    public ArrayList < String> pursachedSubSkuList = new ArrayList<>();

    public ArrayList<OwnedSkuDetails> purcgasedSubs = new ArrayList<>();
    /**
     * Purchase dates in the order addPursachedSub received them, index-aligned with purcgasedSubs
     * and pursachedSubSkuList.
     */
    public ArrayList<Date> subPeriods = new ArrayList<>();
    // Pairs of [start, end] dates: even index is the start, odd index the end
    public ArrayList <Date> setFreePeriods = new ArrayList<>();

    String TAG = "TEST SUBS sku";

    {
        Log.d(TAG, "в методе SubscriptionController ");

    }

    public SubscriptionController(Context mContext) {
        this.mContext = mContext;
        subPeriods = new ArrayList<>();
    }

    public void addPursachedSub(OwnedSkuDetails pSub){
        Log.d(TAG, " в методе addPursached Sub ");
        Log.d(TAG, "SUB pSub "+ pSub.toString());
        purcgasedSubs.add(pSub);
        Log.d(TAG, "SUB purcgasedSubs " + purcgasedSubs.toString());

        pursachedSubSkuList.add(pSub.getProductId());
        subPeriods.add(new Date(pSub.getPurchaseTime()));
        Log.d(TAG, " addPursached Sub" + pursachedSubSkuList.toString());

    }
    public void setSubscriptions(ArrayList<SkuDetails> subscriptionList) {
        Log.d(TAG, " setSubscriptions в методе");
        // subscriptionList must not be empty: get(0) throws IndexOutOfBoundsException before any
        // work is done.
        Log.d(TAG, "setSubscriptions subscriptionList =" + subscriptionList.get(0).getSku().toString());
        for (SkuDetails skuDetails : subscriptionList) {
            boolean isPurchased = false;
            // Matching uses String equality against the product IDs recorded by addPursachedSub.
            if (pursachedSubSkuList.contains(skuDetails.getSku())) {
                Log.d(TAG, "setSubscriptions да " + pursachedSubsCount + " "+skuDetails.getSku().toString());
                isPurchased=true;
                pursachedSubsCount++;
                Log.d(TAG, "setSubscriptionsSub is Purchased 2= setSubscriptions=" + pursachedSubSkuList.toString());
            }
            subscriptions.add(new Subscriptions(skuDetails, isPurchased));
        }
        Log.d(TAG, "setSubscriptions setSubscriptions" + subscriptions.toString());

        // Runs after the loop, because MenueListAvilableSubs reads the final count.
        MenueListAvilableSubs();
        genSetFreePeriods();

    }
    public boolean isPursachedSubscriptions () {
        Log.d(TAG, "isPursachedSubscriptions() ");
        return (purcgasedSubs.size() > 0);
    }
        /**
         * Builds back-to-back one-year windows. The first purchase opens [p0, p0 + 1 year]. Each
         * later purchase i is compared with the end of the previous window: if that end is at or
         * before purchase i, a new window starts at the purchase; otherwise it starts at the
         * previous end, so overlapping purchases stack coverage. Example: purchases at months 0
         * and 3 give windows [0, 12] and [12, 24]; a third purchase at month 30 gives [30, 42].
         */
        public void genSetFreePeriods(){
        Log.d(TAG, " SubPeriodControl в методе");
        Calendar cal = Calendar.getInstance();

            Log.d(TAG, " SubPeriodControl subPeriods.size ="+subPeriods.size());
        // The first window is seeded only when setFreePeriods is still empty.
        if(subPeriods.size() > 0 & setFreePeriods.size() == 0) {
            setFreePeriods.add(subPeriods.get(0));
                cal.setTime(subPeriods.get(0));
                cal.add(Calendar.YEAR, 1);
                setFreePeriods.add(cal.getTime());
                 }
        for (int i = 1; i < subPeriods.size(); i++) {
            // Window k sits at indexes 2k and 2k+1, so j is the end date of window i-1.
            int j = 2 *i-1;
            Log.d(TAG, " SubPeriodControl sku в цикле="+j);
            if(setFreePeriods.get(j).getTime()<=subPeriods.get(i).getTime()){
                setFreePeriods.add(subPeriods.get(i));
                cal.setTime(subPeriods.get(i));
                cal.add(Calendar.YEAR, 1);
                setFreePeriods.add(cal.getTime());
            } else {
                // Overlap: the new window starts where the previous one ends and runs one more
                // year.
                setFreePeriods.add(setFreePeriods.get(j));
                cal.setTime(setFreePeriods.get(j));
                cal.add(Calendar.YEAR, 1);
                setFreePeriods.add(cal.getTime());
            }
            Log.d(TAG, " SubPeriodControl sku setFreePeriods 0 =" + setFreePeriods.toString());
        }

        Log.d(TAG, "setFreePeriods"+setFreePeriods.toString());
        Log.d(TAG, "setFreePeriods"+ setFreePeriods.size());

    }

    /**
     * Returns true when d lies strictly inside any [start, end] pair, so a date exactly on a
     * boundary does not count. i is stepped twice per pass and always points at a start date.
     * publicationSku is only logged.
     */
    public boolean setFree (Date d, String publicationSku){
        boolean statusSub = false;
        Log.d(TAG, "в методе setFree(Date d) ");
        Log.d("SKU setFree", " data"+d + "setFreePeriods "+setFreePeriods.size() + " " + publicationSku);
        for (int i=0; i < setFreePeriods.size(); i++){
            Log.d("SKU setFree", " в цикле" +d.toString());
            if(( setFreePeriods.get(i).getTime() < d.getTime()) && (d.getTime() < setFreePeriods.get(i+1).getTime())){
                Log.d("SKU setFree", " data" + d+ " start "+ new Date (setFreePeriods.get(i).getTime()).toString() + " end " + new Date(setFreePeriods.get(i+1).getTime()));
                statusSub = true;
            }
            i++;
        }
            return statusSub;
    }


    /**
     * Rebuilds subSkuList from scratch on each call. For each publication from PublicationAPI with
     * hash h, it adds sub_h_1year_1 through sub_h_1year_11.
     */
    public ArrayList<String> genSubSkuList(){
        Log.d(TAG, "в методе MenueListAvilableSubs() ");
        subSkuList = new ArrayList<>();

        for (Publication publication : PublicationAPI.getInstance().getPublicationList()) {
            for (int i = 1; i < MAX_SUB_NUMBER; i++) {
                subSkuList.add(SUB_ONE_YEAR.replace("xxxx", publication.hash) + i);
            }
        }

       Log.d(TAG, " genSubSkuList()" + subSkuList.toString());
        return subSkuList;
    }


    /**
     * Reads the SKU at position count-1 in the list built by setSubscriptions. For example, two
     * purchased matches select subscriptions.get(1), whichever SKUs those two were. With no
     * matches, availableSubscriptions is left as it was.
     */
    public void MenueListAvilableSubs() {
        Log.d(TAG, "в методе MenueListAvilableSubs() ");
        Log.d(TAG, "availableSubscriptions size = " + pursachedSubsCount);
        if (pursachedSubsCount < 1) {
            Log.d(TAG, "Counter = " + pursachedSubsCount);
            Log.d(TAG, "MenueListAvilableSubs NONE ANY SUBS");
        } else {
            Log.d(TAG, "Counter = " + pursachedSubsCount);
            availableSubscriptions = subscriptions.get(pursachedSubsCount-1).skuDetails.mSku;
            Log.d(TAG, "availableSubscriptions " + availableSubscriptions);

        }
    }
}
