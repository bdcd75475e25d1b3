/*
 * Wraps a purchase's JSON text, which the constructor parses once. The getters read fields with
 * optString, so a missing key gives an empty string instead of an exception.
 */
package dorrilor.billing.mmandroidbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it.
 */
public class Purchase {
    private final JSONObject mJson;

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public Purchase(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getToken() {
        return mJson.optString("purchaseToken");
    }

    public JSONObject getJson() {
        return mJson;
    }

    /** Adds the response code of the operation to the purchase JSON. */
    public void setResponse(int response) throws JSONException {
        // Writes into the same object that getJson returns, so the response code shows up in later
        // getJson and toString results.
        mJson.put("response", response);
    }

    public String toString() {
        return "Purchase: " + mJson;
    }
}
