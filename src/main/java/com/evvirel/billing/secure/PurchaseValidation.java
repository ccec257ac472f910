/*
 * Sends the stored receipts to a remote validation endpoint as a URL-encoded form POST and returns
 * only those receipts whose SKU the server lists back. The constructor builds the form once: the
 * public key plus the receipts serialized as a JSON array. validate() posts that form over a
 * lazily created client, turns the response into a string, parses it as a JSON array of SKUs and
 * filters the receipts held since construction. The call blocks on network I/O, which is why
 * ValidatePurchasesTask runs it in its background step.
 */
package com.evvirel.billing.secure;

import com.evvirel.billing.Receipt;
import com.evvirel.billing.subscriptions.OnIssuesArrayListener;
import com.evvirel.utils.JsonUtils;
import com.evvirel.utils.NetworkUtils;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PurchaseValidation {
  public static final int HTTP_TIMEOUT = 30 * 1000; // milliseconds
  private OnIssuesArrayListener listener;
  private ArrayList<NameValuePair> parameters = null;
  protected HttpClient mHttpClient;
  ArrayList<Receipt> receipts;

  public PurchaseValidation(ArrayList<Receipt> receipts, String publicKey,
                            OnIssuesArrayListener listener) {
    this.listener = listener;
    this.receipts = receipts;
    parameters = new ArrayList<>();
    parameters.add(new BasicNameValuePair("key", publicKey));
    parameters.add(new BasicNameValuePair("purchases_list",
        JsonUtils.createReceiptsArray(receipts).toString()));
  }

  /**
   * Encoding and transport exceptions are only printed, so response can stay null and is still
   * handed to NetworkUtils.httpResponseToString and the JSON parser.
   */
  public ArrayList<Receipt> validate() {
    HttpClient httpClient = getHttpClient();
    HttpPost httpPost = new HttpPost("https://api.publisher.example/v2/purchase_validate.php");
    HttpResponse response = null;
    try {
      httpPost.setEntity(new UrlEncodedFormEntity(parameters));
      response = httpClient.execute(httpPost);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return filterValidReceipts(JsonUtils.parseJsonArray(NetworkUtils.httpResponseToString(response)));
  }

  /**
   * One client is created on first use and reused by later calls; the 30000 ms limit applies to
   * connecting, to socket reads and to waiting for a pooled connection.
   */
  protected HttpClient getHttpClient() {
    if (null == mHttpClient) {
      mHttpClient = new DefaultHttpClient();
      final HttpParams params = mHttpClient.getParams();
      HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
      HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
      ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
    }
    return mHttpClient;
  }

  /**
   * A null SKU list yields null, so callers can tell a failed check from an empty result;
   * otherwise receipts keep their original order, e.g. SKUs a, b, c against [c, a] give [a, c].
   */
  public ArrayList<Receipt> filterValidReceipts(ArrayList<String> validSkus) {
    if (validSkus == null)
      return null;
    ArrayList<Receipt> validReceipts = new ArrayList<>();
    for (Receipt receipt : receipts) {
      if (validSkus.contains(receipt.sku))
        validReceipts.add(receipt);
    }
    return validReceipts;
  }
}
