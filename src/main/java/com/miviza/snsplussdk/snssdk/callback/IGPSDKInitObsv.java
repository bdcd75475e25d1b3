/*
 * Internal listener for the init outcome, one GPSDKInitResult per call.
 */
package com.miviza.snsplussdk.snssdk.callback;

/**
 * SdkDomain's init result, turned into JSON for the game by SNSApiFactory.
 */
public interface IGPSDKInitObsv {
    void onInitFinish(GPSDKInitResult result);
}
