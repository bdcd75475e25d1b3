/*
 * Plain holder of a user's fields as a login or bind reports them. Every getter returns exactly
 * what its setter last stored; nothing is checked. All fields start unset, null for the texts and
 * 0 for the code, so readers must allow for missing values.
 */
package com.miviza.snsplussdk.open;

/**
 * The user a login or bind reports: errCode 1 on success, -1 with errMsg on failure.
 */
public class LoginUserResult {
    /**
     * 0 until set, which is neither the success value 1 nor the failure value -1.
     */
    private int mErrCode;
    /**
     * Null unless a failure set it; Example's user() prints it only when present.
     */
    private String mErrMsg;
    private String OpenId;
    private String UserMail;
    private String Nickname;
    private String Name;
    private String LoginName;
    private String Redirect_url;
    private String LOID;
    private String Token;
    private String UserID;

    public int getmErrCode() {
        return mErrCode;
    }

    public void setmErrCode(int mErrCode) {
        this.mErrCode = mErrCode;
    }

    public String getmErrMsg() {
        return mErrMsg;
    }

    public void setmErrMsg(String mErrMsg) {
        this.mErrMsg = mErrMsg;
    }

    public String getOpenId() {
        return OpenId;
    }

    public void setOpenId(String openId) {
        OpenId = openId;
    }

    public String getUserMail() {
        return UserMail;
    }

    public void setUserMail(String userMail) {
        UserMail = userMail;
    }

    public String getNickname() {
        return Nickname;
    }

    public void setNickname(String nickname) {
        Nickname = nickname;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getLoginName() {
        return LoginName;
    }

    public void setLoginName(String loginName) {
        LoginName = loginName;
    }

    public String getRedirect_url() {
        return Redirect_url;
    }

    public void setRedirect_url(String redirect_url) {
        Redirect_url = redirect_url;
    }

    public String getLOID() {
        return LOID;
    }

    public void setLOID(String LOID) {
        this.LOID = LOID;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }
}
