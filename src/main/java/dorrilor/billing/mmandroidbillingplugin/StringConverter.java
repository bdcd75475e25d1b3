/*
 * Converts between the plain strings exchanged with Unity and billing data. A slash-separated
 * product id list comes in, and flat delimited strings built from an Inventory go out. Fields
 * within an entry are separated by ~, product entries end with / and purchase entries end with ~,
 * and Main joins the two outputs with ^.
 */
package dorrilor.billing.mmandroidbillingplugin;

import dorrilor.billing.mmandroidbillingplugin.util.Inventory;
import dorrilor.billing.mmandroidbillingplugin.util.Purchase;
import dorrilor.billing.mmandroidbillingplugin.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class StringConverter {
    public static List<String> productsToList(String products) {
        List<String> returnList = new ArrayList<String>();
        // split drops trailing empty strings, so "a/b/" yields [a, b], but "a//b" keeps an empty
        // id in the middle.
        String[] productsSplit = products.split("/");

        for (String productID : productsSplit) {
            returnList.add(productID);
        }

        return returnList;
    }

    public static String productsToString(Inventory inv) {
        String returnString = "";
        String delimiter = "~";
        String nextProduct = "";

        // Each product becomes sku~title~price~currency/, for example "gems~Gems~0.99~USD/". An
        // empty inventory yields an empty string.
        for (SkuDetails product : inv.getAllSkuDetails()) {
            nextProduct = "";
            nextProduct += product.getSku() + delimiter;
            nextProduct += product.getTitle() + delimiter;
            nextProduct += product.getPrice() + delimiter;
            nextProduct += product.getPriceCurrencyCode() + "/";
            returnString += nextProduct;
        }
        return returnString;
    }

    public static String purchasesToString(Inventory inv) {
        List<Purchase> purchases = inv.getAllPurchases();
        String returnString = "";
        String delimiter = "~";
        String nextPurchase = "";
        // Each purchase adds its JSON text and a trailing ~, so two purchases give "{...}~{...}~".
        for (Purchase p : purchases) {
            nextPurchase = "";
            nextPurchase += p.getJson();
            nextPurchase += delimiter;
            returnString += nextPurchase;
        }
        return returnString;
    }
}
