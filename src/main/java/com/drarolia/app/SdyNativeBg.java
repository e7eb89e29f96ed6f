package com.drarolia.app;

import android.view.View;

/** Pluggable backdrop for the native player overlay. */
interface SdyNativeBg {
    String bgId();

    /**
     * The cover color passed here can change later through setCoverHex.
     */
    void attach(View overlay, String coverHex);

    void setCoverHex(String coverHex);

    void setLand(boolean land);

    void detach();
}
