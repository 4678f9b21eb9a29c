package app.sport;

import com.google.gson.Gson;
import com.misavo.cyclinglib.CommonApi;
import com.misavo.cyclinglib.floating.FloatingWindowService;
import com.misavo.cyclinglib.floating.ModelMaBiaoData;
import com.misavo.cyclinglib.floating.UnityBridge;

/**
 * Runs every 100 ms. It estimates pedal revolutions from cadence, refreshes the display and saves
 * a JSON snapshot to prefs.
 */
public final class StatsTicker implements Runnable {
    public StatsTicker(FloatingWindowService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        float value;
        // The repost comes first, so the next tick is already queued if later code throws. Only
        // removeCallbacks stops it.
        service.mainHandler.postDelayed(this, 100L);
        long time = System.currentTimeMillis();
        service.elapsedTime = (time - service.startTime) / 1000.0F;
        // When sport is inactive and there has been no update for 1.5 s, speed is set to zero.
        if (!UnityBridge.unityBridge.flag && time - service.lastUpdateTime >= 1500L) {
            service.speed = 0.0F;
        } else if (UnityBridge.unityBridge.flag) {
            // 每100毫秒按踏频累计圈数
            float cadence = service.cadence;
            if (cadence > 0.0F) {
                service.extraValue = 0.0F;
                service.pendingValue = service.pendingValue + 0.1F;
                // Counts one revolution every 60/cadence seconds. At 60 rpm that is 1.0 s, or ten
                // ticks.
                if (service.pendingValue >= 60.0F / cadence) {
                    service.sensorEnabled = false;
                    service.pendingValue = 0.0F;
                    service.revolutionCount = service.revolutionCount + 1;
                } else if (service.sensorEnabled) {
                    service.sensorEnabled = false;
                    service.revolutionCount = service.revolutionCount + 1;
                }
            } else {
                service.pendingValue = 0.0F;
                value = service.extraValue + 0.1F;
                service.extraValue = value;
                if (value > 3.0F) {
                    service.sensorEnabled = true;
                }
            }
        }
        service.updateDisplay();
        ModelMaBiaoData modelMaBiaoData = new ModelMaBiaoData();
        modelMaBiaoData.Steps = service.revolutionCount;
        // Calories come from the packet while sport is active, and from the service field
        // otherwise.
        modelMaBiaoData.Calories = UnityBridge.unityBridge.flag ? (float)service.packet.calories : service.calories;
        modelMaBiaoData.Mileage = service.mileage;
        modelMaBiaoData.StateTime = service.elapsedTime;
        modelMaBiaoData.TimeStamp = System.currentTimeMillis();
        modelMaBiaoData.TotalEnergy = (float)service.packet.energy;
        modelMaBiaoData.TotalDistance = (float)service.packet.distance;
        CommonApi.prefsManager.setString("CurrentMaBiaoData", new Gson().toJson(modelMaBiaoData, ModelMaBiaoData.class));
    }

    public final FloatingWindowService service;
}
