package com.drarolia.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the WebView piece that Robolectric lacks: it keeps every script the app evaluates
 * and every URL it loads, in order. No page script runs here, so each evaluation is answered with
 * null, as a WebView answers when the page defines nothing.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    /** What the page saw: each evaluated script, and "load &lt;url&gt;" for each load. */
    static final List<String> seen = new CopyOnWriteArrayList<>();
    static volatile Consumer<String> echo;

    private static void see(String line) {
        seen.add(line);
        Consumer<String> e = echo;
        if (e != null) e.accept(line);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        see(script);
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        see("load " + url);
    }

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        see("load " + url);
    }
}
