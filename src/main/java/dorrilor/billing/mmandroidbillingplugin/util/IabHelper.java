/*
 * Wraps the bound billing service: startSetup binds and checks support, and inventory queries,
 * purchases and consumption then call the stored service. queryInventoryAsync and consumeAsync run
 * on new threads; launchPurchaseFlow runs on the caller's thread and finishes later in
 * handleActivityResult. All listener calls are posted to the main looper. flagStartAsync and
 * flagEndAsync guard one busy flag, so a second async call while one runs throws
 * IabAsyncInProgressException, and a purchase holds the flag until its result arrives.
 */
package dorrilor.billing.mmandroidbillingplugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import dorrilor.billing.mmandroidbillingplugin.Main;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service, version 3: setup, inventory, purchase and
 * consumption. Every purchase's signature is checked with the app's public key; one that fails
 * is reported as failed and left out of the inventory. Listeners are called on the main thread,
 * and one async operation runs at a time.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 come from the service; the negative ones are the helper's own, so they cannot
     * collide with service codes.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_ERROR = -1001;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Sent as the API version in every service call.
     */
    public static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Bundle keys of the billing API; they must match what the service and the purchase screen put
     * in their replies.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    static final String TAG = "IabHelper";

    /**
     * Set when the service connects and cleared on disconnect; calls made while it is null fail
     * inside their try blocks and come back as IABHELPER_ERROR.
     */
    public IInAppBillingService mService;
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Every listener is posted here, so callers always hear back on the main thread, even from the
     * worker threads.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * The busy flag and the name of the running operation, used in the error message; both are
     * changed only inside the synchronized flag methods.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * Kept from launchPurchaseFlow until handleActivityResult takes them; a null listener means no
     * purchase is waiting.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an async operation is asked for while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, not the passed activity, so holding the helper keeps no
        // activity alive.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // asInterface gives null for a null binder; that case is reported like a failed
                // bind.
                if (mService == null) {
                    unavailable(listener);
                    return;
                }
                IabResult result;
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Response 0 means success; any other code is passed on as the result, with
                    // the not-supported message.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Billing v3 is not supported.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_ERROR, "Setup failed: " + e);
                }
                deliver(listener, result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        logDebug("Binding to the billing service.");
        // bindService returns false when nothing answers the intent, and the listener then gets
        // code 3. If the bind succeeds but the service never connects, the listener is never
        // called.
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            unavailable(listener);
        }
    }

    private void unavailable(OnIabSetupFinishedListener listener) {
        deliver(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device."));
    }

    /**
     * Posting even when already on the main thread means a synchronous failure inside startSetup
     * still reaches the listener only after startSetup has returned.
     */
    private void deliver(final OnIabSetupFinishedListener listener, final IabResult result) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Claimed on the calling thread, so a clashing call throws right away instead of on the
        // worker.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result = queryInventory(inventory);
                // Freed before the listener is posted, so the listener may start the next
                // operation, such as a consume.
                flagEndAsync();
                // A failed query hands the listener a null inventory rather than a partial one.
                deliver(listener, result, result.isSuccess() ? inventory : null);
            }
        }).start();
    }

    private IabResult queryInventory(Inventory inventory) {
        String packageName = mContext.getPackageName();
        try {
            Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
            int response = responseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error querying owned items.");
            }
            ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signatures are paired by index. Example: three owned items where the
            // second's signature fails leave the first and third in the map, and the result is
            // still OK.
            for (int i = 0; i < data.size(); i++) {
                if (verify(data.get(i), signatures.get(i))) {
                    Purchase purchase = new Purchase(data.get(i));
                    // Keyed by sku, so two purchases of one sku keep only the later.
                    inventory.mPurchaseMap.put(purchase.getSku(), purchase);
                } else {
                    Log.w(TAG, "Purchase signature verification failed, left out: " + data.get(i));
                }
            }

            Bundle query = new Bundle();
            // Details are asked for every sku in Main.SKU_ALL.
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(Main.SKU_ALL));
            Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
            response = responseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error querying product details.");
            }
            for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                SkuDetails sku = new SkuDetails(json);
                inventory.mSkuMap.put(sku.getSku(), sku);
            }
        } catch (Exception e) {
            return new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private void deliver(final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inventory) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // On the success path the flag stays set until handleActivityResult reports, so no other
        // async operation can start while the purchase screen is open.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntent = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = responseCode(buyIntent);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // purchaseFinished clears the flag, so a refused buy frees the helper at once.
                purchaseFinished(listener, new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntent.getParcelable(RESPONSE_BUY_INTENT);
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // requestCode comes back with the screen's result, and handleActivityResult matches it
            // against mRequestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Cleared so that a result still arriving for this request is ignored by
            // handleActivityResult.
            mPurchaseListener = null;
            purchaseFinished(listener, new IabResult(IABHELPER_ERROR, "Failed to launch purchase flow: " + e), null);
        }
    }

    /**
     * Takes the result of the purchase screen; returns false where the request was not this
     * helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false without changing anything for another request code or when no purchase
        // waits; because the listener is cleared next, a second result for the same request also
        // returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Missing data counts as IABHELPER_ERROR; data present without a response code counts as
        // OK.
        int response = data == null ? IABHELPER_ERROR : responseCode(data.getExtras());
        // Cancel is checked first: a cancelled screen gives IABHELPER_USER_CANCELLED (-1005)
        // whatever the extras say.
        if (resultCode == Activity.RESULT_CANCELED) {
            purchaseFinished(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            purchaseFinished(listener, new IabResult(response, "Problem purchasing item."), null);
        } else {
            String json = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            try {
                Purchase purchase = new Purchase(json);
                // A signature mismatch still hands the parsed purchase to the listener, with code
                // -1003, so a caller must check the result and not only that a purchase arrived.
                IabResult result = verify(json, data.getStringExtra(RESPONSE_INAPP_SIGNATURE))
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                purchaseFinished(listener, result, purchase);
            } catch (Exception e) {
                // Unparsable purchase data gives IABHELPER_ERROR and no purchase.
                purchaseFinished(listener, new IabResult(IABHELPER_ERROR, "Failed to parse purchase data: " + e), null);
            }
        }
        return true;
    }

    private void purchaseFinished(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase) {
        // Frees the flag before posting, so the listener may start another operation.
        flagEndAsync();
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The purchase's token names it to the service; the service's code is passed
                    // on as is.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_ERROR, "Error consuming sku " + purchase.getSku() + ": " + e);
                }
                // Freed before posting, as in queryInventoryAsync.
                flagEndAsync();
                final IabResult consumeResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        }).start();
    }

    /** Checks the purchase data's signature (SHA1withRSA) with the app's public key. */
    private boolean verify(String data, String signature) {
        try {
            // The key is decoded again on every check. Any failure here, such as a bad key or a
            // null or malformed signature, counts as a failed verification, the same as a
            // mismatch.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The data is checked as its UTF-8 bytes, so it must reach here exactly as the service
            // sent it.
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    /** A missing response code means OK, as the billing API sends it. */
    private static int responseCode(Bundle b) {
        // A null bundle, a missing code or a non-numeric value all count as OK; Number covers both
        // Integer and Long. Example: RESPONSE_CODE 7 gives 7.
        Object code = b == null ? null : b.get(RESPONSE_CODE);
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Synchronized with flagEndAsync so that the check and the set happen together across threads.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            // The message names both the refused operation and the running one.
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncInProgress = true;
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears without checking, so ending twice is harmless.
     */
    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncInProgress = false;
    }

    private void logDebug(String msg) {
        // Off unless enableDebugLogging(true) was called.
        if (mDebugLog) Log.d(TAG, msg);
    }
}
