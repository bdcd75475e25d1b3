/*
 * Tests the Unity billing bridge Main under Robolectric, with a PlayStore object bound as the
 * billing service. Every message Main sends to Unity is read back from log tag "Unity", and
 * unity(n) polls that log. refresh binds the store and loads two products. buy follows a purchase
 * request through the manifest to IntentResultHandlingActivity, and the tests feed results back
 * into that activity.
 */
package dorrilor.billing.mmandroidbillingplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import hosts.PlayStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Activity game;
    private PlayStore store;
    private Main main;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Points UnityPlayer's static activity at this test's activity before Main is built.
        UnityPlayer.currentActivity = game;
        store = new PlayStore(game);
        store.addProduct("gems", "Gems", "$0.99", "USD");
        store.addProduct("hourglasses10", "Hourglasses", "$1.99", "USD");
        main = new Main(game);
    }

    /** Google Play: the stand-in, bound where the helper looks for the billing service. */
    private void bindStore() {
        // Matches the intent by action and package, so bindService for this intent reaches store
        // under the given component name.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "PlayStore"), store);
    }

    private List<ShadowLog.LogItem> unity() {
        return ShadowLog.getLogsForTag("Unity");
    }

    /** Waits until Unity has received n messages in all, and returns the last. */
    private String unity(int n) throws InterruptedException {
        // Polls at most 500 times at 10 ms, idling the main looper so that queued callbacks run.
        for (int i = 0; i < 500 && unity().size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the last message even if fewer than n arrived, and throws if there are none.
        return unity().get(unity().size() - 1).msg;
    }

    private void refresh() throws InterruptedException {
        bindStore();
        // SKUs are separated by "/".
        main.RefreshProducts("gems/hourglasses10");
        unity(1);
    }

    /** The device: resolves the buy request's action through the manifest and starts that activity. */
    private IntentResultHandlingActivity buy(String sku) throws Exception {
        main.BuyStartProduct(sku, "payload1");
        Intent request = shadowOf(game.getApplication()).getNextStartedActivity();
        // Resolves the request's action through the manifest, as the device would, and checks that
        // it lands on IntentResultHandlingActivity.
        ComponentName target = game.getPackageManager().resolveActivity(request, 0).getComponentInfo().getComponentName();
        assertEquals(IntentResultHandlingActivity.class.getName(), target.getClassName());
        IntentResultHandlingActivity activity = (IntentResultHandlingActivity) Robolectric
                .buildActivity(Class.forName(target.getClassName()).asSubclass(Activity.class), request.setComponent(target)).setup().get();
        // The activity must have launched the store's purchase IntentSender.
        assertTrue(shadowOf(activity).getLastIntentSenderRequest() != null);
        return activity;
    }

    @Test
    public void refreshProductsSendsTheProductListToUnity() throws Exception {
        refresh();
        // Products are joined by "/" as sku~title~price~currency, and the list ends with "/^". No
        // purchases appear between the last product and "^".
        assertEquals("DorrilorIAP.DidFinishedRequestBillingProducts("
                + "gems~Gems~$0.99~USD/hourglasses10~Hourglasses~$1.99~USD/^)", unity(1));
    }

    @Test
    public void withoutBillingServiceUnityHearsTheError() throws Exception {
        // Without bindStore no billing service is found, so setup fails with response 3 and Unity
        // receives the error.
        main.RefreshProducts("gems");
        assertEquals("DorrilorIAP.DidEncounterError(Problem setting up in-app billing: ~3~Billing service unavailable on device.)", unity(1));
    }

    @Test
    public void aCancelledBuyReportsAnError() throws Exception {
        refresh();
        IntentResultHandlingActivity activity = buy("gems");
        shadowOf(activity).callOnActivityResult(Main.RC_REQUEST, Activity.RESULT_CANCELED, PlayStore.CANCELLED);
        // A cancelled result gives response -1005 with "User canceled.", and the activity
        // finishes.
        assertEquals("DorrilorIAP.DidEncounterError(Finished purchase is null.~-1005~User canceled.)", unity(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPurchaseWhoseSignatureFailsIsReportedFailedAndNotConsumed() throws Exception {
        refresh();
        IntentResultHandlingActivity activity = buy("hourglasses10");
        // An owned purchase whose signature fails is still sent to Unity, with response -1003
        // written into its JSON. The store keeps owning it, so it was not consumed.
        shadowOf(activity).callOnActivityResult(Main.RC_REQUEST, Activity.RESULT_OK, store.own("hourglasses10", "payload1"));
        String sent = unity(2);
        assertTrue(sent, sent.startsWith("DorrilorIAP.DidFinishedProductPurchase({"));
        assertTrue(sent, sent.contains("\"productId\":\"hourglasses10\"") && sent.contains("\"response\":-1003"));
        assertTrue(store.owns("hourglasses10"));
    }

    @Test
    public void aPurchasesUpdatedBroadcastSendsTheInventoryAgain() throws Exception {
        refresh();
        game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // The broadcast triggers a new inventory query whose message equals the first one.
        assertEquals(unity().get(0).msg, unity(2));
    }

    @Test
    public void aSecondAsyncCallWhileOneRunsIsRefused() throws Exception {
        refresh();
        // The purchase flow stays open, so the inventory query that the broadcast starts is
        // refused.
        buy("gems");
        game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertEquals("DorrilorIAP.DidEncounterError(Error querying inventory. Another async operation in progress.)", unity(2));
    }

    @Test
    public void ownedPurchasesFailingTheKeyCheckAreLeftOutAndNotConsumed() throws Exception {
        // Purchases owned with an empty payload fail the key check. They are left out of the
        // inventory message, which ends right after the products.
        store.own("hourglasses10", "");
        store.own("gems", "");
        refresh();
        assertTrue(unity(1), unity(1).endsWith("USD/^)"));
        // Runs any remaining queued work before checking that nothing was consumed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.owns("hourglasses10") && store.owns("gems"));
    }

    @Test
    public void xorRoundTripGivesTheInputBack() {
        StringXORer xorer = new StringXORer(20160708L);
        String input = "hourglasses~漢字/é";
        // perform and then reverse with the same seed gives back the input, including non-ASCII
        // characters.
        assertEquals(input, xorer.reverse(xorer.perform(input)));
    }
}
