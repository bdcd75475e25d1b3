/*
 * Holds the response code and message of one billing operation. isSuccess compares the code with
 * IabHelper's OK value, and isFailure is its negation, so every other code counts as a failure,
 * including the negative ones.
 */
package dorrilor.billing.mmandroidbillingplugin.util;

/**
 * The outcome of a billing operation: the billing API's response code (or one of IabHelper's
 * own, below zero) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
