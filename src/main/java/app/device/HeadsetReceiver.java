/*
 * Reacts to broadcasts that carry a "state" extra. A value of 0 reports the headset unplugged to
 * Unity and stops any live AudioMonitor. A value of 1 reports it plugged and replaces the monitor
 * with a new, armed one. Other values, and intents without the extra, are ignored.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public final class HeadsetReceiver extends BroadcastReceiver {
    public boolean headsetPlugged = false;
    public AudioMonitor monitor;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("state")) {
            if(intent.getIntExtra("state",0) ==  0)
            {
                headsetPlugged = false;
                //拔出耳机
                UnityPlayer.UnitySendMessage("Data(Clone)", "OnHeadsetPlugged", "false");
                if (monitor != null && monitor.isAlive()) {
                    monitor.running = false;
                }
            }else if(intent.getIntExtra("state",0) ==  1)
            {
                //插入耳机
                headsetPlugged = true;
                UnityPlayer.UnitySendMessage("Data(Clone)", "OnHeadsetPlugged", "true");
                // The old loop is told to stop before a new AudioMonitor is made, since a finished
                // Thread cannot be started again.
                if (monitor != null && monitor.isAlive()) {
                    monitor.running = false;
                }
                monitor = new AudioMonitor(context);
                monitor.armed = true;
                monitor.start();
            }
        }
    }
}
