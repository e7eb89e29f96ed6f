/*
 * Styles the random-mode pick chip from the static label. It sets the text, 13sp white centered
 * type, and a rounded 15dp rectangle sized 60x30dp. When the text is "自选", the chip gets a
 * brighter fill (alpha 0x47) and stroke (0xa6); otherwise it gets the dimmer 0x38 fill and 0x73
 * stroke.
 */
package com.drarolia.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/** Random-mode pick chip. */
final class SdyRandomPickChrome {
    /** Chip label; the default is used when it is empty. */
    static String label = "随机";

    private SdyRandomPickChrome() {
    }

    static void paint() {
        TextView pick = SdyNativePlayerPage.pageView(R.id.sdy_native_random_pick);
        if (pick == null) return;
        Context ctx = pick.getContext();
        // A null or empty label shows "随机".
        String text = label != null && !label.isEmpty() ? label : "随机";
        pick.setText(text);
        pick.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        pick.setTextColor(0xffffffff);
        pick.setGravity(Gravity.CENTER);
        pick.setIncludeFontPadding(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius((float) SdyNativePlayerSession.current().dp(ctx, 15));
        if ("自选".equals(text)) {
            bg.setColor(0x47ffffff);
            bg.setStroke(SdyNativePlayerSession.current().dp(ctx, 2), 0xa6ffffff);
        } else {
            bg.setColor(0x38ffffff);
            bg.setStroke(SdyNativePlayerSession.current().dp(ctx, 2), 0x73ffffff);
        }
        pick.setBackground(bg);
        // The size is applied only when the chip already has layout params.
        if (pick.getLayoutParams() != null) {
            android.view.ViewGroup.LayoutParams lp = pick.getLayoutParams();
            lp.width = SdyNativePlayerSession.current().dp(ctx, 60);
            lp.height = SdyNativePlayerSession.current().dp(ctx, 30);
            pick.setLayoutParams(lp);
        }
    }
}
