/*
 * Receives the LoginUserResult of a login; the game passes one to SNSApiFactory.
 */
package com.miviza.snsplussdk.open;

/**
 * 登入回调
 */
public interface LoginUserCallback {
    void onLoginUserFinish(LoginUserResult result);
}
