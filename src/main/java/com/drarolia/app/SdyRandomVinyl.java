/*
 * Keeps the random panel's label spinning while playback runs and resets it when playback stops.
 * One static animator is shared by every call: a playing call starts a 20-second linear, endlessly
 * repeating turn from the label's current angle and binds the halo ring, and a stopped call
 * cancels and drops the animator, snaps the label back to 0° and clears the halo.
 */
package com.drarolia.app;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/** 大面板唱片标签旋转 + 唱片外环光。 */
final class SdyRandomVinyl {

    /**
     * Static, so it outlives any one layer and keeps a reference to the label it is turning until
     * a stop call drops it.
     */
    private static ObjectAnimator spin;

    static void sync(View randomLayer, boolean playing) {
        if (randomLayer == null) {
            return;
        }
        ImageView vinyl = randomLayer.findViewById(R.id.sdy_native_random_label);
        View halo = randomLayer.findViewById(R.id.sdy_native_random_vinyl);
        if (vinyl == null) {
            return;
        }
        if (playing) {
            // A running spin on this label is left alone, so repeated calls do not restart it or
            // jump its angle.
            if (spin == null || !spin.isRunning() || spin.getTarget() != vinyl) {
                if (spin != null) {
                    spin.cancel();
                }
                // Starting from the current angle avoids a visible jump when the spin is rebuilt
                // mid-rotation.
                spin = ObjectAnimator.ofFloat(
                        vinyl, View.ROTATION, vinyl.getRotation(), vinyl.getRotation() + 360f);
                spin.setDuration(20000);
                spin.setRepeatCount(ObjectAnimator.INFINITE);
                spin.setInterpolator(new LinearInterpolator());
                spin.start();
            }
            if (halo != null) {
                SdyRandomRingBind.bind(halo);
            }
        } else {
            if (spin != null) {
                spin.cancel();
                spin = null;
            }
            vinyl.setRotation(0f);
            // The halo may be null here; clear ignores a null stage.
            SdyRandomRingBind.clear(halo);
        }
    }
}
