/*
 * Calls updateDisplay on the service it was built with, so a display refresh can be posted as a
 * Runnable.
 */
package app.sport;

import com.misavo.cyclinglib.floating.FloatingWindowService;

public final class ServiceRefresher implements Runnable {
    public ServiceRefresher(FloatingWindowService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.updateDisplay();
    }

    public final FloatingWindowService service;
}
