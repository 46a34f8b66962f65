/*
 * Test helper that launches MainActivity under Robolectric and drives NimboUpdates through the
 * same JSON message path the web layer uses. start must run first so the activity's bridge and
 * WebView exist. call then posts a message to the WebView's androidBridge interface and polls the
 * shadow WebView for the script the bridge evaluates in reply. A static counter gives each call
 * its own callback id, so an answer can be matched to its request.
 */
package com.solvivo.nimbo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the app does and calls NimboUpdates as the web layer does. */
final class Nimbo {
    private static final String ANSWER = "window.Capacitor.fromNative(";
    private static int callbacks;

    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Registered before the activity is built, so anything the activity reads of the current
        // WebView package during setup sees this one.
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts the call to the WebView's "androidBridge" and returns what the bridge answers in it. */
    static JSONObject call(MainActivity activity, String method, JSONObject options) throws Exception {
        // The counter is static and lives across tests, so ids keep rising: the first call is
        // nimbo1, the next nimbo2.
        String callbackId = "nimbo" + ++callbacks;
        WebView webView = activity.getBridge().getWebView();
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", "NimboUpdates")
            .put("methodName", method)
            .put("options", options)
            .toString());
        // Polls every 10 ms for up to 30 seconds. Each pass idles the main looper so posted bridge
        // work runs, then looks only at the last evaluated script.
        for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(ANSWER) && script.contains("\"" + callbackId + "\"")) {
                // Drops the fromNative( prefix and the final character, the closing parenthesis,
                // leaving the JSON argument.
                return new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
            }
        }
        throw new AssertionError("NimboUpdates." + method + " gave no answer");
    }
}
