package com.drarolia.app;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 播放页共享状态：页面开关、动作按钮、跟读、当前曲目与队列快照。 */
final class SdyPlayerState {

    private SdyPlayerState() {}

    /** 队列的一行，只留会话 Timeline 用到的标题与艺人。 */
    static final class QueueRow {
        final String title;
        final String artist;

        QueueRow(String title, String artist) {
            this.title = title;
            this.artist = artist;
        }
    }

    static boolean locked;
    static boolean lockAutoHidden;
    static boolean lockIconOpen;
    static boolean fakeLandscape;
    static boolean lyricLong;
    static boolean suspended;
    static boolean imageMode;
    static boolean immersiveBg;
    static boolean sleepOn;
    static boolean favorited;
    static boolean liked;
    static boolean downloaded;
    static boolean studyAllowed;
    static boolean followReadOn;
    static boolean followRecOn;
    static boolean followArmedOn;
    static boolean followPauseOn;
    static boolean followAloudOn;
    static boolean followExitShown;
    static boolean lastFollowHintOn;
    static boolean myReadAllowed;
    static boolean myReadPlaying;
    static boolean myReadLock;
    static boolean fxHasEffect;
    static boolean fxHasAudio;
    static boolean fxEffectOn;
    static boolean fxAudioOn;
    static boolean curFavorited;
    static boolean queueLocked;

    static String modeId = "";
    /** setModes 最近一次生效的 json#activeId；收起页面时清空，下次打开重新应用。 */
    static String modeKey = "";
    static String layout = "";
    static String portrait = "";
    static String sleepLabel = "";
    static String lastFollowHintKind = "";
    static String lastFollowHintCopy = "";
    static String curId = "";
    static String curUrl = "";
    static String curTitle = "";
    static String curArtist = "";
    static String curGenre = "";
    static String curCover = "";

    static int commentCount;
    static int followCount;

    /** 整体替换、不原地修改，媒体会话线程读到的总是一份完整快照。 */
    static volatile List<QueueRow> queue = Collections.emptyList();
    static volatile int queueIndex = -1;
    /** 行内容每变一次换一个新值；SdySessionPlayer 以 queueKey#queueIndex 缓存 Timeline。 */
    static volatile String queueKey = "0";
    private static String queueJson = "[]";
    private static int queueGen;

    /** An empty layout counts as "short". */
    static String chromeLayout() {
        return layout == null || layout.isEmpty() ? "short" : layout;
    }

    /**
     * Unparsable JSON gives an empty queue. The key changes only when the rows change, so
     * re-sending the same queue with another index keeps the key.
     */
    static void setQueue(String json, int index) {
        JSONArray arr;
        try {
            arr = new JSONArray(json == null ? "[]" : json);
        } catch (Exception e) {
            arr = new JSONArray();
        }
        String norm = arr.toString();
        if (!norm.equals(queueJson)) {
            List<QueueRow> rows = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                rows.add(new QueueRow(o == null ? "" : o.optString("title", ""),
                        o == null ? "" : o.optString("artist", "")));
            }
            queueJson = norm;
            queue = Collections.unmodifiableList(rows);
            queueKey = String.valueOf(++queueGen);
        }
        queueIndex = index;
    }

    /**
     * Registers every valid spec of the array, then switches to activeId. The same json and
     * activeId while that mode is already current is skipped.
     */
    static void setModes(String json, String activeId) {
        String key = json + "#" + activeId;
        if (key.equals(modeKey) && String.valueOf(activeId).equals(modeId)) return;
        modeKey = key;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                SdyPlayerMode.putJson(arr.optJSONObject(i));
            }
        } catch (Exception ignored) {
            // A malformed array registers nothing; the active mode is still applied.
        }
        SdyPageVisual.setVisual(activeId);
    }

    /** 引擎释放：清空当前曲目。 */
    static void clearCurrent() {
        curId = "";
        curUrl = "";
        curTitle = "";
        curArtist = "";
        curGenre = "";
        curCover = "";
        curFavorited = false;
    }

    /**
     * Ends a page session after finishHide's own resets: the lock, the follow-read and action
     * state pushed for this page, and fake landscape. The mode, sleep timer, current track and
     * queue outlive the page.
     */
    static void reset() {
        locked = false;
        lockAutoHidden = false;
        liked = false;
        commentCount = 0;
        followReadOn = false;
        followRecOn = false;
        followArmedOn = false;
        followPauseOn = false;
        followAloudOn = false;
        followCount = 0;
        followExitShown = false;
        lastFollowHintOn = false;
        lastFollowHintKind = "";
        lastFollowHintCopy = "";
        myReadPlaying = false;
        myReadLock = false;
        if (fakeLandscape) {
            fakeLandscape = false;
            layout = "short".equals(portrait) || "long".equals(portrait) ? portrait : "long";
        }
    }
}
