package app.sport;

import com.misavo.cyclinglib.floating.FloatingWindowService;

/**
 * Runnable that calls updateDisplay on its service when run, the same as ServiceRefresher.
 */
public final class ServiceTickTask implements Runnable {
    public ServiceTickTask(FloatingWindowService service) {
        this.service = service;
    }
    @Override
    public final void run() {
        service.updateDisplay();
    }
    public final FloatingWindowService service;
}
