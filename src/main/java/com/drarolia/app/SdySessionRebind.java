/*
 * Replaces the service's media session: releases the old one, wraps the given player in
 * SdySessionPlayer, builds a new session with a launch intent, then refreshes the notification and
 * schedules the progress tick. If building fails, both session fields are left null and neither
 * the notification nor the tick is touched.
 */
package com.drarolia.app;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;

/** 重绑 MediaSession（releaseSession + SdySessionPlayer）。 */
final class SdySessionRebind {

    private SdySessionRebind() {
    }

    static void rebindSession(MediaPlaybackService svc, Player player) {
        if (svc == null || player == null) {
            return;
        }
        // Runs before the new session is built, so the old session is released even when building
        // fails below.
        svc.releaseSession();
        try {
            svc.sessionPlayer = new SdySessionPlayer(player);
            // 显式设置 sessionActivity，点击媒体卡片可跳回应用。
            svc.session = new MediaSession.Builder(svc, svc.sessionPlayer)
                    .setSessionActivity(svc.launchPending())
                    .build();
        } catch (Throwable ignored) {
            svc.sessionPlayer = null;
            svc.session = null;
            return;
        }
        svc.pushNotification(true);
        svc.scheduleProgressTick();
    }
}
