/*
 * Builds a CordovaActivity under Robolectric, loads its launch page and stands in for the page.
 * exec calls the PluginManager with numbered callback ids, startedScreen waits for the screen a
 * plugin opens, deliver returns that screen's result, and result polls the bridge for one
 * callback's message. The constructor must run first, since every poll sends the answer it got
 * from the init prompt.
 */
package com.ralderix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerWebSettings;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the app and its page under Robolectric: the app's Cordova activity with the project's
 * config.xml and launch page, the page's exec into the host's PluginManager, and the page's side
 * of the bridge that polls the plugin results. Tests that use it add
 * {@code @Config(shadows = CordovaHost.ShadowServiceWorkerController.class)}.
 */
public class CordovaHost {
    /** Robolectric has no web view provider behind ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            // Settings come back null and the client is dropped, so nothing on the service worker
            // side runs.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    public final CordovaActivity activity;
    private final SystemWebView view;
    private final String secret;
    private int callbacks;

    public CordovaHost() {
        activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(activity);
        activity.loadUrl(config.getLaunchUrl());
        // Assigning to a SystemWebView casts the found view; any other view type there throws
        // ClassCastException.
        view = activity.findViewById(100);
        // The init prompt's answer is kept and sent with every poll in result.
        secret = prompt("gap_init:0");
    }

    public CordovaWebView webView() {
        return view.getCordovaWebView();
    }

    /** The page's exec: returns the callback id that the page's callbacks wait on. */
    public String exec(String service, String action, String argsJson) {
        // One counter for all services keeps ids unique, e.g. VINScanner1 then PhotoCapture2; ids
        // must hold no space because result splits on spaces.
        String callbackId = service + (++callbacks);
        webView().getPluginManager().exec(service, action, callbackId, argsJson);
        return callbackId;
    }

    /** The screen that a plugin started for a result, waiting for the plugin's own thread. */
    public Intent startedScreen() {
        ShadowActivity shadow = shadowOf(activity);
        // Polls for up to five seconds: idling the main looper runs posted work, and yielding lets
        // the plugin's thread go on.
        long end = System.currentTimeMillis() + 5000;
        ShadowActivity.IntentForResult started;
        // Each hit is taken off the shadow's list, so a second call waits for the next screen;
        // null comes back on timeout.
        while ((started = shadow.getNextStartedActivityForResult()) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        return started == null ? null : started.intent;
    }

    /** Hands the ended screen's result back to the host, as the system does. */
    public void deliver(Intent screen, Activity ended) {
        deliver(screen, shadowOf(ended).getResultCode(), shadowOf(ended).getResultIntent());
    }

    /** Hands a screen's result back to the host, as the system does when the screen ends. */
    public void deliver(Intent screen, int resultCode, Intent data) {
        // Matched to the pending request by its intent; idling then runs what the plugin posts
        // back to the main thread.
        shadowOf(activity).receiveResult(screen, resultCode, data);
        ShadowLooper.idleMainLooper();
    }

    /**
     * What the page's callback for this id received: the status letter and code ("S1" success,
     * "F9" error) then a space and the payload, or null when nothing came.
     */
    public String result(String callbackId) {
        // A null answer, or no message for this id, gives null; messages for other ids in the same
        // poll are passed over and not kept.
        String messages = prompt("gap_poll:" + secret);
        int at = 0;
        while (messages != null && at < messages.length()) {
            int space = messages.indexOf(' ', at);
            // Each message comes after its length and a space: "20 SF1 VINScanner1 sABC" yields
            // "SF1 VINScanner1 sABC" and moves at to 23.
            int length = Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            String[] parts = message.split(" ", 3);
            if (parts[1].equals(callbackId)) {
                // Drops the head's second character, so SF1 gives S1 and the example returns "S1
                // sABC".
                return message.charAt(0) + parts[0].substring(2) + " " + parts[2];
            }
        }
        return null;
    }

    private String prompt(String defaultValue) {
        final String[] answer = new String[1];
        // The one-element array lets the lambda store the answer; it is only seen if the prompt is
        // confirmed before onJsPrompt returns, and is null otherwise.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        view.getWebChromeClient().onJsPrompt(view, "https://localhost/", "", defaultValue, result);
        return answer[0];
    }
}
