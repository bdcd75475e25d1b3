/*
 * Keeps the SDK's session state and turns server replies into callback results. init stores the
 * contexts and callbacks and sends a GET to the init endpoint. The reply reaches InitHandler,
 * which fills country and game url and reports to the init observer. The login, bind and logout
 * handlers parse replies, write user_id, LOID and token through UserInfoStore, call the matching
 * callback and close TransparencyActivity.currentInstance. buildLoginUrl reads the stored LOID to
 * choose between a first-login URL and an exchange-token JSON body, which getLoginRequest then
 * returns.
 */
package com.miviza.snsplussdk.snssdk.bean;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.miviza.snsplussdk.open.BindUserCallback;
import com.miviza.snsplussdk.open.LoginUserCallback;
import com.miviza.snsplussdk.open.LoginUserResult;
import com.miviza.snsplussdk.open.LogoutCallback;
import com.miviza.snsplussdk.open.SNSApiFactory;
import com.miviza.snsplussdk.snssdk.TransparencyActivity;
import com.miviza.snsplussdk.snssdk.callback.GPSDKInitResult;
import com.miviza.snsplussdk.snssdk.callback.IGPSDKInitObsv;
import com.miviza.snsplussdk.snssdk.config.ApiConfig;
import com.miviza.snsplussdk.snssdk.utils.Logger;
import com.miviza.snsplussdk.snssdk.utils.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the SDK's app-level state: init, login, bind and logout results and the stored user data.
 */
public class SdkDomain {

	/**
	 * country returned by the init request, used as ui_locales
	 */
	private static String country = "NA";
	/**
	 * device id
	 */
	private static String deviceId = "NA";
	/**
	 * game url returned by the init request
	 */
	private static String gameUrl = "NA";

	// game param map (such as client_id, game_id)
	private static Map<String, String> extraParams = null;

	/**
	 * Set by init and called once per message that InitHandler handles; it is static so the nested
	 * static handler can reach it.
	 */
	private static IGPSDKInitObsv initObserver;

	// Activity context and application context
	private Context context, appContext;

	/**
	 * loginCallback field
	 */
	private LoginUserCallback loginCallback;
	/**
	 * bindCallback field
	 */
	private BindUserCallback bindCallback;

	/**
	 * logoutCallback field
	 */
	private LogoutCallback logoutCallback;

	/**
	 * clientId and gameId only cache the last value their getters read from the params map.
	 */
	private String clientId = "NA";
	private String gameId = "NA";

	/**
	 * Rewritten by getResponseType on each call.
	 */
	private String responseType = "NA";

	/**
	 * Fixed values sent as redirect_uri and scope in the first-login URL.
	 */
	private String redirectUri = "redirect";
	private String scope = "mail";
	/**
	 * userId, token and loId are overwritten from UserInfoStore by their getters; buildLoginUrl
	 * and getResponseType treat both "999" and "NA" as no stored login id.
	 */
	private String userId = "NA";
	private String token = "token";
	private String loId = "999";
	/**
	 * Holds the output of buildLoginUrl and stays "NA" until that method runs.
	 */
	private String loginRequest = "NA";


	private static SdkDomain instance;

	/**
	 * InitHandler and checkResponseStatus read their context through this object, so init must be
	 * called on it and not on a separately constructed one.
	 */
	public static SdkDomain getInstance() {
		if (null == instance) {
			instance = new SdkDomain();
		}

		return instance;
	}

	public SdkDomain() {

		// extraParams is static, so every construction replaces the map and drops entries put in
		// through an earlier object.
		extraParams = new HashMap<String, String>();

	}

	/**
	 * Returns the live map, so entries a caller puts in are what getClientId and getGameId read.
	 */
	public Map<String, String> getParams() {

		if (extraParams != null) {
			return extraParams;
		} else {
			return new HashMap<String, String>();
		}

	}

	public LoginUserCallback getLoginCallback() {
		return loginCallback;
	}

	public BindUserCallback getBindCallback() {
		return bindCallback;
	}

	public LogoutCallback getLogoutCallback() {
		return logoutCallback;
	}


	/**
	 * 初始化SDK
	 */
	public void init(Context context, String deviceId, String gameId, String channelId, LoginUserCallback loginCallback,
					 LogoutCallback logoutCallback, BindUserCallback bindCallback, IGPSDKInitObsv initObserver) {

		// Both checks return before any state is touched, so the observer is not called for these
		// inputs.
		if (context == null) {
			Logger.log("====SdkD==", "初始化上下文为空");
			return;
		}
		if (initObserver == null) {
			Logger.log("====SdkD==", "初始回呼为空");
			return;
		}

		// An empty device id keeps the previous static value, "NA" at first.
		if (!TextUtils.isEmpty(deviceId))
			SdkDomain.deviceId = deviceId;
		appContext = context.getApplicationContext();
		this.context = context;
		this.loginCallback = loginCallback;
		this.logoutCallback = logoutCallback;
		this.bindCallback = bindCallback;
		SdkDomain.initObserver = initObserver;

		Logger.debug("====SdkD==", "init===");
		// The reply is delivered to InitHandler, which ends by calling the observer stored just
		// above.
		fetchInitInfo(new InitHandler(), gameId, channelId);

	}

	private void fetchInitInfo(Handler handler, String gameId, String channelId) {

		// Values are appended without encoding. For example, game id "12" and channel "android:gp"
		// add "game_id=12&version=android:gp".
		final String requestUrl = ApiConfig.getInstance().getInitUrl() + "game_id=" + gameId + "&version=" + channelId;
		Logger.debug("====SdkD==", "getDeviceNationality===");
		new NetworkRequest(handler, context).request(requestUrl, null, "GET");
	}

	public void handleLoginSuccess(String responseMsg) {

		// The activity is closed before parsing, so it closes even when the reply is not JSON.
		TransparencyActivity.currentInstance.closeActivity();

		Logger.debug("====SdkD==", "loginSuccess");
		LoginUserResult result = new LoginUserResult();
		JSONObject jsonObj;
		// A reply that is not JSON is a failed login, and nothing is stored from it.
		try {
			jsonObj = new JSONObject(responseMsg);
			result.setOpenId(jsonObj.optString("OpenId"));
			result.setUserMail(jsonObj.optString("UserMail"));
			result.setNickname(jsonObj.optString("Nickname"));
			result.setName(jsonObj.optString("Name"));
			result.setLoginName(jsonObj.optString("LoginName"));
			result.setRedirect_url(jsonObj.optString("redirect_uri"));
			result.setLOID(jsonObj.optString("LOID"));
			result.setToken(jsonObj.optString("Token"));
			result.setUserID(jsonObj.optString("UserID"));

		} catch (JSONException e) {
			e.printStackTrace();
			handleLoginFail("wrong json");
			return;
		}
		// These writes come before the callback so the getters used in the logs and any later
		// buildLoginUrl see the new session; a missing key is stored as the empty string optString
		// returns.
		UserInfoStore.putUserInfo("user_id", result.getUserID(), appContext);
		UserInfoStore.putUserInfo("LOID", result.getLOID(), appContext);
		UserInfoStore.putUserInfo("token", result.getToken(), appContext);

		result.setmErrCode(1);
		LoginUserCallback loginCallback = getLoginCallback();
		if (loginCallback != null) {
			Logger.log("====SdkD==", "onLoginUserFinish=======");
			Logger.debug("====SdkD==", "onLoginUserSUCC: " + getInstance().getUserId());
			Logger.debug("====SdkD==", "onLoginUserSUCC: " + getInstance().getLoId());
			// getToken maps a stored "NA" to "token", so a store cleared by clearUserData and one
			// reset by a failed login both log as missing.
			Logger.debug("====SdkD==", "onLoginUserSUCC: token " + (getInstance().getToken().equals("token") ? "missing" : "received"));
			getLoginCallback().onLoginUserFinish(result);
		} else
			Logger.log("====SdkD==", "loginCallBack===null");
	}

	/**
	 * Parse errors give no message, the two cancel texts become B2 and B1, replies holding
	 * "status" go through checkResponseStatus, and any other text is wrapped as N1, for example
	 * "timeout" becomes {"status":"N1","msg":"timeout"}.
	 */
	public void handleLoginFail(String response) {
		Logger.log("loginFail: ", "==============" + response);
		if (response == null) {
			notifyLoginFailure(null);
		} else if (response.equals("wrong json") || response.equals("json is null")
				|| response.equals("result is empty")) {
			notifyLoginFailure(null);
		} else if (response.equals("user cancle")) {
			notifyLoginFailure("{\"status\":\"B2\",\"msg\":\"user cancle\"}");
		} else if (response.equals("user cancle click one time")) {
			notifyLoginFailure("{\"status\":\"B1\",\"msg\":\"user cancle click one time\"}");
		} else if (response.contains("status")) {
			// When the error dialog is shown the login callback is not called at all; for example
			// status "401" stops here, while "5003" falls through and is passed on unchanged.
			if (checkResponseStatus(response))
				return;
			try {
				JSONObject jsonObj = new JSONObject(response);
				String msg = "errorCode: " + jsonObj.optString("status");
				String otherMSG = jsonObj.has("msg") ? "MSG: " + jsonObj.optString("msg") : "MSG: NA";
				Logger.log("loginFail: ", msg + " _ " + otherMSG);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notifyLoginFailure(response);
		} else {
			notifyLoginFailure("{\"status\":\"N1\",\"msg\":" + JSONObject.quote(response) + "}");
		}
	}

	private void notifyLoginFailure(String response) {
		Logger.debug("loginFail: ", "=========================");
		LoginUserResult result = new LoginUserResult();

		// Resets the stored session so the next buildLoginUrl takes the first-login branch; token
		// is written as "token" here while clearUserData writes "NA", and getToken reads both as
		// "token".
		UserInfoStore.putUserInfo("token", "token", appContext);
		UserInfoStore.putUserInfo("user_id", "NA", appContext);
		UserInfoStore.putUserInfo("LOID", "NA", appContext);

		result.setmErrCode(-1);
		if (response != null)
			result.setmErrMsg(response);
		result.setToken("NA");

		LoginUserCallback loginCallback = getLoginCallback();
		if (loginCallback != null)
			getLoginCallback().onLoginUserFinish(result);
		else
			Logger.log("====SdkD==", "loginCallBack===null");
	}

	/**
	 * Only the LOID is stored from a bind, and user id and token stay as they were. A reply that is
	 * not JSON is a failed bind.
	 */
	public void handleBindSuccess(Context context, String response) {
		Logger.log("====SdkD==", "bindSuccess==");
		LoginUserResult result = new LoginUserResult();
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(response);
			result.setOpenId(jsonObj.optString("OpenId"));
			result.setUserMail(jsonObj.optString("UserMail"));
			result.setNickname(jsonObj.optString("Nickname"));
			result.setName(jsonObj.optString("Name"));
			result.setLoginName(jsonObj.optString("LoginName"));
			result.setLOID(jsonObj.optString("LOID"));
			result.setToken(jsonObj.optString("Token"));
			result.setUserID(jsonObj.optString("UserID"));
		} catch (JSONException e) {
			e.printStackTrace();
			handleBindFail("wrong json");
			return;
		}
		UserInfoStore.putUserInfo("LOID", result.getLOID(), appContext);
		result.setmErrCode(1);
		if (getBindCallback() != null) {
			getBindCallback().onBindUserFinish(result);
			// bind started from logout goes on to log out, otherwise the activity is closed
			if (TransparencyActivity.currentInstance.getTransparencyIntent().equals("logout_intent")) {
				if (getLogoutCallback() != null)
					new SNSApiFactory(context).logOut();
			} else {
				TransparencyActivity.currentInstance.closeActivity();
			}
		} else
			Logger.log("====SdkD==", "bindAccountCallback===null");
	}

	/**
	 * While no user id is stored, every failure, cancels included, is reported without a message,
	 * because that test comes first; unlike login, replies with "status" are passed on without the
	 * error-dialog check.
	 */
	public void handleBindFail(String response) {
		Logger.log("bindFail: ", "==============" + response);
		if (response == null || getInstance().getUserId().equals("NA")) {
			Logger.log("bindFail: ", "========1======");
			notifyBindFailure(null);
		} else if (response.equals("user cancle")) {
			notifyBindFailure("{\"status\":\"B2\",\"msg\":\"user cancle\"}");
		} else if (response.contains("status")) {
			try {
				JSONObject jsonObj = new JSONObject(response);

				String msg = "errorCode: " + jsonObj.optString("status");
				String otherMSG = jsonObj.has("msg") ? "MSG: " + jsonObj.optString("msg") : "MSG: NA";
				Logger.log("bindFail: ", msg + " _ " + otherMSG);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notifyBindFailure(response);
		} else {
			notifyBindFailure("{\"status\":\"N1\",\"msg\":" + JSONObject.quote(response) + "}");
		}
	}


	private void notifyBindFailure(String response) {
		BindUserCallback callback = getBindCallback();
		if (callback != null) {
			LoginUserResult result = new LoginUserResult();
			result.setmErrCode(-1);
			if (response != null) result.setmErrMsg(response);
			getBindCallback().onBindUserFinish(result);

		} else
			Logger.log("====SdkD==", "bindAccountCallback===null");
		// The activity closes only for these substrings, so a null message or a status reply
		// without 5003 leaves it open; "B2" anywhere in the text is enough to match.
		if (!TextUtils.isEmpty(response))
			if (response.contains("B2") || response.contains("N1") ||
					response.contains("5003") || response.equals("user info is wrong")) {
				TransparencyActivity.currentInstance.closeActivity();
			}
	}

	/**
	 * Clears the stored session before closing the activity and reporting "logut_success" with no
	 * message.
	 */
	public void logout(Context context) {
		clearUserData();
		TransparencyActivity.currentInstance.closeActivity();
		if (getLogoutCallback() != null) {
			getLogoutCallback().onExitFinish("logut_success", null);
		}
	}

	/**
	 * msg must be non-null while a logout callback is set, since contains is called on it; cancels
	 * become B2, network failures are wrapped as N1 with the whole text quoted, other text passes
	 * unchanged, and the activity closes in every case.
	 */
	public void handleLogoutFail(String msg) {
		if (getLogoutCallback() != null) {
			if (msg.contains("user cancle")) {
				msg = "{\"status\":\"B2\",\"msg\":\"user cancle\"}";
			} else if (msg.contains("network problem: ")) {
				msg = "{\"status\":\"N1\",\"msg\":" + JSONObject.quote(msg) + "}";
			}

			getLogoutCallback().onExitFinish("logout_fail", msg);
		}
		Logger.debug("====SdkD==", "logoutFail ======");
		TransparencyActivity.currentInstance.closeActivity();
	}


	/**
	 * Writes "NA" under the three session keys, which getLoId and buildLoginUrl read as no login,
	 * then logs what the store now returns.
	 */
	public void clearUserData() {
		UserInfoStore.putUserInfo("token", "NA", appContext);
		UserInfoStore.putUserInfo("LOID", "NA", appContext);
		UserInfoStore.putUserInfo("user_id", "NA", appContext);

		if (UserInfoStore.getUserInfo("token", appContext) == null)
			Logger.log("====SdkD==", "clearUserData = null");
		else
			Logger.log("====SdkD==", "clearUserData KEY_TOKEN= " + UserInfoStore.getUserInfo("token", appContext));

		if (UserInfoStore.getUserInfo("LOID", appContext) == null)
			Logger.log("====SdkD==", "clearUserData = null");
		else
			Logger.log("====SdkD==", "clearUserData KEY_LO_ID= " + UserInfoStore.getUserInfo("LOID", appContext));
		if (UserInfoStore.getUserInfo("user_id", appContext) == null)
			Logger.log("====SdkD==", "clearUserData = null");
		else
			Logger.log("====SdkD==", "clearUserData KEY_USER_ID= " + UserInfoStore.getUserInfo("user_id", appContext));


	}

	/**
	 * Shows the error dialog unless the response has a status of 5000 or more.
	 * Returns true when the dialog was shown, false otherwise or when the response is not JSON or
	 * its status not a number.
	 */
	public static boolean checkResponseStatus(String response) {

		// Uses the Activity context saved by init on the shared object, so init must have run.
		if (TextUtils.isEmpty(response)) {
			Logger.log("parseResonese", " is null");
			Intent i = new Intent(getInstance().context, TransparencyActivity.class);
			i.putExtra("transparency_intent", "error_dialog_intent");
			getInstance().context.startActivity(i);
			return true;
		}

		try {
			JSONObject jsonObj = new JSONObject(response);
			String status = jsonObj.optString("status");

			// A missing status gives an empty string from optString and shows the dialog; "5003"
			// returns false without a dialog; "abc" throws NumberFormatException and returns
			// false.
			if (!TextUtils.isEmpty(status) && Integer.valueOf(status) >= 5000) {

				return false;

			} else {

				Intent i = new Intent(getInstance().context, TransparencyActivity.class);
				i.putExtra("transparency_intent", "error_dialog_intent");
				getInstance().context.startActivity(i);

			}
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void buildLoginUrl() {
		// No stored LOID means first login: a query URL with response_type "token", values
		// appended without encoding; getDeviceId may compute and cache the device id here.
		if (getLoId().equals("999") || getLoId().equals("NA")) {
			loginRequest = ApiConfig.getInstance().getLoginUrl() + "?client_id=" + getClientId() + "&game_id=" + getGameId() + "&response_type=" + getResponseType()
					+ "&ui_locales=" + country + "&redirect_uri=" + redirectUri + "&scope=" + scope + "&device_id=" + getDeviceId(appContext);
			Logger.log("====SdkD==", "===第一次LOGIN " + loginRequest);

		} else {
			// With a stored LOID the request is a JSON body carrying the saved user id, token and
			// LOID with response_type "exchange_token"; a failing put leaves only the keys added
			// before it.
			JSONObject loginJobj = new JSONObject();
			try {
				loginJobj.put("client_id", getClientId());
				loginJobj.put("game_id", getGameId());
				loginJobj.put("response_type", getResponseType());
				loginJobj.put("user_id", getUserId());
				loginJobj.put("token", getToken());
				loginJobj.put("LOID", getLoId());
				loginJobj.put("device_id", getDeviceId(appContext));

			} catch (Exception e) {
				e.printStackTrace();
			}
			loginRequest = loginJobj.toString();

			Logger.log("====SdkD==", "===第二次LOGIN LOID " + loginJobj.optString("LOID"));
		}
	}

	public String getClientId() {
		// Null until a caller puts "client_id" into the map from getParams; InitHandler puts only
		// "ip_address" into it.
		clientId = getParams().get("client_id");
		return clientId;
	}

	public String getGameId() {
		gameId = getParams().get("game_id");
		return gameId;
	}

	public String getUserId() {
		// Reads the store on each call, so the value follows the last login, bind or clear, and is
		// "NA" when nothing is stored.
		userId = UserInfoStore.getUserInfo("user_id", appContext);
		return userId;
	}

	public String getToken() {
		token = UserInfoStore.getUserInfo("token", appContext);
		if (token.equals("NA"))

			token = "token";
		return token;
	}

	public String getLoId() {
		loId = UserInfoStore.getUserInfo("LOID", appContext);
		return loId;
	}

	public String getResponseType() {
		// Same test as buildLoginUrl, so the first-login URL carries "token" and the JSON body
		// "exchange_token".
		if (getLoId().equals("999") || getLoId().equals("NA"))
			responseType = "token";
		else responseType = "exchange_token";
		return responseType;
	}

	/**
	 * Computed once and cached as "<androidId>-<gameId>", for example "abc-12". Later calls return
	 * the cached value even if the game id changes. This overwrites the id passed to init. While the
	 * device has no android id yet, the "NA-<gameId>" id is not cached, so a later call takes the id.
	 */
	public String getDeviceId(Context context) {

		deviceId = UserInfoStore.getUserInfo("device_id", context);

		if (deviceId.equals("NA")) {
			String androidId = DeviceIdHelper.getInstance().getAndroidId(context);

			if (TextUtils.isEmpty(androidId) || androidId.equals("NA")) {
				// When no android id is known yet, DeviceIdHelper is asked to set one up and read
				// again; the value may still be "NA".
				DeviceIdHelper.getInstance().initAndroidId(context);
				androidId = DeviceIdHelper.getInstance().getAndroidId(context);
			} else {
				Logger.debug("====SdkD==", "android id: " + androidId.hashCode());
			}
			deviceId = androidId + "-" + getGameId();
			if (!androidId.equals("NA"))
				UserInfoStore.putUserInfo("device_id", deviceId, context);

		}
		Logger.log("====SdkD==", "deviceId: " + deviceId);
		return deviceId;
	}

	public String getLoginRequest() {

		return loginRequest;
	}

	/**
	 * Receives the init reply, what 32 carrying the body and what 33 the failure; each message
	 * that gets past the context check ends in one onInitFinish call.
	 */
	public static class InitHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// If init never ran on the shared object there is no context, and the observer is not
			// called.
			if (getInstance().appContext == null)
				return;

			GPSDKInitResult result = new GPSDKInitResult();
			result.mInitErrCode = 1;

			// Stays "network problem: " unless the reply has "ip", and goes into the country-error
			// message.
			String ipAddress = "network problem: ";
			switch (msg.what) {
				// init request succeeded
				case 32: {
					Logger.debug("====SdkD==", "sdkinit onSuccess ===" + msg.obj);
					String resultMsg = msg.obj.toString();
					if (!TextUtils.isEmpty(resultMsg)) {
						try {
							JSONObject jsonObj = new JSONObject(resultMsg);
							if (jsonObj.has("game_url")) {
								Logger.debug("====SdkD==", "game_url !=null");
								gameUrl = jsonObj.optString("game_url");

								extraParams.put("ip_address", gameUrl);
							}
							if (jsonObj.has("country"))
								country = jsonObj.optString("country");

							if (jsonObj.has("ip")) ipAddress = jsonObj.optString("ip");

							// gameUrl and country are static, so values from an earlier init reply
							// still count when this reply lacks them.
							if (!gameUrl.equals("NA") && !country.equals("NA") && !country.equals("false")) {
								Logger.debug("====SdkD==", "init success");
								result.mInitErrCode = 1;

								// Reports the static deviceId, which is the id passed to init or a
								// value cached by getDeviceId, "NA" if neither set it.
								result.msg = deviceId;

							} else if (country.equals("false")) {
								Logger.debug("====SdkD==", "sdkinit onSuccess === country error");
								result.mInitErrCode = -1;
								// For example, a reply with country "false" and no "ip" gives
								// {"status":"1","ip":"network problem: ","country":"country
								// error"}.
								result.msg = "{\"status\":\"1\",\"ip\":\"" + ipAddress + "\",\"country\":\"country error\"}";
								checkResponseStatus(resultMsg);

							} else {
								result.mInitErrCode = -1;
								result.msg = resultMsg;

								checkResponseStatus(resultMsg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							result.mInitErrCode = -1;
							// Non-JSON text makes checkResponseStatus return false, so no dialog
							// is shown and the result message stays unset.
							checkResponseStatus(resultMsg);
						}
					} else {
						Logger.log("====SdkD==", "sdkinit onSuccess : msg.obj == null ");
						result.mInitErrCode = -1;
						result.msg = "msg.obj == null";
						checkResponseStatus(resultMsg);
					}

					break;
				}
				// init request failed
				case 33:
					Logger.log("====SdkD==", "sdkinit onFAIL=== " + msg.obj);
					// -3 marks a transport failure; a body with "status" is instead reported as -1
					// after the dialog check.
					result.mInitErrCode = -3;

					if (msg.obj != null) {
						result.msg = msg.obj.toString();
						if (msg.obj.toString().contains("status")) {
							checkResponseStatus(msg.obj.toString());
							result.mInitErrCode = -1;
						}
					}
					break;
				default:
					break;
			}
			initObserver.onInitFinish(result);

		}
	}

}
