/*
 * Sets up in-app billing and keeps access to issues in step with what the user owns. The
 * constructor collects SKUs from the issue ids in every publication catalogue and from the
 * subscription SKUs supplied by SubscriptionController. createIabHelper starts billing setup. When
 * setup finishes, updateOwnedItems queries the inventory for those SKUs, refreshes each issue's
 * controls, marks owned non-subscription SKUs as purchased, and hands the controller's
 * available-subscriptions string to the activity. Purchases started by launchSubscribeFlow end in
 * mPurchaseFinishedListener. The context must be a BaseArchiveActivity, because the constructor
 * casts it.
 */
package com.evvirel.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.evvirel.activities.BaseArchiveActivity;
import com.evvirel.billing.utils.IabHelper;
import com.evvirel.billing.utils.IabResult;
import com.evvirel.billing.utils.Inventory;
import com.evvirel.billing.utils.Purchase;
import com.evvirel.billing.utils.SubscriptionController;
import com.evvirel.publishlikeapi.IssueInfo;
import com.evvirel.publishlikeapi.Publication;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PurchaseHelper {
	String TAG = "MyLogIabHelper";
	Context mContext;
	public IabHelper mHelper;
	/**
	 * SKUs that are treated as subscriptions in updateOwnedItems, together with any SKU that
	 * contains "1month" or "1year".
	 */
	public static final String SUB_YEAR = "com.solteto.magazines.paidsubscriptions.xxxx.1year";
	public static final String SUB_MONTH = "com.solteto.magazines.paidsubscriptions.xxxx.1month";
	
	/**
	 * This is the full list of SKUs queried from billing, and the same list is passed to
	 * getAllhashesGoogle, which appends to it in place.
	 */
	public List<String> skuList = new ArrayList<String>();
	private boolean mSubscribed = false;
	public String availableSubscriptions;
	private String activeSubscriptionJson = null;
	private BaseArchiveActivity activity;
	public SubscriptionController subscriptionController;
	/**
	 * This SKU contains "1year" but is excluded from the subscription test, so owning it marks its
	 * issue as purchased.
	 */
	public static String ignoreSku = "com.solteto.magazines.paidsubscriptions.1u3v_.1year";

	public PurchaseHelper(Context context) {
		// This runs before mContext is set, which works because the catalogue scan does not use
		// it.
		getAllhashesGoogle(skuList);
		mContext = context;
		// A context that is not a BaseArchiveActivity throws ClassCastException here.
		activity = (BaseArchiveActivity) context;

		subscriptionController = new SubscriptionController(context);
		skuList.addAll(subscriptionController.genSubSkuList());
		Log.d(" Subscribtion ", "Sku skuList with Subs =" + skuList.toString());

	}

	public void createIabHelper() {

		mHelper = new IabHelper(mContext, getPublicKey(), subscriptionController);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
				}

				// This runs even when setup fails; if the query then throws, the catch in
				// updateOwnedItems reports null periods to the activity.
				updateOwnedItems();

				Log.d(TAG, "onIabSetupFinished success");

			}
		});
	}

	/**
	 * For each publication, the method parses BASE_DIR + hash + "/catalogue.xml" and appends the
	 * text of the first id child of every issue element. Any exception, such as a missing file,
	 * malformed XML or an issue without an id, abandons that catalogue and moves on to the next
	 * one. Duplicate ids are kept.
	 */
	public List<String> getAllhashesGoogle(List<String> fileList) {
		List<Publication> FilesList = PublicationAPI.getInstance()
				.getPublicationList();
		for (Publication p : FilesList) {

			File xml = new File(Dependence.BASE_DIR + p.hash + "/"
					+ "catalogue.xml");
			Log.d("SKU xml=", Dependence.BASE_DIR + p.hash + "/"
					+ "catalogue.xml");
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {

				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(xml);
				document.getDocumentElement().normalize();
				NodeList nodeList = document.getElementsByTagName("issue");
				for (int i = 0; i < nodeList.getLength(); i++) {

					Node node = nodeList.item(i);

					if (node.getNodeType() == Node.ELEMENT_NODE) {

						Element thisResponse = (Element) node;
						fileList.add(thisResponse.getElementsByTagName("id")
								.item(0).getTextContent());
						Log.d("sku",
								"thisResponse.hash: "
										+ thisResponse
												.getElementsByTagName("id")
												.item(0).getTextContent());
						
					}
				}
			} catch (Exception exc) {

			}
		}
		return fileList;
	}

	/*
	 * Определяет оплаченных юзером эдишнс и включает доступ к ним
	 * незамедлительно без перезапуска приложения
	 */
	public void updateOwnedItems() {

		try {
			mHelper.queryInventoryAsync(true, skuList,
					new IabHelper.QueryInventoryFinishedListener() {

						@Override
						public void onQueryInventoryFinished(IabResult result,
								Inventory inventory) {

							if (inventory == null) {
								Log.d(TAG, "inventory = null");
								activity.updateSubscriptionPeriods(null);
								return;
							}

							// Every known SKU is refreshed, not only the owned ones; target can be
							// null when no issue has that id, and it is passed on as it is.
							for (String sku : skuList) {
								Log.d("Sku setIssuePurchased", " " + sku);

								IssueInfo target = PublicationAPI.getInstance()
										.getIssueById(sku);
								
								activity.updateIssueControls(target);

								

							}

							List<String> responses = inventory
									.getAllOwnedSkus();

							int size = responses.size();
							Log.d("SKU", "Owned skus size = " + size);
							for (int i = 0; i < size; i++) {

								String response = responses.get(i);

								// Example: an owned "...issue42" fails this test and is marked
								// purchased, while an owned SKU ending in "1month" takes the
								// subscription branch.
								if ((response.contains("1month")
										|| response.contains("1year")
										|| response.equals(SUB_YEAR)
										|| response.equals(SUB_MONTH)||response.equals("testsub1")) && !response.equals(ignoreSku)) {

									inventory.getPurchase(response);

								} else {

									setIssuePurchased(response);

								}

							}
							
							// The controller's string is cached first; updatePurchaseData then
							// marks owned in-app items again and passes that string to the
							// activity.
							getAvailableSubscriptionsData();
							updatePurchaseData( inventory);

						}

					});
		} catch (Exception e) {

			activity.updateSubscriptionPeriods(null);
			Log.d(TAG, "" + e.toString());

		}

	};

	public void updatePurchaseData( Inventory inventory) {

		// Only owned SKUs of the "inapp" item type are returned here, so subscriptions are left
		// out.
		List<String> responses = inventory.getAllOwnedSkus("inapp");

		for (String response : responses) {
			setIssuePurchased(response);

		}
		
		availableSubscriptions = mHelper.subscriptionController.availableSubscriptions;
		
		activity.updateSubscriptionPeriods(availableSubscriptions);
		

	}

	void complain(String message) {
		Log.e(TAG, "**** PublishLike Error: " + message);
	}

	/**
	 * The builder shows the dialog immediately, so it has to be called on the UI thread.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * An IllegalArgumentException from the helper's dispose is printed and ignored. mHelper is
	 * cleared in every case.
	 */
	public void dispose() {
		if (mHelper != null)
			try {
				mHelper.dispose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		mHelper = null;
	}

	public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			// A failed purchase is only logged; the issue's state is left unchanged.
			if (result.isFailure()) {
				complain("Error purchaising: " + result);
				Log.d(TAG, "mPurchaseFinishedListener result.isFailure");

				return;

			} else {

				Log.d(TAG, "mPurchaseFinishedListener result is not Failure");
			}

			setIssuePurchased(purchase.getSku());

			if (mHelper == null)
				return;

			Log.d(TAG, "mPurchaseFinishedListener mHelper is not null");

		}
	};

	/**
	 * Returns true only when an issue matches the SKU and its setPurchased() returns true, and
	 * only in that case are its controls refreshed.
	 */
	private boolean setIssuePurchased(String sku) {

		IssueInfo target = PublicationAPI.getInstance().getIssueById(sku);

		if (target == null) {

			return false;
		} else {

			if (target.setPurchased()) {

				activity.updateIssueControls(target);

				return true;
			}
		}

		return false;

	}

	public void getAvailableSubscriptionsData() {

		List<String> availableSubscriptionsList = new LinkedList<String>();

		availableSubscriptions = mHelper.subscriptionController.availableSubscriptions;
		
		Log.d(TAG,"getAvailableSubscriptionsData mHelper"
				+ mHelper.subscriptionController.availableSubscriptions);

	}

	/**
	 * A null SKU does nothing. mHelper must already exist from createIabHelper. The flow uses
	 * request code 777 and an empty payload, and its result goes to mPurchaseFinishedListener.
	 */
	public void launchSubscribeFlow(String sku) {
		if (sku != null) {
			mHelper.launchPurchaseFlow(activity, sku, "inapp",
					777, mPurchaseFinishedListener, "");

		}
	}

	public String getAvailableSubscriptions() {
		Log.d(TAG, "getAvailableSubscriptions "
				+ availableSubscriptions);

		return availableSubscriptions;
	}

	public String getPublicKey() {

		return "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	}

}
