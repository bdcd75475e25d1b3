/*
 * Parses a product's JSON once and reads its productId, title, price and price_currency_code
 * fields with optString, so a missing field reads as empty.
 */
package dorrilor.billing.mmandroidbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them.
 */
public class SkuDetails {
    private final JSONObject mJson;

    /**
     * Malformed text fails here with JSONException, not later in a getter.
     */
    public SkuDetails(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getPrice() {
        return mJson.optString("price");
    }

    public String getPriceCurrencyCode() {
        return mJson.optString("price_currency_code");
    }
}
