/*
 * Runs every plug-in job once in one Robolectric test, playing both Unity and the device. The
 * SDKs' callbacks append to heard, and Unity messages land in the Android log under the tag
 * "Unity"; report() waits for either to grow and prints only what is new, using heardTold and
 * unityTold as the counts already printed. Activities the plug-ins start are taken with next() and
 * built by hand, and open() keeps one TransparencyActivity alive across SDK requests while it is
 * not finishing. The steps share the game activity, the SDK object and the screen, so they must
 * run in the order shown.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.miviza.snsplussdk.open.LoginUserResult;
import com.miviza.snsplussdk.open.SNSApiFactory;
import com.miviza.snsplussdk.snssdk.TransparencyActivity;
import com.miviza.snsplussdk.snssdk.dialog.WebDialog;
import com.unity3d.player.UnityPlayer;

import dorrilor.billing.mmandroidbillingplugin.IntentResultHandlingActivity;
import dorrilor.billing.mmandroidbillingplugin.Main;
import dorrilor.photopicker.MainActivity;
import dorrilor.photopicker.PhotoControlActivity;
import hosts.Gallery;
import hosts.PlayStore;
import hosts.SignInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, run by `mvn -Pexample test`: every job once, in a player's order, with the hosts'
 * part played here. Unity: the current activity, the plug-ins' start classes and their calls;
 * the device: the activities they ask for, their results, the alarm, one picture in the gallery;
 * Google Play: hosts.PlayStore, unpaid; the sign-in server and its page: hosts.SignInServer.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Every line the sign-in SDK's callbacks report, in arrival order; entries are only ever
     * appended.
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Counts of heard entries and of "Unity" log items already printed; report() prints from these
     * indexes on and then moves both to the current ends.
     */
    private int heardTold;
    private int unityTold;
    private Activity game;
    /**
     * The SDK screen open() last built; null before the first SDK request, and replaced once it is
     * finishing.
     */
    private ActivityController<TransparencyActivity> screen;

    @Test
    public void play() throws Exception {
        SignInServer server = new SignInServer(0);
        // Must be set before the SDK is made: ApiConfig reads this property for every URL, so all
        // init, login and bind traffic goes to the local server.
        System.setProperty("snssdk.server", server.url());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;

        step("init the sign-in SDK");
        // Each callback appends a labelled line to heard, which report() prints; login and bind
        // results are formatted by user().
        SNSApiFactory sdk = new SNSApiFactory(game, r -> heard.add("init: " + r), false, "client1", "game1", "gp",
                r -> heard.add("login: " + user(r)), (status, msg) -> heard.add("logout: " + status + " " + msg),
                r -> heard.add("bind: " + user(r)));
        report();
        step("getMap");
        System.out.println("  " + sdk.getMap());
        step("first login: the login page");
        sdk.startlogin();
        // startlogin asks for the SDK screen as a started activity; open() builds it and runs its
        // queued work, and page() then answers the login page through the bridge.
        open();
        page("login_dialog");
        report();

        step("RefreshProducts");
        PlayStore store = new PlayStore(game);
        store.addProduct("gems", "Gems", "$0.99", "USD");
        store.addProduct("hourglasses10", "Ten hourglasses", "$1.99", "USD");
        // Must match the intent IabHelper.startSetup binds with, both action and package, so that
        // the billing binding is answered by store.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "PlayStore"), store);
        Main billing = new Main(game);
        // Names both products added above, separated by a slash.
        billing.RefreshProducts("gems/hourglasses10");
        report();
        step("BuyStartProduct: the purchase screen comes back cancelled");
        billing.BuyStartProduct("hourglasses10", "payload1");
        Intent buy = next();
        buy.setComponent(game.getPackageManager().resolveActivity(buy, 0).getComponentInfo().getComponentName());
        IntentResultHandlingActivity buying = Robolectric.buildActivity(IntentResultHandlingActivity.class, buy).setup().get();
        // Delivers a cancelled purchase result. Where this reaches IabHelper.handleActivityResult,
        // RESULT_CANCELED is checked before the data's response code, so the listener gets
        // IABHELPER_USER_CANCELLED (-1005) whatever the extras hold.
        shadowOf(buying).callOnActivityResult(Main.RC_REQUEST, Activity.RESULT_CANCELED, PlayStore.CANCELLED);
        report();
        step("purchases updated");
        // The action IabBroadcastReceiver answers; the receiver calls its listener for any intent
        // it is registered for.
        game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        report();

        step("scheduleLocalNotification");
        dorrilor.notification.mmandroidnotificationplugin.Main notifications = new dorrilor.notification.mmandroidnotificationplugin.Main(game);
        // Two notifications, ids 1 and 2, each given as one string whose fields are separated by
        // "~#".
        notifications.scheduleLocalNotification(1, "Daily gift~#Your gift is ready~#chime~#12/31/2030 10:00:00~#0~#true");
        notifications.scheduleLocalNotification(2, "Reminder~#Come back~#chime~#12/31/2030 11:00:00~#1~#false");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        System.out.println("  alarms scheduled: " + alarms.getScheduledAlarms().size());
        step("the first alarm fires while the game is in front");
        // Only the first scheduled alarm is fired; the second stays scheduled for the cancel step
        // below.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        report();
        step("cancelAllNotifications(\"2,x\")");
        // A comma list holding one scheduled id and one entry that is not a number; the printed
        // count shows how many alarms remain afterwards.
        notifications.cancelAllNotifications("2,x");
        System.out.println("  alarms left: " + alarms.getScheduledAlarms().size());

        step("browseImage: the gallery gives its one picture");
        File picture = new File(game.getFilesDir(), "cat.png");
        picture.createNewFile();
        // Registered under the MediaStore authority so that media queries on the picked URI are
        // answered by Gallery, which is given the one file made above.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery(picture.getPath()));
        MainActivity.browseImage("Canvas", "OnImagePicked");
        PhotoControlActivity picker = Robolectric.buildActivity(PhotoControlActivity.class, next()).setup().get();
        // Answers the picker's own started request with RESULT_OK and the content URI of image 1
        // in the external media store.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
        report();
        step("saveImage");
        MainActivity.saveImage(picture.getPath());
        // Prints true when the file is no longer at its old path after saveImage.
        System.out.println("  moved: " + !picture.exists());
        step("storage");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1 << 20 = 1048576 blocks in all, with 1 << 19 = 524288 of them free and available,
        // registered for the data directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        System.out.println("  internal files: " + MainActivity.getInternalFilesDir() + ", external writable: "
                + MainActivity.isExternalStorageWritable() + ", free MiB: " + MainActivity.getFreeDiskSpaceSize(true));

        step("later login: the stored user");
        sdk.startlogin();
        open();
        report();
        step("bindAccount: the bind page");
        sdk.bindAccount();
        open();
        page("bind_dialog");
        report();
        step("logOut, then dismissPlatformDialog");
        sdk.logOut();
        open();
        // If this finishes the screen, the next open() builds a fresh one instead of passing the
        // request to the old one.
        sdk.dismissPlatformDialog();
        System.out.println("  SDK screen closed: " + screen.get().isFinishing());
        step("logOut, confirmed");
        sdk.logOut();
        open();
        ((AlertDialog) dialog("logout_dialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        report();
        // Reached only when every step ran without throwing.
        server.stop();
    }

    private static String user(LoginUserResult r) {
        // Example: code 1, user "u1", LOID "l1" and a null message give "1 user u1 LOID l1"; the
        // message is appended only when non-null.
        return r.getmErrCode() + " user " + r.getUserID() + " LOID " + r.getLOID() + (r.getmErrMsg() == null ? "" : " " + r.getmErrMsg());
    }

    private static void step(String name) {
        System.out.println("== " + name);
    }

    /** Waits for the plug-ins to answer, then prints what Unity and the game's SDK callbacks received. */
    private void report() throws InterruptedException {
        // Polls every 10 ms, at most 500 times (about 5 s), idling the main looper each time so
        // callbacks posted there run. It stops as soon as anything new appears, so a line that
        // arrives later shows in the next report.
        for (int i = 0; i < 500 && heard.size() + ShadowLog.getLogsForTag("Unity").size() <= heardTold + unityTold; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (String line : heard.subList(heardTold, heard.size())) System.out.println("  " + line);
        heardTold = heard.size();
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        for (ShadowLog.LogItem item : unity.subList(unityTold, unity.size())) System.out.println("  Unity " + item.msg);
        unityTold = unity.size();
    }

    private Intent next() {
        return shadowOf(game.getApplication()).getNextStartedActivity();
    }

    /** The device: starts the SDK screen asked for, or hands the request to the open one. */
    private void open() {
        Intent request = next();
        if (screen != null && !screen.get().isFinishing()) {
            // While the screen lives, the request reaches it as a new intent, so successive SDK
            // calls share one screen and its dialogs.
            screen.newIntent(request);
        } else {
            screen = Robolectric.buildActivity(TransparencyActivity.class, request).setup();
        }
        // Runs work the screen posted to the main looper, such as showing its dialog, before the
        // caller looks for fragments.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment dialog(String tag) {
        // Finds the dialog by fragment tag in the current screen; null when no fragment has that
        // tag, and the callers' casts and calls then fail.
        return (DialogFragment) screen.get().getFragmentManager().findFragmentByTag(tag);
    }

    /** The web page in the open dialog: loads its URL and hands the reply to the SDK. */
    private void page(String tag) throws Exception {
        // Child 1 is the WebView because WebDialog adds its close button first.
        WebView web = (WebView) ((ViewGroup) dialog(tag).getView()).getChildAt(1);
        // "SNSSDK" is the name WebDialog registers its Bridge under, so this returns that Bridge.
        SignInServer.page(shadowOf(web).getLastLoadedUrl(), (WebDialog.Bridge) shadowOf(web).getJavascriptInterface("SNSSDK"));
    }
}
