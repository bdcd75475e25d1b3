/*
 * Receives the outcome of a logout as a status word and a message.
 */
package com.miviza.snsplussdk.open;

/**
 * 注销回调: status is "logut_success" or "logout_fail", msg the failure JSON or null.
 */
public interface LogoutCallback {
    void onExitFinish(String status, String msg);
}
