// Stand-in for the Unity engine's player (not served): it runs no engine. quit() ends the activity
// and UnitySendMessage logs what Unity would receive under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public final Activity activity;

    public UnityPlayer(Activity activity) {
        this.activity = activity;
    }

    public void quit() {
        activity.finish();
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + "(" + message + ")");
    }
}
