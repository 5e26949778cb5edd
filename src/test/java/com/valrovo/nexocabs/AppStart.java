package com.valrovo.nexocabs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginManager;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

/**
 * The app's start on this host, where Robolectric plays the Android device: it launches
 * MainActivity as the launcher would, prints the URL that Capacitor's bridge loaded and the plugins
 * it registered, then posts each message of the "calls" property (a JSON array of what the page's
 * JavaScript posts) to the bridge and prints what the bridge sends back. A permission prompt is
 * allowed, or denied with -Ddeny=true. The tests launch and call through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Launches MainActivity from the launcher's intent, with a WebView installed. */
    public static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Posts one message to the bridge as the page does; gives the bridge's answer, or null. */
    public static JSONObject post(MainActivity activity, String message) throws JSONException {
        Object page = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        return reply(activity, () -> ((MessageHandler) page).postMessage(message));
    }

    /** Posts the page's call of one plugin method; gives the bridge's answer, or null. */
    public static JSONObject call(MainActivity activity, String plugin, String method, String options)
            throws JSONException {
        return post(activity, "{callbackId:'" + method + "',pluginId:'" + plugin + "',methodName:'" + method
                + "',options:" + options + "}");
    }

    /** Answers the last permission prompt as the user would; gives the bridge's answer, or null. */
    public static JSONObject answerPrompt(MainActivity activity, boolean allow) throws JSONException {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        return reply(activity, () -> {
            if (allow) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        });
    }

    /**
     * Does the page's or the device's part, runs the plugins' thread and the main thread, then gives
     * what the bridge sent back to the page, or null when it sent nothing.
     */
    public static JSONObject reply(MainActivity activity, Runnable action) throws JSONException {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        String before = webView.getLastEvaluatedJavascript();
        action.run();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String js = webView.getLastEvaluatedJavascript();
        // Each answer is a new string: the same one means the bridge sent nothing back.
        return js == before ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        System.out.println("loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        for (Class<?> plugin : new PluginManager(activity.getAssets()).loadPluginClasses()) {
            String name = plugin.getAnnotation(CapacitorPlugin.class).name();
            if (activity.getBridge().getPlugin(name) != null) {
                System.out.println("plugin: " + name + " (" + plugin.getName() + ")");
            }
        }
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        PermissionsRequest prompt = null;
        for (int i = 0; i < calls.length(); i++) {
            System.out.println("call: " + calls.get(i));
            JSONObject reply = post(activity, calls.get(i).toString());
            if (shadowOf(activity).getLastRequestedPermission() != prompt) {
                prompt = shadowOf(activity).getLastRequestedPermission();
                boolean allow = !Boolean.getBoolean("deny");
                System.out.println("prompt: " + Arrays.toString(prompt.requestedPermissions) + (allow ? " allowed" : " denied"));
                reply = answerPrompt(activity, allow);
            }
            System.out.println("reply: " + (reply == null ? "none yet" : reply));
        }
    }
}
