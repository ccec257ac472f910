/*
 * Asks the server to check a purchase receipt for a user by filling the inherited parameters list
 * with action check_quittance, the purchase's original JSON and the user mail. On completion the
 * response body is read as an XML issue list and handed to the listener. getResult is overridden
 * to return false and is not used by this class's completion path.
 */
package com.evvirel.billing.subscriptions;

import com.evvirel.billing.utils.Purchase;
import com.evvirel.utils.NetworkUtils;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;

public class CheckSubscriptionTask extends BaseSubscriptionTask {
  private OnIssuesArrayListener listener;

  public CheckSubscriptionTask(Purchase purchase, String userMail,
                               OnIssuesArrayListener listener) {
    this.listener = listener;
    parameters = new ArrayList<>();
    parameters.add(new BasicNameValuePair("action", "check_quittance"));
    parameters.add(new BasicNameValuePair("quittance", purchase.getOriginalJson()));
    parameters.add(new BasicNameValuePair("userMail", userMail));
  }

  @Override
  protected void onPostExecute(HttpResponse response) {
    // The listener receives null when the body is the literal "false", otherwise the issue IDs
    // found, which may be an empty list.
    String responseString = NetworkUtils.httpResponseToString(response);
    ArrayList<String> issues =
        new SubscriptionIssuesParser(responseString).parseIssuesArray();
    if (listener != null)
      listener.onTaskComplete(issues);
  }

  @Override
  public boolean getResult(HttpResponse response) {
    return false;
  }
}
