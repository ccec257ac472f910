/*
 * Wraps the store's in-app billing service for the application context. startSetup binds the
 * service and sets mSetupDone once v3 inapp billing is reported as supported; queryInventoryAsync
 * and launchPurchaseFlow need that state. Inventory queries run on a new thread and post back to
 * the main looper, where owned subscriptions and their details are copied into
 * subscriptionController. A purchase keeps its request code, listener and item type in fields that
 * handleActivityResult reads and clears, so one purchase is tracked at a time. dispose unbinds and
 * makes later inventory answers be dropped.
 */
package com.evvirel.billing.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.evvirel.billing.Receipt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's billing service (in-app billing v3): binds it, reads the owned items and
 * the sku details, starts the buy intent and takes its result. Every purchase, owned or just
 * bought, counts only once the server accepted it (Security): the store's word alone is not
 * enough.
 */
public class IabHelper {
    /**
     * Codes the store puts under RESPONSE_CODE; only 0 is taken as success below.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Errors of the helper itself
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    /**
     * Given when the buy activity returns RESULT_CANCELED.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * isBillingSupported, getPurchases and getSkuDetails always ask for this type;
     * launchPurchaseFlow uses the type its caller passes.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";

    // Keys of the service's bundles
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present in a getPurchases bundle while more owned items remain; queryPurchases loops until
     * it is null or empty.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    // The store's billing service
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * setPackage limits the bind intent to this package, so only its billing service can answer.
     */
    static final String STORE_PACKAGE = "com.android.vending";

    /**
     * Sent with every call to the service.
     */
    static final int API_VERSION = 3;
    // The service answers at most this many skus per getSkuDetails call
    static final int SKU_DETAILS_CHUNK = 20;

    /**
     * Off by default; logDebug writes only after enableDebugLogging(true).
     */
    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";

    /**
     * Set only after a successful isBillingSupported check, and cleared by dispose.
     */
    boolean mSetupDone = false;
    /**
     * Once set it stays set; a late onServiceConnected and queued inventory results both check it.
     */
    boolean mDisposed = false;

    Context mContext;
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; callers copy it to a local
     * first, so a null written meanwhile does not reach their calls.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Passed to Security with every verification.
     */
    String mSignatureBase64;
    /**
     * Inventory results are posted here, so listeners and the controller run on the main thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives owned subscriptions and details in fillSubscriptionController; its subscriptions
     * list is iterated there, so it must exist by then.
     */
    public SubscriptionController subscriptionController;

    // The purchase in progress
    int mRequestCode;
    /**
     * Type given to launchPurchaseFlow, used to build the Purchase in handleActivityResult.
     */
    String mPurchasingItemType;
    /**
     * Non-null only between a launched buy intent and its result; a second launch replaces the
     * first.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey, SubscriptionController controller) {
        // The application context, so the binding does not hold an activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        subscriptionController = controller;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the store's billing service. The listener hears the outcome once the service is
     * connected and has said whether in-app billing is supported, or at once when it can't be
     * bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // After dispose the connection is ignored and the listener never hears back.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                // asInterface gives null for a null binder; that counts as billing unavailable.
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Any code other than OK is passed to the listener unchanged, and setup stays
                    // undone.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set before the listener runs, so the listener may call queryInventoryAsync at
                // once.
                mSetupDone = true;
                logDebug("In-app billing setup successful.");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        // false means no service matched; the listener is then called at once, on the caller's
        // thread, and onServiceConnected never runs.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the service. Answers that come back later (inventory) are dropped.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
        if (mServiceConn != null) {
            // Only a connection made by startSetup is unbound.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // A buy result arriving later finds no listener, so handleActivityResult returns false for
        // it.
        mPurchaseListener = null;
    }

    /**
     * Queries the owned items (and, if asked, the details of moreSkus) on a background thread.
     * The owned subscriptions and the subscription details go to subscriptionController, then the
     * listener gets the inventory on the UI thread (null with a failure result).
     *
     * @throws IllegalStateException when the helper is not set up
     */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: queryInventory");
        // Copied, so a caller that changes its list afterwards does not change the background
        // query.
        final List<String> skus = moreSkus == null ? new ArrayList<String>() : new ArrayList<>(moreSkus);
        // Service calls block, so they run off the caller's thread.
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    // An IabException becomes the result and leaves the inventory null.
                    inv = queryInventory(querySkuDetails, skus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult resultF = result;
                final Inventory invF = inv;
                mHandler.post(new Runnable() {
                    public void run() {
                        // A result that comes back after dispose is dropped without calling the
                        // listener.
                        if (mDisposed) return;
                        // The controller is filled before the listener runs, so the listener
                        // already sees the new subscriptions.
                        if (invF != null)
                            fillSubscriptionController(invF);
                        listener.onQueryInventoryFinished(resultF, invF);
                    }
                });
            }
        }).start();
    }

    Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // A local copy, because onServiceDisconnected may null the field while this runs on the
        // worker thread.
        IInAppBillingService service = mService;
        if (service == null)
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not connected.");
        Inventory inv = new Inventory();
        try {
            // Owned items first; a failure there skips the sku details.
            queryPurchases(service, inv);
            if (querySkuDetails)
                querySkuDetails(service, inv, moreSkus);
        } catch (RemoteException e) {
            // RemoteException and JSONException map to the helper's own codes, while an
            // IabException from the calls below passes through unchanged.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inv;
    }

    /**
     * Reads the owned items page by page and keeps those the server accepts.
     */
    void queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException, IabException {
        ArrayList<Purchase> purchases = new ArrayList<>();
        ArrayList<Receipt> receipts = new ArrayList<>();
        String continueToken = null;
        do {
            // The first page is requested with a null token.
            Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (purchaseDataList == null || signatureList == null)
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                // A purchase that fails to parse throws JSONException and ends the whole query.
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i));
                purchases.add(purchase);
                // Purchases and receipts share their index, which the acceptance loop below relies
                // on.
                receipts.add(new Receipt(purchase));
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && continueToken.length() > 0);

        // With nothing owned the server is not asked and the inventory stays empty.
        if (receipts.isEmpty())
            return;
        // The server answers with the receipts it accepts (the same objects), or null
        ArrayList<Receipt> valid = Security.verifyPurchases(mSignatureBase64, receipts, null);
        for (int i = 0; i < purchases.size(); i++) {
            // A null answer drops every purchase. With three owned items and receipts 0 and 2
            // accepted, items 0 and 2 are added and item 1 is only logged.
            if (valid != null && valid.contains(receipts.get(i))) {
                inv.addPurchase(purchases.get(i));
            } else {
                logDebug("Purchase not accepted by the server: " + purchases.get(i).getSku());
            }
        }
    }

    void querySkuDetails(IInAppBillingService service, Inventory inv, List<String> skus)
            throws RemoteException, JSONException, IabException {
        // Requests go in chunks of 20: 45 skus are sent as 0–19, 20–39 and 40–44, and an empty
        // list sends nothing.
        for (int from = 0; from < skus.size(); from += SKU_DETAILS_CHUNK) {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
                    new ArrayList<>(skus.subList(from, Math.min(from + SKU_DETAILS_CHUNK, skus.size()))));
            Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
            // A bundle without a detail list is an error: its own code when that is not OK,
            // otherwise a bad response.
            if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                int response = getResponseCodeFromBundle(skuDetails);
                if (response != BILLING_RESPONSE_RESULT_OK)
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                throw new IabException(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
            }
            for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
    }

    /**
     * Hands the owned subscriptions and the subscription details (skus of
     * subscriptionController.subSkuList, in that order) to the controller. Only what it doesn't
     * hold yet, as every query of every helper reports the same items again.
     */
    void fillSubscriptionController(Inventory inv) {
        ArrayList<String> subSkus = subscriptionController.subSkuList;
        // With no subscription skus configured nothing is handed over.
        if (subSkus == null) return;
        for (String sku : inv.getAllOwnedSkus()) {
            // Only owned skus that are subscription skus and not yet recorded as bought are added.
            if (subSkus.contains(sku) && !subscriptionController.pursachedSubSkuList.contains(sku))
                subscriptionController.addPursachedSub(new OwnedSkuDetails(inv.getPurchase(sku)));
        }
        ArrayList<SkuDetails> details = new ArrayList<>();
        for (String sku : subSkus) {
            SkuDetails d = inv.mSkuMap.get(sku);
            // Skips skus without details in this inventory and those the controller already holds.
            if (d != null && !hasSubscription(sku))
                details.add(d);
        }
        // setSubscriptions reads the first element
        if (!details.isEmpty())
            subscriptionController.setSubscriptions(details);
    }

    /**
     * Linear scan of the controller's subscriptions, matching by sku.
     */
    boolean hasSubscription(String sku) {
        for (Subscriptions s : subscriptionController.subscriptions) {
            if (sku.equals(s.skuDetails.mSku))
                return true;
        }
        return false;
    }

    /**
     * Asks the store for the buy intent of sku and starts it for a result with requestCode. A
     * refusal goes to the listener as a failure with no purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IInAppBillingService service = mService;
        // Without setup the listener gets an unavailable result at once and no purchase field
        // changes.
        if (!mSetupDone || service == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing is not set up."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // extraData is sent as the developer payload, and itemType is sent as the caller gave
            // it.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent"), null);
                return;
            }
            // Stored only once a buy intent exists, so a refused request leaves an earlier pending
            // purchase in place.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // The result reaches act's onActivityResult with requestCode and is read there through
            // handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException e) {
            // The fields were already set, so the listener is cleared and no later result is
            // matched to this failed send.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the result of the buy intent. Returns false for any result that is not of the
     * purchase this helper started. A bought item goes to the server (Security.verifyPurchase),
     * which gives the listener its verdict.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that is not of the pending purchase is not consumed and returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so each purchase's listener is called at most once.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Missing extras or a missing code count as OK.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            logDebug("Purchase returned for " + purchase.getSku() + ", verifying on the server.");
            // The listener is called from Security with the server's verdict, not here; true is
            // returned at once.
            Security.verifyPurchase(mSignatureBase64, purchase, listener);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    // The code comes as an Integer, sometimes as a Long; missing means OK
    int getResponseCodeFromBundle(Bundle b) {
        return responseCode(b.get(RESPONSE_CODE));
    }

    int getResponseCodeFromIntent(Intent i) {
        return i.getExtras() == null ? BILLING_RESPONSE_RESULT_OK : responseCode(i.getExtras().get(RESPONSE_CODE));
    }

    int responseCode(Object o) {
        // A Long of 7 becomes 7; any other type, such as a String, gives IABHELPER_BAD_RESPONSE.
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return ((Integer) o).intValue();
        if (o instanceof Long) return (int) ((Long) o).longValue();
        return IABHELPER_BAD_RESPONSE;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
}
