/*
 * JS bridge for the native playback engine. Most plugin methods forward to MediaPlaybackService
 * actions or helper classes. Static fields let native code reach JS through the last loaded
 * instance, and sQueueLive records whether the JS queue is in charge. Skips use generation
 * counters: emitSkip raises a JS event and schedules a fallback that SdyEngineQueue performs
 * unless JS acked or a newer skip arrived. setQueueSnapshot parses on the calling thread and
 * applies on the main thread.
 */
package com.drarolia.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "DraroLiaPlayback")
public class PlaybackKeepAlivePlugin extends Plugin {

    /** 向 JS 推送事件的静态桥：插件加载后非空，销毁时清空。 */
    private static volatile PlaybackKeepAlivePlugin sPlugin;
    /** JS 队列是否已接管：由 setQueueLive 设置，销毁时复位为 false。 */
    private static volatile boolean sQueueLive;
    /**
     * Raised once per skip sent to JS; sSkipAckGen is set by ackSkip to the value current at ack
     * time.
     */
    private static volatile int sSkipGen;
    private static volatile int sSkipAckGen;

    static boolean queueLive() {
        return sQueueLive;
    }

    static boolean canDeliver() {
        // Both conditions are needed: an instance to notify through, and a JS queue that has taken
        // over.
        return sPlugin != null && sQueueLive;
    }

    static void emitEngine(String eventName, JSObject data) {
        PlaybackKeepAlivePlugin p = sPlugin;
        if (p == null) return;
        // A null payload is replaced by an empty object.
        p.notifyListeners(eventName, data != null ? data : new JSObject());
    }

    /** 切歌：JS 可接收 → 发 JS 事件 + 延迟兜底；否则由 SdyEngineQueue 按快照切歌。 */
    static void emitSkip(String dir) {
        // Null or empty direction defaults to "next".
        final String d = (dir == null || dir.isEmpty()) ? "next" : dir;
        if (canDeliver()) {
            // Example: skips get gen 1 and 2 within 500 ms. Fallback 1 sees g != sSkipGen and does
            // nothing; fallback 2 runs unless ackSkip has set sSkipAckGen to 2.
            final int gen = ++sSkipGen;
            JSObject o = new JSObject();
            o.put("dir", d);
            emitEngine("engineSkip", o);
            scheduleSkipFallback(d, gen);
            return;
        }
        SdyEngineQueue.skipFromSnap(d);
    }

    /** 500ms 后仍是最新一次切歌且未收到 ack → 由 SdyEngineQueue 兜底切歌。 */
    private static void scheduleSkipFallback(final String d, final int g) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The >= test means an ack taken after a newer skip also covers older ones.
            if (g != sSkipGen || sSkipAckGen >= g) return;
            Log.i("SDY_SKIP", "fallback dir=" + d + " gen=" + g);
            SdyEngineQueue.skipFromSnap(d);
        }, 500);
    }

    static void emitFavorite() {
        emitEngine("engineFavorite", null);
    }

    @Override
    public void load() {
        super.load();
        sPlugin = this;
    }

    @Override
    public void handleOnDestroy() {
        // Reset before notifying the service, so the service reads false.
        sQueueLive = false;
        MediaPlaybackService.onQueueLiveChanged();
        // Cleared only if this instance is the registered one, so a newer instance's load is not
        // undone.
        if (sPlugin == this) sPlugin = null;
        super.handleOnDestroy();
    }

    @PluginMethod
    public void start(PluginCall call) {
        MediaPlaybackService.startAction(getContext(), "com.drarolia.app.KEEP_ALIVE");
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // 服务实例存在 → 仅关闭 html 保活；否则直接停止服务。
        MediaPlaybackService s = MediaPlaybackService.instance();
        if (s != null) {
            // The running service is not stopped here; only the html keep-alive flag is cleared.
            s.markHtmlKeepAlive(false);
        } else {
            getContext().stopService(new Intent(getContext(), MediaPlaybackService.class));
        }
        call.resolve();
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("enabled", SdyNativePlayerEngine.isPrefOn(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        // The call is not resolved here; completing it is left to SdyEnginePrepareNow.
        SdyEnginePrepareNow.fromCall(getContext(), call);
    }

    /** 更新服务显示的标题、艺人、流派、封面与收藏态。 */
    @PluginMethod
    public void setChrome(PluginCall call) {
        MediaPlaybackService.setChrome(
                call.getString("title", ""),
                call.getString("artist", ""),
                call.getString("genre", ""),
                call.getString("coverUrl", ""),
                Boolean.TRUE.equals(call.getBoolean("favorited")));
        call.resolve();
    }

    /** 设置 JS 队列是否接管，并通知服务。 */
    @PluginMethod
    public void setQueueLive(PluginCall call) {
        Boolean v = call.getBoolean("live");
        // Missing "live" counts as false.
        sQueueLive = v != null && v;
        MediaPlaybackService.onQueueLiveChanged();
        call.resolve();
    }

    @PluginMethod
    public void ackSkip(PluginCall call) {
        // Acks whatever generation is latest, not a particular skip.
        sSkipAckGen = sSkipGen;
        call.resolve();
    }

    /** 清除待处理的切歌方向。 */
    @PluginMethod
    public void ackPendingSkip(PluginCall call) {
        SdyLockEnd.takePendingDir();
        call.resolve();
    }

    @PluginMethod
    public void setQueueSnapshot(PluginCall call) {
        // Missing json gives "", which fails to parse and rejects the call.
        final String json = call.getString("json", "");
        final JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (JSONException e) {
            call.reject("bad queue snapshot");
            return;
        }
        final JSONArray q = o.optJSONArray("queue");
        // A missing queue is stored as "[]".
        final String queueSnap = q != null ? q.toString() : "[]";
        final int qi = safeQueueIndex(q, o.optString("trackId", ""), o.optInt("index", -1));
        // State is applied on the main thread, and the call resolves only after that.
        new Handler(Looper.getMainLooper()).post(() -> {
            SdyPlayQueue.setSnap(json);
            SdyPlayerState.setQueue(queueSnap, qi);
            // Every snapshot locks the queue.
            SdyPlayerState.queueLocked = true;
            MediaPlaybackService.onQueueLiveChanged();
            call.resolve();
        });
    }

    /** 优先用有效的 index，其次按 trackId 查找，否则夹到队列范围内；空队列返回 -1。 */
    static int safeQueueIndex(JSONArray q, String trackId, int requested) {
        // Examples with a 3-item queue: requested 1 returns 1; requested 5 with trackId matching
        // item 0 returns 0; requested 5 with no match returns min(5, 2) = 2; requested -1 with no
        // match returns 0.
        if (q == null || q.length() == 0) return -1;
        // A valid index always wins, so trackId is consulted only when the index is out of range.
        if (requested >= 0 && requested < q.length()) return requested;
        String tid = trackId == null ? "" : trackId.trim();
        if (!tid.isEmpty()) {
            for (int i = 0; i < q.length(); i++) {
                JSONObject item = q.optJSONObject(i);
                if (item != null && tid.equals(item.optString("id", "").trim())) return i;
            }
        }
        return Math.max(0, Math.min(requested, q.length() - 1));
    }

    @PluginMethod
    public void submitQueue(PluginCall call) {
        // Same handling as setQueueSnapshot.
        setQueueSnapshot(call);
    }

    @PluginMethod
    public void prepareStandby(PluginCall call) {
        SdyEngineQueue.addNext(getContext(),
                call.getString("url", ""),
                call.getString("title", ""),
                call.getString("coverUrl", ""),
                call.getString("trackId", ""),
                call.getString("artist", ""),
                call.getString("genre", ""),
                Boolean.TRUE.equals(call.getBoolean("favorited")));
        call.resolve();
    }

    @PluginMethod
    public void seekToTrack(PluginCall call) {
        SdyEngineSeek.seekToTrack(getContext(),
                call.getString("trackId", ""),
                call.getString("url", ""),
                Boolean.TRUE.equals(call.getBoolean("play", false)),
                ok -> {
                    JSObject ret = new JSObject();
                    ret.put("ok", ok);
                    // The trackId is echoed only on success; on failure it is empty.
                    ret.put("trackId", ok ? call.getString("trackId", "") : "");
                    call.resolve(ret);
                });
    }

    @PluginMethod
    public void play(PluginCall call) {
        // The call is handed to SdyPluginReady.await, which is given a callback that starts
        // playback and waits.
        SdyPluginReady.await(call, cb -> MediaPlaybackService.playAndWait(getContext(), cb));
    }

    @PluginMethod
    public void pause(PluginCall call) {
        MediaPlaybackService.startAction(getContext(), "com.drarolia.app.ENGINE_PAUSE");
        call.resolve();
    }

    @PluginMethod
    public void seek(PluginCall call) {
        Double s = call.getDouble("seconds");
        // Missing seconds seeks to 0.0.
        MediaPlaybackService.startAction(getContext(), "com.drarolia.app.ENGINE_SEEK", null, s != null ? s : 0.0);
        call.resolve();
    }

    @PluginMethod
    public void setGain(PluginCall call) {
        Double g = call.getDouble("gain");
        // Missing gain sends 1f.
        MediaPlaybackService.startAction(getContext(), "com.drarolia.app.ENGINE_GAIN", null, g != null ? g.floatValue() : 1f);
        call.resolve();
    }

    @PluginMethod
    public void stopEngine(PluginCall call) {
        MediaPlaybackService.startAction(getContext(), "com.drarolia.app.ENGINE_STOP");
        call.resolve();
    }

    @PluginMethod
    public void getState(PluginCall call) {
        // The call is handed over unresolved; SdyPluginReady fills in and resolves it.
        SdyPluginReady.putState(call);
    }

    @PluginMethod
    public void warmOther(PluginCall call) {
        // The call is passed on with the context; resolving it is left to SdyAudioStandby, as in
        // takeOther and restoreKept.
        SdyAudioStandby.warmCall(getContext(), call);
    }

    @PluginMethod
    public void takeOther(PluginCall call) {
        SdyAudioStandby.takeCall(call);
    }

    @PluginMethod
    public void restoreKept(PluginCall call) {
        SdyAudioStandby.restoreCall(call);
    }
}
