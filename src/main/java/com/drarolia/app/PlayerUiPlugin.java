/*
 * Connects the web layer to a native fullscreen player overlay, in both directions. The static
 * emit methods push native UI events to JS listeners through the single plugin instance held in
 * sPlugin, which load sets and handleOnDestroy clears; while it is null, events are dropped
 * silently. Each plugin method reads its call parameters on the calling thread, then does the
 * native work on the UI thread (the activity's runOnUiThread, or a main-looper Handler when there
 * is no activity) and resolves from there. open instead rejects when there is no activity, and the
 * ambient and export methods hand the call to other classes to resolve.
 */
package com.drarolia.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/** fullscreen player: open/close/lyrics/queue. */
@CapacitorPlugin(name = "DraroLiaPlayerUi")
public class PlayerUiPlugin extends Plugin {

    /**
     * Volatile because emits, load and destroy may run on different threads; each emitter copies
     * it into a local once, so the null check and the notify use the same instance.
     */
    private static volatile PlayerUiPlugin sPlugin;

    /**
     * Tells JS which queue row was picked; the index is passed through unchecked.
     */
    static void emitQueuePick(int index) {
        PlayerUiPlugin p = sPlugin;
        if (p == null) return;
        JSObject data = new JSObject();
        data.put("index", index);
        p.notifyListeners("queuePick", data);
    }

    /**
     * The payload is always open=true; no closing counterpart is sent from here.
     */
    static void emitModeSheet() {
        PlayerUiPlugin p = sPlugin;
        if (p == null) return;
        JSObject data = new JSObject();
        data.put("open", true);
        p.notifyListeners("modeSheet", data);
    }

    /**
     * A null id is sent as an empty string, and the groundMusic flag goes out under the key
     * "immersive", the same key open and setVisual read it from.
     */
    static void emitModePick(String id, boolean groundMusic) {
        PlayerUiPlugin p = sPlugin;
        if (p == null) return;
        JSObject data = new JSObject();
        data.put("id", id == null ? "" : id);
        data.put("immersive", groundMusic);
        p.notifyListeners("modePick", data);
    }

    /** emit lock state. */
    static void emitLock(boolean locked) {
        PlayerUiPlugin p = sPlugin;
        if (p == null) return;
        JSObject data = new JSObject();
        data.put("locked", locked);
        p.notifyListeners("lock", data);
    }

/** lock chrome visibility. */
    static void emitLockChrome(boolean shown) {
        PlayerUiPlugin p = sPlugin;
        if (p == null) return;
        JSObject data = new JSObject();
        // Unlike emitLock, these flags go out as 1/0 integers rather than booleans, so listeners
        // must compare them as numbers.
        data.put("shown", shown ? 1 : 0);
        // Auto-hide, lock and layout are read from shared native state at emit time, so one event
        // carries a consistent snapshot of all three.
        data.put("autoHidden", SdyPlayerState.lockAutoHidden ? 1 : 0);
        data.put("locked", SdyNativePlayerSession.current().isLocked() ? 1 : 0);
        data.put("layout", SdyOverlayMetrics.chromeLayout());
        p.notifyListeners("lockChrome", data);
    }

/** notify web to toggle the lyrics view. */
    static void emitLyricViewToggle() {
        PlayerUiPlugin p = sPlugin;
        if (p == null) return;
        p.notifyListeners("lyricViewToggle", new JSObject());
    }

    /** emit orientation rotate state. */
    static void emitOrient(boolean rotated) {
        PlayerUiPlugin p = sPlugin;
        if (p == null) return;
        JSObject data = new JSObject();
        data.put("rotated", rotated);
        p.notifyListeners("orient", data);
    }

    /** emit loop cycle. */
    static void emitLoopCycle() {
        PlayerUiPlugin p = sPlugin;
        if (p == null) return;
        p.notifyListeners("loopCycle", new JSObject());
    }

    /** notify web after sleep sheet pick. */
    static void emitSleepPick(int seconds) {
        PlayerUiPlugin p = sPlugin;
        if (p == null) return;
        JSObject data = new JSObject();
        data.put("seconds", seconds);
        p.notifyListeners("sleepPick", data);
    }

    /** notify web of an action tap. */
    static void emitAction(String kind) {
        PlayerUiPlugin p = sPlugin;
        if (p == null) return;
        JSObject data = new JSObject();
        // A null kind becomes an empty string so listeners always receive a string.
        data.put("kind", kind == null ? "" : kind);
        p.notifyListeners("action", data);
    }

    /** notify pinyin/translation toggle. */
    static void emitLyricChrome(boolean pinyin, boolean translation) {
        PlayerUiPlugin p = sPlugin;
        if (p == null) return;
        JSObject data = new JSObject();
        data.put("pinyin", pinyin);
        data.put("translation", translation);
        p.notifyListeners("lyricChrome", data);
    }

    /** overlay closed. */
    static void emitClosed() {
        PlayerUiPlugin p = sPlugin;
        if (p == null) return;
        p.notifyListeners("closed", new JSObject());
    }

    /** overlay opened. */
    static void emitOpened() {
        PlayerUiPlugin p = sPlugin;
        if (p == null) return;
        p.notifyListeners("opened", new JSObject());
    }

    /** native sheet finished going out. */
    static void emitSheetOut() {
        PlayerUiPlugin p = sPlugin;
        if (p == null) return;
        p.notifyListeners("sheetOut", new JSObject());
    }

    @Override
    public void load() {
        super.load();
        // The most recently loaded instance takes over as the event target for every static
        // emitter.
        sPlugin = this;
    }

    @Override
    public void handleOnDestroy() {
        // Clears the reference only if it still points here, so destroying an older instance after
        // a newer one has loaded keeps the newer target.
        if (sPlugin == this) sPlugin = null;
        super.handleOnDestroy();
    }

    /**
     * Resolves at once on the calling thread, with no UI hop, so JS can probe that the plugin is
     * registered.
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject o = new JSObject();
        o.put("ok", true);
        call.resolve(o);
    }

    /** JS may deliver cues as array or JSON string — accept both. */
    private static String readCuesJson(PluginCall call) {
        // Precedence: a non-empty cuesJson string other than "[]" after trimming wins; otherwise a
        // non-empty "cues" array is serialized; otherwise "[]". Example: cuesJson " [] " plus a
        // 3-item cues array returns the array's JSON text.
        String s = call.getString("cuesJson");
        if (s != null && !s.isEmpty() && !"[]".equals(s.trim())) return s;
        // Capacitor bridge: array params arrive as JSArray, not a String.
        try {
            JSArray arr = call.getArray("cues");
            if (arr != null && arr.length() > 0) return arr.toString();
        } catch (Exception ignored) {}
        return "[]";
    }

    @PluginMethod
    public void open(PluginCall call) {
        // All parameters are read before the hop to the UI thread, so the lambda works only on
        // captured values.
        String title = call.getString("title", "");
        String artist = call.getString("artist", "");
        String cuesJson = readCuesJson(call);
        // Boolean.TRUE.equals turns a missing or null value into false without unboxing a null.
        boolean timed = Boolean.TRUE.equals(call.getBoolean("timed", false));
        boolean pinyinOn = Boolean.TRUE.equals(call.getBoolean("pinyin", false));
        boolean translationOn = Boolean.TRUE.equals(call.getBoolean("translation", false));
        boolean hasPinyinData = Boolean.TRUE.equals(call.getBoolean("hasPinyin", false));
        boolean hasTransData = Boolean.TRUE.equals(call.getBoolean("hasTrans", false));
        String modeId = call.getString("modeId", "");
        boolean groundMusic = Boolean.TRUE.equals(call.getBoolean("immersive", false));
        String chromeLayout = call.getString("chromeLayout", "short");
        String coverUrl = call.getString("coverUrl", "");
        String coverHex = call.getString("coverHex", "");
        String scenicUrl = call.getString("scenicUrl", "");
        String openTrackId = call.getString("trackId", "");

        Activity activity = getActivity();
        // Opening needs an activity to attach the page, so this method rejects instead of using
        // the main-looper fallback the other methods use.
        if (activity == null) {
            call.reject("no activity");
            return;
        }

        // Slide-in is the default: only an explicit false turns it off, and a missing or null
        // "sheet" counts as true.
        boolean animateFromMini = !Boolean.FALSE.equals(call.getBoolean("sheet", true));
        activity.runOnUiThread(() -> {
            // The opening track id is recorded before the page is built, so cue handling during
            // show can match against it.
            SdyNativeTrackCueGate.rememberOpenTrackId(openTrackId);
            // The call resolves with the per-step timing object that fillOpen returns.
            call.resolve(fillOpen(
                activity, animateFromMini, modeId, groundMusic, chromeLayout,
                coverUrl, coverHex, scenicUrl, title, artist, cuesJson, timed,
                pinyinOn, translationOn, hasPinyinData, hasTransData, call));
        });
    }

    /** open timings per step; open ticks are added via SdyNativePlayerLife. */
    private static JSObject fillOpen(
        Activity activity,
        boolean animateFromMini,
        String modeId,
        boolean groundMusic,
        String chromeLayout,
        String coverUrl,
        String coverHex,
        String scenicUrl,
        String title,
        String artist,
        String cuesJson,
        boolean timed,
        boolean pinyinOn,
        boolean translationOn,
        boolean hasPinyinData,
        boolean hasTransData,
        PluginCall call
    ) {
        // Uptime timestamps t0 to t6 bracket each step, and each reported value is the difference
        // of neighbouring stamps; for example, if t1 is 12 ms after t0, primeMs is 12.
        long t0 = SystemClock.uptimeMillis();
        SdyImageBg.prime(scenicUrl);
        long t1 = SystemClock.uptimeMillis();
        SdyGlBgHost.bindCoverColor(coverUrl, coverHex);
        SdyColorBg.prime(coverHex);
        long t2 = SystemClock.uptimeMillis();
        // The slide choice must be set before show, which reads it to pick the entry animation.
        SdyPageVisual.setSheetSlide(animateFromMini);
        // With an empty or null modeId, the visual mode is left as it was.
        if (modeId != null && !modeId.isEmpty()) {
            SdyPageVisual.setVisual(modeId, groundMusic);
        }
        long t3 = SystemClock.uptimeMillis();
        SdyPageVisual.setChromeLayout(chromeLayout);
        long t4 = SystemClock.uptimeMillis();
        // Read directly from the call on the UI thread, with no default other than false.
        SdyPageVisual.setMiniExpandOnShow(
            Boolean.TRUE.equals(call.getBoolean("miniExpand", false)));
        SdyNativePlayerPage.show(
            activity, title, artist, cuesJson, timed,
            pinyinOn, translationOn, hasPinyinData, hasTransData);
        long t5 = SystemClock.uptimeMillis();
        SdyFollowReadChrome.setNoSrtHint(
            Boolean.TRUE.equals(call.getBoolean("noSrtHint", false)));
        long t6 = SystemClock.uptimeMillis();
        JSObject jo = new JSObject();
        jo.put("primeMs", t1 - t0);
        jo.put("bindMs", t2 - t1);
        jo.put("visualMs", t3 - t2);
        jo.put("chromeMs", t4 - t3);
        jo.put("showMs", t5 - t4);
        // The extra tick keys are added after showMs and before hintMs, which still measures only
        // the hint step.
        SdyNativePlayerLife.putOpenTicks(jo);
        jo.put("hintMs", t6 - t5);
        return jo;
    }

    @PluginMethod
    public void updateTrack(PluginCall call) {
        // Takes the same track fields as open, minus mode and layout, and updates an already-open
        // page instead of showing it.
        String title = call.getString("title", "");
        String artist = call.getString("artist", "");
        String cuesJson = readCuesJson(call);
        boolean timed = Boolean.TRUE.equals(call.getBoolean("timed", false));
        boolean pinyinOn = Boolean.TRUE.equals(call.getBoolean("pinyin", false));
        boolean translationOn = Boolean.TRUE.equals(call.getBoolean("translation", false));
        boolean hasPinyinData = Boolean.TRUE.equals(call.getBoolean("hasPinyin", false));
        boolean hasTransData = Boolean.TRUE.equals(call.getBoolean("hasTrans", false));
        String coverUrl = call.getString("coverUrl", "");
        String coverHex = call.getString("coverHex", "");
        String scenicUrl = call.getString("scenicUrl", "");
        String updateTrackId = call.getString("trackId", "");
        Activity activity = getActivity();
        Runnable run = () -> {
            // Background assets and the track id are primed for the new track before the page
            // content changes.
            SdyNativeTrackCueGate.primeUpdateTrack(
                scenicUrl, coverUrl, coverHex, updateTrackId);
            SdyNativePlayerPage.updateTrack(title, artist, cuesJson, timed, pinyinOn, translationOn,
                hasPinyinData, hasTransData);
            SdyFollowReadChrome.setNoSrtHint(
                Boolean.TRUE.equals(call.getBoolean("noSrtHint", false)));
            // The image background is reapplied only when the current mode uses an image, while
            // the vinyl view is reapplied for every update.
            if (SdyPlayerMode.current().usesImage()) {
                SdyPlayerBg.apply();
            }
            SdyVinyl.apply();
            call.resolve();
        };
        if (activity != null) {
            activity.runOnUiThread(run);
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    @PluginMethod
    public void close(PluginCall call) {
        // As in open, only an explicit false "sheet" disables the slide, and it is set before hide
        // so the exit animation uses it.
        boolean sheetSlide = !Boolean.FALSE.equals(call.getBoolean("sheet", true));
        Activity activity = getActivity();
        Runnable run = () -> {
            SdyPageVisual.setSheetSlide(sheetSlide);
            SdyNativePlayerPage.hide(true);
            call.resolve();
        };
        if (activity != null) {
            activity.runOnUiThread(run);
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    /**
     * Answers on the calling thread without a UI hop, from whether the session is attached.
     */
    @PluginMethod
    public void isOpen(PluginCall call) {
        JSObject o = new JSObject();
        o.put("open", SdyNativePlayerSession.current().isAttached());
        call.resolve(o);
    }

    @PluginMethod
    public void getLyricsState(PluginCall call) {
        // Builds a snapshot of lyric state for JS; reading it on the UI thread keeps view
        // visibility and cue indices consistent with what is drawn.
        Runnable run = () -> {
            JSObject o = new JSObject();
            o.put("showing", SdyNativePlayerSession.current().isShowing());
            o.put("timed", SdyNativePlayerSession.current().lyricsAreTimed());
            o.put("count", SdyNativePlayerSession.current().cueCount());
            o.put("drawn", SdyNativePlayerSession.current().lyricsDrawnCount());
            o.put("activeIndex", SdyLyricCues.activeCue());
            o.put("firstText", SdyLyricCues.firstText());
            o.put("firstBodyText", SdyLyricCues.firstBodyText());
            o.put("activeText", SdyLyricCues.activeText());
            o.put("pinyinShown", SdyNativePlayerSession.current().lyricsPinyinShown());
            o.put("transShown", SdyNativePlayerSession.current().lyricsTransShown());
            o.put("canPinyin", SdyNativePlayerSession.current().hasPinyinData());
            o.put("canTrans", SdyNativePlayerSession.current().hasTransData());
            // These fields report the real visibility of the pinyin and translation views, which
            // can differ from the shown flags above them.
            o.put("pyVisible", SdyOverlayMetrics.vis(R.id.sdy_native_player_pinyin));
            o.put("yiVisible", SdyOverlayMetrics.vis(R.id.sdy_native_player_translation));
            o.put("pyCount", SdyNativePlayerSession.current().pinyinCueCount());
            o.put("yiCount", SdyNativePlayerSession.current().transCueCount());
            o.put("lineMult", SdyPlayerLyrics.appliedLineMult());
            o.put("pyH", SdyPlayerLyrics.pyTopH());
            call.resolve(o);
        };
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(run);
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    @PluginMethod
    public void setQueue(PluginCall call) {
        String json = call.getString("queueJson", "[]");
        // A missing queueIndex becomes -1, which is passed on to setQueue unchanged.
        Integer idx = call.getInt("queueIndex");
        int index = idx == null ? -1 : idx;
        Runnable run = () -> {
            SdyPlayerState.setQueue(json, index);
            call.resolve();
        };
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(run);
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    @PluginMethod
    public void getQueueState(PluginCall call) {
        Runnable run = () -> {
            JSObject o = new JSObject();
            o.put("showing", SdyNativePlayerSession.current().isShowing());
            o.put("attached", SdyNativePlayerSession.current().isAttached());
            o.put("count", SdyNativePlayerSession.current().queueCount());
            o.put("index", SdyNativePlayerSession.current().queueActiveIndex());
            call.resolve(o);
        };
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(run);
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    /** run on ui thread, then resolve. */
    private void runUi(PluginCall call, Runnable r) {
        Activity activity = getActivity();
        Runnable run = () -> {
            r.run();
            call.resolve();
        };
        if (activity != null) {
            activity.runOnUiThread(run);
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    @PluginMethod
    public void setModes(PluginCall call) {
        // Precedence: a non-empty modesJson string other than "[]" wins; otherwise an array under
        // "modes", or under "modesJson" when "modes" is absent, is serialized; otherwise "[]".
        // Example: modesJson "[]" with modes [a, b] sends the serialized [a, b].
        String json = call.getString("modesJson");
        JSArray modesArr = call.getArray("modes");
        if (modesArr == null) modesArr = call.getArray("modesJson");
        if ((json == null || json.isEmpty() || "[]".equals(json.trim())) && modesArr != null) {
            json = modesArr.toString();
        }
        if (json == null || json.isEmpty()) json = "[]";
        // A final copy is needed because the lambda cannot capture the reassigned json variable.
        final String finalJson = json;
        // activeId falls back to "color", the same default setVisual uses.
        String activeId = call.getString("activeId", "color");
        runUi(call, () -> SdyPlayerState.setModes(finalJson, activeId));
    }

    @PluginMethod
    public void bindCover(PluginCall call) {
        String coverUrl = call.getString("coverUrl", "");
        String coverHex = call.getString("coverHex", "");
        runUi(call, () -> {
            SdyGlBgHost.bindCoverColor(coverUrl, coverHex);
            SdyColorBg.prime(coverHex);
            // Besides priming the colour backgrounds as open does, this also pushes the hex into
            // the current background and refreshes the vinyl view.
            SdyPlayerBg.current().setCoverHex(coverHex);
            SdyVinyl.apply();
        });
    }

    @PluginMethod
    public void setVisual(PluginCall call) {
        String id = call.getString("id", "color");
        boolean ground = Boolean.TRUE.equals(call.getBoolean("immersive", false));
        String coverHex = call.getString("coverHex", "");
        String scenicUrl = call.getString("scenicUrl", "");
        JSObject spec = call.getObject("spec");
        String specJson = call.getString("specJson", "");
        runUi(call, () -> {
            // A structured spec object is preferred; the specJson string is parsed only when no
            // object was sent, and a parse failure leaves no spec.
            JSONObject specObj = spec;
            if (specObj == null && specJson != null && !specJson.isEmpty()) {
                try {
                    specObj = new JSONObject(specJson);
                } catch (Exception ignored) {
                }
            }
            // A spec that putJson refuses is logged with its id, chrome and bg values, but the
            // backgrounds and visual below are still applied.
            if (specObj != null && !SdyPlayerMode.putJson(specObj)) {
                String why = "reject-kind id=" + id + " chrome="
                    + specObj.optString("chrome", "") + " bg=" + specObj.optString("bg", "");
                SdyCrashLogStore.append(getContext(),
                    SdyCrashLogStore.fromPluginFields(getContext(), "accept", "error",
                        "[accept] native-skin.spec", "", "", "", "", true, why));
            }
            SdyImageBg.prime(scenicUrl);
            // warmUrl is read from the call inside the UI task, unlike the other parameters
            // captured before the hop.
            SdyImageBg.warm(call.getString("warmUrl", ""));
            SdyColorBg.prime(coverHex);
            SdyGlBgHost.primeBaseHex(coverHex);
            // The visual switch comes last, after the scenic image and cover colour have been
            // primed.
            SdyPageVisual.setVisual(id, ground);
        });
    }

    @PluginMethod
    public void setChromeLayout(PluginCall call) {
        String layout = call.getString("layout", "short");
        runUi(call, () -> SdyPageVisual.setChromeLayout(layout));
    }

    @PluginMethod
    public void setSuspended(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        runUi(call, () -> SdyPageVisual.setSuspended(on));
    }

    @PluginMethod
    public void setLoop(PluginCall call) {
        String label = call.getString("label", "");
        String mode = call.getString("mode", "list");
        runUi(call, () -> SdyPageVisual.setLoopChrome(label, mode));
    }

    @PluginMethod
    public void setSleep(PluginCall call) {
        String label = call.getString("label", "");
        boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
        runUi(call, () -> SdyPageVisual.setSleepChrome(label, active));
    }

    @PluginMethod
    public void setActionChrome(PluginCall call) {
        // The whole call payload is forwarded, so the action chrome reads whatever keys JS sent.
        JSObject data = call.getData();
        runUi(call, () -> SdyActionChrome.setActionChrome(data));
    }

    @PluginMethod
    public void toggleAmbient(PluginCall call) {
        // The ambient-audio class receives both the plugin and the call and settles the call
        // itself.
        SdyAmbientAudio.pluginToggle(this, call);
    }

    @PluginMethod
    public void stopAmbient(PluginCall call) {
        SdyAmbientAudio.pluginStop(this, call);
    }

    @PluginMethod
    public void toggleEffect(PluginCall call) {
        Runnable run = () -> {
            // The reported on state is the result of the toggle, and the ambient audio is resynced
            // to match it.
            boolean on = SdyStarsBg.toggleShower();
            SdyAmbientAudio.syncFxFromSpec();
            JSObject out = new JSObject();
            out.put("on", on);
            // The id is always "meteor-shower", whatever effect the current spec names.
            out.put("id", "meteor-shower");
            call.resolve(out);
        };
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(run);
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    @PluginMethod
    public void getEffect(PluginCall call) {
        Runnable run = () -> {
            JSObject out = new JSObject();
            out.put("on", SdyStarsBg.effectOn());
            SdyPlayerMode.Spec spec = SdyPlayerMode.current();
            // With no current spec, has is false and id is an empty string.
            out.put("has", spec != null && spec.hasEffect);
            out.put("id", spec != null ? spec.effectId : "");
            call.resolve(out);
        };
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(run);
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    @PluginMethod
    public void getAmbient(PluginCall call) {
        Runnable run = () -> {
            JSObject o = new JSObject();
            // Reports playback state, the loaded asset and the last error together, so JS can tell
            // a failed load from audio that is simply off.
            o.put("on", SdyAmbientAudio.isOn());
            o.put("asset", SdyAmbientAudio.loadedAsset());
            o.put("error", SdyAmbientAudio.lastError());
            SdyPlayerMode.Spec spec = SdyPlayerMode.current();
            o.put("has", spec != null && spec.hasAudio);
            call.resolve(o);
        };
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(run);
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    @PluginMethod
    public void setFxChrome(PluginCall call) {
        boolean hasEffect = Boolean.TRUE.equals(call.getBoolean("hasEffect", false));
        boolean hasAudio = Boolean.TRUE.equals(call.getBoolean("hasAudio", false));
        boolean effectOn = Boolean.TRUE.equals(call.getBoolean("effectOn", false));
        boolean audioOn = Boolean.TRUE.equals(call.getBoolean("audioOn", false));
        // Missing flags default to false, which reports the matching effect or audio control as
        // absent or off.
        runUi(call, () -> SdyActionChrome.setFxChrome(hasEffect, hasAudio, effectOn, audioOn));
    }

    @PluginMethod
    public void toast(PluginCall call) {
        String message = call.getString("message", "");
        Integer len = call.getInt("duration");
        // A missing duration becomes 0 before it is passed to the session toast.
        int duration = len == null ? 0 : len;
        runUi(call, () -> SdyNativePlayerSession.current().toast(message, duration));
    }

    @PluginMethod
    public void shareToWeChat(PluginCall call) {
        // Share and export requests go to PlayerUiExport, which resolves or rejects the call.
        PlayerUiExport.shareToWeChat(this, call);
    }

    @PluginMethod
    public void savePdf(PluginCall call) {
        PlayerUiExport.savePdf(this, call);
    }

    @PluginMethod
    public void sharePdfToWeChat(PluginCall call) {
        PlayerUiExport.sharePdfToWeChat(this, call);
    }

    @PluginMethod
    public void exportAudio(PluginCall call) {
        PlayerUiExport.exportAudio(this, call);
    }

    @PluginMethod
    public void skinEngine(PluginCall call) {
        PlayerUiExport.skinEngine(this, call);
    }

    @PluginMethod
    public void saveSkinFile(PluginCall call) {
        PlayerUiExport.saveSkinFile(this, call);
    }

    @PluginMethod
    public void getChromeState(PluginCall call) {
        // kind defaults to "layout", and hits is false unless sent as true.
        String kind = call.getString("kind", "layout");
        boolean hits = Boolean.TRUE.equals(call.getBoolean("hits", false));
        Runnable run = () -> {
            JSObject o = new JSObject();
            try {
                // Any exception from the probe is caught, its simple class name is stored under
                // stateErr, and the call still resolves with whatever fields were filled before
                // the failure.
                SdyPlayerProbe.fill(o, kind, hits);
            } catch (Exception e) {
                o.put("stateErr", e.getClass().getSimpleName());
            }
            call.resolve(o);
        };
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(run);
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }
}
