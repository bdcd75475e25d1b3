/*
 * Plain holder for one init outcome, filled by SdkDomain and read by its observer.
 */
package com.miviza.snsplussdk.snssdk.callback;

/**
 * Init result: code 1 success, -1 error with the reply, -3 network failure. msg stays "NA" until set.
 */
public class GPSDKInitResult {
    public int mInitErrCode;
    public String msg = "NA";
}
