/*
 * Static glue between Unity and FloatingWindowService. startService parses the parameter string
 * into the device record, starts the service (as a foreground service on API 26 and later) and
 * binds to it. The connection object stores the binder so other code can reach the service.
 * sendUnityMessage forwards text to a Unity object and method once both names are set.
 * displayOffset is shared state that updateDisplay adds to time and mileage.
 */
package com.misavo.cyclinglib.floating;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import app.sport.PipeRecord;
import app.sport.WindowOffset;

import com.unity3d.player.UnityPlayer;

public final class UnityBridge {
    public static PipeRecord device;
    public static FloatingWindowService.LocalBinder serviceBinder;
    public static final BoundServiceConnection connection = new BoundServiceConnection();
    public static String unityObjectName, unityMethodName;
    static public final WindowOffset displayOffset = new WindowOffset();

    /**
     * Runs on the main thread. It keeps the binder only while the service stays bound, and clears
     * it if the service's process dies.
     */
    static final class BoundServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBinder = (FloatingWindowService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBinder = null;
        }
    }

    public static void startService(Activity activity, String param) {
        // Must be set before any GATT callback runs, since the service reads sendsBikeData and the
        // UUIDs from it.
        device = new PipeRecord(param);
        Intent intent = new Intent(activity, FloatingWindowService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
        // Binding completes asynchronously, so serviceBinder stays null until onServiceConnected
        // runs.
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Messages are dropped while either target name is null or empty; they are always logged.
     */
    public static void sendUnityMessage(String message) {
        Log.d("SpertFloatView", "SendUnityMessage " + message);
        if (TextUtils.isEmpty(unityObjectName) || TextUtils.isEmpty(unityMethodName))
            return;
        UnityPlayer.UnitySendMessage(unityObjectName, unityMethodName, message);
    }
}
