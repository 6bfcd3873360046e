/*
 * Launches MainActivity and talks to its Capacitor bridge the way the page would. post hands a
 * JSON message to the androidBridge interface, and pump runs the plugin thread and the main looper
 * until both settle, catching each script the bridge evaluates. Scripts that call fromNative are
 * parsed into received, where answers, call and listen find them by callback id.
 */
package fr.privotia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the web layer: starts MainActivity, posts plugin-call messages to the bridge as
 * native-bridge.js does, and keeps every message that the bridge sends back to the WebView.
 */
final class WebLayer {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    /**
     * setup runs the activity through create and resume, so the bridge and its WebView exist
     * before the fields below read them.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final List<JSONObject> received = new ArrayList<>();
    private final ShadowWebView webView = shadowOf(controller.get().getBridge().getWebView());
    private String lastScript;
    /**
     * Callback ids go 1, 2, 3 in order for this instance; listen reads the one its addListener
     * call just used.
     */
    private int lastCallbackId;

    /** Posts one message and returns the scripts that the bridge then evaluates in the WebView. */
    List<String> post(String message) {
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message);
        return pump();
    }

    /** Calls a plugin method and returns the bridge's answer to it, or null when none came. */
    JSONObject call(String pluginId, String methodName, String options) {
        String callbackId = String.valueOf(++lastCallbackId);
        post("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        List<JSONObject> answers = answers(callbackId);
        // When several messages share the id, the last one counts as the answer.
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    /** Adds a listener for an event; its events come back under the returned callback id. */
    String listen(String pluginId, String eventName) {
        call(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
        return String.valueOf(lastCallbackId);
    }

    /** The data of every message received so far under a callback id. */
    List<JSONObject> answers(String callbackId) {
        List<JSONObject> answers = new ArrayList<>();
        for (JSONObject message : received) {
            if (callbackId.equals(message.optString("callbackId"))) answers.add(message);
        }
        return answers;
    }

    /** Runs the bridge's plugin thread and the main looper until both are idle. */
    List<String> pump() {
        List<String> scripts = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Idles every other looper, which includes the bridge's plugin thread, before the
                // main tasks run.
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            if (main.isIdle()) return scripts;
            // Tasks run one at a time because the shadow WebView keeps only the last evaluated
            // script; main tasks may post more plugin work, so the outer loop repeats until both
            // sides are idle.
            while (!main.isIdle()) {
                main.runOneTask();
                String script = webView.getLastEvaluatedJavascript();
                // Each evaluation is a new string, so a repeated message is still seen.
                if (script != null && script != lastScript) {
                    lastScript = script;
                    scripts.add(script);
                    if (script.startsWith(FROM_NATIVE)) {
                        try {
                            // Strips the prefix and the closing parenthesis:
                            // window.Capacitor.fromNative({...}) leaves {...}.
                            received.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
                        } catch (JSONException e) {
                            // A script that does not parse fails the test, with the script as the
                            // message.
                            throw new AssertionError(script, e);
                        }
                    }
                }
            }
        }
    }
}
