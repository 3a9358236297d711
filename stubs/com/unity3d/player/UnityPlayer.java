/*
 * Stand-in for Unity's engine (its com.unity3d.player.UnityPlayer), not Unity's code. It holds only
 * what this project calls: the current activity and UnitySendMessage, which logs each message with
 * its receiver, method and text under the tag "Unity", so a user sees what Unity would get.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
