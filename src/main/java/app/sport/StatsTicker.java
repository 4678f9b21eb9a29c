/*
 * Runs every 100 ms on the service's main handler while the floating window is shown. Each run
 * updates the elapsed time, speed and revolution count on the service and refreshes the display.
 * It then saves a ModelMaBiaoData snapshot as JSON under "CurrentMaBiaoData" in preferences. Its
 * first step reposts itself, so it repeats until removeCallbacks is called with this instance.
 */
package app.sport;

import com.google.gson.Gson;
import com.misavo.cyclinglib.CommonApi;
import com.misavo.cyclinglib.floating.FloatingWindowService;
import com.misavo.cyclinglib.floating.ModelMaBiaoData;
import com.misavo.cyclinglib.floating.UnityBridge;

public final class StatsTicker implements Runnable {
    public StatsTicker(FloatingWindowService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.mainHandler.postDelayed(this, 100L);
        long time = System.currentTimeMillis();
        service.elapsedTime = (time - service.startTime) / 1000.0F;
        // Without bike data, speed is set to zero when no notification came for 1.5 s.
        if (!UnityBridge.device.sendsBikeData && time - service.lastUpdateTime >= 1500L) {
            service.speed = 0.0F;
        } else if (UnityBridge.device.sendsBikeData) {
            // 每100毫秒按踏频累计圈数
            float cadence = service.cadence;
            if (cadence > 0.0F) {
                service.idleTime = 0.0F;
                service.revolutionTime += 0.1F;
                // A revolution is counted once 60/cadence seconds of ticks have built up. At 60
                // RPM that is 1 s, about ten 0.1 s ticks.
                if (service.revolutionTime >= 60.0F / cadence) {
                    service.countOnResume = false;
                    service.revolutionTime = 0.0F;
                    service.revolutionCount = service.revolutionCount + 1;
                } else if (service.countOnResume) {
                    service.countOnResume = false;
                    service.revolutionCount = service.revolutionCount + 1;
                }
            } else {
                service.revolutionTime = 0.0F;
                service.idleTime += 0.1F;
                if (service.idleTime > 3.0F) {
                    service.countOnResume = true;
                }
            }
        }
        service.updateDisplay();
        ModelMaBiaoData modelMaBiaoData = new ModelMaBiaoData();
        modelMaBiaoData.Steps = service.revolutionCount;
        // Calories come from the packet while the device sends bike data, and from the service
        // field otherwise.
        modelMaBiaoData.Calories = UnityBridge.device.sendsBikeData ? (float)service.packet.calories : service.calories;
        modelMaBiaoData.Mileage = service.mileage;
        modelMaBiaoData.StateTime = service.elapsedTime;
        modelMaBiaoData.TimeStamp = System.currentTimeMillis();
        modelMaBiaoData.TotalEnergy = (float)service.packet.energy;
        modelMaBiaoData.TotalDistance = (float)service.packet.distance;
        CommonApi.prefsManager.setString("CurrentMaBiaoData", new Gson().toJson(modelMaBiaoData, ModelMaBiaoData.class));
    }

    public final FloatingWindowService service;
}
