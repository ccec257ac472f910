/*
 * Submits a purchase to the server for subscription validation, sending package name, SKU, token,
 * original receipt JSON, user mail and the publication ID from Dependence.PUB_ID. When the request
 * completes, the listener learns whether the JSON reply had no error, and it gets back the same
 * mail it was given.
 */
package com.evvirel.billing.subscriptions;

import com.evvirel.billing.utils.Purchase;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.NetworkUtils;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionTask extends BaseSubscriptionTask {

  OnSubscriptionValidationListener listener;
  String userMail;

  public SubscriptionTask(Purchase purchase, String userMail,
                          OnSubscriptionValidationListener listener) {
    this.listener = listener;
    this.userMail = userMail;
    parameters = new ArrayList<>();
    parameters.add(new BasicNameValuePair("packageName", purchase.getPackageName()));
    parameters.add(new BasicNameValuePair("subscriptionId", purchase.getSku()));
    parameters.add(new BasicNameValuePair("token", purchase.getToken()));
    parameters.add(new BasicNameValuePair("quittance", purchase.getOriginalJson()));
    parameters.add(new BasicNameValuePair("userMail", userMail));
    parameters.add(new BasicNameValuePair("publicationHash", Dependence.PUB_ID));
  }

  /**
   * Returns true only when the body parses as a JSON object without an "error" key, so
   * {"status":"ok"} is true and {"error":"x"} is false; text that is not a JSON object returns
   * false.
   */
  @Override
  public boolean getResult(HttpResponse response) {
    String responseString = NetworkUtils.httpResponseToString(response);
    boolean hasError = false;
    try {
      JSONObject jsonObject = new JSONObject(responseString);
      hasError = jsonObject.has("error");
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }
    return !hasError;
  }

  @Override
  protected void onPostExecute(HttpResponse response) {
    // The outcome is computed here from the raw response, and userMail is returned so the caller
    // knows which account the result refers to.
    if (listener != null)
      listener.onValidationResult(getResult(response), userMail);
  }

}
