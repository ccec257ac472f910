/*
 * Drives the archive's buy flow for a paid issue against two billing services registered into the
 * app: RecordingStandIn, which notes the buy request and refuses it, and PaidStore, which answers
 * with a purchase screen. Each test taps the buy button and polls until the service's getBuyIntent
 * has recorded the sku. The refusal test then checks that nothing changed. The paid test instead
 * feeds a purchase result back through onActivityResult. Midway it adds a VALIDATE context that
 * accepts receipts carrying SIGNATURE, and the After hook removes that context through
 * Backend.server(). The issue reaches READY_FOR_DOWNLOADING only after that context is in place.
 */
package com.evvirel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.archive.ArchiveHost;
import com.evvirel.archive.download.services.GetIssueHash;
import com.evvirel.publishlikeapi.IssueInfo;
import com.solteto.vinograd.R;
import com.solteto.vinograd.host.Backend;
import com.solteto.vinograd.host.BillingStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 13 for the paid issue (status 0): the buy tap asks the backend for the issue's purchase
 * (GetIssueHash) and hands it to the store. The store stand-in refuses; a store set to paid by
 * this test sells, and the issue becomes downloadable only once the backend accepts the purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyIssueTest {

    /**
     * Sku of the paid issue. Both stores see it as the requested product, and showPaidIssue looks
     * the issue up by it.
     */
    private static final String PAID = "vin2026_02";
    /**
     * Signature put on the test's purchase result and the only one validate accepts; a receipt
     * with any other signature is left out of the valid list.
     */
    private static final String SIGNATURE = "signed-by-the-test-store";
    /**
     * Path of the purchase validation endpoint, used both to create the test's context and to
     * remove it afterwards.
     */
    private static final String VALIDATE = "/v2/purchase_validate.php";

    /**
     * Set only once the test has created its context. HttpServer.removeContext throws
     * IllegalArgumentException for a path with no context, so the After hook must skip removal in
     * tests that never added one.
     */
    private boolean validateReplaced;

    @After
    public void restoreBackend() {
        if (validateReplaced) {
            Backend.server().removeContext(VALIDATE);
        }
    }

    @Test
    public void storeStandInRefusesAndTheIssueStaysUnpaid() {
        RecordingStandIn store = new RecordingStandIn();
        ArchiveHost host = new ArchiveHost();
        BillingStandIn.register(host.app, store);
        BaseArchiveActivity archive = host.start();
        IssueInfo issue = showPaidIssue(host, archive);

        archive.findViewById(R.id.btnRead).performClick();
        // The click alone does not prove the buy request was made, so this polls for up to 15000
        // ms until getBuyIntent has recorded the sku. The settle that follows gives the app time
        // to react to the refusal before the checks.
        host.waitUntil("the buy request at the store", 15000, () -> store.sku != null);
        host.settle(300);
        assertEquals(PAID, store.sku);
        // The app must pass a non-empty developer payload along with the sku.
        assertTrue(store.payload != null && !store.payload.isEmpty());
        // No intent sender was started, because the refusing service offered no purchase screen to
        // launch.
        assertNull(shadowOf(archive).getLastIntentSenderRequest());
        // The status and the item's downloading text must both stay as they were before the tap.
        assertEquals(IssueInfo.READY_FOR_PURCHASE, issue.getStatusOfIssue());
        assertEquals("99", ((TextView) ArchiveHost.find(archive, R.id.textViewDownloading, PAID)).getText().toString());
    }

    @Test
    public void paidStoreMakesTheIssueDownloadableOnceTheBackendAccepts() throws Exception {
        // The HTTPS backend is fetched up front so that its validation context can be added
        // halfway through the test.
        HttpsServer server = ArchiveHost.backend();
        PaidStore store = new PaidStore();
        ArchiveHost host = new ArchiveHost();
        BillingStandIn.register(host.app, store);
        BaseArchiveActivity archive = host.start();
        IssueInfo issue = showPaidIssue(host, archive);

        // the store sells, but the backend's validation knows no valid product
        buy(host, archive, store);
        // Gives the app 1000 ms to send its validation request and handle the reply before
        // checking that the status stayed unchanged.
        host.settle(1000);
        assertEquals(IssueInfo.READY_FOR_PURCHASE, issue.getStatusOfIssue());

        // a backend that checks the store's signature accepts the purchase
        server.createContext(VALIDATE, BuyIssueTest::validate);
        validateReplaced = true;
        // The same store is reused; buy clears store.sku first, so the wait inside it ends only on
        // this second request.
        buy(host, archive, store);
        host.waitForStatus(PAID, IssueInfo.READY_FOR_DOWNLOADING);
    }

    /**
     * Moves the archive's pager to item 1 and runs one host step so the PAID issue can be found.
     * It then asserts that the issue starts as READY_FOR_PURCHASE, the state both tests measure
     * their change against.
     */
    private static IssueInfo showPaidIssue(ArchiveHost host, BaseArchiveActivity archive) {
        archive.pager.setCurrentItem(1);
        host.step();
        IssueInfo issue = ArchiveHost.issue(PAID);
        assertEquals(IssueInfo.READY_FOR_PURCHASE, issue.getStatusOfIssue());
        return issue;
    }

    /** The buy tap, then the store's purchase screen answers with the bought item. */
    private static void buy(ArchiveHost host, BaseArchiveActivity archive, PaidStore store) throws Exception {
        // Cleared so the wait below ends on this tap's getBuyIntent call and not on one left over
        // from an earlier buy.
        store.sku = null;
        archive.findViewById(R.id.btnRead).performClick();
        host.waitUntil("the store's purchase screen", 15000, () -> store.sku != null);
        // The app started the BUY_INTENT PendingIntent for a result, and the shadow recorded it.
        // Its request code must equal GetIssueHash.PURCHASE_REQUEST_CODE, because that code is
        // what the result is delivered back under.
        ShadowActivity.IntentSenderRequest request = shadowOf(archive).getLastIntentSenderRequest();
        assertEquals(GetIssueHash.PURCHASE_REQUEST_CODE, request.requestCode);
        // Builds the purchase from what the store recorded. productId is the requested sku,
        // developerPayload echoes what the app sent, and the token is derived from the sku, e.g.
        // "token-vin2026_02".
        JSONObject purchase = new JSONObject()
                .put("productId", store.sku)
                .put("packageName", archive.getPackageName())
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseToken", "token-" + store.sku)
                .put("developerPayload", store.payload);
        // RESPONSE_CODE 0, the purchase JSON and SIGNATURE are the extras the purchase screen's
        // result carries back to the app.
        Intent data = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
        // Delivers the result as if the purchase screen had returned RESULT_OK.
        shadowOf(archive).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
    }

    /** purchase_validate.php of a backend that accepts what the test store signed. */
    private static void validate(HttpExchange ex) throws IOException {
        // Stays an empty JSON array when the form body has no purchases_list field, which yields
        // an empty list of valid skus.
        String list = "[]";
        // Reads the body as a URL-encoded form split on "&"; if the field appears more than once,
        // the last occurrence wins.
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("purchases_list=")) {
                list = URLDecoder.decode(pair.substring("purchases_list=".length()), StandardCharsets.UTF_8);
            }
        }
        JSONArray valid = new JSONArray();
        try {
            // Every receipt needs "signature" and "sku" strings, because getString throws on a
            // missing key. Any such failure is rethrown as IOException, which fails the exchange.
            JSONArray receipts = new JSONArray(list);
            for (int i = 0; i < receipts.length(); i++) {
                JSONObject receipt = receipts.getJSONObject(i);
                // Example: one receipt with signature SIGNATURE and sku "vin2026_02" makes the
                // reply ["vin2026_02"].
                if (SIGNATURE.equals(receipt.getString("signature"))) {
                    valid.put(receipt.getString("sku"));
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        // Replies with status 200, an exact content length and the JSON array of accepted skus.
        byte[] body = valid.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        // Closing the response body ends the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The refusing store stand-in, noting what the app asked to buy. */
    static class RecordingStandIn extends BillingStandIn {
        /**
         * Volatile so the polling test thread sees writes from whichever thread calls
         * getBuyIntent.
         */
        volatile String sku;
        volatile String payload;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // The payload is written before the sku because the tests wait on sku != null. Once
            // they see the sku, the payload is already visible.
            this.payload = developerPayload;
            this.sku = sku;
            // Leaves the reply to BillingStandIn, whose answer the test expects to be a refusal.
            return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }
    }

    /** A store that sells every item: its buy intent opens its purchase screen. */
    static class PaidStore extends IInAppBillingService.Stub {
        volatile String sku;
        volatile String payload;

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 is the billing API's OK response code, so billing counts as supported.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            // An OK response with an empty DETAILS_LIST.
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // The PendingIntent for the store's purchase action, returned under BUY_INTENT. When
            // the app starts it, the shadow records the request instead of opening a screen.
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                    org.robolectric.RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
            // Same order as RecordingStandIn: the payload is set before the sku that the tests
            // poll on.
            this.payload = developerPayload;
            this.sku = sku;
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Reports no owned items, so the app finds nothing already bought before the test's
            // purchase.
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return b;
        }
    }
}
