/*
 * Drives the sign-in SDK under Robolectric against a local SignInServer that setUp creates and
 * points the snssdk.server property at. Every callback the SDK makes to the game is appended as a
 * line to heard, and await polls that list while idling the main looper. open plays the device: it
 * starts TransparencyActivity from the next started intent, or hands the intent to the screen that
 * is still open. page passes the WebView's last URL and its SNSSDK bridge to the server helper.
 * The tests then check the last line heard and the stored user info.
 */
package com.miviza.snsplussdk.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.miviza.snsplussdk.snssdk.TransparencyActivity;
import com.miviza.snsplussdk.snssdk.bean.UserInfoStore;
import com.miviza.snsplussdk.snssdk.dialog.WebDialog;

import hosts.SignInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SNSApiFactoryTest {
    private SignInServer server;
    /**
     * One line per callback, written as "init …", "login code userId loid msg", "logout status
     * msg" or "bind code loid msg".
     */
    private final List<String> heard = new ArrayList<String>();
    private Activity game;
    /**
     * The SDK screen that is open now. It is null until open() first builds one.
     */
    private ActivityController<TransparencyActivity> screen;

    @Before
    public void setUp() throws Exception {
        server = new SignInServer(0);
        // setUp sets this property again before each test, so a test that points it elsewhere
        // changes only itself.
        System.setProperty("snssdk.server", server.url());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared so that open() builds a fresh screen instead of reusing one from an earlier
        // test.
        screen = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SNSApiFactory start() throws Exception {
        SNSApiFactory sdk = new SNSApiFactory(game, r -> heard.add("init " + r), true, "client1", "game1", "gp",
                r -> heard.add("login " + r.getmErrCode() + " " + r.getUserID() + " " + r.getLOID() + " " + r.getmErrMsg()),
                (status, msg) -> heard.add("logout " + status + " " + msg),
                r -> heard.add("bind " + r.getmErrCode() + " " + r.getLOID() + " " + r.getmErrMsg()));
        // Waits for one more line than has been heard so far, which is this init's report. A
        // second start() in the same test therefore waits for its own init and not the earlier
        // one.
        await(heard.size() + 1);
        return sdk;
    }

    /** Waits until the SDK has told the game n things in all. */
    private void await(int n) throws InterruptedException {
        await(() -> heard.size() >= n);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds, and then returns even if the
        // condition never held. The caller's assertion then reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Callbacks posted to the main looper run only when the test idles it.
            idle();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        // Throws if nothing has been heard yet.
        return heard.get(heard.size() - 1);
    }

    /** The device: starts the SDK screen asked for, or hands the request to the open one. */
    private TransparencyActivity open() {
        Intent next = shadowOf(game.getApplication()).getNextStartedActivity();
        // A screen that has not finished receives the request through newIntent. Once it has
        // finished, the next request builds a new activity.
        if (screen != null && !screen.get().isFinishing()) {
            screen.newIntent(next);
        } else {
            screen = Robolectric.buildActivity(TransparencyActivity.class, next).setup();
        }
        idle();
        return screen.get();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) screen.get().getFragmentManager().findFragmentByTag(tag);
    }

    private WebView web(String tag) {
        // Takes child 1 of the dialog's root view as the WebView. A layout that moves it breaks
        // this cast.
        return (WebView) ((ViewGroup) dialog(tag).getView()).getChildAt(1);
    }

    /** The web page in the open dialog loads its URL and hands the reply back to the SDK. */
    private void page(String tag) throws Exception {
        WebView web = web(tag);
        // Passes the URL the WebView last loaded and the object registered as "SNSSDK" to the
        // server helper.
        SignInServer.page(shadowOf(web).getLastLoadedUrl(), (WebDialog.Bridge) shadowOf(web).getJavascriptInterface("SNSSDK"));
        idle();
    }

    private SNSApiFactory loggedIn() throws Exception {
        SNSApiFactory sdk = start();
        sdk.startlogin();
        open();
        page("login_dialog");
        return sdk;
    }

    @Test
    public void initReportsSuccessWithTheDeviceId() throws Exception {
        start();
        // Only the prefix is checked, because the device id depends on the emulated device.
        assertTrue(last(), last().startsWith("init {\"status\":\"init_success\",\"device_id\":\""));

        // The device has its android id only now: the next init takes it.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        start();
        // The device id is the android id joined to the game id with a hyphen: "a1b2" and "game1"
        // give "a1b2-game1".
        assertEquals("init {\"status\":\"init_success\",\"device_id\":\"a1b2-game1\"}", last());
    }

    @Test
    public void initFailuresReportErrorJsonAndShowTheErrorDialog() throws Exception {
        // Nothing is expected to listen on port 1, so init reports status N1 with a
        // network-problem message.
        System.setProperty("snssdk.server", "http://localhost:1");
        start();
        assertTrue(last(), last().startsWith("init {\"status\":\"N1\",\"msg\":\"network problem: "));

        System.setProperty("snssdk.server", server.url());
        // Setting country to "false" makes init report a country error and start the error dialog
        // screen.
        server.country = "false";
        start();
        assertTrue(last(), last().contains("\"country\":\"country error\""));
        TransparencyActivity error = open();
        assertEquals("error_dialog_intent", error.getTransparencyIntent());
        ((ViewGroup) dialog("error_dialog").getView()).getChildAt(2).performClick();
        // Clicking child 2 of the error dialog's view finishes the screen.
        assertTrue(error.isFinishing());
    }

    @Test
    public void aNullArgumentLogsAndStops() {
        new SNSApiFactory(game, null, true, "client1", "game1", "gp", r -> { }, (s, m) -> { }, r -> { });
        // With a null init observer the constructor only logs, and it starts no activity.
        assertEquals("snslog# snsapifac init snsSdkInitObsv is null", ShadowLog.getLogsForTag("====SNSApiFactory ").get(0).msg);
        assertNull(shadowOf(game.getApplication()).getNextStartedActivity());
    }

    @Test
    public void firstLoginSignsInAGuestAndALaterLoginUsesTheStoredUser() throws Exception {
        SNSApiFactory sdk = loggedIn();
        // The regex checks code 1, a numeric user id, LOID 4 for the guest, and a null message.
        assertTrue(last(), last().matches("login 1 \\d+ 4 null"));
        assertTrue(screen.get().isFinishing());

        String first = last();
        sdk.startlogin();
        open();
        // Waits for three lines in all: init, the first login, and the login from the stored user.
        await(3);
        // An identical line means the same user id and LOID came back without the login dialog.
        assertEquals(first, last());
    }

    @Test
    public void loginCancelAndBadTokenReportFailures() throws Exception {
        SNSApiFactory sdk = start();
        sdk.startlogin();
        open();
        ((ViewGroup) dialog("login_dialog").getView()).getChildAt(0).performClick();
        assertEquals("login -1 null null {\"status\":\"B2\",\"msg\":\"user cancle\"}", last());
        assertTrue(screen.get().isFinishing());

        sdk.startlogin();
        open();
        page("login_dialog");
        // Overwrites the stored token so that the next login from the stored user is rejected with
        // 5001. That rejection also resets user_id to "NA".
        UserInfoStore.putUserInfo("token", "stolen", game);
        sdk.startlogin();
        open();
        await(5);
        assertEquals("login -1 null null {\"status\":\"5001\",\"msg\":\"user or token is invalid\"}", last());
        assertEquals("NA", UserInfoStore.getUserInfo("user_id", game));

        // The page fails with a status that is no number.
        sdk.startlogin();
        open();
        ((WebDialog.Bridge) shadowOf(web("login_dialog")).getJavascriptInterface("SNSSDK")).onFail("{\"status\":\"E1\",\"msg\":\"closed\"}");
        assertEquals("login -1 null null {\"status\":\"E1\",\"msg\":\"closed\"}", last());
    }

    @Test
    public void bindTurnsTheGuestIntoABoundAccount() throws Exception {
        SNSApiFactory sdk = loggedIn();
        sdk.bindAccount();
        open();
        page("bind_dialog");
        // Binding changes LOID from the guest's 4 to 1, with code 1 and no message.
        assertEquals("bind 1 1 null", last());
        assertTrue(screen.get().isFinishing());

        sdk.bindAccount();
        open();
        // Binding an account that is already bound fails with status 5003.
        assertTrue(last(), last().startsWith("bind -1 null {\"status\":\"5003\""));
    }

    @Test
    public void bindWithoutUserFails() throws Exception {
        start().bindAccount();
        open();
        // With no stored user, bind fails at once with no LOID and no message.
        assertEquals("bind -1 null null", last());
    }

    @Test
    public void logoutSendsAGuestToBindThenLogsOut() throws Exception {
        SNSApiFactory sdk = loggedIn();
        sdk.logOut();
        // Logging out a guest opens bind_dialog first. The second open() after the bind shows
        // logout_dialog.
        open();
        page("bind_dialog");
        assertEquals("bind 1 1 null", last());
        open();
        ((AlertDialog) dialog("logout_dialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The logout reply comes later, so the test waits for a logout line rather than for a
        // count.
        await(() -> last().startsWith("logout"));
        assertEquals("logout logut_success null", last());
        // A confirmed logout resets the stored user_id to "NA".
        assertEquals("NA", UserInfoStore.getUserInfo("user_id", game));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void logoutCancelAndNoUserFail() throws Exception {
        SNSApiFactory sdk = start();
        sdk.logOut();
        open();
        // With no user logged in, logout fails without opening any dialog.
        assertEquals("logout logout_fail user info is wrong", last());

        sdk.startlogin();
        open();
        page("login_dialog");
        sdk.bindAccount();
        open();
        // The account is bound first, so the logout goes straight to the confirm dialog.
        page("bind_dialog");
        sdk.logOut();
        open();
        ((AlertDialog) dialog("logout_dialog").getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("logout logout_fail {\"status\":\"B2\",\"msg\":\"user cancle\"}", last());
        // A cancelled logout keeps the stored user.
        assertFalse(UserInfoStore.getUserInfo("user_id", game).equals("NA"));
    }

    @Test
    public void dismissAndBackCloseTheSdkScreen() throws Exception {
        SNSApiFactory sdk = start();
        sdk.startlogin();
        open().onBackPressed();
        // Back on the login dialog does not close the screen; only dismissPlatformDialog does.
        assertFalse(screen.get().isFinishing());
        sdk.dismissPlatformDialog();
        assertTrue(screen.get().isFinishing());

        sdk.bindAccount();
        open().onBackPressed();
        // On the bind dialog, back does close the screen.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void getMapGivesTheGameParametersAndAfterInitTheGameUrl() throws Exception {
        // After init, ip_address is the server URL with "/game" appended.
        assertEquals(server.url() + "/game", start().getMap().get("ip_address"));
        // A one-argument SNSApiFactory, built after start(), still reports the client and game ids
        // that start() passed.
        assertEquals("client1", new SNSApiFactory(game).getMap().get("client_id"));
        assertEquals("game1", new SNSApiFactory(game).getMap().get("game_id"));
    }
}
