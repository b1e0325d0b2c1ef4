package com.obtenor.marketstreetrs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the web page's part: starts MainActivity, opens Cordova's bridge as cordova.js does on load (polling mode),
 * calls the plugin as cordova.exec does, and reads the replies that the plugin sends.
 */
public class Bridge {
    public static final int OK = 1, ILLEGAL_ACCESS_EXCEPTION = 3, INVALID_ACTION = 7, ERROR = 9;
    private static final String PAGE = "file:///android_asset/www/index.html";

    /** A reply to callback {@code id}: its status and payload (a string's text, true/false, null, or JSON). */
    public static class Reply {
        public final String id;
        public final int status;
        public final String payload;

        Reply(String id, int status, String payload) {
            this.id = id;
            this.status = status;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return "status " + status + ": " + payload;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final WebView view;
    private final PluginManager plugins;
    private final String secret;
    private final List<Reply> replies = new ArrayList<>();
    private int nextId;

    public Bridge() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.findViewById(100);
        plugins = ((CordovaWebViewEngine.EngineView) view).getCordovaWebView().getPluginManager();
        ShadowWebView webView = shadowOf(view);
        WebViewClient client = webView.getWebViewClient();
        client.onPageStarted(view, PAGE, null);
        client.onPageFinished(view, PAGE);
        secret = prompt("", "gap_init:0");
    }

    /** Calls a plugin action; its replies come through {@link #reply(String)}. */
    public String send(String action, String argsJson) {
        String id = "CDVFlyBuy" + nextId++;
        plugins.exec("CDVFlyBuy", action, id, argsJson);
        return id;
    }

    /** Calls a plugin action and waits for its first reply. */
    public Reply call(String action, String argsJson) {
        return reply(send(action, argsJson));
    }

    /** Waits for the next reply to callback {@code id}. */
    public Reply reply(String id) {
        Reply[] found = new Reply[1];
        waitFor(() -> {
            for (Iterator<Reply> it = replies.iterator(); it.hasNext(); ) {
                Reply r = it.next();
                if (r.id.equals(id)) {
                    it.remove();
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper and reads the bridge until {@code condition} holds, for five seconds at most. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; replies not taken: " + replies);
            shadowOf(Looper.getMainLooper()).idle();
            if (!poll()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Takes what the plugin queued, in Cordova's packed form: "length message" items, '*' when more remain. */
    private boolean poll() {
        String packed = prompt("0", "gap_poll:" + secret);
        int i = 0;
        while (i < packed.length() && packed.charAt(i) != '*') {
            int space = packed.indexOf(' ', i);
            int end = space + 1 + Integer.parseInt(packed.substring(i, space));
            String message = packed.substring(space + 1, end);
            i = end;
            // "S1<status> <callbackId> <payload>": S/F, keep callback 1/0.
            int a = message.indexOf(' '), b = message.indexOf(' ', a + 1);
            String payload = message.substring(b + 1);
            if (payload.startsWith("s")) payload = payload.substring(1);
            else if (payload.equals("t") || payload.equals("f")) payload = payload.equals("t") ? "true" : "false";
            else if (payload.equals("N")) payload = "null";
            replies.add(new Reply(message.substring(a + 1, b), Integer.parseInt(message.substring(2, a)), payload));
        }
        return !packed.isEmpty();
    }

    private String prompt(String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, PAGE, message, defaultValue, result);
        return result.getStringResult() == null ? "" : result.getStringResult();
    }
}
