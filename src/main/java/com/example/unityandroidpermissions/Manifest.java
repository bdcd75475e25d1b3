/*
 * Declares one string constant naming a custom message permission, nested as Manifest.permission.
 */
package com.example.unityandroidpermissions;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tw.miviza.mm.android.permission.C2D_MESSAGE";
    }
}
