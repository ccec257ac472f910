/*
 * Turns one issue's purchase into a store purchase in two steps. doInBackground posts the form
 * params to the purchase endpoint and parses the XML reply into a map with
 * ServerResponsePullParser. onPostExecute reads the issue sku and token from that map and hands
 * them to the billing helper of purchaseHelper. Any IO or XML failure ends as a null map, which is
 * only logged, so the caller gets no callback for it.
 */
package com.evvirel.archive.download.services;

import android.util.Log;

import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.billing.PurchaseHelper;
import com.evvirel.billing.ServerResponsePullParser;
import com.evvirel.pdfreader.AsyncTask;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Asks the server for the purchase of one issue (params: issueID, DeviceID, action=get). The
 * reply names the issue's sku (issueId) and a token (hashToken); the purchase of that sku is then
 * started through the PurchaseHelper's billing helper, with the token as developer payload.
 */
public class GetIssueHash extends AsyncTask<Void, Void, HashMap<String, String>> {
    /**
     * The same value is applied to connecting, to waiting for data and to waiting for a pooled
     * connection, so each stage may use up to 30 s.
     */
    public static final int HTTP_TIMEOUT = 30 * 1000; // milliseconds
    /**
     * IabHelper.handleActivityResult only takes a result whose request code equals the one stored
     * at launch, so the activity's result must carry 777.
     */
    public static final int PURCHASE_REQUEST_CODE = 777;
    String TAG = "MyLogGetIssueHash";
    private ArrayList<NameValuePair> params;
    private BaseArchiveActivity activity;
    private PurchaseHelper purchaseHelper;

    /**
     * params are posted as given; activity starts the buy intent for a result, and purchaseHelper
     * supplies both the billing helper and the purchase listener.
     */
    public GetIssueHash(ArrayList<NameValuePair> params, BaseArchiveActivity activity, PurchaseHelper purchaseHelper) {
        this.params = params;
        this.activity = activity;
        this.purchaseHelper = purchaseHelper;
    }

    @Override
    protected HashMap<String, String> doInBackground(Void... voids) {
        // A new client for each request, so no connection state is shared between tasks.
        HttpClient httpClient = new DefaultHttpClient();
        final HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIMEOUT);
        ConnManagerParams.setTimeout(httpParams, HTTP_TIMEOUT);
        HttpPost httpPost = new HttpPost("https://api.publisher.example/v2/purchase.api.php");
        try {
            // The form encoding and the network call both throw IOException, and either one ends
            // in the null return below.
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = httpClient.execute(httpPost);
            // The map is read later only by ServerResponsePullParser.ISSUEID and HASHTOKEN.
            return new ServerResponsePullParser(response.getEntity().getContent()).parse();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> response) {
        super.onPostExecute(response);
        // A reply that parsed but names no issue is dropped in the same way as a failed request.
        if (response == null || response.get(ServerResponsePullParser.ISSUEID) == null) {
            Log.d(TAG, "no issue in the server's reply: " + response);
            return;
        }
        // mHelper may still be unset; it is checked here because calling launchPurchaseFlow on it
        // needs an object.
        if (purchaseHelper == null || purchaseHelper.mHelper == null) {
            Log.d(TAG, "no billing helper");
            return;
        }
        // The token becomes extraData, which IabHelper passes to getBuyIntent; a reply without
        // HASHTOKEN passes null.
        purchaseHelper.mHelper.launchPurchaseFlow(activity, response.get(ServerResponsePullParser.ISSUEID),
                "inapp", PURCHASE_REQUEST_CODE, purchaseHelper.mPurchaseFinishedListener,
                response.get(ServerResponsePullParser.HASHTOKEN));
    }
}
