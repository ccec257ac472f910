/*
 * Checks purchase signatures against a base64 public key. verifyPurchase wraps one purchase in a
 * single-element Receipt list and hands it to a ValidatePurchasesTask, then turns the task's
 * boolean outcome into an IabResult for the purchase-finished listener. verifyPurchases passes a
 * whole receipt list to PurchaseValidation and returns the list its validate() produces.
 */
package com.evvirel.billing.utils;

import com.evvirel.billing.Receipt;
import com.evvirel.billing.secure.PurchaseValidation;
import com.evvirel.billing.secure.ValidatePurchasesTask;
import com.evvirel.billing.subscriptions.OnIssuesArrayListener;
import com.evvirel.billing.subscriptions.OnSubscriptionTaskCompleteListener;

import java.util.ArrayList;

public class Security {

    /**
     * Starts asynchronous validation of a single purchase; the result is delivered
     * to the listener. Always returns true.
     */
    public static boolean verifyPurchase(final String base64PublicKey,final Purchase purchase, final IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener){
        boolean validPurchase = true;
        ArrayList<Receipt> receipts = new ArrayList<>(1);
        // The Receipt is built from the purchase's SKU, original JSON and signature, in that
        // order.
        receipts.add(new Receipt(purchase.getSku(),purchase.getOriginalJson(),purchase.getSignature()));

        ValidatePurchasesTask validatePurchasesTask = new ValidatePurchasesTask(receipts, base64PublicKey,
                new OnSubscriptionTaskCompleteListener() {
                    @Override
                    public void onTaskComplete(boolean result) {
                        // Code 0 reports success; -1003 reports a failed signature check and names
                        // the SKU in the message.
                        IabResult iabResult;
                        if (result){
                            iabResult = new IabResult(0, "Success");

                        } else {
                            iabResult = new IabResult(-1003, "Signature verification failed for sku " + purchase.getSku());

                        }
                        // A null listener is allowed: the outcome is still computed but goes
                        // nowhere.
                        if(iabPurchaseFinishedListener != null){
                            iabPurchaseFinishedListener.onIabPurchaseFinished(iabResult, purchase);
                        }
                    }
                });
        // The outcome reaches the caller only through onTaskComplete, never through the return
        // value below.
        validatePurchasesTask.execute();

        return validPurchase;
    }


    /**
     * Calls validate() directly and returns its list unchanged; the listener is handed to
     * PurchaseValidation and is not called here.
     */
    public static ArrayList<Receipt> verifyPurchases (final String base64PublicKey,
                                                      final ArrayList<Receipt> receipts,
                                                      final OnIssuesArrayListener listener){
        ArrayList<Receipt> issues = new PurchaseValidation(receipts,base64PublicKey,listener).validate();
        return  issues;
    }
}
