/*
 * Capacitor plugin that buffers crash and error reports until the JS side collects them. load
 * installs SdyCrashLogStore with the plugin context; writePending turns the call's fields into one
 * JSON row through the store and appends it; drainPending returns what the store's drain yields.
 * Writers and readers share state only through SdyCrashLogStore.
 */
package com.drarolia.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/** Web/Native 崩溃日志暂存；JS 侧 drain 取出。 */
@CapacitorPlugin(name = "DraroLiaCrashLog")
public class CrashLogPlugin extends Plugin {

    @Override
    public void load() {
        super.load();
        SdyCrashLogStore.install(getContext());
    }

    @PluginMethod
    public void writePending(PluginCall call) {
        boolean nativeEngine = false;
        try {
            // A missing flag gives false, and Boolean.TRUE.equals also maps null to false; any
            // throw while reading leaves false, so a bad flag never fails the report.
            nativeEngine = Boolean.TRUE.equals(call.getBoolean("native_engine", false));
        } catch (Throwable ignored) {
        }
        JSONObject row = SdyCrashLogStore.fromPluginFields(
                getContext(),
                call.getString("source"),
                call.getString("level"),
                call.getString("message"),
                call.getString("stack"),
                call.getString("page_url"),
                call.getString("app_version"),
                call.getString("ota_revision"),
                nativeEngine,
                call.getString("extra")
        );
        SdyCrashLogStore.append(getContext(), row);
        // Resolves with no payload once the row has been appended.
        call.resolve();
    }

    @PluginMethod
    public void drainPending(PluginCall call) {
        JSONArray arr = SdyCrashLogStore.drain(getContext());
        JSObject ret = new JSObject();
        // The array goes back as one serialized string under "raw", so the JS side must parse it
        // itself.
        ret.put("raw", arr.toString());
        call.resolve(ret);
    }
}
