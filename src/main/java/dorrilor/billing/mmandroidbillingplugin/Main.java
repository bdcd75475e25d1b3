/*
 * Bridges Unity and the in-app billing helper. Unity calls RefreshProducts with a slash-separated
 * product list, which is split into consumable and non-consumable SKU lists before the helper is
 * set up, a receiver is registered for purchase updates and the inventory is queried. Results go
 * back to the Unity object DorrilorIAP through UnitySendMessage under fixed method names, and
 * errors go through complain. State lives in statics shared with IntentResultHandlingActivity, so
 * the constructor and RefreshProducts must run before BuyStartProduct or a broadcast is handled.
 */
package dorrilor.billing.mmandroidbillingplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import dorrilor.billing.mmandroidbillingplugin.util.IabBroadcastReceiver;
import dorrilor.billing.mmandroidbillingplugin.util.IabHelper;
import dorrilor.billing.mmandroidbillingplugin.util.IabResult;
import dorrilor.billing.mmandroidbillingplugin.util.Inventory;
import dorrilor.billing.mmandroidbillingplugin.util.Purchase;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class Main implements IabBroadcastReceiver.IabBroadcastListener {
	// Purchase result request id (arbitrary number)
	public static final int RC_REQUEST  = 10001;
	public static final String LOG_TAG = "MMAndroidBilling";
	public static final String EXTRA_PAYLOAD = "extraPayload";
	public static final String EXTRA_PRODUCTID = "extraProductId";
	/**
	 * Filled by RefreshProducts. SKU_CONSUMABLES and SKU_NONCONSUMABLES are rebuilt from it by
	 * sortConsumableSku and stay null until then, so RefreshProducts must come before any listener
	 * reads them.
	 */
	public static List<String> SKU_ALL;
	public static List<String> SKU_CONSUMABLES;
	public static List<String> SKU_NONCONSUMABLES;

	static IabHelper mHelper; // The helper object
	static IabBroadcastReceiver mBroadcastReceiver; // Broadcast receiver to notify us of sku changes with other apps.
	/**
	 * Set by the constructor and used as the context for the helper, for registering the receiver
	 * and for starting the purchase activity.
	 */
	static Activity currentActivity;

	/**
	 * UnitySendMessage finds its receiver by name, so these GameObject and method names must match
	 * the Unity side.
	 */
	static final String remoteObjectName = "DorrilorIAP";
	static final String remoteRefreshCallback = "DidFinishedRequestBillingProducts";
	static final String remoteBuyCallback = "DidFinishedProductPurchase";
	static final String remoteNCUpdateCallback = "UpdateNonConsumablePurchases";
	static final String remoteErrorCallback = "DidEncounterError";
	/**
	 * Any product id containing this substring counts as consumable. For example,
	 * "pack_hourglasses_10" goes to SKU_CONSUMABLES and "remove_ads" goes to SKU_NONCONSUMABLES.
	 */
	private static final String consumableIdentifier = "hourglasses";

	public Main(Activity a) {
		currentActivity = a;
	}

	/**
	 * For example, "a/b_hourglasses" becomes [a, b_hourglasses], the second id is marked
	 * consumable, and then setup begins.
	 */
	public void RefreshProducts(String productIDs) {
		SKU_ALL = StringConverter.productsToList(productIDs);
		sortConsumableSku();
		start();
	}

	/**
	 * Creates a new helper on every call. The inventory query runs only inside the setup callback,
	 * after the asynchronous setup has succeeded.
	 */
	public void start() {
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		Log.d(LOG_TAG, "Creating IAB helper.");
		mHelper = new IabHelper(currentActivity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		Log.d(LOG_TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(LOG_TAG, "Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: ~" + result.getResponse() + "~" + result.getMessage());
					return;
				}
				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;
				// Dynamically register for broadcast messages about updated purchases.
				mBroadcastReceiver = new IabBroadcastReceiver(Main.this);
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				currentActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);

				Log.d(LOG_TAG, "Setup successful. Querying inventory.");
				try {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					complain("Error querying inventory. Another async operation in progress.");
				}
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(LOG_TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: ~" + result.getResponse() + "~" + result.getMessage());
				return;
			}
			Log.d(LOG_TAG, "Query inventory was successful.");

			// Unity receives the product string and the purchase string joined by a caret, for
			// example "id~title~price~code/" + "^" + "{json}~".
			String productList = StringConverter.productsToString(inventory);
			String purchasedList = StringConverter.purchasesToString(inventory);
			String msg = productList + "^" + purchasedList;
			Log.d(LOG_TAG, remoteRefreshCallback + " productList: " + productList);
			UnityPlayer.UnitySendMessage(remoteObjectName, remoteRefreshCallback, msg);
			// This runs after Unity already has the raw inventory, so an owned consumable is
			// reported a second time once its consumption finishes.
			checkUpdateAndConsume(inventory);
		}
	};

	/**
	 * Calls the service's consume directly with the purchase token instead of going through
	 * consumeAsync. No consume listener runs and Unity is not notified. A SKU not owned in the
	 * inventory is ignored, and any exception is only logged.
	 */
	public void ForceConsume(Inventory inventory, String productName) {
		Purchase p = inventory.getPurchase(productName);
		if (p != null) {
			try {
				mHelper.mService.consumePurchase(IabHelper.API_VERSION,"com.tw.miviza.mm.android",p.getToken());
			}
			catch (Exception e) {
				Log.d(LOG_TAG, e.toString());
			}
		}
	}

	/**
	 * Sorts owned purchases by the SKU lists. Consumables go through consume, whose listener
	 * reports each one to Unity. Non-consumables are collected and then passed to ForceConsume.
	 * Unknown SKUs are only logged.
	 */
	private void checkUpdateAndConsume(Inventory inventory) {
		List<Purchase> ncPurchases = new ArrayList<Purchase>();
		List<Purchase> cPurchases = inventory.getAllPurchases();
		for (Purchase p: cPurchases) {
			String sku = p.getSku();
			if (SKU_CONSUMABLES.contains(sku)) {
				consume(p);
			}
			else if (SKU_NONCONSUMABLES.contains(sku)) {
				ncPurchases.add(p);
			}
			else {
				Log.d(LOG_TAG, "checkUpdateAndConsume Unknown SKU: " + sku);
			}
		}
		//consume all non-consumable items
		if (ncPurchases.size()>0) {
			for (int i = 0;i < ncPurchases.size();i++) {
				Purchase p = ncPurchases.get(i);
				ForceConsume(inventory, p.getSku());
			}
		}
	}

	// Queries an individual product and initiates the corresponding intent handling activity
	// This starts the StartProduct purchase process with google.
	public void BuyStartProduct(String productID,String developerPayload){
		Log.d(LOG_TAG, "BuyStartProduct: " + productID + " >>> " + developerPayload);
		Log.d(LOG_TAG, "check SKU_CONSUMABLES: " + SKU_CONSUMABLES);

		// Starts IntentResultHandlingActivity by its action string, with the product id and
		// payload as extras. The purchase flow itself is launched from that activity's onCreate.
		Intent intentResultHandler = new Intent("dorrilor.billing.mmandroidbillingplugin.IntentResultHandlingActivity");
		intentResultHandler.putExtra(EXTRA_PAYLOAD, developerPayload);
		intentResultHandler.putExtra(EXTRA_PRODUCTID, productID);
		currentActivity.startActivity(intentResultHandler);
	}

	// The on finished callback for the buy intent.
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Unity receives the purchase JSON with the response code added. This happens at once on
		// failure or for a non-consumable, and for a consumable only after
		// mConsumeFinishedListener reports success. A null purchase is reported as an error.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (purchase == null) {
				complain("Finished purchase is null." + "~" + result.getResponse() + "~" + result.getMessage());
			}
			else {
				try {
					// The response code is written into the JSON because the same
					// remoteBuyCallback carries both failed and successful purchases.
					purchase.setResponse(result.getResponse());
				} catch (JSONException e) {
					complain("Error adding response to purchase JSON.");
				}
				if (result.isFailure()) {
					UnityPlayer.UnitySendMessage(remoteObjectName, remoteBuyCallback, purchase.getJson().toString());
					return;
				} else {
					Log.d(LOG_TAG, "Purchase successful.");

					if (SKU_CONSUMABLES.contains(purchase.getSku())) {
						// if this is a consumable product, it will automatically consumed and then notify CSharp.
						consume(purchase);
					}
					else {
						// Non-consumable purchases are reported to Unity directly.
						UnityPlayer.UnitySendMessage(remoteObjectName, remoteBuyCallback, purchase.getJson().toString());
					}
				}
			}
		}
	};

	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =	new IabHelper.OnConsumeFinishedListener() {
		// A failed consumption reaches Unity only through remoteErrorCallback, never through
		// remoteBuyCallback.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (purchase == null) {
				complain("Finished consumed purchase is null." +
						"~" + result.getResponse() + "~" + result.getMessage());
			}
			else {
				try {
					purchase.setResponse(result.getResponse());
				} catch (JSONException e) {
					complain("Error adding response to purchase JSON.");
				}

				if (result.isSuccess()) {
					// successfully consumed, so notify Unity.
					Log.d(LOG_TAG, remoteBuyCallback + " purchase: " + purchase.getJson().toString());
					UnityPlayer.UnitySendMessage(remoteObjectName, remoteBuyCallback, purchase.getJson().toString());
				}
				else {
					complain("Error while consuming: ~" + result.getResponse() + "~" + result.getMessage());
				}
				Log.d(LOG_TAG, "End consumption flow.");
			}
		}
	};

	private static void consume(Purchase p) {
		try {
			// consumeAsync throws while another helper operation is still running, such as an
			// inventory query. In that case the purchase is not consumed now and only an error is
			// reported.
			mHelper.consumeAsync(p, mConsumeFinishedListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain("Error consuming. Another async operation in progress.");
		}
	}

	// Logs the error and reports it to Unity.
	public static void complain(String message) {
		Log.e(LOG_TAG, "complain: " + message);
		UnityPlayer.UnitySendMessage(remoteObjectName, remoteErrorCallback, message);
	}

	private void sortConsumableSku(){
		// Both lists are rebuilt from scratch on each call, so SKUs missing from the latest list
		// are dropped.
		SKU_CONSUMABLES = new ArrayList<String>();
		SKU_NONCONSUMABLES = new ArrayList<String>();
		for (String productId : SKU_ALL) {
			if (productId.contains(consumableIdentifier))
				SKU_CONSUMABLES.add(productId);
			else
				SKU_NONCONSUMABLES.add(productId);
		}
	}

	/* from the IabBroadcastListener #######################################*/
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has changed
		try {
			// Queries the whole inventory again with mGotInventoryListener, so Unity gets a fresh
			// product and purchase message.
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain("Error querying inventory. Another async operation in progress.");
		}
	}

}
