/*
 * Builds a renderers factory whose audio sink copies each output PCM buffer through a
 * TeeAudioProcessor. Each copied buffer is reduced to an RMS level and 48 envelope values, which
 * go to a PcmOut through the main handler. Analysis runs inside the tee callback, where
 * lastPcmEmitMs and pcmScratch are read and written; only the rms and a cloned array cross over to
 * the main handler. Work is throttled and skipped unless the session is showing and the player
 * mode uses PCM.
 */
package com.drarolia.app;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** 在音频输出链上挂 TeeAudioProcessor，抽取 PCM 的 rms 与采样包络。 */
final class SdyEngineTee {

    interface PcmOut {
        void onPcm(float rms, int[] bins);
    }

    private final Handler mainHandler;
    private final PcmOut out;
    private long lastPcmEmitMs;
    /**
     * Holds 48 bins and is reused for every buffer, which is why each result is cloned before
     * posting.
     */
    private final int[] pcmScratch = new int[48];

    private SdyEngineTee(Handler mainHandler, PcmOut out) {
        this.mainHandler = mainHandler;
        this.out = out;
    }

    static DefaultRenderersFactory renderersFactory(
            Context ctx, Handler mainHandler, PcmOut out) {
        // One tee instance per factory. Every audio sink that this factory builds shares it, and
        // with it the throttle time and the scratch bins.
        SdyEngineTee tee = new SdyEngineTee(mainHandler, out);
        return new DefaultRenderersFactory(ctx) {
            @Override
            protected AudioSink buildAudioSink(
                    Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                // The tee is the only audio processor set on the sink.
                return new DefaultAudioSink.Builder(context)
                        .setEnableFloatOutput(enableFloatOutput)
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                        .setAudioProcessors(new AudioProcessor[] {tee.buildPcmTee()})
                        .build();
            }
        };
    }

    TeeAudioProcessor buildPcmTee() {
        return new TeeAudioProcessor(
                new TeeAudioProcessor.AudioBufferSink() {
                    // Format changes are ignored. emitPcmFromBuffer always reads the data as
                    // 16-bit little-endian samples.
                    @Override
                    public void flush(int sampleRateHz, int channelCount, int encoding) {
                        /* no-op */
                    }

                    @Override
                    public void handleBuffer(ByteBuffer buffer) {
                        emitPcmFromBuffer(buffer);
                    }
                });
    }

    private void emitPcmFromBuffer(ByteBuffer buffer) {
        if (buffer == null || !buffer.hasRemaining()) return;
        long now = SystemClock.elapsedRealtime();
        // At most one analysis runs per 50 ms. Buffers skipped here, or by the checks below, leave
        // lastPcmEmitMs unchanged.
        if (now - lastPcmEmitMs < 50L) return;
        boolean want;
        try {
            want =
                    SdyNativePlayerSession.current().isShowing()
                            && SdyPlayerMode.current().usesPcm();
        } catch (Throwable ignore) {
            return;
        }
        if (!want) return;
        lastPcmEmitMs = now;
        // A read-only view has its own position, so reading it does not consume the buffer that
        // the tee passes on.
        ByteBuffer slice = buffer.asReadOnlyBuffer();
        slice.order(ByteOrder.LITTLE_ENDIAN);
        int remaining = slice.remaining();
        if (remaining < 2) return;
        int sampleCount = remaining / 2;
        int binCount = pcmScratch.length;
        // Example: 4096 bytes give 2048 samples and a stride of 2048/48 = 42. The first 48×42 =
        // 2016 samples fill the bins, and the last 32 only count toward rms. With fewer than 48
        // samples the stride is 1, and unfilled bins stay at 128.
        int stride = Math.max(1, sampleCount / binCount);
        double sumSq = 0;
        for (int i = 0; i < binCount; i++) pcmScratch[i] = 128;
        double binSum = 0;
        int filled = 0;
        int pos = 0;
        for (int i = 0; i < sampleCount; i++) {
            float s = slice.getShort() / 32768f;
            sumSq += s * s;
            binSum += s;
            filled++;
            if (filled >= stride && pos < binCount) {
                // Each bin is the mean of stride samples; for example, a mean of 0 maps to
                // round(127.5) = 128.
                float mean = (float) (binSum / filled);
                // [-1, 1] 映射到 [0, 255]
                int v = Math.round((mean * 0.5f + 0.5f) * 255f);
                if (v < 0) v = 0;
                else if (v > 255) v = 255;
                pcmScratch[pos] = v;
                binSum = 0;
                filled = 0;
                pos++;
            }
        }
        // RMS covers every sample in the buffer, not only those that filled bins; max(1, …) keeps
        // the divisor non-zero.
        float rms = (float) Math.sqrt(sumSq / Math.max(1, sampleCount));
        final int[] snap = pcmScratch.clone();
        // Without a main handler the analysis is computed but not delivered, and the throttle time
        // has already been updated.
        if (mainHandler == null) return;
        mainHandler.post(
                () -> {
                    if (out != null) out.onPcm(rms, snap);
                });
    }
}
