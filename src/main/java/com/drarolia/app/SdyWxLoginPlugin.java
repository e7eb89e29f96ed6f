/*
 * Starts a WeChat login from the web layer. It fetches a state on the calling thread, stores the
 * mode (default "login"), then sends the authorization request on the UI thread.
 */
package com.drarolia.app;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SdyWxLogin")
public class SdyWxLoginPlugin extends Plugin {

    @PluginMethod
    public void startLogin(PluginCall call) {
        String mode = call.getString("mode", "login");
        String state = SdyWxAuth.fetchState(getContext());
        // A null or empty state rejects with wx_state_failed before the mode is stored.
        if (state == null || state.isEmpty()) {
            call.reject("wx_state_failed");
            return;
        }
        SdyWxAuth.setMode(mode);
        final Context ctx = getContext();
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                boolean ok = SdyWxAuth.sendAuth(ctx, state);
                // sendAuth returns false for a null API, a missing WeChat app or a failed send;
                // all three reject as wx_not_installed.
                if (!ok) {
                    call.reject("wx_not_installed");
                } else {
                    call.resolve();
                }
            }
        });
    }
}
