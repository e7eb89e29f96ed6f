/*
 * Keeps one random host view in a static field so it outlives stage changes. take returns it,
 * inflating a fresh host when nothing is kept or the kept one has a different context. hold stores
 * a detached host for the next take. miss writes a host-miss error record to the crash log with
 * the given size and visibility.
 */
package com.drarolia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.json.JSONObject;

/** Keeps the inflated random host view for reuse. */
final class SdyRandomHostKeep {
    /**
     * Shared by all callers; hold replaces it and take may discard it.
     */
    private static View kept;

    private SdyRandomHostKeep() {
    }

    static void warm(View stageRoot) {
        if (stageRoot == null) {
            return;
        }
        take(stageRoot.getContext());
    }

    /** Returns the kept host, inflating a new one when none is kept or it belongs to another context. */
    static View take(Context ctx) {
        // Contexts are compared by identity, so a host from another context is dropped rather than
        // reused.
        if (kept != null && kept.getContext() != ctx) {
            kept = null;
        }
        if (kept == null) {
            // Inflated without a parent, so the caller attaches it with its own layout params.
            kept = LayoutInflater.from(ctx).inflate(R.layout.sdy_native_random_host, null, false);
        }
        return kept;
    }

    static void hold(View subtree) {
        kept = subtree;
    }

    static void miss(View root, int hostW, int hostH, int hostVis) {
        if (root == null) {
            return;
        }
        Context ctx = root.getContext();
        if (ctx == null) {
            return;
        }
        // Any failure while building or storing the record is swallowed, so logging never
        // interrupts mounting.
        try {
            JSONObject ev = new JSONObject();
            ev.put("reason", "host-miss");
            ev.put("hostN", 0);
            ev.put("hostW", hostW);
            ev.put("hostH", hostH);
            ev.put("hostVis", hostVis);
            SdyCrashLogStore.append(ctx, SdyCrashLogStore.fromPluginFields(
                ctx, "accept", "error", "[accept] random-host.mount", "", "", "", "", true, ev.toString()
            ));
        } catch (Throwable ignored) {
        }
    }
}
