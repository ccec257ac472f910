/*
 * Requests the issue IDs a user is subscribed to for one publication by filling the inherited
 * parameters list with action get_issues, the user mail and the publication hash. The reply is
 * parsed as an XML list of issue IDs and passed to the listener. getResult is overridden to return
 * false and is not used by this class's completion path.
 */
package com.evvirel.billing.subscriptions;

import com.evvirel.utils.NetworkUtils;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;

public class GetSubscribedIssuesTask extends BaseSubscriptionTask {
  private OnIssuesArrayListener listener;

  public GetSubscribedIssuesTask(String userMail, String pubId, OnIssuesArrayListener listener) {
    this.listener = listener;
    initParameters(userMail, pubId);
  }

  private void initParameters(String userMail, String pubId) {
    parameters = new ArrayList<>();
    parameters.add(new BasicNameValuePair("action", "get_issues"));
    parameters.add(new BasicNameValuePair("userMail", userMail));
    parameters.add(new BasicNameValuePair("publicationHash", pubId));
  }

  @Override
  protected void onPostExecute(HttpResponse response) {
    String responseString = NetworkUtils.httpResponseToString(response);
    // Null reaches the listener when the server answers the literal "false"; otherwise the list
    // holds trimmed issue IDs and may be empty.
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
