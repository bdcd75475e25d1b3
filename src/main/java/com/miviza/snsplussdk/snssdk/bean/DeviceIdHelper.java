/*
 * Caches the device's ANDROID_ID in one shared instance, reading it from Settings.Secure on first
 * use.
 */
package com.miviza.snsplussdk.snssdk.bean;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * The device's ANDROID_ID, "NA" where it has none.
 */
public class DeviceIdHelper {
    private static DeviceIdHelper instance;
    private String androidId = "NA";

    public static DeviceIdHelper getInstance() {
        if (instance == null) instance = new DeviceIdHelper();
        return instance;
    }

    public String getAndroidId(Context context) {
        // While the cached value is "NA", the id is read again on every call, so a device without
        // one repeats the lookup each time; an empty id is stored as "NA".
        if (androidId.equals("NA")) initAndroidId(context);
        return androidId;
    }

    public void initAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        androidId = TextUtils.isEmpty(id) ? "NA" : id;
    }
}
