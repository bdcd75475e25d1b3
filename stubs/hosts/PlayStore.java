package hosts;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing service. It lists the products it is given and answers
 * unpaid: nothing is owned, and its purchase screen comes back cancelled. Only own(), called by a
 * test, gives it a purchase; it cannot sign one, so the app's key check refuses it. It consumes
 * by token.
 */
public class PlayStore extends IInAppBillingService.Stub {
    /** The screen's answer to a buy: cancelled, nothing paid. */
    public static final Intent CANCELLED = new Intent().putExtra("RESPONSE_CODE", 1);
    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> owned = new LinkedHashMap<String, String>();

    public PlayStore(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String title, String price, String currency) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("price", price).put("price_currency_code", currency));
    }

    /** A test's call: the store now owns this product, and the purchase screen's result for it is returned. */
    public Intent own(String sku, String payload) throws JSONException {
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", "GPA." + owned.size()).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token).toString();
        owned.put(token, json);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "");
    }

    public boolean owns(String sku) {
        for (String json : owned.values()) {
            if (json.contains("\"productId\":\"" + sku + "\"")) return true;
        }
        return false;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only in-app products at API 3 are supported in this stub, so "subs" gets 3, although
        // Play also supports subscriptions.
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) details.add(products.get(sku).toString());
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        // An already owned product still gets a buy intent in this stub; Play answers that buy
        // with code 7.
        if (!products.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", 4);
            return reply;
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        reply.putInt("RESPONSE_CODE", 0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        ArrayList<String> signatures = new ArrayList<String>();
        // Every signature is empty, and the type and continuation token are ignored; Play signs
        // each purchase and also returns INAPP_PURCHASE_ITEM_LIST.
        for (int i = 0; i < owned.size(); i++) signatures.add("");
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
