/*
 * Recognizes /yp/ URLs that carry no OSSAccessKeyId signature and do not go through audio_proxy.
 */
package com.drarolia.app;

/**
 * 判断是否为未签名的 /yp/ 地址（不含 OSS 签名，也不走音频代理）。
 */
final class SdyUnsignedYp {
    private SdyUnsignedYp() {}

    /**
     * Null counts as empty. The /yp/ test ignores case, but the two exclusion markers are matched
     * case-sensitively.
     */
    static boolean isUrl(String url) {
        if (url == null) {
            url = "";
        }
        if (url.length() < 4) {
            return false;
        }
        String lower = url.toLowerCase();
        if (lower.indexOf("/yp/") < 0) {
            return false;
        }
        return url.indexOf("OSSAccessKeyId") < 0 && url.indexOf("audio_proxy") < 0;
    }
}
