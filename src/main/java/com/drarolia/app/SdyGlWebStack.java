/*
 * Adjusts the web view held in SdyGlBgHost.web against the GL background and overlays. It can make
 * that view transparent and visible, bring its top-level container under the content view to the
 * front, reset that container to MATCH_PARENT, and compare its stacking index with an overlay's.
 * hideWeb and showWeb pair through SdyGlBgHost.webPrevVis. With no web view set, each method does
 * nothing, returning null or 0 where a value is due.
 */
package com.drarolia.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Web 与 GL 背景之间的层序与可见性调整。
 */
final class SdyGlWebStack {

    private SdyGlWebStack() {
    }

    /**
     * Web 背景设为透明并确保可见。
     */
    static void prepareWebPaintForSheet() {
        final WebView web = SdyGlBgHost.web;
        if (web == null) {
            return;
        }
        web.setBackgroundColor(Color.TRANSPARENT);
        if (web.getVisibility() != View.VISIBLE) {
            web.setVisibility(View.VISIBLE);
        }
        // Forces a redraw so the transparent background takes effect.
        web.invalidate();
    }

    /**
     * 把 Web 所在的顶层容器提到最前。
     */
    static void raiseWebForSheet() {
        final View web = SdyGlBgHost.web;
        if (web == null) {
            return;
        }
        prepareWebPaintForSheet();
        final Activity a = SdyGlBgHost.activity;
        final ViewGroup content = a != null
                ? (ViewGroup) a.findViewById(android.R.id.content)
                : null;
        View webHost = web;
        // Climbs to the ancestor directly under android.R.id.content; if content is null or not an
        // ancestor, it stops at the topmost View ancestor.
        while (webHost.getParent() instanceof View && webHost.getParent() != content) {
            webHost = (View) webHost.getParent();
        }
        // bringToFront makes that container the last child of its parent, so it draws over its
        // siblings.
        webHost.bringToFront();
    }

    /** Web 在 content 下的顶层容器；若它正是 overlay 的父层则返回 Web 本身。 */
    static View webHost(final View overlay) {
        final View web = SdyGlBgHost.web;
        if (web == null) return null;
        final Activity a = SdyGlBgHost.activity;
        final ViewGroup content = a != null
                ? (ViewGroup) a.findViewById(android.R.id.content)
                : null;
        View webHost = web;
        // Without a content view the web view itself serves as the host.
        if (content != null) {
            while (webHost.getParent() instanceof View && webHost.getParent() != content) {
                webHost = (View) webHost.getParent();
            }
        }
        // When the host is the overlay's own parent, the web view is returned, so restoreWebBox
        // resizes the web view and not the shared container.
        if (overlay != null && webHost == overlay.getParent()) {
            return web;
        }
        return webHost;
    }

    /** Web 宿主布局恢复为 MATCH_PARENT。 */
    static void restoreWebBox(final View overlay) {
        final View host = webHost(overlay);
        if (host == null) return;
        final ViewGroup.LayoutParams olp = host.getLayoutParams();
        if (olp == null) return;
        if (olp.width != ViewGroup.LayoutParams.MATCH_PARENT
                || olp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            olp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            olp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            host.setLayoutParams(olp);
        }
    }

    /**
     * Web 宿主是否在 overlay 之上（是 1，否 0）。
     */
    static int webAboveOverlay(final View overlay) {
        if (SdyGlBgHost.web == null || overlay == null || SdyGlBgHost.activity == null) {
            return 0;
        }
        final ViewGroup content = SdyGlBgHost.activity.findViewById(android.R.id.content);
        if (content == null) return 0;
        final View webHost = webHost(overlay);
        // Both must be direct children of content for their indices to be comparable; otherwise
        // the answer is 0.
        if (webHost == null
                || webHost.getParent() != content
                || overlay.getParent() != content) {
            return 0;
        }
        return content.indexOfChild(webHost) > content.indexOfChild(overlay) ? 1 : 0;
    }

    /** 藏 Web，记下原可见态。 */
    static void hideWeb() {
        final WebView web = SdyGlBgHost.web;
        if (web == null) {
            return;
        }
        // Skipping when already INVISIBLE keeps a second hideWeb from overwriting the saved state
        // with INVISIBLE.
        if (web.getVisibility() != View.INVISIBLE) {
            SdyGlBgHost.webPrevVis = web.getVisibility();
            web.setVisibility(View.INVISIBLE);
        }
    }

    /** 恢复 Web 可见态。 */
    static void showWeb() {
        final WebView web = SdyGlBgHost.web;
        if (web == null) {
            return;
        }
        // A saved GONE or INVISIBLE becomes VISIBLE, so a web view hidden by hideWeb is shown
        // again whatever its state was before.
        web.setVisibility(SdyGlBgHost.webPrevVis == View.GONE || SdyGlBgHost.webPrevVis == View.INVISIBLE
                ? View.VISIBLE : SdyGlBgHost.webPrevVis);
    }
}
