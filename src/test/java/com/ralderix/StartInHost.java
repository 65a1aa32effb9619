/*
 * Starts the host and opens each plugin's screen in turn, printing the component and extras the
 * host was asked to start.
 */
package com.ralderix;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: the app's Cordova activity, built with the project's config.xml, loads its launch page,
 * and the page calls each plugin through the host's PluginManager.exec. Prints the screen that each
 * call opened. Run it with {@code mvn -q test -Dtest=StartInHost}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CordovaHost.ShadowServiceWorkerController.class)
public class StartInHost {

    @Test
    public void start() {
        CordovaHost host = new CordovaHost();
        System.out.println("Cordova host loaded " + host.webView().getUrl());
        // Both calls use the same host, so their callback ids are VINScanner1 and then
        // PhotoCapture2.
        open(host, "VINScanner", "scanVIN", "[]");
        open(host, "PhotoCapture", "startCamera", "[2, 10]");
    }

    private static void open(CordovaHost host, String service, String action, String args) {
        host.exec(service, action, args);
        // Null if no screen opened within five seconds; the print below then throws and fails the
        // test.
        Intent screen = host.startedScreen();
        System.out.println(service + "." + action + args + " opened " + screen.getComponent().getClassName()
                + (screen.getExtras() == null ? "" : " with " + screen.getExtras()));
    }
}
