// Stand-in for Unity, an engine that is not rebuilt here: until UnityPlayerActivity is created a
// message throws UnsatisfiedLinkError; after, each is logged under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    static volatile boolean loaded;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        if (!loaded) {
            throw new UnsatisfiedLinkError("Unity is not loaded");
        }
        Log.i("Unity", gameObject + " " + methodName + " " + message);
    }
}
