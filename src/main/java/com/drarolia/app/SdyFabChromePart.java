/*
 * Implements SdyChromePart by showing or hiding the floating buttons of the player overlay for the
 * current chrome layout. It acts only when an overlay is attached and the session uses immersive
 * chrome but not random chrome. For a known layout it pins the buttons, sets each slot's
 * visibility from the lock state, then applies the SdyPlayerFabs state and pins the land host Z
 * order. For any other layout it hides every slot and records a layout-miss failure.
 */
package com.drarolia.app;

import android.view.View;

/** 浮动钮 chrome part：按布局（短 / 长 / 横）与锁定状态切换各 fab 槽位的可见性。 */
final class SdyFabChromePart implements SdyChromePart {

    /** 一行 fab 槽位：短 / 长 / 横布局各自的 view id + 是否为锁钮。 */
    private static final class FabSlotRow {
        /**
         * Every row in FAB_SLOT_ROWS leaves shortId at 0, so the short layout has no view id for
         * any slot.
         */
        final int shortId, longId, landId;
        final boolean lockKind;

        FabSlotRow(int shortId, int longId, int landId, boolean lockKind) {
            this.shortId = shortId;
            this.longId = longId;
            this.landId = landId;
            this.lockKind = lockKind;
        }
    }

    /**
     * Three rows, each with long and land view ids; only the first is marked as the lock kind.
     */
    static final FabSlotRow[] FAB_SLOT_ROWS = {
        new FabSlotRow(
                0,
                R.id.sdy_native_long_lock,
                R.id.sdy_native_cloud_lock,
                true),
        new FabSlotRow(
                0,
                R.id.sdy_native_long_orient,
                R.id.sdy_native_cloud_orient,
                false),
        new FabSlotRow(
                0,
                R.id.sdy_native_long_play,
                R.id.sdy_native_cloud_play,
                false),
    };

    @Override
    public void apply(SdyNativePlayerSession s) {
        if (s == null) return;
        View overlay = s.attachedOverlay();
        // Both halves of the condition test the same thing: immersive chrome, no random chrome,
        // and an attached overlay.
        if (!(!s.usesRandomChrome() && s.usesImmersiveChrome() && overlay != null
                || s.usesImmersiveChrome()
                        && overlay != null
                        && !s.usesRandomChrome())) {
            return;
        }
        String chromeLayout = SdyOverlayMetrics.chromeLayout();
        boolean isLand = "land".equals(chromeLayout);
        boolean isLong = "long".equals(chromeLayout);
        boolean isShort = "short".equals(chromeLayout);
        if (isLand || isLong || isShort) {
            boolean locked = s.isLocked();
            boolean autoH = s.lockAutoHidden();
            // 锁钮仅在锁定且自动隐藏时收起；其余 fab 仅在未锁定时显示
            boolean wantLock = !(locked && autoH);
            boolean wantNewlyFabsVis = !locked;
            SdyPlayerFabs.pin(overlay, isLand, isLong, SdyOverlayMetrics.chromeCutT());
            // Example: in the long layout, locked with auto-hide off, the lock row's longId
            // becomes VISIBLE and the other two rows' longIds become GONE; every land and short id
            // becomes GONE.
            for (int idx = 0; idx < FAB_SLOT_ROWS.length; idx++) {
                FabSlotRow r = FAB_SLOT_ROWS[idx];
                boolean wantFab;
                if (r.lockKind) wantFab = wantLock;
                else wantFab = wantNewlyFabsVis;
                // Only the slot for the current layout can show, and the other two are always gone.
                SdyPlayerFabs.setVis(overlay, r.shortId, isShort && wantFab ? View.VISIBLE : View.GONE);
                SdyPlayerFabs.setVis(overlay, r.longId, isLong && wantFab ? View.VISIBLE : View.GONE);
                SdyPlayerFabs.setVis(overlay, r.landId, isLand && wantFab ? View.VISIBLE : View.GONE);
            }
            SdyPlayerFabs.apply(overlay, isLand, isLong, locked, autoH);
            SdyPageLayout.pinLandHostZ();
        } else {
            // A null or unrecognized layout hides every slot of every row.
            for (int idx = 0; idx < FAB_SLOT_ROWS.length; idx++) {
                FabSlotRow r = FAB_SLOT_ROWS[idx];
                SdyPlayerFabs.setVis(overlay, r.shortId, View.GONE);
                SdyPlayerFabs.setVis(overlay, r.longId, View.GONE);
                SdyPlayerFabs.setVis(overlay, r.landId, View.GONE);
            }
            // A null layout is recorded as an empty string.
            SdyChromeParts.persistPartFail(
                    "fab", chromeLayout == null ? "" : chromeLayout, 0, "layout-miss");
        }
    }
}
