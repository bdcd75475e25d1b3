/*
 * Reads and writes strings in the private "userInfo" shared preferences file, returning "NA" for
 * any key never stored.
 */
package com.miviza.snsplussdk.snssdk.bean;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * User information storage in shared preferences
 */
public class UserInfoStore {

    public static void putUserInfo(String key, String value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit finishes the write before returning, unlike apply.
        editor.commit();
    }

    public static String getUserInfo(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        return pref.getString(key, "NA");
    }
}
