/*
 * Relays EasyFloat window events to a FloatingWindowService and to Unity. Creation stores the view
 * and sends "state|1". Showing connects to the selected device and starts a StatsTicker on the
 * main handler. Hiding closes GATT, removes that ticker and may report a summary, and dismissal
 * sends "state|0". Touch and drag events are ignored.
 */
package app.sport;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.misavo.cyclinglib.floating.FloatingWindowService;
import com.misavo.cyclinglib.floating.UnityBridge;

public final class FloatCallbacks implements OnFloatCallbacks {
    @Override
    public final void createdResult(boolean result, String msg, View view) {
        Log.d("FloatWindowSercice", "createdResult " + result + " s " + msg);
        service.floatView = view;
        UnityBridge.sendUnityMessage("state|1");
    }

    @Override
    public final void show(View view) {
        Log.d("FloatWindowSercice", "EasyFloat Show");
        service.connectDevice(UnityBridge.device.address);
        // A new ticker is made on each show, and its reference is kept so that hide() removes this
        // exact instance from the handler.
        service.timerTask = new StatsTicker(service);
        service.mainHandler.post(service.timerTask);

    }

    @Override
    public final void hide(View view) {
        Log.d("FloatWindowSercice", "EasyFloat Hide");
        service.closeGatt();
        service.mainHandler.removeCallbacks(service.timerTask);
        // The summary goes out only for sessions over 2 s with at least one revolution, as a
        // "|"-joined line of time, count, energy and distance.
        if (service.elapsedTime > 2) {
            if (service.revolutionCount > 0)
                UnityBridge.sendUnityMessage("updateSportData|" + service.elapsedTime + "|" + service.revolutionCount + "|" + service.packet.energy + "|" + service.packet.distance);
        }
    }

    @Override
    public final void touchEvent(View view, MotionEvent event) {

    }

    @Override
    public final void dragEnd(View view) {

    }

    @Override
    public final void dismiss() {
        Log.d("FloatWindowSercice", "dismiss");
        UnityBridge.sendUnityMessage("state|0");
    }

    @Override
    public final void drag(View view, MotionEvent motionEvent) {

    }

    public FloatCallbacks(FloatingWindowService floatingWindowService) {
        this.service = floatingWindowService;
    }

    public final FloatingWindowService service;
}
