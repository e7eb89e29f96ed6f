package com.drarolia.app;

import android.net.Uri;

/**
 * 仅 {@code https://} 地址转为 Uri，其余返回 null。
 */
final class SdyHttpsArt {

    private SdyHttpsArt() {
    }

    static Uri uri(final String art) {
        if (art == null) return null;
        final String s = art.trim();
        if (s.isEmpty() || !s.startsWith("https://")) return null;
        return Uri.parse(s);
    }
}
