/*
 * A screen with no content of its own that hosts the SDK's dialogs. In onCreate or onNewIntent it
 * reads the "transparency_intent" extra, and dispatchIntent picks login, logout, bind or error
 * handling. Login either shows a WebDialog built from SdkDomain's login request or, when a login
 * id is already stored, posts that request directly and reports through secondLoginHandler. Logout
 * shows a confirm dialog, or the bind dialog for login id "4"; requestLogout posts the logout, and
 * logoutHandler clears state through SdkDomain. Dialogs are fragments looked up by tag and removed
 * before a new one is shown, and closeActivity removes all of them and finishes.
 */
package com.miviza.snsplussdk.snssdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.miviza.snsplussdk.snssdk.config.ApiConfig;
import com.miviza.snsplussdk.snssdk.bean.SdkDomain;
import com.miviza.snsplussdk.snssdk.dialog.ErrorImgDialog;
import com.miviza.snsplussdk.snssdk.dialog.PlatformLogoutDialog;
import com.miviza.snsplussdk.snssdk.dialog.WebDialog;
import com.miviza.snsplussdk.snssdk.utils.NetworkRequest;
import com.miviza.snsplussdk.snssdk.utils.Logger;

/**
 * 透明activity
 * 主要功能：弹出登入对话框，和异常对话框
 */
public class TransparencyActivity extends Activity {
    private static final String TAG = "====TSA==";
    private WebDialog loginDialog;
    private WebDialog bindAccountDialog;
    private PlatformLogoutDialog logoutDialog;
    private ErrorImgDialog errorDialog;
    /**
     * Assigned to each newly created instance in onCreate. SNSApiFactory.dismissPlatformDialog
     * uses it to close the screen from outside.
     */
    public static TransparencyActivity currentInstance;

    /**
     * 登入请求（登入，注销，绑定）
     */
    private String transparencyIntent;
    /**
     * The current request name. handleBack decides on it, and every delivered intent that carries
     * the extra replaces it.
     */
    public String getTransparencyIntent() {
        return transparencyIntent;
    }
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate=====");
        currentInstance=this;
        // Must be set before dispatchIntent, because every dialog method below adds or removes
        // fragments through it.
        fragmentManager= getFragmentManager();



        Intent i = getIntent();
        // With no extra, nothing is shown and transparencyIntent stays null, so a back press
        // simply closes the screen.
        if (i != null && i.hasExtra("transparency_intent")) {
            transparencyIntent = i.getStringExtra("transparency_intent");
            dispatchIntent();
        } else {
            Logger.log(TAG, "  intent = null");
        }
    }

    @Override
    protected void onResume() {
        Logger.debug(TAG, "onResume===");
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.log(TAG, "onNewIntent===");
        super.onNewIntent(intent);
        // Handles an intent delivered to an already running instance. The new request replaces the
        // old one and is dispatched the same way.
        if (null != intent && intent.hasExtra("transparency_intent")) {
            transparencyIntent = intent.getStringExtra("transparency_intent");
            dispatchIntent();
        } else {
            Logger.debug(TAG, "  intent = null");
        }


    }

    /**
     * 根据请求类型分派给具体响应函数
     */
    private void dispatchIntent() {
        // Request names not listed here do nothing, and the screen stays open.
        switch (transparencyIntent) {
            case "login_intent":
                Logger.log(TAG, "START_LOGIN____");
                startLogin();
                break;

            case "logout_intent":

                Logger.log(TAG, "LOGOUT_IF_NOT_CUSTOM==: " + SdkDomain.getInstance().getLoId());
                Logger.log(TAG, "LOGOUT_IF_NOT_CUSTOM==: " + SdkDomain.getInstance().getUserId());
                Logger.log(TAG, "LOGOUT_IF_NOT_CUSTOM==: " + (SdkDomain.getInstance().getToken() != null ? "***" : null));
                // Logout without a stored user reports failure through SdkDomain and shows no
                // dialog.
                if (SdkDomain.getInstance().getUserId().equals("NA")) {
                    SdkDomain.getInstance().handleLogoutFail("user info is wrong");
                    return;
                }
                // An account with login id "4" is offered the bind dialog instead of the logout
                // confirm.
                if (SdkDomain.getInstance().getLoId().equals("4")) {
                    showBindAccountDialog();
                    // transparencyIntent already holds this value here, so a back press still
                    // closes the screen.
                    transparencyIntent = "logout_intent";

                } else {
                    showLogoutDialog();
                }
                break;
            case "bind_intent":

                Logger.debug(TAG, "BIND_____ ");
                Logger.debug(TAG, "BIND_ACC_INTENT==: " + SdkDomain.getInstance().getLoId());
                Logger.debug(TAG, "BIND_ACC_INTENT==: " + SdkDomain.getInstance().getUserId());
                Logger.debug(TAG, "BIND_ACC_INTENT==: " + (SdkDomain.getInstance().getToken() != null ? "***" : null));
                showBindAccountDialog();


                break;
            case "error_dialog_intent":
                Logger.log(TAG, "ERROR__INITSDK");
                // "from_initsdk" becomes both the dialog argument and ApiConfig.errorMessage.
                showErrorMsgDialog("from_initsdk");

                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * 显示错误信息
     *
     * @param info 错误类型
     */
    public void showErrorMsgDialog(String info) {
        Logger.debug(TAG, "showErrorMsgDialog===============");
        // Stored in shared ApiConfig before the dialog is created.
        ApiConfig.getInstance().errorMessage = info;
        // Removes every other dialog this instance holds, so only the error dialog remains. The
        // state-loss variants let this run even after the activity's state was saved.
        if (loginDialog != null) {
            fragmentManager.beginTransaction().remove(loginDialog).addToBackStack(null).commitAllowingStateLoss();
            loginDialog.dismissAllowingStateLoss();
        }

        if (logoutDialog != null) {
            fragmentManager.beginTransaction().remove(logoutDialog).addToBackStack(null).commitAllowingStateLoss();
            logoutDialog.dismissAllowingStateLoss();
        }

        if (bindAccountDialog != null) {
            fragmentManager.beginTransaction().remove(bindAccountDialog).addToBackStack(null).commitAllowingStateLoss();
            bindAccountDialog.dismissAllowingStateLoss();
        }
        // Looked up by tag rather than from the field, so an error dialog already in the fragment
        // manager is removed too.
        errorDialog = (ErrorImgDialog) fragmentManager.findFragmentByTag("error_dialog");
        if (errorDialog != null) {
            fragmentManager.beginTransaction().remove(errorDialog).addToBackStack(null).commitAllowingStateLoss();
            errorDialog.dismissAllowingStateLoss();
        }

        errorDialog = ErrorImgDialog.newInstance(info);
        // Not cancelable, so a back press or outside touch does not dismiss it from the dialog
        // itself.
        errorDialog.setCancelable(false);
        errorDialog.show(fragmentManager, "error_dialog");

    }

    /**
     * 处理登入响应
     */
    public void startLogin() {
        // Login id "999" always shows the dialog. Any other value except "NA", for example "4",
        // posts a second login without any UI. "NA" falls through to the dialog.
        if (SdkDomain.getInstance().getLoId().equals("999")) {
            showLoginDialog();
            return;
        }
         // 第二次登入
        if (!SdkDomain.getInstance().getLoId().equals("NA"))
        {
            startSecondLogin(secondLoginHandler);
            return;
        }

        showLoginDialog();
    }

    /**
     * 登入框
     */
    private void showLoginDialog() {
        Logger.log(TAG, "showLoginDialog");
        // Removes any existing fragment tagged "login_dialog" first, so at most one login dialog
        // is added under that tag.
        loginDialog = (WebDialog) fragmentManager.findFragmentByTag("login_dialog");
        if (loginDialog != null) {
            fragmentManager.beginTransaction().remove(loginDialog).addToBackStack(null).commitAllowingStateLoss();
            loginDialog.dismissAllowingStateLoss();
        }

        // Built from the same SdkDomain.getLoginRequest() value that startSecondLogin posts as the
        // request body.
        loginDialog = WebDialog.newInstance(SdkDomain.getInstance().getLoginRequest());
        loginDialog.show(fragmentManager, "login_dialog");
    }


    /**
     * 第二次登入
     * @param handler
     */
    private void startSecondLogin(Handler handler) {
        Logger.log(TAG, "secondLogin");
        // Uses the static secondLoginHandler, which is also the handler startLogin passes in.
        NetworkRequest networkRequest = new NetworkRequest(secondLoginHandler, this);
        networkRequest.request(ApiConfig.getInstance().getBaseUrl(), SdkDomain.getInstance().getLoginRequest(), "POST");
    }

    /**
     * 第二次登入回调句柄
     */
    public static Handler secondLoginHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 32 counts as success and 33 as failure; other values are ignored. A success
            // with a null body is reported as a login failure with null.
            switch (msg.what) {
                case 32:
                    Logger.log(TAG, "secondLogin onSuccess ===" + msg.obj);
                    if(msg.obj!=null) {
                        SdkDomain.getInstance().handleLoginSuccess(msg.obj.toString());
                    }
                    else
                    {
                        Logger.log(TAG, "secondLogin onSuccess == msg= null");
                        SdkDomain.getInstance().handleLoginFail(null);
                    }
                    break;

                case 33:
                    if(msg.obj!=null)
                    {
                        Logger.log(TAG, "secondLogin onFAIL=== " + msg);
                        SdkDomain.getInstance().handleLoginFail(msg.obj.toString());
                    }
                    else
                    {
                        Logger.log(TAG, "secondLogin onFAIL == msg= null");
                        SdkDomain.getInstance().handleLoginFail(null);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 注销框
     */
    public void showLogoutDialog() {
        logoutDialog = (PlatformLogoutDialog) fragmentManager.findFragmentByTag("logout_dialog");
        if (logoutDialog != null) {
            fragmentManager.beginTransaction().remove(logoutDialog).addToBackStack(null).commitAllowingStateLoss();
            logoutDialog.dismissAllowingStateLoss();
        }

        logoutDialog = PlatformLogoutDialog.newInstance(null);
        logoutDialog.show(fragmentManager, "logout_dialog");
    }

    /**
     * 注销
     */
    public void requestLogout() {
        // Posts a fixed logout body to the base URL; the result arrives at logoutHandler.
        NetworkRequest networkRequest = new NetworkRequest(logoutHandler, this);
        networkRequest.request(ApiConfig.getInstance().getBaseUrl(), "{\"response_type\":\"logout\"}", "POST");
    }

    /**
     * 注销回调句柄
     */
    private Handler logoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // An instance handler, so it can reach this activity's logoutDialog. Code 32 logs out
            // through SdkDomain and then removes the dialog, and code 33 passes the failure text
            // to SdkDomain.
            switch (msg.what) {
                case 32:
                    Logger.debug(TAG, "logouthandler onSuccess ===" + msg.obj);
                    // User data is cleared, the activity finished and the game told before the
                    // dialog is dismissed.
                    SdkDomain.getInstance().logout(TransparencyActivity.this);

                    if (logoutDialog != null) {
                        fragmentManager.beginTransaction().remove(logoutDialog).addToBackStack(null).commitAllowingStateLoss();
                        logoutDialog.dismissAllowingStateLoss();
                    }

                    break;

                case 33:
                    Logger.log(TAG, "logouthandler onFAIL=== " + msg);
                    SdkDomain.getInstance().handleLogoutFail(msg.obj.toString());
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 绑定账号框
     */
    public void showBindAccountDialog() {
        // Bind needs a stored user and login id "4". Otherwise failure is reported through
        // handleBindFail and no dialog appears; login id "1", for example, yields a status 5003
        // JSON.
        if (SdkDomain.getInstance().getUserId().equals("NA")) {
            SdkDomain.getInstance().handleBindFail("user info is wrong");
            return;
        }
        if (!SdkDomain.getInstance().getLoId().equals("4")) {
            SdkDomain.getInstance().handleBindFail("{\"status\":\"5003\",\"msg\":\"此帳號已綁定\"}");
            return;
        }

        bindAccountDialog = (WebDialog) fragmentManager.findFragmentByTag("bind_dialog");
        if (bindAccountDialog != null) {
            fragmentManager.beginTransaction().remove(bindAccountDialog).addToBackStack(null).commitAllowingStateLoss();
            bindAccountDialog.dismissAllowingStateLoss();
        }

        // User id, token and device id are appended to the bind URL as query parameters.
        String bindAccountUrl = ApiConfig.getInstance().getBindAccountUrl() +
                "?user_id=" + SdkDomain.getInstance().getUserId() +
                "&token=" + SdkDomain.getInstance().getToken() +
                "&device_id=" + SdkDomain.getInstance().getDeviceId(TransparencyActivity.this);

        // The regex masks the token in the log, so "&token=abc&device_id=x" is logged as
        // "&token=***&device_id=x".
        Logger.log(TAG, "bindAccounturl==" + bindAccountUrl.replaceAll("&token=[^&]*", "&token=***"));
        bindAccountDialog = WebDialog.newInstance(bindAccountUrl);
        bindAccountDialog.show(fragmentManager, "bind_dialog");
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "====onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "====onDestroy");
        super.onDestroy();
    }

    /**
     * 关闭Activity
     */
    public void closeActivity() {
        Logger.log(TAG, "====closeActivity");
        // Removes each dialog this instance holds the same way showErrorMsgDialog does, then
        // finishes the activity.
        if (loginDialog != null) {
            fragmentManager.beginTransaction().remove(loginDialog).addToBackStack(null).commitAllowingStateLoss();
            loginDialog.dismissAllowingStateLoss();
        }

        if (logoutDialog != null) {
            fragmentManager.beginTransaction().remove(logoutDialog).addToBackStack(null).commitAllowingStateLoss();
            logoutDialog.dismissAllowingStateLoss();
        }

        if (bindAccountDialog != null) {
            fragmentManager.beginTransaction().remove(bindAccountDialog).addToBackStack(null).commitAllowingStateLoss();
            bindAccountDialog.dismissAllowingStateLoss();
        }

        if (errorDialog != null) {
            fragmentManager.beginTransaction().remove(errorDialog).addToBackStack(null).commitAllowingStateLoss();
            errorDialog.dismissAllowingStateLoss();
        }

        // The check keeps a repeated call from finishing the activity a second time.
        if (!this.isFinishing()) {
            this.finish();
        }
    }

    /**
     * 回到上一个画面
     */
    @Override
    public void onBackPressed() {
        // Replaces the default back handling, so back never finishes the activity by itself.
        handleBack();
    }

    public void handleBack() {

        // Back press does nothing for login, so the login dialog stays open. Logout, bind and
        // error requests close every dialog and finish, and so does a screen started without a
        // request.
        if (transparencyIntent == null) {
            closeActivity();
            return;
        }
        switch (transparencyIntent) {
            case "login_intent":
                break;
            case "logout_intent":
                Logger.log(TAG, "LOGOUT_INTENT");
                closeActivity();

                break;
            case "bind_intent":
                Logger.log(TAG, "BIND_ACC_INTENT");
                closeActivity();

                break;
            case "error_dialog_intent":
                Logger.log(TAG, "ERROR_DIA_INTENT");
                closeActivity();
                break;
            default:
                // An unknown request name is only logged; the screen stays open.
                Log.e("===", transparencyIntent);
                break;

        }
    }

}
