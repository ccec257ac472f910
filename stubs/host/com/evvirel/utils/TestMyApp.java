// Stand-in for the device's side of the app start: the host's part under Robolectric, which uses "Test" + the application class when it is on the test class path.
package com.evvirel.utils;

import com.solteto.vinograd.host.Backend;
import com.solteto.vinograd.host.BillingStandIn;

/**
 * Starts the backend stand-in and registers the store stand-in before the app's own start.
 */
public class TestMyApp extends MyApp {

    @Override
    public void onCreate() {
        Backend.start();
        BillingStandIn.register(this);
        super.onCreate();
    }
}
