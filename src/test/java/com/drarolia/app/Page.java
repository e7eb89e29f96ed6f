package com.drarolia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import stubs.WeChatStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The web page's part under Robolectric: MainActivity started as the launcher starts it, plugin
 * calls sent through the bridge's message handler as Capacitor's native-bridge.js sends them, and
 * what the app hands back to the page read from the scripts it evaluates.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final MessageHandler handler;
    private int lastId;
    /** The services the system runs for the app, by class name (Robolectric only records starts). */
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Values the page keeps in Capacitor's "CapacitorStorage" preferences, then the app's start. */
    static Page start(Map<String, String> prefs) {
        PageWebView.seen.clear();
        // A start is a new process: services of the one before are gone.
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor e = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> p : prefs.entrySet()) e.putString(p.getKey(), p.getValue());
        e.commit();
        // A start is a new process: the boot choice reads the preferences afresh.
        SdyBootEntry.invalidateSnapshot();
        // ... and FileProvider finds its roots afresh: it keeps them, under the last test's data folder, in a static.
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x);
        }
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.179";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup());
        page.pass(100);
        return page;
    }

    static Page startAccepted() {
        return start(Map.of("drarolia_privacy_accepted_v1", "1"));
    }

    /** The start on a phone where the WeChat app (its stand-in) is installed. */
    static Page startWithWeChat(Map<String, String> prefs) {
        Page page = start(prefs);
        WeChatStandIn.install(page.controller);
        return page;
    }

    /** Sends "Plugin.method" with its options; returns the call's callbackId. */
    String send(String call, JSONObject options) {
        int dot = call.indexOf('.');
        try {
            JSONObject msg = new JSONObject();
            msg.put("callbackId", String.valueOf(++lastId));
            msg.put("pluginId", call.substring(0, dot));
            msg.put("methodName", call.substring(dot + 1));
            msg.put("options", options == null ? new JSONObject() : options);
            handler.postMessage(msg.toString());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        return String.valueOf(lastId);
    }

    /** Sends a call and waits for its answer: {success, data} or {success:false, error}. */
    JSONObject call(String call, JSONObject options) {
        String id = send(call, options);
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            List<JSONObject> got = answers(id);
            if (!got.isEmpty()) return got.get(0);
            pass(10);
        }
        throw new AssertionError("no answer to " + call);
    }

    JSONObject call(String call) {
        return call(call, new JSONObject());
    }

    /** Every answer the page received for one callbackId, in order (a listener's events). */
    static List<JSONObject> answers(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        for (String s : PageWebView.seen) {
            if (!s.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                JSONObject o = new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
                if (callbackId.equals(o.optString("callbackId"))) out.add(o);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /** Options as the page builds them: key, value, key, value, … */
    static JSONObject options(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
        return o;
    }

    /** The data of an answer that must be a resolve (empty when it carries none). */
    static JSONObject data(JSONObject answer) {
        if (!answer.optBoolean("success")) throw new AssertionError("rejected: " + answer);
        JSONObject d = answer.optJSONObject("data");
        return d == null ? new JSONObject() : d;
    }

    /** The message of an answer that must be a rejection. */
    static String error(JSONObject answer) {
        if (answer.optBoolean("success")) throw new AssertionError("resolved: " + answer);
        return answer.optJSONObject("error").optString("message");
    }

    /** Subscribes to a plugin's event as the page does; returns the listener's callbackId. */
    String listen(String plugin, String event) {
        try {
            String id = send(plugin + ".addListener", new JSONObject().put("eventName", event));
            // Calls run in order on the plugin thread: once a later one answers, the listener is there.
            call(plugin + ".checkPermissions");
            return id;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The view of the running activity with that R.id name. */
    <T extends View> T view(String idName) {
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    /** A tap on the view with that R.id name. */
    void tap(String idName) {
        View v = view(idName);
        if (v == null) throw new AssertionError("no view " + idName);
        v.performClick();
        pass(50);
    }

    /** A VIEW intent with that data delivered to the running MainActivity. */
    void open(String uri) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        pass(50);
    }

    /** A file the page writes into the app's files folder. */
    void file(Path from, String to) throws Exception {
        File dst = new File(activity.getFilesDir(), to);
        dst.getParentFile().mkdirs();
        Files.copy(from, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The user allows that runtime permission when the app asks. */
    void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** As the system does: creates each service the app starts and hands it the intent; destroys a stopped one. */
    @SuppressWarnings("unchecked")
    static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            try {
                if (c == null) services.put(name, c = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            c.withIntent(i).startCommand(0, 0);
        }
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        services.values().removeIf(c -> shadowOf(c.get()).isStoppedBySelf() && c.destroy() != null);
    }

    /** Ends the app's running services (a test that starts one calls this in @After: app statics outlive it). */
    static void stopServices() {
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    /** That much time passes, for the main looper and for work on other threads. */
    void pass(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            runServices();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
