package com.melrefen.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page's side of the app, as Capacitor's JavaScript runtime drives it: starts MainActivity, posts
 * calls to the "androidBridge" interface and reads the answers that come back through evaluateJavascript.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    final Bridge bridge;
    private int lastCallbackId;

    Page() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Set before setup(), which builds the bridge.
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
    }

    /** Calls a plugin method as the page does and returns the answer that the page gets. */
    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        send(pluginId, methodName, options);
        return lastAnswer();
    }

    /** Calls a plugin method as the page does and waits till the plugin and the main thread are done. */
    void send(String pluginId, String methodName, String options) throws Exception {
        JSObject message = new JSObject();
        message.put("type", "message");
        // Each call gets a new id, starting at 1.
        message.put("callbackId", String.valueOf(++lastCallbackId));
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", new JSObject(options));
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        // Capacitor runs plugin methods on its own thread, so a task posted there after the
        // message runs only once the call is done. The wait gives up after 10 s.
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        bridge.execute(pluginThreadDone::countDown);
        pluginThreadDone.await(10, SECONDS);
        // The answer reaches the WebView through the main thread, so that thread runs next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The argument of the last window.Capacitor.fromNative(...) that reached the page. */
    JSONObject lastAnswer() throws Exception {
        String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // The script reads like window.Capacitor.fromNative({"success":true}). Taking what lies
        // between the first '(' and the last ')' leaves the JSON, even if the JSON holds brackets
        // itself.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }
}
