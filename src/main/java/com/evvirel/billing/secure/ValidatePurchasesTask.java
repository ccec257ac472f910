/*
 * Runs PurchaseValidation.validate() in the background and, once it finishes, tells the listener
 * true only when nothing was filtered out.
 */
package com.evvirel.billing.secure;

import com.evvirel.billing.Receipt;
import com.evvirel.billing.subscriptions.OnSubscriptionTaskCompleteListener;
import com.evvirel.pdfreader.AsyncTask;

import java.util.ArrayList;

/**
 * Validates the receipts on the server and reports whether all of them are valid.
 */
public class ValidatePurchasesTask extends AsyncTask<Void, Void, ArrayList<Receipt>> {
  PurchaseValidation validation;
  ArrayList<Receipt> receipts;
  private OnSubscriptionTaskCompleteListener listener;

  public ValidatePurchasesTask(ArrayList<Receipt> receipts, String key,
                               OnSubscriptionTaskCompleteListener listener) {
    this.receipts = receipts;
    validation = new PurchaseValidation(receipts, key, null);
    this.listener = listener;
  }

  @Override
  protected ArrayList<Receipt> doInBackground(Void... arg0) {
    return validation.validate();
  }

  @Override
  protected void onPostExecute(ArrayList<Receipt> result) {
    super.onPostExecute(result);
    // ArrayList.equals compares size and order, and filtering keeps both order and the same
    // receipt objects, so equality means every receipt passed; a null result gives false.
    if (listener != null)
      listener.onTaskComplete(result != null && result.equals(receipts));
  }
}
