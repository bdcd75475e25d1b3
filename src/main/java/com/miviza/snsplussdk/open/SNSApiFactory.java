/*
 * Entry point the game calls into this SDK. The long constructor checks that each callback and the
 * context is non-null, turns logging on or off, writes the client and game ids into SdkDomain's
 * parameter map, and starts SdkDomain.init with an observer. That observer turns the numeric init
 * result into a JSON or raw string for the caller's SnsSdkInitObsv. Login, bind and logout each
 * start TransparencyActivity with a "transparency_intent" extra naming the request, and
 * dismissPlatformDialog closes that activity from outside. The stored Context must be an Activity,
 * because every start method casts it.
 */
package com.miviza.snsplussdk.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.miviza.snsplussdk.snssdk.TransparencyActivity;
import com.miviza.snsplussdk.snssdk.config.ApiConfig;
import com.miviza.snsplussdk.snssdk.bean.SdkDomain;
import com.miviza.snsplussdk.snssdk.callback.GPSDKInitResult;
import com.miviza.snsplussdk.snssdk.callback.IGPSDKInitObsv;
import com.miviza.snsplussdk.snssdk.utils.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk api
 */
public class SNSApiFactory {
    /**
     * 上下文
     */
    private Context mContext;
    /**
     * Set from getMap() only in the long constructor. It stays null after the one-argument
     * constructor or when a constructor check fails.
     */
    private Map<String, String> snsParamsMap = null;
    private final static String TAG = "====SNSApiFactory ";

    /**
     * Stores only the context and leaves SdkDomain untouched, so startlogin's id checks pass only
     * if that state was set up elsewhere.
     */
    public SNSApiFactory(Context context) {
        this.mContext = context;
    }

    /**
     * 初始化sdk
     *
     * @param context
     * @param snsSdkInitObsv  初始化回调
     * @param enable        log开关
     * @param client_id
     * @param game_id
     * @param channel
     * @param loginUserCallback
     * @param logoutCallback
     * @param bindAccountCallback
     */

    public SNSApiFactory(final Context context, final SnsSdkInitObsv snsSdkInitObsv,
                         boolean enable, String client_id, String game_id, String channel, LoginUserCallback loginUserCallback, LogoutCallback logoutCallback, BindUserCallback bindAccountCallback) {

        // Each failed check logs and returns before SdkDomain.init runs, so the observer is never
        // called and the caller gets no init result at all.
        if (context == null) {
            Logger.log(TAG, "初始化上下文为空");
            return;
        }
        if (loginUserCallback == null) {
            Logger.log(TAG, "snslog# snsapifac init loginUserCallback is null");
            return;
        }
        if (bindAccountCallback == null) {
            Logger.log(TAG, "snslog# snsapifac init bindAccountCallback is null");
            return;
        }
        if (logoutCallback == null) {
            Logger.log(TAG, "snslog# snsapifac init LogoutCallback is null");
            return;
        }
        if (snsSdkInitObsv == null) {
            Logger.log(TAG, "snslog# snsapifac init snsSdkInitObsv is null");
            return;
        }

        this.mContext = context;
        // Logger.enabled is static, so this switch affects logging for every SDK class, not only
        // this instance.
        Logger.enabled = enable;
        // The two puts below write into the map returned by SdkDomain.getParams().
        snsParamsMap = getMap();
        snsParamsMap.put("client_id", client_id);
        snsParamsMap.put("game_id", game_id);

        // A channel of "gp" is passed on as "android:gp".
        String ChannelIdAndroid = "android:" + channel;
        String Device_id = SdkDomain.getInstance().getDeviceId(context);

        SdkDomain.getInstance().init(
                context,
                Device_id,
                game_id,
                ChannelIdAndroid,
                loginUserCallback,
                logoutCallback,
                bindAccountCallback,
                new IGPSDKInitObsv() {
                    @Override
                    public void onInitFinish(GPSDKInitResult result) {

                        JSONObject json = new JSONObject();
                        try {
                            // Code 1 reports {"status":"init_success","device_id":msg} through
                            // setParams, which resets ApiConfig first. Code -3 reports status
                            // "N1", adding msg unless it is "NA". Code -1 passes msg through
                            // unwrapped. Any other code produces no callback.
                            switch (result.mInitErrCode) {
                                case 1:
                                    json.put("status", "init_success");
                                    json.put("device_id", result.msg);
                                    setParams(snsSdkInitObsv, json.toString());
                                    break;
                                case -3:
                                    json.put("status", "N1");
                                    if (!result.msg.equals("NA")) {
                                        json.put("msg", result.msg);
                                    }
                                    snsSdkInitObsv.onInitFinish(json.toString());
                                    break;
                                case -1:
                                    snsSdkInitObsv.onInitFinish(result.msg);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

    }

    /**
     * @return sdk 参数表
     */
    public Map<String, String> getMap() {
        return SdkDomain.getInstance().getParams();
    }


    /**
     * Resets ApiConfig before handing the string to the observer. The observer uses this method
     * only on the init-success path.
     */
    public void setParams(SnsSdkInitObsv snsSdkInitObsv, String str) {
        ApiConfig.getInstance().reset();
        snsSdkInitObsv.onInitFinish(str);
    }

    /**
     * 用户登入
     * 需要在回调中处理登入状态
     */
    public void startlogin() {
        if (mContext == null) {
            Logger.log(TAG, "snslog# startlogin context is null");
            return;
        }
        // "NA" is the SDK's marker for an unset value. Any unset id stops login here, without
        // starting an activity.
        if (SdkDomain.getInstance().getClientId().equals("NA")) {
            Logger.log(TAG, "snslog# startlogin ClientId is null");
            return;
        }
        if (SdkDomain.getInstance().getGameId().equals("NA")) {
            Logger.log(TAG, "snslog# startlogin gameId is null");
            return;
        }
        if (SdkDomain.getInstance().getDeviceId(mContext).equals("NA")) {
            Logger.log(TAG, "snslog# startlogin deviceid is null");
            return;
        }

        // Runs before the activity starts; TransparencyActivity then reads
        // SdkDomain.getLoginRequest() for the dialog or for the direct second login.
        SdkDomain.getInstance().buildLoginUrl();
        Logger.debug(TAG, "startlogin()");
        // The next line casts mContext to Activity, so a non-Activity context throws
        // ClassCastException there.
        Intent transparencyIntent = new Intent(mContext, TransparencyActivity.class);
        transparencyIntent.putExtra("transparency_intent", "login_intent");
        ((Activity) mContext).startActivity(transparencyIntent);

    }

    /**
     * 绑定用户账号
     * 需要在回调中处理绑定状态
     */
    public void bindAccount() {
        // Does no id checks here; TransparencyActivity.showBindAccountDialog itself rejects a
        // missing user id or a login id other than "4".
        if (mContext == null) {
            Logger.log(TAG, "snslog# bindAccount context is null");
            return;
        }


        Intent transparencyIntent = new Intent(mContext, TransparencyActivity.class);
        transparencyIntent.putExtra("transparency_intent", "bind_intent");
        ((Activity) mContext).startActivity(transparencyIntent);

    }

    /**
     * 用户注销
     * 需要在回调中处理注销状态
     */
    public void logOut() {
        // The user-id check for logout happens later, in TransparencyActivity.dispatchIntent.
        if (mContext == null) {
            Logger.log(TAG, "snslog# logout context is null");
            return;
        }

        Intent transparencyIntent = new Intent(mContext, TransparencyActivity.class);
        transparencyIntent.putExtra("transparency_intent", "logout_intent");
        ((Activity) mContext).startActivity(transparencyIntent);

    }

    /**
     * 关闭 sdk dialog
     */
    public void dismissPlatformDialog() {
        // currentInstance is assigned in each TransparencyActivity.onCreate, so it is null only
        // until the first instance has been created.
        if(TransparencyActivity.currentInstance!=null)
        {
            TransparencyActivity.currentInstance.closeActivity();
        }
    }
}
