package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player: only the two members the plug-ins use. Unity itself is
 * not here; a message for a game object is written to the Android log.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        // This stub only logs the message, whereas Unity calls the named method on the named game
        // object.
        Log.i("Unity", object + "." + method + "(" + message + ")");
    }
}
