/*
 * Rejects Capacitor calls with a message and a code field in the data object.
 */
package com.drarolia.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/** Rejects plugin calls with a reject.data.code for error branches. */
final class SdyBridgeCode {

    private SdyBridgeCode() {
    }

    static void reject(PluginCall call, String code, String message) {
        reject(call, code, message, null);
    }

    static void reject(PluginCall call, String code, String message, JSObject extra) {
        if (call == null) return;
        // A caller-supplied extra is modified in place, and any code it already holds is
        // overwritten; a null code is sent as an empty string.
        JSObject data = extra != null ? extra : new JSObject();
        data.put("code", code != null ? code : "");
        call.reject(message, data);
    }
}
