/*
 * Game-side listener for the SDK's init result, passed to SNSApiFactory.
 */
package com.miviza.snsplussdk.open;

/**
 * 初始化回调: gets the init result as JSON text.
 */
public interface SnsSdkInitObsv {
    void onInitFinish(String result);
}
