/*
 * Runs the billing purchase flow inside its own activity so that the purchase result comes back
 * here. onCreate reads the product id and developer payload that Main.BuyStartProduct put into the
 * starting intent and hands them to the shared Main.mHelper. onActivityResult forwards the result
 * to that helper and closes the activity once the helper claims it. Main.mHelper must be non-null
 * before this activity starts.
 */
package dorrilor.billing.mmandroidbillingplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import dorrilor.billing.mmandroidbillingplugin.util.IabHelper;

public class IntentResultHandlingActivity extends Activity {
	public IntentResultHandlingActivity(){
		Log.d(Main.LOG_TAG, "IntentResultHandlingActivity started!");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent origIntent = getIntent();
		String payload = origIntent.getStringExtra(Main.EXTRA_PAYLOAD);
		String productID = origIntent.getStringExtra(Main.EXTRA_PRODUCTID);

		try {
			// The request code and listener are shared statics of Main, so the purchase outcome is
			// reported through Main.mPurchaseFinishedListener rather than through this activity.
			Main.mHelper.launchPurchaseFlow(this, productID, Main.RC_REQUEST,
					Main.mPurchaseFinishedListener, payload);

		} catch (IabHelper.IabAsyncInProgressException e) {
			Main.complain("Error launching purchase flow. Another async operation in progress.");
			// No result will arrive to trigger the finish in onActivityResult, so the activity
			// closes here.
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d(Main.LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (Main.mHelper == null) return;

		// Pass on the activity result to the helper for handling
		if (!Main.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(Main.LOG_TAG, "onActivityResult handled by IABUtil.");
			// The activity finishes only after the helper has consumed the result, which returns
			// control to the activity that started it.
			finish();
		}
	}

}
