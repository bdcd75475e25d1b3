/*
 * Receives the LoginUserResult of an account bind; the game passes one to SNSApiFactory.
 */
package com.miviza.snsplussdk.open;

/**
 * 绑定回调
 */
public interface BindUserCallback {
    void onBindUserFinish(LoginUserResult result);
}
