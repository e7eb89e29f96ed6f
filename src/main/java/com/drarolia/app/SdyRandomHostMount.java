/*
 * Moves the random host in and out of the stage. attachRandom reuses a host already inside the
 * stage, or takes the kept one, detaches it from any old parent and adds it full-size. It then
 * makes the host visible, binds action clicks and applies the follow-read nav lock when that mode
 * is on. detachRandom hands the host to the keep store before removing it, so the next attach can
 * reuse it.
 */
package com.drarolia.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** random-player 宿主 attach/detach. */
final class SdyRandomHostMount {

    private SdyRandomHostMount() {
    }

    /** Attach random_host to stage, return host or null when the stage is not a ViewGroup (logged). */
    static View attachRandom(View stageRoot) {
        if (!(stageRoot instanceof ViewGroup)) {
            SdyRandomHostKeep.miss(stageRoot, 0, 0, View.GONE);
            return null;
        }
        ViewGroup stage = (ViewGroup) stageRoot;
        View host = stage.findViewById(R.id.sdy_native_random_host);
        if (host == null) {
            host = SdyRandomHostKeep.take(stage.getContext());
            // A view can have only one parent, so the kept host must leave its previous parent
            // before addView.
            if (host.getParent() instanceof ViewGroup) {
                ((ViewGroup) host.getParent()).removeView(host);
            }
            stage.addView(
                host,
                new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            );
        }
        SdyRandomHostClicks.show(host);
        // The follow-read nav lock is applied again after each attach while follow read is on.
        if (SdyPlayerState.followReadOn) {
            SdyFollowReadChrome.applyFollowNavLock();
        }
        return host;
    }

    static void detachRandom(View stageRoot) {
        if (stageRoot == null) {
            return;
        }
        View host = stageRoot.findViewById(R.id.sdy_native_random_host);
        if (host == null) {
            return;
        }
        // The host is stored before removal, so the same instance is returned by the next take in
        // this context.
        SdyRandomHostKeep.hold(host);
        if (host.getParent() instanceof ViewGroup) {
            ((ViewGroup) host.getParent()).removeView(host);
        }
    }
}
