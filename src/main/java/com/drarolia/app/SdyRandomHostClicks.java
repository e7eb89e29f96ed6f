package com.drarolia.app;

import android.view.View;

/** Shows the host and binds the action chrome clicks. */
final class SdyRandomHostClicks {

    private SdyRandomHostClicks() {
    }

    /**
     * Rebinds action clicks on every call, after making the host visible.
     */
    static void show(View host) {
        if (host == null) {
            return;
        }
        host.setVisibility(View.VISIBLE);
        SdyActionChrome.bindActionClicks();
    }
}
