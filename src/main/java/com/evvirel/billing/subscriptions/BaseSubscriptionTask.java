/*
 * Base for subscription server calls. A subclass fills parameters and implements getResult.
 * doInBackground posts the parameters as a form with 30-second timeouts and buffers the body.
 * onPostExecute hands the response to getResult, or null after an IOException.
 */
package com.evvirel.billing.subscriptions;

import com.evvirel.pdfreader.AsyncTask;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.entity.BufferedHttpEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Posts the subclass's parameters to the subscription server in the background and hands the
 * response (null when the request failed) to the UI thread.
 */
public abstract class BaseSubscriptionTask extends AsyncTask<Void, Void, HttpResponse> {
  /**
   * One value serves as the connect, read and pool-wait limit.
   */
  public static final int HTTP_TIMEOUT = 30 * 1000; // milliseconds
  /**
   * Must be set by the subclass before the task runs; it is encoded as given.
   */
  protected ArrayList<NameValuePair> parameters;

  @Override
  protected HttpResponse doInBackground(Void... arg0) {
    HttpClient httpClient = new DefaultHttpClient();
    final HttpParams params = httpClient.getParams();
    HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
    HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
    ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
    HttpPost httpPost = new HttpPost("https://api.publisher.example/v2/subscription.api.php");
    HttpResponse response = null;
    try {
      httpPost.setEntity(new UrlEncodedFormEntity(parameters));
      response = httpClient.execute(httpPost);
      // The body is read on the UI thread, so it is fetched here
      if (response.getEntity() != null)
        response.setEntity(new BufferedHttpEntity(response.getEntity()));
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Null only when posting or buffering threw; a reply with an error status is still returned
    // whole.
    return response;
  }

  @Override
  protected void onPostExecute(HttpResponse response) {
    super.onPostExecute(response);
    getResult(response);
  }

  /**
   * Gets null on failure, so implementations check it first; the returned boolean is not used
   * here.
   */
  public abstract boolean getResult(HttpResponse response);
}
