/*
 * Static forwarders that each make one platform call: reading from and sizing a media parser
 * input, building a video performance point, casting to an input reader, creating a tracing config
 * builder and stopping a media session service's foreground state. Two methods have empty bodies,
 * and none share state.
 */
package androidx.webkit.internal;

import android.media.MediaCodecInfo;
import android.media.MediaParser.InputReader;
import android.webkit.TracingConfig;

import androidx.media3.session.MediaSessionService;

public final /* synthetic */ class ApiHelperForN$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ int m(InputReader inputReader, byte[] bArr, int i, int i2) throws java.io.IOException {
        // Returns how many bytes the reader placed in bArr from offset i, at most i2, and passes
        // on its IOException.
        return inputReader.read(bArr, i, i2);
    }

    public static /* synthetic */ long m(InputReader inputReader) {
        return inputReader.getLength();
    }

    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ MediaCodecInfo.VideoCapabilities.PerformancePoint m(int i, int i2, int i3) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    public static /* synthetic */ InputReader m(Object obj) {
        // A non-null obj that is not an InputReader throws ClassCastException, while null is
        // returned as null.
        return (InputReader) obj;
    }

    public static /* synthetic */ TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static /* synthetic */ void m(MediaSessionService mediaSessionService, int i) {
        mediaSessionService.stopForeground(i);
    }

    public static /* synthetic */ void m$1() {
    }
}
